/*
 * Tests the Prometheus sink task end to end. Records given to put are buffered and served on the
 * next scrape, and preCommit returns their offsets only after that scrape. The put that follows
 * reports each scraped record to a success topic, or to an error topic on the in-JVM broker. A
 * second test swaps in a mocked Reporter that makes the success report fail, and checks that later
 * records still reach the buffer.
 */
package io.confluent.connect.prometheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.connect.reporter.LocalKafkaBroker;
import io.confluent.connect.reporter.Reporter;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Runs the sink task as Connect drives it: it serves the scrape endpoint on 127.0.0.1 (a free
 * port), which the test scrapes with an HTTP GET; results and errors go to a Kafka broker started
 * in this JVM.
 */
public class PrometheusMetricsSinkTaskTest {

  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker();

  /**
   * behavior.on.error is log, so the invalid record is reported instead of failing the task; both
   * bootstrap settings point at the local broker.
   */
  private static Map<String, String> settings(int port) {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "prometheus");
    settings.put("topics", "metrics");
    settings.put("prometheus.listener.url", "http://127.0.0.1:" + port + "/metrics");
    settings.put("behavior.on.error", "log");
    settings.put("reporter.bootstrap.servers", KAFKA.bootstrapServers());
    settings.put("confluent.topic.bootstrap.servers", KAFKA.bootstrapServers());
    return settings;
  }

  @Test
  public void scrapeServesTheBufferedMetricsAndReleasesTheirOffsets() throws Exception {
    int port;
    // Opening and closing a socket on port 0 yields a free port, but another process could take it
    // before the task binds it.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    PrometheusMetricsSinkTask task = new PrometheusMetricsSinkTask();
    SinkTaskContext context = mock(SinkTaskContext.class);
    TopicPartition partition = new TopicPartition("metrics", 0);
    when(context.assignment()).thenReturn(Collections.singleton(partition));
    task.initialize(context);
    task.start(settings(port));
    try {
      Schema dimensions = SchemaBuilder.struct().field("host", Schema.STRING_SCHEMA).build();
      Schema values = SchemaBuilder.struct().field("doubleValue", Schema.FLOAT64_SCHEMA).build();
      Schema schema = SchemaBuilder.struct()
          .field("name", Schema.STRING_SCHEMA)
          .field("type", Schema.STRING_SCHEMA)
          .field("dimensions", dimensions)
          .field("values", values)
          .build();
      Struct cpu = new Struct(schema)
          .put("name", "cpu_usage")
          .put("type", "gauge")
          .put("dimensions", new Struct(dimensions).put("host", "web1"))
          .put("values", new Struct(values).put("doubleValue", 0.5));
      // A schemaless map; its summary values become two series, with count as a counter and sum as
      // a gauge, each with the value name appended to the metric name.
      Map<String, Object> requests = new HashMap<>();
      requests.put("name", "requests");
      requests.put("type", "summary");
      requests.put("values", Map.of("count", 3, "sum", 1.5));
      // Has a name but no values, so it is the record that ends up on the error topic, at offset
      // 12.
      Map<String, Object> invalid = new HashMap<>();
      invalid.put("name", "broken");

      // Four record shapes at offsets 10 to 13: a Struct with a schema, a map, an invalid map and
      // a JSON string; the JSON value 21 is printed as 21.0.
      task.put(Arrays.asList(
          new SinkRecord("metrics", 0, null, null, schema, cpu, 10),
          new SinkRecord("metrics", 0, null, null, null, requests, 11),
          new SinkRecord("metrics", 0, null, null, null, invalid, 12),
          new SinkRecord("metrics", 0, null, null, null,
              "{\"name\": \"temperature\", \"values\": {\"doubleValue\": 21}}", 13)));
      // Nothing is committed before a scrape.
      assertEquals(Map.of(), task.preCommit(Map.of()));

      HttpResponse<String> scrape = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build(),
          HttpResponse.BodyHandlers.ofString());
      assertEquals(200, scrape.statusCode());
      // Prometheus' parser refuses a last line without its line feed.
      assertTrue(scrape.body().endsWith("\n"));
      // The set ignores the order of the series and checks only their content; the empty string
      // that split leaves is removed next.
      Set<String> lines = new TreeSet<>(Arrays.asList(scrape.body().split("\n")));
      lines.remove("");
      assertEquals(new TreeSet<>(Arrays.asList(
          "# HELP cpu_usage", "# TYPE cpu_usage gauge", "cpu_usage{host=\"web1\"} 0.5",
          "# HELP requests_count", "# TYPE requests_count counter", "requests_count{} 3.0",
          "# HELP requests_sum", "# TYPE requests_sum gauge", "requests_sum{} 1.5",
          "# HELP temperature", "# TYPE temperature gauge", "temperature{} 21.0")), lines);

      // 14 is one past the last record put, at offset 13, so the invalid record counts as handled
      // too.
      assertEquals(Map.of(partition, new OffsetAndMetadata(14)), task.preCommit(Map.of()));
      // The next put reports the scraped records as results; the invalid one was an error.
      task.put(List.of());
      // Three success reports, one per valid record rather than per series, since requests alone
      // produced two series.
      assertEquals(3, KAFKA.consume("prometheus-success", 3).size());
      // The error report carries the failing record's offset as UTF-8 text in its
      // input_record_offset header.
      assertEquals("12", new String(KAFKA.consume("prometheus-error", 1).get(0).headers()
          .lastHeader("input_record_offset").value(), StandardCharsets.UTF_8));
    } finally {
      task.stop();
    }
  }

  @Test
  public void putWritesMetricsAgainAfterAFailedSuccessReport() throws Exception {
    int port;
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    Map<String, String> settings = settings(port);
    // With fail, a failed success report surfaces as a ConnectException from put.
    settings.put("behavior.on.error", "fail");
    PrometheusMetricsSinkTask task = new PrometheusMetricsSinkTask();
    task.initialize(mock(SinkTaskContext.class));
    task.start(settings);
    Reporter reporter = mock(Reporter.class);
    // The reporter that start built is closed before the mock replaces it.
    task.reporter.close();
    task.reporter = reporter;
    try {
      String metric = "{\"name\": \"temperature\", \"values\": {\"doubleValue\": 21}}";
      HttpRequest scrape = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/metrics")).build();
      task.put(List.of(new SinkRecord("failed-reports", 0, null, null, null, metric, 1)));
      HttpClient.newHttpClient().send(scrape, HttpResponse.BodyHandlers.ofString());
      // The failing future is set after the scrape and before the put that reports it, so only
      // that report fails.
      when(reporter.reportResult(any(), any(), any()))
          .thenReturn(CompletableFuture.<RecordMetadata>failedFuture(new IllegalStateException()));
      assertThrows(ConnectException.class, () -> task.put(List.of()));

      // The failed report must not keep later records out of the buffer.
      task.put(List.of(new SinkRecord("failed-reports", 0, null, null, null, metric, 2)));
      HttpClient.newHttpClient().send(scrape, HttpResponse.BodyHandlers.ofString());
      when(reporter.reportResult(any(), any(), any()))
          .thenReturn(CompletableFuture.completedFuture(null));
      // This put reports the second scrape with a succeeding future and must not throw.
      task.put(List.of());
    } finally {
      task.stop();
    }
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    // No licence is configured, so the connector's start fails and its message must name the
    // license.
    ConnectException e = assertThrows(ConnectException.class,
        () -> new PrometheusMetricsSinkConnector().start(settings(8889)));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }
}
