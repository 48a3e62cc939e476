/*
 * Collects the column writes of a single SinkRecord into one HBase Put keyed by the first call's
 * row key.
 */
package io.confluent.connect.bigtable.client;

import org.apache.hadoop.hbase.client.Put;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

public class UpsertBatch extends WriteBatch {

  Put upsert;
  SinkRecord record;

  @Override
  public void addWrite(
      byte[] value, byte[] rowKey, byte[] column, byte[] columnFamily, SinkRecord record
  ) {
    if (upsert == null && this.record == null) {
      upsert = new Put(rowKey);
      this.record = record;
    }
    // Records are compared by reference, so a second record, even an equal one, is rejected; later
    // rowKey arguments are ignored.
    if (this.record != record) {
      throw new ConnectException("Cannot batch upserts for different records.");
    }
    upsert.addColumn(columnFamily, column, value);
  }

  public Put put() {
    return upsert;
  }

  public SinkRecord record() {
    return record;
  }
}
