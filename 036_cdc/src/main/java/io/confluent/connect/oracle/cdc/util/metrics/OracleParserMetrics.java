/*
 * Counts DML parsing errors and jsql parsing successes per DML event type and reports, for each
 * type, the share of errors not matched by a jsql success. The counts live in two concurrent maps
 * keyed by the event type's text. The constructor registers one ratio gauge per DML event type,
 * and each gauge reads those maps whenever it is reported.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.RatioGauge;

import io.confluent.connect.oracle.cdc.parser.dml.EventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleParserMetrics implements StreamingMetrics {
  private static final Logger log = LoggerFactory.getLogger(OracleParserMetrics.class);
  private final MetricRegistry metricRegistry;
  private final String connectorName;
  private final String taskId;
  private final Map<String, AtomicLong> dmlErrorCountMap;
  private final Map<String, AtomicLong> jsqlSuccessCountMap;

  public OracleParserMetrics(MetricRegistry metricRegistry, String connectorName, int taskId) {
    this.metricRegistry = metricRegistry;
    this.connectorName = connectorName;
    this.taskId = String.valueOf(taskId);
    this.dmlErrorCountMap = new ConcurrentHashMap<>();
    this.jsqlSuccessCountMap = new ConcurrentHashMap<>();
    registerDmlParserEffectivenessGauge();
  }

  Map<String, AtomicLong> getDmlErrorCountMap() {
    return dmlErrorCountMap;
  }

  Map<String, AtomicLong> getJsqlSuccessCountMap() {
    return jsqlSuccessCountMap;
  }

  private void registerDmlParserEffectivenessGauge() {
    // The map keys and the gauge's lookup key both come from EventType.from(...).toString(), so
    // counters and gauges stay matched; register throws IllegalArgumentException for a name
    // already present, and nothing here catches it.
    for (int opCode : EventType.dmlValues()) {
      String metricName = MetricRegistry.name(
          connectorName,
          taskId,
          MetricsConstants.STREAMING_CONTEXT,
          String.format(MetricsConstants.DML_PARSER_EFFECTIVENESS, EventType.from(opCode))
      );
      metricRegistry.register(
          metricName,
          calculateDmlParserEffectiveness(EventType.from(opCode).toString())
      );
    }
  }

  @Override
  public void incDmlParsingErrorCount(byte opCode) {
    // computeIfAbsent on the ConcurrentHashMap creates each counter once, even when threads race
    // on the first error for an event type.
    dmlErrorCountMap.computeIfAbsent(EventType.from(opCode).toString(), k -> new AtomicLong(0L))
                    .incrementAndGet();
  }

  @Override
  public void incJsqlParsingSuccessCount(byte opCode) {
    jsqlSuccessCountMap.computeIfAbsent(EventType.from(opCode).toString(), k -> new AtomicLong(0L))
                    .incrementAndGet();
  }

  public RatioGauge calculateDmlParserEffectiveness(String operation) {
    return new RatioGauge() {
      @Override
      protected Ratio getRatio() {
        // No recorded error for the operation, or a zero count, reports 1.0.
        if (dmlErrorCountMap.containsKey(operation)) {
          long dmlErrorCount = dmlErrorCountMap.get(operation).get();
          if (dmlErrorCount == 0) {
            return Ratio.of(1, 1);
          }
          if (jsqlSuccessCountMap.containsKey(operation)) {
            long jsqlSuccessCount = jsqlSuccessCountMap.get(operation).get();
            log.trace("DML Parser counters for operation {} is {},{}",
                operation, dmlErrorCount, jsqlSuccessCount);
            // Example: 4 errors and 1 jsql success give (4 - 1) / 4 = 0.75; 3 errors and 1 success
            // give 0.666..., which is rounded to two decimals and reported as 0.67. Errors without
            // any jsql success entry fall through to the 1.0 below, the same as the formula with
            // zero successes.
            double effectiveness = (double) (dmlErrorCount - jsqlSuccessCount) / dmlErrorCount;
            return Ratio.of(Math.round(effectiveness * 100.0) / 100.0, 1);
          }
        }
        return Ratio.of(1, 1);
      }
    };
  }
}
