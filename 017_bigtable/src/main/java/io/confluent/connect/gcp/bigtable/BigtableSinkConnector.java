/*
 * Plugs the Bigtable project, instance and credential settings into the shared base sink
 * connector. The framework reads the combined setting definitions from config(), raw settings are
 * parsed through config(Map) into a validated BigtableSinkConnectorConfig, and BigtableSinkTask is
 * named as the task class to run.
 */
package io.confluent.connect.gcp.bigtable;

import io.confluent.connect.bigtable.BaseBigtableSinkConnector;
import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigtableSinkConnector extends BaseBigtableSinkConnector<BigtableSinkConnectorConfig> {

  private static Logger log = LoggerFactory.getLogger(BigtableSinkConnector.class);

  public BigtableSinkConnector() {
  }

  @Override
  public BigtableSinkConnectorConfig config(Map<String, String> settings) {
    return new BigtableSinkConnectorConfig(settings);
  }

  @Override
  public ConfigDef config() {
    // Hands the four local Connection-group settings to the base class's static config, whose
    // result is the definition reported to the framework.
    return BaseBigtableSinkConnectorConfig.config(BigtableSinkConnectorConfig.config());
  }

  @Override
  public Class<? extends Task> taskClass() {
    return BigtableSinkTask.class;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
