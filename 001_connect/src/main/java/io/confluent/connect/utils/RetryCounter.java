/*
 * Makes the retry.RetryCounter type reachable under io.confluent.connect.utils; the constructor
 * and the usingExponentialJitter factory only pass the maximum retry time and unit to the parent.
 */
package io.confluent.connect.utils;

import java.util.concurrent.TimeUnit;

/**
 * The {@link io.confluent.connect.utils.retry.RetryCounter} under the package name some callers
 * import; the nested exception types are inherited from it.
 */
public class RetryCounter extends io.confluent.connect.utils.retry.RetryCounter {

  protected RetryCounter(long maxRetryTime, TimeUnit unit) {
    super(maxRetryTime, unit);
  }

  public static RetryCounter usingExponentialJitter(long maxRetryTime, TimeUnit unit) {
    return new RetryCounter(maxRetryTime, unit);
  }
}
