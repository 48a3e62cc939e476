/*
 * Source connector that parses its settings as a Kudu source config, creates a license manager and
 * starts the inherited JDBC source connector. start must run before doStart, which reads the
 * config and license manager that start sets.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.jdbc.JdbcSourceConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduSourceConnector extends JdbcSourceConnector {
  private static Logger log = LoggerFactory.getLogger(KuduSourceConnector.class);

  KuduSourceConnectorConfig config;

  ConnectLicenseManager licenseManager;

  @Override
  public void start(Map<String, String> map) {
    config = new KuduSourceConnectorConfig(map);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  /**
   * Unlike the sink connector, this one translates the settings to JDBC keys here, before the JDBC
   * source connector ever sees them.
   */
  void doStart() {
    licenseManager.registerOrValidateLicense();
    super.start(config.translateToJdbcConfig());
  }

  @Override
  public ConfigDef config() {
    return KuduSourceConnectorConfig.config();
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Class<? extends Task> taskClass() {
    return KuduSourceTask.class;
  }
}
