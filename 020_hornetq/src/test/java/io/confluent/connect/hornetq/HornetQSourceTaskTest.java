/*
 * Runs the HornetQ source task and connector against one broker that a class rule shares across
 * all tests, with settings pointing at that broker's port.
 */
package io.confluent.connect.hornetq;

import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The HornetQ source task against a real HornetQ server.
 */
public class HornetQSourceTaskTest {

  @ClassRule
  public static final HornetQTestBroker BROKER = new HornetQTestBroker();

  private static Map<String, String> settings(String queue) {
    // The broker helper supplies the base settings for the queue; only the host is replaced with
    // the running broker's address.
    Map<String, String> settings = HornetQTestBroker.settings(queue);
    settings.put("hornetq.host", BROKER.hostAndPort());
    return settings;
  }

  @Test
  public void queueMessagesBecomeRecordsAcknowledgedOnCommit() throws Exception {
    BROKER.createQueue("hq-orders");
    BROKER.assertTaskReadsAndAcknowledges(new HornetQSourceTask(), settings("hq-orders"));
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    HornetQTestBroker.assertStartRefusesLicence(new HornetQSourceConnector(), settings("hq-orders"));
  }

  @Test
  public void wrongDestinationTypeFailsStart() {
    HornetQTestBroker.assertRejectsDestinationType(new HornetQSourceTask(), settings("hq-orders"));
  }
}
