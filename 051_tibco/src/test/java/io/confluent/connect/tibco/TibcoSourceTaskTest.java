/*
 * Runs the TIBCO source task and connector against one ActiveMQ broker started by the class rule.
 * Each test passes the broker's shared settings for queue ems-orders, with tibco.url pointed at
 * that broker, and leaves the checks to ActiveMQTestBroker's helpers.
 */
package io.confluent.connect.tibco;

import io.confluent.connect.jms.core.source.ActiveMQTestBroker;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The TIBCO EMS source task through the EMS client stand-in, against an ActiveMQ broker.
 */
public class TibcoSourceTaskTest {

  /**
   * A class rule, so the one broker serves all three tests.
   */
  @ClassRule
  public static final ActiveMQTestBroker BROKER = new ActiveMQTestBroker();

  private static Map<String, String> settings(String queue) {
    Map<String, String> settings = ActiveMQTestBroker.settings(queue);
    settings.put("tibco.url", BROKER.url());
    return settings;
  }

  @Test
  public void queueMessagesBecomeRecordsAcknowledgedOnCommit() throws Exception {
    BROKER.assertTaskReadsAndAcknowledges(new TibcoSourceTask(), settings("ems-orders"));
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    ActiveMQTestBroker.assertStartRefusesLicence(new TibcoSourceConnector(), settings("ems-orders"));
  }

  @Test
  public void wrongDestinationTypeFailsStart() {
    ActiveMQTestBroker.assertRejectsDestinationType(new TibcoSourceTask(), settings("ems-orders"));
  }
}
