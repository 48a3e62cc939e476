/*
 * Polls all issues of a repository, open and closed, sorted by update time oldest first, 100 per
 * page, starting from the stored since or the configured start time. Every follow-up sends the
 * latest ETag and waits the request interval. A non-empty page moves since forward to its last
 * issue, while an empty page follows the Link header and otherwise repeats the same URL.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.operations.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetIssuesOperation extends GithubOperation {

  public GetIssuesOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.ISSUES,
        getUrl(context, offset),
        offset
    );

    String etag = etag(offset);
    if (etag != null) {
      addRequestHeader("If-None-Match", etag);
    }
  }

  @SuppressWarnings("CopyConstructorMissesField")
  protected GetIssuesOperation(GetIssuesOperation original, Map<String, String> headers) {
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

    Map<String, String> params = new HashMap<>();
    params.put("since", since);
    params.put("state", "all");
    params.put("sort", "updated");
    params.put("direction", "asc");
    params.put("per_page", String.valueOf(100));

    return GithubParserUtil.addQueryParams(
        String.format("%s/repos/%s/issues", context.baseUrl(), context.repository()), params);
  }

  @Override
  public void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<GithubOperationContext>> operations
  ) {
    GithubOperationResult result = result();
    Map<String, String> headers = new HashMap<>();
    headers.put("If-None-Match", result.etag());

    // With a full page of 100 issues lastIndex is 99, and the next request starts again at page 1
    // from that issue's updated_at.
    int lastIndex = result.response().size() - 1;

    if (lastIndex >= 0) {
      String since = result.response().get(lastIndex).path("updated_at").textValue();
      String nextPageUrl = GithubParserUtil.addQueryParam(urlPath, "since", since);
      nextPageUrl = GithubParserUtil.addQueryParam(nextPageUrl, "page", "1");
      result.setNextPageUrl(nextPageUrl);
    } else {
      // Reached only on an empty page; when Link gives no next page, the current URL is polled
      // again.
      result.setNextPageUrl(GithubParserUtil.parseNextPageUrl(getResponseHeaderValue("Link")));
      if (!hasNextPage()) {
        result.setNextPageUrl(urlPath);
      }
    }

    operations.add(
        new GetIssuesOperation(this, headers)
            .setDelay(context.config().requestInterval())
    );
  }
}
