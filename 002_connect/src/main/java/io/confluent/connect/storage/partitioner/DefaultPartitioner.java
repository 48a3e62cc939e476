/*
 * Plays two unrelated roles, chosen by the constructor. On the source side it lists partition
 * folders through SourceStorage and caches that set, comparing it with a fresh listing later to
 * detect added or removed folders. It steps through objects by asking storage for the first key,
 * or for the key after the last one read. The sink side needs only the directory delimiter from
 * configure to build the folder path of a record.
 */
package io.confluent.connect.storage.partitioner;

import io.confluent.connect.cloud.storage.source.SourceStorage;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Partitions by Kafka partition: {@code <topics.dir>/<topic>/partition=<n>/}.
 *
 * <p>Source side (constructor with config and storage): lists the partition folders of every
 * topic folder and steps through their objects in name order. Sink side (no-arg constructor,
 * then {@link #configure}): names the folder {@code <topic><delim>partition=<n>} of a record.
 */
public class DefaultPartitioner<T> implements Partitioner<T> {

  public static final String PARTITION_FIELD = "partition";
  private static final String DIRECTORY_DELIM_CONFIG = "directory.delim";

  /**
   * Set only by the source-side constructor; the listing and object-naming methods rely on them.
   */
  protected StorageSourceConnectorConfig config;
  protected SourceStorage storage;
  private Set<String> partitions;
  /**
   * The sink-side separator between topic and encoded partition; it stays / unless configure
   * supplies directory.delim.
   */
  private String delim = "/";

  public DefaultPartitioner() {
  }

  public DefaultPartitioner(StorageSourceConnectorConfig config, SourceStorage storage) {
    this.config = config;
    this.storage = storage;
  }

  /**
   * How many folder levels below a topic folder make up one partition.
   */
  protected int folderDepth() {
    return 1;
  }

  @Override
  public Set<String> getPartitions() {
    partitions = listPartitions();
    return partitions;
  }

  private Set<String> listPartitions() {
    // TreeSet sorts the folders and drops duplicates, so equal listings compare equal whatever
    // order storage returns them in.
    Set<String> result = new TreeSet<>();
    for (String topicFolder : storage.getPartitions()) {
      result.addAll(storage.listFolders(topicFolder, folderDepth()));
    }
    return result;
  }

  @Override
  public String getNextObjectName(String path, String offsetObjectName) {
    if (offsetObjectName == null) {
      return storage.getFirstObjectKey(path);
    }
    return storage.getNextObjectKey(path, offsetObjectName, config.getExtension());
  }

  /**
   * True when the partition folders in the store differ from those last handed out.
   */
  @Override
  public boolean shouldReconfigure() {
    // False until getPartitions has run once, since there is nothing to compare with yet.
    return partitions != null && !partitions.equals(listPartitions());
  }

  @Override
  public void configure(Map<String, Object> config) {
    Object value = config.get(DIRECTORY_DELIM_CONFIG);
    if (value != null) {
      delim = value.toString();
    }
  }

  @Override
  public String encodePartition(SinkRecord sinkRecord) {
    // Example: a record from Kafka partition 3 gives partition=3, and generatePartitionedPath for
    // topic t then gives t/partition=3.
    return PARTITION_FIELD + "=" + sinkRecord.kafkaPartition();
  }

  @Override
  public String generatePartitionedPath(String topic, String encodedPartition) {
    return topic + delim + encodedPartition;
  }

  @Override
  public List<T> getPartitionFields() {
    return Collections.emptyList();
  }
}
