/*
 * JSON source connector on the generic SftpSourceConnector, typed with
 * SftpJsonSourceConnectorConfig. start parses the settings, keeps an ordered copy and runs the
 * inherited directory check. config(Map) and generator(Map) hand the base class a parsed config
 * and a JsonSchemaGenerator, and taskClass names SftpJsonSourceTask. SftpGenericSourceConnector
 * also picks it as the delegate for any unmatched format.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.sftp.source.JsonSchemaGenerator;
import io.confluent.connect.sftp.source.SftpJsonSourceConnectorConfig;
import io.confluent.connect.sftp.source.SftpJsonSourceTask;
import io.confluent.connect.sftp.source.SftpSchemaGenerator;
import io.confluent.connect.sftp.source.SftpSourceConnector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpJsonSourceConnector extends SftpSourceConnector<SftpJsonSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(SftpJsonSourceConnector.class);
  private SftpJsonSourceConnectorConfig config;

  @Override
  public void start(Map<String, String> input) {
    // If parsing throws, settings keeps its old value, since the copy comes after.
    config = new SftpJsonSourceConnectorConfig(false, input);
    this.settings = new LinkedHashMap<>(input);

    ensureDirectoriesReadable(config);

    log.info("Started SftpJsonSourceConnector.");
  }

  @Override
  protected SftpJsonSourceConnectorConfig config(Map<String, String> settings) {
    return new SftpJsonSourceConnectorConfig(false, settings);
  }

  @Override
  public ConfigDef config() {
    return SftpJsonSourceConnectorConfig.config();
  }

  @Override
  protected SftpSchemaGenerator<SftpJsonSourceConnectorConfig> generator(
      Map<String, String> settings
  ) {
    return new JsonSchemaGenerator(settings);
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SftpJsonSourceTask.class;
  }

  @Override
  public void stop() {
    log.info("Stopping SFTP Connector");
  }
}
