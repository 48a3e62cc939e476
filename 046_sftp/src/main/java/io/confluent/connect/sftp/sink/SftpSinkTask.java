/*
 * Kafka Connect sink task. start parses the settings, opens the SFTP storage, builds the
 * configured format over that storage and sets the partitioner's delimiter. The per-partition
 * writers made by newWriter then hold and commit files. open, put, preCommit and close go straight
 * to the writers collection, and stop closes all writers before the storage. start has to come
 * before open, because newWriter reads config and writerProvider.
 */
package io.confluent.connect.sftp.sink;

import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.TopicPartitionWriter;
import io.confluent.connect.storage.TopicPartitionWriters;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.partitioner.DefaultPartitioner;
import io.confluent.connect.utils.Version;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the records of each topic partition into files on the SFTP server,
 * {@code <topic>/partition=<n>/<topic>+<n>+<first offset><ext>} below the working directory, in the
 * format of {@code format.class}, through the storage sinks' partition writers: a file is
 * committed once it holds {@code flush.size} records (or {@code rotate.interval.ms} of record
 * time), and the offsets after the committed files are what preCommit hands to Kafka.
 */
public class SftpSinkTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(SftpSinkTask.class);

  /**
   * The method reference means config and writerProvider are not read until a writer is made,
   * which is after start has set them.
   */
  private final TopicPartitionWriters<SftpSinkConnectorConfig> writers =
      new TopicPartitionWriters<>(this::newWriter);
  /**
   * A single partitioner is shared by every partition's writer.
   */
  private final DefaultPartitioner<?> partitioner = new DefaultPartitioner<>();
  private SftpSinkConnectorConfig config;
  private SftpSinkStorage storage;
  private RecordWriterProvider<SftpSinkConnectorConfig> writerProvider;

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    config = new SftpSinkConnectorConfig(settings);
    // The storage has to exist before newFormat runs, because it is passed to the format's
    // constructor.
    storage = new SftpSinkStorage(config, null);
    writerProvider = newFormat().getRecordWriterProvider();
    // With "/" as the delimiter, path segments are joined by slashes, as in topic/partition=0.
    partitioner.configure(Collections.singletonMap("directory.delim", "/"));
    log.info("Started SFTP sink task");
  }

  @SuppressWarnings("unchecked")
  private Format<SftpSinkConnectorConfig, ?> newFormat() {
    // The class named in format.class needs a public constructor that takes SftpSinkStorage.
    // Otherwise the reflective call fails and start throws ConnectException.
    Class<?> formatClass = config.getClass(SftpSinkConnectorConfig.FORMAT_CLASS_CONFIG);
    try {
      return (Format<SftpSinkConnectorConfig, ?>) formatClass
          .getConstructor(SftpSinkStorage.class).newInstance(storage);
    } catch (ReflectiveOperationException e) {
      throw new ConnectException("Error when creating an instance of the Format class " + formatClass, e);
    }
  }

  private TopicPartitionWriter<SftpSinkConnectorConfig> newWriter(TopicPartition tp) {
    // An empty topics directory, a "/" delimiter, and "+" to join topic, partition and offset in
    // file names. For example, topic orders, partition 3 and first offset 100 give orders+3+100
    // plus the format's extension under orders/partition=3.
    return new TopicPartitionWriter<>(tp, writerProvider, config, partitioner, "", "/", "+",
        config.getInt(SftpSinkConnectorConfig.FLUSH_SIZE_CONFIG),
        config.getLong(SftpSinkConnectorConfig.ROTATE_INTERVAL_MS_CONFIG), -1L,
        System::currentTimeMillis, null);
  }

  @Override
  public void open(Collection<TopicPartition> partitions) {
    writers.open(partitions);
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    writers.write(records);
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // currentOffsets is ignored; only offsets past committed files are returned, so records still
    // in open files are delivered again.
    return writers.offsetsToCommit();
  }

  /**
   * Drops the open files of the partitions; their records were not committed and come again.
   */
  @Override
  public void close(Collection<TopicPartition> partitions) {
    writers.close(partitions);
  }

  @Override
  public void stop() {
    // Writers close first because they write through the storage. storage is null if start failed
    // before setting it.
    writers.closeAll();
    if (storage != null) {
      storage.close();
    }
  }
}
