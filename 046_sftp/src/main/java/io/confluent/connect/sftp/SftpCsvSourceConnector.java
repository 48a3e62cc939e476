/*
 * CSV source connector built on the generic SftpSourceConnector, typed with
 * SftpCsvSourceConnectorConfig. start parses the settings, stores an ordered copy and runs the
 * inherited directory check. The protected config(Map) and generator(Map) overrides supply the
 * base class with a parsed config and a SftpCsvSchemaGenerator, and taskClass names
 * SftpCsvSourceTask.
 */
package io.confluent.connect.sftp;

import io.confluent.connect.sftp.source.SftpCsvSchemaGenerator;
import io.confluent.connect.sftp.source.SftpCsvSourceConnectorConfig;
import io.confluent.connect.sftp.source.SftpCsvSourceTask;
import io.confluent.connect.sftp.source.SftpSchemaGenerator;
import io.confluent.connect.sftp.source.SftpSourceConnector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpCsvSourceConnector extends SftpSourceConnector<SftpCsvSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(SftpCsvSourceConnector.class);

  private SftpCsvSourceConnectorConfig config;

  @Override
  public void start(Map<String, String> input) {
    // Parsing precedes the copy, so an exception here leaves settings unchanged.
    config = new SftpCsvSourceConnectorConfig(false, input);
    this.settings = new LinkedHashMap<>(input);

    ensureDirectoriesReadable(config);

    log.info("Started SftpCsvSourceConnector.");
  }

  @Override
  protected SftpCsvSourceConnectorConfig config(Map<String, String> settings) {
    return new SftpCsvSourceConnectorConfig(false, settings);
  }

  @Override
  public ConfigDef config() {
    return SftpCsvSourceConnectorConfig.conf();
  }

  @Override
  protected SftpSchemaGenerator<SftpCsvSourceConnectorConfig> generator(
      Map<String, String> settings
  ) {
    return new SftpCsvSchemaGenerator(settings);
  }

  @Override
  public Class<? extends Task> taskClass() {
    return SftpCsvSourceTask.class;
  }

  @Override
  public void stop() {
    log.info("Stopping SftpCsvSourceConnector.");
  }
}
