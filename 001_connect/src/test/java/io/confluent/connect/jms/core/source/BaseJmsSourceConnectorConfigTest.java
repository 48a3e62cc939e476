/*
 * Abstract JUnit checks for source connector configs, shared by the concrete config tests. Each
 * test starts from minimumConfiguration, changes the map, and builds a config through the
 * subclass's newConnectorConfig. A test that declares ConfigException passes only if construction
 * throws it. Subclasses supply newConnectorConfig and may override minimumConfiguration to add the
 * settings their config requires.
 */
package io.confluent.connect.jms.core.source;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.junit.Before;
import org.junit.Test;

public abstract class BaseJmsSourceConnectorConfigTest<T extends BaseJmsSourceConnectorConfig> {

  protected Map<String,String> props;
  protected T config;

  @Before
  public void setup() {
    // A fresh map for each test, so removals and puts in one test never leak into the next.
    props = minimumConfiguration();
    config = null;
  }

  protected abstract T newConnectorConfig(Map<String, String> props);

  @Test(expected = ConfigException.class)
  public void shouldNotBeValidWithoutKafkaTopic() {
    props.remove("kafka.topic");
    config = newConnectorConfig(props);
  }

  @Test(expected = ConfigException.class)
  public void shouldNotBeValidWithoutJmsDestinationName() {
    props.remove("jms.destination.name");
    config = newConnectorConfig(props);
  }

  @Test(expected = ConfigException.class)
  public void shouldNotBeValidWithInvalidLicenseInformation() {
    // A license value that can't be validated must be rejected at construction, not later.
    props.put("confluent.license", "bogus");
    config = newConnectorConfig(props);
  }

  @Test
  public void shouldBeValidWithoutLicenseInformation() {
    // Make sure that the required information is provided ...
    config = newConnectorConfig(props);
  }

  @Test
  public void shouldBeValidWithConfluentTopicInformation() {
    props.put("confluent.topic","confluent-topic");
    // Make sure that use of the confluent topic is allowed ...
    config = newConnectorConfig(props);
  }

  @Test
  public void unknownConfigsShouldBeValid() {
    // Passes as long as construction doesn't throw for an unrecognized key plus these session
    // settings.
    props.put("xyz","ack");
    props.put("jms.session.transacted","true");
    props.put("jms.session.acknowledge.mode","client_acknowledge");
    config = newConnectorConfig(props);
  }

  /**
   * Holds exactly the two keys whose absence the first two tests expect to be rejected.
   */
  protected Map<String, String> minimumConfiguration() {
    Map<String, String> props = new HashMap<>();
    props.put("kafka.topic", "myTopic");
    props.put("jms.destination.name", "foo");
    return props;
  }

}
