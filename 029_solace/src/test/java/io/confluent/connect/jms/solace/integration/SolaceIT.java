/*
 * Runs the Solace JMS source connector against a Solace broker whose host comes from the
 * dockerHostAddress system property, on port 55555. initializeConnectorProperties adds Solace
 * settings to the inherited connector properties: one task, the Solace connector class, Solace's
 * JNDI context factory, and a tcp provider URL built from the same host and port the producer
 * uses. doProduceRecords provisions a queue and fills it with messages. After all tests, the
 * shared metrics singleton is stopped.
 */
package io.confluent.connect.jms.solace.integration;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jndi.SolJNDIInitialContextFactory;

import io.confluent.common.utils.IntegrationTest;
import io.confluent.connect.jms.JmsSourceConnectorConfig;
import io.confluent.connect.jms.integration.BaseJmsSourceIT;
import io.confluent.connect.jms.solace.SolaceMetrics;
import io.confluent.connect.jms.solace.SolaceProducer;
import io.confluent.connect.jms.solace.SolaceSourceConnector;

import java.util.Map;

import javax.jms.JMSException;

import org.junit.AfterClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(IntegrationTest.class)
public class SolaceIT extends BaseJmsSourceIT {

  public void doProduceRecords(final String queueName, final int numRecords) {
    final SolaceProducer producer = new SolaceProducer();
    producer.hostname(solaceHostname()).port(solacePort())
        .username("admin")
        .password("admin");
    // The queue is provisioned before producing into it. Both checked Solace and JMS exceptions
    // are wrapped in RuntimeException, so callers need no throws clause.
    try {
      producer.provisionQueue(queueName);
      producer.produce(queueName, numRecords);
    } catch (JMSException | JCSMPException e) {
      throw new RuntimeException(e);
    }
  }

  protected String solaceHostname() {
    return System.getProperty("dockerHostAddress");
  }

  protected int solacePort() {
    return 55555;
  }

  @Override
  public JmsSourceConnectorConfig config(final Map<String, String> config) {
    return new JmsSourceConnectorConfig(config);
  }

  @Override
  protected void initializeConnectorProperties() {
    // The inherited properties are set up first, and the Solace-specific settings below are
    // applied after them.
    super.initializeConnectorProperties();

    setMaxTasks(1);
    setConnectorName("solace-source-connector");
    setConnectorClass(SolaceSourceConnector.class);
    setInitialContextFactory(SolJNDIInitialContextFactory.class.getName());

    setProviderUrl("tcp://" + solaceHostname() + ":" + solacePort());
    setSecurityPrincipal("admin");
    setSecurityCredentials("admin");

  }

  @AfterClass
  public static void afterAll() {
    // Runs once after every test in the class, and must be static for @AfterClass.
    SolaceMetrics.INSTANCE.stop();
  }

  @Test
  public void shouldProcessSmallNumberOfRecords() throws Exception {
    runConnector("producer-queue-test", 5000, 5000, "from.jms.to.kafka.small");
  }

  @Ignore
  @Test
  public void shouldProcessMediumNumberOfRecords() throws Exception {
    runConnector("producer-queue-test", 100000, 100000, "from.jms.to.kafka.medium");
  }

  @Ignore
  @Test
  public void shouldProcessLargeNumberOfRecords() throws Exception {
    runConnector("producer-queue-test", 100000, 1000000, "from.jms.to.kafka.large");
  }
}
