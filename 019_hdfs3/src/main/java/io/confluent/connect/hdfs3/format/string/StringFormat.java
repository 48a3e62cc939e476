/*
 * String source format for this connector; all reading comes from the shared cloud storage String
 * format.
 */
package io.confluent.connect.hdfs3.format.string;

import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;
import io.confluent.connect.cloud.storage.source.format.CloudStorageStringFormat;

public class StringFormat extends CloudStorageStringFormat {

  public StringFormat(StorageSourceConnectorConfig config) {
    super(config);
  }
}
