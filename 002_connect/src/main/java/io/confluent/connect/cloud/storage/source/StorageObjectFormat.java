/*
 * Base class for per-format readers. The task pulls one record at a time from an object's stream,
 * passing the offset of the record it wants. skip moves a freshly opened stream to a stored offset
 * so reading can resume there. getObjectContent supplies the stream and can be overridden to wrap
 * it.
 */
package io.confluent.connect.cloud.storage.source;

import io.confluent.connect.cloud.storage.source.util.ValueOffset;

import java.io.InputStream;

/**
 * Reads the records of one storage object in one file format. Built by reflection from
 * {@code format.class} with a (StorageSourceConnectorConfig) constructor.
 */
public abstract class StorageObjectFormat {

  /**
   * Stays null when the no-argument constructor is used.
   */
  protected StorageSourceConnectorConfig config;

  public StorageObjectFormat() {
  }

  public StorageObjectFormat(StorageSourceConnectorConfig config) {
    this.config = config;
  }

  /**
   * Reads the record at the given record offset; the returned offset is that of the next record.
   */
  public abstract ValueOffset extractRecord(InputStream content, long objectSize, long offset);

  public abstract String getExtension();

  /**
   * Positions a freshly opened stream so that the next extractRecord reads the given offset.
   */
  public abstract void skip(InputStream content, long offset);

  public InputStream getObjectContent(StorageObject storageObject) {
    return storageObject.getObjectContent();
  }
}
