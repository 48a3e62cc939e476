/*
 * Fetches the reviews of one pull request, 100 per page, and chains one operation per further
 * page. The first constructor builds the URL from the context's base URL, repository and pull
 * number. The copy constructor reuses the previous parser and takes the next page URL and
 * last-record offset from the finished result. createNextOperations reads the next page URL from
 * the Link response header and queues a follow-up, delayed by the configured request interval,
 * only when a next page exists.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.parsers.GithubResponseParser;
import io.confluent.connect.github.parsers.ReviewResponseParser;
import io.confluent.connect.operations.Operation;
import io.confluent.connect.operations.OperationResult;

import java.util.List;
import java.util.Map;

/**
 * Operation to retrieve pull request reviews
 */
public class GetReviewsOperation extends GithubOperation {

  GetReviewsOperation(GithubOperationContext context, Map<String, ?> offset, int pullNo) {
    super(
        context,
        GithubEntity.REVIEWS,
        String.format("%s/repos/%s/pulls/%d/reviews?per_page=%d",
            context.baseUrl(),
            context.repository(),
            pullNo,
            RESULTS_PER_PAGE
        ),
        offset
    );
  }

  protected GetReviewsOperation(
      GetReviewsOperation original
  ) {
    super(
        original.context,
        original.name,
        original.result().nextPageUrl(),
        original.result().offsetFromLastRecord(),
        original.responseParser()
    );
  }

  @Override
  protected GithubResponseParser createParser(GithubEntity entityName, int pageNo) {
    // Reviews use their own parser type; the base class calls this from its first constructor with
    // the page number parsed from the URL.
    return new ReviewResponseParser(repository(), entityName, pageNo);
  }

  @Override
  protected void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<GithubOperationContext>> operations
  ) {
    OperationResult result = result();
    // The URL is stored on the result first, because both hasNextPage and the copy constructor
    // read it back from there.
    result.setNextPageUrl(GithubParserUtil.parseNextPageUrl(getResponseHeaderValue("Link")));
    if (hasNextPage()) {
      operations.add(
          new GetReviewsOperation(this).setDelay(context.config().requestInterval())
      );
    }
  }
}
