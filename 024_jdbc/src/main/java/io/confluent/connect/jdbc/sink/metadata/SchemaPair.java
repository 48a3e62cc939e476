/*
 * Holds a record's key and value schemas as one value; equality and hash cover both and allow
 * nulls, which lets the writer notice when the schemas change.
 */
package io.confluent.connect.jdbc.sink.metadata;

import java.util.Objects;
import org.apache.kafka.connect.data.Schema;

/**
 * The key and value schemas of a record.
 */
public class SchemaPair {
  public final Schema keySchema;
  public final Schema valueSchema;

  public SchemaPair(Schema keySchema, Schema valueSchema) {
    this.keySchema = keySchema;
    this.valueSchema = valueSchema;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaPair && Objects.equals(keySchema, ((SchemaPair) o).keySchema)
        && Objects.equals(valueSchema, ((SchemaPair) o).valueSchema);
  }

  @Override
  public int hashCode() {
    return Objects.hash(keySchema, valueSchema);
  }
}
