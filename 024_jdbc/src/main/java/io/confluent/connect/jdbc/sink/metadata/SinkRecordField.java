/*
 * Describes one column the sink writes by pairing a field name with its Connect schema and a key
 * flag. Every schema accessor passes straight through to that schema.
 */
package io.confluent.connect.jdbc.sink.metadata;

import java.util.Map;
import org.apache.kafka.connect.data.Schema;

/**
 * A column the sink writes: its name, its Connect schema and whether it belongs to the key.
 */
public class SinkRecordField {
  private final Schema schema;
  private final String name;
  private final boolean isPrimaryKey;

  public SinkRecordField(Schema schema, String name, boolean isPrimaryKey) {
    this.schema = schema;
    this.name = name;
    this.isPrimaryKey = isPrimaryKey;
  }

  public Schema schema() {
    return schema;
  }

  public String schemaName() {
    return schema.name();
  }

  public Map<String, String> schemaParameters() {
    return schema.parameters();
  }

  public Schema.Type schemaType() {
    return schema.type();
  }

  public String name() {
    return name;
  }

  public boolean isPrimaryKey() {
    return isPrimaryKey;
  }

  /**
   * Key columns are never optional.
   */
  public boolean isOptional() {
    // A key column reports itself as not optional even when its schema allows null. For example, a
    // key field with an optional INT32 schema returns false here.
    return !isPrimaryKey && schema.isOptional();
  }

  public Object defaultValue() {
    return schema.defaultValue();
  }
}
