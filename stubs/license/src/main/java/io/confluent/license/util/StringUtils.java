/*
 * Stand-in for the licence library's StringUtils (that library is not served by any registry
 * reachable here). See README.md, "Stand-ins".
 */
package io.confluent.license.util;

public final class StringUtils {

  private StringUtils() {
  }

  public static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }

  public static boolean isNotBlank(String value) {
    return !isBlank(value);
  }
}
