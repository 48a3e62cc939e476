/*
 * Helpers for the connector's text handling: quoting names, making column and topic names valid,
 * parsing Oracle TO_DATE and TO_TIMESTAMP literal text into epoch millis or dates, formatting
 * durations, splitting dotted names that use backslash escapes, undoing escapes in redo SQL, and
 * reading a major database version. The methods keep no shared state apart from per-thread
 * SimpleDateFormat instances, and the parsing code sets each formatter's time zone again before it
 * parses.
 */
package io.confluent.connect.oracle.cdc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {

  /**
   * Matches a doubled single quote, so it can be collapsed into one quote.
   */
  private static final String escapedSingleQuote = "''";
  private static final Pattern escapedSingleQuotePattern = Pattern.compile(escapedSingleQuote);

  /**
   * Matches a run of one or more backslashes followed by a single quote.
   */
  private static final String trailingBackslashWithQuoteRegex = "\\\\+'";
  private static final Pattern trailingBackslashWithQuotePattern = Pattern.compile(trailingBackslashWithQuoteRegex);

  /**
   * Trims, then removes one outer pair of matching quotes, either double or single; "  'abc' "
   * gives abc, while a mixed pair such as 'abc" is returned as it is.
   */
  public static String unquote(String quoted) {
    quoted = quoted.trim();

    if ((quoted.startsWith("\"") && quoted.endsWith("\""))
        || (quoted.startsWith("'") && quoted.endsWith("'"))
    ) {
      return quoted.substring(1, quoted.length() - 1);
    } else {
      return quoted;
    }
  }

  public static String quote(String unquoted) {
    return "'" + unquoted + "'";
  }

  private static final String INVALID_CHAR_REPLACEMENT = "_";
  private static final Pattern INVALID_COLUMN_NAME_CHARS = Pattern.compile("[^A-Za-z0-9_]");
  private static final Pattern INVALID_TOPIC_NAME_CHARS = Pattern.compile("[^A-Za-z0-9._\\-]");
  private static final Logger log = LoggerFactory.getLogger(StringUtils.class);
  /**
   * SimpleDateFormat instances are mutable, so each thread gets its own, and each parse sets the
   * zone first because an earlier call may have left a different one.
   */
  private static final ThreadLocal<SimpleDateFormat> TS_FORMATTER =
    ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH));

  private static final ThreadLocal<SimpleDateFormat> TS_FORMATTER_FRACTIONAL =
    ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH));

  private static final ThreadLocal<SimpleDateFormat> TS_FORMATTER_FRACTIONAL_TIMEZONE =
    ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSXXX", Locale.ENGLISH));

  public static boolean isAlpha(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  public static boolean isNumber(char c) {
    return (c >= '0' && c <= '9');
  }

  /**
   * Reads only the leading digits, so "19c" gives 19 and "c19" gives -1; a digit run too large for
   * an int throws NumberFormatException.
   */
  public static int parseVersionNumber(String verStr) {
    char[] chars = verStr.toCharArray();

    StringBuilder sb = new StringBuilder();
    for (char c : chars) {
      if (!isNumber(c)) {
        break;
      }
      sb.append(c);
    }

    String verNum = sb.toString();
    if (verNum.isEmpty()) {
      return -1;
    }

    return Integer.parseInt(verNum);
  }

  /**
   * Upper-cases and unquotes the name, turns every character outside letters, digits and
   * underscore into an underscore, and adds a leading underscore when the first character is not a
   * letter or underscore; "\"1st col\"" becomes _1ST_COL.
   */
  public static String sanitizeColumnName(String unsanitized) {
    unsanitized = unquote(unsanitized.toUpperCase());

    String partial = INVALID_COLUMN_NAME_CHARS.matcher(unsanitized).replaceAll(INVALID_CHAR_REPLACEMENT);
    if (isAlpha(partial.charAt(0)) || partial.charAt(0) == '_') {
      return partial;
    } else {
      return INVALID_CHAR_REPLACEMENT + partial;
    }
  }

  /**
   * Dots and hyphens are kept, so "db.schema$t" becomes db.schema_t.
   */
  public static String sanitizeTopicName(String unsanitized) {
    return INVALID_TOPIC_NAME_CHARS.matcher(unsanitized).replaceAll(INVALID_CHAR_REPLACEMENT);
  }

  /**
   * parse timestamp string with default timezone of UTC
   * @param value timestamp value
   * @return timestamp value epoch time in millisecond
   */
  static long parseOracleTimestampOrDate(String value) {
    return parseOracleTimestampOrDate(value, TimeZone.getTimeZone("UTC"), null);
  }

  /**
   * parse timestamp string with default timezone when timestamp value itself doesn't have
   * timezone information
   * @param value timestamp value
   * @param defaultTz default timezone to use
   * @param defaultTzDate default timezone to use for date fields (TO_DATE functions)
   * @return timestamp value epoch time in millisecond
   */
  public static long parseOracleTimestampOrDate(String value,
                                                TimeZone defaultTz,
                                                TimeZone defaultTzDate) {
    long millis;
    // TO_DATE values are parsed to whole seconds, in defaultTzDate when it is given and otherwise
    // in defaultTz.
    if (value.startsWith("TO_DATE")) {
      Matcher matcher = Constants.TO_DATE_FUNC_PATTERN.matcher(value);
      matcher.find();
      String ts = matcher.group(1);
      TS_FORMATTER.get().setTimeZone(TimeZone.getTimeZone(
        defaultTzDate == null ? defaultTz.toZoneId() : defaultTzDate.toZoneId())); // dates fall back to the default timezone
      try {
        millis = TS_FORMATTER.get().parse(ts).toInstant().toEpochMilli();
      } catch (ParseException e) {
        throw new ConnectException("Cannot parse timestamp: " + value + "; error message: " + e);
      }
    } else {
      Matcher matcher = Constants.TO_TIMESTAMP_FUNC_PATTERN.matcher(value);
      matcher.find();
      // Group 1 marks the time-zone form of the function and group 3 holds an optional offset;
      // together they select one of three zone rules below.
      boolean isTZFunc = matcher.group(1) != null;
      String ts = matcher.group(2);

      String tzOffset = matcher.group(3);
      boolean withTimezone = tzOffset != null;
      if (isTZFunc && withTimezone) {
        try {
          // The offset is appended to the timestamp text, so the parsed offset decides the instant
          // and the formatter's own zone is not used.
          millis = TS_FORMATTER_FRACTIONAL_TIMEZONE.get().parse(ts + tzOffset).toInstant().toEpochMilli();
        } catch (ParseException e) {
          throw new ConnectException("Cannot parse timestamp: " + value + "; error message: " + e);
        }
        return millis;
      }
      if (isTZFunc) {
        // A time-zone function without an offset is read in the JVM default zone, while a plain
        // timestamp uses defaultTz.
        TS_FORMATTER_FRACTIONAL.get().setTimeZone(TimeZone.getTimeZone(ZoneId.systemDefault()));
      } else {
        TS_FORMATTER_FRACTIONAL.get().setTimeZone(TimeZone.getTimeZone(defaultTz.toZoneId()));
      }
      try {
        millis = TS_FORMATTER_FRACTIONAL.get().parse(ts).toInstant().toEpochMilli();
      } catch (ParseException e) {
        throw new ConnectException("Cannot parse timestamp: " + value + "; error message: " + e);
      }
    }
    return millis;
  }

  /**
   * parse date string with default timezone of UTC
   * @param value date
   * @return the parsed date
   */
  public static Date parseOracleDate(String value) {
    return parseOracleDate(value, TimeZone.getTimeZone("UTC"));
  }

  /**
   * parse date string with default timezone when date value itself doesn't have timezone
   * @param value date
   * @return the parsed date
   */
  public static Date parseOracleDate(String value, TimeZone defaultTz) {
    // Takes the text between "TO_DATE('" and the first "'," and keeps only what comes before the
    // first space, so "TO_DATE('2021-03-04 00:00:00', ...)" yields 2021-03-04, which must be ISO
    // yyyy-MM-dd for LocalDate.parse.
    String ts = value.substring("TO_DATE('".length(), value.indexOf("',"))
            .split(" ")[0];
    LocalDate localDate = LocalDate.parse(ts);
    return DateTimeUtils.sanitizeDate(
            Date.from(localDate.atStartOfDay(defaultTz.toZoneId()).toInstant()), defaultTz);
  }

  /**
   * Empty pieces are dropped and the words are joined with one space whatever the separator was;
   * capitalize("  table_name", "_") gives "Table Name".
   */
  public static String capitalize(String str, String splitRegex) {
    return Stream.of(str.trim().split(splitRegex))
        .filter(word -> word.length() > 0)
        .map(word -> word.length() > 1
                ? word.substring(0, 1).toUpperCase() + word.substring(1)
                : word.toUpperCase())
        .collect(Collectors.joining(" "));
  }

  /**
   * Generate human readable duration string.
   */
  public static String pretty(Duration duration) {
    
    // getNano holds only the part below one second, so millis stays between 0 and 999.
    long millis = duration.getNano() / 1000000;
    long totalSeconds = duration.getSeconds();
    
    // For 90061.5 seconds: days 1, hours 25 % 24 = 1, minutes 61 / 60 = 1, seconds 1, millis 500,
    // giving "1d 01:01:01.500".
    int days = (int) (totalSeconds / 3600 / 24);
    int hours = (int) (totalSeconds / 3600) % 24;
    int minutes = (int) (totalSeconds % 3600) / 60;
    int seconds = (int) totalSeconds % 60;

    if (days > 0) {
      return String.format(
        "%dd %02d:%02d:%02d.%03d", 
        days, 
        hours, 
        minutes, 
        seconds, 
        millis
      );
    } else {
      // Below one day the hours are not padded, so 3661 seconds gives "1:01:01.000".
      return String.format(
        "%d:%02d:%02d.%03d", 
        hours, 
        minutes, 
        seconds, 
        millis
      );
    }
  }

  /**
   * Splits on dots that are not escaped: "a\.b.c" gives [a.b, c], a double backslash becomes one
   * backslash, and other backslashes are kept. An empty string gives [""], and a trailing dot adds
   * an empty last part.
   */
  public static List<String> splitOnUnescapedDots(String original) {
    StringBuffer sb = new StringBuffer();
    List<String> ls = new ArrayList<>();
    
    char[] charArr = original.toCharArray();
    int i = 0;
    while (i < charArr.length) {
      if (charArr[i] == '\\') {
        if (i == charArr.length -1) {
          sb.append(charArr[i]);
          i++;
        } else if (charArr[i+1] == '\\') {
          sb.append('\\');
          i += 2;
        } else if (charArr[i+1] == '.') {
          sb.append('.');
          i += 2;
        } else {
          sb.append(charArr[i]);
          i++;
        }
      } else if (charArr[i] == '.') {
        ls.add(sb.toString());
        sb = new StringBuffer();
        i++;
      } else {
        sb.append(charArr[i]);
        i++;
      }
    }

    ls.add(sb.toString());

    return ls;
  }

  /**
   * Both the text and each prefix are upper-cased before comparing; with no prefixes the result is
   * false.
   */
  public static boolean startsWithAnyIgnoreCase(String str, String... prefixes) {
    str = str.toUpperCase();

    for (String prefix : prefixes) {
      if (str.startsWith(prefix.toUpperCase())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Replace escaped special character sequences. Ex: converts '' to ' and, for values ending in
   * two backslashes, each pair of backslashes to a single one.
   * @param value input string value from LCR
   * @return value with handled special characters
   */
  public static String handleSpecialCharacters(String value) {
    // Doubled quotes are collapsed first; only when the result ends in two backslashes is every
    // backslash pair halved, so x\\y\\ becomes x\y\ while x\\y is left alone.
    value = handleEscapedSingleQuotes(value);
    if (value.endsWith("\\\\")) {
      value = value.replace("\\\\", "\\");
    }
    return value;
  }
  
  public static String handleEscapedSingleQuotes(String value) {
    return escapedSingleQuotePattern.matcher(value).replaceAll("'");
  }

  /*
   * Double up each backslash just before a single quote, because trailing backslashes may
   * interrupt the string literal.
   * example: from 'value\' to 'value\\'
   */
  public static String maybeDoubleTrailingBackslash(String redoSql) {
    // Null input is returned as null.
    if (Objects.isNull(redoSql)) {
      return null;
    }
    Matcher matcher = trailingBackslashWithQuotePattern.matcher(redoSql);
    StringBuilder result = new StringBuilder();
    int start = 0;
    // Each run of n backslashes before a quote is replaced by 2n backslashes and the quote, and
    // the text between matches is copied unchanged; 'abc\' becomes 'abc\\'.
    while (matcher.find()) {
      StringBuilder sb = new StringBuilder();
      // Stops one before the match end so the closing quote is not counted as a backslash.
      for (int i = matcher.start(); i < matcher.end() - 1; i++) {
        sb.append("\\\\");
      }
      sb.append("'");
      result.append(redoSql, start, matcher.start()).append(sb);
      start = matcher.end();
    }
    result.append(redoSql.substring(start));
    return result.toString();
  }

  /**
   * Parse Oracle Database version string into a major version
   *
   * Example major versions taken by parsing these version-strings:
   * - 19.0.0.0.8: 19
   * - 21.3.0.0.0: 21
   *
   * @param version Oracle Database version string
   * @return database major version
   */
  public static Optional<Integer> getDatabaseMajorVersion(Optional<String> version) {
    // Only the first dot-separated token counts, so "21.3.0.0.0" gives 21. A negative or
    // unparseable token makes the lambda return null, which Optional.map turns into an empty
    // result after a trace log.
    return version.map(dbVersionStr -> {
      String[] tokens = dbVersionStr.split("\\.");
      try {
        int majorVersion = parseVersionNumber(tokens[0]);
        if (majorVersion < 0) {
          throw new IllegalStateException();
        }
        return majorVersion;
      } catch (Exception e) {
        log.trace("Got unrecognized version: {}", dbVersionStr, e);
        return null;
      }
    });
  }
}
