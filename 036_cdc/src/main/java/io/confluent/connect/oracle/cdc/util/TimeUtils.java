/*
 * Time zone and timing helpers. Calendars are cached per thread and per zone. Region names are
 * matched against the JVM's zone IDs regardless of case. A sleep helper keeps the thread's
 * interrupt status.
 */
package io.confluent.connect.oracle.cdc.util;

import java.net.ConnectException;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtils {
  private static final Logger log = LoggerFactory.getLogger(TimeUtils.class);

  /**
   * Calendar is mutable and not thread-safe, so each thread keeps its own calendar per zone.
   */
  private static final ThreadLocal<Map<TimeZone, Calendar>> TIMEZONE_CALENDARS =
    ThreadLocal.withInitial(HashMap::new);

  /**
   * Maps each upper-cased zone ID to its canonical form, built once from the JVM's available IDs.
   */
  private static final Map<String, String> TIMEZONE_REGION_MAP = new HashMap<>();

  static {
    for (String id : TimeZone.getAvailableIDs()) {
      TIMEZONE_REGION_MAP.put(id.toUpperCase(), id);
    }
  }

  public static Calendar getTimeZoneCalendar(TimeZone timeZone) {
    return TIMEZONE_CALENDARS.get().computeIfAbsent(timeZone, GregorianCalendar::new);
  }

  public static String sanitizeTimezoneRegionName(String region) throws ConnectException {
    // The lookup ignores case, so "europe/paris" returns "Europe/Paris".
    String sanitized = TIMEZONE_REGION_MAP.get(region.toUpperCase());
    if (sanitized == null) {
      log.error("Not recognized region: {}", region);
      throw new ConnectException("Encountered not recognized region: " + region);
    } else {
      return sanitized;
    }
  }

  public static ZoneId zoneIdFrom(String name) {
    return ZoneId.of(name);
  }

  public static void pauseForSeconds(long seconds) {
    try {
      TimeUnit.SECONDS.sleep(seconds);
    } catch (InterruptedException e) {
      // The sleep ends early on interrupt. The interrupt flag is set again so that callers can
      // still see it, and no exception is thrown.
      Thread.currentThread().interrupt();
    }
  }
}
