/*
 * ConnectException subtype that lets callers of RetryPolicy tell an interrupted wait from a failed
 * operation; message and cause pass through unchanged.
 */
package io.confluent.connect.utils.retry;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * Thrown by {@link RetryPolicy} when the thread is interrupted while waiting before a retry. The
 * thread's interrupt flag is set again before this is thrown.
 */
public class RetryBackoffInterrupted extends ConnectException {

  public RetryBackoffInterrupted(String message, Throwable cause) {
    super(message, cause);
  }
}
