/*
 * Turns sink outcomes into Kafka records. configure builds four formatters and one byte-array
 * producer from a ReporterConfig. Every public report method narrows to the six-argument
 * reportResult or reportError, which picks the topic and formatter pair and hands off to report.
 * The producer field is the switch all methods share: it stays null when reporting is disabled,
 * and close sets it back to null. Nothing is sent until configure has run, and close releases the
 * producer.
 */
package io.confluent.connect.reporter;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.Formatters;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports what a sink did with each record: a record in the result topic for a success, one in the
 * error topic for a failure. The reported key is the sink record's key unless given; the headers
 * name the sink record's topic, partition and offset, plus any given headers. Without brokers
 * configured (or before configure) reports are dropped and the futures are already done.
 */
public class Reporter implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(Reporter.class);

  public static final String INPUT_TOPIC_HEADER = "input_record_topic";
  public static final String INPUT_PARTITION_HEADER = "input_record_partition";
  public static final String INPUT_OFFSET_HEADER = "input_record_offset";

  private ReporterConfig config;
  /**
   * Null before configure, when no brokers are set, and after close; each report method checks it
   * first, so it returns a completed null future without touching config or the formatters.
   */
  private Producer<byte[], byte[]> producer;
  private Formatter resultKeyFormatter;
  private Formatter resultValueFormatter;
  private Formatter errorKeyFormatter;
  private Formatter errorValueFormatter;

  public void configure(ReporterConfig config) {
    this.config = config;
    // Returning here leaves producer null, which makes every later report a no-op; the formatters
    // are never created in that case.
    if (!config.enabled()) {
      log.info("No reporter bootstrap servers are set; results and errors are not reported.");
      return;
    }
    resultKeyFormatter =
        Formatters.createFormatter(config, ReporterConfig.RESULT_TOPIC_KEY_FORMAT_CONFIG);
    resultValueFormatter =
        Formatters.createFormatter(config, ReporterConfig.RESULT_TOPIC_VALUE_FORMAT_CONFIG);
    errorKeyFormatter =
        Formatters.createFormatter(config, ReporterConfig.ERROR_TOPIC_KEY_FORMAT_CONFIG);
    errorValueFormatter =
        Formatters.createFormatter(config, ReporterConfig.ERROR_TOPIC_VALUE_FORMAT_CONFIG);
    // The formatters already produce bytes, so the serializers only pass arrays through; the other
    // producer settings come from the reporter originals.
    producer = new KafkaProducer<>(
        config.producerProperties(), new ByteArraySerializer(), new ByteArraySerializer());
    log.info("Reporting results to topic '{}' and errors to topic '{}'",
        config.resultTopic(), config.errorTopic());
  }

  public Future<RecordMetadata> reportResult(SinkRecord record, Schema schema, Object value) {
    // By default a result report keeps the sink record's own key and key schema and adds no extra
    // headers.
    return reportResult(record, null, record.keySchema(), record.key(), schema, value);
  }

  public Future<RecordMetadata> reportResult(
      SinkRecord record,
      Map<String, String> headers,
      Schema keySchema,
      Object key,
      Schema valueSchema,
      Object value
  ) {
    if (producer == null) {
      return CompletableFuture.completedFuture(null);
    }
    return report(config.resultTopic(), resultKeyFormatter, resultValueFormatter, record,
        headers, keySchema, key, valueSchema, value);
  }

  public Future<RecordMetadata> reportError(SinkRecord record, Schema schema, Object value) {
    return reportError(record, null, schema, value);
  }

  public Future<RecordMetadata> reportError(
      SinkRecord record,
      Map<String, String> headers,
      Schema schema,
      Object value
  ) {
    // Both shorter error forms end here, so an error report keeps the key of the record that
    // failed.
    return reportError(record, headers, record.keySchema(), record.key(), schema, value);
  }

  public Future<RecordMetadata> reportError(
      SinkRecord record,
      Map<String, String> headers,
      Schema keySchema,
      Object key,
      Schema valueSchema,
      Object value
  ) {
    if (producer == null) {
      return CompletableFuture.completedFuture(null);
    }
    // Same path as results but with the error topic and the error formatter pair; the formatters
    // are also given the topic name.
    return report(config.errorTopic(), errorKeyFormatter, errorValueFormatter, record,
        headers, keySchema, key, valueSchema, value);
  }

  private Future<RecordMetadata> report(
      String topic,
      Formatter keyFormatter,
      Formatter valueFormatter,
      SinkRecord record,
      Map<String, String> headers,
      Schema keySchema,
      Object key,
      Schema valueSchema,
      Object value
  ) {
    // The key and value are formatted before the send, so an exception from a formatter reaches
    // the caller directly rather than through the future.
    ProducerRecord<byte[], byte[]> report = new ProducerRecord<>(
        topic,
        keyFormatter.formatKey(topic, keySchema, key),
        valueFormatter.formatValue(topic, valueSchema, value)
    );
    // Example: a sink record from topic orders, partition 3, offset 42 gets headers
    // input_record_topic=orders, input_record_partition=3 and input_record_offset=42, each as
    // UTF-8 text.
    report.headers()
        .add(INPUT_TOPIC_HEADER, bytes(record.topic()))
        .add(INPUT_PARTITION_HEADER, bytes(String.valueOf(record.kafkaPartition())))
        .add(INPUT_OFFSET_HEADER, bytes(String.valueOf(record.kafkaOffset())));
    if (headers != null) {
      // Given headers are appended after the three input headers, so a caller header with one of
      // those names adds a second header rather than replacing it.
      headers.forEach((name, headerValue) -> report.headers().add(name, bytes(headerValue)));
    }
    // Asynchronous: the future completes when the broker acknowledges the record or the send
    // fails.
    return producer.send(report);
  }

  private static byte[] bytes(String value) {
    return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void close() {
    if (producer != null) {
      // Clearing the field makes close repeatable and turns later report calls into no-ops instead
      // of sends on a closed producer.
      producer.close();
      producer = null;
    }
  }
}
