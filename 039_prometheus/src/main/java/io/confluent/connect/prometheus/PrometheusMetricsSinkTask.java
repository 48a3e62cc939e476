/*
 * Converts each Kafka record value into a Prometheus metric and keeps it in a buffer that every
 * task in the JVM shares, so the scrape endpoint can serve it. `start` registers the task with the
 * shared scrape server. Each `put` first reports records that a served scrape has covered, then
 * converts each record and writes it with back-off while the buffer is locked, full or held by
 * another task. Offsets only become committable after a scrape moves them into the commit map,
 * which `preCommit` filters to this task's partitions.
 */
package io.confluent.connect.prometheus;

import com.google.gson.Gson;

import io.confluent.connect.prometheus.metrics.Metrics;
import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.RetryCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrometheusMetricsSinkTask extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(PrometheusMetricsSinkTask.class);
  /**
   * Shared by all tasks: records written to the buffer that have not yet been reported as
   * successful. Only touched while `isSinkRecordsUpdate` is held, and cleared after a scrape has
   * been reported.
   */
  private static List<SinkRecord> sinkRecordsToReport = new ArrayList<>();
  /**
   * Set by the scrape handler after it serves the buffer and reset by `checkScrapedAndReport`,
   * which then reports the pending records.
   */
  protected static final AtomicBoolean isScraped = new AtomicBoolean(false);
  /**
   * Used as a try-lock: `compareAndSet(false, true)` claims it and `set(false)` releases it, so
   * only one task at a time updates the buffer and the report list.
   */
  protected static final AtomicBoolean isSinkRecordsUpdate = new AtomicBoolean(false);
  protected MetricsConverter metricsConverter;
  protected Reporter reporter;
  protected PrometheusMetricsSinkConnectorConfig config;
  /**
   * Applies to both the metrics buffer and the report list; once either holds 3,000,000 entries,
   * writers back off until a scrape clears them.
   */
  private static final int BUFFER_LIMIT = 3000000;

  @Override
  public void start(Map<String, String> settings) {
    // call the service that will create the buffer and returns a singleton.
    config = new PrometheusMetricsSinkConnectorConfig(settings);
    // Builds the server and buffer only on the first call in the JVM, but every call increments
    // the task counter that `stop` decrements.
    PrometheusScrapeServer.initializeServerAndBuffer(config);
    metricsConverter = new MetricsConverter();
    reporter = new Reporter();
    reporter.configure(config.reporterConfig());
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    log.debug("Processing {} records.", records.size());
    // Reports records from earlier batches, if a scrape has been served, before this batch adds
    // more to the list.
    checkScrapedAndReport();
    for (SinkRecord record : records) {
      Object kafkaValue = record.value();
      Metrics metrics;
      try {
        metrics = metricsConverter.createMetric(kafkaValue);
      } catch (DataException | NullPointerException e) {
        // Depending on the error setting this throws, or logs and skips the record; when it skips,
        // the record's offset still advances.
        handleException(e, record);
        continue;
      }
      // Key is the metric name, an underscore, then the labels' string form, so a later record
      // with the same name and labels replaces the earlier metric in the buffer.
      String bufferKey = getBufferKey(kafkaValue, metrics);
      writeMetricsToBufferWithBackOff(record, metrics, bufferKey);
    }
  }

  private String getBufferKey(Object kafkaValue, Metrics metrics) {
    if (kafkaValue instanceof Struct) {
      return ((Struct) kafkaValue).getString("name") + "_" + metrics.labels();
    } else if (kafkaValue instanceof Map) {
      return ((Map) kafkaValue).get("name") + "_" + metrics.labels();
    } else if (kafkaValue instanceof String) {
      Gson gson = new Gson();
      // A String value is parsed as JSON into a map only to read its "name" field.
      Map<String, Object> valueMap = gson.fromJson((String) kafkaValue, Map.class);
      return valueMap.get("name") + "_" + metrics.labels();
    }
    throw new ConnectException(
        "Kafka record value should be of type Struct, Schemaless JSON or String."
    );
  }

  private void writeMetricsToBufferWithBackOff(SinkRecord record, Metrics metrics,
      String bufferKey) {
    // The configured maximum retry time bounds the total time spent backing off for one record.
    long retryTimeInMilliSeconds = config.maxRetryTime();
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(
        retryTimeInMilliSeconds, TimeUnit.MILLISECONDS
    );
    while (true) {
      // `compareAndSet` is the last condition, so the lock is only taken when the buffer is
      // unlocked and under the limit; if any earlier test fails, there is nothing to release.
      if (!PrometheusScrapeServer.isBufferLocked.get()
          && PrometheusScrapeServer.MetricsBuffer.size() < BUFFER_LIMIT
          && sinkRecordsToReport.size() < BUFFER_LIMIT
          && isSinkRecordsUpdate.compareAndSet(false, true)) {
        PrometheusScrapeServer.MetricsBuffer.put(bufferKey, metrics);
        sinkRecordsToReport.add(record);
        // Stores the next offset to consume, for example 42 for a record at offset 41; a scrape
        // later promotes it to the commit map.
        PrometheusScrapeServer.Offsets.put(
            new TopicPartition(record.topic(), record.kafkaPartition()),
            record.kafkaOffset() + 1);
        retryCounter.close();
        isSinkRecordsUpdate.set(false);
        break;
      }
      // Any failed condition, including losing the lock to another task, lands here and the loop
      // tries again.
      backOff(retryTimeInMilliSeconds, retryCounter);
    }
  }

  private void backOff(long retryTimeInMilliSeconds, RetryCounter retryCounter) {
    try {
      // Sleeps per the exponential jitter schedule and throws once the retry time is used up,
      // which fails the task through the `ConnectException` below.
      retryCounter.backoffAfterFailedAttempt();
      // The state is checked after sleeping, so the log names the first blocking condition that
      // still holds.
      if (PrometheusScrapeServer.isBufferLocked.get()) {
        log.debug("Prometheus is scraping data, cannot write metrics to buffer, backing off...");
      } else if (isSinkRecordsUpdate.get()) {
        log.debug("Other task is writing to buffer, cannot write metrics to buffer, backing off..."
        );
      } else {
        log.debug(
            "Metric buffer has reached size limit, cannot write metrics to buffer, backing off...");
      }
    } catch (RetryCounter.RetryCounterException retryException) {
      retryCounter.close();
      throw new ConnectException(
          "Metric buffer has been locked for " + retryTimeInMilliSeconds
              + " milliseconds. Retry time lapsed.", retryException);
    }
  }

  private void handleException(Exception e, SinkRecord sinkRecord) {
    // `FAIL` throws without recording the offset, `LOG` logs an error and blocks until the
    // reporter has sent the error record, and any other setting logs at debug.
    if (config.behaviorOnError()
        == PrometheusMetricsSinkConnectorConfig.BehaviorOnError.FAIL) {
      throw new ConnectException("Exception occurred while extracting metrics "
          + "from Kafka Sink Records.", e);
    } else if (config.behaviorOnError()
        == PrometheusMetricsSinkConnectorConfig.BehaviorOnError.LOG) {
      log.error("Exception occurred while extracting metrics "
              + "from Kafka Sink Records, ignoring and processing next set of metrics.",
          e);
      try {
        reporter.reportError(sinkRecord, Schema.STRING_SCHEMA,
            "Failed to convert Kafka record value to Prometheus metric"
        ).get();
      } catch (InterruptedException | ExecutionException ee) {
        log.error("Error while pushing data to Reporter", ee);
      }
    } else {
      log.debug("Exception occurred while extracting metrics "
              + "from Kafka Sink Records, ignoring and processing next set of metrics.",
          e);
    }
    // Reached only when not failing, so a skipped record's offset is committed after the next
    // scrape like a written one.
    PrometheusScrapeServer.Offsets.put(
        new TopicPartition(sinkRecord.topic(), sinkRecord.kafkaPartition()),
        sinkRecord.kafkaOffset() + 1);

  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // The commit map is shared by all tasks, so only this task's assigned partitions are returned;
    // `currentOffsets` is not used, so nothing is committed before a scrape.
    if (!PrometheusScrapeServer.OffsetsToCommit.isEmpty()) {
      Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>();
      for (TopicPartition tp : context.assignment()) {
        Long offset = PrometheusScrapeServer.OffsetsToCommit.get(tp);
        if (offset != null) {
          offsetsToCommit.put(tp, new OffsetAndMetadata(offset));
        }
      }
      return offsetsToCommit;
    }
    return Collections.emptyMap();
  }

  private void checkScrapedAndReport() {
    // If another task holds the lock, reporting is skipped and tried again on the next `put`.
    if (isSinkRecordsUpdate.compareAndSet(false, true)) {
      try {
        if (isScraped.get()) {
          // Reset before reporting, so a scrape served while reporting sets it again for the next
          // check.
          isScraped.set(false);
          sinkRecordsToReport.forEach(sinkRecord -> {
            try {
              log.trace("reporting to success topic with offset {} and topic: {}",
                  sinkRecord.kafkaOffset(), sinkRecord.topic());
              reporter.reportResult(sinkRecord, Schema.STRING_SCHEMA, "Successfully sent "
                  + "this metric").get();
            } catch (InterruptedException | ExecutionException e) {
              // With `FAIL` this throws out of the loop; the `finally` below still releases the
              // lock.
              handleException(e, sinkRecord);
            }
          });
          sinkRecordsToReport.clear();
        }
      } finally {
        isSinkRecordsUpdate.set(false);
      }
    }
  }

  @Override
  public void stop() {
    // The last task to stop shuts the shared server down.
    int noOfTask = PrometheusScrapeServer.taskCounter.decrementAndGet();
    if (noOfTask == 0) {
      PrometheusScrapeServer.close();
    }
    try {
      reporter.close();
    } catch (Exception e) {
      log.warn("Error while closing Connect Reporter.", e);
    }
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }
}
