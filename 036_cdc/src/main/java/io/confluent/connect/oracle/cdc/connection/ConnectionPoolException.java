/*
 * An unchecked Connect error for connection pool failures, built from a message alone or from a
 * message and its cause.
 */
package io.confluent.connect.oracle.cdc.connection;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * A connection pool could not be created, started or used.
 */
public class ConnectionPoolException extends ConnectException {

  public ConnectionPoolException(String message) {
    super(message);
  }

  public ConnectionPoolException(String message, Throwable cause) {
    super(message, cause);
  }
}
