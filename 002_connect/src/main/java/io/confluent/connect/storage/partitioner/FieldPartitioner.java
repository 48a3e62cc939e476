/*
 * A source-side partitioner whose partition folders sit as many levels below a topic folder as
 * there are configured field names.
 */
package io.confluent.connect.storage.partitioner;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

/**
 * Source side: partitions are the folders {@code <topic>/<field1>=<v>/.../<fieldN>=<v>/} written
 * by a sink partitioning on {@code partition.field.name}, one folder level per field.
 */
public class FieldPartitioner<T> extends DefaultPartitioner<T> {

  public FieldPartitioner(StorageSourceConnectorConfig config, SourceStorage storage) {
    super(config, storage);
  }

  @Override
  protected int folderDepth() {
    // Two fields give depth 2; an empty list still gives 1, so a listing never asks for zero
    // levels.
    return Math.max(1, config.getFieldNameList().size());
  }
}
