/*
 * Tests the MQTT source and sink tasks and connectors against a local broker. startBroker picks a
 * free port, starts Moquette once for the class and records its URI, which settings() and client()
 * use; stopBroker shuts it down after all tests. The source test publishes messages, gathers them
 * through the poll helper, commits them and checks that acknowledging them releases a message the
 * broker held back. The other tests cover sink publishing and value types, validation against a
 * live and a closed port, and license refusal.
 */
package io.confluent.connect.mqtt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigValue;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.source.SourceRecord;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the MQTT tasks as Connect drives them against a Moquette broker started in this JVM on
 * 127.0.0.1 (a free port).
 */
public class MqttTaskTest {

  private static Server broker;
  private static String uri;

  @BeforeClass
  public static void startBroker() throws Exception {
    int port;
    // Opening and closing a socket on port 0 borrows a free port number from the OS for the broker
    // to use.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Properties props = new Properties();
    props.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
    props.setProperty(IConfig.PORT_PROPERTY_NAME, Integer.toString(port));
    // Anonymous access, no persistence, telemetry off and no websocket listener, so the broker
    // needs no credentials or files and keeps no state after stopServer.
    props.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
    props.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
    props.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
    props.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
    broker = new Server();
    broker.startServer(new MemoryConfig(props));
    uri = "tcp://127.0.0.1:" + port;
  }

  @AfterClass
  public static void stopBroker() {
    broker.stopServer();
  }

