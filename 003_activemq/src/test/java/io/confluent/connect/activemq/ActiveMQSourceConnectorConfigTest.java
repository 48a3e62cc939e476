/*
 * Checks the ActiveMQ source connector config: the base JMS minimum settings plus a broker URL and
 * bootstrap servers must be accepted, a missing URL must be rejected, and optional credentials and
 * a batch size of 10001 must be accepted.
 */
package io.confluent.connect.activemq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfigTest;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Test;

public class ActiveMQSourceConnectorConfigTest
    extends BaseJmsSourceConnectorConfigTest<ActiveMQSourceConnectorConfig> {

  @Override
  protected ActiveMQSourceConnectorConfig newConnectorConfig(Map<String, String> props) {
    // The inherited tests call this hook to build the config under test from their property map.
    return new ActiveMQSourceConnectorConfig(props);
  }

  @Test(expected = ConfigException.class)
  public void shouldNotBeValidWithoutBrokerUrl() {
    // Removing only activemq.url from the props map must make the constructor throw
    // ConfigException, so the URL is required.
    props.remove("activemq.url");
    config = newConnectorConfig(props);
  }

  @Test
  public void shouldBeValidWithUsername() {
    props.put("activemq.username", "jsmith");
    config = newConnectorConfig(props);
  }

  @Test
  public void shouldBeValidWithPassword() {
    props.put("activemq.password", "secret");
    config = newConnectorConfig(props);
  }

  @Test
  public void shouldBeValidWithLargeBatchSize() {
    props.put("batch.size", "10001");
    config = newConnectorConfig(props);
  }

  @Override
  protected Map<String, String> minimumConfiguration() {
    Map<String, String> props = super.minimumConfiguration();
    props.put("activemq.url", "tcp://localhost");
    props.put("confluent.topic.bootstrap.servers", "localhost:123");
    return props;
  }
}
