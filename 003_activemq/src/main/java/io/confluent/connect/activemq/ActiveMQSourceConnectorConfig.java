/*
 * Defines and parses the settings for the ActiveMQ source connector. newConfigDef builds one
 * schema: broker URL, username and password in a connection group, then topic, session, Kafka and
 * license settings added by the base class. The constructor parses raw settings against a freshly
 * built schema and reads the broker URL once into a field, while username and password are read
 * again on each call. The main method prints the schema as reStructuredText.
 */
package io.confluent.connect.activemq;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfig;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

class ActiveMQSourceConnectorConfig extends BaseJmsSourceConnectorConfig {

  // ActiveMQ connection
  public static final String ACTIVEMQ_BROKER_URL_CONFIG = "activemq.url";
  public static final String ACTIVEMQ_BROKER_URL_DISPLAY = "ActiveMQ URL";
  private static final String ACTIVEMQ_BROKER_URL_DOC = "The URL of the ActiveMQ broker.";
  /**
   * Required setting: the URL is defined without a default, so parsing fails when activemq.url is
   * absent.
   */
  public final String brokerUrl;

  // Creating the connection factory
  public static final String USERNAME_CONF = "activemq.username";
  private static final String USERNAME_DISPLAY = "Username";
  /**
   * Empty defaults make both credentials optional, so an unset username or password reads back as
   * an empty string rather than failing.
   */
  private static final String USERNAME_DEFAULT = "";
  private static final String USERNAME_DOC = "The username to use when connecting to ActiveMQ.";
  public static final String PASSWORD_CONF = "activemq.password";
  private static final String PASSWORD_DISPLAY = "Password";
  private static final String PASSWORD_DEFAULT = "";
  private static final String PASSWORD_DOC = "The password to use when connecting to ActiveMQ.";

  // Group definitions for holding all ActiveMQ-specific configuration properties
  private static final String ACTIVEMQ_CONNECTION_GROUP = "ActiveMQ Connection";
  private static final String ACTIVEMQ_SESSION_GROUP = "ActiveMQ Session";

  /**
   * Create the configuration definition for all configurations allowed for the ActiveMQ connector.
   *
   * @return the configuration definition; never null
   */
  @SuppressWarnings("deprecation")
  public static ConfigDef newConfigDef() {
    // One counter is shared by the three connection settings; the pre-increment numbers them 1, 2
    // and 3 within their group.
    int orderInGroup = 0;
    ConfigDef configDef = new ConfigDef();

    // Define ActiveMQ connection configs
    configDef.define(
        ACTIVEMQ_BROKER_URL_CONFIG,
        Type.STRING,
        Importance.HIGH,
        ACTIVEMQ_BROKER_URL_DOC,
        ACTIVEMQ_CONNECTION_GROUP,
        ++orderInGroup,
        Width.LONG,
        ACTIVEMQ_BROKER_URL_DISPLAY
    );
    configDef.define(
        USERNAME_CONF,
        Type.STRING,
        USERNAME_DEFAULT,
        Importance.HIGH,
        USERNAME_DOC,
        ACTIVEMQ_CONNECTION_GROUP,
        ++orderInGroup,
        Width.MEDIUM,
        USERNAME_DISPLAY
    );
    configDef.define(
        PASSWORD_CONF,
        Type.PASSWORD,
        PASSWORD_DEFAULT,
        Importance.HIGH,
        PASSWORD_DOC,
        ACTIVEMQ_CONNECTION_GROUP,
        ++orderInGroup,
        Width.MEDIUM,
        PASSWORD_DISPLAY
    );

    // Add connector session configs
    BaseJmsSourceConnectorConfig.addJmsTopicConfigs(configDef, ACTIVEMQ_SESSION_GROUP);
    BaseJmsSourceConnectorConfig.addSessionConfigs(configDef, ACTIVEMQ_SESSION_GROUP);

    // Add Kafka configs
    BaseJmsSourceConnectorConfig.addKafkaConfigs(configDef, "Kafka");

    // Add license configs
    BaseJmsSourceConnectorConfig.addLicenseConfigs(configDef);

    return configDef;
  }

  public ActiveMQSourceConnectorConfig(Map<String, String> parsedConfig) {
    // A new schema is built for every instance, so anything added to newConfigDef is parsed here
    // too.
    super(newConfigDef(), parsedConfig);
    // ActiveMQ connection
    this.brokerUrl = getString(ACTIVEMQ_BROKER_URL_CONFIG);
  }

  @Override
  protected String username() {
    return getString(USERNAME_CONF);
  }

  @Override
  protected String password() {
    // value() unwraps the Password holder to the plain string.
    return getPassword(PASSWORD_CONF).value();
  }

  public static void main(String[] args) {
    // The output includes the group and display names given to each definition.
    System.out.println(newConfigDef().toEnrichedRst());
  }
}
