/*
 * Routes each sink record to the TopicPartitionWriter of its topic partition, creating writers
 * lazily through the factory and keeping them in one map until their partitions close. After every
 * batch, all writers get a chance at scheduled rotation. offsetsToCommit gathers the offsets that
 * each writer made ready since it was last asked.
 */
package io.confluent.connect.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * The writers of the topic partitions of a storage sink task, made by the given factory when a
 * partition is opened or its first record comes.
 *
 * @param <C> the sink config type handed to the record writers
 */
public class TopicPartitionWriters<C> {
  private final Map<TopicPartition, TopicPartitionWriter<C>> writers = new HashMap<>();
  private final Function<TopicPartition, TopicPartitionWriter<C>> factory;

  public TopicPartitionWriters(Function<TopicPartition, TopicPartitionWriter<C>> factory) {
    this.factory = factory;
  }

  public void open(Collection<TopicPartition> partitions) {
    for (TopicPartition tp : partitions) {
      // computeIfAbsent keeps an existing writer, so opening a partition twice keeps its open
      // file.
      writers.computeIfAbsent(tp, factory);
    }
  }

  /**
   * Writes each record into its partition's file, then commits the files whose scheduled rotation
   * time has come.
   */
  public void write(Collection<SinkRecord> records) {
    for (SinkRecord record : records) {
      writers.computeIfAbsent(new TopicPartition(record.topic(), record.kafkaPartition()), factory)
          .write(record);
    }
    // This runs over all writers, not only those written to, so the file of an idle partition
    // still rotates on schedule.
    for (TopicPartitionWriter<C> writer : writers.values()) {
      writer.checkScheduledRotation();
    }
  }

  /**
   * The offsets after the files committed since the last call.
   */
  public Map<TopicPartition, OffsetAndMetadata> offsetsToCommit() {
    Map<TopicPartition, OffsetAndMetadata> result = new HashMap<>();
    writers.forEach((tp, writer) -> {
      Long offset = writer.getOffsetToCommitAndReset();
      // A partition with no new commit is left out rather than mapped to an old offset.
      if (offset != null) {
        result.put(tp, new OffsetAndMetadata(offset));
      }
    });
    return result;
  }

  /**
   * Drops the open files of the partitions; their records were not committed and come again.
   */
  public void close(Collection<TopicPartition> partitions) {
    for (TopicPartition tp : partitions) {
      TopicPartitionWriter<C> writer = writers.remove(tp);
      if (writer != null) {
        writer.close();
      }
    }
  }

  public void closeAll() {
    // The keys are copied first because close removes entries from the map it would otherwise be
    // iterating.
    close(new ArrayList<>(writers.keySet()));
  }
}
