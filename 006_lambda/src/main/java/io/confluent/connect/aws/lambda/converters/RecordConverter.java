/*
 * Converts a list of sink records into the payload string for a single invocation.
 */
package io.confluent.connect.aws.lambda.converters;

import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

public interface RecordConverter {
  String convertRecordsToPayloadString(List<SinkRecord> records);
}
