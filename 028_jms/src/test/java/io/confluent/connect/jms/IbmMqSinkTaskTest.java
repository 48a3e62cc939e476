/*
 * Exercises the IBM MQ sink without a queue manager. An ActiveMQ broker in this JVM receives what
 * the task sends, because the task subclass swaps the MQ connection factory for an ActiveMQ one
 * while keeping the MQ factory for inspection. The first test runs the connector, task start, put
 * and preCommit, then reads the queue back to check bodies, correlation IDs and Kafka properties.
 * The second builds the MQ factory and destination straight from a config to check transport, TLS
 * and body-style settings.
 */
package io.confluent.connect.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ibm.mq.jms.MQDestination;
import com.ibm.mq.jms.MQQueue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * No IBM MQ queue manager can run here: the task's own message building and sending runs against
 * an ActiveMQ broker started in this JVM on 127.0.0.1, handed in through the connection-factory
 * seam of JmsConnection, while the MQ settings are checked on the MQConnectionFactory that
 * IbmMqConnection builds from the same config.
 */
public class IbmMqSinkTaskTest {

  private static BrokerService broker;
  private static String brokerUrl;

  @BeforeClass
  public static void startBroker() throws Exception {
    broker = new BrokerService();
    // The broker is non-persistent and runs without JMX; all tests in the class share it.
    broker.setPersistent(false);
    broker.setUseJmx(false);
    // Port 0 lets the OS pick a free port; the real address is read back after start.
    broker.addConnector("tcp://127.0.0.1:0");
    broker.start();
    brokerUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
  }

  @AfterClass
  public static void stopBroker() throws Exception {
    broker.stop();
  }

  private static Map<String, String> settings() {
    Map<String, String> props = new HashMap<>();
    props.put("name", "mq-sink");
    props.put("topics", "orders");
    // No queue manager is contacted: host, port, queue manager and channel are only compared on
    // the MQ factory the task builds.
    props.put("mq.hostname", "127.0.0.1");
    props.put("mq.port", "1415");
    props.put("mq.queue.manager", "QM1");
    props.put("mq.channel", "DEV.APP.SVRCONN");
    // The sink's destination, which the first test reads back from the ActiveMQ broker under this
    // name.
    props.put("jms.destination.name", "DEV.QUEUE.1");
    // Key, metadata and header forwarding are all on, so the sent messages carry correlation IDs,
    // KAFKA_ properties and header properties.
    props.put("jms.forward.kafka.key", "true");
    props.put("jms.forward.kafka.metadata", "true");
    props.put("jms.forward.kafka.headers", "true");
    props.put("confluent.topic.bootstrap.servers", "127.0.0.1:9092");
    return props;
  }

  /** The task as the worker runs it, with the broker's factory in place of the MQ one. */
  static class BrokerSinkTask extends IbmMqSinkTask {
    /**
     * Set during task start, when the connection is built, and read by the test.
     */
    MQConnectionFactory mqFactory;

    @Override
    protected JmsConnection jmsConnection(IbmMqSinkConnectorConfig config) {
      return new IbmMqConnection(config) {
        @Override
        protected ConnectionFactory createConnectionFactory(JmsConnectorConfig config) {
          // super builds the real MQ factory from the config. It is kept only for inspection,
          // while the task is handed a factory for the local broker.
          mqFactory = (MQConnectionFactory) super.createConnectionFactory(config);
          return new ActiveMQConnectionFactory(brokerUrl);
        }
      };
    }
  }

  private static SinkRecord record(int partition, long offset, String key, Schema schema,
      Object value) {
    // Every record comes from topic orders with a string key schema; schema and value may both be
    // null, as for a tombstone.
    return new SinkRecord("orders", partition, Schema.STRING_SCHEMA, key, schema, value, offset);
  }

  private static String body(Message message) throws Exception {
    BytesMessage bytes = (BytesMessage) message;
    // The buffer is sized from getBodyLength so the whole body is read at once and then decoded as
    // UTF-8; a message that is not a BytesMessage fails the cast.
    byte[] data = new byte[(int) bytes.getBodyLength()];
    bytes.readBytes(data);
    return new String(data, StandardCharsets.UTF_8);
  }

