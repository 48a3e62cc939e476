/*
 * Checks that a comma-separated list of status codes and ranges is parsed into a retry decision,
 * including open-ended ranges, a blank list and rejected syntax.
 */
package io.confluent.connect.utils.retry;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetriableHttpStatusCodesTest {

  @Test
  public void parsesCodesAndRanges() {
    // Spaces around entries are tolerated, and 500- covers every code from 500 up, so 598 is
    // retried while 406, 407 and 409 fall between entries.
    RetriableHttpStatusCodes codes = RetriableHttpStatusCodes.fromString("408, 400-404,405,500-");
    for (int code : new int[] {400, 404, 405, 408, 500, 503, 598}) {
      assertTrue(String.valueOf(code), codes.shouldRetry(code));
    }
    for (int code : new int[] {200, 399, 406, 407, 409, 499}) {
      assertFalse(String.valueOf(code), codes.shouldRetry(code));
    }
    // A blank string gives an empty set that retries nothing.
    assertFalse(RetriableHttpStatusCodes.fromString(" ").shouldRetry(500));
    // A trailing comma, non-numbers, reversed or three-part ranges and a range ending at 600 are
    // all rejected.
    for (String bad : new String[] {"500,", "abc", "404-400", "500-600", "1-2-3"}) {
      assertThrows(bad, IllegalStateException.class, () -> RetriableHttpStatusCodes.fromString(bad));
    }
  }

  @Test
  public void retriesStatus599() {
    // The open form and the closed form ending at 599 both include 599.
    assertTrue(RetriableHttpStatusCodes.fromString("500-").shouldRetry(599));
    assertTrue(RetriableHttpStatusCodes.fromString("500-599").shouldRetry(599));
  }
}
