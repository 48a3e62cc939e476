package io.confluent.connect.sftp.sink;

import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.utils.Version;

import java.util.Collection;
import java.util.HashMap;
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
 * format of {@code format.class}. A file is committed once it holds {@code flush.size} records;
 * the offsets after the committed files are what preCommit hands to Kafka.
 */
public class SftpSinkTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(SftpSinkTask.class);

  private final Map<TopicPartition, PartitionFile> files = new HashMap<>();
  private final Map<TopicPartition, Long> offsetsToCommit = new HashMap<>();
  private SftpSinkConnectorConfig config;
  private SftpSinkStorage storage;
  private RecordWriterProvider<SftpSinkConnectorConfig> writerProvider;
  private int flushSize;

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    config = new SftpSinkConnectorConfig(settings);
    flushSize = config.getInt(SftpSinkConnectorConfig.FLUSH_SIZE_CONFIG);
    storage = new SftpSinkStorage(config, null);
    writerProvider = newFormat().getRecordWriterProvider();
    log.info("Started SFTP sink task");
  }

  @SuppressWarnings("unchecked")
  private Format<SftpSinkConnectorConfig, ?> newFormat() {
    Class<?> formatClass = config.getClass(SftpSinkConnectorConfig.FORMAT_CLASS_CONFIG);
    try {
      return (Format<SftpSinkConnectorConfig, ?>) formatClass
          .getConstructor(SftpSinkStorage.class).newInstance(storage);
    } catch (ReflectiveOperationException e) {
      throw new ConnectException("Error when creating an instance of the Format class " + formatClass, e);
    }
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    for (SinkRecord record : records) {
      TopicPartition tp = new TopicPartition(record.topic(), record.kafkaPartition());
      PartitionFile file = files.get(tp);
      if (file == null) {
        String name = tp.topic() + "/partition=" + tp.partition() + "/" + tp.topic() + "+"
            + tp.partition() + "+" + String.format("%010d", record.kafkaOffset())
            + writerProvider.getExtension();
        file = new PartitionFile(writerProvider.getRecordWriter(config, name));
        files.put(tp, file);
      }
      file.writer.write(record);
      if (++file.count >= flushSize) {
        file.writer.commit();
        file.writer.close();
        files.remove(tp);
        offsetsToCommit.put(tp, record.kafkaOffset() + 1);
      }
    }
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    Map<TopicPartition, OffsetAndMetadata> result = new HashMap<>();
    offsetsToCommit.forEach((tp, offset) -> result.put(tp, new OffsetAndMetadata(offset)));
    offsetsToCommit.clear();
    return result;
  }

  /**
   * Drops the open files of the partitions; their records were not committed and come again.
   */
  @Override
  public void close(Collection<TopicPartition> partitions) {
    for (TopicPartition tp : partitions) {
      PartitionFile file = files.remove(tp);
      if (file != null) {
        file.writer.close();
      }
    }
  }

  @Override
  public void stop() {
    close(new java.util.ArrayList<>(files.keySet()));
    if (storage != null) {
      storage.close();
    }
  }

  private static class PartitionFile {
    final RecordWriter writer;
    int count;

    PartitionFile(RecordWriter writer) {
      this.writer = writer;
    }
  }
}
