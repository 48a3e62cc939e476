/*
 * Streams an incremental export response, turning each record into a source offset built from its
 * updated_at time in epoch seconds. The offset never moves backwards: an equal time is bumped by
 * one and an earlier time falls back to the previous offset. The handler's offset is advanced and
 * the record id is cached. next_page goes into the result, count fills the counters, end_time is
 * stored, and end_of_stream is skipped.
 */
package io.confluent.connect.zendesk.internal.operations;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.operations.OperationResult;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZDIncrementalResponseParser extends ZDResponseParser {
  private static final Logger log = LoggerFactory.getLogger(ZDIncrementalResponseParser.class);

  /**
   * Set only by parseEndTime, and only when the response gives a non-negative value.
   */
  private long endTime;

  ZDIncrementalResponseParser(ZDEntityHandler handler) {
    super(handler);
    // The field named after the entity, such as "tickets", holds the records themselves.
    registerHandler(handler.name().toLowerCase(), this::parseObjectOrArray);
  }

  protected void registerHandlers() {
    registerHandler("next_page", this::parseNextPageUrl);
    registerHandler("count", this::parseCount);
    registerHandler("end_time", this::parseEndTime);
    registerHandler("end_of_stream", this::filterEOS);
  }

  /**
   * Reads past the value token so the flag never reaches the record handling.
   */
  private void filterEOS(
      String fieldName,
      JsonParser parser,
      OperationResult<ZDContext> result)
      throws IOException {
    parser.nextToken();
  }

  private void parseEndTime(
      String fieldName,
      JsonParser parser,
      OperationResult<ZDContext> result)
      throws IOException {
    // nextLongValue falls back to 0 when the next token is not an integer.
    long endTime = parser.nextLongValue(0);
    if (endTime >= 0) {
      this.endTime = endTime;
    }
  }

  @Override
  protected void parseCount(String fieldName,
                       JsonParser parser,
                       OperationResult<ZDContext> result
  ) throws IOException {
    // The count is read only when the parser sits on the field name itself; otherwise nothing is
    // consumed.
    if (!fieldName.equals(parser.getText())) {
      return;
    }

    parser.nextToken();
    count = parser.getIntValue();
    remainingCount = count;
  }

  private void parseNextPageUrl(
      String fieldName,
      JsonParser parser,
      OperationResult<ZDContext> result)
      throws IOException {
    result.setNextPageUrl(parser.nextTextValue());
  }

  /**
   * Expects previousOffsets to hold a Long under the handler's offset field. With previous 1500:
   * record time 1500 gives 1501, 1400 gives 1500, and 1600 gives 1600.
   */
  protected Map<String, ?> offsetsForValue(
      JsonNode node,
      SchemaAndValue schemaAndValue,
      Map<String, ?> previousOffsets) {
    Long offsetVal = extractOffset(schemaAndValue);
    Long previousOffsetL = (Long) previousOffsets.get(String.valueOf(handler.offsetField()));

    // A null value yields null and a missing updated_at yields 0; both land here.
    if (Objects.isNull(offsetVal) || offsetVal == 0) {
      // no usable timestamp: back off and keep the previous offsets
      handler.setBackoff(true);
      return previousOffsets;
    }

    log.trace("previous offset found -> {}", previousOffsetL);
    log.trace("current record offset -> {}", offsetVal);

    // The bump keeps the next start_time strictly past a time already emitted.
    if (previousOffsetL.equals(offsetVal)) {
      offsetVal++;
      log.trace("since previous offset is same as current, increase current by 1 -> {}", offsetVal);
    } else if (previousOffsetL.compareTo(offsetVal) > 0) {
      log.warn(
          "new offset {} is lower than current {}. Using previous offset as new offset",
          offsetVal, previousOffsetL
      );
      offsetVal = previousOffsetL;
    }

    Map<String, ?> newOffset = Collections.singletonMap(
        String.valueOf(handler.offsetField()),
        offsetVal
    );
    // The handler's offset is what the next operation's start_time is built from.
    handler.setOffset(offsetVal);

    handler.addToCache(ZDEntityHandler.extractId(schemaAndValue.value()));
    return newOffset;
  }

  /**
   * Milliseconds are divided by 1000.0 and truncated, so 1500999 ms becomes 1500 s.
   */
  private Long extractOffset(SchemaAndValue schemaAndValue) {
    Struct struct = (Struct) schemaAndValue.value();
    if (Objects.isNull(struct)) {
      return null;
    }
    Object updatedAt = struct.get("updated_at");
    if (Objects.isNull(updatedAt)) {
      return 0L;
    }
    // epoch seconds
    double offset = ((Date) updatedAt).getTime() / 1000.0;

    return (long) offset;
  }
}
