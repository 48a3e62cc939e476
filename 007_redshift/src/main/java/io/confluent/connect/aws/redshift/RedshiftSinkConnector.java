/*
 * Starts the Redshift sink by parsing the submitted settings as a Redshift config, building a
 * license manager from that config, checking the license, and then starting the generic JDBC sink
 * connector with the config's original strings. The config definition and validation both come
 * from the Redshift config class, and each task runs RedshiftSinkTask.
 */
package io.confluent.connect.aws.redshift;

import io.confluent.connect.jdbc.JdbcSinkConnector;
import io.confluent.connect.aws.redshift.validation.RedshiftConfigValidation;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedshiftSinkConnector extends JdbcSinkConnector {

  private static Logger log = LoggerFactory.getLogger(RedshiftSinkConnector.class);

  RedshiftSinkConnectorConfig config;
  ConnectLicenseManager licenseManager;

  @Override
  public void start(Map<String, String> settings) {
    config = new RedshiftSinkConnectorConfig(settings);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  /**
   * Relies on start having already set config and licenseManager; the license step runs first, so
   * super.start is reached only once it returns.
   */
  void doStart() {
    licenseManager.registerOrValidateLicense();
    super.start(config.originalsStrings());
  }

  @Override
  public ConfigDef config() {
    return RedshiftSinkConnectorConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return RedshiftSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    return new RedshiftConfigValidation(config(), connectorConfigs).validate();
  }
}
