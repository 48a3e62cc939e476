/*
 * Serves as the IBM MQ sink connector. It binds the generic JMS sink base to
 * IbmMqSinkConnectorConfig: it parses properties into that config, exposes that config's ConfigDef
 * and names IbmMqSinkTask as the task class.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.Version;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class IbmMqSinkConnector extends BaseJmsSinkConnector<IbmMqSinkConnectorConfig> {

  @Override
  protected IbmMqSinkConnectorConfig config(Map<String, String> props) {
    return new IbmMqSinkConnectorConfig(props);
  }

  @Override
  public ConfigDef config() {
    return IbmMqSinkConnectorConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return IbmMqSinkTask.class;
  }

  @Override
  public String version() { return Version.forClass(this.getClass()); }
}
