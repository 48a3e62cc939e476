/*
 * Binds the shared Azure storage sink task to the Gen2 configuration. The parent class handles the
 * record handling, and this subclass supplies only the config construction and the version. The
 * package-private constructor accepts ready-made collaborators, so storage, partitioner, format
 * and clock can be injected instead of being built from properties.
 */
package io.confluent.connect.azure.datalake.gen2;

import io.confluent.common.utils.Time;
import io.confluent.connect.azure.datalake.gen2.storage.AzureDataLakeGen2Storage;
import io.confluent.connect.azure.storage.AzureStorageSinkConnectorConfig;
import io.confluent.connect.azure.storage.AzureStorageSinkTask;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.partitioner.Partitioner;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.apache.kafka.connect.sink.SinkTaskContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SinkTask that ingests records into Azure Gen2 Blob Storage.
 */
public class AzureDataLakeGen2SinkTask extends AzureStorageSinkTask<AzureDataLakeGen2SinkConfig> {

  private static final Logger log = LoggerFactory.getLogger(AzureDataLakeGen2SinkTask.class);

  public AzureDataLakeGen2SinkTask() {
    // no-arg constructor required by Connect framework.
  }

  AzureDataLakeGen2SinkTask(
      AzureDataLakeGen2SinkConfig config,
      SinkTaskContext context,
      AzureDataLakeGen2Storage storage,
      Partitioner<?> partitioner,
      Format<AzureStorageSinkConnectorConfig, String> format,
      Time time) {
    // The partitioner is passed on with a raw-type cast to fit the parent constructor's parameter
    // type.
    super(config, context, storage, (Partitioner) partitioner, format, time);
  }

  @Override
  protected AzureDataLakeGen2SinkConfig createConfig(Map<String, String> props) {
    // The props come from the connector's taskConfigs, so the Gen2 credential rules run again in
    // every task.
    return new AzureDataLakeGen2SinkConfig(props);
  }

  @Override
  public String version() {
    // Uses the same version helper as the connector.
    return Version.forClass(getClass());
  }
}
