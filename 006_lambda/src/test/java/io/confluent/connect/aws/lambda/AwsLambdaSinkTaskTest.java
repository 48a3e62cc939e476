/*
 * Runs the AWS Lambda sink task and connector against a local Lambda server, with functions
 * registered by the test, and a Kafka broker that the reporter writes to. Each function handler
 * records the JSON payload it receives in a static map through synchronized helpers, because the
 * handlers run on server threads while the tests read from the test thread. The tests check batch
 * sizes from those payloads, and the success and error records the reporter writes to topics named
 * after the connector.
 */
package io.confluent.connect.aws.lambda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.confluent.connect.reporter.LocalKafkaBroker;
import io.confluent.connect.stubs.lambda.LambdaServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Runs the task against the Lambda stand-in, with functions named by the test, and a Kafka broker
 * for the reporter's result and error topics, both on 127.0.0.1.
 */
public class AwsLambdaSinkTaskTest {

  /**
   * One broker for the whole class; every test uses its own connector name and so its own result
   * and error topics.
   */
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker();

  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Created once in startLambda and shared by every test, including functions registered later by
   * a test.
   */
  private static LambdaServer lambda;
  /** The payloads each function received, in order. */
  private static final Map<String, List<JsonNode>> received = new HashMap<>();

  @BeforeClass
  public static void startLambda() throws Exception {
    lambda = new LambdaServer("127.0.0.1", 0);
    // Answers each record with its value upper-cased, under the record's coordinates.
    lambda.register("enrich", payload -> {
      ArrayNode results = MAPPER.createArrayNode();
      // The payload is a JSON array with one element per record; each element's payload holds the
      // record's value, topic, partition and offset.
      for (JsonNode element : receive("enrich", payload)) {
        JsonNode record = element.get("payload");
        // Each result repeats the coordinates it came from, so a result can be matched to its
        // input record.
        results.addObject().putObject("payload")
            .put("result", record.get("value").asText().toUpperCase())
            .put("topic", record.get("topic").asText())
            .put("partition", record.get("partition").asInt())
            .put("offset", record.get("offset").asLong());
      }
      return results.toString();
    });
    lambda.register("failing", payload -> {
      receive("failing", payload);
      // Records the payload first so batchSizes still counts the call, then fails with its length
      // in the message.
      throw new IllegalStateException("no stock for " + payload.length() + " bytes");
    });
  }

  @AfterClass
  public static void stopLambda() {
    lambda.close();
  }

