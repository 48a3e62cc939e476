/*
 * Runs a paged support-API request for an entity at a given URL and offset, with a support parser
 * registered at construction. Accepted records go to the handler. Seen ids are kept in a static
 * map from entity name to a concurrent id set, so every operation for the same entity name shares
 * one set.
 */
package io.confluent.connect.zendesk.internal.operations;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.http.operation.HttpResponseParser;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZDSupportOperation extends ZDOperation {

  private static final Logger log = LoggerFactory.getLogger(ZDSupportOperation.class);

  /**
   * volatile makes a map assigned by one thread fully visible to others that read it outside the
   * lock.
   */
  private static volatile Map<String, Set<Long>> cache;


  public ZDSupportOperation(
      ZDEntityHandler handler,
      String url,
      Map<String, ?> offsetMap
  ) {
    super(handler, handler.context(), handler.name().toLowerCase(), url, offsetMap);
    registerResponseParsers(createParser());
  }

  private ZDSupportResponseParser createParser() {
    setResponseParser(new ZDSupportResponseParser(handler()));
    return (ZDSupportResponseParser)responseParser();
  }

  @Override
  protected OperationResult<ZDContext> createResult(ZDContext context) {
    return new OperationResult<>(
        context,
        originalOffset(),
        record -> handler().acceptRecord(record)
    );
  }

  @Override
  public Set<Long> getCache() {
    // The double check creates the map once, even when several operations call this at the same
    // time.
    if (null == cache) {
      synchronized (ZDSupportOperation.class) {
        if (null == cache) {
          cache = new ConcurrentHashMap<>();
          log.trace("created shared cache for support tables");
        }
      }
    }
    // computeIfAbsent gives each entity name a single concurrent set, whichever thread asks first.
    Set<Long> computed = cache.computeIfAbsent(handler().name(), k -> ConcurrentHashMap.newKeySet());
    log.trace("computed cache<{}> : {}", handler().name(), computed);

    return computed;
  }
}
