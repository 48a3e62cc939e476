/*
 * Parses a support-API page. Each record's offset is its offset field as a Date in milliseconds,
 * its id is cached, and the latest time is tracked. The next_page link is read only when the
 * handler has an offset field. When count is reached and no next page is known, the handler's
 * offset moves to the latest time seen, so the page order matters.
 */
package io.confluent.connect.zendesk.internal.operations;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.connect.data.SchemaAndValue;

public class ZDSupportResponseParser extends ZDResponseParser {

  /**
   * Set from next_page; it stays null when that handler was never registered.
   */
  private volatile String nextPage;

  ZDSupportResponseParser(ZDEntityHandler handler) {
    super(handler);
    registerHandler(handler.name().toLowerCase(), this::parseObjectOrArray);
    if (Objects.nonNull(handler.offsetField())) {
      registerHandler("next_page", this::parseNextPage);
    }
  }

  @Override
  protected void registerHandlers() {
    registerHandler("count", this::parseCount);
    // previous_page holds a page link, not records: only step past its value.
    registerHandler("previous_page", (fieldName, parser, result) -> parser.nextToken());
  }

  private void parseNextPage(
      String fieldName,
      JsonParser parser,
      OperationResult<ZDContext> result)
      throws IOException {
    this.nextPage = parser.nextTextValue();
  }

  protected Map<String, ?> offsetsForValue(
      JsonNode node,
      SchemaAndValue schemaAndValue,
      Map<String, ?> previousOffsets) {

    // Without an offset field, records carry no offset.
    if (Strings.isNullOrBlank(handler.offsetField())) {
      return null;
    }

    Map<String, ?> newOffset = Collections.singletonMap(
        String.valueOf(handler.offsetField()),
        extractOffset(handler.offsetField(), schemaAndValue.value())
    );

    handler.addToCache(ZDEntityHandler.extractId(schemaAndValue.value()));
    // Passes the same millisecond value, so 0 from a failed extraction only matters while nothing
    // later has been seen.
    setMostRecentUpdateEpoch(
        extractOffset(handler.offsetField(), schemaAndValue.value())
    );
    return newOffset;
  }

  @Override
  protected void parseCount(String fieldName,
                     JsonParser parser,
                     OperationResult<ZDContext> result
  ) {
    // The count value itself is not read here; the field only marks the point at which next_page,
    // if present earlier, has already been parsed.
    if (!hasNextPage()) {
      // last page: advance the offset to the most recent update seen
      handler.setOffset(getMostRecentUpdateMs());
    }
  }

  public boolean hasNextPage() {
    return Objects.nonNull(nextPage) && !nextPage.isEmpty();
  }

  public String nextPage() {
    return nextPage;
  }


  @SuppressWarnings("ConstantConditions")
  private long extractOffset(String offsetField, Object value) {

    try {
      // Anything other than a Date, or an IllegalArgumentException or ClassCastException during
      // extraction, gives 0.
      Object obj = handler.parser().extractKeyFromField(offsetField, value);
      if (!(obj instanceof Date)) {
        return 0L;
      }
      return ((Date)obj).getTime();
    } catch (IllegalArgumentException | ClassCastException e) {
      return 0L;
    }
  }
}
