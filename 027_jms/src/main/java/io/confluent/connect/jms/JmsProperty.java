/*
 * Names of the JMS properties that carry a record's Kafka topic, partition and offset.
 */
package io.confluent.connect.jms;

public enum JmsProperty {
  KAFKA_TOPIC, KAFKA_PARTITION, KAFKA_OFFSET;
}
