package io.confluent.connect.sftp;

import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.sftp.source.DirectoryPermission;
import io.confluent.connect.sftp.source.SftpBaseSourceConnector;
import io.confluent.connect.sftp.source.SftpDirectoryPermission;
import io.confluent.connect.sftp.source.SftpSchemaLessJsonSourceConnectorConfig;
import io.confluent.connect.sftp.source.SftpSchemaLessJsonSourceTask;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schemaless JSON source connector that checks its three SFTP directories before storing settings.
 */
public class SftpSchemaLessJsonSourceConnector extends SftpBaseSourceConnector {

  private static final Logger log = LoggerFactory.getLogger(SftpSchemaLessJsonSourceConnector.class);

  private SftpSchemaLessJsonSourceConnectorConfig config;

  @Override
  public void start(Map<String, String> input) {
    config = new SftpSchemaLessJsonSourceConnectorConfig(input);
    // The connection only serves the directory checks and is closed after them.
    SftpConnection sftpConnection = new SftpConnection(config);
    try {
      DirectoryPermission checkPermission = new SftpDirectoryPermission(
          sftpConnection.getChannelSftp());

      log.info("Checking permissions associated to SFTP directories.");
      checkPermission.ensureReadable("input.path", config.sftpInputPath());
      checkPermission.ensureReadable("error.path", config.sftpErrorPath());
      checkPermission.ensureReadable("finished.path", config.sftpFinishedPath());
    } finally {
      sftpConnection.close();
    }

    // The input map is stored as is, not copied, and only after all three checks have run.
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
