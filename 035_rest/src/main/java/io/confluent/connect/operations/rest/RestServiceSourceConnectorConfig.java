/*
 * Configuration for REST source connectors. config assembles the key definitions, grouped for
 * display: service URL and entities, IP restrictions, topic naming, limits, retries,
 * authorization, SSL, proxy and license. An instance reads the topic name pattern once at
 * construction, so topicName can map each entity to its topic. operationPrioritization supplies
 * the comparator that the task hands to its operation executor.
 */
package io.confluent.connect.operations.rest;

import io.confluent.connect.operations.Operation;
import io.confluent.connect.operations.OperationConfig;
import io.confluent.connect.operations.OperationOrder;
import io.confluent.connect.operations.http.operation.HttpOperationConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Comparator;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;

/**
 * A base set of configuration options for a REST service source connector.
 */
public class RestServiceSourceConnectorConfig extends HttpOperationConfig {

  public static final String TOPIC_NAME_PATTERN = "topic.name.pattern";
  private static final String TOPIC_NAME_PATTERN_DISPLAY = "Topic Name Pattern";
  private static final String TOPIC_NAME_PATTERN_DEFAULT = "${entityName}";
  private static final String TOPIC_NAME_PATTERN_DOC =
      "The pattern to use for the topic name, where the ``${entityName}`` literal will be "
          + "replaced with each entity name.";

  private final String topicNamePattern;

  protected RestServiceSourceConnectorConfig(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals);
    this.topicNamePattern = getString(TOPIC_NAME_PATTERN);
  }

  /**
   * Use the topic name pattern to generate a topic name for the given entity.
   * @param entityName the name of the entity; may not be null
   * @return the topic name for the entity
   */
  public String topicName(String entityName) {
    // Each bracketed character class matches one literal character, so the regex finds the text
    // ${entityName} anywhere in the pattern. For example, the pattern logs-${entityName} with the
    // entity orders gives logs-orders. A pattern without the placeholder sends every entity to the
    // same topic.
    return topicNamePattern.replaceAll("[$][{]entityName[}]", entityName);
  }

  public Comparator<Operation<?>> operationPrioritization() {
    // Subclasses can override this to change the order in which the executor chooses queued
    // operations.
    return OperationOrder.earliestOperation();
  }

  public static ConfigKeys config() {
    ConfigKeys keys = new ConfigKeys();

    HttpOperationConfig.addServiceUrl(keys, "Service");
    HttpOperationConfig.addEntities(keys, "Service");

    HttpOperationConfig.addIpRestrictionConfigs(keys, "Connection");

    addTopicNamePattern(keys, "Topics");

    OperationConfig.addLimits(keys, "Limits");
    OperationConfig.addRetries(keys, "Retries");

    HttpOperationConfig.addAuthorization(keys, "Authorization");
    HttpOperationConfig.addSslSupport(keys, "SSL");
    HttpOperationConfig.addProxy(keys, "Proxy");

    addLicense(keys, "License");

    return keys;
  }

  public static void addTopicNamePattern(ConfigKeys configKeys, final String groupName) {
    configKeys
        .define(TOPIC_NAME_PATTERN, ConfigDef.Type.STRING)
        .defaultValue(TOPIC_NAME_PATTERN_DEFAULT)
        .documentation(TOPIC_NAME_PATTERN_DOC)
        .displayName(TOPIC_NAME_PATTERN_DISPLAY)
        .group(groupName)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .end();
  }

  public static void addLicense(ConfigKeys configKeys, final String groupName) {
    // The license utility writes into a ConfigDef, so its keys are built in a scratch definition
    // and then merged into configKeys.
    ConfigDef configDef = new ConfigDef();
    LicenseConfigUtil.addToConfigDef(configDef, groupName);
    configKeys.defineAll(configDef);
  }

  public static void main(String[] args) {
    // Prints the full key set as reStructuredText, for generating documentation.
    System.out.println(config().toConfigDef().toEnrichedRst());
  }
}
