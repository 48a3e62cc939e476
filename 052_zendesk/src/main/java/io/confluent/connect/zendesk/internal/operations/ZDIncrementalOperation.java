/*
 * Builds an HTTP operation that fetches one incremental export page for an entity, with the
 * connector's service URL, the lowercased entity name and the handler's current offset as
 * start_time. For example, name "Tickets" with offset 1500 gives a path ending in
 * "/api/v2/incremental/tickets.json?start_time=1500". The constructor creates and registers an
 * incremental parser. Records in the result go to the handler's acceptRecord, and each instance
 * keeps its own set of seen ids.
 */
package io.confluent.connect.zendesk.internal.operations;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.operations.http.operation.HttpResponseParser;
import io.confluent.connect.zendesk.ZendeskSourceConnectorConfig;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ZDIncrementalOperation extends ZDOperation {

  /**
   * This set belongs to one instance, so ids are not shared between incremental operations, unlike
   * the support operations' static cache.
   */
  private Set<Long> cache = new HashSet<>();

  public static final String INCREMENTAL_URL_FORMAT =
      "%s/api/v2/incremental/%s.json?start_time=%d";


  public ZDIncrementalOperation(ZDEntityHandler handler) {
    super(
        handler,
        handler.context(),
        handler.name().toLowerCase(),
        String.format(
            INCREMENTAL_URL_FORMAT,
            ((ZendeskSourceConnectorConfig) handler.context().config()).serviceUrl(),
            handler.name().toLowerCase(), handler.offset()
        ),
        Collections.singletonMap(String.valueOf(handler.offsetField()), handler.offset())
    );
    registerResponseParsers(createParser());
  }

  /**
   * setResponseParser must run first so that responseParser() returns this new parser; the cast
   * holds because the field was just set to this type.
   */
  private ZDIncrementalResponseParser createParser() {
    setResponseParser(new ZDIncrementalResponseParser(handler()));
    return (ZDIncrementalResponseParser) responseParser();
  }

  @Override
  protected OperationResult<ZDContext> createResult(ZDContext context) {
    return new OperationResult<>(
        context,
        originalOffset(),
        r -> handler().acceptRecord(r)
    );
  }

  @Override
  public Set<Long> getCache() {
    return cache;
  }
}
