/*
 * Defines and reads the connector's settings. The static config() builds one ConfigDef from the
 * TIBCO connection keys plus the shared JMS topic, session, Kafka and licence keys, and the
 * constructor validates the supplied properties against it. Once parsing is done, the broker URL
 * and every original property starting with com.tibco.tibjms. are captured in fields for the task.
 * username() and password() answer the base class's credential lookups.
 */
package io.confluent.connect.tibco;

import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

class TibcoSourceConnectorConfig extends BaseJmsSourceConnectorConfig {
  private static final String TIBCO_CONNECTION_GROUP = "TIBCO Connection";
  private static final String TIBCO_SESSION_GROUP = "TIBCO Session";

  public static final String BROKER_URL_CONFIG = "tibco.url";
  private static final String BROKER_URL_DISPLAY = "TIBCO Broker URL";
  /**
   * NO_DEFAULT_VALUE makes Kafka treat tibco.url as required, so parsing fails when it is absent.
   */
  private static final Object BROKER_URL_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  private static final String BROKER_URL_DOC = "The URL of the TIBCO EMS broker.";

  public static final String USERNAME_CONFIG = "tibco.username";
  private static final String USERNAME_DISPLAY = "Username";
  /**
   * An empty default lets the connector start without credentials.
   */
  private static final String USERNAME_DEFAULT = "";
  private static final String USERNAME_DOC = "The username used when connecting to TIBCO EMS.";

  public static final String PASSWORD_CONFIG = "tibco.password";
  private static final String PASSWORD_DISPLAY = "Password";
  private static final String PASSWORD_DEFAULT = "";
  private static final String PASSWORD_DOC = "The password used when connecting to TIBCO EMS.";

  private static final String TIBCO_CONFIG_PROPERTY_PREFIX = "com.tibco.tibjms.";

  /**
   * Field initializers run only after super(config(), props) has parsed the properties, so
   * getString reads an already validated value here.
   */
  public final String brokerUrl = getString(BROKER_URL_CONFIG);
  /**
   * Passing false keeps the prefix, so for example com.tibco.tibjms.ssl.password stays under its
   * full name rather than becoming ssl.password. That full form is what the task's redaction set
   * matches and what the connection factory receives. Values are the raw originals and are not
   * validated, and the map is read-only.
   */
  public final Map<String, Object> tibcoProperties = Collections.unmodifiableMap(
      originalsWithPrefix(TIBCO_CONFIG_PROPERTY_PREFIX, false)
  );

  public TibcoSourceConnectorConfig(Map<String, String> props) {
    super(config(), props);
  }

  public static ConfigDef config() {
    ConfigDef configDef = new ConfigDef();
    // The connection keys go in first, under their own group, before the shared JMS keys are
    // appended.
    defineTibcoConfigKeys().addKeysTo(configDef, Collections.emptyMap());
    addJmsTopicConfigs(configDef, TIBCO_SESSION_GROUP);
    addSessionConfigs(configDef, TIBCO_SESSION_GROUP);
    addKafkaConfigs(configDef, "Kafka");
    LicenseConfigUtil.addToConfigDef(configDef);
    return configDef;
  }

  private static ConfigKeys defineTibcoConfigKeys() {
    ConfigKeys configKeys = new ConfigKeys();
    configKeys.define(BROKER_URL_CONFIG)
        .defaultValue(BROKER_URL_DEFAULT)
        .displayName(BROKER_URL_DISPLAY)
        .documentation(BROKER_URL_DOC)
        .type(ConfigDef.Type.STRING)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .group(TIBCO_CONNECTION_GROUP);
    configKeys.define(USERNAME_CONFIG)
        .defaultValue(USERNAME_DEFAULT)
        .displayName(USERNAME_DISPLAY)
        .documentation(USERNAME_DOC)
        .type(ConfigDef.Type.STRING)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .group(TIBCO_CONNECTION_GROUP);
    configKeys.define(PASSWORD_CONFIG)
        .defaultValue(PASSWORD_DEFAULT)
        .displayName(PASSWORD_DISPLAY)
        .documentation(PASSWORD_DOC)
        .type(ConfigDef.Type.PASSWORD)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .group(TIBCO_CONNECTION_GROUP);
    return configKeys;
  }

  @Override
  protected String username() {
    return getString(USERNAME_CONFIG);
  }

  @Override
  protected String password() {
    return getPassword(PASSWORD_CONFIG).value();
  }

  /**
   * Prints the full option reference as reStructuredText, built from the same ConfigDef the
   * connector validates against.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
