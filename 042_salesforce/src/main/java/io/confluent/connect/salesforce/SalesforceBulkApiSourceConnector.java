/*
 * Source connector that checks the license on start and hands its original settings to one
 * SalesforceBulkApiSourceTask. start must run before taskConfigs, which reads the config it sets.
 */
package io.confluent.connect.salesforce;

import io.confluent.connect.salesforce.validation.SalesforceBulkApiSourceValidation;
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

/**
 * SalesforceBulkApiSourceConnector implementation of the source Connector
 */
public class SalesforceBulkApiSourceConnector extends SourceConnector {

  private static final Logger log =
      LoggerFactory.getLogger(SalesforceBulkApiSourceConnector.class);

  SalesforceBulkApiSourceConnectorConfig config;
  ConnectLicenseManager licenseManager;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SalesforceBulkApiSourceTask.class;
  }

  @Override
  public void start(Map<String, String> map) {
    config = new SalesforceBulkApiSourceConnectorConfig(map);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  /**
   * Always returns exactly one config, whatever maxTasks is, including zero.
   */
  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    if (maxTasks != 1) {
      log.warn("The Salesforce Bulk Api source connector was configured to use a maximum of {} "
              + "tasks, but the connector only supports 1 task. Continuing with only one task.",
          maxTasks
      );
    }
    final List<Map<String, String>> configs = new ArrayList<>();
    // A copy of the original string settings, so the task map is separate from the config.
    final Map<String, String> taskConfig =
        new HashMap<>(config.originalsStrings());
    configs.add(taskConfig);
    return configs;
  }

  @Override
  public void stop() {
    log.info("Stopping SalesforceBulkAPISourceConnector");
  }

  @Override
  public ConfigDef config() {
    return SalesforceBulkApiSourceConnectorConfig.config();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Needs no prior start; it checks raw settings against the static ConfigDef.
    return new SalesforceBulkApiSourceValidation(config(), connectorConfigs).validate();
  }

}
