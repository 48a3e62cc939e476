/*
 * Fetches repository stargazers, 100 per page, relying on the paging and per-page etag logic of
 * the static-entity parent. That parent's createNextOperations calls getOperation for every
 * follow-up. The copy constructor takes this operation's parser, next page URL and last-record
 * offset, and adds the given headers, such as If-None-Match.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;

import java.time.Duration;
import java.util.Map;

/**
 * Operation to retrieve repo stargazers.
 */
public class GetStargazersOperation extends GithubStaticEntitiesOperation {
  public GetStargazersOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.STARGAZERS,
        String.format(
            "%s/repos/%s/stargazers?per_page=%d",
            context.baseUrl(),
            context.repository(),
            RESULTS_PER_PAGE
        ),
        offset
    );
  }

  GetStargazersOperation(
      GetStargazersOperation original,
      Map<String, String> headers
  ) {
    super(
        original.context,
        original.name,
        original.result().nextPageUrl(),
        original.result().offsetFromLastRecord(),
        original.responseParser()
    );
    headers.forEach(this::addRequestHeader);
  }

  @Override
  protected GetStargazersOperation getOperation(Map<String, String> headers, Duration delay) {
    // The cast is needed because setDelay returns a wider type than this override declares.
    return (GetStargazersOperation) new GetStargazersOperation(this, headers).setDelay(
        delay);
  }
}
