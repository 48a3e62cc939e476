/*
 * Holds the records for one Lambda invocation together with their topic-partition and offset
 * range, the payload string built from them, and the record count that convertToInputPayload
 * tracks. The response converter receives the batch together with the invoke result.
 */
package io.confluent.connect.aws.lambda.converters;

import io.confluent.connect.aws.lambda.RecordCoordinates;

import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

public class InvocationBatch {
  private final RecordCoordinates coordinates;
  private List<SinkRecord> records;
  private final String payload;
  private final int size;

  public InvocationBatch(RecordCoordinates coordinates, String payload, int size, List<SinkRecord> records) {
    this.coordinates = coordinates;
    this.payload = payload;
    this.size = size;
    this.records = records;
  }

  public RecordCoordinates getCoordinates() {
    return coordinates;
  }

  public String getPayload() {
    return payload;
  }
  public int getSize() {
    return size;
  }

  public List<SinkRecord> getRecords() {
    return records;
  }
}