  @Test
  public void sendsRecordsAsJmsMessagesAndCommitsTheirOffsets() throws Exception {
    IbmMqSinkConnector connector = new IbmMqSinkConnector();
    // start throws the licence error, yet taskConfigs below still returns two copies equal to the
    // input settings.
    ConnectException refused = assertThrows(ConnectException.class,
        () -> connector.start(settings()));
    assertEquals("Error validating license", refused.getMessage());
    List<Map<String, String>> taskConfigs = connector.taskConfigs(2);
    assertEquals(List.of(settings(), settings()), taskConfigs);

    BrokerSinkTask task = new BrokerSinkTask();
    task.initialize(mock(SinkTaskContext.class));
    // start builds the connection, which sets mqFactory through the overridden hook.
    task.start(taskConfigs.get(0));
    assertEquals("127.0.0.1", task.mqFactory.getHostName());
    assertEquals(1415, task.mqFactory.getPort());
    // Without mq.transport.type the factory uses client transport, and without TLS settings it has
    // no cipher suite.
    assertEquals(TransportType.CLIENT.mqValue(), task.mqFactory.getTransportType());
    assertEquals("QM1", task.mqFactory.getQueueManager());
    assertEquals("DEV.APP.SVRCONN", task.mqFactory.getChannel());
    assertNull(task.mqFactory.getSSLCipherSuite());

    Schema schema = SchemaBuilder.struct().name("Order")
        .field("item", Schema.STRING_SCHEMA).field("count", Schema.INT32_SCHEMA).build();
    SinkRecord withHeaders = record(0, 10, "k1", Schema.STRING_SCHEMA, "hello");
    // Headers of two types; the int header arrives at the broker as the string 2.
    withHeaders.headers().addString("trace", "abc").addInt("attempt", 2);
    SinkRecord struct = record(0, 11, "k2", schema,
        new Struct(schema).put("item", "widget").put("count", 3));
    SinkRecord tombstone = record(0, 12, "k3", null, null);
    // A second partition and no key, so its message gets no correlation ID.
    SinkRecord other = record(1, 5, null, Schema.STRING_SCHEMA, "second partition");
    task.put(List.of(withHeaders, struct, tombstone, other));
    // Redelivered before the commit: skipped, not sent twice.
    task.put(List.of(struct));

    // Each partition's committed offset is one past the last record sent: partition 0 last sent
    // 12, so 13, and partition 1 sent 5, so 6.
    Map<TopicPartition, OffsetAndMetadata> offsets = task.preCommit(Collections.emptyMap());
    assertEquals(Map.of(new TopicPartition("orders", 0), new OffsetAndMetadata(13),
        new TopicPartition("orders", 1), new OffsetAndMetadata(6)), offsets);
    // Nothing new was sent since the previous preCommit, so no partition is reported again.
    assertTrue(task.preCommit(Collections.emptyMap()).isEmpty());
    task.stop();

    // Read back with a plain ActiveMQ consumer after the task stopped; messages arrive in the
    // order put sent them.
    Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
    try {
      connection.start();
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageConsumer consumer = session.createConsumer(session.createQueue("DEV.QUEUE.1"));

      Message first = consumer.receive(5000);
      assertEquals("hello", body(first));
      // The Kafka key becomes the JMS correlation ID, and topic, partition and offset become typed
      // properties.
      assertEquals("k1", first.getJMSCorrelationID());
      assertEquals("orders", first.getStringProperty("KAFKA_TOPIC"));
      assertEquals(0, first.getIntProperty("KAFKA_PARTITION"));
      assertEquals(10L, first.getLongProperty("KAFKA_OFFSET"));
      assertEquals("abc", first.getStringProperty("trace"));
      assertEquals("2", first.getStringProperty("attempt"));

      Message second = consumer.receive(5000);
      // A Struct value is sent as its JSON form, with fields in schema order.
      assertEquals("{\"item\":\"widget\",\"count\":3}", body(second));
      assertEquals("k2", second.getJMSCorrelationID());
      assertEquals(11L, second.getLongProperty("KAFKA_OFFSET"));
      // Headers are forwarded only on the record that had them.
      assertFalse(second.propertyExists("trace"));

      Message third = consumer.receive(5000);
      // The tombstone is still sent, though not as a bytes message, and its key and offset are
      // forwarded.
      assertFalse(third instanceof BytesMessage);
      assertEquals("k3", third.getJMSCorrelationID());
      assertEquals(12L, third.getLongProperty("KAFKA_OFFSET"));

      Message fourth = consumer.receive(5000);
      assertEquals("second partition", body(fourth));
      assertNull(fourth.getJMSCorrelationID());
      assertEquals(1, fourth.getIntProperty("KAFKA_PARTITION"));

      // The redelivered struct record was skipped, so the queue holds exactly four messages.
      assertNull(consumer.receive(200));
    } finally {
      // Closing the connection also closes its session and consumer.
      connection.close();
    }
  }

  @Test
  public void appliesTlsAndBodyStyleSettingsToTheMqObjects() throws Exception {
    Map<String, String> props = settings();
    // Bindings transport and the TLS settings, plus suppressing the RFH2 header on the
    // destination.
    props.put("mq.transport.type", "bindings");
    props.put("mq.ssl.cipher.suite", "TLS_RSA_WITH_AES_128_CBC_SHA256");
    props.put("mq.ssl.peer.name", "CN=QM1");
    props.put("mq.ssl.fips.required", "true");
    props.put("mq.destination.suppress.rfh2", "true");
    IbmMqSinkConnectorConfig config = new IbmMqSinkConnectorConfig(props);
    IbmMqConnection connection = new IbmMqConnection(config);

    // Built directly from the config, with no task or connection started.
    MQConnectionFactory factory = (MQConnectionFactory) connection.createConnectionFactory(config);
    assertEquals(TransportType.BINDINGS.mqValue(), factory.getTransportType());
    assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA256", factory.getSSLCipherSuite());
    assertEquals("CN=QM1", factory.getSSLPeerName());
    assertTrue(factory.getSSLFipsRequired());
    // These settings alone set no socket factory.
    assertNull(factory.getSSLSocketFactory());

    Session session = mock(Session.class);
    // The mocked session returns a real MQQueue, so the body style set on it can be read back.
    when(session.createQueue("DEV.QUEUE.1")).thenReturn(new MQQueue("DEV.QUEUE.1"));
    MQDestination destination = (MQDestination) connection.createDestination(session, config);
    // The suppress setting shows up as the destination's message body style.
    assertEquals(1, destination.getMessageBodyStyle());
  }
}
