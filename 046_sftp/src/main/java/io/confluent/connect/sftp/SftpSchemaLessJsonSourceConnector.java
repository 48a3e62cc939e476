/*
 * Schemaless JSON source connector: start parses SftpSchemaLessJsonSourceConnectorConfig, runs the
 * inherited directory check on it and only then records the settings. taskClass names
 * SftpSchemaLessJsonSourceTask.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.sftp.source.SftpBaseSourceConnector;
import io.confluent.connect.sftp.source.SftpSchemaLessJsonSourceConnectorConfig;
import io.confluent.connect.sftp.source.SftpSchemaLessJsonSourceTask;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpSchemaLessJsonSourceConnector extends SftpBaseSourceConnector {

  private static final Logger log = LoggerFactory.getLogger(SftpSchemaLessJsonSourceConnector.class);

  private SftpSchemaLessJsonSourceConnectorConfig config;

  @Override
  public void start(Map<String, String> input) {
    config = new SftpSchemaLessJsonSourceConnectorConfig(input);
    ensureDirectoriesReadable(config);

    // Unlike the other source connectors, this keeps the caller's map itself rather than a copy.
    // It is assigned only after the directory check returns.
    this.settings = input;
    log.info("Started SftpSchemaLessJsonSourceConnector.");
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SftpSchemaLessJsonSourceTask.class;
  }

  @Override
  public ConfigDef config() {
    return SftpSchemaLessJsonSourceConnectorConfig.conf();
  }

  @Override
  public void stop() {
    log.info("Stopping Connector.");
  }
}
