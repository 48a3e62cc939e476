/*
 * Starts the Kinesis source. start parses the settings into KinesisSourceConnectorConfig, which
 * throws on invalid properties, then registers or validates the license, and keeps the raw
 * settings only after both succeed. taskConfigs hands those same settings to a single
 * KinesisSourceTask, which parses them again itself.
 */
package io.confluent.connect.kinesis;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * Source connector for one shard of a Kinesis stream. It validates the license on start; one task
 * reads the shard, since records are keyed to the configured shard.
 */
public class KinesisSourceConnector extends SourceConnector {

  private Map<String, String> settings;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // Parsing throws ConfigException on invalid properties before any license work is done.
    KinesisSourceConnectorConfig config = new KinesisSourceConnectorConfig(settings);
    LicenseConfigUtil.createLicenseManager(config).registerOrValidateLicense();
    this.settings = settings;
  }

  @Override
  public Class<? extends Task> taskClass() {
    return KinesisSourceTask.class;
  }

  /**
   * Always one config, whatever maxTasks is, because every task would read the same configured
   * shard; settings is still null if start never completed.
   */
  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    return Collections.singletonList(settings);
  }

  @Override
  public void stop() {
  }

  @Override
  public ConfigDef config() {
    return KinesisSourceConnectorConfig.CONFIG;
  }
}
