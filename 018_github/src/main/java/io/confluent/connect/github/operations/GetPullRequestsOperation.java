/*
 * Lists all pull requests of a repository sorted by creation time oldest first, 100 per page;
 * unlike the other polling operations here, its URL has no since filter and the first request
 * carries no ETag. After each page it can queue one review operation per pull request, then picks
 * the next page and sends that page's cached ETag if one exists. The ETag cache is the pageETags
 * map on the result's context, keyed by page number.
 */
package io.confluent.connect.github.operations;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.parsers.GithubResponseParser;
import io.confluent.connect.github.parsers.PullRequestResponseParser;
import io.confluent.connect.operations.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetPullRequestsOperation extends GithubOperation {

  public GetPullRequestsOperation(GithubOperationContext context, Map<String, ?> offset) {
    super(
        context,
        GithubEntity.PULL_REQUESTS,
        getUrl(context, offset),
        offset
    );
  }

  @SuppressWarnings("CopyConstructorMissesField")
  protected GetPullRequestsOperation(GetPullRequestsOperation original, Map<String, String> headers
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

  private static String getUrl(GithubOperationContext context, Map<String, ?> offset) {
    Map<String, String> params = new HashMap<>();
    params.put("state", "all");
    params.put("sort", "created");
    params.put("direction", "asc");
    params.put("per_page", String.valueOf(100));

    return GithubParserUtil.addQueryParams(
        String.format("%s/repos/%s/pulls", context.baseUrl(), context.repository()), params);
  }

  @Override
  protected GithubResponseParser createParser(GithubEntity entityName, int pageNo) {
    return new PullRequestResponseParser(repository(), entityName, pageNo);
  }

  @Override
  public void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<GithubOperationContext>> operations
  ) {
    GithubOperationResult result = result();
    createReviewOperations(result, operations);

    Map<String, String> headers = new HashMap<>();
    Map<Integer, String> pageETags = result.context().pageETags();

    int currentPageNo = GithubParserUtil.getPageNoFromUrl(urlPath);
    // Pages with no records store no ETag, so an empty page does not grow the cache.
    if (result.totalRecords() != 0) {
      pageETags.put(currentPageNo, result.etag());
    }
    String nextPageUrl = GithubParserUtil.parseNextPageUrl(getResponseHeaderValue("Link"));
    // With no next page in Link, the next page number is tried only if the cache holds at least as
    // many pages as the current number: on page 3 with 3 cached ETags page 4 is requested, with 2
    // the walk restarts at page 1 using page 1's ETag.
    if (nextPageUrl == null && pageETags.size() >= currentPageNo) {
      nextPageUrl = GithubParserUtil.addQueryParam(urlPath, "page",
          String.valueOf(currentPageNo + 1));
    }
    result.setNextPageUrl(nextPageUrl);

    String etag;
    if (hasNextPage()) {
      etag = pageETags.get(GithubParserUtil.getPageNoFromUrl(nextPageUrl));
    } else {
      result.setNextPageUrl(GithubParserUtil.addQueryParam(urlPath, "page", "1"));
      etag = pageETags.get(1);
    }

    if (etag != null) {
      headers.put("If-None-Match", etag);
    }

    operations.add(
        new GetPullRequestsOperation(this, headers)
            .setDelay(context.config().requestInterval())
    );
  }

  private void createReviewOperations(
      GithubOperationResult result,
      List<Operation<GithubOperationContext>> operations
  ) {
    // Checks the config's entity list, which still holds "reviews" because the task removed it
    // only from its own copy.
    if (!context.config().entityNames().contains(GithubEntity.REVIEWS.name().toLowerCase())) {
      return;
    }
    List<ObjectNode> objectNodes = result.response();
    for (ObjectNode objectNode : objectNodes) {
      // Each review operation gets the pull request's number from the page and the page's
      // last-record offset, and waits the request interval.
      int pullNumber = objectNode.path("number").intValue();
      operations.add(
          new GetReviewsOperation(
              context,
              result.offsetFromLastRecord(),
              pullNumber
          ).setDelay(
              context.config().requestInterval()
          )
      );
    }
  }
}
