/*
 * Defines and reads the generic JMS source's settings: three JNDI settings of its own, then the
 * shared credential, destination, session, Kafka and licence groups added by the base class. The
 * JNDI keys reuse javax.naming.Context's constants, so the names a user sets are the standard JNDI
 * property names. That is why jndiEnvironment can pass the user's settings to InitialContext
 * without renaming them.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfig;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Settings of the generic JMS source: the JNDI environment that finds the broker's
 * ConnectionFactory, plus the shared JMS source settings.
 */
public class JmsSourceConnectorConfig extends BaseJmsSourceConnectorConfig {

  /**
   * Equals Context.INITIAL_CONTEXT_FACTORY, the standard java.naming.factory.initial key. It has
   * no default, so a config without it fails to parse.
   */
  public static final String INITIAL_CONTEXT_FACTORY_CONFIG = Context.INITIAL_CONTEXT_FACTORY;
  private static final String INITIAL_CONTEXT_FACTORY_DOC =
      "The JNDI initial context factory class, e.g. "
          + "``org.apache.activemq.jndi.ActiveMQInitialContextFactory``. Its jar must be on the "
          + "connector's plug-in path.";

  public static final String PROVIDER_URL_CONFIG = Context.PROVIDER_URL;
  private static final String PROVIDER_URL_DOC =
      "The JNDI provider URL, e.g. ``tcp://localhost:61616``.";

  public static final String CONNECTION_FACTORY_NAME_CONFIG = "connection.factory.name";
  /**
   * The name the JNDI provider must bind the factory under when the setting is absent.
   */
  public static final String CONNECTION_FACTORY_NAME_DEFAULT = "ConnectionFactory";
  private static final String CONNECTION_FACTORY_NAME_DOC =
      "The JNDI name under which the JMS ConnectionFactory is looked up.";

  private static final String JNDI_GROUP = "JNDI";

  public static ConfigDef newConfigDef() {
    // The numbers 1 to 3 set the display order of these settings inside the JNDI group.
    ConfigDef configDef = new ConfigDef()
        .define(INITIAL_CONTEXT_FACTORY_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE,
            Importance.HIGH, INITIAL_CONTEXT_FACTORY_DOC, JNDI_GROUP, 1, Width.LONG,
            "Initial Context Factory")
        .define(PROVIDER_URL_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
            PROVIDER_URL_DOC, JNDI_GROUP, 2, Width.LONG, "Provider URL")
        .define(CONNECTION_FACTORY_NAME_CONFIG, Type.STRING, CONNECTION_FACTORY_NAME_DEFAULT,
            Importance.MEDIUM, CONNECTION_FACTORY_NAME_DOC, JNDI_GROUP, 3, Width.MEDIUM,
            "Connection Factory Name");
    // Credentials join the JNDI group; the remaining groups are added with a null group name.
    addCredentialsConfigs(configDef, JNDI_GROUP);
    addJmsTopicConfigs(configDef, null);
    addSessionConfigs(configDef, null);
    addKafkaConfigs(configDef, null);
    addLicenseConfigs(configDef);
    return configDef;
  }

  public JmsSourceConnectorConfig(Map<String, String> settings) {
    // Each config is parsed against a newly built definition.
    super(newConfigDef(), settings);
  }

  public String connectionFactoryName() {
    return getString(CONNECTION_FACTORY_NAME_CONFIG);
  }

  /**
   * The JNDI environment: every setting the connector was given, so that provider-specific
   * properties reach the initial context as they are.
   */
  public Hashtable<String, Object> jndiEnvironment() {
    Hashtable<String, Object> environment = new Hashtable<>();
    // Copies only the settings actually given, not defaults: connection.factory.name appears here
    // only if the user set it, and every other connector setting goes along as well.
    originalsStrings().forEach((key, value) -> {
      // Hashtable rejects null values, so settings given as null are skipped instead of failing
      // the copy.
      if (value != null) {
        environment.put(key, value);
      }
    });
    return environment;
  }
}
