/*
 * Holds the source position for one ServiceNow table: the time of the last record, an optional
 * pagination query and offset, and opaque schema detector bytes. toMap and fromMap convert it to
 * and from the plain map stored as a Connect offset. A query that is not null marks the position
 * as paginated.
 */
package io.confluent.connect.servicenow.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ServiceNowOffset {
  private LocalDateTime timestamp;
  private String paginationQuery;
  private Long paginationOffset;
  private byte[] schemaDetectorState;

  // Offset field names.
  public static final String TIMESTAMP_FIELD = "time";
  public static final String QUERY_FIELD = "url";
  public static final String PAGINATION_OFFSET_FIELD = "offset";
  public static final String SCHEMA_FIELD = "schema";

  public ServiceNowOffset(
      LocalDateTime timestamp,
      String paginationQuery,
      Long paginationOffset,
      byte[] schemaDetectorState) {
    // Offsets keep the timestamp at second precision
    this.timestamp = timestamp.truncatedTo(ChronoUnit.SECONDS);
    this.paginationQuery = paginationQuery;
    this.paginationOffset = paginationOffset;
    this.schemaDetectorState = schemaDetectorState;
  }

  public LocalDateTime getTimestamp() {
    return timestamp;
  }

  public boolean isPaginated() {
    return paginationQuery != null;
  }

  public String getPaginationQuery() {
    return paginationQuery;
  }

  public Long getPaginationOffset() {
    return paginationOffset;
  }

  public byte[] getSchemaDetectorState() {
    return schemaDetectorState;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>(3);
    // The timestamp is stored as epoch milliseconds through java.sql.Timestamp, which reads the
    // local time in the JVM default time zone. fromMap reverses it the same way, so both sides
    // must run in the same zone for the value to round-trip.
    map.put(TIMESTAMP_FIELD, java.sql.Timestamp.valueOf(timestamp).getTime());
    map.put(QUERY_FIELD, paginationQuery);
    map.put(PAGINATION_OFFSET_FIELD, paginationOffset);
    // The schema key is left out of the map entirely when there is no state.
    if (schemaDetectorState != null) {
      map.put(SCHEMA_FIELD, schemaDetectorState);
    }

    return map;
  }

  public static ServiceNowOffset fromMap(Map<String, ?> map) {
    Long time = (Long) map.get(TIMESTAMP_FIELD);
    // Truncating again keeps a stored value such as 10:15:30.750 equal to the 10:15:30 that the
    // constructor would produce.
    LocalDateTime ldt = new java.sql.Timestamp(time).toLocalDateTime().truncatedTo(ChronoUnit.SECONDS);

    // The schema detector state may be stored either as raw bytes or as a Base64-encoded String;
    // both forms are accepted.
    Object serializedSchemaDetectorState = map.get(SCHEMA_FIELD);
    byte[] schemaDetectorState = null;
    if (serializedSchemaDetectorState instanceof byte[]) {
      schemaDetectorState = (byte[]) serializedSchemaDetectorState;
    } else if (serializedSchemaDetectorState instanceof String) {
      // The string form is standard Base64 and is decoded back to bytes; any other type, or a
      // missing key, leaves the state null.
      schemaDetectorState = Base64.getDecoder().decode((String) serializedSchemaDetectorState);
    }

    return new ServiceNowOffset(
        ldt,
        (String) map.get(QUERY_FIELD),
        (Long) map.get(PAGINATION_OFFSET_FIELD),
        schemaDetectorState
    );
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ServiceNowOffset that = (ServiceNowOffset) o;
    // Byte arrays are compared by content, matching hashCode below, so two offsets with equal
    // schema bytes held in separate arrays are equal.
    return Objects.equals(timestamp, that.timestamp)
           && Objects.equals(paginationQuery, that.paginationQuery)
           && Objects.equals(paginationOffset, that.paginationOffset)
           && Arrays.equals(schemaDetectorState, that.schemaDetectorState);
  }

  @Override
  public int hashCode() {
    int result = Objects.hash(timestamp, paginationQuery, paginationOffset);
    result = 31 * result + Arrays.hashCode(schemaDetectorState);
    return result;
  }
}
