/*
 * Defines the metric-name suffixes that the streaming and parser metrics classes join onto a
 * connector-name.task-id.context prefix before they register gauges, with STREAMING_CONTEXT
 * supplying the context token. The resulting dotted names are later split apart again to build JMX
 * object names.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

public final class MetricsConstants {
  public static final String STREAMING_CONTEXT = "streaming";
  public static final String CURRENT_SCN = "current-scn";
  public static final String OFFSET_SCN = "offset-scn";
  public static final String LAST_PROCESSED_TRANSACTION_ID = "last-processed-transaction-id";
  public static final String COUNT_ACTIVE_TRANSACTIONS_IN_BUFFER =
      "count-active-transactions-in-buffer";
  public static final String OLDEST_TRANSACTION_ID_IN_BUFFER = "oldest-transaction-id-in-buffer";
  public static final String OLDEST_SCN_IN_BUFFER = "oldest-scn-in-buffer";
  public static final String AGE_OF_OLDEST_TRANSACTION_IN_BUFFER_IN_MILLISECONDS =
      "age-of-oldest-transaction-in-buffer-in-milliseconds";
  public static final String COUNT_PROCESSED_TRANSACTIONS_IN_CACHE =
      "count-processed-transactions-in-cache";
  public static final String STREAMING_LAG_FROM_SOURCE_IN_MILLISECONDS =
      "streaming-lag-from-source-in-milliseconds";
  public static final String LOGMINING_SESSION_START_SCN = "logmining-session-start-scn";
  public static final String LOGMINING_SESSION_END_SCN = "logmining-session-end-scn";
  public static final String LOGMINING_SESSION_REDO_LOG_FILES =
      "logmining-session-redo-log-files";
  public static final String LOGMINING_SESSION_REDO_LOG_FILES_COUNT =
      "logmining-session-redo-log-files-count";
  public static final String DROPPED_TRANSACTIONS_COUNT = "dropped-transactions-count";
  public static final String DROPPED_TRANSACTION_IDS = "dropped-transaction-ids";
  /**
   * Format pattern whose %s receives an event type's text, so a type printing as X yields
   * _internal-parser-X-relative-effectiveness. None of these suffixes contains a period, which
   * matters because the JMX naming takes the last dotted token as the metric name.
   */
  public static final String DML_PARSER_EFFECTIVENESS = "_internal-parser-%s-relative-effectiveness";
}
