/*
 * Runs the JDBC sink connector against Teradata. start parses the Teradata settings and builds a
 * license manager from them. doStart then validates the license, throws ConfigException if the JVM
 * default timezone observes daylight saving time, and hands the derived JDBC settings to
 * JdbcSinkConnector.
 */
package io.confluent.connect.teradata;

import io.confluent.connect.jdbc.JdbcSinkConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

/**
 * A sink connector which writes data to Teradata from Kafka topics, depending on
 * the Teradata JDBC driver.
 */
public class TeradataSinkConnector extends JdbcSinkConnector {

  TeradataSinkConnectorConfig config;
  ConnectLicenseManager licenseManager;

  @Override
  public void start(Map<String, String> settings) {
    // This must run first, because createLicenseManager and doStart both read this field.
    config = new TeradataSinkConnectorConfig(settings);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
    TeradataTimeUtil.assertInSupportedTimeZone();
    // Passes the translated map, not the raw user settings; for example, connection.url here is
    // built from teradata.url and teradata.database.
    super.start(config.getJdbcConfiguration());
  }

  @Override
  public ConfigDef config() {
    return TeradataSinkConnectorConfig.config();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    TeradataTimeUtil.assertInSupportedTimeZone();
    return super.validate(connectorConfigs);
  }

  @Override
  public Class<? extends Task> taskClass() {
    return TeradataSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
