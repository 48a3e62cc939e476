/*
 * Exercises the ActiveMQ source task and connector against one running broker. Each test builds
 * settings for a queue and hands them, with a fresh task or connector, to a static or instance
 * assertion of ActiveMQTestBroker.
 */
package io.confluent.connect.activemq;

import io.confluent.connect.jms.core.source.ActiveMQTestBroker;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The ActiveMQ source task against a real ActiveMQ broker.
 */
public class ActiveMQSourceTaskBrokerTest {

  /**
   * As a class rule, the broker is set up once around the whole class, so every test shares it and
   * its queues.
   */
  @ClassRule
  public static final ActiveMQTestBroker BROKER = new ActiveMQTestBroker();

  /**
   * Starts from the helper's settings for the queue and points them at this broker's URL. The put
   * requires the helper to return a mutable map.
   */
  private static Map<String, String> settings(String queue) {
    Map<String, String> settings = ActiveMQTestBroker.settings(queue);
    settings.put("activemq.url", BROKER.url());
    return settings;
  }

  @Test
  public void queueMessagesBecomeRecordsAcknowledgedOnCommit() throws Exception {
    // A fresh task per test, so no consumer or uncommitted message carries over between tests.
    BROKER.assertTaskReadsAndAcknowledges(new ActiveMQSourceTask(), settings("activemq-orders"));
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ActiveMQTestBroker.assertStartRefusesLicence(new ActiveMQSourceConnector(),
        settings("activemq-orders"));
  }

  @Test
  public void wrongDestinationTypeFailsStart() {
    ActiveMQTestBroker.assertRejectsDestinationType(new ActiveMQSourceTask(),
        settings("activemq-orders"));
  }
}
