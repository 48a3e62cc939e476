/*
 * Checks the generic JMS source task and connector against an ActiveMQ broker that the class rule
 * runs for the whole class. ActiveMQ's JNDI context factory is used to find the connection
 * factory.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.ActiveMQTestBroker;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The generic JMS source task against a real broker: ActiveMQ, found through its JNDI initial
 * context factory.
 */
public class JmsSourceTaskBrokerTest {

  @ClassRule
  public static final ActiveMQTestBroker BROKER = new ActiveMQTestBroker();

  private static Map<String, String> settings(String queue) {
    Map<String, String> settings = ActiveMQTestBroker.settings(queue);
    // Sets the standard JNDI keys to point at the rule's broker; connection.factory.name is left
    // at its default.
    settings.put("java.naming.factory.initial",
        "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
    settings.put("java.naming.provider.url", BROKER.url());
    return settings;
  }

  @Test
  public void queueMessagesBecomeRecordsAcknowledgedOnCommit() throws Exception {
    BROKER.assertTaskReadsAndAcknowledges(new JmsSourceTask(), settings("jndi-orders"));
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ActiveMQTestBroker.assertStartRefusesLicence(new JmsSourceConnector(), settings("jndi-orders"));
  }

  @Test
  public void wrongDestinationTypeFailsStart() {
    ActiveMQTestBroker.assertRejectsDestinationType(new JmsSourceTask(), settings("jndi-orders"));
  }
}
