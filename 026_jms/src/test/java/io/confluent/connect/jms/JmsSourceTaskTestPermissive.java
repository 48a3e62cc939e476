/*
 * Exercises JmsSourceTask end to end against a mocked JMS connection obtained through a JNDI
 * factory named in the settings. Each test gets a freshly started task from setup, then polls,
 * commits each record, commits the task and stops it; the second test also commits again after
 * stop.
 */
package io.confluent.connect.jms;

import com.fasterxml.jackson.databind.SerializationFeature;

import io.confluent.connect.jms.core.source.JmsSourceRecord;
import io.confluent.connect.jms.core.source.JsonDestination;
import io.confluent.connect.jms.core.source.JsonMessage;
import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.kafka.connect.source.SourceRecord;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.Mockito;

public class JmsSourceTaskTestPermissive {

  JmsSourceTask task;

  /**
   * Runs once before all tests so the shared mapper can serialize JMS messages and destinations.
   */
  @BeforeClass
  public static void setupJacksonModules() {
    ObjectMapperFactory.INSTANCE.configure(SerializationFeature.INDENT_OUTPUT, true);
    ObjectMapperFactory.INSTANCE.registerModules(
        new JsonMessage.Module(),
        new JsonDestination.Module()
    );
  }

  @Before
  public void setup() {
    task = new JmsSourceTask();
    Map<String, String> settings = new HashMap<>();
    settings.put("kafka.topic", "foo");
    settings.put("jms.destination.name", "foo");
    // Points JNDI lookups at the permissive mock factory below.
    settings.put("java.naming.factory.initial", MockConnectionInitialContextFactoryPermissive.class.getName());
    settings.put("java.naming.provider.url", "tcp://localhost");
    settings.put("confluent.topic.bootstrap.servers", "localhost:123");
    settings.put("max.pending.messages", "5");
    settings.put("batch.size", "3");
    task.start(settings);
  }

  @Test
  public void poll() throws InterruptedException, JMSException {
    List<SourceRecord> records = task.poll();
    Assert.assertNotNull(records);
    // The mock yields exactly one message on this first poll.
    Assert.assertEquals(1L, records.size());
    JmsSourceRecord record0 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record0);
    // Committing a record must acknowledge its JMS message; record0.message has to be a Mockito
    // mock for this verify to work.
    Mockito.verify(record0.message, Mockito.atLeastOnce()).acknowledge();
    task.commit();
    task.stop();
  }

  @Test
  public void commitAfterClose() throws InterruptedException, JMSException {
    List<SourceRecord> records = task.poll();
    Assert.assertNotNull(records);
    Assert.assertFalse(records.isEmpty());
    for (SourceRecord record : records) {
      task.commitRecord(record);
    }
    task.commit();
    task.stop();
    // Passes only if committing after stop throws nothing.
    task.commit();
  }
}
