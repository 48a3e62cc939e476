/*
 * Declares three constants naming the Kafka topic, partition and offset.
 */
package io.confluent.connect.rabbitmq.sink;

public enum MessageProperty {
  KAFKA_TOPIC,
  KAFKA_PARTITION,
  KAFKA_OFFSET
  ;
}
