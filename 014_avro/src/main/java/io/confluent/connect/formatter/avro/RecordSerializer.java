/*
 * Delegates serialization to a configured AvroConverter, so the bytes follow whatever registry and
 * key-or-value setup that converter was given; the topic is passed through for the converter to
 * use.
 */
package io.confluent.connect.formatter.avro;

import io.confluent.connect.avro.AvroConverter;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;

public class RecordSerializer implements AvroSerializer {

  private final AvroConverter converter;

  public RecordSerializer(AvroConverter converter) {
    this.converter = converter;
  }

  @Override
  public byte[] format(String topic, Schema schema, Object object) throws ConnectException {
    return converter.fromConnectData(topic, schema, object);
  }
}
