package io.confluent.connect.utils.retry;

import java.time.Duration;

/**
 * How long to wait before a retry.
 */
@FunctionalInterface
public interface BackoffPolicy {

  /**
   * @param retry the number of the retry about to be made, starting at 1
   * @return the time to wait before it; never negative
   */
  Duration backoff(int retry);
}
