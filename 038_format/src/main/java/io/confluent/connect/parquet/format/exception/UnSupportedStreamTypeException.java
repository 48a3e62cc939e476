/*
 * Checked IOException subtype that carries only a message, with no cause.
 */
package io.confluent.connect.parquet.format.exception;

import java.io.IOException;

public class UnSupportedStreamTypeException extends IOException {

  public UnSupportedStreamTypeException(String cause) {
    super(cause);
  }
}
