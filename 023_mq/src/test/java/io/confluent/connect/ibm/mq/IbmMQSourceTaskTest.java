/*
 * The tests cover four things: a task reads and acknowledges queue messages, the MQ connection
 * factory carries the configured settings, isRetriable tells connection failures apart by their MQ
 * reason code, and the connector refuses to start without a licence. The shared ActiveMQ broker
 * rule supplies the base settings and the end-to-end assertions. The settings helper adds the
 * queue-manager keys that every test needs on top of those base settings.
 */
package io.confluent.connect.ibm.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQException;
import com.ibm.mq.jms.MQConnectionFactory;

import io.confluent.connect.jms.core.source.ActiveMQTestBroker;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * No IBM MQ queue manager can be had here: the task's message handling runs against an ActiveMQ
 * broker through its connection-factory seam, and the MQ factory it builds is checked on its own.
 */
public class IbmMQSourceTaskTest {

  @ClassRule
  public static final ActiveMQTestBroker BROKER = new ActiveMQTestBroker();

  /**
   * Starts from the broker's settings for the queue and adds the host, port, queue manager and
   * channel that the MQ factory test checks one by one.
   */
  private static Map<String, String> settings(String queue) {
    Map<String, String> settings = ActiveMQTestBroker.settings(queue);
    settings.put("mq.hostname", "127.0.0.1");
    settings.put("mq.port", "1414");
    settings.put("mq.queue.manager", "QM1");
    settings.put("mq.channel", "DEV.APP.SVRCONN");
    return settings;
  }

  @Test
  public void queueMessagesBecomeRecordsAcknowledgedOnCommit() throws Exception {
    // Overriding connectionFactory sends the task's JMS traffic to the embedded ActiveMQ broker
    // instead of an MQ queue manager, while the rest of the task's logic stays in play.
    IbmMQSourceTask task = new IbmMQSourceTask() {
      @Override
      protected synchronized ConnectionFactory connectionFactory() {
        return new ActiveMQConnectionFactory(BROKER.url());
      }
    };
    Map<String, String> settings = settings("mq-orders");
    // A receiving session acknowledges its messages once it has waited out five empty receives.
    settings.put("jms.receive.block.duration", "100");
    BROKER.assertTaskReadsAndAcknowledges(task, settings);
  }

  @Test
  public void factoryCarriesTheQueueManagerSettings() throws JMSException {
    Map<String, String> settings = settings("mq-orders");
    settings.put("mq.ssl.cipher.suite", "TLS_RSA_WITH_AES_128_CBC_SHA256");
    settings.put("mq.ssl.peer.name", "CN=QM1");
    MQConnectionFactory factory = connectionFactory(settings);
    assertEquals("127.0.0.1", factory.getHostName());
    assertEquals(1414, factory.getPort());
    assertEquals("QM1", factory.getQueueManager());
    // No mq.transport.type is set here, so the factory must carry the default transport's value.
    assertEquals(TransportType.CLIENT.mqValue(), factory.getTransportType());
    assertEquals("DEV.APP.SVRCONN", factory.getChannel());
    assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA256", factory.getSSLCipherSuite());
    assertEquals("CN=QM1", factory.getSSLPeerName());

    // Bindings mode talks to a local queue manager: no channel and no TLS.
    settings = settings("mq-orders");
    // The upper-case spelling checks that transport names are matched regardless of case.
    settings.put("mq.transport.type", "BINDINGS");
    factory = connectionFactory(settings);
    assertEquals(TransportType.BINDINGS.mqValue(), factory.getTransportType());
    assertNull(factory.getSSLCipherSuite());
  }

  /**
   * The factory the task builds at start, as Connect starts it; nothing connects yet.
   */
  private static MQConnectionFactory connectionFactory(Map<String, String> settings) {
    IbmMQSourceTask task = new IbmMQSourceTask();
    task.start(settings);
    try {
      // The cast holds because the unmodified task builds an MQConnectionFactory from its
      // settings. Stopping in finally releases the started task even when the cast or the build
      // throws.
      return (MQConnectionFactory) task.connectionFactory();
    } finally {
      task.stop();
    }
  }

  @Test
  public void onlyConnectionReasonCodesAreRetried() {
    IbmMQSourceTask task = new IbmMQSourceTask();
    JMSException brokenConnection = new JMSException("connection broken");
    // The MQException set as the cause carries the reason code. The last case, which has no cause
    // at all, shows that a JMSException without one is not retried.
    brokenConnection.initCause(new MQException(2, 2009, this));
    assertTrue(task.isRetriable(brokenConnection));
    JMSException unknownObject = new JMSException("unknown object name");
    unknownObject.initCause(new MQException(2, 2085, this));
    assertFalse(task.isRetriable(unknownObject));
    assertFalse(task.isRetriable(new JMSException("no reason code")));
  }

  @Test
  public void connectorStartRefusesWithoutLicence() {
    // The settings carry no licence key, so start is expected to refuse.
    ActiveMQTestBroker.assertStartRefusesLicence(new IbmMQSourceConnector(), settings("mq-orders"));
  }
}
