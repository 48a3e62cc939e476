package io.confluent.connect.cloud.storage.source;

import java.io.Closeable;
import java.util.List;

/**
 * Cloud agnostic cloud source storage interface.
 *
 * <p>Cloud source implementations can use this interface to build cloud-agnostic logic.
 */
public interface CloudSourceStorage extends Closeable {

  /**
   * Get a storage object by initializing it with metadata.
   *
   * @param key a key of the object to retrieve.
   * @return the requested object.
   */
  StorageObject getStorageObject(String key);

  /**
   * Get list of storage objects while iterating over input offset.
   *
   * @param startOffset initial offset to start the iteration from.
   * @return list of storage objects while iterating over input offset.
   */
  List<StorageObject> getListOfStorageObjects(String startOffset);

  /**
   * Checks whether an object with a given key exists in bucket.
   *
   * @param key the key of the object to check if exists.
   * @return true or false depending on key existence.
   */
  boolean exists(String key);

  /**
   * Checks if the bucket exists.
   *
   * @return true or false depending if bucket exists.
   */
  boolean bucketExists();


  /**
   * Deletes an object for a given key.
   *
   * @param key the key of the object to delete.
   */
  void delete(String key);

  /**
   * Initializes input stream with inner metadata.
   *
   * @param key the key of the object to open.
   */
  StorageObject open(String key);

  /**
   * This override declares no IOException, so callers holding a CloudSourceStorage can close it
   * without catching a checked exception. Implementations that override it cannot throw
   * IOException either. The empty default lets storages holding no resources skip overriding it.
   */
  @Override
  default void close() {
    // Nothing to release by default.
  }
}
