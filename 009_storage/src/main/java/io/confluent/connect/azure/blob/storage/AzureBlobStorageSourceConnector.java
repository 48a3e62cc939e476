/*
 * Plugs Azure Blob Storage into the composite source connector. The restore connector it builds
 * parses the settings, creates an AzureBlobSourceStorage from them and runs
 * AzureBlobStorageSourceTask. Asking for the generic connector throws instead. Validation checks
 * the settings against the same definition that includes the Azure group.
 */
package io.confluent.connect.azure.blob.storage;

import io.confluent.connect.cloud.storage.source.CompositeSourceConnector;
import io.confluent.connect.cloud.storage.source.RestoreStorageSourceConnector;
import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnector;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.validators.all.ConfigValidation;

import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * Azure Blob Storage source: reads back the files a storage sink wrote into a container
 * (restore mode, the default {@code mode}).
 */
public class AzureBlobStorageSourceConnector extends CompositeSourceConnector {

  @Override
  public ConfigDef config() {
    return AzureBlobStorageSourceConnectorConfig.config();
  }

  @Override
  protected StorageSourceConnector newGenericSourceConnector() {
    // Throws rather than returning a connector, so the generic mode cannot be built for this
    // storage at all.
    throw new ConnectException("Azure Blob Storage is read in the restore mode only.");
  }

  @Override
  protected StorageSourceConnector newRestoreSourceConnector() {
    return new RestoreStorageSourceConnector<AzureBlobStorageSourceConnectorConfig>() {

      @Override
      public ConfigDef config() {
        return AzureBlobStorageSourceConnectorConfig.config();
      }

      @Override
      protected AzureBlobStorageSourceConnectorConfig createConfig(Map<String, String> props) {
        return new AzureBlobStorageSourceConnectorConfig(props);
      }

      @Override
      protected SourceStorage createStorage() {
        // Uses the inherited config field, which must already hold the settings parsed by
        // createConfig when the storage is made.
        return new AzureBlobSourceStorage(config);
      }

      @Override
      public Class<? extends Task> taskClass() {
        return AzureBlobStorageSourceTask.class;
      }

      @Override
      public String version() {
        // The version is looked up from the anonymous subclass's class, which lives in this
        // connector's package.
        return Version.forClass(getClass());
      }
    };
  }

  @Override
  protected ConfigValidation configValidator(Map<String, String> connectorConfigs) {
    // Validates against the full definition, so a missing Azure setting shows up as a validation
    // error.
    return new ConfigValidation(config(), connectorConfigs);
  }
}
