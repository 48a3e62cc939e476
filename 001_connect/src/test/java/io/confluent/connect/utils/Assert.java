/*
 * Adapts JUnit 4 assertions to a message-last argument order. Each overload forwards its message
 * as JUnit's first parameter and otherwise delegates unchanged.
 */
package io.confluent.connect.utils;

public class Assert {

  public static void assertTrue(boolean actual) {
    org.junit.Assert.assertTrue(actual);
  }

  public static void assertTrue(boolean actual, String message) {
    org.junit.Assert.assertTrue(message, actual);
  }

  public static void assertEquals(int expected, int actual) {
    org.junit.Assert.assertEquals(expected, actual);
  }

  /**
   * Short arguments widen to JUnit's long overload.
   */
  public static void assertEquals(short expected, short actual) {
    org.junit.Assert.assertEquals(expected, actual);
  }

  /**
   * JUnit has no boolean overload, so both values are boxed and compared with the Object form.
   */
  public static void assertEquals(boolean expected, boolean actual) {
    org.junit.Assert.assertEquals(expected, actual);
  }

  public static void assertEquals(long expected, long actual) {
    org.junit.Assert.assertEquals(expected, actual);
  }

  /**
   * Floats are compared within a delta, e.g. 1.0f and 1.05f pass with delta 0.1f but fail with
   * delta 0.01f.
   */
  public static void assertEquals(float expected, float actual, float delta) {
    org.junit.Assert.assertEquals(expected, actual, delta);
  }

  public static void assertEquals(double expected, double actual, double delta) {
    org.junit.Assert.assertEquals(expected, actual, delta);
  }

  /**
   * Comparison uses equals, and two null values count as equal.
   */
  public static void assertEquals(Object expected, Object actual) {
    org.junit.Assert.assertEquals(expected, actual);
  }

  /**
   * The message-carrying variants mirror the ones above, with the message moved to JUnit's first
   * position.
   */
  public static void assertEquals(int expected, int actual, String message) {
    org.junit.Assert.assertEquals(message, expected, actual);
  }

  public static void assertEquals(short expected, short actual, String message) {
    org.junit.Assert.assertEquals(message, expected, actual);
  }

  public static void assertEquals(boolean expected, boolean actual, String message) {
    org.junit.Assert.assertEquals(message, expected, actual);
  }

  public static void assertEquals(long expected, long actual, String message) {
    org.junit.Assert.assertEquals(message, expected, actual);
  }

  public static void assertEquals(float expected, float actual, float delta, String message) {
    org.junit.Assert.assertEquals(message, expected, actual, delta);
  }

  public static void assertEquals(double expected, double actual, double delta, String message) {
    org.junit.Assert.assertEquals(message, expected, actual, delta);
  }

  public static void assertEquals(Object expected, Object actual, String message) {
    org.junit.Assert.assertEquals(message, expected, actual);
  }

  public static void assertNotNull(Object actual) {
    org.junit.Assert.assertNotNull(actual);
  }

  /**
   * The message is shown only when actual is null.
   */
  public static void assertNotNull(Object actual, String message) {
    org.junit.Assert.assertNotNull(message, actual);
  }

  public static void assertNull(Object actual) {
    org.junit.Assert.assertNull(actual);
  }

  public static void assertNull(Object actual, String message) {
    org.junit.Assert.assertNull(message, actual);
  }
}
