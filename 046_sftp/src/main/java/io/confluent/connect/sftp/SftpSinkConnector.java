/*
 * Sink connector that writes to SFTP. start copies the raw settings into configProps and parses
 * them into SftpSinkConnectorConfig, and taskConfigs gives every task those same properties.
 * validate runs the common SFTP checks plus Validations.validate against this connector's
 * ConfigDef.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.sftp.common.SftpCommonConfigValidation;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.SftpSinkTask;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka connector to write to an SFTP server.
 */
public class SftpSinkConnector extends SinkConnector {

  private static final Logger log = LoggerFactory.getLogger(SftpSinkConnector.class);

  /**
   * Package-private. The second constructor sets it directly and leaves configProps null, so
   * taskConfigs still needs start to have run.
   */
  SftpSinkConnectorConfig config;
  private Map<String, String> configProps;

  /**
   * No-arg constructor.
   */
  public SftpSinkConnector() {
  }

  /**
   * Creates a connector with the given configuration.
   *
   * @param config the connector configuration
   */
  SftpSinkConnector(SftpSinkConnectorConfig config) {
    this.config = config;
  }

  @Override
  public void start(Map<String, String> settings) {
    try {
      // The raw map is copied before parsing; a failure in either step is rethrown as a
      // ConnectException with the cause attached.
      configProps = new HashMap<>(settings);
      config = new SftpSinkConnectorConfig(settings);
      log.info("Starting Sftp sink connector");
    } catch (Exception e) {
      throw new ConnectException("Failed to start sftp sink connector", e);
    }
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // Requires start to have set configProps. One copy is made and the same instance fills every
    // slot: with maxTasks 3 the list holds three references to one map, so a change to one task's
    // map shows in all.
    Map<String, String> taskProps = new HashMap<>(configProps);

    // Duplicate the same properties to each task.
    List<Map<String, String>> taskConfigs = new ArrayList<>(maxTasks);
    for (int i = 0; i < maxTasks; i++) {
      taskConfigs.add(taskProps);
    }
    return taskConfigs;
  }

  @Override
  public void stop() {
    log.info("Shutting down Sftp sink connector");
  }

  @Override
  public ConfigDef config() {
    return SftpSinkConnectorConfig.config();
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SftpSinkTask.class;
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    return new SftpCommonConfigValidation(
        this.config(),
        connectorConfigs,
        new ConfigValidation.ConfigValidator[]{Validations::validate}
    ).validate();
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }
}
