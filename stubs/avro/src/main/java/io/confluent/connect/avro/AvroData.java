/*
 * Stand-in for the schema library's AvroData (that library is not served by any registry
 * reachable here): converts Connect schemas and values to Avro and back. The conversion is
 * Apicurio Registry's AvroData; this class hands every call on to it and gives non-record values
 * back in this project's NonRecordContainer. See README.md, "Stand-ins".
 */
package io.confluent.connect.avro;

import io.confluent.kafka.serializers.NonRecordContainer;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;

public class AvroData {

  private final io.apicurio.registry.utils.converter.avro.AvroData avroData;

  public AvroData(int cacheSize) {
    avroData = new io.apicurio.registry.utils.converter.avro.AvroData(cacheSize);
  }

  public AvroData(AvroDataConfig config) {
    avroData = new io.apicurio.registry.utils.converter.avro.AvroData(config);
  }

  public org.apache.avro.Schema fromConnectSchema(Schema schema) {
    return avroData.fromConnectSchema(schema);
  }

  /**
   * Returns a GenericRecord for a struct and a NonRecordContainer (Avro schema and value) for any
   * other value. A null schema converts a schemaless value.
   */
  public Object fromConnectData(Schema schema, Object value) {
    Object avroValue = avroData.fromConnectData(schema, value);
    if (avroValue instanceof io.apicurio.registry.serde.avro.NonRecordContainer) {
      io.apicurio.registry.serde.avro.NonRecordContainer<?> container =
          (io.apicurio.registry.serde.avro.NonRecordContainer<?>) avroValue;
      return new NonRecordContainer<>(container.getSchema(), container.getValue());
    }
    return avroValue;
  }

  public Schema toConnectSchema(org.apache.avro.Schema avroSchema) {
    return avroData.toConnectSchema(avroSchema);
  }

  public SchemaAndValue toConnectData(org.apache.avro.Schema avroSchema, Object value) {
    return avroData.toConnectData(avroSchema, value);
  }
}
