/*
 * Sink-side settings: the shared ServiceNow settings plus a ReporterConfig built at construction
 * from the properties prefixed "reporter.".
 */
package io.confluent.connect.servicenow;

import io.confluent.connect.reporter.ReporterConfig;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceNowSinkConnectorConfig extends ServiceNowConnectorConfig {
  private static final Logger log = LoggerFactory.getLogger(ServiceNowSinkConnectorConfig.class);

  public static final String REPORTER_PREFIX = "reporter.";

  private final ReporterConfig reporterConfig;

  public ServiceNowSinkConnectorConfig(Map<?, ?> props) {
    super(config(), props);
    // originalsWithPrefix strips the prefix, so "reporter.foo" arrives as "foo"; the name property
    // is cast to String and is null if absent.
    reporterConfig = new ReporterConfig((String) props.get("name"),
        null, null, originalsWithPrefix(REPORTER_PREFIX));
  }

  public static ConfigDef config() {
    ConfigDef config = new ConfigDef();
    defineServiceNowConfigs(config);
    defineConnectionConfigs(config);
    return LicenseConfigUtil.addToConfigDef(config);
  }

  public ReporterConfig reporterConfig() {
    return reporterConfig;
  }
}
