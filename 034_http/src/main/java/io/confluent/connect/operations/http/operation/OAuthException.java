/*
 * An unchecked Connect error for failures to build the Authorization header, with constructors
 * taking a message, a message and a cause, or a cause alone, each handed straight to
 * ConnectException.
 */
package io.confluent.connect.operations.http.operation;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * A failure to build the Authorization header of a request, such as an OAuth2 token request that
 * could not be completed. Unchecked, so that it passes through request configuration.
 */
public class OAuthException extends ConnectException {

  public OAuthException(String message) {
    super(message);
  }

  public OAuthException(String message, Throwable cause) {
    super(message, cause);
  }

  public OAuthException(Throwable cause) {
    super(cause);
  }
}
