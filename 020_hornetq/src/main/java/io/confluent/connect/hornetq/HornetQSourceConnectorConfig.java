/*
 * Combines the HornetQ connection and SSL keys with the shared JMS topic, session, Kafka and
 * license keys into one ConfigDef. The constructor parses the settings twice. The base class takes
 * them with the full definition, and a HornetQConfig parses the same map for the HornetQ fields
 * that username(), password() and connectionParams() read.
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfig;
import io.confluent.connect.utils.HostAndPort;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

class HornetQSourceConnectorConfig
    extends
    BaseJmsSourceConnectorConfig {

  private static final String HORNETQ_SESSION_GROUP = "HornetQ Session";

  final HornetQConfig hornetQConfig;

  public static ConfigDef newConfigDef() {
    ConfigDef configDef = new ConfigDef();
    HornetQConfig.addConfigs(configDef);
    // The JMS topic and session keys go into the HornetQ Session group, which is separate from
    // HornetQConfig's connection and SSL groups.
    BaseJmsSourceConnectorConfig.addJmsTopicConfigs(configDef, HORNETQ_SESSION_GROUP);
    BaseJmsSourceConnectorConfig.addSessionConfigs(configDef, HORNETQ_SESSION_GROUP);
    BaseJmsSourceConnectorConfig.addKafkaConfigs(configDef, "Kafka");
    BaseJmsSourceConnectorConfig.addLicenseConfigs(configDef);
    return configDef;
  }

  public HornetQSourceConnectorConfig(Map<String, String> originals) {
    super(newConfigDef(), originals);
    this.hornetQConfig = new HornetQConfig(originals);
  }

  public Map<String, Object> connectionParams(HostAndPort hostAndPort) {
    return hornetQConfig.connectionParams(hostAndPort);
  }

  @Override
  protected String username() {
    return hornetQConfig.username;
  }

  @Override
  protected String password() {
    return hornetQConfig.password;
  }
}
