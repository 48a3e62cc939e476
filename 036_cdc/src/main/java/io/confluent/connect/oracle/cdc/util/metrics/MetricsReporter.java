/*
 * Publishes one task's metric registry in two ways: a JMX reporter that exposes each metric as an
 * MBean, and an SLF4J reporter that logs every metric at DEBUG once a minute. The constructor
 * builds both reporters and records the registry in the shared registries under connector-task,
 * start() starts them, and close() removes that entry, empties the registry and closes both. The
 * JMX reporter names each MBean through getObjectName, which splits the dotted registry name back
 * into task, context and metric tokens.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.Slf4jReporter;
import com.codahale.metrics.jmx.JmxReporter;

import java.util.concurrent.TimeUnit;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsReporter {
  private static final Logger log = LoggerFactory.getLogger(MetricsReporter.class);
  public static final String JMX_DOMAIN = "kafka.connect.oracle.cdc";
  public static final String METRICS_TYPE = "source-task-metrics";

  private String connectorName;
  private int taskId;
  private MetricRegistry metricRegistry;
  private JmxReporter jmxReporter;
  private Slf4jReporter slf4jReporter;
  private boolean isSlf4jReporterRunning = false;

  public MetricsReporter(MetricRegistry metricRegistry, String connectorName, int taskId) {
    this.connectorName = connectorName;
    this.taskId = taskId;
    this.metricRegistry = metricRegistry;
    this.jmxReporter = createJmxReporter();
    this.slf4jReporter = createSlf4jReporter();
    SharedMetricRegistries.add(connectorName + "-" + taskId, metricRegistry);
  }

  public void start() {
    log.info("Starting JMX reporter...");
    try {
      this.jmxReporter.start();
    } catch (ConnectException e) {
      log.error("Failed to start the JMX reporter.", e);
      // ConnectException, the type getObjectName throws for a bad name, is logged and rethrown;
      // any other exception is only logged, so the task keeps running without JMX.
      throw e;
    } catch (Exception e) {
      log.error("Failed to start the JMX reporter.", e);
    }

    // The flag keeps repeated start() calls from starting the SLF4J reporter a second time; it is
    // set only after a successful start, so a failed start is tried again on the next call.
    if (!isSlf4jReporterRunning) {
      log.info("Starting SLF4J reporter...");
      try {
        this.slf4jReporter.start(1, TimeUnit.MINUTES);
        isSlf4jReporterRunning = true;
      } catch (Exception e) {
        log.error("Failed to start the SLF4J reporter.", e);
      }
    }
  }

  public ObjectName getObjectName(String jmxDomain, String metricName) {
    try {
      // Metric name format <connector-name>.<task-id>.<context>.<metric-name>
      String[] tokens = metricName.split("\\.");

      // Validate the name and calculate the length of the prefix to the <context> token. Prefix
      // depends on the connector-name. Connector-name could have periods in it.
      int periodsInConnectorName = connectorName.split("\\.").length - 1;
      // For connector name my.conn there is one period, so at least 5 tokens are required, as in
      // my.conn.0.streaming.current-scn.
      if (tokens.length < 4 + periodsInConnectorName) {
        throw new ConnectException("Metric name is invalid; should contain connector-name, "
            + "task-id, context and the metric-name.");
      }

      String connectorName = this.connectorName;
      String taskId;
      String context;
      String metric;
      if (tokens.length == 4) {
        taskId = tokens[1];
        context = tokens[2];
        metric = tokens[3];
      } else {
        // With a dotted connector name the tokens are read from the end, so the metric name itself
        // must contain no period; the connector tokens are never parsed, and the field value is
        // used instead.
        int tokenSize = tokens.length;
        metric = tokens[tokenSize - 1];
        context = tokens[tokenSize - 2];
        taskId = tokens[tokenSize - 3];
      }

      StringBuilder sb = new StringBuilder(jmxDomain)
          .append(":type=").append(METRICS_TYPE)
          .append(",context=").append(context)
          .append(",connector=").append(connectorName)
          .append(",task=").append(taskId)
          .append(",name=").append(metric);

      // Example result:
      // kafka.connect.oracle.cdc:type=source-task-metrics,context=streaming,connector=my.conn,task=0,name=current-scn.
      // A value holding a character that ObjectName rejects, such as a comma or colon, ends in the
      // ConnectException below.
      return new ObjectName(sb.toString());
    } catch (MalformedObjectNameException e) {
      log.error("Could not create Object name for MetricName: {}", metricName);
      throw new ConnectException("Invalid metric name '" + metricName + "'");
    }
  }

  private JmxReporter createJmxReporter() {
    return JmxReporter
        .forRegistry(metricRegistry)
        .inDomain(JMX_DOMAIN)
        .convertDurationsTo(TimeUnit.SECONDS)
        .createsObjectNamesWith((ignoredMetricType, jmxDomain, metricName) -> {
          return getObjectName(jmxDomain, metricName);
        })
        .build();
  }

  private Slf4jReporter createSlf4jReporter() {
    return Slf4jReporter.forRegistry(metricRegistry)
        .outputTo(LoggerFactory.getLogger(MetricsReporter.class))
        .withLoggingLevel(Slf4jReporter.LoggingLevel.DEBUG)
        .convertDurationsTo(TimeUnit.SECONDS)
        .build();
  }

  private void closeJmxReporter() {
    SharedMetricRegistries.remove(connectorName + "-" + taskId);
    // Removes every metric so the registry is left empty; this runs before the JMX reporter is
    // closed.
    for (String name : metricRegistry.getNames()) {
      metricRegistry.remove(name);
    }
    if (this.jmxReporter != null) {
      this.jmxReporter.close();
      log.info("Closed JMX reporter.");
    }
  }

  private void closeSlf4jReporter() {
    if (this.slf4jReporter != null) {
      this.slf4jReporter.close();
      log.info("Closed SLF4J reporter.");
    }
  }

  public void close() {
    // JMX cleanup runs first, so the SLF4J reporter is closed after the registry has already been
    // emptied.
    closeJmxReporter();
    closeSlf4jReporter();
  }
}
