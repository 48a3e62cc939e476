/*
 * Holds one result-set column's definition, its position in the row and the Connect field it
 * fills, which together are what the dialect needs to make a column converter.
 */
package io.confluent.connect.jdbc.source;

import io.confluent.connect.jdbc.util.ColumnDefinition;
import org.apache.kafka.connect.data.Field;

/**
 * A result-set column (1-based number) and the record field it fills.
 */
public class ColumnMapping {
  private final ColumnDefinition columnDefn;
  /**
   * Counted from 1, as JDBC result-set getters expect.
   */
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

  public int columnNumber() {
    return columnNumber;
  }

  public Field field() {
    return field;
  }
}
