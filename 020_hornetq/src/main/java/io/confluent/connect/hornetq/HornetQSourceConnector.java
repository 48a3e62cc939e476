/*
 * Kafka Connect source connector for HornetQ that plugs the HornetQ config and task classes into
 * BaseJmsSourceConnector. Both config paths build their definition from
 * HornetQSourceConnectorConfig.newConfigDef().
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnector;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class HornetQSourceConnector extends BaseJmsSourceConnector<HornetQSourceConnectorConfig> {

  @Override
  public String version() {
    return Version.getVersion();
  }

  public static ConfigDef newConfigDef() {
    return HornetQSourceConnectorConfig.newConfigDef();
  }

  @Override
  protected HornetQSourceConnectorConfig config(Map<String, String> settings) {
    return new HornetQSourceConnectorConfig(settings);
  }

  /**
   * Builds a new ConfigDef on each call instead of caching one.
   */
  public ConfigDef config() {
    return newConfigDef();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return HornetQSourceTask.class;
  }

}
