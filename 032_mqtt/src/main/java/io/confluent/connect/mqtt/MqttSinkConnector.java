/*
 * Kafka Connect sink connector that checks its settings and license on start and gives every task
 * a copy of the same settings. start parses the settings into MqttSinkConnectorConfig, keeps the
 * raw map, then creates and runs the license manager. taskConfigs depends on that stored map, so
 * start must come first. Tasks run MqttSinkTask, and validate adds a live broker connection test
 * to the usual checks.
 */
package io.confluent.connect.mqtt;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSinkConnector extends SinkConnector {

  private static final Logger log = LoggerFactory.getLogger(MqttSinkConnector.class);

  MqttSinkConnectorConfig config;

  Map<String, String> settings;

  ConnectLicenseManager licenseManager;

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // Building the config first makes invalid settings fail start before any license work happens.
    config = new MqttSinkConnectorConfig(settings);
    this.settings = settings;

    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  /**
   * Needs licenseManager to have been set by start; calling it earlier throws a
   * NullPointerException.
   */
  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return MqttSinkTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    Preconditions.checkNotNull(settings, "settings cannot be null.");
    Preconditions.checkState(maxTasks > 0, "taskCount must be greater than 0.");
    List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);
    for (int i = 0; i < maxTasks; i++) {
      // Each task gets its own copy plus a task.id. With maxTasks 3 the ids are "0", "1" and "2",
      // and every other key is identical.
      Map<String, String> props = new LinkedHashMap<>(settings);
      props.put("task.id", Integer.toString(i));
      taskConfigs.add(props);
    }
    // The returned list cannot be modified by the caller.
    return ImmutableList.copyOf(taskConfigs);
  }

  @Override
  public void stop() {
  }

  @Override
  @SuppressWarnings("unchecked")
  public ConfigDef config() {
    return MqttSinkConnectorConfig.config();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Validates against the full sink definition, so sink keys like QoS are checked alongside the
    // connection test.
    return new MqttConfigValidation(MqttSinkConnectorConfig.config(), connectorConfigs).validate();
  }
}
