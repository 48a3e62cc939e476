/*
 * Kafka Connect sink task that turns each batch of records into a metric series, pushes it through
 * AppDClient, and tracks the offsets to commit. start builds the config, converter, reporter and
 * client in dependency order, since the client needs both the config and the reporter. put
 * converts records, sending failed conversions to the configured error behavior, pushes the
 * series, then advances the tracked offsets; preCommit hands those offsets to the framework. If
 * the push throws, the offsets are restored to their state before the batch.
 */
package io.confluent.connect.appdynamics.metrics;

import io.confluent.connect.appdynamics.metrics.pojos.Metric;
import io.confluent.connect.appdynamics.metrics.pojos.Series;
import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.utils.Version;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The AppDynamics metrics sink connector task. */
public class AppDynamicsMetricsSinkConnectorTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(
      AppDynamicsMetricsSinkConnectorTask.class
  );
  private AppDynamicsMetricsSinkConnectorConfig config;
  private MetricsConverter converter;
  private AppDClient appDClient;
  private Reporter reporter;
  /**
   * Shared by put, reportAndHandleErrors and preCommit; each entry holds the next offset to read,
   * one past the last handled record of that partition.
   */
  protected Map<TopicPartition, OffsetAndMetadata> offsets;
  /**
   * Running total of records across all batches, including those skipped for conversion errors.
   */
  private double recordCount = 0;

  public AppDynamicsMetricsSinkConnectorTask() {
  }

  /**
   * Lets callers supply every collaborator directly instead of having start build them.
   */
  public AppDynamicsMetricsSinkConnectorTask(
      AppDynamicsMetricsSinkConnectorConfig config,
      MetricsConverter converter,
      AppDClient appDClient,
      Reporter reporter
  ) {
    this.config = config;
    this.converter = converter;
    this.appDClient = appDClient;
    this.reporter = reporter;
    this.offsets = new HashMap<>();
  }

  @Override
  public void start(Map<String, String> settings) {
    config = new AppDynamicsMetricsSinkConnectorConfig(settings);
    converter = new MetricsConverter();
    reporter = new Reporter();
    reporter.configure(config.reporterConfig());
    appDClient = new AppDClient(config, reporter);
    this.offsets = new HashMap<>();

    log.info("Starting AppDynamicsMetricsSinkTask.");
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    log.trace("Processing {} sink records.", records.size());

    // Snapshot taken before conversion because reportAndHandleErrors may already advance offsets
    // for skipped records; restoring it undoes those advances when the push fails.
    Map<TopicPartition, OffsetAndMetadata> previousOffsets = new HashMap<>(offsets);
    Series series;
    series = prepareSeries(records);

    //send metrics to AppDyanmics API.
    try {
      appDClient.pushMetrics(series);
    } catch (RuntimeException e) {
      offsets.clear();
      offsets.putAll(previousOffsets);
      throw e;
    }
    // Runs for every record of the batch, including skipped ones, and the last record seen for a
    // partition sets its entry, e.g. offsets 10, 11 and 12 on partition 0 store 13.
    records.forEach(
          record -> offsets.put(
                  new TopicPartition(record.topic(), record.kafkaPartition()), new OffsetAndMetadata(record.kafkaOffset() + 1L)
          ));
    this.recordCount = this.recordCount + records.size();
    log.info("Record count : " + recordCount);
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // Falls back to the framework's offsets only while nothing has been tracked yet.
    if (!this.offsets.isEmpty()) {
      return this.offsets;
    }
    return currentOffsets;
  }

  /**
   * Keeps the metric list and record list aligned index by index, adding a record only when its
   * conversion succeeds, so AppDClient reports success only for records whose metrics were sent. A
   * DataException or NullPointerException from the converter goes to the error handler; under FAIL
   * that handler throws out of put before anything is pushed.
   */
  private Series prepareSeries(Collection<SinkRecord> records) {
    Series series;
    //create a list of Metrics.
    series = new Series();
    List<Metric> metricList = new ArrayList<>();
    List<SinkRecord> recordList = new ArrayList<>();
    //add extracted metrics to the metricList.
    for (SinkRecord record : records) {
      try {
        Metric metric = converter.extractMetrics(record.value());
        metricList.add(metric);
        recordList.add(record);
      } catch (DataException | NullPointerException ex) {
        reportAndHandleErrors(record, ex);
      }
    }
    series.setMetricList(metricList);
    series.setSinkRecordList(recordList);
    return series;
  }

  /**
   * FAIL throws at once without touching offsets; LOG logs, reports the record to the reporter and
   * waits for that report; IGNORE logs only at trace level. For LOG and IGNORE the record's offset
   * is advanced so it is committed even though no metric was built from it.
   */
  private void reportAndHandleErrors(SinkRecord record, Exception ex) {
    AppDynamicsMetricsSinkConnectorConfig.BehaviorOnError errorBehavior = config.behaviorOnError();
    if (errorBehavior == AppDynamicsMetricsSinkConnectorConfig.BehaviorOnError.FAIL) {
      throw new ConnectException(
          "Exception occurred while extracting metrics from Kafka Sink Records",
          ex
      );
    } else if (errorBehavior == AppDynamicsMetricsSinkConnectorConfig.BehaviorOnError.LOG) {
      log.error(
          "Exception occurred while extracting metrics from Kafka Sink Records, "
              + "ignoring and processing next set of metrics.",
          ex
      );
      try {
        reporter.reportError(
            record,
            Schema.STRING_SCHEMA,
            "Error while extracting data from record: " + ex.getMessage()
        ).get();
      } catch (InterruptedException | ExecutionException e) {
        log.error("Error while pushing data to Reporter", e);
      }
    } else {
      //IGNORE.
      log.trace(
          "Exception occurred while extracting metrics from Kafka Sink Records, "
              + "ignoring and processing next set of metrics.",
          ex
      );
    }
      this.offsets.put(
              new TopicPartition(record.topic(), record.kafkaPartition()), new OffsetAndMetadata(record.kafkaOffset() + 1L)
      );
  }

  /**
   * Each close is wrapped separately, so a failure closing the reporter still lets the HTTP client
   * close.
   */
  @Override
  public void stop() {
    try {
      reporter.close();
    } catch (Exception e) {
      log.debug("Error while closing Connect Reporter.", e);
    }
    try {
      appDClient.close();
    } catch (Exception e) {
      log.debug("Error while closing " + "AppDynamics HTTP Client.", e);
    }
    log.info("Stopping AppDynamicsMetricsSinkTask.");
  }

  @Override
  public String version() {
    // Version is looked up from the class, not hard-coded here.
    return Version.forClass(this.getClass());
  }
}
