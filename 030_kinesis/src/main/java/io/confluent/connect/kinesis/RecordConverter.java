/*
 * Turns one Kinesis record into a Kafka Connect source record. The payload bytes become the value
 * and the Kinesis partition key becomes the string key. Sequence number, arrival time, partition
 * key, stream and shard go into headers. The configured shard id forms the source partition and
 * the sequence number forms the source offset.
 */
package io.confluent.connect.kinesis;

import com.amazonaws.services.kinesis.model.Record;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.source.SourceRecord;

public class RecordConverter {
  public static final String FIELD_SEQUENCE_NUMBER = "kinesis.sequence.number";
  public static final String FIELD_APPROXIMATE_ARRIVAL_TIMESTAMP = "kinesis.approximate.arrival.timestamp";
  public static final String FIELD_PARTITION_KEY = "kinesis.partition.key";
  public static final String FIELD_SHARD_ID = "kinesis.shard.id";
  public static final String FIELD_STREAM_NAME = "kinesis.stream.name";
  private final KinesisSourceConnectorConfig config;

  public RecordConverter(KinesisSourceConnectorConfig config) {
    this.config = config;
  }

  public SourceRecord sourceRecord(String streamName, String shardId, Record record) {
    // Copies only the bytes left in the record's buffer; get() moves the buffer's position to its
    // end, so a second read would yield no bytes.
    byte[] data = new byte[record.getData().remaining()];
    record.getData().get(data);

    final Headers headers = new ConnectHeaders();
    headers.addString(FIELD_SEQUENCE_NUMBER, record.getSequenceNumber());
    headers.addTimestamp(FIELD_APPROXIMATE_ARRIVAL_TIMESTAMP, record.getApproximateArrivalTimestamp());
    headers.addString(FIELD_PARTITION_KEY, record.getPartitionKey());
    headers.addString(FIELD_STREAM_NAME, streamName);
    headers.addString(FIELD_SHARD_ID, shardId);
    // Keyed by the configured shard id; the shardId argument only appears in a header.
    Map<String, Object> sourcePartition = ImmutableMap.of(FIELD_SHARD_ID, this.config.kinesisShardId);
    // The sequence number is the offset Kafka Connect stores for this partition.
    Map<String, Object> sourceOffset = ImmutableMap.of(FIELD_SEQUENCE_NUMBER, record.getSequenceNumber());
    SourceRecord sourceRecord = new SourceRecord(
        sourcePartition,
        sourceOffset,
        this.config.kafkaTopic,
        null,
        Schema.STRING_SCHEMA,
        record.getPartitionKey(),
        Schema.BYTES_SCHEMA,
        data,
        record.getApproximateArrivalTimestamp().getTime(),
        headers
    );
    return sourceRecord;
  }
}
