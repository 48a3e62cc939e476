/*
 * Creates BackoffPolicy lambdas that pick a random wait within a range whose upper bound doubles
 * with each retry number, up to a cap.
 */
package io.confluent.connect.utils.retry;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

public final class BackoffPolicies {

  private BackoffPolicies() {
  }

  /**
   * Exponential backoff with jitter and no upper bound other than the retry limits.
   */
  public static BackoffPolicy exponentialJitter(Duration initial) {
    return exponentialJitter(initial, Duration.ofMillis(Long.MAX_VALUE));
  }

  /**
   * Retry n waits a random time from {@code min} up to {@code min * 2^n}, the latter capped at
   * {@code max}: the first retry waits between min and 2*min.
   */
  public static BackoffPolicy exponentialJitter(Duration min, Duration max) {
    final long minMs = Objects.requireNonNull(min, "min").toMillis();
    final long maxMs = Objects.requireNonNull(max, "max").toMillis();
    if (minMs < 0 || maxMs < minMs) {
      throw new IllegalArgumentException(
          "Backoff bounds must satisfy 0 <= min <= max, got " + min + " and " + max);
    }
    return retry -> {
      // A retry number below 0 counts as 0, which gives a fixed wait of min. 62 is the largest
      // shift that keeps a positive long positive.
      int shift = Math.min(Math.max(retry, 0), 62);
      // Compared before shifting, so a large retry number cannot overflow.
      long upper = minMs > (maxMs >> shift) ? maxMs : minMs << shift;
      return Duration.ofMillis(
          upper > minMs ? ThreadLocalRandom.current().nextLong(minMs, upper) : minMs);
    };
  }
}
