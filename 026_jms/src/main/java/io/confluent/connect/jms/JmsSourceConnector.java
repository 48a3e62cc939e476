/*
 * Connector for the generic JNDI-based JMS source. It fills the hooks of BaseJmsSourceConnector
 * with this source's config parsing, config definition and task class, and keeps the base's
 * licence manager.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

/**
 * Generic JMS source: reads a queue or topic of any broker whose ConnectionFactory is found
 * through JNDI.
 */
public class JmsSourceConnector extends BaseJmsSourceConnector<JmsSourceConnectorConfig> {

  @Override
  protected JmsSourceConnectorConfig config(Map<String, String> settings) {
    // Parses the settings against the full definition built by
    // JmsSourceConnectorConfig.newConfigDef.
    return new JmsSourceConnectorConfig(settings);
  }

  @Override
  protected ConnectLicenseManager createLicenseManager() {
    return super.createLicenseManager();
  }

  @Override
  public ConfigDef config() {
    // Builds a fresh definition on each call.
    return JmsSourceConnectorConfig.newConfigDef();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return JmsSourceTask.class;
  }

  @Override
  public String version() {
    // The version is looked up for the runtime class.
    return Version.forClass(getClass());
  }
}
