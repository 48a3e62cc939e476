package io.confluent.connect.http.operation;

import io.confluent.connect.operations.Operation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An operation that submits an HTTP request and processes the response specially for polling the
 * last page. This is the generic operation that does not depend on any specific API.
 */
public class LastPageHttpOperation extends PaginationHttpOperation {

  private static final Logger log = LoggerFactory.getLogger(LastPageHttpOperation.class);

  /**
   * Create a {@code LastPageHttpOperation} with the given context and parameters.
   *
   * @param context context for this operation.
   * @param entityName entity name of this operation.
   * @param offset offset specifying the position to be used for fetching the next page.
   * @param paginationJsonResponseParser pagination json response parser
   * @param lastPageJsonResponseParser last page json response parser
   */
  public LastPageHttpOperation(
      GenericHttpOperationContext context,
      String entityName,
      Map<String, ?> offset,
      PaginationJsonResponseParser paginationJsonResponseParser,
      LastPageJsonResponseParser lastPageJsonResponseParser
  ) {
    super(context, entityName, offset, paginationJsonResponseParser, lastPageJsonResponseParser);
  }

  @Override
  protected void handleSuccessfulResponse(HttpRequestBase request, HttpEntity response)
      throws IOException, InterruptedException {
    // The last-page parser skips records already counted for this page before emitting new ones.
    lastPageJsonResponseParser.parseResponse(request, response, result());
    // A non-null next page means the response pointed past the page being polled.
    nextPage = lastPageJsonResponseParser.getNextPage();
    if (nextPage != null) {
      log.info("Found a new page of records.");
    } else {
      log.info("No new page of records, will continue polling the current last page.");
    }
  }

  @Override
  protected void createNextOperations(
      Map<String, ?> offsets, List<Operation<GenericHttpOperationContext>> operations) {
    if (offsets == null) {
      Map<String, Object> initialOffset = new HashMap<>();
      initialOffset.put("offset", context.config().getHttpInitialOffset());
      offsets = initialOffset;
    }
    // When a new page has appeared, switch back to page-by-page fetching from that page.
    // Otherwise, poll the same last page again with the current offsets.
    if (nextPage != null) {
      Map<String, Object> nextOffset = new HashMap<>();
      nextOffset.put("offset", nextPage);
      operations.add(new PaginationHttpOperation(
          context,
          name,
          nextOffset,
          paginationJsonResponseParser,
          lastPageJsonResponseParser
      ).setDelay(context.config().requestInterval()));
    } else {
      operations.add(new LastPageHttpOperation(
          context,
          name,
          offsets,
          paginationJsonResponseParser,
          lastPageJsonResponseParser
      ).setDelay(context.config().requestInterval()));
    }
  }
}
