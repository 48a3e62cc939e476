/*
 * Thrown by HttpAsyncReporter when awaiting reporter futures is interrupted, or fails under FAIL.
 */
package io.confluent.connect.http.exception;

import org.apache.kafka.connect.errors.ConnectException;

public class ReportingFailureException extends ConnectException {

  public ReportingFailureException(String s, Throwable throwable) {
    super(s, throwable);
  }
}
