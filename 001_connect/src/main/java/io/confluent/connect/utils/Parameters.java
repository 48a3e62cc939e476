/*
 * Argument checks that throw IllegalArgumentException on invalid values.
 */
package io.confluent.connect.utils;

public class Parameters {

  public static void assertPositive(int value, String description) {
    // Zero fails too; only 1 and above pass.
    if (value < 1) {
      throw new IllegalArgumentException(
        String.format("%s was %d but must be positive", description, value)
      );
    }
  }

}
