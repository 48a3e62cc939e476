/*
 * An unchecked Connect error type whose constructor hands its message and cause unchanged to
 * ConnectException, so callers can catch it apart from other Connect failures.
 */
package io.confluent.connect.utils.retry;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * Thrown by {@link RetryPolicy} when an operation still fails with a retriable exception after
 * the allowed attempts or the allowed time. The cause is the last failure.
 */
public class RetryPolicyException extends ConnectException {

  public RetryPolicyException(String message, Throwable cause) {
    super(message, cause);
  }
}
