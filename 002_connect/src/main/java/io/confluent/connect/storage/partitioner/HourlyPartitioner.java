/*
 * A time-based partitioner fixed to hourly directories: before the superclass constructor runs, it
 * writes a year, month, day and hour path format into the shared config.
 */
package io.confluent.connect.storage.partitioner;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

public class HourlyPartitioner extends TimeBasedPartitioner {

  /**
   * There are three delimiter slots, so the delimiter is passed three times; with "/", this gives
   * 'year'=YYYY/'month'=MM/'day'=dd/'hour'=HH.
   */
  public static final String HOURLY_PATH_FORMAT = "'year'=YYYY%s'month'=MM%s'day'=dd%s'hour'=HH";

  public HourlyPartitioner(StorageSourceConnectorConfig config, SourceStorage storage) {
    super(setPathFormat(config), storage);
  }

  private static StorageSourceConnectorConfig setPathFormat(StorageSourceConnectorConfig config) {
    config.setPathFormat(
        String.format(
            HOURLY_PATH_FORMAT,
            config.getDirectoryDelimiter(),
            config.getDirectoryDelimiter(),
            config.getDirectoryDelimiter()
        )
    );
    return config;
  }

}
