package io.confluent.connect.storage.partitioner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Contract for listing partitions and stepping through the objects inside one of them.
 *
 * <p>The same name serves the storage sinks: there a partitioner is configured with the sink's
 * settings and names the directory a record is written to ({@link #encodePartition} and
 * {@link #generatePartitionedPath}). A partitioner that serves one side only leaves the other
 * side's methods unsupported.
 */
public interface Partitioner<T> {

  Set<String> getPartitions();

  String getNextObjectName(String path,String offsetObjectName);

  boolean shouldReconfigure();

  default void configure(Map<String, Object> config) {
    throw new UnsupportedOperationException("Not a sink partitioner: " + getClass().getName());
  }

  default String encodePartition(SinkRecord sinkRecord) {
    throw new UnsupportedOperationException("Not a sink partitioner: " + getClass().getName());
  }

  default String generatePartitionedPath(String topic, String encodedPartition) {
    throw new UnsupportedOperationException("Not a sink partitioner: " + getClass().getName());
  }

  default List<T> getPartitionFields() {
    throw new UnsupportedOperationException("Not a sink partitioner: " + getClass().getName());
  }
}