  private static Map<String, String> settings() {
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "mqtt-test");
    settings.put("mqtt.server.uri", uri);
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return settings;
  }

  private static MqttClient client() throws Exception {
    // Each call uses a fresh client id and in-memory persistence, so publisher and subscriber
    // clients never share an id or write session files.
    MqttClient client = new MqttClient(uri, MqttClient.generateClientId(), new MemoryPersistence());
    client.connect();
    return client;
  }

  @Test
  public void sourceTaskTurnsMessagesIntoRecordsAndAcksThemOnCommit() throws Exception {
    Map<String, String> settings = settings();
    settings.put("mqtt.topics", "sensors/#");
    settings.put("mqtt.qos", "1");
    settings.put("kafka.topic", "readings");
    MqttSourceTask task = new MqttSourceTask();
    task.start(settings);
    MqttClient publisher = client();
    try {
      // Not matched by sensors/#, so it must never appear as a record.
      publisher.publish("other", "ignored".getBytes(StandardCharsets.UTF_8), 1, false);
      // QoS 0 messages are not acknowledged, so this one does not count toward the broker's
      // in-flight limit.
      publisher.publish("sensors/a", "zero".getBytes(StandardCharsets.UTF_8), 0, false);
      // Moquette keeps at most 10 unacknowledged QoS 1 messages in flight to a subscriber: the
      // eleventh is delivered only once the task has acknowledged earlier ones.
      for (int i = 1; i <= 11; i++) {
        // Keys run from sensors/bb to sensors/bl ('a' + 1 to 'a' + 11). After sorting, the QoS 0
        // record sensors/a comes first and sensors/bb second, and the eleventh, sensors/bl with
        // payload one-11, is the message held back.
        publisher.publish("sensors/b" + (char) ('a' + i), ("one-" + i).getBytes(StandardCharsets.UTF_8), 1, false);
      }

      // One QoS 0 record plus ten in-flight QoS 1 records make the 11 expected here.
      List<SourceRecord> records = poll(task, 11, 10_000);
      assertEquals(11, records.size());
      // A short second wait shows that nothing more arrives until records are committed.
      assertEquals(0, poll(task, 1, 500).size());
      SourceRecord qos0 = records.get(0);
      SourceRecord qos1 = records.get(1);
      assertEquals("readings", qos0.topic());
      assertEquals("sensors/a", qos0.key());
      assertArrayEquals("zero".getBytes(StandardCharsets.UTF_8), (byte[]) qos0.value());
      assertEquals(0, qos0.headers().lastWithName("mqtt.qos").value());
      assertEquals("sensors/bb", qos1.key());
      assertEquals(1, qos1.headers().lastWithName("mqtt.qos").value());

      for (SourceRecord record : records) {
        // Committing acknowledges the QoS 1 messages, which frees the in-flight window so the
        // held-back eleventh message is delivered.
        task.commitRecord(record, null);
      }
      List<SourceRecord> rest = poll(task, 1, 10_000);
      assertEquals(1, rest.size());
      assertEquals("one-11", new String((byte[]) rest.get(0).value(), StandardCharsets.UTF_8));

      // A record without the mqtt.message.id header cannot be acknowledged, and commitRecord
      // throws ConnectException for it.
      SourceRecord withoutId = new SourceRecord(null, null, "readings", Schema.BYTES_SCHEMA, new byte[0]);
      assertThrows(ConnectException.class, () -> task.commitRecord(withoutId, null));
    } finally {
      publisher.disconnect();
      publisher.close();
      task.stop();
    }
  }

  private static List<SourceRecord> poll(MqttSourceTask task, int expected, long waitMs) {
    List<SourceRecord> records = new ArrayList<>();
    long deadline = System.currentTimeMillis() + waitMs;
    while (records.size() < expected && System.currentTimeMillis() < deadline) {
      List<SourceRecord> batch = task.poll();
      if (batch != null) {
        records.addAll(batch);
      }
    }
    // Sorting by key makes the index-based checks independent of the order in which polls returned
    // records.
    records.sort((a, b) -> ((String) a.key()).compareTo((String) b.key()));
    return records;
  }

  @Test
  public void sinkTaskPublishesValuesToTheTopicNamedLikeTheKafkaTopic() throws Exception {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    MqttClient subscriber = client();
    // The callback records topic=payload and appends a marker for retained messages, so an
    // unexpected retain flag would fail the equality check.
    subscriber.subscribe("orders", 1, (topic, message) ->
        received.add(topic + "=" + new String(message.getPayload(), StandardCharsets.UTF_8)
            + (message.isRetained() ? " retained" : "")));
    Map<String, String> settings = settings();
    settings.put("topics", "orders");
    settings.put("mqtt.qos", "1");
    settings.put("mqtt.retained.enabled", "false");
    MqttSinkTask task = new MqttSinkTask();
    task.start(settings);
    try {
      // The null-value record publishes nothing, so only first, second and third arrive. String
      // and byte values, with or without a schema, are all sent as their bytes.
      task.put(List.of(
          new SinkRecord("orders", 0, null, null, Schema.STRING_SCHEMA, "first", 0),
          new SinkRecord("orders", 0, null, null, null, null, 1),
          new SinkRecord("orders", 0, null, null, Schema.BYTES_SCHEMA,
              "second".getBytes(StandardCharsets.UTF_8), 2),
          new SinkRecord("orders", 0, null, null, null, "third", 3)));
      List<String> messages = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
        messages.add(received.poll(5, TimeUnit.SECONDS));
      }
      assertEquals(List.of("orders=first", "orders=second", "orders=third"), messages);

      // Integer and Long values, with or without a schema, are rejected with
      // UnsupportedOperationException.
      assertThrows(UnsupportedOperationException.class, () -> task.put(List.of(
          new SinkRecord("orders", 0, null, null, Schema.INT32_SCHEMA, 42, 4))));
      assertThrows(UnsupportedOperationException.class, () -> task.put(List.of(
          new SinkRecord("orders", 0, null, null, null, 42L, 5))));
    } finally {
      task.stop();
      subscriber.disconnect();
      subscriber.close();
    }
  }

  @Test
  public void validationProbesTheBroker() throws Exception {
    Map<String, String> settings = settings();
    settings.put("mqtt.topics", "sensors/#");
    // With a reachable broker, no setting reports an error.
    assertEquals(List.of(), errors(new MqttSourceConnector().validate(settings)));

    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      // The port is freed at once, so a connection attempt to it is refused.
      closedPort = socket.getLocalPort();
    }
    settings.put("mqtt.server.uri", "tcp://127.0.0.1:" + closedPort);
    // The two-second connect timeout keeps the failing probe short. Only mqtt.server.uri is
    // reported, here by the sink connector's validate.
    settings.put("mqtt.connect.timeout.seconds", "2");
    assertEquals(List.of("mqtt.server.uri"), errors(new MqttSinkConnector().validate(settings)));
  }

  private static List<String> errors(Config config) {
    List<String> names = new ArrayList<>();
    for (ConfigValue value : config.configValues()) {
      // Lists, by name and in config order, only the settings that carry at least one error
      // message.
      if (!value.errorMessages().isEmpty()) {
        names.add(value.name());
      }
    }
    return names;
  }

  @Test
  public void connectorsRefuseToStartWithoutLicence() {
    Map<String, String> settings = settings();
    // mqtt.topics, and topics for the sink, let each start get past config parsing and fail only
    // on the license.
    settings.put("mqtt.topics", "sensors/#");
    ConnectException source = assertThrows(ConnectException.class,
        () -> new MqttSourceConnector().start(settings));
    assertTrue(source.getMessage(), source.getMessage().contains("license"));
    settings.put("topics", "orders");
    ConnectException sink = assertThrows(ConnectException.class,
        () -> new MqttSinkConnector().start(settings));
    assertTrue(sink.getMessage(), sink.getMessage().contains("license"));
  }
}
