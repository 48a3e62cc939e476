package io.confluent.connect.teradata;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.DataException;

/**
 * A set of utilities for adjusting time and timezones to match the constraints of the
 * Teradata JDBC driver. Specifically:
 * <ul>
 * <li>
 * Values written as {@link java.sql.Timestamp}, {@link java.sql.Time} or {@link java.sql.Date}
 * are interpreted in the default timezone of the JVM.
 * </li>
 * <li>
 * The Teradata JDBC driver has a functional limitation, whereby daylight savings time is not
 * supported.
 * </li>
 * </ul>
 *
 * We provide a set of functions which convert between "normal" epoch and an epoch where all values
 * are shifted such that the representation in the default JVM timezone matches the
 * representation of the original epoch in the given timezone, and back again.
 */
public class TeradataTimeUtil {

  /**
   * 86,400,000.
   */
  public static final long MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1L);

  /**
   * Shifts by tz's offset minus the default zone's offset, both taken at epochMillis. With tz at
   * UTC+2 (no DST) and a UTC default, 0 becomes 7,200,000. That value shown in UTC reads 02:00,
   * which is tz's wall clock at epoch 0.
   */
  public static long mangleEpochToDatabaseTime(long epochMillis, TimeZone tz) {
    long databaseMillis = epochMillis;
    Calendar localCalendar = Calendar.getInstance(tz);
    localCalendar.setTimeInMillis(epochMillis);
    // Add normal offset and DST offset for the desired timezone.
    databaseMillis += localCalendar.get(Calendar.ZONE_OFFSET);
    databaseMillis += localCalendar.get(Calendar.DST_OFFSET);
    Calendar defaultCalendar = Calendar.getInstance();
    defaultCalendar.setTimeInMillis(epochMillis);
    // Subtract the normal offset and DST offset for the default timezone.
    databaseMillis -= defaultCalendar.get(Calendar.ZONE_OFFSET);
    databaseMillis -= defaultCalendar.get(Calendar.DST_OFFSET);

    return databaseMillis;
  }

  /**
   * Inverse of mangleEpochToDatabaseTime. The offsets depend on the unknown epoch, so delta is
   * re-evaluated at databaseMillis + delta until it settles. With tz at UTC+2 and a UTC default,
   * 7,200,000 gives delta -7,200,000 and returns 0.
   */
  public static long unmangleDatabaseTimeToEpoch(long databaseMillis, TimeZone tz) {
    Calendar defaultCalendar = Calendar.getInstance();
    Calendar localCalendar = Calendar.getInstance(tz);
    long delta = 0;
    long oldDelta = 0;
    // A fixed number of iterations to let the offset settle. In the event of some breakage
    // here this should be increased.
    for (int i = 0; i < 5; i++) {
      defaultCalendar.setTimeInMillis(databaseMillis + delta);
      localCalendar.setTimeInMillis(databaseMillis + delta);
      oldDelta = delta;
      // Total between default and desired.
      // Subtract the normal offset and DST offset for the desired timezone.
      // Add the normal offset and DST offset for the default timezone.
      delta = defaultCalendar.get(Calendar.ZONE_OFFSET) + defaultCalendar.get(Calendar.DST_OFFSET)
          - localCalendar.get(Calendar.ZONE_OFFSET) - localCalendar.get(Calendar.DST_OFFSET);
    }
    // Delta still changing after five rounds means no single epoch maps to this value, for
    // instance a wall time skipped by a transition.
    if (delta != oldDelta) {
      throw new DataException(
          "Could not find corresponding time in TimeZone " + TimeZone.getDefault().getID()
          + " for the time " + databaseMillis + " which was understood to be in TimeZone "
          + tz.getID());
    }
    return databaseMillis + delta;
  }

  /**
   * Only checks current or future DST. A zone that used DST only in the past counts as supported.
   */
  public static boolean supportedTimeZone(TimeZone tz) {
    return !tz.observesDaylightTime();
  }

  public static List<String> supportedTimeZones() {
    // Scans every available ID on each call. It is used only to list choices in the error message.
    return Arrays.stream(TimeZone.getAvailableIDs())
        .map(TimeZone::getTimeZone)
        .filter(TeradataTimeUtil::supportedTimeZone)
        .map(TimeZone::getID)
              .collect(Collectors.toList());
  }

  public static void assertInSupportedTimeZone() {
    if (!supportedTimeZone(TimeZone.getDefault())) {
      throw new ConfigException("This Connector must be used on a connect worker with "
          + "a default timezone which does not observe daylight savings time. This is a "
          + "functional limitation of the Teradata JDBC driver and has no workaround. On the JVM"
          + " arguments, specify -Duser.timezone=UTC to override the system default. Please use "
          + "one of: " + supportedTimeZones());
    }
  }

  /**
   * Null in gives null out, here and in the other mangle and unmangle methods.
   */
  public static Date mangleDate(Date date, TimeZone tz) {
    if (date == null) {
      return null;
    }
    return new Date(mangleEpochToDatabaseTime(date.getTime(), tz));
  }

  public static Date unmangleDate(Date date, TimeZone tz) {
    if (date == null) {
      return null;
    }
    return new Date(unmangleDatabaseTimeToEpoch(date.getTime(), tz));
  }


  public static Time mangleTime(Time time, TimeZone tz) {
    if (time == null) {
      return null;
    }
    return new Time(mangleEpochToDatabaseTime(time.getTime(), tz));
  }

  public static Time unmangleTime(Time time, TimeZone tz) {
    if (time == null) {
      return null;
    }
    return new Time(unmangleDatabaseTimeToEpoch(time.getTime(), tz));
  }

  public static Timestamp mangleTimestamp(Timestamp timestamp, TimeZone tz) {
    if (timestamp == null) {
      return null;
    }
    return new Timestamp(mangleEpochToDatabaseTime(timestamp.getTime(), tz));
  }

  public static Timestamp unmangleTimestamp(Timestamp timestamp, TimeZone tz) {
    if (timestamp == null) {
      return null;
    }
    return new Timestamp(unmangleDatabaseTimeToEpoch(timestamp.getTime(), tz));
  }

  /**
   * Keeps only the milliseconds since the last UTC midnight. For example, 90,000,000 becomes
   * 3,600,000, and -1,000 becomes 86,399,000.
   */
  public static Time zeroTime(Time time) {
    if (time == null) {
      return null;
    }
    // Non-negative modulo, always between 0 and MILLIS_PER_DAY - 1.
    return new Time(((time.getTime() % MILLIS_PER_DAY) + MILLIS_PER_DAY) % MILLIS_PER_DAY);
  }

  /**
   * Sets the time of day to midnight in tz, not in the default zone, so the calendar day seen in
   * tz is kept.
   */
  public static Date zeroDate(Date date, TimeZone tz) {
    if (date == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance(tz);
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return new Date(calendar.getTimeInMillis());
  }
}
