/*
 * Starts the sink connector for an AppDynamics machine agent. Start must run first: it parses the
 * settings, checks the license and only then keeps the settings. taskConfigs later hands each task
 * its own copy of those settings, and config() exposes the definition that Connect validates
 * against.
 */
package io.confluent.connect.appdynamics.metrics;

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

/**
 * Sink connector for an AppDynamics machine agent. It validates the license on start and hands
 * every task the same configuration.
 */
public class AppDynamicsMetricsSinkConnector extends SinkConnector {

  /**
   * Used only for the start and stop messages.
   */
  private static final Logger log = LoggerFactory.getLogger(AppDynamicsMetricsSinkConnector.class);

  /**
   * Set only by a successful start; taskConfigs needs it, because new HashMap<>(null) throws a
   * NullPointerException.
   */
  private Map<String, String> settings;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    log.info("Starting AppDynamics Metrics Sink Connector");
    // Parsing throws ConfigException on invalid properties before any license work is done.
    AppDynamicsMetricsSinkConnectorConfig config = new AppDynamicsMetricsSinkConnectorConfig(settings);
    ConnectLicenseManager licenseManager = LicenseConfigUtil.createLicenseManager(config);
    // A failed check throws here, before the settings are kept, so an unlicensed start leaves the
    // connector with nothing to hand out.
    licenseManager.registerOrValidateLicense();
    this.settings = settings;
  }

  @Override
  public Class<? extends Task> taskClass() {
    return AppDynamicsMetricsSinkConnectorTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // One entry per requested task, so maxTasks 0 yields an empty list and 3 yields three
    // identical maps.
    for (int i = 0; i < maxTasks; i++) {
      // Each task gets its own copy, so a task changing its map cannot affect the others or the
      // stored settings.
      configs.add(new HashMap<>(settings));
    }
    return configs;
  }

  @Override
  public void stop() {
    // Nothing else is held by the connector, so stopping only logs.
    log.info("Stopping AppDynamics Metrics Sink Connector");
  }

  @Override
  public ConfigDef config() {
    return AppDynamicsMetricsSinkConnectorConfig.config();
  }
}
