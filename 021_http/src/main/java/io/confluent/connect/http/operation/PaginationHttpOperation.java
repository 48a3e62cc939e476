package io.confluent.connect.http.operation;

import io.confluent.connect.operations.Operation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * An operation that submits an HTTP request and processes the response for fetching pages
 * (except the last page). This is the generic operation that does not depend on any specific API.
 */
public class PaginationHttpOperation extends GenericHttpOperation {

  /**
   * This is set after each successful response. Null means the parser found no further page.
   */
  protected String nextPage;

  protected final PaginationJsonResponseParser paginationJsonResponseParser;

  protected final LastPageJsonResponseParser lastPageJsonResponseParser;

  /**
   * Create a {@code PaginationHttpOperation} with the given context and offset specifying the
   * position to be used for fetching the next page.
   *
   * @param context context for this operation.
   * @param entityName entity name of this operation.
   * @param offset offset specifying the position to be used for fetching the next page.
   * @param paginationJsonResponseParser pagination json response parser
   * @param lastPageJsonResponseParser last page json response parser
   */
  public PaginationHttpOperation(
      GenericHttpOperationContext context,
      String entityName,
      Map<String, ?> offset,
      PaginationJsonResponseParser paginationJsonResponseParser,
      LastPageJsonResponseParser lastPageJsonResponseParser
  ) {
    // Null keeps the generic parser from being registered. The pagination parser is registered in
    // its place, and the last-page parser is not registered here.
    super(context, entityName, offset, null);
    this.paginationJsonResponseParser = paginationJsonResponseParser;
    registerResponseParsers(this.paginationJsonResponseParser);
    this.lastPageJsonResponseParser = lastPageJsonResponseParser;
  }

  @Override
  protected void handleSuccessfulResponse(HttpRequestBase request, HttpEntity response)
      throws IOException, InterruptedException {
    paginationJsonResponseParser.parseResponse(request, response, result());
    this.nextPage = paginationJsonResponseParser.getNextPage();
  }

  @Override
  protected void createNextOperations(
      Map<String, ?> offsets, List<Operation<GenericHttpOperationContext>> operations) {
    if (offsets == null) {
      Map<String, Object> initialOffset = new HashMap<>();
      initialOffset.put("offset", context.config().getHttpInitialOffset());
      offsets = initialOffset;
    }
    // With no further page, switch to polling the last page with the same offsets. Otherwise, keep
    // paginating from those offsets.
    if (nextPage == null) {
      operations.add(new LastPageHttpOperation(
          context,
          name,
          offsets,
          paginationJsonResponseParser,
          lastPageJsonResponseParser
      ).setDelay(context.config().requestInterval()));
    } else {
      operations.add(new PaginationHttpOperation(
          context,
          name,
          offsets,
          paginationJsonResponseParser,
          lastPageJsonResponseParser
      ).setDelay(context.config().requestInterval()));
    }
  }
}
