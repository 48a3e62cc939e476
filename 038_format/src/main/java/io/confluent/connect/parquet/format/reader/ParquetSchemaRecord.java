/*
 * Pairs one Parquet row, read as an Avro generic record, with the Avro schema it was read under,
 * so a caller gets both from one value.
 */
package io.confluent.connect.parquet.format.reader;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;

/**
 * One row of a Parquet file as an Avro record, with its Avro schema.
 */
public class ParquetSchemaRecord {

  private final Schema avroSchema;
  private final GenericData.Record record;

  public ParquetSchemaRecord(Schema avroSchema, GenericData.Record record) {
    this.avroSchema = avroSchema;
    this.record = record;
  }

  public Schema getAvroSchema() {
    return avroSchema;
  }

  public GenericData.Record getRecord() {
    return record;
  }
}
