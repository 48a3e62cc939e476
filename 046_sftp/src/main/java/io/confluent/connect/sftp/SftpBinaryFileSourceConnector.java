/*
 * Source connector for binary files: start parses the settings into a
 * SftpBinaryFileSourceConnectorConfig, keeps an ordered copy of them, then runs the inherited
 * directory check. taskClass names SftpBinaryFileSourceTask.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.sftp.source.SftpBaseSourceConnector;
import io.confluent.connect.sftp.source.SftpBinaryFileSourceConnectorConfig;
import io.confluent.connect.sftp.source.SftpBinaryFileSourceTask;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpBinaryFileSourceConnector extends SftpBaseSourceConnector {

  private static final Logger log = LoggerFactory.getLogger(SftpBinaryFileSourceConnector.class);

  private SftpBinaryFileSourceConnectorConfig config;

  @Override
  public void start(Map<String, String> input) {
    // Parsing comes first, so an exception from it leaves settings untouched.
    config = new SftpBinaryFileSourceConnectorConfig(input);
    // The LinkedHashMap copy keeps the caller's key order and is not changed by later edits to the
    // caller's map.
    this.settings = new LinkedHashMap<>(input);

    ensureDirectoriesReadable(config);

    log.info("Started SftpBinaryFileSourceConnector.");
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SftpBinaryFileSourceTask.class;
  }

  @Override
  public ConfigDef config() {
    return SftpBinaryFileSourceConnectorConfig.config();
  }

  @Override
  public void stop() {
    log.info("Stopping SFTP Binary File Source Connector");
  }

}
