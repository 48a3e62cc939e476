/*
 * Defines the four keys a licensed connector adds to its ConfigDef, and turns a parsed config into
 * a ConnectLicenseManager. addToConfigDef must run on the definition before the config is parsed,
 * because createLicenseManager reads the license and topic values back by key. The producer,
 * consumer and admin client maps are built from the original, unparsed properties under the
 * confluent.topic. prefix. In each map, the client-specific prefixes are layered over the generic
 * one.
 */
package io.confluent.connect.utils.licensing;

import io.confluent.connect.utils.config.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

import static org.apache.kafka.common.config.ConfigDef.NO_DEFAULT_VALUE;

/**
 * The license settings every licensed connector has, and the {@link ConnectLicenseManager} built
 * from them. The license is stored in a Kafka topic; the topic's clients are configured with the
 * {@code confluent.topic.} settings.
 */
public class LicenseConfigUtil {

  /**
   * Validated by LicenseValidator when the config is parsed.
   */
  public static final String CONFLUENT_LICENSE_CONFIG = "confluent.license";
  public static final String CONFLUENT_LICENSE_DISPLAY = "License";
  public static final String CONFLUENT_LICENSE_DEFAULT = "";
  public static final String CONFLUENT_LICENSE_DOC =
      "Confluent will issue a license key to each "
          + "subscriber. The license key will be a short snippet of text that you can copy "
          + "and paste. Without the license key, you can use the connector for a 30-day trial "
          + "period. If you are a subscriber, please contact Confluent Support for more information.";

  public static final String CONFLUENT_TOPIC_CONFIG = "confluent.topic";
  public static final String CONFLUENT_TOPIC_DISPLAY = "Confluent Topic";
  public static final String CONFLUENT_TOPIC_DEFAULT = "_confluent-command";
  public static final String CONFLUENT_TOPIC_DOC = "Name of the Kafka topic used for Confluent "
      + "Platform configuration, including licensing information.";

  public static final String CONFLUENT_TOPIC_PREFIX = "confluent.topic.";
  public static final String CONFLUENT_TOPIC_PRODUCER_PREFIX = "confluent.topic.producer.";
  public static final String CONFLUENT_TOPIC_CONSUMER_PREFIX = "confluent.topic.consumer.";

  /**
   * Because this key sits under the generic prefix, the client maps receive it as
   * bootstrap.servers with no extra mapping.
   */
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_CONFIG =
      CONFLUENT_TOPIC_PREFIX + "bootstrap.servers";
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DISPLAY = "Confluent Topic Servers";
  public static final String CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DOC =
      "A list of host/port pairs to use for establishing the initial connection to the Kafka "
          + "cluster used for licensing. All servers in the cluster will be discovered from the "
          + "initial connection. This list should be in the form "
          + "<code>host1:port1,host2:port2,...</code>. Since these servers are just used for the "
          + "initial connection to discover the full cluster membership (which may change "
          + "dynamically), this list need not contain the full set of servers (you may want more "
          + "than one, though, in case a server is down).";

  /**
   * Reaches the client maps as replication.factor only when set explicitly, since those maps come
   * from originals; the default of 3 exists only among the parsed values.
   */
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_CONFIG =
      CONFLUENT_TOPIC_PREFIX + "replication.factor";
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_DISPLAY =
      "Confluent Topic Replication Factor";
  public static final int CONFLUENT_TOPIC_REPLICATION_FACTOR_DEFAULT = 3;
  public static final String CONFLUENT_TOPIC_REPLICATION_FACTOR_DOC =
      "The replication factor for the Kafka topic used for Confluent Platform "
          + "configuration, including licensing information. This is used only if the topic does not "
          + "already exist, and the default of 3 is appropriate for production use. If you are "
          + "using a development environment with less than 3 brokers, you must set this to the "
          + "number of brokers (often 1).";

  public static final String CONFLUENT_GROUP = "Confluent Platform";

  /**
   * Add the license keys in the "Confluent Platform" group.
   *
   * @return the given definition
   */
  public static ConfigDef addToConfigDef(ConfigDef configDef) {
    return addToConfigDef(configDef, CONFLUENT_GROUP);
  }

