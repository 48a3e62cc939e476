/*
 * Tests that the JMS source connector config rejects settings lacking the JNDI provider URL or
 * initial context factory, and accepts a batch size of 10001. The shared cases come from the
 * generic base test, which calls the two overridden hooks to build configs from a baseline map.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfigTest;
import io.confluent.connect.jms.core.source.MockConnectionInitialContextFactory;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Test;

public class JmsSourceConnectorConfigTest extends BaseJmsSourceConnectorConfigTest<JmsSourceConnectorConfig> {

  /**
   * Factory hook the generic base test uses to build the concrete config type from each property
   * map.
   */
  @Override
  protected JmsSourceConnectorConfig newConnectorConfig(final Map<String, String> props) {
    return new JmsSourceConnectorConfig(props);
  }

  @Test(expected = ConfigException.class)
  public void shouldNotBeValidWithoutProviderUrl() {
    props.remove("java.naming.provider.url");
    config = new JmsSourceConnectorConfig(props);
  }

  @Test(expected = ConfigException.class)
  public void shouldNotBeValidWithoutInitialContextFactory() {
    props.remove("java.naming.factory.initial");
    config = new JmsSourceConnectorConfig(props);
  }

  @Test
  public void shouldBeValidWithLargeBatchSize() {
    // A value just above ten thousand must still pass validation, so construction alone is the
    // assertion.
    props.put("batch.size", "10001");
    config = new JmsSourceConnectorConfig(props);
  }

  /**
   * Extends the base minimum with the three keys this connector requires, pointing JNDI at the
   * mock factory so no real broker is contacted.
   */
  @Override
  protected Map<String, String> minimumConfiguration() {
    Map<String, String> props = super.minimumConfiguration();
    props.put("confluent.topic.bootstrap.servers", "localhost:1234");
    props.put("java.naming.provider.url", "tcp://localhost:1234");
    props.put("java.naming.factory.initial", MockConnectionInitialContextFactory.class.getName());
    return props;
  }
}
