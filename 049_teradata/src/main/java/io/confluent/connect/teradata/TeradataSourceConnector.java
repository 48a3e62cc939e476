/*
 * Runs the JDBC source connector against Teradata. start parses the Teradata settings and creates
 * a license manager from them. doStart then validates the license, rejects a JVM default timezone
 * that observes daylight saving time, and starts JdbcSourceConnector with the derived JDBC
 * settings.
 */
package io.confluent.connect.teradata;

import io.confluent.connect.jdbc.JdbcSourceConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class TeradataSourceConnector extends JdbcSourceConnector {

  TeradataSourceConnectorConfig config;
  ConnectLicenseManager licenseManager;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Class<? extends Task> taskClass() {
    return TeradataSourceTask.class;
  }

  @Override
  public void start(Map<String, String> map) {
    // The config is built first because createLicenseManager and doStart both read it.
    config = new TeradataSourceConnectorConfig(map);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
    TeradataTimeUtil.assertInSupportedTimeZone();
    super.start(config.getJdbcConfiguration());
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Checked before delegating, so validation fails with a ConfigException listing the supported
    // zone IDs when the default zone observes daylight saving time.
    TeradataTimeUtil.assertInSupportedTimeZone();
    return super.validate(connectorConfigs);
  }

  @Override
  public ConfigDef config() {
    return TeradataSourceConnectorConfig.config();
  }
}
