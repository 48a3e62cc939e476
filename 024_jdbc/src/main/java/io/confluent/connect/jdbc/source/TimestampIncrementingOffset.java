/*
 * Holds a table's position as a timestamp and an incrementing value, either of which may be
 * absent, and converts it to and from the map Connect stores as a source offset. The getters
 * substitute starting values for absent fields, so a query always has something to bind.
 */
package io.confluent.connect.jdbc.source;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * The stored position of a table: the last incrementing value and the last timestamp read.
 */
public class TimestampIncrementingOffset {
  static final String INCREMENTING_FIELD = "incrementing";
  static final String TIMESTAMP_FIELD = "timestamp";
  static final String TIMESTAMP_NANOS_FIELD = "timestamp_nanos";

  private final Timestamp timestamp;
  private final Long incrementing;

  public TimestampIncrementingOffset(Timestamp timestamp, Long incrementing) {
    this.timestamp = timestamp;
    this.incrementing = incrementing;
  }

  /**
   * The last timestamp, or the epoch before the first row.
   */
  public Timestamp timestampOffset() {
    // With the epoch as the start, the first timestamp poll takes every row stamped after
    // 1970-01-01T00:00Z.
    return timestamp != null ? timestamp : new Timestamp(0L);
  }

  /**
   * The last incrementing value, or -1 before the first row.
   */
  public Long incrementingOffset() {
    // With -1, the first query binds inc > -1, which takes every row with a non-negative value.
    return incrementing != null ? incrementing : -1L;
  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    if (incrementing != null) {
      map.put(INCREMENTING_FIELD, incrementing);
    }
    if (timestamp != null) {
      // getTime keeps only milliseconds, so the nanoseconds are stored separately and
      // sub-millisecond precision survives a restart.
      map.put(TIMESTAMP_FIELD, timestamp.getTime());
      map.put(TIMESTAMP_NANOS_FIELD, (long) timestamp.getNanos());
    }
    return map;
  }

  public static TimestampIncrementingOffset fromMap(Map<String, ?> map) {
    if (map == null || map.isEmpty()) {
      return new TimestampIncrementingOffset(null, null);
    }
    // Read through Number rather than Long, so a value that comes back as an Integer or another
    // numeric type still works.
    Long inc = map.get(INCREMENTING_FIELD) == null ? null
        : ((Number) map.get(INCREMENTING_FIELD)).longValue();
    Timestamp ts = null;
    if (map.get(TIMESTAMP_FIELD) != null) {
      // Example: stored values 1500 and 500000123 give new Timestamp(1500), whose nanos are
      // 500000000, and setNanos then restores 500000123.
      ts = new Timestamp(((Number) map.get(TIMESTAMP_FIELD)).longValue());
      if (map.get(TIMESTAMP_NANOS_FIELD) != null) {
        ts.setNanos(((Number) map.get(TIMESTAMP_NANOS_FIELD)).intValue());
      }
    }
    return new TimestampIncrementingOffset(ts, inc);
  }
}
