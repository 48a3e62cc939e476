/*
 * Declares the configuration keys shared by JMS connectors and the static helpers that register
 * them on a Kafka ConfigDef: one for destination and batching settings, one for JMS credentials
 * and one for the license topic settings. A connector builds its ConfigDef with these helpers,
 * then passes it with the raw property map to the constructor. The constructor parses and
 * validates everything through AbstractConfig and caches the destination name and type. The
 * protected accessors read typed values back, and the license* helpers regroup raw properties
 * under the confluent.topic prefixes into client maps for the license manager.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.config.ConfigUtils;
import io.confluent.connect.utils.licensing.LicenseValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;
import org.apache.kafka.common.config.ConfigDef.Width;

public class BaseJmsConnectorConfig extends AbstractConfig {

  public static final String CONFLUENT_LICENSE_CONFIG = "confluent.license";
  public static final String CONFLUENT_LICENSE_DISPLAY = "License";
  public static final String CONFLUENT_LICENSE_DEFAULT = "";
  public static final String CONFLUENT_LICENSE_DOC =
      "Confluent will issue a license key to each subscriber. The license key will be a short "
      + "snippet of text that you can copy and paste. Without the license key, you can use the "
      + "connector for a 30-day trial period. If you are a subscriber, please contact Confluent "
      + "Support for more information.";

  public static final String CONFLUENT_TOPIC_CONFIG = "confluent.topic";
  public static final String CONFLUENT_TOPIC_DISPLAY = "Confluent Topic";
  public static final String CONFLUENT_TOPIC_DEFAULT = "_confluent-command";
  public static final String CONFLUENT_TOPIC_DOC =
      "Name of the Kafka topic used for Confluent Platform configuration, including licensing "
      + "information.";
  /**
   * Prefix stripped from raw properties by the license* helpers below, so the remaining suffix
   * becomes an ordinary client property name.
   */
  public static final String CONFLUENT_TOPIC_PREFIX = "confluent.topic.";
  /**
   * Producer-only overrides; the producer and admin helpers apply them after the common prefix, so
   * they win on a clashing key.
   */
  public static final String CONFLUENT_TOPIC_PRODUCER_PREFIX = "confluent.topic.producer.";
  /**
   * Consumer-only overrides; the consumer and admin helpers apply them after the common prefix, so
   * they win on a clashing key.
   */
  public static final String CONFLUENT_TOPIC_CONSUMER_PREFIX = "confluent.topic.consumer.";

  /**
   * This key itself starts with CONFLUENT_TOPIC_PREFIX, so it reaches all three license client
   * maps as bootstrap.servers.
   */
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_CONFIG =
      "confluent.topic.bootstrap.servers";
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DISPLAY =
      "Confluent Topic Servers";
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DOC =
      "A list of host/port pairs to use for establishing the initial connection to the Kafka "
          + "cluster used for licensing. All servers in the cluster will be discovered from the "
          + "initial connection. This list should be in the form <code>host1:port1,host2:port2,"
          + "...</code>. Since these servers are just used for the initial connection to "
          + "discover the full cluster membership (which may change dynamically), this list "
          + "need not contain the full set of servers "
          + "(you may want more than one, though, in case a server is down).";

  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_CONFIG =
      "confluent.topic.replication.factor";
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_DISPLAY =
      "Confluent Topic Replication Factor";
  /**
   * No range validator is attached to this key in addLicenseConfigs, so any int parses.
   */
  public static final int CONFLUENT_TOPIC_REPLICATION_FACTOR_DEFAULT = 3;
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_DOC =
      "The replication factor for the Kafka topic used for Confluent "
          + "Platform configuration, including licensing information. This is used only "
          + "if the topic does not already exist, and the default of 3 is appropriate for "
          + "production use. If you are using a development environment with less than 3 brokers, "
          + "you must set this to the number of brokers (often 1).";

  /**
   * Defined without a default, so parsing fails when it is absent.
   */
  public static final String DESTINATION_NAME_CONFIG = "jms.destination.name";
  public static final String DESTINATION_NAME_DISPLAY = "Destination Name";
  protected static final String DESTINATION_NAME_DOC = "The name of the JMS destination (queue or "
                                                       + "topic) to read from.";

  public static final String DESTINATION_TYPE_CONFIG = "jms.destination.type";
  public static final String DESTINATION_TYPE_DISPLAY = "Destination Type";
  protected static final String DESTINATION_TYPE_DOC = "The type of JMS destination, which is "
                                                       + "either `queue` or `topic`.";

  public static final String BATCH_SIZE_CONFIG = "batch.size";
  public static final String BATCH_SIZE_DISPLAY = "Batch Size";
  public static final int BATCH_SIZE_DEFAULT = 1024;
  protected static final String BATCH_SIZE_DOC =
      "The maximum number of records that a connector task may read from the JMS broker before"
      + " writing to Kafka. The task holds these records until they are acknowledged in Kafka, "
      + "so this may affect memory usage.";

  /**
   * Counted across polls, not within one: with the defaults 1024 and 4096 the task returns up to
   * four full batches before it stops and waits for all of them to be committed.
   */
  public static final String MAX_PENDING_CONFIG = "max.pending.messages";
  public static final String MAX_PENDING_DISPLAY = "Unacknowledged Messages Limit";
  public static final int MAX_PENDING_DEFAULT = 4096;
  protected static final String MAX_PENDING_DOC =
      "The maximum number of messages per task that can be received from JMS brokers and "
      + "produced to Kafka before the task acknowledges the JMS session/messages. If the task "
      + "fails and is restarted, this is the maximum number of JMS messages the task may "
      + "duplicate in Kafka. This is typically set larger than ``batch.size``. "
      + "A smaller value than ``batch.size`` limits the size of the batches.";

  /**
   * Milliseconds, although the key has no unit suffix; the task measures it from the start of each
   * poll.
   */
  public static final String MAX_POLL_DURATION_MS_CONFIG = "max.poll.duration";
  public static final String MAX_POLL_DURATION_MS_DISPLAY =
      "Maximum time to wait for a single poll in milliseconds.";
  public static final int MAX_POLL_DURATION_MS_DEFAULT = 60000;
  protected static final String MAX_POLL_DURATION_MS_DOC =
      "The maximum amount of time each task can build a batch. The batch is closed and sent to "
      + "Kafka if not enough messages are read during the time allotted. "
      + "This helps limit connector lag when the JMS queue/topic has a lower throughput.";

  /**
   * The key reuses the JNDI Context.SECURITY_PRINCIPAL property name.
   */
  public static final String USERNAME_CONFIG = "java.naming.security.principal";
  public static final String USERNAME_DISPLAY = "Username";
  protected static final String USERNAME_DOC =
      "The security principal to connect with. This is typically a username. See "
      + "`Context.SECURITY_PRINCIPAL <https://docs.oracle.com/javase/7/docs/api/javax/naming/"
      + "Context.html#SECURITY_PRINCIPAL>`_"
      + " for more details. "
      + "The documentation for your JMS provider will be helpful as well.";

  /**
   * The key reuses the JNDI Context.SECURITY_CREDENTIALS property name.
   */
  public static final String PASSWORD_CONFIG = "java.naming.security.credentials";
  public static final String PASSWORD_DISPLAY = "Password";
  protected static final String PASSWORD_DOC =
      "The security credentials to connect with. This is typically a password. See "
      + "`Context.SECURITY_CREDENTIALS <https://docs.oracle.com/javase/7/docs/api/javax/naming/"
      + "Context.html#SECURITY_CREDENTIALS>`_"
      + " for more details. "
      + "The documentation for your JMS provider will be helpful as well.";

  /**
   * Default group names: the first two are used when a helper receives a null group, and
   * addLicenseConfigs always uses the third.
   */
  protected static final String JMS_GROUP = "JMS Connection";
  protected static final String SESSION_GROUP = "JMS Session";
  protected static final String CONFLUENT_GROUP = "Confluent Platform";

  /**
   * Cached at construction so the task can read them as plain fields.
   */
  public final String destinationName;
  public final String destinationType;

  /**
   * Add configuration options related to the JMS session (destination and batching).
   *
   * @param configDef the configuration definition; may not be null
   * @param groupName the name of the group for these configs; may be null if the default group
   *                  should be used
   * @return the configuration definition; never null
   */
  public static ConfigDef addJmsTopicConfigs(ConfigDef configDef, String groupName) {
    if (groupName == null) {
      groupName = SESSION_GROUP;
    }
    // The new keys are numbered after the value ConfigUtils.keysInGroup returns for the group;
    // each define pre-increments it, so if it returns 2, destination name gets 3, type 4 and max
    // poll duration 7.
    int orderInGroup = ConfigUtils.keysInGroup(configDef, groupName);

    // No default value, so AbstractConfig raises a ConfigException at parse time when the
    // destination name is missing.
    configDef.define(
        DESTINATION_NAME_CONFIG,
        Type.STRING,
        Importance.HIGH,
        DESTINATION_NAME_DOC,
        groupName,
        ++orderInGroup,
        Width.LONG,
        DESTINATION_NAME_DISPLAY
    );

    // Defaults to queue, and the validator accepts only the exact strings queue or topic, so any
    // other spelling fails at parse time.
    configDef.define(
        DESTINATION_TYPE_CONFIG,
        Type.STRING,
        "queue",
        ValidString.in("queue", "topic"),
        Importance.HIGH,
        DESTINATION_TYPE_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        DESTINATION_TYPE_DISPLAY
    );

    // Range.atLeast(1) rejects zero and negative values here and for the next two keys.
    configDef.define(
        BATCH_SIZE_CONFIG,
        Type.INT,
        BATCH_SIZE_DEFAULT,
        ConfigDef.Range.atLeast(1),
        Importance.LOW,
        BATCH_SIZE_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        BATCH_SIZE_DISPLAY
    );

    configDef.define(
        MAX_PENDING_CONFIG,
        Type.INT,
        MAX_PENDING_DEFAULT,
        ConfigDef.Range.atLeast(1),
        Importance.LOW,
        MAX_PENDING_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        MAX_PENDING_DISPLAY
    );

    configDef.define(
        MAX_POLL_DURATION_MS_CONFIG,
        Type.INT,
        MAX_POLL_DURATION_MS_DEFAULT,
        ConfigDef.Range.atLeast(1),
        Importance.LOW,
        MAX_POLL_DURATION_MS_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        MAX_POLL_DURATION_MS_DISPLAY
    );

    return configDef;
  }

  /**
   * Registers username and password in groupName, or in the JMS connection group when it is null,
   * numbering them after the keys already there. Both default to an empty string, so no
   * credentials have to be set; the task treats a blank username as a request to connect without
   * credentials.
   */
  public static ConfigDef addCredentialsConfigs(ConfigDef configDef, String groupName) {
    if (groupName == null) {
      groupName = JMS_GROUP;
    }
    int orderInGroup = ConfigUtils.keysInGroup(configDef, groupName);

    configDef.define(
        USERNAME_CONFIG,
        Type.STRING,
        "",
        Importance.HIGH,
        USERNAME_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        USERNAME_DISPLAY
    );

    // PASSWORD type keeps the value in a Password object whose toString hides it, so it does not
    // show when configs are logged.
    configDef.define(
        PASSWORD_CONFIG,
        Type.PASSWORD,
        "",
        Importance.HIGH,
        PASSWORD_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        PASSWORD_DISPLAY
    );

    return configDef;
  }

  /**
   * Add configuration options related to Confluent Platform/licensing.
   *
   * @param configDef the configuration definition; may not be null
   * @return the configuration definition; never null
   */
  public static ConfigDef addLicenseConfigs(ConfigDef configDef) {
    // There is no group parameter; these keys always go into the Confluent Platform group,
    // numbered after any keys already there.
    int orderInGroup = ConfigUtils.keysInGroup(configDef, CONFLUENT_GROUP);

    // The LicenseValidator runs on this value while the config is parsed.
    configDef.define(
        CONFLUENT_LICENSE_CONFIG,
        Type.STRING,
        CONFLUENT_LICENSE_DEFAULT,
        new LicenseValidator(),
        Importance.HIGH,
        CONFLUENT_LICENSE_DOC,
        CONFLUENT_GROUP,
        ++orderInGroup,
        Width.NONE,
        CONFLUENT_LICENSE_DISPLAY
    );

    // Required, unlike the license key, and parsed as a comma-separated list of host:port entries.
    configDef.define(
        CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_CONFIG,
        Type.LIST,
        ConfigDef.NO_DEFAULT_VALUE,
        Importance.HIGH,
        CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DOC,
        CONFLUENT_GROUP,
        ++orderInGroup,
        Width.LONG,
        CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DISPLAY
    );

    configDef.define(
        CONFLUENT_TOPIC_CONFIG,
        Type.STRING,
        CONFLUENT_TOPIC_DEFAULT,
        Importance.LOW,
        CONFLUENT_TOPIC_DOC,
        CONFLUENT_GROUP,
        ++orderInGroup,
        Width.MEDIUM,
        CONFLUENT_TOPIC_DISPLAY
    );

    configDef.define(
        CONFLUENT_TOPIC_REPLICATION_FACTOR_CONFIG,
        Type.INT,
        CONFLUENT_TOPIC_REPLICATION_FACTOR_DEFAULT,
        Importance.LOW,
        CONFLUENT_TOPIC_REPLICATION_FACTOR_DOC,
        CONFLUENT_GROUP,
        ++orderInGroup,
        Width.MEDIUM,
        CONFLUENT_TOPIC_REPLICATION_FACTOR_DISPLAY
    );

    return configDef;
  }

  /**
   * The ConfigDef must include the keys from addJmsTopicConfigs, because AbstractConfig throws a
   * ConfigException when getString asks for an undefined key.
   */
  public BaseJmsConnectorConfig(ConfigDef config, Map<String, String> parsedConfig) {
    super(config, parsedConfig);
    this.destinationName = this.getString(DESTINATION_NAME_CONFIG);
    this.destinationType = this.getString(DESTINATION_TYPE_CONFIG);
  }

  protected String username() {
    return this.getString(USERNAME_CONFIG);
  }

  protected String password() {
    // Unwraps the Password into plain text for the JMS connection factory.
    return this.getPassword(PASSWORD_CONFIG).value();
  }

  protected int batchSize() {
    return this.getInt(BATCH_SIZE_CONFIG);
  }

  protected int maxPending() {
    return this.getInt(MAX_PENDING_CONFIG);
  }

  protected int maxPollDuration() {
    return this.getInt(MAX_POLL_DURATION_MS_CONFIG);
  }

  protected String licenseDefaultClientId() {
    // Reads the raw name property; for a connector named jms-src this yields
    // jms-src-license-manager, and it yields null when no name was supplied.
    String connectorName = this.originalsStrings().get("name");
    return connectorName != null ? connectorName + "-license-manager" : null;
  }

  protected Map<String, Object> licenseProducerConfig() {
    // Common confluent.topic.* values go in first and producer values overwrite them:
    // confluent.topic.acks=1 with confluent.topic.producer.acks=all gives acks=all.
    Map<String, Object> unifiedConfig = new HashMap<>();
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_PREFIX));
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_PRODUCER_PREFIX));
    return unifiedConfig;
  }

  protected Map<String, Object> licenseConsumerConfig() {
    // Same layering as the producer map, with consumer overrides winning over common values.
    Map<String, Object> unifiedConfig = new HashMap<>();
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_PREFIX));
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_CONSUMER_PREFIX));
    return unifiedConfig;
  }

  protected Map<String, Object> licenseTopicAdminConfig() {
    // Takes both producer and consumer overrides; consumer values are applied last, so they win
    // when both define the same suffix.
    Map<String, Object> unifiedConfig = new HashMap<>();
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_PREFIX));
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_PRODUCER_PREFIX));
    unifiedConfig.putAll(this.originalsWithPrefix(CONFLUENT_TOPIC_CONSUMER_PREFIX));
    return unifiedConfig;
  }

  protected String licenseTopicName() {
    return this.getString(CONFLUENT_TOPIC_CONFIG);
  }

  protected String license() {
    return this.getString(CONFLUENT_LICENSE_CONFIG);
  }
}
