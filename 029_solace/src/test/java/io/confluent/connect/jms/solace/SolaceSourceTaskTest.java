/*
 * Tests the Solace JMS source without a Solace broker. One test swaps the task's connection
 * factory for an ActiveMQ one on the class-rule broker and checks reading, acknowledging and the
 * produced metric. Another builds the Solace factory from the JNDI settings and checks its host
 * and credentials, and the last checks the licence refusal.
 */
package io.confluent.connect.jms.solace;

import static org.junit.Assert.assertEquals;

import com.solacesystems.jms.SolConnectionFactory;

import io.confluent.connect.jms.core.source.ActiveMQTestBroker;

import java.util.Map;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * No Solace broker can be had here: the task's message handling runs against an ActiveMQ broker
 * through its connection-factory seam, and the Solace factory it builds is checked on its own.
 */
public class SolaceSourceTaskTest {

  @ClassRule
  public static final ActiveMQTestBroker BROKER = new ActiveMQTestBroker();

  @AfterClass
  public static void stopMetrics() {
    // SolaceMetrics.INSTANCE is one process-wide object, stopped once after all tests in the
    // class.
    SolaceMetrics.INSTANCE.stop();
  }

  private static Map<String, String> settings(String queue) {
    Map<String, String> settings = ActiveMQTestBroker.settings(queue);
    // The provider URL, principal and credentials are what the Solace factory is built from; the
    // read test bypasses them through its own connectionFactory.
    settings.put("java.naming.factory.initial",
        "com.solacesystems.jndi.SolJNDIInitialContextFactory");
    settings.put("java.naming.provider.url", "tcp://127.0.0.1:55555");
    settings.put("java.naming.security.principal", "reader");
    settings.put("java.naming.security.credentials", "secret");
    return settings;
  }

  @Test
  public void queueMessagesBecomeRecordsAcknowledgedOnCommit() throws Exception {
    SolaceSourceTask task = new SolaceSourceTask() {
      @Override
      protected ConnectionFactory connectionFactory() {
        return new ActiveMQConnectionFactory(BROKER.url());
      }
    };
    BROKER.assertTaskReadsAndAcknowledges(task, settings("solace-orders"));
    // The singleton's produced counter must read 2 after the helper's run.
    assertEquals(2, SolaceMetrics.INSTANCE.getTaskProduced().getCount());
  }

  @Test
  public void factoryConnectsToTheProviderUrlWithTheCredentials() {
    SolaceSourceTask task = new SolaceSourceTask();
    // start must come first so that connectionFactory has parsed settings to read.
    task.start(settings("solace-orders"));
    try {
      SolConnectionFactory factory = (SolConnectionFactory) task.connectionFactory();
      // The JNDI provider URL becomes the factory's host, and the security principal and
      // credentials become its username and password.
      assertEquals("tcp://127.0.0.1:55555", factory.getHost());
      assertEquals("reader", factory.getUsername());
      assertEquals("secret", factory.getPassword());
    } finally {
      // The task is stopped even when an assertion fails.
      task.stop();
    }
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ActiveMQTestBroker.assertStartRefusesLicence(new SolaceSourceConnector(),
        settings("solace-orders"));
  }
}
