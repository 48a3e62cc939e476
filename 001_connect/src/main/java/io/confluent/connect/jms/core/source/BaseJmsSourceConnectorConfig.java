/*
 * Defines the source-side settings of a JMS connector on top of the shared JMS settings. Static
 * builders append Kafka topic, schema and JMS session keys to a caller's ConfigDef, and the
 * constructor reads the parsed values into public fields. Each builder numbers its keys after
 * those already in the chosen group. The constructor reads every key by name, so the ConfigDef
 * must be built with these builders first. It also enforces the subscription rules: a non-blank
 * name is allowed only for topics, and a durable or shared subscription needs a name.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.config.ConfigUtils;
import io.confluent.connect.utils.validators.Validators;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/**
 * Shared subscriptions are opt-in. A subclass passes true to addSessionConfigs to define the
 * shared key, and overrides isSubscriptionShared to report its value.
 */
public class BaseJmsSourceConnectorConfig extends BaseJmsConnectorConfig {

  public static final String MESSAGE_SELECTOR_CONFIG = "jms.message.selector";
  public static final String MESSAGE_SELECTOR_DISPLAY = "Message Selector";
  private static final String MESSAGE_SELECTOR_DOC =
      "The `message selector <http://docs.oracle.com/javaee/6/api/javax/jms/Session.html#createConsumer"
          + "(javax.jms.Destination, java.lang.String, boolean)>`_ "
          + "that should be applied to messages in the destination.";

  public static final String SUBSCRIPTION_DURABLE_CONFIG = "jms.subscription.durable";
  public static final String SUBSCRIPTION_DURABLE_DISPLAY = "Durable Subscription";
  public static final Boolean SUBSCRIPTION_DURABLE_DEFAULT = Boolean.FALSE;
  private static final String SUBSCRIPTION_DURABLE_DOC =
      "Whether the subscription of the connector tasks to a JMS topic is durable or not. "
          + "Durable subscriptions require a subscription name to be set via ``"
          + "jms.subscription.name" + "``. ";

  public static final String SUBSCRIPTION_NAME_CONFIG = "jms.subscription.name";
  public static final String SUBSCRIPTION_NAME_DISPLAY = "Subscription Name";

  public static final String SUBSCRIPTION_SHARED_CONFIG = "jms.subscription.shared";
  public static final String SUBSCRIPTION_SHARED_DISPLAY = "Shared Subscription";
  public static final Boolean SUBSCRIPTION_SHARED_DEFAULT = Boolean.FALSE;

  private static final String SUBSCRIPTION_SHARED_DOC =
      "Whether the subscription of the connector tasks to a JMS topic is shared or not. "
          + "Shared subscriptions require a subscription name to be set via ``" 
          + "jms.subscription.name" + "``";

  public static final String CHARACTER_SET_CONFIG = "character.encoding";
  private static final String CHARACTER_SET_DISPLAY = "Character Encoding";
  /**
   * The default is the UTF-8 name, which is one of the six names the validator in
   * addSessionConfigs accepts.
   */
  private static final String CHARACTER_SET_DEFAULT = StandardCharsets.UTF_8.name();
  private static final String CHARACTER_SET_DOC = "The character encoding to use while receiving the message.";

  public static final String TOPIC_CONFIG = "kafka.topic";
  public static final String TOPIC_DISPLAY = "Kafka Topic";
  private static final String TOPIC_DOC =
      "The name of the Kafka topic where the connector writes all records that were read from the JMS broker.";

  public static final String USE_PERMISSIVE_SCHEMA_CONFIG =
      "use.permissive.schema";
  public static final Boolean USE_PERMISSIVE_SCHEMA_DEFAULT = Boolean.FALSE;
  public static final String USE_PERMISSIVE_SCHEMA_DISPLAY = "Permissive Schema";
  public static final String USE_PERMISSIVE_SCHEMA_DOC =
      "Whether to use a more permissive schema with an optional messageID in the key and value. Defaults to "
          + "``false`` for compatibility with the old strict schema. If your JMS messages have null message IDs, then "
          + "you must set this to ``true``.";

  /**
   * The group used when addKafkaConfigs is given a null group name.
   */
  protected static final String KAFKA_GROUP = "Kafka";

