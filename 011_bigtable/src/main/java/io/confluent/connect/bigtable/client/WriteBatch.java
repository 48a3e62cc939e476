/*
 * Base for batches that gather column writes (value, row key, column, family) per record.
 */
package io.confluent.connect.bigtable.client;

import org.apache.kafka.connect.sink.SinkRecord;

public abstract class WriteBatch {
  public abstract void addWrite(
      byte[] value, byte[] rowKey, byte[] column, byte[] columnFamily, SinkRecord record
  );
}
