/*
 * Null-safe blank checks: null, empty and whitespace-only strings count as blank, since trim
 * strips whitespace down to empty.
 */
package io.confluent.connect.storage.common.util;

/**
 * String checks used by the storage connectors.
 */
public class StringUtils {

  public static boolean isBlank(String string) {
    return string == null || string.trim().isEmpty();
  }

  public static boolean isNotBlank(String string) {
    return !isBlank(string);
  }
}
