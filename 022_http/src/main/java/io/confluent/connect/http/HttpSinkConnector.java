/*
 * Parses its settings on start before the licence check, then copies the original string settings
 * once per task. validate() adds URL, URL template and OAuth2 JWT checks on top of the plain
 * definition.
 */
package io.confluent.connect.http;

import io.confluent.connect.http.config.HttpSinkConfig;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sink connector that sends records to an HTTP API. It validates the license on start and hands
 * every task the same configuration.
 */
public class HttpSinkConnector extends SinkConnector {

  private static final Logger log = LoggerFactory.getLogger(HttpSinkConnector.class);

  /**
   * Set by start() and read by taskConfigs, so start must run first.
   */
  HttpSinkConfig config;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting HTTP Sink Connector");
    config = new HttpSinkConfig(props);
    ConnectLicenseManager licenseManager = LicenseConfigUtil.createLicenseManager(config);
    // A licence failure surfaces here and ends start, after config has already been assigned.
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return HttpSinkTask.class;
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // One identical entry per task; a maxTasks of 0 yields an empty list.
    for (int i = 0; i < maxTasks; i++) {
      configs.add(config.originalsStrings());
    }
    return configs;
  }

  @Override
  public void stop() {
    log.info("Stopping HTTP Sink Connector");
  }

  @Override
  public ConfigDef config() {
    return HttpSinkConfig.config();
  }

  @Override
  public Config validate(Map<String, String> props) {
    // The definition's own checks run together with the three extra validators on the same props.
    return new ConfigValidation(
        config(),
        props,
        new UrlIpValidator(HttpSinkConfig.HTTP_API_URL),
        new UrlTemplateParamsValidator(),
        new Oauth2JwtValidator(props)
    ).validate();
  }
}
