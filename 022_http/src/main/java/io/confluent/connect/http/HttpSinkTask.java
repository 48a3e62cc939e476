/*
 * Kafka Connect sink task that sends each non-empty batch of records through an HTTP writer built
 * from the task properties. The no-argument constructor creates its own reporter, and start must
 * run before put: it installs the Authorization log filter, parses the properties into the config,
 * configures the reporter from that config, and only then builds the writer. Offsets get no extra
 * handling at flush, and stop closes the reporter.
 */
package io.confluent.connect.http;

import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.http.writer.HttpWriter;
import io.confluent.connect.http.writer.HttpWriterImpl;
import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.utils.Version;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpSinkTask extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(HttpSinkTask.class);
  private final Reporter reporter;
  private HttpSinkConfig config;
  HttpWriter writer;

  /**
   * The config passed here is replaced when start parses the properties, and the writer stays null
   * until start builds it.
   */
  public HttpSinkTask(Reporter reporter, HttpSinkConfig config) {
    this.reporter = reporter;
    this.config = config;
  }

  public HttpSinkTask() {
    this.reporter = new Reporter();
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting HttpSinkTask");
    // Installed before the writer exists, so Authorization lines from the HTTP client's wire and
    // header loggers are dropped from its first request onward.
    Log4jLoggingFilter.addLoggingFilter();

    this.config = new HttpSinkConfig(props);
    this.reporter.configure(this.config.reporterConfig());
    try {
      // An IOException while building the writer is wrapped in a ConnectException, so start fails
      // and the task is not left without a writer.
      writer = new HttpWriterImpl(config, reporter);
    } catch (IOException e) {
      throw new ConnectException("Unable to create HTTP Writer", e);
    }
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    // Empty batches return early, so the writer is never called with nothing to send.
    if (records.isEmpty()) {
      return;
    }

    writer.write(records);
  }

  @Override
  public void flush(Map<TopicPartition, OffsetAndMetadata> map) {
    //Nothing to do here
  }

  @Override
  public void stop() {
    log.info("Stopping HttpSinkTask");
    if (reporter != null) {
      reporter.close();
    }
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }
}
