/*
 * TopicPartitionWriter calls write for each record, then commit followed by close, or close alone
 * to drop the file.
 */
package io.confluent.connect.storage.format;

import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes records into one file. {@link #commit()} makes the file complete in the store,
 * {@link #close()} releases it.
 */
public interface RecordWriter {

  void write(SinkRecord record);

  void close();

  void commit();
}