  /**
   * Add the license keys in the given group, ordered after the keys already in that group.
   *
   * @return the given definition
   */
  public static ConfigDef addToConfigDef(ConfigDef configDef, String group) {
    // Starts from the count ConfigUtils.keysInGroup gives for the group, and each define below
    // increments it first. With keysInGroup returning 2, the four keys get orders 3, 4, 5 and 6.
    int order = ConfigUtils.keysInGroup(configDef, group);

    order++;
    // ConfigDef.define throws ConfigException for a key that is already defined, so this method
    // can run only once per definition.
    configDef.define(
        CONFLUENT_LICENSE_CONFIG,
        Type.STRING,
        CONFLUENT_LICENSE_DEFAULT,
        new LicenseValidator(),
        Importance.HIGH,
        CONFLUENT_LICENSE_DOC,
        group,
        order,
        Width.NONE,
        CONFLUENT_LICENSE_DISPLAY
    );

    order++;
    // With NO_DEFAULT_VALUE this key is required whenever license configs are added. Parsing fails
    // without it.
    configDef.define(
        CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_CONFIG,
        Type.LIST,
        NO_DEFAULT_VALUE,
        Importance.HIGH,
        CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DOC,
        group,
        order,
        Width.LONG,
        CONFLUENT_TOPIC_BOOTSTRAP_SERVERS_DISPLAY
    );

    order++;
    configDef.define(
        CONFLUENT_TOPIC_CONFIG,
        Type.STRING,
        CONFLUENT_TOPIC_DEFAULT,
        Importance.LOW,
        CONFLUENT_TOPIC_DOC,
        group,
        order,
        Width.MEDIUM,
        CONFLUENT_TOPIC_DISPLAY
    );

    order++;
    configDef.define(
        CONFLUENT_TOPIC_REPLICATION_FACTOR_CONFIG,
        Type.INT,
        CONFLUENT_TOPIC_REPLICATION_FACTOR_DEFAULT,
        Importance.LOW,
        CONFLUENT_TOPIC_REPLICATION_FACTOR_DOC,
        group,
        order,
        Width.MEDIUM,
        CONFLUENT_TOPIC_REPLICATION_FACTOR_DISPLAY
    );

    return configDef;
  }

  /**
   * Build the license manager from a config whose definition has the keys of
   * {@link #addToConfigDef}. Call {@link ConnectLicenseManager#registerOrValidateLicense()} on it
   * before the connector does any work.
   */
  public static ConnectLicenseManager createLicenseManager(AbstractConfig config) {
    // getString throws ConfigException for a key the definition lacks, which is why addToConfigDef
    // must have run on the config's definition.
    return ConnectLicenseManager.create()
        .useLicense(config.getString(CONFLUENT_LICENSE_CONFIG))
        .useTopicName(config.getString(CONFLUENT_TOPIC_CONFIG))
        .useDefaultClientId(licenseDefaultClientId(config))
        .useProducerConfig(licenseProducerConfig(config))
        .useConsumerConfig(licenseConsumerConfig(config))
        .useAdminConfig(licenseTopicAdminConfig(config))
        .build();
  }

  /**
   * Built from the raw "name" property, so "jms-src" gives "jms-src-license-manager". Returns null
   * when the connector has no name.
   */
  public static String licenseDefaultClientId(AbstractConfig config) {
    // Reads the originals rather than parsed values, so it works whether or not the definition has
    // a name key.
    String connectorName = config.originalsStrings().get("name");
    return connectorName != null ? (connectorName + "-license-manager") : null;
  }

  /**
   * originalsWithPrefix strips the prefix. Producer-specific keys are added last so they override
   * the generic ones. For example, confluent.topic.acks=1 and confluent.topic.producer.acks=all
   * give acks=all. The generic pass also yields keys like "producer.acks" and "bootstrap.servers".
   */
  public static Map<String, Object> licenseProducerConfig(AbstractConfig config) {
    Map<String, Object> unifiedConfig = new HashMap<>();
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_PREFIX));
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_PRODUCER_PREFIX));
    return unifiedConfig;
  }

  /**
   * Same layering as the producer map, with the consumer prefix. For example,
   * confluent.topic.consumer.group.id=a over confluent.topic.group.id=b gives group.id=a. The
   * generic pass also leaves keys such as producer.acks and consumer.group.id in the result.
   */
  public static Map<String, Object> licenseConsumerConfig(AbstractConfig config) {
    Map<String, Object> unifiedConfig = new HashMap<>();
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_PREFIX));
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_CONSUMER_PREFIX));
    return unifiedConfig;
  }

  /**
   * Both client-specific prefixes are merged over the generic ones. On a key present under both,
   * the consumer value wins because it is added last.
   */
  public static Map<String, Object> licenseTopicAdminConfig(AbstractConfig config) {
    Map<String, Object> unifiedConfig = new HashMap<>();
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_PREFIX));
    // A producer-only key such as acks reaches the admin client too.
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_PRODUCER_PREFIX));
    unifiedConfig.putAll(config.originalsWithPrefix(CONFLUENT_TOPIC_CONSUMER_PREFIX));
    return unifiedConfig;
  }
}
