/*
 * Parses the reporter settings against one shared ConfigDef and derives the two topic names and
 * the producer settings that the Reporter reads in configure. The constructor first fills in the
 * caller's fallback topic names where the originals set none. AbstractConfig then parses and
 * validates the settings, and ${connector} is replaced by the connector name. config() builds the
 * key set behind both CONFIG_DEF and the sinks' prefixed keys, with defineTopic giving each topic
 * kind a name key and two format keys in one running order within the Reporter group.
 */
package io.confluent.connect.reporter;

import io.confluent.connect.formatter.api.Formatters;
import io.confluent.connect.utils.ConfigKeys;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Settings of the {@link Reporter}: the Kafka cluster, and for results and errors the topic and
 * the formats of the reported key and value. Sinks define these keys under "reporter." and pass
 * the stripped originals here. Any producer setting (e.g. security.protocol) is passed on to the
 * reporter's producer.
 */
public class ReporterConfig extends AbstractConfig {

  private static final String GROUP = "Reporter";
  /**
   * Replaced by the connector name in the two topic names only; the placeholder is not replaced in
   * any other setting.
   */
  private static final String CONNECTOR_PLACEHOLDER = "${connector}";

  public static final String BOOTSTRAP_SERVERS_CONFIG = ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
  private static final String BOOTSTRAP_SERVERS_DOC = "The Kafka brokers (host:port list) to "
      + "write the result and error records to. When empty, nothing is reported.";

  public static final String RESULT_TOPIC_NAME_CONFIG = "result.topic.name";
  public static final String RESULT_TOPIC_NAME_DEFAULT = CONNECTOR_PLACEHOLDER + "-success";
  private static final String RESULT_TOPIC_NAME_DOC = "The topic that gets one record for each "
      + "sink record that was written successfully. ${connector} stands for the connector name.";
  public static final String RESULT_TOPIC_KEY_FORMAT_CONFIG = "result.topic.key.format";
  public static final String RESULT_TOPIC_VALUE_FORMAT_CONFIG = "result.topic.value.format";

  public static final String ERROR_TOPIC_NAME_CONFIG = "error.topic.name";
  public static final String ERROR_TOPIC_NAME_DEFAULT = CONNECTOR_PLACEHOLDER + "-error";
  private static final String ERROR_TOPIC_NAME_DOC = "The topic that gets one record for each "
      + "sink record that failed. ${connector} stands for the connector name.";
  public static final String ERROR_TOPIC_KEY_FORMAT_CONFIG = "error.topic.key.format";
  public static final String ERROR_TOPIC_VALUE_FORMAT_CONFIG = "error.topic.value.format";

  public static final String FORMAT_DEFAULT = "json";
  private static final String FORMAT_DOC = "The format of the reported %s in the %s topic. "
      + "Settings of the format go under this key plus a dot, e.g. <key>.schemas.enable.";

  /**
   * Built once from config(); config() returns a fresh set on each call, so sinks that prefix or
   * alter their copy leave this definition as it is.
   */
  private static final ConfigDef CONFIG_DEF = config().toConfigDef();

  /**
   * Topic names with the connector name already substituted, fixed at construction.
   */
  private final String resultTopic;
  private final String errorTopic;

  /**
   * @param name the connector name, put in place of ${connector} in the topic names
   * @param resultTopic the result topic when the originals set none; null for the key's default
   * @param errorTopic the error topic when the originals set none; null for the key's default
   * @param originals the reporter settings, without the sink's "reporter." prefix
   */
  public ReporterConfig(
      String name,
      String resultTopic,
      String errorTopic,
      Map<String, ?> originals
  ) {
    // Precedence for a topic name: a value in the originals, then the constructor argument, then
    // the key default such as ${connector}-success.
    super(CONFIG_DEF, withTopics(originals, resultTopic, errorTopic));
    // Example: name orders with no topic settings gives orders-success here and orders-error on
    // the next line.
    this.resultTopic = topicName(getString(RESULT_TOPIC_NAME_CONFIG), name);
    this.errorTopic = topicName(getString(ERROR_TOPIC_NAME_CONFIG), name);
  }

