/*
 * An immutable record of one column's database metadata, identified by its ColumnId. TableQuerier
 * receives these from the dialect and wraps each one in a ColumnMapping.
 */
package io.confluent.connect.jdbc.util;

/**
 * What the database tells about a column: its JDBC type ({@link java.sql.Types}), the database's
 * own type name, precision, scale, whether it takes nulls and whether it is part of the key.
 */
public class ColumnDefinition {
  private final ColumnId id;
  private final int type;
  private final String typeName;
  private final int precision;
  private final int scale;
  private final boolean optional;
  private final boolean primaryKey;

  public ColumnDefinition(ColumnId id, int type, String typeName, int precision, int scale,
                          boolean optional, boolean primaryKey) {
    this.id = id;
    this.type = type;
    this.typeName = typeName;
    this.precision = precision;
    this.scale = scale;
    this.optional = optional;
    this.primaryKey = primaryKey;
  }

  public ColumnId id() {
    return id;
  }

  public int type() {
    return type;
  }

  public String typeName() {
    return typeName;
  }

  public int precision() {
    return precision;
  }

  public int scale() {
    return scale;
  }

  public boolean isOptional() {
    return optional;
  }

  public boolean isPrimaryKey() {
    return primaryKey;
  }

  /**
   * Returns a new definition with the key flag set and every other field copied, leaving this
   * instance unchanged.
   */
  public ColumnDefinition asPartOfPrimaryKey() {
    return new ColumnDefinition(id, type, typeName, precision, scale, optional, true);
  }
}
