/*
 * Ties a column's definition to its position in a result set and to the Connect field it fills,
 * holding all three values unchanged.
 */
package io.confluent.connect.oracle.cdc.database;

import org.apache.kafka.connect.data.Field;

/**
 * A column of a result set and the Connect field its value goes to.
 */
public class ColumnMapping {

  private final ColumnDefinition columnDefn;
  private final int columnNumber;
  private final Field field;

  public ColumnMapping(ColumnDefinition columnDefn, int columnNumber, Field field) {
    this.columnDefn = columnDefn;
    this.columnNumber = columnNumber;
    this.field = field;
  }

  public ColumnDefinition columnDefn() {
    return columnDefn;
  }

  /**
   * @return the 1-based column number in the result set
   */
  public int columnNumber() {
    return columnNumber;
  }

  public Field field() {
    return field;
  }

  @Override
  public String toString() {
    // Calls field.name(), so this needs a non-null field.
    return columnDefn + " -> " + field.name() + " (column " + columnNumber + ")";
  }
}
