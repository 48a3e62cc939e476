/*
 * Receives batches of Kafka records and writes them to an FTPS server through one writer per
 * assigned topic partition. Setup builds the config, the output stream provider, a record writer
 * provider from the configured format class and a default partitioner. It then creates writers for
 * the assigned partitions. Each put buffers records into their partition's writer, then asks every
 * assigned writer to write. preCommit takes the offsets to commit from the writers, and closing a
 * partition closes and drops its writer.
 */
package io.confluent.connect.ftps.sink;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.ftps.sink.util.TopicPartitionWriter;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.partitioner.DefaultPartitioner;
import io.confluent.connect.storage.partitioner.Partitioner;
import io.confluent.connect.utils.Version;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka Connect Sink Task that writes data to an FTPS server.
 */
public class FtpsSinkTask extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(FtpsSinkTask.class);

  /**
   * The partitions this task currently holds. put and preCommit iterate over this set, so it must
   * stay in step with the writer map.
   */
  private final Set<TopicPartition> assignment;
  private final Map<TopicPartition, TopicPartitionWriter> topicPartitionWriters;
  private FtpsSinkConnectorConfig config;
  private FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private Partitioner<?> partitioner;
  private RecordWriterProvider<FtpsSinkConnectorConfig> writerProvider;

  public FtpsSinkTask() {
    assignment = new HashSet<>();
    topicPartitionWriters = new HashMap<>();
  }

  /**
   * Creates a task from an existing config, context and output stream provider
   * and opens the partitions assigned in the context.
   */
  public FtpsSinkTask(
      FtpsSinkConnectorConfig connectorConfig,
      SinkTaskContext context,
      FtpsOutputStreamProvider ftpsOutputStreamProvider
  ) {
    this.config = connectorConfig;
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;

    this.context = context;
    // The partitioner and writer provider are built before open, because open hands both to every
    // new writer.
    partitioner = newPartitioner(connectorConfig);
    writerProvider = newFormat().getRecordWriterProvider();

    assignment = new HashSet<>();
    topicPartitionWriters = new HashMap<>();
    open(context.assignment());
  }

  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // The order matters here. newFormat reads both config and ftpsOutputStreamProvider from
    // fields, and open passes writerProvider and partitioner into each writer.
    config = new FtpsSinkConnectorConfig(settings);
    ftpsOutputStreamProvider = new FtpsOutputStreamProvider(config);
    writerProvider = newFormat().getRecordWriterProvider();
    partitioner = newPartitioner(config);
    open(context.assignment());
    log.info("Started Ftps sink connector task with assigned partitions: {}",
        assignment
    );
  }

  /**
   * Buffers records per topic partition and writes them to the FTPS server.
   * @param records the list of Kafka records.
   */
  @Override
  public void put(Collection<SinkRecord> records) {
    for (SinkRecord record : records) {
      String topic = record.topic();
      int partition = record.kafkaPartition();
      TopicPartition topicPartition = new TopicPartition(topic, partition);
      // Each record must belong to an opened partition. All records are buffered before any write
      // starts.
      topicPartitionWriters.get(topicPartition).buffer(record);
    }
    log.trace("Read {} records from Kafka", records.size());

    try {
      // Every assigned writer is asked to write, including writers that got no records in this
      // batch.
      for (TopicPartition topicPartition : assignment) {
        topicPartitionWriters.get(topicPartition).write();
      }
    } catch (Exception e) {
      // Any failure is wrapped as retriable, so the framework can redeliver the batch instead of
      // failing the task.
      throw new RetriableException("Error when trying to write to the FTPS server ", e);
    }
  }

  @Override
  public void open(Collection<TopicPartition> partitions) {
    // This creates writers only for partitions that do not have one yet; existing writers are kept.
    assignment.addAll(partitions);

    for (TopicPartition topicPartition : partitions) {
      if (topicPartitionWriters.containsKey(topicPartition)) {
        continue;
      }
      TopicPartitionWriter writer = new TopicPartitionWriter(
          topicPartition,
          writerProvider,
          partitioner,
          config,
          context
      );
      topicPartitionWriters.put(topicPartition, writer);
    }
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets
  ) {
    Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>();
    for (TopicPartition topicPartition : assignment) {
      // A null offset leaves the partition out of the returned map, so nothing is committed for it
      // this round.
      Long offset = topicPartitionWriters.get(topicPartition).getOffsetToCommitAndReset();
      if (offset != null) {
        log.trace("Found offset {} for {} ", offset, topicPartition);
        offsetsToCommit.put(topicPartition, new OffsetAndMetadata(offset));
      }
    }

    return offsetsToCommit;
  }

  @Override
  public void close(Collection<TopicPartition> partitions) {
    // Closes and removes the writers of the passed partitions only; other partitions stay assigned.
    for (TopicPartition topicPartition : partitions) {
      TopicPartitionWriter writer = topicPartitionWriters.remove(topicPartition);
      if (writer != null) {
        writer.close();
      }
    }
    assignment.removeAll(partitions);
  }

  @Override
  public void stop() {
  }

  private Partitioner<?> newPartitioner(FtpsSinkConnectorConfig config) {
    Partitioner<?> partitioner;
    partitioner = new DefaultPartitioner();

    Map<String, Object> plainValues = new HashMap<>(config.values());
    // The delimiter is forced to "/" on a copy of the config values, so generated directory paths
    // use the FTP separator whatever the config says.
    plainValues.put("directory.delim", "/");
    partitioner.configure(plainValues);
    return partitioner;
  }

  private Format<FtpsSinkConnectorConfig, String> newFormat() {
    // The class named by format.class must have a public constructor taking an
    // FtpsOutputStreamProvider. Any reflection failure becomes a ConnectException.
    @SuppressWarnings("unchecked") Class<Format<FtpsSinkConnectorConfig, String>> formatClass =
        (Class<Format<FtpsSinkConnectorConfig, String>>) config
                .getClass("format.class");
    try {
      return formatClass.getConstructor(FtpsOutputStreamProvider.class)
            .newInstance(ftpsOutputStreamProvider);
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      log.error("Error when creating an instance of the Format class {}", formatClass, e);
      throw new ConnectException(String.format(
              "Error when creating an instance of the Format class %s", formatClass), e);
    }
  }

}
