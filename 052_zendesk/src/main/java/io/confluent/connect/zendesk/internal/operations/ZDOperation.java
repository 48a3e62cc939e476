/*
 * Base for Zendesk HTTP operations. It holds the entity handler and the one JSON parser that a
 * subclass sets during construction, and returns that parser for every response content type.
 * After each run it asks the handler for the next operation. Record ids are tracked through
 * getCache, which each subclass backs with its own storage.
 */
package io.confluent.connect.zendesk.internal.operations;

import io.confluent.connect.operations.Operation;
import io.confluent.connect.operations.http.operation.HttpOperation;
import io.confluent.connect.operations.http.operation.HttpResponseParser;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZDOperation extends HttpOperation<ZDContext> {
  private static final Logger log = LoggerFactory.getLogger(ZDOperation.class);

  private ZDEntityHandler handler;
  private ZDResponseParser responseParser;

  ZDOperation(
      ZDEntityHandler handler,
      ZDContext context,
      String entityName,
      String urlPath,
      Map<String, ?> offset
  ) {
    // The raw Map cast lets the wildcard-typed offset map pass to the parent constructor.
    super(context, entityName, urlPath, (Map) offset);
    this.handler = handler;
  }

  void setResponseParser(ZDResponseParser responseParser) {
    this.responseParser = responseParser;
  }

  public ZDEntityHandler handler() {
    return handler;
  }

  public ZDResponseParser responseParser() {
    return responseParser;
  }

  @Override
  protected void createNextOperations(
      Map<String, ?> offsets,
      List<Operation<ZDContext>> operations
  ) {

    // Each run adds exactly one follow-up, whatever the handler builds from its current state.
    operations.add(handler.createNextOperation());

  }

  /**
   * Every content type is accepted, so even a non-JSON body reaches the JSON parser.
   */
  @Override
  protected boolean isSupportedContentType(ContentType type) {
    return true;
  }

  @Override
  protected HttpResponseParser responseParserFor(ContentType contentType) {
    return responseParser;
  }

  /**
   * Subclasses choose the scope: one set per instance, or one per entity name shared across
   * instances.
   */
  public abstract Set<Long> getCache();

  public void addToCache(Long id) {

    log.trace("adding to cache<{}> value = {}", handler().name(), id);
    // A null id is logged but never stored.
    if(null == id) {
      return;
    }
    getCache().add(id);
  }

  public boolean inCache(Long id) {
    boolean contains = getCache().contains(id);
    log.trace(
        "Checking in cache. Computed cache<{}> ({}) -> {}",
        handler().name(), id, contains
    );
    return contains;
  }
}