  /**
   * Static synchronized methods lock on the class, so reading and adding to received from server
   * threads and from the test never overlap.
   */
  private static synchronized JsonNode receive(String function, String payload) {
    try {
      JsonNode node = MAPPER.readTree(payload);
      received.computeIfAbsent(function, f -> new ArrayList<>()).add(node);
      return node;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * A payload array's size is its record count, so a batch of two records reads as 2.
   */
  private static synchronized List<Integer> batchSizes(String function) {
    return received.getOrDefault(function, List.of()).stream().map(JsonNode::size)
        .collect(Collectors.toList());
  }

  /**
   * Batch size 2 means at most two records per invocation. The reporter and license settings both
   * point at the test broker.
   */
  private static Map<String, String> settings(String name, String function) {
    Map<String, String> props = new HashMap<>();
    props.put("name", name);
    props.put("topics", "orders");
    props.put("aws.lambda.function.name", function);
    props.put("aws.lambda.region", "us-east-1");
    props.put("aws.lambda.endpoint", lambda.endpoint());
    props.put("aws.access.key.id", "x");
    props.put("aws.secret.access.key", "x");
    props.put("aws.lambda.batch.size", "2");
    props.put("reporter.bootstrap.servers", KAFKA.bootstrapServers());
    props.put("confluent.topic.bootstrap.servers", KAFKA.bootstrapServers());
    return props;
  }

  /**
   * Three records on partition 0 at offsets 10 to 12 and one on partition 1 at offset 5, so
   * batching has to split one partition and keep another apart.
   */
  private static List<SinkRecord> orders() {
    return List.of(
        new SinkRecord("orders", 0, Schema.STRING_SCHEMA, "k1", Schema.STRING_SCHEMA, "tea", 10),
        new SinkRecord("orders", 0, Schema.STRING_SCHEMA, "k2", Schema.STRING_SCHEMA, "milk", 11),
        new SinkRecord("orders", 0, Schema.STRING_SCHEMA, "k3", Schema.STRING_SCHEMA, "rice", 12),
        new SinkRecord("orders", 1, Schema.STRING_SCHEMA, "k4", Schema.STRING_SCHEMA, "salt", 5));
  }

  private static AwsLambdaSinkTask startTask(Map<String, String> settings) {
    AwsLambdaSinkTask task = new AwsLambdaSinkTask();
    task.start(settings);
    return task;
  }

  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  @Test
  public void invokesTheFunctionPerBatchAndReportsEachRecordsResult() throws Exception {
    AwsLambdaSinkTask task = startTask(settings("enricher", "enrich"));
    task.put(orders());
    task.stop();

    // Batches of at most two records of one partition.
    assertEquals(List.of(2, 1, 1), batchSizes("enrich"));
    // Results go to a topic named after the connector with -success added; four records are
    // awaited.
    List<ConsumerRecord<byte[], byte[]>> results = KAFKA.consume("enricher-success", 4);
    assertEquals(4, results.size());
    Map<String, JsonNode> byOffset = new HashMap<>();
    for (ConsumerRecord<byte[], byte[]> result : results) {
      // The partition and offset headers, joined as 0/10, identify the input record, because
      // results may arrive in any order.
      byOffset.put(text(result.headers().lastHeader("input_record_partition").value()) + "/"
          + text(result.headers().lastHeader("input_record_offset").value()),
          MAPPER.readTree(result.value()));
    }
    assertEquals("TEA", byOffset.get("0/10").get("result").asText());
    assertEquals("MILK", byOffset.get("0/11").get("result").asText());
    assertEquals("RICE", byOffset.get("0/12").get("result").asText());
    assertEquals("SALT", byOffset.get("1/5").get("result").asText());
    // The function echoes the input offset, so result 1/5 carries offset 5 in its body as well.
    assertEquals(5, byOffset.get("1/5").get("offset").asLong());
  }

  @Test
  public void functionErrorsAreReportedOrFailTheTask() throws Exception {
    Map<String, String> logged = settings("logger", "failing");
    // Under log, each failed record is reported to the error topic rather than failing the task.
    logged.put("behavior.on.error", "log");
    AwsLambdaSinkTask task = startTask(logged);
    task.put(orders().subList(0, 2));
    task.stop();
    // Two errors for the two records, although both went to the function in one batch, so each
    // record gets its own error.
    List<ConsumerRecord<byte[], byte[]>> errors = KAFKA.consume("logger-error", 2);
    assertEquals(2, errors.size());
    for (ConsumerRecord<byte[], byte[]> error : errors) {
      JsonNode content = MAPPER.readTree(error.value());
      // The error type is the exception's simple name from the handler, and the message keeps its
      // text.
      assertEquals("IllegalStateException", content.get("errorType").asText());
      assertTrue(content.get("errorMessage").asText().startsWith("no stock for"));
    }

    Map<String, String> failing = settings("failer", "failing");
    // Under fail, the same function error ends put with a ConnectException.
    failing.put("behavior.on.error", "fail");
    AwsLambdaSinkTask failingTask = startTask(failing);
    ConnectException e = assertThrows(ConnectException.class,
        () -> failingTask.put(orders().subList(0, 1)));
    assertTrue(e.getMessage(), e.getMessage().contains("Function Error : Unhandled"));
    failingTask.stop();
  }

  @Test
  public void asyncInvocationsRunOnTheServer() throws Exception {
    // Registered inside the test so that only the async run calls it; returning null sends no
    // result body.
    lambda.register("queued", payload -> {
      receive("queued", payload);
      return null;
    });
    Map<String, String> async = settings("queuer", "queued");
    async.put("aws.lambda.invocation.type", "async");
    AwsLambdaSinkTask task = startTask(async);
    task.put(orders());
    task.stop();
    // Async calls finish after put returns, so the test waits up to 50 times 50 ms, 2.5 seconds in
    // all, for the three batches.
    for (int i = 0; i < 50 && batchSizes("queued").size() < 3; i++) {
      Thread.sleep(50);
    }
    // Batching matches the synchronous case: two records of partition 0, then one, then the
    // partition 1 record.
    assertEquals(List.of(2, 1, 1), batchSizes("queued"));
  }

  @Test
  public void connectorValidatesTheFunctionAndRefusesToStartWithoutLicence() {
    AwsLambdaSinkConnector connector = new AwsLambdaSinkConnector();
    // validate reaches the local server: the registered enrich function gives no errors.
    assertEquals(Map.of(), errors(connector.validate(settings("v", "enrich"))));
    // An unregistered function name produces INVALID_AWS_CONFIGS on the function name setting.
    assertEquals(Collections.singletonList(AwsLambdaConfigValidation.INVALID_AWS_CONFIGS),
        errors(connector.validate(settings("v", "missing"))).get("aws.lambda.function.name"));

    // Validation works without a license, but start is expected to throw a ConnectException that
    // mentions the license.
    ConnectException e = assertThrows(ConnectException.class,
        () -> connector.start(settings("v", "enrich")));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }

  private static Map<String, List<String>> errors(Config config) {
    // Keeps only settings with error messages, mapped from name to messages, so a clean validation
    // gives an empty map.
    return config.configValues().stream().filter(v -> !v.errorMessages().isEmpty())
        .collect(Collectors.toMap(v -> v.name(), v -> v.errorMessages()));
  }
}
