/*
 * Base for JUnit rules that start a JMS broker and drive a source task against it. A subclass
 * supplies a producer connection factory and a count of the messages the broker still holds. The
 * shared check sends messages with the test's own producer, runs the task through start, poll,
 * commitRecord and stop, and compares the records and the broker's count before and after commit.
 * The settings helper gives the configuration these checks start from.
 */
package io.confluent.connect.jms.core.source;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.junit.rules.ExternalResource;

/**
 * A JMS broker that a test starts in its own JVM on 127.0.0.1, and the job check that the JMS
 * source task tests share: messages sent to a queue come out of the task as records, and the
 * broker drops them once their records are committed.
 */
public abstract class JmsSourceTestBroker extends ExternalResource {

  /**
   * A factory for the test's own producer connections to the broker.
   */
  protected abstract ConnectionFactory connectionFactory();

  /**
   * Messages the broker still holds for the queue: sent and not yet acknowledged.
   */
  public abstract long unacknowledged(String queue) throws Exception;

  /**
   * The settings every JMS source needs, reading the queue into the topic "jms-records".
   */
  public static Map<String, String> settings(String queue) {
    // Each call returns a new mutable map, so tests may change entries, as
    // assertRejectsDestinationType does.
    Map<String, String> settings = new HashMap<>();
    settings.put("name", "jms-source");
    settings.put("task.jms.id", "0");
    settings.put("kafka.topic", "jms-records");
    settings.put("jms.destination.name", queue);
    settings.put("jms.destination.type", "queue");
    settings.put("confluent.topic.bootstrap.servers", "127.0.0.1:9");
    return settings;
  }

  /**
   * Sends a text message with two properties and a bytes message; returns their message ids.
   */
  public List<String> sendTextAndBytes(String queue) throws JMSException {
    // The connection only produces, so it is never started, and it is closed in finally even when
    // a send fails.
    Connection connection = connectionFactory().createConnection();
    try {
      // The session is non-transacted, so each send reaches the broker on its own, before any task
      // starts.
      Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      MessageProducer producer = session.createProducer(session.createQueue(queue));
      TextMessage text = session.createTextMessage("hello");
      text.setStringProperty("color", "blue");
      text.setIntProperty("count", 3);
      producer.send(text);
      BytesMessage bytes = session.createBytesMessage();
      bytes.writeBytes("raw".getBytes(StandardCharsets.UTF_8));
      producer.send(bytes);
      List<String> ids = new ArrayList<>();
      // The provider assigns message ids during send, so they are read only afterwards.
      ids.add(text.getJMSMessageID());
      ids.add(bytes.getJMSMessageID());
      return ids;
    } finally {
      connection.close();
    }
  }

  /**
   * Runs the task as Connect does (start, poll, commitRecord, stop) over a text and a bytes
   * message and checks the records' keys and values and that the messages are acknowledged only
   * once their records are committed.
   */
  public void assertTaskReadsAndAcknowledges(SourceTask task, Map<String, String> settings)
      throws Exception {
    String queue = settings.get("jms.destination.name");
    // Messages are sent before the task starts, so both are already waiting when polling begins.
    List<String> ids = sendTextAndBytes(queue);
    task.start(settings);
    try {
      List<SourceRecord> records = new ArrayList<>();
      // One deadline covers both this polling loop and the wait for acknowledgements below, ten
      // seconds in total.
      long deadline = System.currentTimeMillis() + 10_000;
      while (records.size() < 2 && System.currentTimeMillis() < deadline) {
        // poll may return null when nothing is ready, so the loop keeps going until two records
        // arrive or time runs out.
        List<SourceRecord> polled = task.poll();
        if (polled != null) {
          records.addAll(polled);
        }
      }
      assertEquals(2, records.size());
      // Both messages are still held after polling, because the task must not acknowledge a
      // message before its record is committed.
      assertEquals(2, unacknowledged(queue));

      SourceRecord first = records.get(0);
      assertEquals("jms-records", first.topic());
      // Records come out in send order, so the first carries the text message's id in both its key
      // and its value.
      assertEquals(ids.get(0), ((Struct) first.key()).get("messageID"));
      Struct text = (Struct) first.value();
      assertEquals(ids.get(0), text.get("messageID"));
      assertEquals("text", text.get("messageType"));
      assertEquals("hello", text.get("text"));
      // Each property is a struct that holds the value in a field named for its type: "string" for
      // color and "integer" for count.
      assertEquals("blue", ((Struct) text.getMap("properties").get("color")).get("string"));
      assertEquals(3, ((Struct) text.getMap("properties").get("count")).get("integer"));
      assertEquals("queue", text.getStruct("destination").get("destinationType"));
      assertEquals(queue, text.getStruct("destination").get("name"));

      SourceRecord second = records.get(1);
      assertEquals(ids.get(1), ((Struct) second.key()).get("messageID"));
      Struct bytes = (Struct) second.value();
      assertEquals("bytes", bytes.get("messageType"));
      assertArrayEquals("raw".getBytes(StandardCharsets.UTF_8), (byte[]) bytes.get("bytes"));

      for (SourceRecord record : records) {
        // Null metadata is passed because nothing writes these records to Kafka here.
        task.commitRecord(record, null);
      }
      // The client sends acknowledgements asynchronously.
      while (unacknowledged(queue) > 0 && System.currentTimeMillis() < deadline) {
        Thread.sleep(20);
      }
      assertEquals(0, unacknowledged(queue));
    } finally {
      // The task is stopped even when an assertion above fails.
      task.stop();
    }
  }

  /**
   * Under this build the licence check refuses: the connector validates its settings and then
   * stops with the licence error.
   */
  public static void assertStartRefusesLicence(SourceConnector connector,
      Map<String, String> settings) {
    ConnectException e = assertThrows(ConnectException.class, () -> connector.start(settings));
    assertEquals("Error validating license", e.getMessage());
  }

  /**
   * A destination type other than queue or topic stops the task at start.
   */
  public static void assertRejectsDestinationType(SourceTask task, Map<String, String> settings) {
    // Changes the caller's map in place.
    settings.put("jms.destination.type", "exchange");
    assertThrows(ConfigException.class, () -> task.start(settings));
  }
}
