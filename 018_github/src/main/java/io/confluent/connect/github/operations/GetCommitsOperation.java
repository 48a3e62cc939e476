/*
 * Reads a repository's commits between a since time and the moment the URL is built, 100 per page,
 * and can walk pages from the last page back toward page 1. since comes from the stored offset or
 * the configured start time, and a stored ETag makes the first request conditional. Each follow-up
 * waits the request interval, and every page is parsed by a CommitResponseParser that knows its
 * page number.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.parsers.CommitResponseParser;
import io.confluent.connect.github.parsers.GithubResponseParser;
import io.confluent.connect.operations.Operation;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetCommitsOperation extends GithubOperation {

  public GetCommitsOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.COMMITS,
        getUrl(context, offset),
        offset
    );

    String etag = etag(offset);
    if (etag != null) {
      addRequestHeader("If-None-Match", etag);
    }
  }

  @SuppressWarnings("CopyConstructorMissesField")
  protected GetCommitsOperation(GetCommitsOperation original, Map<String, String> headers) {
    super(
        original.context,
        original.name,
        original.result().nextPageUrl(),
        original.result().offsetFromLastRecord(),
        original.responseParser()
    );
    headers.forEach(this::addRequestHeader);
  }

  private static String getUrl(GithubOperationContext context, Map<String, ?> offset) {
    String since = since(offset);
    if (since == null) {
      since = GithubParserUtil.getIsoString(context.config().since());
    }

    Map<String, String> paramValues = new HashMap<>();
    paramValues.put("since", since);
    // until is fixed when the URL is built, so pages reached by stepping back share that window;
    // only the page-1 branch of createNextOperations refreshes it.
    paramValues.put("until", GithubParserUtil.getIsoString(new Date()));
    paramValues.put("per_page", String.valueOf(100));

    return GithubParserUtil.addQueryParams(
        context.baseUrl() + "/repos/" + context.repository() + "/commits",
        paramValues
    );
  }

  @Override
  protected GithubResponseParser createParser(GithubEntity entityName, int pageNo) {
    return new CommitResponseParser(repository(), entityName, pageNo);
  }

  @Override
  public void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<GithubOperationContext>> operations
  ) {
    GithubOperationResult result = result();
    Map<String, String> headers = new HashMap<>();
    String nextPageUrl = urlPath();
    int pageNo = GithubParserUtil.getPageNoFromUrl(nextPageUrl);
    // Three cases: on page 1 with last-page parsing enabled and a known last page, jump there; on
    // any later page, step back one, e.g. page 5 becomes page 4; back on page 1, rebuild the URL
    // with the offsets' since, a fresh until and page 1.
    if ((pageNo == 1 && result.context().parseCommitsFromLastPage() && result.lastPage() != null)) {
      result.setNextPageUrl(result.lastPage());
    } else if (pageNo != 1) {
      pageNo--;
      nextPageUrl = GithubParserUtil.addQueryParam(nextPageUrl, "page", String.valueOf(pageNo));
      result.setNextPageUrl(nextPageUrl);
    } else {
      // since comes from the offsets passed in and is left off the URL when absent.
      String since = GithubOperation.since(offsets);
      if (since != null) {
        nextPageUrl = GithubParserUtil.addQueryParam(nextPageUrl, "since", since);
      }
      String until = GithubParserUtil.getIsoString(new Date());
      nextPageUrl = GithubParserUtil.addQueryParam(nextPageUrl, "until", until);
      nextPageUrl = GithubParserUtil.addQueryParam(nextPageUrl, "page", "1");

      // Only this page-1 rebuild sends the ETag; the jump and step-back requests go out without
      // If-None-Match.
      headers.put("If-None-Match", result.etag());
      result.setNextPageUrl(nextPageUrl);
    }
    operations.add(
        new GetCommitsOperation(this, headers)
            .setDelay(context.config().requestInterval())
    );
  }
}