  /**
   * A new set of the reporter keys on every call, so callers may change and prefix it.
   */
  public static ConfigKeys config() {
    // Running position in the Reporter group: brokers take 1, the result keys 2 to 4, the error
    // keys 5 to 7.
    int order = 0;
    ConfigKeys keys = new ConfigKeys();
    // The empty default makes the key optional and parses to an empty list, which is what turns
    // reporting off in enabled.
    keys.define(BOOTSTRAP_SERVERS_CONFIG, Type.LIST)
        .displayName("Reporter Bootstrap Servers")
        .defaultValue("")
        .documentation(BOOTSTRAP_SERVERS_DOC)
        .group(GROUP)
        .orderInGroup(++order)
        .importance(Importance.MEDIUM)
        .width(Width.LONG);
    // The int is passed by value, so defineTopic returns the last order it used and the error keys
    // continue from there.
    order = defineTopic(keys, order, "result", RESULT_TOPIC_NAME_CONFIG,
        RESULT_TOPIC_NAME_DEFAULT, RESULT_TOPIC_NAME_DOC, RESULT_TOPIC_KEY_FORMAT_CONFIG,
        RESULT_TOPIC_VALUE_FORMAT_CONFIG);
    defineTopic(keys, order, "error", ERROR_TOPIC_NAME_CONFIG, ERROR_TOPIC_NAME_DEFAULT,
        ERROR_TOPIC_NAME_DOC, ERROR_TOPIC_KEY_FORMAT_CONFIG, ERROR_TOPIC_VALUE_FORMAT_CONFIG);
    return keys;
  }

  private static int defineTopic(ConfigKeys keys, int order, String kind, String nameKey,
      String nameDefault, String nameDoc, String keyFormatKey, String valueFormatKey) {
    // Upper-cases only the first letter, so result becomes Result in the display names.
    String title = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
    keys.define(nameKey, Type.STRING)
        .displayName("Reporter " + title + " Topic")
        .defaultValue(nameDefault)
        .documentation(nameDoc)
        .group(GROUP)
        .orderInGroup(++order)
        .importance(Importance.MEDIUM)
        .width(Width.LONG);
    // Both format keys are checked by Formatters.validator() when AbstractConfig parses the
    // settings, before configure creates any formatter.
    keys.define(keyFormatKey, Type.STRING)
        .displayName("Reporter " + title + " Topic Key Format")
        .defaultValue(FORMAT_DEFAULT)
        .documentation(String.format(FORMAT_DOC, "key", kind))
        .validator(Formatters.validator())
        .recommender(Formatters.recommender())
        .group(GROUP)
        .orderInGroup(++order)
        .importance(Importance.LOW)
        .width(Width.SHORT);
    keys.define(valueFormatKey, Type.STRING)
        .displayName("Reporter " + title + " Topic Value Format")
        .defaultValue(FORMAT_DEFAULT)
        .documentation(String.format(FORMAT_DOC, "value", kind))
        .validator(Formatters.validator())
        .recommender(Formatters.recommender())
        .group(GROUP)
        .orderInGroup(++order)
        .importance(Importance.LOW)
        .width(Width.SHORT);
    return order;
  }

  private static Map<String, Object> withTopics(
      Map<String, ?> originals,
      String resultTopic,
      String errorTopic
  ) {
    // Copied so the caller's map is not changed; putIfAbsent keeps a topic name that the originals
    // already set.
    Map<String, Object> props = new HashMap<>(originals);
    if (resultTopic != null) {
      props.putIfAbsent(RESULT_TOPIC_NAME_CONFIG, resultTopic);
    }
    if (errorTopic != null) {
      props.putIfAbsent(ERROR_TOPIC_NAME_CONFIG, errorTopic);
    }
    return props;
  }

  private static String topicName(String topic, String name) {
    // With no connector name, the placeholder stays in the topic name as written.
    return name == null ? topic : topic.replace(CONNECTOR_PLACEHOLDER, name);
  }

  public String resultTopic() {
    return resultTopic;
  }

  public String errorTopic() {
    return errorTopic;
  }

  /**
   * Reporting is on only when brokers are given.
   */
  boolean enabled() {
    return !getList(BOOTSTRAP_SERVERS_CONFIG).isEmpty();
  }

  /**
   * The producer settings among the originals, with the brokers.
   */
  Map<String, Object> producerProperties() {
    Map<String, Object> props = new HashMap<>();
    originals().forEach((key, value) -> {
      // Only keys the producer knows are passed on, so the reporter's topic and format keys are
      // dropped here.
      if (ProducerConfig.configNames().contains(key)) {
        props.put(key, value);
      }
    });
    // Put after the copy so the parsed broker list replaces the raw original value.
    props.put(BOOTSTRAP_SERVERS_CONFIG, getList(BOOTSTRAP_SERVERS_CONFIG));
    return props;
  }
}
