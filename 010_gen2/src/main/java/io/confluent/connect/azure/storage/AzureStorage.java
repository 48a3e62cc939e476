/*
 * Abstract storage base whose listing is an Iterable of entries. The config-taking create ignores
 * its conf argument and delegates to the two-argument create. close does nothing unless a subclass
 * overrides it.
 */
package io.confluent.connect.azure.storage;

import io.confluent.connect.storage.Storage;

import java.io.OutputStream;

/**
 * Base of the Azure stores a sink writes its files to, loaded from {@code storage.class} with a
 * constructor taking the sink's config and the store URL.
 *
 * @param <C> the sink config type
 * @param <L> what one listing entry holds
 */
public abstract class AzureStorage<C extends AzureStorageSinkConnectorConfig, L>
    implements Storage<C, Iterable<L>> {

  /**
   * conf is discarded here; a subclass keeps whatever it needs from it.
   */
  protected AzureStorage(C conf) {
  }

  public abstract AzureStorageOutputStream create(String path, boolean overwrite);

  @Override
  public OutputStream create(String path, C conf, boolean overwrite) {
    return create(path, overwrite);
  }

  @Override
  public void close() {
  }
}
