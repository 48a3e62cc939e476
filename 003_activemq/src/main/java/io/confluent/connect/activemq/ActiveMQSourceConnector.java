/*
 * Supplies the ActiveMQ pieces to a generic JMS source connector base: the version string, the
 * settings schema, a parser that turns raw settings into the typed config, and the task class the
 * runtime starts.
 */
package io.confluent.connect.activemq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnector;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class ActiveMQSourceConnector extends BaseJmsSourceConnector<ActiveMQSourceConnectorConfig> {

  @Override
  public String version() {
    return Version.getVersion();
  }

  @SuppressWarnings("deprecation")
  public static ConfigDef newConfigDef() {
    return ActiveMQSourceConnectorConfig.newConfigDef();
  }

  @Override
  protected ActiveMQSourceConnectorConfig config(Map<String, String> settings) {
    return new ActiveMQSourceConnectorConfig(settings);
  }

  @SuppressWarnings("deprecation")
  @Override
  public ConfigDef config() {
    return newConfigDef();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return ActiveMQSourceTask.class;
  }
}
