/*
 * Gives the task's queue one common record type. It adds no state and passes every argument,
 * headers included, unchanged to SourceRecord, so plain records and change events can share one
 * RecordQueue<OracleCdcSourceRecord>.
 */
package io.confluent.connect.oracle.cdc.record;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * The source record that the connector's jobs put on the task's queue.
 */
public class OracleCdcSourceRecord extends SourceRecord {

  public OracleCdcSourceRecord(
      Map<String, ?> sourcePartition,
      Map<String, ?> sourceOffset,
      String topic,
      Integer partition,
      Schema keySchema,
      Object key,
      Schema valueSchema,
      Object value,
      Long timestamp,
      Iterable<Header> headers
  ) {
    super(sourcePartition, sourceOffset, topic, partition, keySchema, key, valueSchema, value,
        timestamp, headers);
  }
}
