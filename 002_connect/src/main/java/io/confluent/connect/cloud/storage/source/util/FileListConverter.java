/*
 * Turns lists of storage object metadata, single keys and key lists into JSON text, and reads such
 * text back into lists, using one shared Jackson mapper. Writing failures are logged and then
 * rethrown as ConnectException, while reading failures are only wrapped in ConnectException. Each
 * writer pairs with a reader: convertFromMetadata with convertToMetadata, and convertFromStrings
 * with convertToKeys.
 */
package io.confluent.connect.cloud.storage.source.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.cloud.storage.source.StorageObjectMetadata;

import java.util.List;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to convert from the list to string and vice-versa
 */
public class FileListConverter {

  private static Logger log = LoggerFactory.getLogger(FileListConverter.class);
  /**
   * One mapper serves every instance and every call, and nothing here reconfigures it after
   * creation.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  public String convertFromMetadata(List<StorageObjectMetadata> metadata) {
    try {
      return mapper.writeValueAsString(metadata);
    } catch (JsonProcessingException e) {
      log.error("Error while converting a list of {} entry to string",
          StorageObjectMetadata.class.getSimpleName(),
          e
      );
      throw new ConnectException(e);
    }
  }

  public String convertFromString(String key) {
    try {
      // A single key becomes a quoted, escaped JSON string, not a list: the key a/b.csv is written
      // as "a/b.csv" with the quotes included.
      return mapper.writeValueAsString(key);
    } catch (JsonProcessingException e) {
      log.error("Error while converting a list of {} entry to string",
          StorageObjectMetadata.class.getSimpleName(),
          e
      );
      throw new ConnectException(e);
    }
  }

  public String convertFromStrings(List<String> keys) {
    try {
      return mapper.writeValueAsString(keys);
    } catch (JsonProcessingException e) {
      log.error("Error while converting a list of {} entry to string",
          StorageObjectMetadata.class.getSimpleName(),
          e
      );
      throw new ConnectException(e);
    }
  }

  public List<StorageObjectMetadata> convertToMetadata(String files) {
    try {
      // The anonymous TypeReference keeps the generic element type, so Jackson builds
      // StorageObjectMetadata entries instead of plain maps.
      return mapper.readValue(
          files,
          new TypeReference<List<StorageObjectMetadata>>() {
          }
      );
    } catch (JsonProcessingException e) {
      throw new ConnectException(
          "Error while converting from string to list of " + StorageObjectMetadata.class
              .getSimpleName(),
          e
      );
    }
  }

  public List<String> convertToKeys(String keys) {
    try {
      // Expects a JSON array of strings, such as the text that convertFromStrings writes.
      return mapper.readValue(
          keys,
          new TypeReference<List<String>>() {
          }
      );
    } catch (JsonProcessingException e) {
      throw new ConnectException(
          "Error while converting from string to list of " + StorageObjectMetadata.class
              .getSimpleName(),
          e
      );
    }
  }
}
