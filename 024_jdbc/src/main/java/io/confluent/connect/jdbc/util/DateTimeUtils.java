/*
 * Renders timestamps as text in a given time zone.
 */
package io.confluent.connect.jdbc.util;

import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

public class DateTimeUtils {
  private static final DateTimeFormatter FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");

  /**
   * The wall-clock reading of the timestamp in the zone, with nanoseconds; null for null.
   */
  public static String formatTimestamp(Timestamp timestamp, TimeZone timeZone) {
    if (timestamp == null) {
      return null;
    }
    // The pattern always prints nine fraction digits. For example, 1.5 s after the epoch in UTC
    // becomes 1970-01-01 00:00:01.500000000.
    return timestamp.toInstant().atZone(timeZone.toZoneId()).format(FORMAT);
  }

}
