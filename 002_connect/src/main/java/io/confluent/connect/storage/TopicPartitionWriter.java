/*
 * Writes the records of one topic partition into one open file at a time and decides when that
 * file is complete. write opens a file on the first record after a commit and commits it on size
 * or record-time limits. checkScheduledRotation adds the wall-clock limit and is its only trigger.
 * Only committed files advance the offset that getOffsetToCommitAndReset hands out once.
 */
package io.confluent.connect.storage;

import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.partitioner.Partitioner;

import java.util.function.LongSupplier;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the records of one topic partition of a storage sink into files
 * {@code <prefix><partitioned path><delim><topic><file delim><n><file delim><first offset><ext>}.
 * A file is committed after {@code flushSize} records, when a record is {@code rotateIntervalMs}
 * or more younger than the file's first record, or when {@code rotateScheduleIntervalMs} of wall
 * clock time passed since the file was opened; the offsets after it are then ready to be committed
 * to Kafka.
 *
 * @param <C> the sink config type handed to the record writers
 */
public class TopicPartitionWriter<C> {

  private static final Logger log = LoggerFactory.getLogger(TopicPartitionWriter.class);

  /**
   * Told of each committed file.
   */
  public interface CommitListener {
    /**
     * Receives the file name, the Kafka offsets of its first and last record, and how many records
     * it holds.
     */
    void committed(String filename, long startOffset, long endOffset, int recordCount);
  }

  private final TopicPartition topicPartition;
  private final RecordWriterProvider<C> writerProvider;
  private final C config;
  private final Partitioner<?> partitioner;
  private final String prefix;
  private final String directoryDelim;
  private final String fileDelim;
  private final int flushSize;
  private final long rotateIntervalMs;
  private final long rotateScheduleIntervalMs;
  private final LongSupplier clock;
  private final CommitListener listener;

  private RecordWriter writer;
  private String filename;
  private int recordCount;
  private long startOffset;
  private long lastOffset;
  /**
   * The timestamp of the file's first record; null when that record had none, which turns off
   * record-time rotation for the whole file.
   */
  private Long fileStartTimestamp;
  private long fileDeadline;
  private Long offsetToCommit;

  public TopicPartitionWriter(TopicPartition topicPartition, RecordWriterProvider<C> writerProvider,
      C config, Partitioner<?> partitioner, String prefix, String directoryDelim, String fileDelim,
      int flushSize, long rotateIntervalMs, long rotateScheduleIntervalMs, LongSupplier clock,
      CommitListener listener) {
    this.topicPartition = topicPartition;
    this.writerProvider = writerProvider;
    this.config = config;
    this.partitioner = partitioner;
    this.prefix = prefix;
    this.directoryDelim = directoryDelim;
    this.fileDelim = fileDelim;
    this.flushSize = flushSize;
    this.rotateIntervalMs = rotateIntervalMs;
    this.rotateScheduleIntervalMs = rotateScheduleIntervalMs;
    this.clock = clock;
    this.listener = listener;
  }

  public void write(SinkRecord record) {
    // This is checked before writing, so the record that crosses the limit starts the next file.
    // Example: with rotateIntervalMs 60000 and a first timestamp of 1000, a record at 61000
    // commits the file and opens a new one holding itself.
    if (writer != null && rotateIntervalMs > 0 && fileStartTimestamp != null
        && record.timestamp() != null
        && record.timestamp() - fileStartTimestamp >= rotateIntervalMs) {
      commitFile();
    }
    if (writer == null) {
      String encodedPartition = partitioner.encodePartition(record);
      // Example: prefix topics/, partitioned path t/partition=0, delimiters / and +, partition 0
      // and first offset 42 give topics/t/partition=0/t+0+0000000042 plus the extension.
      filename = prefix + partitioner.generatePartitionedPath(topicPartition.topic(),
          encodedPartition) + directoryDelim + topicPartition.topic() + fileDelim
          + topicPartition.partition() + fileDelim + String.format("%010d", record.kafkaOffset())
          + writerProvider.getExtension();
      writer = writerProvider.getRecordWriter(config, filename);
      startOffset = record.kafkaOffset();
      fileStartTimestamp = record.timestamp();
      // The deadline is fixed when the file opens and is consulted only when
      // rotateScheduleIntervalMs is positive.
      fileDeadline = clock.getAsLong() + rotateScheduleIntervalMs;
    }
    writer.write(record);
    recordCount++;
    lastOffset = record.kafkaOffset();
    // With flushSize 3 the third record commits; flushSize 1 puts every record in its own file.
    if (recordCount >= flushSize) {
      commitFile();
    }
  }

  /**
   * Commits the open file when its scheduled rotation time has come.
   */
  public void checkScheduledRotation() {
    if (writer != null && rotateScheduleIntervalMs > 0 && clock.getAsLong() >= fileDeadline) {
      commitFile();
    }
  }

  private void commitFile() {
    // Commit must come before close; close alone is what close() below uses to drop a file.
    writer.commit();
    writer.close();
    log.info("Committed {} with {} records of {}", filename, recordCount, topicPartition);
    if (listener != null) {
      listener.committed(filename, startOffset, lastOffset, recordCount);
    }
    writer = null;
    recordCount = 0;
    // Example: a file holding offsets 40 to 42 sets 43, the first offset Kafka should deliver
    // next; a later commit overwrites an offset that was not yet collected.
    offsetToCommit = lastOffset + 1;
  }

  /**
   * The offset after the last committed file, or null when no file was committed since the last
   * call.
   */
  public Long getOffsetToCommitAndReset() {
    Long offset = offsetToCommit;
    offsetToCommit = null;
    return offset;
  }

  /**
   * Drops the open file; its records are not committed and come again from Kafka.
   */
  public void close() {
    if (writer != null) {
      writer.close();
      writer = null;
    }
    // offsetToCommit is kept, so a file committed before the close is still reported by the next
    // getOffsetToCommitAndReset.
    recordCount = 0;
  }
}