  /**
   * Order numbers continue from the count ConfigUtils.keysInGroup reports for the group. If the
   * group already holds 3 keys, the topic key gets 4 and the schema key gets 5. Kafka's
   * ConfigDef.define throws a ConfigException when a name is defined twice, so this must run only
   * once per ConfigDef.
   */
  public static ConfigDef addKafkaConfigs(final ConfigDef configDef, String group) {
    group = group != null ? group : KAFKA_GROUP;
    int orderInGroup = ConfigUtils.keysInGroup(configDef, group);

    // No default value is given, so the Kafka topic is a required setting and parsing fails when
    // it is missing.
    configDef.define(
        TOPIC_CONFIG,
        ConfigDef.Type.STRING,
        ConfigDef.Importance.HIGH,
        TOPIC_DOC,
        group,
        ++orderInGroup,
        ConfigDef.Width.LONG,
        TOPIC_DISPLAY
    );

    configDef.define(
        USE_PERMISSIVE_SCHEMA_CONFIG,
        ConfigDef.Type.BOOLEAN,
        USE_PERMISSIVE_SCHEMA_DEFAULT,
        ConfigDef.Importance.LOW,
        USE_PERMISSIVE_SCHEMA_DOC,
        group,
        ++orderInGroup,
        ConfigDef.Width.SHORT,
        USE_PERMISSIVE_SCHEMA_DISPLAY
    );
    return configDef;
  }

  /**
   * Re-exposes the parent's builder so that callers can build the whole definition through this
   * class.
   */
  public static ConfigDef addJmsTopicConfigs(ConfigDef configDef, String group) {
    return BaseJmsConnectorConfig.addJmsTopicConfigs(configDef, group);
  }

  public static ConfigDef addCredentialsConfigs(ConfigDef configDef, String group) {
    return BaseJmsConnectorConfig.addCredentialsConfigs(configDef, group);
  }

  /**
   * This overload does not define the shared-subscription key, so the constructor later treats
   * shared subscriptions as unsupported.
   */
  public static ConfigDef addSessionConfigs(final ConfigDef configDef, String group) {
    return addSessionConfigs(configDef, group, false);
  }

  public static ConfigDef addSessionConfigs(
          final ConfigDef configDef,
          String group,
          boolean supportsSharedSubscriptions
  ) {
    // A null group falls back to "JMS Session". Order numbering continues from the keys already in
    // that group.
    group = group != null ? group : "JMS Session";
    int orderInGroup = ConfigUtils.keysInGroup(configDef, group);

    // The validator accepts only these six standard charset names, so any other encoding name
    // fails validation before characterSet ever runs.
    configDef.define(
        CHARACTER_SET_CONFIG,
        ConfigDef.Type.STRING,
        CHARACTER_SET_DEFAULT,
        Validators.oneOf(
                StandardCharsets.UTF_8.name(),
                StandardCharsets.ISO_8859_1.name(),
                StandardCharsets.US_ASCII.name(),
                StandardCharsets.UTF_16.name(),
                StandardCharsets.UTF_16BE.name(),
                StandardCharsets.UTF_16LE.name()
        ),
        ConfigDef.Importance.LOW,
        CHARACTER_SET_DOC,
        group,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        CHARACTER_SET_DISPLAY
    );

    configDef.define(
        SUBSCRIPTION_DURABLE_CONFIG,
        ConfigDef.Type.BOOLEAN,
        SUBSCRIPTION_DURABLE_DEFAULT,
        ConfigDef.Importance.MEDIUM,
        SUBSCRIPTION_DURABLE_DOC,
        group,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        SUBSCRIPTION_DURABLE_DISPLAY
    );

    // The help text is rebuilt on each call and mentions the shared key only when that key is
    // actually being defined.
    String subscriptionsNameDoc = "The name of the JMS subscription. Supported only in durable subscriptions"
            + " (``" + SUBSCRIPTION_DURABLE_CONFIG + " = true``) "
        + (supportsSharedSubscriptions ? ("and/or shared (``" + SUBSCRIPTION_SHARED_CONFIG + " = true``) ") : "")
        + "and is applicable only to JMS topics.";

    // The empty-string default means the constructor sees "" rather than null when no name is set,
    // which it treats as blank.
    configDef.define(
            SUBSCRIPTION_NAME_CONFIG,
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.MEDIUM,
            subscriptionsNameDoc,
            group,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            SUBSCRIPTION_NAME_DISPLAY
    );

    // The constructor detects support for shared subscriptions only by whether this key exists in
    // the ConfigDef.
    if (supportsSharedSubscriptions) {
      configDef.define(
          SUBSCRIPTION_SHARED_CONFIG,
          ConfigDef.Type.BOOLEAN,
          SUBSCRIPTION_SHARED_DEFAULT,
          ConfigDef.Importance.MEDIUM,
          SUBSCRIPTION_SHARED_DOC,
          group,
          ++orderInGroup,
          ConfigDef.Width.LONG,
          SUBSCRIPTION_SHARED_DISPLAY
      );
    }

    configDef.define(
            MESSAGE_SELECTOR_CONFIG,
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.HIGH,
            MESSAGE_SELECTOR_DOC,
            group,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            MESSAGE_SELECTOR_DISPLAY
    );

    // The retry keys are added with the session keys, so a definition built here also carries the
    // retry settings.
    addRetryConfigs(configDef);
    return configDef;
  }

