/*
 * Converts epoch milliseconds between a given timezone and the JVM default timezone while keeping
 * the wall-clock reading, and back again, with Timestamp wrappers for both directions.
 */
package io.confluent.connect.kudu;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.kafka.connect.errors.DataException;

public class KuduTimeUtil {
  /**
   * Adds tz's zone and DST offsets at the instant and subtracts the default zone's, so the result
   * reads in the default zone as the original reads in tz. For example, with tz UTC and a default
   * zone of UTC+2 without DST, the result is 7,200,000 ms (two hours) earlier.
   */
  public static long mangleEpochToDatabaseTime(long epochMillis, TimeZone tz) {
    long databaseMillis = epochMillis;

    Calendar localCalendar = Calendar.getInstance(tz);
    localCalendar.setTimeInMillis(epochMillis);
    databaseMillis += localCalendar.get(Calendar.ZONE_OFFSET);
    databaseMillis += localCalendar.get(Calendar.DST_OFFSET);

    Calendar defaultCalendar = Calendar.getInstance();
    defaultCalendar.setTimeInMillis(epochMillis);
    databaseMillis -= defaultCalendar.get(Calendar.ZONE_OFFSET);
    databaseMillis -= defaultCalendar.get(Calendar.DST_OFFSET);

    return databaseMillis;
  }

  public static long unmangleDatabaseTimeToEpoch(long databaseMillis, TimeZone tz) {
    Calendar defaultCalendar = Calendar.getInstance();
    Calendar localCalendar = Calendar.getInstance(tz);
    long delta = 0;
    long oldDelta = 0;

    // since there might be a DST/ST switch here, we need to check this via iteration.
    for (int i = 0; i < 5; i++) {
      defaultCalendar.setTimeInMillis(databaseMillis + delta);
      localCalendar.setTimeInMillis(databaseMillis + delta);
      oldDelta = delta;
      delta = defaultCalendar.get(Calendar.ZONE_OFFSET)
          + defaultCalendar.get(Calendar.DST_OFFSET)
          - localCalendar.get(Calendar.ZONE_OFFSET)
          - localCalendar.get(Calendar.DST_OFFSET);
    }
    // The five passes look for a delta that reproduces itself at databaseMillis plus delta; if the
    // last two still differ, as can happen near a DST switch where no matching instant exists, a
    // DataException is thrown instead of returning a guess.
    if (delta != oldDelta) {
      throw new DataException(
          "Could not find corresponding time in TimeZone "
              + TimeZone.getDefault().getID()
              + " for the time "
              + databaseMillis
              + " which was understood to be in TimeZone "
              + tz.getID()
      );
    }

    return databaseMillis + delta;
  }

  public static Timestamp mangleTimestamp(Timestamp timestamp, TimeZone tz) {
    return new Timestamp(mangleEpochToDatabaseTime(timestamp.getTime(), tz));
  }

  public static Timestamp unmangleTimestamp(Timestamp timestamp, TimeZone tz) {
    return new Timestamp(unmangleDatabaseTimeToEpoch(timestamp.getTime(), tz));
  }

}
