/*
 * Tracks one streaming task's progress through the redo log and its transaction buffer in atomic
 * holders that setters write and gauges read on demand. Only task 0 registers those gauges, named
 * connector.task.streaming.<metric>, so for other task ids the values are kept but no registry
 * exposes them. The buffer and transaction setters take effect only when the record buffer mode is
 * CONNECTOR; otherwise those gauges keep their starting values. The time difference and the
 * database zone offset are stored for the getters and have no gauge.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig;

import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleStreamingMetrics implements StreamingMetrics {
  private static final Logger log = LoggerFactory.getLogger(OracleStreamingMetrics.class);

  // Task-level metrics
  private AtomicLong currentScn;
  private AtomicLong offsetScn;
  private AtomicReference<String> lastProcessedTransactionId;
  private AtomicLong countActiveTransactionsInBuffer;
  private AtomicLong countProcessedTransactionsInCache;
  private AtomicReference<String> oldestTransactionIdInBuffer;
  private AtomicLong oldestScnInBuffer;
  /**
   * Database time of the oldest buffered entry; -1 marks an empty buffer and makes the age gauge
   * report 0.
   */
  private AtomicLong oldestTimestampInBuffer;
  /**
   * Only ever moves forward; see setLatestSeenDbTimestamp.
   */
  private AtomicLong latestSeenDbTimestamp;
  private AtomicLong streamingLagFromSourceInMilliseconds;
  private AtomicLong logminingSessionStartScn;
  private AtomicLong logminingSessionEndScn;
  private AtomicReference<String> logminingSessionRedoLogFiles;
  private AtomicLong logminingSessionRedoLogFilesCount;
  private AtomicLong droppedTransactionsCount;
  private AtomicReference<String> droppedTransactionIds;

  private MetricRegistry metricRegistry;
  private String connectorName;
  private int taskId;

  private OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode;
  /**
   * Set and read through the getters only; no gauge exposes it.
   */
  private AtomicLong timeDifference;
  private AtomicReference<ZoneOffset> dbServerZoneOffset;

  public OracleStreamingMetrics(MetricRegistry metricRegistry, String connectorName, int taskId,
                                OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode) {
    this.metricRegistry = metricRegistry;
    this.connectorName = connectorName;
    this.taskId = taskId;
    this.recordBufferMode = recordBufferMode;
    // Holders start at -1 for SCNs and the oldest buffer entries, at 0 for counts and lag, and as
    // empty text for ids and file lists, so a gauge read before the first update reports these
    // values.
    currentScn = new AtomicLong(-1L);
    offsetScn = new AtomicLong(-1L);
    streamingLagFromSourceInMilliseconds = new AtomicLong(0L);
    logminingSessionStartScn = new AtomicLong(-1L);
    logminingSessionEndScn = new AtomicLong(-1L);
    logminingSessionRedoLogFiles = new AtomicReference<>("");
    logminingSessionRedoLogFilesCount = new AtomicLong(0L);
    droppedTransactionsCount = new AtomicLong(0L);
    droppedTransactionIds = new AtomicReference<>("");
    lastProcessedTransactionId = new AtomicReference<>("");
    countActiveTransactionsInBuffer = new AtomicLong(0L);
    countProcessedTransactionsInCache = new AtomicLong(0L);
    // The oldest transaction id starts as the text -1, unlike the other id holders, which start
    // empty.
    oldestTransactionIdInBuffer = new AtomicReference<String>("-1");
    oldestScnInBuffer = new AtomicLong(-1L);
    oldestTimestampInBuffer = new AtomicLong(-1L);
    latestSeenDbTimestamp = new AtomicLong(0L);
    timeDifference = new AtomicLong(0L);
    // Stays UTC until setDbServerZoneOffset supplies the server's offset.
    dbServerZoneOffset = new AtomicReference<ZoneOffset>(ZoneOffset.UTC);

    // Only task 0 registers gauges; for any other id the setters still update the holders, but no
    // registry reads them.
    if (taskId == 0) {
      registerRedoLogTaskMetrics();
    }
  }

  @Override
  public void setCurrentScn(long currentScn) {
    this.currentScn.set(currentScn);
  }

  @Override
  public void setOffsetScn(long offsetScn) {
    this.offsetScn.set(offsetScn);
  }

  @Override
  public void setLastProcessedTransactionId(String lastProcessedTransactionId) {
    // In any mode other than CONNECTOR the call is ignored and the gauge keeps its starting value;
    // the same guard applies to each buffer and transaction setter below.
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.lastProcessedTransactionId.set(lastProcessedTransactionId);
    }
  }

  @Override
  public void setOldestTransactionIdInBuffer(String oldestTransactionIdInBuffer) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.oldestTransactionIdInBuffer.set(oldestTransactionIdInBuffer);
    }
  }

  @Override
  public void setOldestScnInBuffer(long oldestScnInBuffer) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.oldestScnInBuffer.set(oldestScnInBuffer);
    }
  }

  @Override
  public void setOldestTimestampInBuffer(long oldestTimestampInBuffer) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.oldestTimestampInBuffer.set(oldestTimestampInBuffer);
    }
  }

  @Override
  public void setLatestSeenDbTimestamp(long latestSeenDbTimestamp) {
    // Lower or equal values are dropped, so the holder keeps the maximum: with 5000 stored, a call
    // with 4800 leaves 5000, and a call with 5200 stores 5200.
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR
            && latestSeenDbTimestamp > this.latestSeenDbTimestamp.get()) {
      this.latestSeenDbTimestamp.set(latestSeenDbTimestamp);
    }
  }

  @Override
  public void setStreamingLagFromSourceInMilliseconds(long streamingLagFromSourceInMilliseconds) {
    // Stored as given, without the buffer-mode guard, like the SCN and log-mining setters.
    this.streamingLagFromSourceInMilliseconds.set(streamingLagFromSourceInMilliseconds);
  }

  @Override
  public void setLogminingSessionStartScn(long logminingSessionStartScn) {
    this.logminingSessionStartScn.set(logminingSessionStartScn);
  }

  @Override
  public void setLogminingSessionEndScn(long logminingSessionEndScn) {
    this.logminingSessionEndScn.set(logminingSessionEndScn);
  }

  @Override
  public void setLogminingSessionRedoLogFiles(List<String> logminingSessionRedoLogFiles) {
    // Stores List.toString() of the files, such as [a, b], together with their count of 2; a null
    // list throws NullPointerException before either holder changes.
    this.logminingSessionRedoLogFiles.set(logminingSessionRedoLogFiles.toString());
    this.logminingSessionRedoLogFilesCount.set(logminingSessionRedoLogFiles.size());
  }

  @Override
  public void setCountActiveTransactionsInBuffer(long activeTxnCount) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.countActiveTransactionsInBuffer.set(activeTxnCount);
    }
  }

  @Override
  public void setCountProcessedTransactionsInCache(long processedTxnCount) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.countProcessedTransactionsInCache.set(processedTxnCount);
    }
  }

  @Override
  public void setDroppedTransactionsCount(long droppedTransactionsCount) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      this.droppedTransactionsCount.set(droppedTransactionsCount);
    }
  }

  @Override
  public void setDroppedTransactionsIds(List<String> droppedTransactionIds) {
    if (recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR) {
      // Stored as List.toString(); no count is derived here, because the dropped count has its own
      // setter.
      this.droppedTransactionIds.set(droppedTransactionIds.toString());
    }
  }

  @Override
  public void setTimeDifference(long timeDifference) {
    this.timeDifference.set(timeDifference);
  }

  @Override
  public void setDbServerZoneOffset(ZoneOffset dbServerZoneOffset) {
    this.dbServerZoneOffset.set(dbServerZoneOffset);
  }

  @Override
  public long getTimeDifference() {
    return this.timeDifference.get();
  }

  @Override
  public ZoneOffset getDbServerZoneOffset() {
    return this.dbServerZoneOffset.get();
  }

  public long getAgeOfOldestTransactionInBufferInMilliseconds() {
    // Example: oldest 1000 and latest 4500 give 3500 ms; with no oldest entry (-1) the age is 0.
    return oldestTimestampInBuffer.get() == -1L
            ? 0L
            : latestSeenDbTimestamp.get() - oldestTimestampInBuffer.get();
  }

  /**
   * Each of the fifteen gauges is a lambda that reads its holder at report time, so later set
   * calls show up without registering again; all of them use the streaming context.
   */
  private void registerRedoLogTaskMetrics() {
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.CURRENT_SCN,
            () -> currentScn.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.OFFSET_SCN,
            () -> offsetScn.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.OLDEST_SCN_IN_BUFFER,
            () -> oldestScnInBuffer.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.LAST_PROCESSED_TRANSACTION_ID,
            () -> lastProcessedTransactionId.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.COUNT_ACTIVE_TRANSACTIONS_IN_BUFFER,
            () -> countActiveTransactionsInBuffer.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.COUNT_PROCESSED_TRANSACTIONS_IN_CACHE,
            () -> countProcessedTransactionsInCache.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.OLDEST_TRANSACTION_ID_IN_BUFFER,
            () -> oldestTransactionIdInBuffer.get());
    // This gauge is derived from two holders on each read rather than stored.
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.AGE_OF_OLDEST_TRANSACTION_IN_BUFFER_IN_MILLISECONDS,
            () -> getAgeOfOldestTransactionInBufferInMilliseconds());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.STREAMING_LAG_FROM_SOURCE_IN_MILLISECONDS,
            () -> streamingLagFromSourceInMilliseconds.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.LOGMINING_SESSION_START_SCN,
            () -> logminingSessionStartScn.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.LOGMINING_SESSION_END_SCN,
            () -> logminingSessionEndScn.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.LOGMINING_SESSION_REDO_LOG_FILES,
            () -> logminingSessionRedoLogFiles.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.LOGMINING_SESSION_REDO_LOG_FILES_COUNT,
            () -> logminingSessionRedoLogFilesCount.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.DROPPED_TRANSACTIONS_COUNT,
            () -> droppedTransactionsCount.get());
    registerGaugeMetric(
            metricRegistry,
            MetricsConstants.STREAMING_CONTEXT,
            MetricsConstants.DROPPED_TRANSACTION_IDS,
            () -> droppedTransactionIds.get());
  }

  private <T> void registerGaugeMetric(
      MetricRegistry registry,
      String context,
      String metricName,
      Gauge<T> gauge) {
    // MetricRegistry.name joins the parts with periods, for example
    // my.conn.0.streaming.offset-scn; the JMX naming later splits that name back on periods.
    String fullMetricName = MetricRegistry.name(connectorName,
        Integer.toString(taskId), context, metricName);
    try {
      registry.register(fullMetricName, gauge);
    } catch (IllegalArgumentException e) {
      // A name already in the registry keeps its existing gauge, which still reads the holders of
      // the instance that registered it; this one is only logged.
      log.warn("Metric {} already registered. Exception: {}", fullMetricName, e);
    }
  }
}
