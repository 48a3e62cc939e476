package io.confluent.connect.ibm.mq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnector;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

/**
 * A {@link SourceConnector} that uses the JMS API to read messages from an IbmMQ broker and
 * convert them to Kafka {@link SourceRecord}s.
 */
public class IbmMQSourceConnector
    extends BaseJmsSourceConnector<IbmMQSourceConnectorConfig> {

  @Override
  public String version() {
    return Version.getVersion();
  }

  /**
   * Static so the definition is available without a connector instance; config() delegates here.
   */
  public static ConfigDef newConfigDef() {
    return IbmMQSourceConnectorConfig.newConfigDef();
  }

  @Override
  protected IbmMQSourceConnectorConfig config(Map<String, String> settings) {
    return new IbmMQSourceConnectorConfig(settings);
  }

  /**
   * Each call builds a new ConfigDef from IbmMQSourceConnectorConfig.
   */
  @Override
  public ConfigDef config() {
    return newConfigDef();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return IbmMQSourceTask.class;
  }
}
