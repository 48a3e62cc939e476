/*
 * Avro source format for this connector; all reading comes from the shared cloud storage Avro
 * format.
 */
package io.confluent.connect.hdfs3.format.avro;

import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.format.CloudStorageAvroFormat;

public class AvroFormat extends CloudStorageAvroFormat {

  public AvroFormat(StorageSourceConnectorConfig config) {
    super(config);
  }
}
