/*
 * Runs the shared JMS source config tests against the HornetQ config. It adds cases showing that
 * host, username and password may each be present or absent. Each case passes as long as building
 * the config from the inherited props throws nothing.
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfigTest;

import java.util.Map;

import org.junit.Test;

public class HornetQSourceConnectorConfigTest extends BaseJmsSourceConnectorConfigTest<HornetQSourceConnectorConfig> {
  
  @Override
  protected HornetQSourceConnectorConfig newConnectorConfig(Map<String, String> props) {
    return new HornetQSourceConnectorConfig(props);
  }
  
  @Test
  public void shouldBeValidWithoutHostname() {
    props.remove("hornetq.host");
    config = newConnectorConfig(props);
  }
  
  @Test
  public void shouldBeValidWithUsername() {
    props.put("hornetq.username", "jsmith");
    config = newConnectorConfig(props);
  }
  
  @Test
  public void shouldBeValidWithoutUsername() {
    props.remove("hornetq.username");
    config = newConnectorConfig(props);
  }
  
  @Test
  public void shouldBeValidWithPassword() {
    props.put("hornetq.password", "secret");
    config = newConnectorConfig(props);
  }
  
  @Test
  public void shouldBeValidWithoutPassword() {
    props.remove("hornetq.password");
    config = newConnectorConfig(props);
  }


  @Override
  protected Map<String, String> minimumConfiguration() {
    // Adds the host and the bootstrap servers to the base minimum, so the shared tests start from
    // a config that includes both.
    Map<String, String> props = super.minimumConfiguration();
    props.put("hornetq.host", "localhost:1234");
    props.put("confluent.topic.bootstrap.servers", "localhost:123");
    return props;
  }
}
