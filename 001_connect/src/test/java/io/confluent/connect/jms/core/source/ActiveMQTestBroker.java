/*
 * Runs an ActiveMQ broker inside the test JVM for the shared JMS source task checks, and reads
 * each queue's depth straight from the broker.
 */
package io.confluent.connect.jms.core.source;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * An ActiveMQ broker in the test JVM on 127.0.0.1 (ephemeral port, nothing stored).
 */
public class ActiveMQTestBroker extends JmsSourceTestBroker {

  private BrokerService broker;
  private String url;

  @Override
  protected void before() throws Exception {
    broker = new BrokerService();
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.setAdvisorySupport(false);
    // Port 0 lets the operating system choose a free port, so the real address is known only after
    // start.
    broker.addConnector("tcp://127.0.0.1:0");
    broker.start();
    broker.waitUntilStarted();
    // This is read after waitUntilStarted, so it holds the bound port, and connectionFactory
    // depends on it being set.
    url = broker.getTransportConnectors().get(0).getPublishableConnectString();
  }

  @Override
  protected void after() {
    try {
      broker.stop();
      broker.waitUntilStopped();
    } catch (Exception e) {
      // after cannot throw checked exceptions, so a failure to stop is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  public String url() {
    return url;
  }

  @Override
  protected ConnectionFactory connectionFactory() {
    return new ActiveMQConnectionFactory(url);
  }

  @Override
  public long unacknowledged(String queue) throws Exception {
    Destination destination = broker.getDestination(new ActiveMQQueue(queue));
    // A queue that was never created has held no messages, so it counts as zero.
    return destination == null ? 0 : destination.getDestinationStatistics().getMessages().getCount();
  }
}
