/*
 * Serves as the IBM MQ sink task. The generic JMS task base gets its properties parsed as
 * IbmMqSinkConnectorConfig and gets a new IbmMqConnection built on that config.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.Version;

import java.util.Map;

public class IbmMqSinkTask extends BaseJmsSinkTask<IbmMqSinkConnectorConfig> {
  @Override
  protected IbmMqSinkConnectorConfig config(Map<String, String> props) {
    return new IbmMqSinkConnectorConfig(props);
  }

  @Override
  protected JmsConnection jmsConnection(IbmMqSinkConnectorConfig config) {
    return new IbmMqConnection(config);
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }
}
