/*
 * Declares the Kafka Connect configuration keys shared by the JMS connectors, under three display
 * groups: connection and destination settings, message format and character encoding, and producer
 * options. Each setting is a set of constants giving its key name, display label, documentation
 * text and default. The define methods feed these into ConfigKeys builders along with types,
 * validators and importance levels. defineJmsBaseConfigKeys and defineJmsProducerConfigKeys return
 * a ConfigKeys for the caller to register, while defineJmsFormatConfigKeys writes its keys
 * straight into the ConfigDef it is given.
 */
package io.confluent.connect.jms;

import io.confluent.connect.formatter.api.Formatters;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.naming.Context;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class JmsConfigUtil {

  /**
   * Group names passed to each key's group setting, so keys with the same name are grouped
   * together in the connector's configuration listing.
   */
  public static final String JMS_GROUP = "JMS";
  public static final String JMS_FORMAT_GROUP = "JMS Formatter";
  public static final String JMS_PRODUCER_GROUP = "JMS MessageProducer";
  public static final String QUEUE_DESTINATION = "queue";
  public static final String TOPIC_DESTINATION = "topic";
  /**
   * The only accepted values for the destination type. ConfigDef.ValidString.in checks them by
   * exact, case-sensitive match, so "Queue" is rejected.
   */
  public static final String[] VALID_DESTINATIONS = new String[] {
      QUEUE_DESTINATION, TOPIC_DESTINATION
  };

  public static final String DESTINATION_NAME_CONFIG = "jms.destination.name";
  public static final String DESTINATION_NAME_DISPLAY = "JMS Destination Name";
  public static final String DESTINATION_NAME_DOC =
      "The name of the JMS destination that messages are written to.";
  /**
   * NO_DEFAULT_VALUE makes the key required: a config that leaves out the destination name fails
   * when it is parsed.
   */
  public static final Object DESTINATION_NAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String DESTINATION_TYPE_CONFIG = "jms.destination.type";
  public static final String DESTINATION_TYPE_DISPLAY = "JMS Destination Type";
  public static final String DESTINATION_TYPE_DOC =
      "The type of JMS destination.";
  /**
   * A connector that does not set the type writes to a queue.
   */
  public static final Object DESTINATION_TYPE_DEFAULT = QUEUE_DESTINATION;

  /**
   * The key is the JNDI security principal property name itself rather than a jms-prefixed name.
   */
  public static final String USERNAME_CONFIG = Context.SECURITY_PRINCIPAL;
  public static final String USERNAME_DISPLAY = "Username";
  public static final String USERNAME_DOC = "The security principal to connect with. "
      + "This is typically a username. "
      + "See `Context.SECURITY_PRINCIPAL "
      + "<https://docs.oracle.com/javase/7/docs/api/javax/naming/Context.html#SECURITY_PRINCIPAL>`_ "
      + "for more information. "
      + "You can also review your JMS provider documentation for additional details.";
  /**
   * Required, but only when defineJmsBaseConfigKeys is called with the security flag; otherwise
   * the key is never defined.
   */
  public static final Object USERNAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  /**
   * Defined below with Type.PASSWORD, so the parsed value is a Kafka Password object whose string
   * form hides the secret.
   */
  public static final String PASSWORD_CONFIG = Context.SECURITY_CREDENTIALS;
  public static final String PASSWORD_DISPLAY = "Password";
  public static final String PASSWORD_DOC = "The security credentials to connect with. "
      + "This is typically a password. "
      + "See `Context.SECURITY_CREDENTIALS "
      + "<https://docs.oracle.com/javase/7/docs/api/javax/naming/Context.html#SECURITY_CREDENTIALS>`_ "
      + "for more information. "
      + "You can also review your JMS provider documentation for additional details.";
  /**
   * Like the username, required only when the security keys are included.
   */
  public static final Object PASSWORD_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String CONNECTION_MAX_RETRIES_CONFIG = "jms.connection.max.retries";
  public static final String CONNECTION_MAX_RETRIES_DISPLAY = "Connection Max Retries";
  public static final String CONNECTION_MAX_RETRIES_DOC =
      "Connecting to a JMS broker may fail for multiple reasons. "
      + "This determines the maximum number of times a task attempts to connect to the JMS broker.";
  /**
   * The validator below is atLeast(0), so zero is an accepted value.
   */
  public static final int CONNECTION_MAX_RETRIES_DEFAULT = 150;

  public static final String CONNECTION_BACKOFF_MS_CONFIG = "jms.connection.backoff.ms";
  public static final String CONNECTION_BACKOFF_MS_DISPLAY = "Connection Backoff MS";
  public static final String CONNECTION_BACKOFF_MS_DOC =
      "Following a connection failure, this configuration parameter is the amount of time in "
      + "milliseconds to wait before attempting to reconnect to the JMS broker. A value less than "
      + "or equal to 0 removes the delay altogether.";
  /**
   * Declared INT with no validator, so zero and negative values are accepted; the doc text says
   * these remove the delay.
   */
  public static final int CONNECTION_BACKOFF_MS_DEFAULT = 2000;

  public static final String FORWARD_KAFKA_KEY_CONFIG = "jms.forward.kafka.key";
  public static final String FORWARD_KAFKA_KEY_DISPLAY = "Forward Kafka Record Key";
  public static final String FORWARD_KAFKA_KEY_DOC =
      "If enabled, the |ak| record key is converted to a string and forwarded on the "
      + "``JMSCorrelationID`` property of the JMS Message.";
  /**
   * All three forwarding flags default to false, so by default only the formatted record value
   * reaches the JMS message.
   */
  public static final boolean FORWARD_KAFKA_KEY_DEFAULT = false;

  public static final String FORWARD_KAFKA_METADATA_CONFIG = "jms.forward.kafka.metadata";
  public static final String FORWARD_KAFKA_METADATA_DISPLAY = "Forward Kafka Record Metadata";
  public static final String FORWARD_KAFKA_METADATA_DOC =
      "If enabled, metadata from the |ak| record is forwarded on the JMS Message properties. "
      + "This includes the record's topic, partition, and offset. "
      + "The topic name is applied as a String property named ``KAFKA_TOPIC``, the partition "
      + "value is applied as an Int property named ``KAFKA_PARTITION``, and the offset value is "
      + "applied as a Long property named ``KAFKA_OFFSET``.";
  public static final boolean FORWARD_KAFKA_METADATA_DEFAULT = false;

  public static final String FORWARD_KAFKA_HEADERS_CONFIG = "jms.forward.kafka.headers";
  public static final String FORWARD_KAFKA_HEADERS_DISPLAY = "Forward Kafka Record Headers";
  public static final String FORWARD_KAFKA_HEADERS_DOC =
      "If enabled, |ak| record headers are added to the JMS Message as string properties.";
  public static final boolean FORWARD_KAFKA_HEADERS_DEFAULT = false;

  public static final String TIME_TO_LIVE_MS_CONFIG = "jms.producer.time.to.live.ms";
  public static final String TIME_TO_LIVE_MS_DISPLAY = "JMS Message Time to Live (ms)";
  public static final String TIME_TO_LIVE_MS_DOC =
      "Time to live (TTL) in milliseconds for messages sent to the JMS broker.";
  /**
   * Zero is the default and also the lower bound of the between validator on this key.
   */
  public static final long TIME_TO_LIVE_MS_DEFAULT = 0L;

  public static final String DELIVERY_MODE_CONFIG = "jms.producer.delivery.mode";
  public static final String DELIVERY_MODE_DISPLAY = "JMS Producer Delivery Mode";
  public static final String DELIVERY_MODE_DOC =
      "The ``PERSISTENT`` delivery mode (the default) instructs the JMS "
      + "provider to take extra care to ensure that a message is not lost in transit in case of a "
      + "JMS provider failure. The ``NON_PERSISTENT`` delivery mode does not require the JMS "
      + "provider to store the message or otherwise guarantee that it is not lost if the provider "
      + "fails. Connectors using the ``PERSISTENT`` delivery mode have lower overall "
      + "throughput than those running with ``NON_PERSISTENT`` delivery mode. However, the "
      + "``NON_PERSISTENT`` delivery mode does not offer the same delivery guarantees as the "
      + "``PERSISTENT`` delivery mode.";
  /**
   * Taken from the enum constant name and lowercased, which gives "persistent". Renaming the
   * constant would change the default string.
   */
  public static final String DELIVERY_MODE_DEFAULT =
      JmsDeliveryMode.PERSISTENT.name().toLowerCase();

  public static final String DISABLE_MESSAGE_ID_CONFIG = "jms.producer.disable.message.id";
  /**
   * The display name reuses the key name itself, unlike the other keys, which have readable
   * labels.
   */
  public static final String DISABLE_MESSAGE_ID_DISPLAY = DISABLE_MESSAGE_ID_CONFIG;
  public static final String DISABLE_MESSAGE_ID_DOC =
      "Sets whether message IDs are disabled. "
      + "Since message IDs take some effort to create and increase a message's size, some JMS "
      + "providers may be able to optimize message overhead if they are given a hint that the "
      + "message ID is not used by an application. JMS message Producers provide a hint to "
      + "disable message ID. When a connector sets a Producer to disable message ID, the connector "
      + "is indicating that it does not depend on the value of message ID for the messages it "
      + "produces. These messages must either have the message ID set to null or, if the hint is "
      + "ignored, the message ID must be set to its normal unique value. Message IDs are enabled "
      + "by default.";
  public static final boolean DISABLE_MESSAGE_ID_DEFAULT = false;

  public static final String DISABLE_MESSAGE_TIMESTAMP_CONFIG =
      "jms.producer.disable.message.timestamp";
  /**
   * As with the message ID key, the display name is the key name itself.
   */
  public static final String DISABLE_MESSAGE_TIMESTAMP_DISPLAY = DISABLE_MESSAGE_TIMESTAMP_CONFIG;
  public static final String DISABLE_MESSAGE_TIMESTAMP_DOC =
      "Sets whether message timestamps are disabled. "
      + "Since timestamps take some effort to create and increase a "
      + "message's size, some JMS providers may be able to optimize message overhead, if they are "
      + "given a hint that the timestamp is not used by an application. JMS message Producers "
      + "provide a hint to disable timestamps. When a connector sets a Producer to disable "
      + "timestamps, the connector is indicating that it does not depend on the value of timestamp "
      + "for the messages it produces. These messages must either have the timestamp set to null "
      + "or, if the hint is ignored, the timestamp must be set to its normal value. Message "
      + "timestamps are enabled by default.";
  public static final boolean DISABLE_MESSAGE_TIMESTAMP_DEFAULT = false;

  public static final String JMS_MESSAGE_FORMAT_CONFIG = "jms.message.format";
  public static final String JMS_MESSAGE_FORMAT_DISPLAY = "JMS Message Format";
  public static final String JMS_MESSAGE_FORMAT_DOC =
      "The format of the values on the JMS messages.";
  /**
   * Default format name handed to Formatters.ConfigKeyBuilder.defaultFormat when the format key is
   * built.
   */
  public static final String JMS_MESSAGE_FORMAT_DEFAULT = "string";

  /**
   * The only key here without a jms prefix. Its display, default and doc constants are private
   * because only defineJmsFormatConfigKeys uses them.
   */
  public static final String CHARACTER_SET_CONFIG = "character.encoding";
  private static final String CHARACTER_SET_DISPLAY = "Character Encoding";
  /**
   * Holds the canonical charset name "UTF-8", which is one of the six names the validator accepts.
   */
  private static final String CHARACTER_SET_DEFAULT = StandardCharsets.UTF_8.name();
  private static final String CHARACTER_SET_DOC =
      "The character encoding to use while writing the message.";


  /**
   * Delegates with false, so the returned keys leave out username and password.
   */
  public static ConfigKeys defineJmsBaseConfigKeys() {
    return defineJmsBaseConfigKeys(false);
  }

  /**
   * The security keys are defined first, and only when the flag is set. The rest are defined on
   * every call, and the method returns the ConfigKeys without registering it anywhere. No
   * orderInGroup is set on these keys.
   */
  public static ConfigKeys defineJmsBaseConfigKeys(boolean includeSecurityConfigKeys) {
    ConfigKeys configKeys = new ConfigKeys();
    if (includeSecurityConfigKeys) {
      configKeys.define(USERNAME_CONFIG)
          .defaultValue(USERNAME_DEFAULT)
          .displayName(USERNAME_DISPLAY)
          .documentation(USERNAME_DOC)
          .type(Type.STRING)
          .importance(Importance.HIGH)
          .width(Width.MEDIUM)
          .group(JMS_GROUP);
      configKeys.define(PASSWORD_CONFIG)
          .defaultValue(PASSWORD_DEFAULT)
          .displayName(PASSWORD_DISPLAY)
          .documentation(PASSWORD_DOC)
          .type(Type.PASSWORD)
          .importance(Importance.HIGH)
          .width(Width.MEDIUM)
          .group(JMS_GROUP);
    }

    configKeys.define(DESTINATION_NAME_CONFIG)
        .defaultValue(DESTINATION_NAME_DEFAULT)
        .displayName(DESTINATION_NAME_DISPLAY)
        .documentation(DESTINATION_NAME_DOC)
        .type(Type.STRING)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .group(JMS_GROUP);
    // ValidString.in rejects any type other than queue or topic when the config is parsed.
    configKeys.define(DESTINATION_TYPE_CONFIG)
        .defaultValue(DESTINATION_TYPE_DEFAULT)
        .displayName(DESTINATION_TYPE_DISPLAY)
        .documentation(DESTINATION_TYPE_DOC)
        .validator(ConfigDef.ValidString.in(VALID_DESTINATIONS))
        .type(Type.STRING)
        .importance(Importance.HIGH)
        .width(Width.MEDIUM)
        .group(JMS_GROUP);
    configKeys.define(FORWARD_KAFKA_KEY_CONFIG)
        .defaultValue(FORWARD_KAFKA_KEY_DEFAULT)
        .displayName(FORWARD_KAFKA_KEY_DISPLAY)
        .documentation(FORWARD_KAFKA_KEY_DOC)
        .type(Type.BOOLEAN)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .group(JMS_GROUP);
    configKeys.define(FORWARD_KAFKA_METADATA_CONFIG)
        .defaultValue(FORWARD_KAFKA_METADATA_DEFAULT)
        .displayName(FORWARD_KAFKA_METADATA_DISPLAY)
        .documentation(FORWARD_KAFKA_METADATA_DOC)
        .type(Type.BOOLEAN)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .group(JMS_GROUP);
    configKeys.define(FORWARD_KAFKA_HEADERS_CONFIG)
        .defaultValue(FORWARD_KAFKA_HEADERS_DEFAULT)
        .displayName(FORWARD_KAFKA_HEADERS_DISPLAY)
        .documentation(FORWARD_KAFKA_HEADERS_DOC)
        .type(Type.BOOLEAN)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .group(JMS_GROUP);
    // atLeast(0) rejects negative retry counts.
    configKeys.define(CONNECTION_MAX_RETRIES_CONFIG)
        .defaultValue(CONNECTION_MAX_RETRIES_DEFAULT)
        .displayName(CONNECTION_MAX_RETRIES_DISPLAY)
        .documentation(CONNECTION_MAX_RETRIES_DOC)
        .type(Type.INT)
        .validator(Validators.atLeast(0))
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .group(JMS_GROUP);
    configKeys.define(CONNECTION_BACKOFF_MS_CONFIG)
        .defaultValue(CONNECTION_BACKOFF_MS_DEFAULT)
        .displayName(CONNECTION_BACKOFF_MS_DISPLAY)
        .documentation(CONNECTION_BACKOFF_MS_DOC)
        .type(Type.INT)
        .importance(Importance.LOW)
        .width(Width.SHORT)
        .group(JMS_GROUP);
    return configKeys;
  }

  /**
   * Registers the keys directly on the given ConfigDef instead of returning them. The format key
   * is built by Formatters.ConfigKeyBuilder straight into configDef, while the character encoding
   * key goes through a local ConfigKeys that is added at the end.
   */
  public static void defineJmsFormatConfigKeys(ConfigDef configDef) {
    // Pre-incremented for each key, so the message format gets order 1 and the character encoding
    // gets order 2 within the formatter group.
    int orderInGroup = 0;
    ConfigKeys configKeys = new ConfigKeys();
    Formatters.ConfigKeyBuilder.withName(JMS_MESSAGE_FORMAT_CONFIG)
        .defaultFormat(JMS_MESSAGE_FORMAT_DEFAULT)
        .displayName(JMS_MESSAGE_FORMAT_DISPLAY)
        .documentation(JMS_MESSAGE_FORMAT_DOC)
        .importance(Importance.HIGH)
        .width(Width.LONG)
        .group(JMS_FORMAT_GROUP)
        .orderInGroup(++orderInGroup)
        .build(configDef);
    // Accepts only the canonical names of six standard charsets, such as "UTF-8" or "ISO-8859-1".
    configKeys.define(CHARACTER_SET_CONFIG)
        .defaultValue(CHARACTER_SET_DEFAULT)
        .displayName(CHARACTER_SET_DISPLAY)
        .documentation(CHARACTER_SET_DOC)
        .type(ConfigDef.Type.STRING)
        .validator(Validators.oneOf(new String[] {
            StandardCharsets.UTF_8.name(),
            StandardCharsets.ISO_8859_1.name(),
            StandardCharsets.US_ASCII.name(),
            StandardCharsets.UTF_16.name(),
            StandardCharsets.UTF_16BE.name(),
            StandardCharsets.UTF_16LE.name()
        }))
        .importance(ConfigDef.Importance.LOW)
        .width(ConfigDef.Width.MEDIUM)
        .orderInGroup(++orderInGroup)
        .group(JMS_FORMAT_GROUP);
    // Without this call the character encoding key would be built but never added to configDef.
    configKeys.addKeysTo(configDef, Collections.emptyMap());
  }

  /**
   * Builds the JMS producer settings under JMS_PRODUCER_GROUP and returns them to the caller to
   * register.
   */
  public static ConfigKeys defineJmsProducerConfigKeys() {
    ConfigKeys configKeys = new ConfigKeys();
    // Declared LONG and bounded by Validators.between(0L, 99999999900L), and the default of 0 lies
    // within that range.
    configKeys.define(TIME_TO_LIVE_MS_CONFIG)
        .defaultValue(TIME_TO_LIVE_MS_DEFAULT)
        .displayName(TIME_TO_LIVE_MS_DISPLAY)
        .documentation(TIME_TO_LIVE_MS_DOC)
        .type(ConfigDef.Type.LONG)
        .validator(Validators.between(0L, 99999999900L))
        .importance(ConfigDef.Importance.LOW)
        .width(ConfigDef.Width.MEDIUM)
        .group(JMS_PRODUCER_GROUP);
    // The validator and the recommender both derive from JmsDeliveryMode, so the accepted values
    // and the suggested values come from the same enum.
    configKeys.define(DELIVERY_MODE_CONFIG)
        .defaultValue(DELIVERY_MODE_DEFAULT)
        .displayName(DELIVERY_MODE_DISPLAY)
        .documentation(DELIVERY_MODE_DOC)
        .type(ConfigDef.Type.STRING)
        .validator(Validators.oneOf(JmsDeliveryMode.class))
        .recommender(Recommenders.enumValues(JmsDeliveryMode.class))
        .importance(ConfigDef.Importance.LOW)
        .width(ConfigDef.Width.MEDIUM)
        .group(JMS_PRODUCER_GROUP);
    // Both disable flags default to false, so message IDs and timestamps stay enabled unless a
    // connector sets them.
    configKeys.define(DISABLE_MESSAGE_ID_CONFIG)
        .defaultValue(DISABLE_MESSAGE_ID_DEFAULT)
        .displayName(DISABLE_MESSAGE_ID_DISPLAY)
        .documentation(DISABLE_MESSAGE_ID_DOC)
        .type(ConfigDef.Type.BOOLEAN)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .group(JMS_PRODUCER_GROUP);
    configKeys.define(DISABLE_MESSAGE_TIMESTAMP_CONFIG)
        .defaultValue(DISABLE_MESSAGE_TIMESTAMP_DEFAULT)
        .displayName(DISABLE_MESSAGE_TIMESTAMP_DISPLAY)
        .documentation(DISABLE_MESSAGE_TIMESTAMP_DOC)
        .type(ConfigDef.Type.BOOLEAN)
        .importance(Importance.LOW)
        .width(Width.MEDIUM)
        .group(JMS_PRODUCER_GROUP);
    return configKeys;
  }
}
