/*
 * Unchecked error for content that cannot be read as records; StorageSourceTask catches it,
 * reports it and skips the rest of that object.
 */
package io.confluent.connect.cloud.storage.errorhandler;

/**
 * Thrown by a format when the content of a storage object cannot be read as records.
 */
public class MalformedDataException extends RuntimeException {

  public MalformedDataException(String message) {
    super(message);
  }

  public MalformedDataException(String message, Throwable cause) {
    super(message, cause);
  }
}
