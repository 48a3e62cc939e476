/*
 * Kafka Connect entry point for the Gen2 sink. start parses the settings into
 * AzureDataLakeGen2SinkConfig, which throws on bad credentials, builds a license manager from that
 * config, and then doStart registers or validates the license. taskConfigs gives every task the
 * same original property strings, which each task parses again itself. validate checks a candidate
 * map against configDef and the cross-field rules in Validations.validateAll. The two-argument
 * constructor injects both collaborators, after which doStart can be called without start.
 */
package io.confluent.connect.azure.datalake.gen2;

import io.confluent.connect.azure.datalake.gen2.validation.Validations;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.all.ConfigValidation;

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

/**
 * AzureDataLakeStorageSinkConnector is a Kafka Connect Connector implementation that ingest data
 * from Kafka to Azure Gen2 Blob Storage.
 */
public class AzureDataLakeGen2SinkConnector extends SinkConnector {
  private static final Logger log = LoggerFactory.getLogger(AzureDataLakeGen2SinkConnector.class);

  /**
   * Configuration used by this connector.
   */
  AzureDataLakeGen2SinkConfig config;
  /**
   * Set either by start or by the injecting constructor; doStart requires it to be non-null.
   */
  ConnectLicenseManager licenseManager;


  @Override
  public void start(Map<String, String> settings) {
    // The config must be built first because the license manager is created from it.
    config = new AzureDataLakeGen2SinkConfig(settings);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  public AzureDataLakeGen2SinkConnector() {
  }

  public AzureDataLakeGen2SinkConnector(AzureDataLakeGen2SinkConfig config,
      ConnectLicenseManager licenseManager) {
    this.config = config;
    this.licenseManager = licenseManager;
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // The original user strings are passed on rather than parsed values, so each task rebuilds and
    // revalidates its own config.
    Map<String, String> taskProps = new HashMap<>(config.originalsStrings());

    List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);
    // Every entry refers to the same map, so maxTasks = 3 yields three references to one shared
    // copy.
    for (int i = 0; i < maxTasks; ++i) {
      taskConfigs.add(taskProps);
    }
    return taskConfigs;
  }

  @Override
  public void stop() {
    log.info("Shutting down AzureDataLakeStorageSinkConnector.");
  }

  @Override
  public ConfigDef config() {
    return AzureDataLakeGen2SinkConfig.configDef();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return AzureDataLakeGen2SinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Combines the field definitions from config() with Validations::validateAll for the checks
    // that span several settings.
    return new ConfigValidation(config(), connectorConfigs, Validations::validateAll).validate();
  }
}
