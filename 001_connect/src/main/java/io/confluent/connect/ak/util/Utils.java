/*
 * Holds static helpers; the private constructor keeps the class from being instantiated.
 */
package io.confluent.connect.ak.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * General helpers.
 */
public final class Utils {
  private Utils() {
  }

  /**
   * The values' strings, each followed by the separator but the last: join(["A", "B"], ", ") is
   * "A, B".
   */
  public static <T> String join(T[] values, String separator) {
    // String.valueOf turns null elements into "null"; an empty array gives the empty string.
    return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
  }
}
