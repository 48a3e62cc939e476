/*
 * Mockito-based unit tests for JmsClientHelper's connection lifecycle, with no broker involved. A
 * helper built over a mocked ConnectionFactory must start closed. It must be closed again when the
 * connection's start throws. After a successful connect, each receive call must reach the consumer
 * it created, and close must return it to the closed state. Each JMS object the helper touches is
 * a mock wired in the test.
 */
package io.confluent.connect.jms.core.source;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.kafka.common.config.ConfigDef;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class JmsClientHelperTest {

  @Mock
  public ConnectionFactory mockConnectionFactory;

  public BaseJmsSourceConnectorConfig config;
  public JmsClientHelper<BaseJmsSourceConnectorConfig> conn;

  @Before
  public void setup() {
    // Assembles the ConfigDef from the base config's static group builders, so the base config can
    // be built directly without a subclass.
    ConfigDef configDef = new ConfigDef();
    BaseJmsSourceConnectorConfig.addCredentialsConfigs(configDef, "JMS Connection");
    BaseJmsSourceConnectorConfig.addJmsTopicConfigs(configDef, "JMS Session");
    BaseJmsSourceConnectorConfig.addSessionConfigs(configDef, "JMS Session");
    BaseJmsSourceConnectorConfig.addKafkaConfigs(configDef, "Kafka");
    BaseJmsSourceConnectorConfig.addLicenseConfigs(configDef);
    Map<String, String> settings = new HashMap<>();
    settings.put("kafka.topic", "foo");
    settings.put("jms.destination.name", "foo");
    settings.put("confluent.topic.bootstrap.servers", "localhost:123");
    settings.put("max.pending.messages", "5");
    settings.put("batch.size", "3");
    config = new BaseJmsSourceConnectorConfig(configDef, settings);
    // The helper takes the mocked factory directly, so connect never looks one up.
    conn = new JmsClientHelper<>(config, mockConnectionFactory, "sample");
  }

  @Test
  public void createClosed() {
    Assert.assertTrue(conn.isClosed());
  }

  @Test
  public void partiallyCreatedConnectionIsClosed() throws Exception {
    Connection mockJmsConn = Mockito.mock(Connection.class);
    // Stubs the no-argument createConnection, so connect is expected to use that overload.
    Mockito.when(mockConnectionFactory.createConnection()).thenReturn(mockJmsConn);
    Mockito.doThrow(new JMSException("")).when(mockJmsConn)
        .start();
    try {
      conn.connect();
    } catch (JMSException e) {
      // success
      return;
    } finally {
      // Runs whether or not connect throws, so a connect that fails partway must leave the helper
      // closed.
      Assert.assertTrue(conn.isClosed());
      conn.close();
    }
  }

  @Test
  public void connectReceiveThenClose() throws Exception {
    Connection mockJmsConn = Mockito.mock(Connection.class);
    Session mockJmsSession = Mockito.mock(Session.class);
    MessageConsumer mockMessageConsumer = Mockito.mock(MessageConsumer.class);

    Mockito.when(mockConnectionFactory.createConnection()).thenReturn(mockJmsConn);
    Mockito.when(mockJmsConn.createSession(ArgumentMatchers.anyBoolean(), ArgumentMatchers.anyInt())).thenReturn(mockJmsSession);
    // Matches only a null destination argument to createConsumer.
    Mockito.when(mockJmsSession.createConsumer(null)).thenReturn(mockMessageConsumer);

    conn.connect();
    Assert.assertFalse(conn.isClosed());
    // Three receives with a 100 ms timeout must each pass through to the consumer unchanged.
    for (int i=0; i!=3; ++i) {
      conn.receive(100L);
    }
    Mockito.verify(mockMessageConsumer, Mockito.times(3)).receive(100L);
    conn.close();
    Assert.assertTrue(conn.isClosed());
  }

}
