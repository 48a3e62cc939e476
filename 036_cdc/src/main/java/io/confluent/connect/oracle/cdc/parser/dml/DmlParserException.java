/*
 * An unchecked exception carrying a message, optionally with a cause, raised for text the fast
 * parser rejects.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

/**
 * The DML text could not be parsed; callers then fall back to JSqlParser.
 */
public class DmlParserException extends RuntimeException {

  public DmlParserException(String message) {
    super(message);
  }

  public DmlParserException(String message, Throwable cause) {
    super(message, cause);
  }
}
