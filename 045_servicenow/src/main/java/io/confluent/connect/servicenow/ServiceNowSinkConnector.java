/*
 * Parses the sink settings and checks the licence when started, then gives every task the same set
 * of original string settings. Validation adds connector-specific checks to the ConfigDef checks.
 */
package io.confluent.connect.servicenow;

import io.confluent.connect.servicenow.validation.ServiceNowConfigValidator;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowSinkConnector extends SinkConnector {
  private static Logger log = LoggerFactory.getLogger(ServiceNowSinkConnector.class);

  /**
   * Set only in start; taskConfigs reads it, so start has to run first.
   */
  ServiceNowSinkConnectorConfig config;
  ConnectLicenseManager licenseManager;

  public String version() {
    return Version.forClass(this.getClass());
  }

  public Class<? extends Task> taskClass() {
    return ServiceNowSinkTask.class;
  }

  @Override
  public void start(Map<String, String> properties) {
    log.info("Start ServiceNow Sink Connector..");
    config = new ServiceNowSinkConnectorConfig(properties);
    // The licence manager is built from the parsed config, and registerOrValidateLicense runs
    // before start returns, so any licence failure happens at start.
    licenseManager = LicenseConfigUtil.createLicenseManager(this.config);
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // Each task gets its own HashMap copy of the original strings, so one task changing its map
    // leaves the others unchanged. For example, maxTasks 3 gives three equal maps, and 0 gives an
    // empty list.
    for (int i = 0; i < maxTasks; i++) {
      configs.add(new HashMap<>(config.originalsStrings()));
    }
    return configs;
  }

  @Override
  public void stop() {
    log.info("Stop ServiceNow Sink connector...");
  }

  @Override
  public ConfigDef config() {
    return ServiceNowSinkConnectorConfig.config();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // super.validate runs the ConfigDef checks first. Its result and the raw settings then go to
    // ServiceNowConfigValidator.
    return ServiceNowConfigValidator.validate(connectorConfigs, super.validate(connectorConfigs));
  }
}
