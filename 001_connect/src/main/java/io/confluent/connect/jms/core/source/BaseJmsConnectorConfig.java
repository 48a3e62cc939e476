/*
 * Declares the configuration keys shared by JMS source connectors, adds them to a Kafka ConfigDef,
 * and reads the parsed values back through typed accessors. Each static add*Configs method appends
 * one group of keys to a ConfigDef supplied by the caller and returns it, so the calls can be
 * chained. Those methods number their keys after the ones already in the group. A caller builds
 * the ConfigDef first, then passes it with the raw settings to the constructor, which validates
 * them through AbstractConfig and caches the destination name and type. The retry accessors derive
 * every duration from the single max-retry-time setting.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.config.ConfigUtils;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.Context;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

public class BaseJmsConnectorConfig extends AbstractConfig {

  /**
   * The license and license-topic keys are re-exported from LicenseConfigUtil so connector code
   * can reach them through this class; their definitions come from
   * LicenseConfigUtil.addToConfigDef.
   */
  public static final String CONFLUENT_LICENSE_CONFIG = LicenseConfigUtil.CONFLUENT_LICENSE_CONFIG;
  public static final String CONFLUENT_LICENSE_DISPLAY = LicenseConfigUtil.CONFLUENT_LICENSE_DISPLAY;
  public static final String CONFLUENT_LICENSE_DEFAULT = LicenseConfigUtil.CONFLUENT_LICENSE_DEFAULT;
  public static final String CONFLUENT_LICENSE_DOC = LicenseConfigUtil.CONFLUENT_LICENSE_DOC;

  public static final String CONFLUENT_TOPIC_CONFIG = LicenseConfigUtil.CONFLUENT_TOPIC_CONFIG;
  public static final String CONFLUENT_TOPIC_DISPLAY = LicenseConfigUtil.CONFLUENT_TOPIC_DISPLAY;
  public static final String CONFLUENT_TOPIC_DEFAULT = LicenseConfigUtil.CONFLUENT_TOPIC_DEFAULT;
  public static final String CONFLUENT_TOPIC_DOC = LicenseConfigUtil.CONFLUENT_TOPIC_DOC;

  public static final String CONFLUENT_TOPIC_PREFIX = LicenseConfigUtil.CONFLUENT_TOPIC_PREFIX;
  public static final String CONFLUENT_TOPIC_PRODUCER_PREFIX =
      LicenseConfigUtil.CONFLUENT_TOPIC_PRODUCER_PREFIX;
  public static final String CONFLUENT_TOPIC_CONSUMER_PREFIX =
      LicenseConfigUtil.CONFLUENT_TOPIC_CONSUMER_PREFIX;

  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_CONFIG =
      LicenseConfigUtil.CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_CONFIG;
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DISPLAY =
      LicenseConfigUtil.CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DISPLAY;
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DOC =
      LicenseConfigUtil.CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DOC;

  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_CONFIG =
      LicenseConfigUtil.CONFLUENT_TOPIC_REPLICATION_FACTOR_CONFIG;
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_DISPLAY =
      LicenseConfigUtil.CONFLUENT_TOPIC_REPLICATION_FACTOR_DISPLAY;
  public static final int CONFLUENT_TOPIC_REPLICATION_FACTOR_DEFAULT =
      LicenseConfigUtil.CONFLUENT_TOPIC_REPLICATION_FACTOR_DEFAULT;
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_DOC =
      LicenseConfigUtil.CONFLUENT_TOPIC_REPLICATION_FACTOR_DOC;

  /**
   * addJmsTopicConfigs defines this key without a default, so parsing fails with a ConfigException
   * when the key is absent.
   */
  public static final String DESTINATION_NAME_CONFIG = "jms.destination.name";
  public static final String DESTINATION_NAME_DISPLAY = "Destination Name";
  protected static final String DESTINATION_NAME_DOC =
      "The name of the JMS destination (queue or topic) to read from.";

  public static final String DESTINATION_TYPE_CONFIG = "jms.destination.type";
  public static final String DESTINATION_TYPE_DISPLAY = "Destination Type";
  protected static final String DESTINATION_TYPE_DOC =
      "The type of JMS destination, which is either `queue` or `topic`.";

  public static final String BATCH_SIZE_CONFIG = "batch.size";
  public static final String BATCH_SIZE_DISPLAY = "Batch Size";
  public static final int BATCH_SIZE_DEFAULT = 1024;
  protected static final String BATCH_SIZE_DOC =
      "The maximum number of records that a connector task may read from the JMS broker before "
          + "writing to Kafka. The task holds these records until they are acknowledged in Kafka, "
          + "so this may affect memory usage.";

  public static final String MAX_PENDING_CONFIG = "max.pending.messages";
  public static final String MAX_PENDING_DISPLAY = "Unacknowledged Messages Limit";
  public static final int MAX_PENDING_DEFAULT = 4096;
  protected static final String MAX_PENDING_DOC =
      "The maximum number of messages per task that can be received from JMS brokers and produced to "
          + "Kafka before the task acknowledges the JMS session/messages. If the task fails and is "
          + "restarted, this is the maximum number of JMS messages the task may duplicate in Kafka. This "
          + "is typically set larger than ``batch.size``. A smaller value than ``batch.size`` limits "
          + "the size of the batches.";

  public static final String MAX_POLL_DURATION_MS_CONFIG = "max.poll.duration";
  public static final String MAX_POLL_DURATION_MS_DISPLAY =
      "Maximum time to wait for a single poll in milliseconds.";
  /**
   * Sixty seconds, that is 60000 ms, cast to int because the key is defined as Type.INT.
   */
  public static final int MAX_POLL_DURATION_MS_DEFAULT = (int) TimeUnit.SECONDS.toMillis(60);
  protected static final String MAX_POLL_DURATION_MS_DOC =
      "The maximum amount of time each task can build a batch. The batch is closed "
          + "and sent to Kafka if not enough messages are read during the time allotted. "
          + "This helps limit connector lag when the JMS queue/topic has a lower throughput.";

  /**
   * The key string is the JNDI constant itself (java.naming.security.principal), so the setting
   * name matches the JNDI environment property name; PASSWORD_CONFIG does the same with
   * SECURITY_CREDENTIALS.
   */
  public static final String USERNAME_CONFIG = Context.SECURITY_PRINCIPAL;
  public static final String USERNAME_DISPLAY = "Username";
  protected static final String USERNAME_DOC =
      "The security principal to connect with. This is typically a username. See "
          + "`Context.SECURITY_PRINCIPAL <https://docs.oracle.com/javase/7/docs/api/javax/naming"
          + "/Context.html#SECURITY_PRINCIPAL>`_ for more details. The documentation for your "
          + "JMS provider will be helpful as well.";

  public static final String PASSWORD_CONFIG = Context.SECURITY_CREDENTIALS;
  public static final String PASSWORD_DISPLAY = "Password";
  protected static final String PASSWORD_DOC =
      "The security credentials to connect with. This is typically a password. See "
          + "`Context.SECURITY_CREDENTIALS <https://docs.oracle.com/javase/7/docs/api/javax/naming"
          + "/Context.html#SECURITY_CREDENTIALS>`_ for more details. The documentation for your "
          + "JMS provider will be helpful as well.";

  public static final String MAX_TOTAL_RETRY_TIME_MS_CONFIG = "max.retry.time";

  public enum DestinationType {
    QUEUE,
    TOPIC;

    /**
     * Returns the constant names in declaration order, ["QUEUE", "TOPIC"], which serve as the
     * allowed values for the destination type validator.
     */
    public static List<String> getNames() {
      return Arrays.stream(DestinationType.class.getEnumConstants())
                   .map(Enum::name)
                   .collect(Collectors.toList());
    }

  }

  /**
   * The default is 3,600,000 ms. That is at least MIN_TIME_BETWEEN_RETRIES, so retries are enabled
   * unless the setting is changed.
   */
  public static final long MAX_TOTAL_RETRY_TIME_MS_DEFAULT = TimeUnit.HOURS.toMillis(1);
  public static final String MAX_TOTAL_RETRY_TIME_MS_DISPLAY =
      "Max Retry Time in Milliseconds";
  public static final String MAX_TOTAL_RETRY_TIME_MS_DOC =
      "The maximum total time in milliseconds the connector will retry when receiving a retriable exception. "
          + "This value must be at least 100 milliseconds if retry functionality is desired. If a value of less than "
          + "100 milliseconds is configured, it will be assumed that no retry functionality is desired."
          + "Additionally, some retriable exceptions will require establishing a new JMS session";


  /**
   * Together with the maximum below, this sets the allowed receive-block range of 10 to 1,800,000
   * ms, which Range.between enforces and the doc text quotes.
   */
  public static final Duration MIN_JMS_RECEIVE_BLOCK_DURATION = Duration.ofMillis(10);

  public static final Duration MAX_JMS_RECEIVE_BLOCK_DURATION = Duration.ofMinutes(30);

  public static final String JMS_RECEIVE_BLOCK_DURATION_MS_CONFIG = "jms.receive.block.duration";
  public static final long JMS_RECEIVE_BLOCK_DURATION_MS_DEFAULT = TimeUnit.SECONDS.toMillis(5);
  public static final String JMS_RECEIVE_BLOCK_DURATION_MS_DISPLAY =
      "Receive block time in milliseconds";
  /**
   * The bounds are concatenated during static initialization, so both Duration fields must stay
   * declared above this line; otherwise they are still null here and class loading fails.
   */
  public static final String JMS_RECEIVE_BLOCK_DURATION_MS_DOC =
      "Maximum time in milliseconds a JMS receive call will be blocked. Setting this value helps "
          + "in reducing the number of empty receive calls, the call will be blocked until the "
          + "task receives a message. This value could be in the range of "
          + MIN_JMS_RECEIVE_BLOCK_DURATION.toMillis() + " milliseconds to "
          + MAX_JMS_RECEIVE_BLOCK_DURATION.toMillis() + " milliseconds";


  /**
   * Group names shown in configuration UIs; addCredentialsConfigs falls back to JMS_GROUP and
   * addJmsTopicConfigs to SESSION_GROUP when given a null group.
   */
  protected static final String JMS_GROUP = "JMS Connection";
  protected static final String SESSION_GROUP = "JMS Session";
  protected static final String CONFLUENT_GROUP = "Confluent Platform";
  protected static final String RETRY_GROUP = "Retry";

  /**
   * Both fields are cached once in the constructor; every other value is read on demand from the
   * parsed configuration.
   */
  public final String destinationName;
  public final DestinationType destinationType;

  /**
   * Appends the destination, batching, poll and receive-block keys to group, or to SESSION_GROUP
   * when group is null. The order starts at the number of keys already in the group and is
   * incremented before each define. For example, with 3 existing keys, the destination name gets 4
   * and the receive block gets 9. ConfigDef.define rejects a key defined twice, so this can be
   * applied only once per ConfigDef.
   */
  public static ConfigDef addJmsTopicConfigs(ConfigDef configDef, String group) {
    group = group != null ? group : SESSION_GROUP;
    int order = ConfigUtils.keysInGroup(configDef, group);

    order++;
    configDef.define(
        DESTINATION_NAME_CONFIG,
        Type.STRING,
        Importance.HIGH,
        DESTINATION_NAME_DOC,
        group,
        order,
        Width.LONG,
        DESTINATION_NAME_DISPLAY
    );

    order++;
    // The default is "QUEUE". The validator limits values to the names from getNames, and the
    // recommender offers TOPIC and QUEUE as choices.
    configDef.define(
        DESTINATION_TYPE_CONFIG,
        Type.STRING,
        DestinationType.QUEUE.name(),
        Validators.oneStringOf(DestinationType.getNames(), false),
        Importance.HIGH,
        DESTINATION_TYPE_DOC,
        group,
        order,
        Width.MEDIUM,
        DESTINATION_TYPE_DISPLAY,
        Recommenders.anyOf(DestinationType.TOPIC.name(), DestinationType.QUEUE.name())
    );

    order++;
    configDef.define(
        BATCH_SIZE_CONFIG,
        Type.INT,
        BATCH_SIZE_DEFAULT,
        Range.atLeast(1),
        Importance.LOW,
        BATCH_SIZE_DOC,
        group,
        order,
        Width.MEDIUM,
        BATCH_SIZE_DISPLAY
    );

    order++;
    configDef.define(
        MAX_PENDING_CONFIG,
        Type.INT,
        MAX_PENDING_DEFAULT,
        Range.atLeast(1),
        Importance.LOW,
        MAX_PENDING_DOC,
        group,
        order,
        Width.MEDIUM,
        MAX_PENDING_DISPLAY
    );

    order++;
    configDef.define(
        MAX_POLL_DURATION_MS_CONFIG,
        Type.INT,
        MAX_POLL_DURATION_MS_DEFAULT,
        Range.atLeast(1),
        Importance.LOW,
        MAX_POLL_DURATION_MS_DOC,
        group,
        order,
        Width.MEDIUM,
        MAX_POLL_DURATION_MS_DISPLAY
    );

    order++;
    // Defined as LONG, unlike the INT poll duration, so jmsReceiveBlockDuration reads it with
    // getLong.
    configDef.define(
        JMS_RECEIVE_BLOCK_DURATION_MS_CONFIG,
        Type.LONG,
        JMS_RECEIVE_BLOCK_DURATION_MS_DEFAULT,
        Range.between(MIN_JMS_RECEIVE_BLOCK_DURATION.toMillis(),
            MAX_JMS_RECEIVE_BLOCK_DURATION.toMillis()),
        Importance.LOW,
        JMS_RECEIVE_BLOCK_DURATION_MS_DOC,
        group,
        order,
        Width.MEDIUM,
        JMS_RECEIVE_BLOCK_DURATION_MS_DISPLAY
    );

    return configDef;
  }

  /**
   * Adds the username and password to group, or to JMS_GROUP when group is null, numbered after
   * the existing keys. Both default to "" so neither is required, and the PASSWORD type keeps the
   * value masked when the config is printed.
   */
  public static ConfigDef addCredentialsConfigs(ConfigDef configDef, String group) {
    group = group != null ? group : JMS_GROUP;
    int order = ConfigUtils.keysInGroup(configDef, group);

    order++;
    configDef.define(
        USERNAME_CONFIG,
        Type.STRING,
        "",
        Importance.HIGH,
        USERNAME_DOC,
        group,
        order,
        Width.MEDIUM,
        USERNAME_DISPLAY
    );

    order++;
    configDef.define(
        PASSWORD_CONFIG,
        Type.PASSWORD,
        "",
        Importance.HIGH,
        PASSWORD_DOC,
        group,
        order,
        Width.MEDIUM,
        PASSWORD_DISPLAY
    );

    return configDef;
  }

  /**
   * The license keys are defined by LicenseConfigUtil, here in CONFLUENT_GROUP.
   */
  public static ConfigDef addLicenseConfigs(ConfigDef configDef) {
    return LicenseConfigUtil.addToConfigDef(configDef, CONFLUENT_GROUP);
  }

  /**
   * The key is defined with no range validator, so any long passes validation. A value below 100
   * ms switches retries off through hasRetriesEnabled instead of being rejected.
   */
  public static ConfigDef addRetryConfigs(final ConfigDef configDef) {
    int order = ConfigUtils.keysInGroup(configDef, CONFLUENT_GROUP);
    configDef.define(
        MAX_TOTAL_RETRY_TIME_MS_CONFIG,
        Type.LONG,
        MAX_TOTAL_RETRY_TIME_MS_DEFAULT,
        Importance.LOW,
        MAX_TOTAL_RETRY_TIME_MS_DOC,
        RETRY_GROUP,
        ++order,
        Width.SHORT,
        MAX_TOTAL_RETRY_TIME_MS_DISPLAY
    );
    return configDef;
  }

  /**
   * Fixed bounds for the wait between retries. MIN_TIME_BETWEEN_RETRIES also serves as the
   * threshold that decides whether retries are enabled.
   */
  public static final Duration MAX_TIME_BETWEEN_RETRIES = Duration.ofMinutes(1);
  public static final Duration MIN_TIME_BETWEEN_RETRIES = Duration.ofMillis(100);


  /**
   * The superclass parses and validates parsedConfig against config and throws ConfigException on
   * missing or invalid values, so the lines below read values that are already checked. The type
   * is uppercased before valueOf, so "topic" yields TOPIC; a name matching neither constant throws
   * IllegalArgumentException.
   */
  public BaseJmsConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
    super(config, parsedConfig);
    this.destinationName = getString(DESTINATION_NAME_CONFIG);
    this.destinationType = DestinationType.valueOf(getString(DESTINATION_TYPE_CONFIG).toUpperCase());
  }

  protected String username() {
    return getString(USERNAME_CONFIG);
  }

  /**
   * getPassword returns the masking wrapper, and value() exposes the raw string, which is "" when
   * unset because of the default.
   */
  protected String password() {
    return getPassword(PASSWORD_CONFIG).value();
  }

  protected int batchSize() {
    return getInt(BATCH_SIZE_CONFIG);
  }

  protected int maxPending() {
    return getInt(MAX_PENDING_CONFIG);
  }

  protected int maxPollDuration() {
    return getInt(MAX_POLL_DURATION_MS_CONFIG);
  }

  /**
   * Retries count as enabled when the max retry time is at least 100 ms: 100 enables them, while
   * 99 or a negative value disables them.
   */
  protected boolean hasRetriesEnabled() {
    long maxRetryTimeMs = getLong(MAX_TOTAL_RETRY_TIME_MS_CONFIG);
    return (maxRetryTimeMs >= MIN_TIME_BETWEEN_RETRIES.toMillis());
  }

  /**
   * Returns 0 when retries are disabled; for example, a configured 50 yields 0 rather than 50, so
   * callers get no retry budget at all.
   */
  protected long maxRetryTimeMs() {
    return hasRetriesEnabled() ? getLong(MAX_TOTAL_RETRY_TIME_MS_CONFIG) : 0;
  }

  protected Duration maxTotalTimeToRetry() {
    return Duration.ofMillis(maxRetryTimeMs());
  }

  /**
   * With retries off, both wait bounds drop to Duration.ZERO, matching the zero total that
   * maxTotalTimeToRetry returns.
   */
  protected Duration maxTimeToWaitBetweenRetries() {
    return hasRetriesEnabled() ? MAX_TIME_BETWEEN_RETRIES : Duration.ZERO;
  }

  protected Duration minTimeToWaitBetweenRetries() {
    return hasRetriesEnabled() ? MIN_TIME_BETWEEN_RETRIES : Duration.ZERO;
  }

  protected Duration jmsReceiveBlockDuration() {
    return Duration.ofMillis(getLong(JMS_RECEIVE_BLOCK_DURATION_MS_CONFIG));
  }

  /**
   * These license accessors pass this config to LicenseConfigUtil; the connector's
   * createLicenseManager consumes them when building its license manager.
   */
  protected String licenseDefaultClientId() {
    return LicenseConfigUtil.licenseDefaultClientId(this);
  }

  protected Map<String, Object> licenseProducerConfig() {
    return LicenseConfigUtil.licenseProducerConfig(this);
  }

  protected Map<String, Object> licenseConsumerConfig() {
    return LicenseConfigUtil.licenseConsumerConfig(this);
  }

  protected Map<String, Object> licenseTopicAdminConfig() {
    return LicenseConfigUtil.licenseTopicAdminConfig(this);
  }

  protected String licenseTopicName() {
    return getString(CONFLUENT_TOPIC_CONFIG);
  }

  protected String license() {
    return getString(CONFLUENT_LICENSE_CONFIG);
  }
}
