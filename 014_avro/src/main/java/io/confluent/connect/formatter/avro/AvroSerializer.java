/*
 * Common contract that lets AvroFormatter switch between registry and plain Avro serialization.
 */
package io.confluent.connect.formatter.avro;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;

public interface AvroSerializer {
  byte[] format(String topic, Schema schema, Object object) throws ConnectException;
}
