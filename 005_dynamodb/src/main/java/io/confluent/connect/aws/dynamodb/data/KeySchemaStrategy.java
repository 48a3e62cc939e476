/*
 * Function type that maps a sink record to the DynamoDB key attributes it contributes.
 */
package io.confluent.connect.aws.dynamodb.data;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Map;

import org.apache.kafka.connect.sink.SinkRecord;

@FunctionalInterface
public interface KeySchemaStrategy {
  Map<String, AttributeValue> extract(SinkRecord record);
}
