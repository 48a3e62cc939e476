/*
 * Builds the next list-endpoint request for an entity. If the previous operation's response
 * reports a next page, that page URL is reused. Otherwise a fresh first-page URL is built from the
 * service URL, entity name, optional start-time filter and page size. Every operation carries a
 * single-entry offset map keyed by the entity's offset field.
 */
package io.confluent.connect.zendesk.internal.dataloaders;

import io.confluent.connect.zendesk.ZendeskSourceConnectorConfig;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;
import io.confluent.connect.zendesk.internal.operations.ZDOperation;
import io.confluent.connect.zendesk.internal.operations.ZDSupportOperation;
import io.confluent.connect.zendesk.internal.operations.ZDSupportResponseParser;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.apache.http.client.utils.URIBuilder;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * Creates next pages to scroll through the results
 */
public class SupportLoader implements DataLoader {

  /**
   * Based on an operation's response parser return the next page.
   */
  @Override
  public ZDOperation createNextOperation(ZDEntityHandler handler) {
    ZDContext cxt = handler.context();
    // String.valueOf turns a null offset field into the key "null" instead of failing, and a null
    // offset is stored as a null value.
    Map<String, ?> offset =
            Collections.singletonMap(
                    String.valueOf(handler.offsetField()),
                    handler.offset()
            );

    if (Objects.nonNull(handler.previousOp())) {
      // The cast assumes the previous operation was built by this loader.
      ZDSupportResponseParser parser =
              (ZDSupportResponseParser) handler.previousOp().responseParser();

      if (parser.hasNextPage()) {
        return new ZDSupportOperation(handler, parser.nextPage(), offset);
      }
    }

    // With no previous operation, or with no further page, requests restart at the first page.
    return buildURI(cxt, handler, offset);
  }

  /**
   * For GROUPS with no filter and a page size of 100 this yields
   * <serviceUrl>/api/v2/groups.json?per_page=100.
   */
  private ZDOperation buildURI(ZDContext cxt, ZDEntityHandler handler,
                                        Map<String, ?> offset) {
    URIBuilder builder;
    try {
      builder = new URIBuilder(
              String.format(
                      ZDEntityHandler.DEFAULT_URL_FORMAT,
                      cxt.config().serviceUrl(),
                      handler.name().toLowerCase()
              )
      );
    } catch (URISyntaxException e) {
      throw new ConnectException("Failed to build URL, possible configuration error!", e);
    }

    // The filter is added only when both are set, e.g. start_time=<offset>. Otherwise the listing
    // is unfiltered.
    // The offset is in milliseconds, start_time in epoch seconds.
    if (Objects.nonNull(handler.urlSuffix()) && Objects.nonNull(handler.offset())) {
      // Integer division truncates, e.g. an offset of 90500 becomes start_time=90.
      builder.addParameter(handler.urlSuffix(), String.valueOf((Long) handler.offset() / 1000));
    }

    if (Objects.nonNull(handler.perPage())) {
      builder.addParameter("per_page", Long.toString(handler.perPage()));
    }

    try {
      return new ZDSupportOperation(handler, builder.build().toString(), offset);
    } catch (URISyntaxException e) {
      throw new ConnectException("Failed to build URL, possible configuration error!", e);
    }
  }
}
