/*
 * JSON source format for this connector; all reading comes from the shared cloud storage JSON
 * format.
 */
package io.confluent.connect.hdfs3.format.json;

import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.format.CloudStorageJsonFormat;

public class JsonFormat extends CloudStorageJsonFormat {

  public JsonFormat(StorageSourceConnectorConfig config) {
    super(config);
  }
}
