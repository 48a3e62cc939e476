/*
 * Creates one task's metrics holders from a registry. The streaming holder is real only when the
 * task is flagged as first and is otherwise the shared null instance, while the parser holder is
 * always real. The no-argument constructor leaves the registry unset and hands out the null
 * instance for both, so callers can use the getters without a null check.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

import com.codahale.metrics.MetricRegistry;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig;

public class MetricsRepository {
  private MetricRegistry registry;
  private String connectorName;
  private int taskId;
  private OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode;
  private boolean isFirstTask;

  private StreamingMetrics streamingMetrics;
  private StreamingMetrics parserMetrics;

  public MetricsRepository() {
    streamingMetrics = NullStreamingMetrics.getInstance();
    parserMetrics = NullStreamingMetrics.getInstance();
  }

  public MetricsRepository(MetricRegistry metricRegistry, String connectorName, int taskId,
      OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode, boolean isFirstTask) {
    this.registry = metricRegistry;
    this.connectorName = connectorName;
    this.taskId = taskId;
    this.recordBufferMode = recordBufferMode;
    this.isFirstTask = isFirstTask;
    initializeMetricsObjects();
  }

  private void initializeMetricsObjects() {
    streamingMetrics = createStreamingMetrics();
    parserMetrics = createParserMetrics();
  }

  public StreamingMetrics createStreamingMetrics() {
    if (isFirstTask) {
      return new OracleStreamingMetrics(registry, connectorName, taskId, recordBufferMode);
    }
    return NullStreamingMetrics.getInstance();
  }

  /**
   * Each call builds a new holder that registers the same gauge names again, which MetricRegistry
   * rejects for a registry that already holds them; the constructor already makes this call once.
   */
  public StreamingMetrics createParserMetrics() {
    return new OracleParserMetrics(registry, connectorName, taskId);
  }

  public StreamingMetrics getStreamingMetrics() {
    return streamingMetrics;
  }

  public StreamingMetrics getParserMetrics() {
    return parserMetrics;
  }
}
