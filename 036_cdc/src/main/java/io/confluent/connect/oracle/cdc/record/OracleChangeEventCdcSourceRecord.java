/*
 * Adds to a Kafka Connect record the redo log position the event was built from: its table's
 * consumer group, the redo log topic partition and the offset in it. The three fields are set once
 * in the constructor and only read back through the getters. In the test, each acknowledged record
 * is handed to a watermark's commit, and that is how the position moves forward.
 */
package io.confluent.connect.oracle.cdc.record;

import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.Header;

/**
 * A change event, with the position of the redo log record it was made from, so that the table's
 * consumer group can commit that position once Kafka has the event.
 */
public class OracleChangeEventCdcSourceRecord extends OracleCdcSourceRecord {

  private final String tableConsumerGroup;
  /**
   * Partition of the redo log topic the source row was read from; it pairs with redoLogOffset, and
   * the two mean nothing apart.
   */
  private final TopicPartition redoLogTopicPartition;
  private final OffsetAndMetadata redoLogOffset;

  public OracleChangeEventCdcSourceRecord(
      Map<String, ?> sourcePartition,
      Map<String, ?> sourceOffset,
      String topic,
      Integer partition,
      Schema keySchema,
      Object key,
      Schema valueSchema,
      Object value,
      Long timestamp,
      Iterable<Header> headers,
      String tableConsumerGroup,
      TopicPartition redoLogTopicPartition,
      OffsetAndMetadata redoLogOffset
  ) {
    super(sourcePartition, sourceOffset, topic, partition, keySchema, key, valueSchema, value,
        timestamp, headers);
    this.tableConsumerGroup = tableConsumerGroup;
    this.redoLogTopicPartition = redoLogTopicPartition;
    this.redoLogOffset = redoLogOffset;
  }

  public String tableConsumerGroup() {
    return tableConsumerGroup;
  }

  public TopicPartition redoLogTopicPartition() {
    return redoLogTopicPartition;
  }

  public OffsetAndMetadata redoLogOffset() {
    return redoLogOffset;
  }
}
