/*
 * A checked exception pairing a message with one of two error codes, both fixed at construction.
 * Callers must catch or declare it, and no cause is stored.
 */
package io.confluent.connect.oracle.cdc.mining;

/**
 * A LogMiner session could not be started; the error code tells the caller whether to retry.
 */
public class MiningSessionStartException extends Exception {

  public enum ErrorCode {
    END_SCN_OUT_OF_RANGE, SQL_EXCEPTION
  }

  private final ErrorCode errorCode;

  public MiningSessionStartException(String message, ErrorCode errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
