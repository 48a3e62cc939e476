/*
 * Polls a repository's issue comments sorted by update time, oldest first, 100 per page. The first
 * URL starts at the since value in the stored offset or, without one, the configured start time,
 * and a stored ETag makes that first request conditional. Each follow-up carries the latest ETag
 * in If-None-Match, waits the configured request interval and resumes from the newest comment
 * seen.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.operations.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetCommentsOperation extends GithubOperation {

  public GetCommentsOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.COMMENTS,
        getUrl(context, offset),
        offset
    );

    String etag = etag(offset);
    if (etag != null) {
      addRequestHeader("If-None-Match", etag);
    }
  }

  @SuppressWarnings("CopyConstructorMissesField")
  protected GetCommentsOperation(GetCommentsOperation original, Map<String, String> headers) {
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
    // A since value from the stored offset takes precedence over the configured start time.
    String since = since(offset);
    if (since == null) {
      since = GithubParserUtil.getIsoString(context.config().since());
    }

    Map<String, String> params = new HashMap<>();
    params.put("since", since);
    params.put("sort", "updated");
    params.put("direction", "asc");
    params.put("per_page", String.valueOf(100));

    return GithubParserUtil.addQueryParams(
        String.format("%s/repos/%s/issues/comments", context.baseUrl(), context.repository()),
        params
    );
  }

  @Override
  protected void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<GithubOperationContext>> operations
  ) {
    GithubOperationResult result = result();
    Map<String, String> headers = new HashMap<>();
    headers.put("If-None-Match", result.etag());

    // lastIndex is -1 for an empty page, and the same URL is then requested again; otherwise a
    // last comment whose updated_at is T puts since=T on the current URL.
    int lastIndex = result.response().size() - 1;
    if (lastIndex >= 0) {
      String since = result.response().get(lastIndex).path("updated_at").textValue();
      result.setNextPageUrl(GithubParserUtil.addQueryParam(urlPath, "since", since));
    } else {
      result.setNextPageUrl(urlPath);
    }
    operations.add(
        new GetCommentsOperation(this, headers)
            .setDelay(context.config().requestInterval())
    );
  }
}
