/*
 * Entry point of the Lambda sink on the Kafka Connect side. validate checks raw settings through
 * AwsLambdaConfigValidation, and start parses them into AwsLambdaSinkConfig and registers or
 * validates a license. taskConfigs gives every task the connector's original settings, and
 * AwsLambdaSinkTask does the actual invoking. start must run before taskConfigs, which reads the
 * stored configuration.
 */
package io.confluent.connect.aws.lambda;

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
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsLambdaSinkConnector extends SinkConnector {

  private static Logger log = LoggerFactory.getLogger(AwsLambdaSinkConnector.class);

  AwsLambdaSinkConfig configuration;
  ConnectLicenseManager licenseManager;

  /**
   * start replaces this injected manager with one created from the parsed settings; only a direct
   * call to doStart uses the injected one.
   */
  public AwsLambdaSinkConnector(ConnectLicenseManager licenseManager) {
    this.licenseManager = licenseManager;
  }

  public AwsLambdaSinkConnector() {
    super();
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    return new AwsLambdaConfigValidation(config(), connectorConfigs).validate();
  }

  @Override
  public void start(Map<String, String> settings) {
    log.info("Starting AWS Lambda Sink Connector");
    configuration = new AwsLambdaSinkConfig(settings);
    licenseManager = LicenseConfigUtil.createLicenseManager(configuration);
    doStart();
  }

  void doStart() {
    licenseManager.registerOrValidateLicense();
  }

  @Override
  public List<Map<String,String>> taskConfigs(int maxTasks) {
    // One copy of the original settings, as strings, is shared by every list entry; for maxTasks =
    // 3 the list holds three references to the same map.
    Map<String, String> taskConfig = new HashMap<>(configuration.originalsStrings());

    List<Map<String, String>> configs = new ArrayList<>(maxTasks);
    for (int i = 0; i < maxTasks; i++) {
      // All tasks share the same configuration
      configs.add(taskConfig);
    }
    return configs;
  }

  @Override
  public void stop() {
    log.info("Shutting down AWS Lambda Sink Connector");
  }

  @Override
  public ConfigDef config() {
    return AwsLambdaSinkConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return AwsLambdaSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }
}
