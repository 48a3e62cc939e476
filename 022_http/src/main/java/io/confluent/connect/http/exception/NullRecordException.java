/*
 * ConnectException subtype carrying only a message, for failures about null records.
 */
package io.confluent.connect.http.exception;

import org.apache.kafka.connect.errors.ConnectException;

public class NullRecordException extends ConnectException {

  public NullRecordException(String message) {
    super(message);
  }
}
