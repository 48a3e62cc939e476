/*
 * Drives the AppDynamics sink task against a local machine agent server and checks what that
 * server received. Each test starts a task with settings pointing at the agent's port, puts a
 * batch of records mixing Struct, Map and JSON string values, and then compares the metrics the
 * agent recorded. The tests cover skipping under ignore, stopping under FAIL, a push the agent
 * refuses, and the connector's license check.
 */
package io.confluent.connect.appdynamics.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.confluent.connect.stubs.appdynamics.MachineAgentServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the task against the machine agent stand-in started on 127.0.0.1 by the test. */
public class AppDynamicsMetricsSinkTaskTest {

  /**
   * A new agent per test, so received() sees only the current test's metrics.
   */
  private MachineAgentServer agent;

  @Before
  public void startAgent() throws Exception {
    // Port 0 here, with the real port read back through agent.port() in settings.
    agent = new MachineAgentServer("127.0.0.1", 0);
  }

  @After
  public void stopAgent() {
    agent.close();
  }

  /**
   * Builds the task settings for one error behavior, aimed at the agent of the running test; the
   * port is filled in from the agent at call time.
   */
  private Map<String, String> settings(String behaviorOnError) {
    Map<String, String> props = new HashMap<>();
    props.put("name", "appd");
    props.put("topics", "metrics");
    props.put("machine.agent.host", "http://127.0.0.1");
    props.put("machine.agent.port", String.valueOf(agent.port()));
    props.put("behavior.on.error", behaviorOnError);
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  /**
   * Records of topic metrics, partition 0, with no key or value schema, so the task must read the
   * value by its own shape.
   */
  private static SinkRecord record(long offset, Object value) {
    return new SinkRecord("metrics", 0, null, null, null, value, offset);
  }

  /**
   * Builds a metric with the name, dimensions.aggregatorType and values.doubleValue fields, the
   * same shape the Map and JSON string records use.
   */
  private static Struct struct(String name, String type, double value) {
    Schema dimensions = SchemaBuilder.struct().field("aggregatorType", Schema.STRING_SCHEMA).build();
    Schema values = SchemaBuilder.struct().field("doubleValue", Schema.FLOAT64_SCHEMA).build();
    Schema schema = SchemaBuilder.struct().field("name", Schema.STRING_SCHEMA)
        .field("dimensions", dimensions).field("values", values).build();
    return new Struct(schema).put("name", name)
        .put("dimensions", new Struct(dimensions).put("aggregatorType", type))
        .put("values", new Struct(values).put("doubleValue", value));
  }

  @Test
  public void postsMetricsAndSkipsAnInvalidRecord() {
    AppDynamicsMetricsSinkConnectorTask task = new AppDynamicsMetricsSinkConnectorTask();
    task.start(settings("ignore"));
    // The lowercase sum at offset 2 is not among the metrics received, so under ignore it is
    // skipped while the others still go through.
    task.put(List.of(
        record(0, struct("Custom Metrics|cpu", "SUM", 2.1)),
        record(1, Map.of("name", "Custom Metrics|mem",
            "values", Map.of("doubleValue", 7.0))),
        record(2, "{\"name\":\"Custom Metrics|bad\",\"dimensions\":{\"aggregatorType\":\"sum\"},"
            + "\"values\":{\"doubleValue\":1.0}}"),
        record(3, "{\"name\":\"Custom Metrics|disk\",\"dimensions\":"
            + "{\"aggregatorType\":\"OBSERVATION\"},\"values\":{\"doubleValue\":-2.7}}")));

    // The expected values show rounding up: 2.1 arrives as 3 and -2.7 as -2. The mem record has no
    // dimensions and is expected as AVERAGE.
    assertEquals(List.of(
        "Custom Metrics|cpu SUM 3", "Custom Metrics|mem AVERAGE 7",
        "Custom Metrics|disk OBSERVATION -2"), received());
    // The skipped record counts as handled.
    assertEquals(Map.of(new TopicPartition("metrics", 0), new OffsetAndMetadata(4)),
        task.preCommit(Map.of()));
    task.stop();
  }

  @Test
  public void failBehaviorStopsTheBatchBeforeAnyPush() {
    AppDynamicsMetricsSinkConnectorTask task = new AppDynamicsMetricsSinkConnectorTask();
    task.start(settings("FAIL"));
    // The int value 42 cannot be read as a metric; under FAIL the whole put throws.
    ConnectException e = assertThrows(ConnectException.class, () -> task.put(List.of(
        record(0, struct("Custom Metrics|cpu", "SUM", 1.0)), record(1, 42))));
    assertTrue(e.getMessage(), e.getMessage().contains("extracting metrics"));
    // Nothing was pushed, not even the valid record at offset 0, so extraction of the whole batch
    // ends before any push.
    assertEquals(List.of(), received());
    task.stop();
  }

  @Test
  public void aFieldOfTheWrongTypeIsSkippedUnderIgnore() {
    AppDynamicsMetricsSinkConnectorTask task = new AppDynamicsMetricsSinkConnectorTask();
    task.start(settings("ignore"));
    // Expected outcome: a numeric name and a values field that is not a map are skipped. A
    // dimensions field given as a plain string is ignored, and AVERAGE applies.
    task.put(List.of(
        record(0, Map.of("name", 5, "values", Map.of("doubleValue", 1.0))),
        record(1, Map.of("name", "Custom Metrics|mem", "dimensions", "SUM",
            "values", Map.of("doubleValue", 7.0))),
        record(2, Map.of("name", "Custom Metrics|disk", "values", 3.0))));

    assertEquals(List.of("Custom Metrics|mem AVERAGE 7"), received());
    task.stop();
  }

  @Test(timeout = 30_000)
  public void aRefusedPushGivesUpAndCommitsNothingPastTheUnpushedRecord() throws IOException {
    // An agent that answers every push with an error body.
    HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every request gets status 500 with a JSON error body, whatever its path.
    refusing.createContext("/", exchange -> {
      byte[] body = "{\"error\":\"busy\"}".getBytes();
      exchange.sendResponseHeaders(500, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    refusing.start();
    try {
      Map<String, String> props = settings("ignore");
      props.put("machine.agent.port", String.valueOf(refusing.getAddress().getPort()));
      AppDynamicsMetricsSinkConnectorTask task = new AppDynamicsMetricsSinkConnectorTask();
      task.start(props);
      // The push fails even though the error behavior is ignore, so a refused push is not treated
      // like a bad record.
      assertThrows(ConnectException.class, () -> task.put(List.of(
          record(0, struct("Custom Metrics|cpu", "SUM", 1.0)), record(1, 42))));

      Map<TopicPartition, OffsetAndMetadata> current = Map.of();
      // preCommit returns the given empty map unchanged, so no offset is committed past the
      // records that were not pushed.
      assertEquals(current, task.preCommit(current));
      task.stop();
    } finally {
      // Delay 0 stops the server at once, even when an assertion failed.
      refusing.stop(0);
    }
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ConnectException e = assertThrows(ConnectException.class,
        () -> new AppDynamicsMetricsSinkConnector().start(settings("fail")));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }

  /**
   * Renders each metric the agent stored as name, aggregator type and value; asLong drops any
   * fraction of the stored value.
   */
  private List<String> received() {
    return agent.metrics().stream().map((JsonNode m) -> m.get("metricName").asText() + " "
        + m.get("aggregatorType").asText() + " " + m.get("value").asLong())
        .collect(Collectors.toList());
  }
}
