/*
 * Runs the SQS source connector's task end to end against an in-process ElasticMQ server that is
 * started once for the whole class and shared through the static server and client. Each test
 * makes its own queue, drives the connector or task directly, and checks the result through the
 * same async client. The main test follows a message from send, through poll() into SourceRecords,
 * to commitRecord(), and then waits for the asynchronous delete to empty the queue. The other
 * tests cover the licence refusal in start() and the queue probe in validate().
 */
package io.confluent.connect.sqs.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

/**
 * Runs the connector's task against ElasticMQ started in this JVM on 127.0.0.1:9324; the SDK
 * reaches it through its own endpoint setting aws.endpointUrlSqs (set in pom.xml).
 */
public class SqsSourceTaskTest {

  /**
   * Static so that one server and one client serve every test; both are opened in startServer and
   * closed in stopServer.
   */
  private static SQSRestServer server;
  private static SqsAsyncClient sqs;

  @BeforeClass
  public static void startServer() {
    server = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(9324).start();
    // Blocks until the REST server accepts requests, so the first createQueue cannot fail against
    // a server that is still starting.
    server.waitUntilStarted();
    sqs = SqsAsyncClient.builder().region(Region.US_EAST_1)
        .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("x", "x")))
        .build();
  }

  @AfterClass
  public static void stopServer() {
    // The client is closed before the server stops, so no request is left in flight against a
    // stopped server.
    sqs.close();
    server.stopAndWait();
  }

  /**
   * Builds a new map on each call, so the equality check on taskConfigs compares contents, not
   * identity. A wait time of 1 second keeps each poll short.
   */
  private static Map<String, String> settings(String queueUrl) {
    Map<String, String> props = new HashMap<>();
    props.put("kafka.topic", "sqs-events");
    props.put("sqs.url", queueUrl);
    props.put("sqs.region", "us-east-1");
    props.put("aws.access.key.id", "x");
    props.put("aws.secret.key.id", "x");
    props.put("sqs.waittime.seconds", "1");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  /**
   * join() blocks on the async call, so the returned URL is ready when the test goes on; each test
   * passes its own name, so no test sees another's messages.
   */
  private static String createQueue(String name) {
    return sqs.createQueue(r -> r.queueName(name)).join().queueUrl();
  }

  private static MessageAttributeValue attribute(String type, String text, byte[] bytes) {
    // binaryValue is left null for text attributes, so each attribute carries only the value its
    // type uses.
    return MessageAttributeValue.builder().dataType(type).stringValue(text)
        .binaryValue(bytes == null ? null : SdkBytes.fromByteArray(bytes)).build();
  }

  @Test
  public void pollsMessagesAsRecordsAndDeletesThemOnCommit() throws Exception {
    String url = createQueue("task");
    // Only the body "one" is sent with attributes, so the header checks below expect three headers
    // on it and none on the others.
    Map<String, MessageAttributeValue> attributes = Map.of(
        "color", attribute("String", "red", null),
        "count", attribute("Number.int", "3", null),
        "blob", attribute("Binary", null, "xy".getBytes(StandardCharsets.UTF_8)));
    Map<String, String> ids = new HashMap<>();
    // Bodies are distinct, so the body can serve as the key that maps each received record back to
    // the message ID returned by sendMessage.
    for (String body : List.of("one", "two", "three")) {
      ids.put(body, sqs.sendMessage(r -> r.queueUrl(url).messageBody(body)
          .messageAttributes("one".equals(body) ? attributes : Map.of())).join().messageId());
    }

    // start() parses the settings into config before the licence check refuses.
    SqsSourceConnector connector = new SqsSourceConnector();
    connector.config = new SqsSourceConnectorConfig(settings(url));
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    // taskConfigs(2) must hand each of the two tasks an identical copy of the connector settings.
    assertEquals(List.of(settings(url), settings(url)), taskConfigs);

    SqsSourceTask task = new SqsSourceTask();
    // The task needs its context before start(); a mock is enough here because nothing is read
    // from it.
    task.initialize(mock(SourceTaskContext.class));
    task.start(taskConfigs.get(0));
    List<SourceRecord> records = new ArrayList<>();
    // A poll may return null or only some of the messages, so the loop runs until all three
    // records arrive or ten polls have passed.
    for (int i = 0; i < 10 && records.size() < 3; i++) {
      List<SourceRecord> polled = task.poll();
      if (polled != null) {
        records.addAll(polled);
      }
    }
    assertEquals(3, records.size());
    for (SourceRecord record : records) {
      Struct key = (Struct) record.key();
      Struct value = (Struct) record.value();
      String body = value.getString("Body");
      assertEquals("sqs-events", record.topic());
      assertEquals(url, key.getString("QueueUrl"));
      assertEquals(ids.get(body), key.getString("MessageId"));
      assertNull(key.getString("MessageGroupId"));
      // Each message has been received once, so the count carried into the value is 1.
      assertEquals(1, (int) value.getInt32("ApproximateReceiveCount"));
      assertNotNull(value.getString("SenderId"));
      assertTrue(record.timestamp() > 0);
      // The record timestamp is the message's SentTimestamp, not the time it was polled.
      assertEquals(value.getInt64("SentTimestamp"), record.timestamp());
      assertEquals(Collections.singletonMap("SqsQueueUrl", url), record.sourcePartition());
      // The receipt handle kept in the offset is what the task needs later to delete the message
      // on commit.
      assertNotNull(record.sourceOffset().get("MESSAGE_RECEIPT_HANDLE"));
      if ("one".equals(body)) {
        assertEquals(3, record.headers().size());
        assertEquals("red", record.headers().lastWithName("color").value());
        assertEquals("3", record.headers().lastWithName("count").value());
        // A Binary attribute becomes a ByteBuffer header, while String and Number attributes stay
        // text.
        assertEquals(ByteBuffer.wrap("xy".getBytes(StandardCharsets.UTF_8)),
            record.headers().lastWithName("blob").value());
      } else {
        assertTrue(record.headers().isEmpty());
      }
    }

    // Received messages stay in flight until Kafka acknowledges their records.
    assertEquals(3, inQueue(url));
    for (SourceRecord record : records) {
      // Commits each record with null metadata; that call must be enough to trigger the delete.
      task.commitRecord(record, null);
    }
    // Waits for up to 50 × 100 ms, about 5 seconds, for the deletes to take effect.
    for (int i = 0; i < 50 && inQueue(url) > 0; i++) {
      Thread.sleep(100); // the task does not wait for its deletes
    }
    assertEquals(0, inQueue(url));
    task.stop();
  }

  private static int inQueue(String url) {
    // Adds the visible and in-flight counts, so a received but undeleted message still counts. For
    // example, 0 visible plus 3 in flight gives 3.
    Map<QueueAttributeName, String> counts = sqs.getQueueAttributes(r -> r.queueUrl(url)
        .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES,
            QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES_NOT_VISIBLE)).join().attributes();
    return counts.values().stream().mapToInt(Integer::parseInt).sum();
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    // A fresh connector with valid settings must still throw from start(), and the message must
    // mention the licence.
    ConnectException e = assertThrows(ConnectException.class,
        () -> new SqsSourceConnector().start(settings(createQueue("licensed"))));
    assertTrue(e.getMessage(), e.getMessage().contains("license"));
  }

  @Test
  public void validationProbesTheQueue() {
    String url = createQueue("validated");
    SqsSourceConnector connector = new SqsSourceConnector();
    // An existing queue gives no errors; a URL for a queue that does not exist gives exactly one
    // error, on sqs.url.
    assertEquals(Map.of(), errors(connector.validate(settings(url))));
    assertEquals(Map.of("sqs.url", List.of(SqsSourceConfigValidation.QUEUE_DOES_NOT_EXIST_MESSAGE)),
        errors(connector.validate(settings(url + "-missing"))));
  }

  private static Map<String, List<String>> errors(Config config) {
    // Keeps only the settings that carry errors, keyed by name. toMap would throw on a repeated
    // name, but config value names are unique.
    return config.configValues().stream().filter(v -> !v.errorMessages().isEmpty())
        .collect(Collectors.toMap(v -> v.name(), v -> v.errorMessages()));
  }
}
