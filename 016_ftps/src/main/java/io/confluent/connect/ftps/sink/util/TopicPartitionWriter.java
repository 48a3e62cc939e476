package io.confluent.connect.ftps.sink.util;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.storage.StorageSinkConnectorConfig;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.partitioner.Partitioner;

import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTaskContext;

/**
 * Buffers the records of one topic partition and writes them, through the storage sinks' writer,
 * into files {@code <topic>/partition=<n>/<topic>+<n>+<first offset>.<ext>} below the working
 * directory. A file is committed after {@code flush.size} records, or when a record is {@code
 * rotate.interval.ms} or more younger than the file's first record.
 */
public class TopicPartitionWriter {

  private final io.confluent.connect.storage.TopicPartitionWriter<FtpsSinkConnectorConfig> writer;
  private final Queue<SinkRecord> buffer = new ArrayDeque<>();

  public TopicPartitionWriter(
      TopicPartition topicPartition,
      RecordWriterProvider<FtpsSinkConnectorConfig> writerProvider,
      Partitioner<?> partitioner,
      FtpsSinkConnectorConfig config,
      SinkTaskContext context
  ) {
    this.writer = new io.confluent.connect.storage.TopicPartitionWriter<>(topicPartition,
        writerProvider, config, partitioner, "", "/", "+",
        config.getInt(StorageSinkConnectorConfig.FLUSH_SIZE_CONFIG),
        config.getLong(StorageSinkConnectorConfig.ROTATE_INTERVAL_MS_CONFIG), -1L,
        System::currentTimeMillis, null);
  }

  public void buffer(SinkRecord record) {
    buffer.add(record);
  }

  /**
   * Writes the buffered records, committing each file that is full.
   */
  public void write() {
    while (!buffer.isEmpty()) {
      writer.write(buffer.peek());
      buffer.poll();
    }
  }

  /**
   * The offset after the last committed file, or null when no file was committed since the last
   * call.
   */
  public Long getOffsetToCommitAndReset() {
    return writer.getOffsetToCommitAndReset();
  }

  /**
   * Drops the open file; its records are not committed and come again from Kafka.
   */
  public void close() {
    writer.close();
    buffer.clear();
  }
}
