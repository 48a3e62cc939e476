/*
 * Shifts instants by a zone's offset and cuts dates back to local midnight. Each call builds its
 * own calendar, so the calls share no state.
 */
package io.confluent.connect.oracle.cdc.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Time-zone shifts for values that the database gives in its own local time.
 */
public final class DateTimeUtils {

  private DateTimeUtils() {
  }

  /**
   * A timestamp read as if it were UTC, though the database wrote it in {@code timeZone}, becomes
   * the true instant.
   */
  public static long getAdjustedTimestamp(long timestamp, TimeZone timeZone) {
    // Example: in a zone at UTC+2 with no daylight time, getOffset is 7,200,000 ms, so a reading
    // of 12:00 taken as UTC becomes 10:00 UTC.
    return timestamp - timeZone.getOffset(timestamp);
  }

  public static Calendar getTimeZoneCalendar(TimeZone timeZone) {
    return new GregorianCalendar(timeZone);
  }

  /**
   * @return the date at midnight of its day in {@code timeZone}; null stays null
   */
  public static java.sql.Date sanitizeDate(java.sql.Date date, TimeZone timeZone) {
    return date == null ? null : new java.sql.Date(startOfDay(date.getTime(), timeZone));
  }

  /**
   * @return the date at midnight of its day in {@code timeZone}; null stays null
   */
  public static java.util.Date sanitizeDate(java.util.Date date, TimeZone timeZone) {
    return date == null ? null : new java.util.Date(startOfDay(date.getTime(), timeZone));
  }

  /**
   * Midnight of the local day, which can fall on the day before in UTC: at UTC-5, 03:00 UTC is
   * 22:00 of the previous day locally, so the result is 05:00 UTC of that earlier day.
   */
  private static long startOfDay(long millis, TimeZone timeZone) {
    Calendar calendar = getTimeZoneCalendar(timeZone);
    calendar.setTimeInMillis(millis);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }
}
