package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubEntity;
import io.confluent.connect.github.GithubParserUtil;
import io.confluent.connect.github.parsers.GithubResponseParser;
import io.confluent.connect.github.parsers.StaticEntitiesResponseParser;
import io.confluent.connect.operations.Operation;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged entities without a since filter. After the last page, reading restarts at page 1 forever.
 */
public abstract class GithubStaticEntitiesOperation extends GithubOperation {

  GithubStaticEntitiesOperation(
      GithubOperationContext context,
      GithubEntity entityName,
      String urlPath,
      Map<String, ?> offset
  ) {
    super(context, entityName, urlPath, offset);
  }

  public GithubStaticEntitiesOperation(
      GithubOperationContext context,
      String entityName,
      String urlPath,
      Map<String, ?> offset,
      GithubResponseParser responseParser
  ) {
    super(context, entityName, urlPath, offset, responseParser);
  }

  @Override
  protected GithubResponseParser createParser(GithubEntity entityName, int pageNo) {
    return new StaticEntitiesResponseParser(repository(), entityName, pageNo);
  }

  @Override
  public void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<GithubOperationContext>> operations
  ) {
    // 1. The etag of each page with records is saved, and the saved etag of the next page is
    // sent with its request.
    // 2. After the last page, we start again from the first page after the request interval.
    GithubOperationResult result = result();
    Map<String, String> headers = new HashMap<>();
    // Save the etag header from the response
    Map<Integer, String> pageETags = result.context().pageETags();
    int currentPageNo = GithubParserUtil.getPageNoFromUrl(urlPath);
    // Only pages with records save an etag, so an empty page past the end gets none.
    if (result.totalRecords() != 0) {
      pageETags.put(currentPageNo, result.etag());
    }
    String nextPageUrl = GithubParserUtil.parseNextPageUrl(getResponseHeaderValue("Link"));
    // For last page, there is no next page link provided in the response header. In case we are not
    // able to parse link, check whether we have parsed upto last page by matching pageETag map
    // size and current page number.
    if (nextPageUrl == null
        && pageETags.size() >= currentPageNo) {

      // With no next link, page n+1 is still tried if etags cover every page up to n. For example,
      // etags for pages 1-3 on page 3 request page 4. If page 4 is empty, the size stays 3 below 4
      // and reading restarts.
      nextPageUrl = GithubParserUtil.addQueryParam(urlPath, "page", String.valueOf(currentPageNo + 1));
    }
    result.setNextPageUrl(nextPageUrl);
    Duration delay = Duration.ZERO;

    String etag;
    if (hasNextPage()) {
      // Sending the next page's saved etag lets an unchanged page come back without a body.
      etag = pageETags.get(GithubParserUtil.getPageNoFromUrl(nextPageUrl));
    } else {
      // Restart from the first page after the request interval, sending the saved etag of the
      // first page.
      result.setNextPageUrl(GithubParserUtil.addQueryParam(urlPath, "page", "1"));
      // The restart waits one request interval and sends page 1's etag when one is saved.
      etag = pageETags.get(1);
      delay = context.config().requestInterval();
    }

    if (etag != null) {
      headers.put(IF_NONE_MATCH, etag);
    }
    // Exactly one follow-up operation is always added.
    operations.add(getOperation(headers, delay));
  }

  protected abstract GithubStaticEntitiesOperation getOperation(Map<String, String> headers, Duration delay);
}
