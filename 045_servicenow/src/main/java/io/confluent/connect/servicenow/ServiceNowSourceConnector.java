/*
 * Source connector that parses and license-checks its settings on start and hands out exactly one
 * task configuration, copied from the original properties. validate runs Kafka's standard checks
 * first and passes their result, together with the raw settings, to ServiceNowConfigValidator.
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
import org.apache.kafka.connect.source.SourceConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowSourceConnector extends SourceConnector {
  private static Logger log = LoggerFactory.getLogger(ServiceNowSourceConnector.class);

  private Map<String, String> prop;
  ServiceNowSourceConnectorConfig config;
  ConnectLicenseManager licenseManager;

  public String version() {
    return Version.forClass(this.getClass());
  }

  public Class<? extends Task> taskClass() {
    return ServiceNowSourceTask.class;
  }

  @Override
  public void start(Map<String, String> properties) {
    log.info("Start ServiceNow Source Connector..");
    prop = properties;
    config = new ServiceNowSourceConnectorConfig(prop);
    // Placed after config is assigned because createLicenseManager builds the manager from
    // this.config and registers or validates the license right away.
    licenseManager = createLicenseManager();
  }

  protected ConnectLicenseManager createLicenseManager() {
    ConnectLicenseManager manager = LicenseConfigUtil.createLicenseManager(this.config);
    manager.registerOrValidateLicense();
    return manager;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // One task config is returned whatever maxTasks is; for example, maxTasks 4 logs this warning
    // and still yields a list of size one.
    if (maxTasks > 1) {
      log.warn("More than one tasks are provided, but only one task will be used");
    }

    List<Map<String, String>> configs = new ArrayList<>();
    // originalsStrings gives the supplied settings as strings, not parsed values, and copying them
    // into a new HashMap gives the task its own map.
    Map<String, String> taskConfig = new HashMap<>(config.originalsStrings());
    configs.add(taskConfig);
    return configs;
  }

  @Override
  public void stop() {
    log.info("Stop ServiceNow connector...");
  }

  @Override
  public ConfigDef config() {
    return ServiceNowSourceConnectorConfig.config();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    Config configs = super.validate(connectorConfigs);

    return ServiceNowConfigValidator.validate(connectorConfigs, configs);
  }
}
