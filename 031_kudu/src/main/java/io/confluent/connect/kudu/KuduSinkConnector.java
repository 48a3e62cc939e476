/*
 * Sink connector that parses its settings as a Kudu sink config, creates a license manager from
 * that config and then starts the inherited JDBC sink connector. start must run before doStart,
 * since doStart reads both fields that start sets.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.jdbc.JdbcSinkConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KuduSinkConnector extends JdbcSinkConnector {
  private static Logger log = LoggerFactory.getLogger(KuduSinkConnector.class);

  KuduSinkConnectorConfig config;

  ConnectLicenseManager licenseManager;

  @Override
  public void start(Map<String, String> settings) {
    config = new KuduSinkConnectorConfig(settings);
    licenseManager = LicenseConfigUtil.createLicenseManager(config);
    doStart();
  }

  /**
   * The untranslated originals go to the JDBC connector here; translation to JDBC keys happens in
   * each KuduSinkTask instead.
   */
  void doStart() {
    licenseManager.registerOrValidateLicense();
    super.start(config.originalsStrings());
  }

  @Override
  public ConfigDef config() {
    return KuduSinkConnectorConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return KuduSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
