package io.confluent.connect.utils;

import java.util.stream.IntStream;

public class StringsUtil {

  /**
   * Determine if the given string is null or empty
   *
   * <p>Equivalent to {@code (s == null || s.trim().isEmpty())}.
   *
   * @param s the string to test
   * @return {@code true} if it is null or empty, or {@code false} otherwise
   */
  public static boolean isNullOrEmpty(String s) {
    // Whitespace-only strings count as empty, so "  " returns true.
    return s == null || s.trim().isEmpty();
  }


  /**
   * Returns a string containing all of the provided objects,
   * in the order of the provided objects, separated by the provided delimiter.
   *
   * @param delim A multi character separator like ", " or "-"
   * @param values the objects to be joined.
   * @param <T> The type of the object.
   *
   * @return String which is effectively the toString of the objects separated by a delimiter.
   */
  @SafeVarargs
  public static <T> String join(CharSequence delim, T... values) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    // No values gives "". join(", ", "a", null) gives "a, null".
    for (T value : values) {
      if (first) {
        first = false;
      } else {
        sb.append(delim);
      }
      if (value != null) {
        sb.append(value.toString());
      } else {
        sb.append("null");
      }
    }
    return sb.toString();
  }

  /**
   * Repeat a string, returning an empty string if the count given is < 1.
   * @param toRepeat String to be repeated
   * @param count int number of time to repeat the string
   * @return String which is the input string repeated zero or more times.
   */
  public static String repeat(CharSequence toRepeat, int count) {
    StringBuilder sb = new StringBuilder();
    // A count of zero or less gives "".
    if (count > 0) {
      IntStream.range(0, (count)).forEach(x -> sb.append(toRepeat));
    }
    return sb.toString();
  }

  public static Integer parseInt(String str) {
    if (str != null) {
      try {
        // Parsed as a long so that out-of-range input is detected. "3000000000" parses, but its
        // int value differs, so the result is null.
        Long value = Long.parseLong(str);
        if (value.intValue() != value.longValue()) {
          return null;
        }
        return value.intValue();
      } catch (NumberFormatException e) {}
    }
    // Null, non-numeric or out-of-range input returns null instead of throwing.
    return null;
  }
}
