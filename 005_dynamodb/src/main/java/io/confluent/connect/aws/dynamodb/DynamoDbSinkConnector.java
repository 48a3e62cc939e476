/*
 * Starts the DynamoDB sink connector. The settings are parsed and the license checked before they
 * are kept, and then taskConfigs gives every task its own copy. Tasks are DynamoDbSinkTask, and
 * Connect validates settings against the static CONFIG definition.
 */
package io.confluent.connect.aws.dynamodb;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;

/**
 * Sink connector for DynamoDB tables. It validates the license on start and hands every task the
 * same configuration.
 */
public class DynamoDbSinkConnector extends SinkConnector {

  /**
   * Assigned only after a successful start; taskConfigs called earlier would copy null and throw.
   */
  private Map<String, String> settings;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // Parsing throws ConfigException on invalid properties before any license work is done.
    DynamoDbSinkConnectorConfig config = new DynamoDbSinkConnectorConfig(settings);
    // A license that cannot be registered or validated throws here, so the settings are never
    // kept.
    LicenseConfigUtil.createLicenseManager(config).registerOrValidateLicense();
    this.settings = settings;
  }

  @Override
  public Class<? extends Task> taskClass() {
    return DynamoDbSinkTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // maxTasks 0 gives no task configs; every other count gives that many equal maps.
    for (int i = 0; i < maxTasks; i++) {
      // A separate copy per task keeps tasks from sharing one mutable map.
      configs.add(new HashMap<>(settings));
    }
    return configs;
  }

  @Override
  public void stop() {
  }

  @Override
  public ConfigDef config() {
    return DynamoDbSinkConnectorConfig.CONFIG;
  }
}
