package io.confluent.connect.oracle.cdc.logging;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.kafka.connect.data.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
  private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

  /**
   * This is static and shared by every caller in the JVM. Data is redacted until initialize(true)
   * is called.
   */
  private static boolean shouldLogSensitiveData = Boolean.FALSE;

  public static void initialize(boolean shouldLogSensitiveDataUtil) {
    shouldLogSensitiveData = shouldLogSensitiveDataUtil;
  }

  /**
   * Execute a query.
   * @param stmt statement to execute
   * @param query query that is to be executed
   * @return result set
   * @throws SQLException if the query fails
   */
  public static ResultSet executeQuery(Statement stmt, String query) throws SQLException {
    log.debug("executeQuery: '{}'", query);
    try {
      return stmt.executeQuery(query);
    } catch (SQLException e) {
      // The exception is logged and then rethrown unchanged, so callers still handle it.
      log.error("SQL exception: ", e);
      throw e;
    }
  }

  /**
   * Execute update query.
   * @param stmt statement to execute
   * @param query query that is to be executed
   * @return update count
   * @throws SQLException if the update fails
   */
  public static int executeUpdate(Statement stmt, String query) throws SQLException {
    log.debug("executeUpdate: '{}'", query);
    try {
      return stmt.executeUpdate(query);
    } catch (SQLException e) {
      log.error("SQL exception: ", e);
      throw e;
    }
  }

  /**
   * Possibly generate a message to display a sensitive data value.
   *
   * @param sensitiveData e.g. SQL statement or value from table column
   * @return redacted data if redaction is enabled
   */
  public static String logOrRedactSensitiveData(Object sensitiveData) {
    // A null value is shown as "null" when logging is allowed.
    return shouldLogSensitiveData ? String.valueOf(sensitiveData) : "<redacted>";
  }

  /**
   * Possibly scrub an exception with sensitive data value.
   *
   * @param e exception that may contain sensitive data such as table values
   * @return exception with redacted value if redaction is enabled
   */
  public static Exception logOrRedactSensitiveException(Exception e) {
    // The replacement keeps only the class name. The original message, cause and stack trace are
    // dropped, and the new stack trace starts here.
    return shouldLogSensitiveData ? e : new Exception(e.getClass() + " <redacted>");
  }

  /**
   * Format a field conversion exception.
   *
   * @param f A field.
   * @param rawValue The raw value as a String.
   * @return Redacts raw value if required and constructs a message.
   */
  public static String formatExceptionMessage(Field f, String rawValue) {
    String fieldName = f.name();
    String fieldValue = logOrRedactSensitiveData(rawValue);
    // This is the raw schema type, so a Decimal field is reported as BYTES.
    String fieldType =  f.schema().type().toString();
    return String.format("Could not convert field %s value %s to type %s",
        fieldName, fieldValue, fieldType);
  }

  /**
   * Log an info message. Redacts sensitive data if required.
   *
   * @param logger Logger to use.
   * @param sensitiveData Sensitive data to redact. For example, database data.
   * @param message Information message to log without sensitive data.
   * @param arguments Arguments for the message.
   */
  public static void logInfo(
      Logger logger,
      Object sensitiveData,
      String message,
      Object... arguments) {
    // The message and the context go out as two separate entries. The context entry is always
    // written, even when it only says "<redacted>".
    logger.info(message, arguments);
    logger.info("Context: " + logOrRedactSensitiveData(sensitiveData));
  }

  /**
   * Log a debug message. Redacts sensitive data if required.
   *
   * @param logger Logger to use.
   * @param sensitiveData Sensitive data to redact. For example, database data.
   * @param message Debug message to log without sensitive data.
   * @param arguments Arguments for the message.
   */
  public static void logDebug(
      Logger logger,
      Object sensitiveData,
      String message,
      Object... arguments) {
    logger.debug(message, arguments);
    logger.debug("Context: " + logOrRedactSensitiveData(sensitiveData));
  }

  /**
   * Log a warning. Redacts sensitive data if required.
   *
   * @param logger Logger to use.
   * @param sensitiveData Sensitive data to redact. For example, database data.
   * @param message Warning message to log without sensitive data.
   * @param arguments Arguments for the message.
   */
  public static void logWarn(
      Logger logger,
      Object sensitiveData,
      String message,
      Object... arguments) {
    logger.warn(message, arguments);
    logger.warn("Context: " + logOrRedactSensitiveData(sensitiveData));
  }

  /**
   * Write to the log warning message and an exception.
   *
   * @param logger Logger to use.
   * @param sensitiveData Sensitive data to redact. For example, database data.
   * @param message Warning message to log without sensitive data.
   * @param e Exception that may contain sensitive data in the message.
   * @param arguments Arguments for the message.
   */
  public static void logWarn(
      Logger logger,
      Object sensitiveData,
      String message,
      Exception e,
      Object... arguments) {
    logWarn(logger, sensitiveData, message, arguments);
    // A throwable as the last argument makes SLF4J print its stack trace. When redaction is on,
    // that is only the stack of the replacement exception.
    logger.warn("Exception: ", logOrRedactSensitiveException(e));
  }

  /**
   * Log a trace message. Redacts sensitive data if required.
   *
   * @param logger Logger to use.
   * @param sensitiveData Sensitive data to redact. For example, database data.
   * @param message Trace message to log without sensitive data.
   * @param arguments Arguments for the message.
   */
  public static void logTrace(
      Logger logger,
      Object sensitiveData,
      String message,
      Object... arguments) {
    logger.trace(message, arguments);
    logger.trace("Context: " + logOrRedactSensitiveData(sensitiveData));
  }
}
