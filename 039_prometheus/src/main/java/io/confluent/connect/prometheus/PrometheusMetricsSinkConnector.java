/*
 * Kafka Connect sink connector entry point. start parses and validates the settings into
 * PrometheusMetricsSinkConnectorConfig, builds a license manager from that config, and registers
 * or validates the license. taskConfigs then gives the original settings to each
 * PrometheusMetricsSinkTask. start must run before taskConfigs, because taskConfigs reads the
 * config field.
 */
package io.confluent.connect.prometheus;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrometheusMetricsSinkConnector extends SinkConnector {
  private static final Logger log = LoggerFactory.getLogger(PrometheusMetricsSinkConnector.class);
  PrometheusMetricsSinkConnectorConfig config;
  ConnectLicenseManager licenseManager;

  @Override
  public void start(Map<String, String> settings) {
    config = new PrometheusMetricsSinkConnectorConfig(settings);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    // Needs licenseManager from the line above; a license failure ends start before the log line.
    doStart();
    log.info("Starting PrometheusMetricsSinkConnector.");
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // One copy of the original string settings is added maxTasks times. For maxTasks 3 the list
    // holds the same map object three times, and every task gets identical settings.
    Map<String, String> taskConfig = new HashMap<>(config.originalsStrings());
    for (int i = 0; i < maxTasks; i++) {
      configs.add(taskConfig);
    }
    return configs;
  }

  @Override
  public void stop() {
    log.info("Stopping PrometheusMetricsSinkConnector");
  }

  @Override
  public ConfigDef config() {
    return PrometheusMetricsSinkConnectorConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return PrometheusMetricsSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
