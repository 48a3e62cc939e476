/*
 * Plugs the TIBCO pieces into the generic JMS source connector: it parses properties into
 * TibcoSourceConnectorConfig, exposes that same ConfigDef for validation, and names
 * TibcoSourceTask as the task class to run.
 */
package io.confluent.connect.tibco;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnector;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class TibcoSourceConnector extends BaseJmsSourceConnector<TibcoSourceConnectorConfig> {
  /**
   * Static, so the definition is available without a connector instance.
   */
  public static ConfigDef newConfigDef() {
    return TibcoSourceConnectorConfig.config();
  }

  @Override
  protected TibcoSourceConnectorConfig config(Map<String, String> props) {
    return new TibcoSourceConnectorConfig(props);
  }

  @Override
  public ConfigDef config() {
    return newConfigDef();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return TibcoSourceTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
