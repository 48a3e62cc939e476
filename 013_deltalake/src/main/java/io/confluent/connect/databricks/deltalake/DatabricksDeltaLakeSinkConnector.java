/*
 * Sink connector entry point that parses the settings into the connector config at start, builds a
 * license manager from that config, and hands the stored settings to every task unchanged. start
 * must run before taskConfigs, because taskConfigs reads the properties that start stores.
 */
package io.confluent.connect.databricks.deltalake;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksDeltaLakeSinkConnector extends SinkConnector {
  private static Logger log = LoggerFactory.getLogger(DatabricksDeltaLakeSinkConnector.class);
  DatabricksDeltaLakeSinkConnectorConfig config;
  ConnectLicenseManager licenseManager;
  Map<String, String> properties;

  @Override
  public void start(Map<String, String> settings) {
    this.properties = settings;
    this.config = new DatabricksDeltaLakeSinkConnectorConfig(settings);
    this.licenseManager = LicenseConfigUtil.createLicenseManager(config);
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // Adds the same settings map reference once per task, so the list has exactly maxTasks entries
    // and is empty when maxTasks is 0.
    List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);
    for (int i = 0; i < maxTasks; i++) {
      taskConfigs.add(properties);
    }
    return taskConfigs;
  }

  @Override
  public void stop() {
  }

  @Override
  public ConfigDef config() {
    return DatabricksDeltaLakeSinkConnectorConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return DatabricksDeltaLakeSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
