/*
 * Supplies the Bigtable-specific pieces to the shared base sink task. Each settings map is parsed
 * into a validated BigtableSinkConnectorConfig, and each connection provider request gets a new
 * BigtableConnectionProvider.
 */
package io.confluent.connect.gcp.bigtable;

import io.confluent.connect.bigtable.BaseBigtableSinkTask;
import io.confluent.connect.bigtable.client.BaseConnectionProvider;
import io.confluent.connect.gcp.bigtable.client.BigtableConnectionProvider;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigtableSinkTask extends BaseBigtableSinkTask<BigtableSinkConnectorConfig> {
  private static Logger logger = LoggerFactory.getLogger(BigtableSinkTask.class);

  protected BigtableSinkConnectorConfig config;

  @Override
  protected BigtableSinkConnectorConfig config(Map<String, String> settings) {
    // Throws ConfigException when the credential path and JSON are both set or both missing.
    return new BigtableSinkConnectorConfig(settings);
  }

  @Override
  protected BaseConnectionProvider<BigtableSinkConnectorConfig> connectionProvider() {
    return new BigtableConnectionProvider();
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }
}
