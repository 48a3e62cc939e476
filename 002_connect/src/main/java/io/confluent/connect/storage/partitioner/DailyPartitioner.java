/*
 * A time-based partitioner fixed to daily directories: before the superclass constructor runs, it
 * overwrites the config's path format with year, month and day segments.
 */
package io.confluent.connect.storage.partitioner;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

public class DailyPartitioner extends TimeBasedPartitioner {


  /**
   * With the delimiter "/", this yields 'year'=YYYY/'month'=MM/'day'=dd; the quoted words stay
   * literal in the date pattern.
   */
  public static final String DAILY_PATH_FORMAT = "'year'=YYYY%s'month'=MM%s'day'=dd";

  public DailyPartitioner(StorageSourceConnectorConfig config, SourceStorage storage) {
    super(setPathFormat(config), storage);
  }

  /**
   * This is static because it runs inside the super(...) call, and it changes the config object
   * that was passed in.
   */
  private static StorageSourceConnectorConfig setPathFormat(StorageSourceConnectorConfig config) {
    config.setPathFormat(
        String.format(
            DAILY_PATH_FORMAT, config.getDirectoryDelimiter(), config.getDirectoryDelimiter()));
    return config;
  }


}
