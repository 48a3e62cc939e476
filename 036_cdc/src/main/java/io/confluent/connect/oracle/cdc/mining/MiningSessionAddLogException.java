/*
 * A checked exception, so callers must catch or declare it. It holds only a message and one of two
 * error codes, both set at construction; no cause is kept.
 */
package io.confluent.connect.oracle.cdc.mining;

/**
 * A LogMiner session could not be given its log files; the error code tells the caller whether to retry.
 */
public class MiningSessionAddLogException extends Exception {

  public enum ErrorCode {
    INCONSISTENT_RESULTS, SQL_EXCEPTION
  }

  private final ErrorCode errorCode;

  public MiningSessionAddLogException(String message, ErrorCode errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
