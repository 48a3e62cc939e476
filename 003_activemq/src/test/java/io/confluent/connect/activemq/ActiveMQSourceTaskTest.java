/*
 * Drives an ActiveMQ source task against a mock JMS connection factory to check batching and
 * acknowledgement. The batch size is 3 and at most 5 messages may be pending, so polls return 3
 * records, then 2, and the cycle repeats. Only committing the record that completes each window of
 * 5 acknowledges its message. A second test checks that commit still works after stop. Each test
 * gets a freshly started task from setup, while the Jackson modules are registered once for the
 * whole class.
 */
package io.confluent.connect.activemq;

import com.fasterxml.jackson.databind.SerializationFeature;

import io.confluent.connect.jms.core.source.JmsSourceRecord;
import io.confluent.connect.jms.core.source.JsonDestination;
import io.confluent.connect.jms.core.source.JsonMessage;
import io.confluent.connect.jms.core.source.MockConnectionFactory;
import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.kafka.connect.source.SourceRecord;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class ActiveMQSourceTaskTest {

  ActiveMQSourceTask task;

  @BeforeClass
  public static void setupJacksonModules() {
    // Runs once per class on the shared mapper. It registers Jackson modules for the JMS message
    // and destination JSON types, and INDENT_OUTPUT makes the output multi-line.
    ObjectMapperFactory.INSTANCE.configure(SerializationFeature.INDENT_OUTPUT, true);
    ObjectMapperFactory.INSTANCE.registerModules(
        new JsonMessage.Module(),
        new JsonDestination.Module()
    );
  }

  @Before
  public void setup() {
    // The anonymous subclass returns a MockConnectionFactory, so the polled messages come from the
    // mock and can be checked with Mockito.verify.
    task = new ActiveMQSourceTask() {
      protected ConnectionFactory connectionFactory() {
        return new MockConnectionFactory();
      }
    };
    Map<String, String> settings = new HashMap<>();
    settings.put("kafka.topic", "foo");
    settings.put("jms.destination.name", "foo");
    settings.put("activemq.url", "tcp://localhost:61616");
    settings.put("confluent.topic.bootstrap.servers", "localhost:123");
    // With 5 pending messages allowed and batches of 3, the second poll is cut to 5 - 3 = 2
    // records, which is what the assertions below expect.
    settings.put("max.pending.messages", "5");
    settings.put("batch.size", "3");
    task.start(settings);
  }

  @Test
  public void poll() throws InterruptedException, JMSException {
    // First poll returns a full batch of 3
    List<SourceRecord> records = task.poll();
    Assert.assertNotNull(records);
    Assert.assertEquals(3, records.size());
    JmsSourceRecord record1 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record1);
    // Committing a record before the pending limit is reached must not acknowledge its JMS
    // message.
    Mockito.verify(record1.message, Mockito.never()).acknowledge();
    JmsSourceRecord record2 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record2);
    Mockito.verify(record2.message, Mockito.never()).acknowledge();
    JmsSourceRecord record3 = (JmsSourceRecord) records.get(2);
    task.commitRecord(record3);
    Mockito.verify(record3.message, Mockito.never()).acknowledge();
    // commit() between polls is expected to free the window, since the third poll again returns a
    // full 3.
    task.commit();

    // Second poll returns 2, and the last record gets acknowledged
    records = task.poll();
    Assert.assertNotNull(records);
    Assert.assertEquals(2, records.size());
    JmsSourceRecord record4 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record4);
    Mockito.verify(record4.message, Mockito.never()).acknowledge();
    JmsSourceRecord record5 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record5);
    // Record 5 fills the window of 5 pending messages, so its commit is the one expected to
    // acknowledge.
    Mockito.verify(record5.message, Mockito.atLeastOnce()).acknowledge();
    task.commit();

    // Third poll returns a full batch of 3
    records = task.poll();
    Assert.assertNotNull(records);
    Assert.assertEquals(3, records.size());
    JmsSourceRecord record6 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record6);
    Mockito.verify(record6.message, Mockito.never()).acknowledge();
    JmsSourceRecord record7 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record7);
    Mockito.verify(record7.message, Mockito.never()).acknowledge();
    JmsSourceRecord record8 = (JmsSourceRecord) records.get(2);
    task.commitRecord(record8);
    Mockito.verify(record8.message, Mockito.never()).acknowledge();
    task.commit();

    // 4th poll returns 2, and the last record gets acknowledged
    records = task.poll();
    Assert.assertNotNull(records);
    Assert.assertEquals(2, records.size());
    JmsSourceRecord record9 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record9);
    Mockito.verify(record9.message, Mockito.never()).acknowledge();
    JmsSourceRecord record10 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record10);
    Mockito.verify(record10.message, Mockito.atLeastOnce()).acknowledge();
    task.commit();

    task.stop();
  }

  @Test
  public void commitAfterClose() throws InterruptedException, JMSException {
    List<SourceRecord> records = task.poll();
    Assert.assertNotNull(records);
    Assert.assertFalse(records.isEmpty());
    // Every polled record is committed and then commit() runs before stop, so the final commit
    // follows a complete cycle.
    for (SourceRecord record : records) {
      task.commitRecord(record);
    }
    task.commit();
    task.stop();
    // Calling commit after the task is stopped must not fail
    task.commit();
  }
}
