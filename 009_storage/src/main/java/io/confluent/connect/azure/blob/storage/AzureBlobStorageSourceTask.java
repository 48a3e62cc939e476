/*
 * Plugs Azure Blob Storage into the generic StorageSourceTask by overriding its hooks that build
 * the connector config and the source storage, and by reporting a version.
 */
package io.confluent.connect.azure.blob.storage;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceTask;
import io.confluent.connect.utils.Version;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobStorageSourceTask extends StorageSourceTask<AzureBlobStorageSourceConnectorConfig> {

  private static final Logger log = LoggerFactory.getLogger(
      AzureBlobStorageSourceTask.class);

  public AzureBlobStorageSourceTask() {
    super();
  }

  /**
   * Lets tests pass a prepared property map and storage straight to the superclass instead of
   * having createStorage build one.
   */
  @VisibleForTesting
  protected AzureBlobStorageSourceTask(
          final Map<String, String> props,
          final SourceStorage sourceStorage
  ) {
    super(props, sourceStorage);
  }

  @Override
  protected AzureBlobStorageSourceConnectorConfig createConfig(
      final Map<String, String> props
  ) {
    return new AzureBlobStorageSourceConnectorConfig(props);
  }

  @Override
  protected SourceStorage createStorage() {
    // Reads the inherited config field, so that config must already be set when this runs.
    return new AzureBlobSourceStorage(config);
  }

  @Override
  public String version() {
    // Uses the runtime class, so a subclass reports its own version rather than this class's.
    return Version.forClass(this.getClass());
  }

}