  /**
   * The stored name has already passed the oneOf validator, so Charset.forName receives one of the
   * listed standard names.
   */
  protected Charset characterSet() {
    return Charset.forName(this.getString(CHARACTER_SET_CONFIG));
  }

  // kafka topic
  public final String topic;

  // subscription
  public final String subscriptionName;

  // message selector
  public final String messageSelector;

  public final boolean permissiveSchema;

  /**
   * Reads the parsed value on each call instead of caching it in a field.
   */
  public boolean isSubscriptionDurable() {
    return this.getBoolean(SUBSCRIPTION_DURABLE_CONFIG);
  }

  public boolean isSubscriptionShared() {
    // Subclasses supporting shared subscriptions may override this; by default they are not considered.
    // It matters here only because a shared subscription requires a subscription name.
    return false;
  }

  /**
   * Runs the parent's parsing and checks first, because destinationType below comes from the
   * parent.
   */
  public BaseJmsSourceConnectorConfig(ConfigDef conf, Map<String, String> parsedConfig) {
    super(conf, parsedConfig);

    topic = getString(TOPIC_CONFIG);

    // Only a non-blank name is trimmed. For example, "  orders " becomes "orders", while "   " and
    // "" are kept as they are and still count as blank in the checks below.
    subscriptionName = Strings.isNullOrBlank(getString(SUBSCRIPTION_NAME_CONFIG))
            ? getString(SUBSCRIPTION_NAME_CONFIG) : getString(SUBSCRIPTION_NAME_CONFIG).trim();

    // Example: a queue destination with name "orders" throws a ConfigException, while the same
    // name on a topic passes.
    if (Strings.isNotBlank(subscriptionName)
        && this.destinationType != DestinationType.TOPIC) {
        throw new ConfigException(
                    SUBSCRIPTION_NAME_CONFIG,
                    this.subscriptionName,
                    "Subscription name is available only for JMS topics"
            );
    }

    // Used only to word the error message below; the check itself relies on isSubscriptionShared.
    boolean supportsSharedSubscriptions = conf.configKeys().containsKey(SUBSCRIPTION_SHARED_CONFIG);
    
    // Example: durable set to true with the default "" name fails here. So does a name of only
    // spaces, since blank names are left untrimmed and still blank.
    if ((isSubscriptionDurable() || isSubscriptionShared()) && Strings.isNullOrBlank(subscriptionName)) {
      throw new ConfigException(
          SUBSCRIPTION_NAME_CONFIG,
          this.subscriptionName,
          "Subscription name must be set for durable "
          + (supportsSharedSubscriptions ? "and/or shared " : "")
          + "subscriptions to JMS topics"
      );
    }

    messageSelector = getString(MESSAGE_SELECTOR_CONFIG);
    permissiveSchema = getBoolean(USE_PERMISSIVE_SCHEMA_CONFIG);
  }
}
