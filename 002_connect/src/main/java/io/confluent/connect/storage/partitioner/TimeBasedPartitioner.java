/*
 * Works out how many folder levels below a topic folder form one partition when reading back
 * stored data. The depth comes from the path format and directory delimiter in the source
 * connector config, and it overrides the depth that DefaultPartitioner would otherwise use.
 */
package io.confluent.connect.storage.partitioner;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

/**
 * Source side: partitions are the time folders below each topic folder, as many levels as
 * {@code path.format} has parts, e.g. {@code year=2024/month=01/day=31/hour=23/}.
 */
public class TimeBasedPartitioner<T> extends DefaultPartitioner<T> {

  public TimeBasedPartitioner(StorageSourceConnectorConfig config, SourceStorage storage) {
    super(config, storage);
  }

  @Override
  protected int folderDepth() {
    String pathFormat = config.getPathFormat();
    // An unset or empty path format counts as a single folder level.
    if (pathFormat == null || pathFormat.isEmpty()) {
      return 1;
    }
    String delim = config.getDirectoryDelimiter();
    // A trailing delimiter is dropped first so that it cannot add an empty last part; for example
    // a/b/c/ with delimiter / becomes a/b/c, which gives a depth of 3.
    String trimmed = pathFormat.endsWith(delim)
        ? pathFormat.substring(0, pathFormat.length() - delim.length()) : pathFormat;
    // Pattern.quote makes the delimiter match literally even when it is a regex character such as
    // a dot. The -1 limit keeps empty inner parts, so a//b counts as three levels.
    return trimmed.split(java.util.regex.Pattern.quote(delim), -1).length;
  }
}
