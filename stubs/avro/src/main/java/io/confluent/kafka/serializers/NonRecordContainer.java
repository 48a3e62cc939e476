/*
 * Stand-in for the serializer library's NonRecordContainer (that library is not served by any
 * registry reachable here): an Avro value that is not a record, kept with its Avro schema. It is
 * Apicurio Registry's container of the same name, so the conversion it hands on to reads it back.
 * See README.md, "Stand-ins".
 */
package io.confluent.kafka.serializers;

import org.apache.avro.Schema;

public class NonRecordContainer<T> extends io.apicurio.registry.serde.avro.NonRecordContainer<T> {

  public NonRecordContainer(Schema schema, T value) {
    super(schema, value);
  }
}
