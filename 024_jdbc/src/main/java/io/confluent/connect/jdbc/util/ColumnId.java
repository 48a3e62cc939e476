/*
 * Identifies a column by table, name and alias. Instances serve as map keys for column metadata
 * and as the names used to read values from a row.
 */
package io.confluent.connect.jdbc.util;

import java.util.Objects;

/**
 * A column of a table (the table may be null for a computed column), with an optional alias.
 */
public class ColumnId {
  private final TableId tableId;
  private final String name;
  private final String alias;

  public ColumnId(TableId tableId, String name) {
    this(tableId, name, null);
  }

  public ColumnId(TableId tableId, String name, String alias) {
    this.tableId = tableId;
    this.name = name;
    // A null or empty alias falls back to the name, so aliasOrName returns the name whenever no
    // alias is given.
    this.alias = alias == null || alias.isEmpty() ? name : alias;
  }

  public TableId tableId() {
    return tableId;
  }

  public String name() {
    return name;
  }

  public String aliasOrName() {
    return alias;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ColumnId)) {
      return false;
    }
    ColumnId that = (ColumnId) o;
    // The alias is part of equality, so the same column under two aliases makes two distinct keys.
    return Objects.equals(tableId, that.tableId) && Objects.equals(name, that.name)
        && Objects.equals(alias, that.alias);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableId, name, alias);
  }

  @Override
  public String toString() {
    // Prints table.name, or just the name when there is no table. The alias is never printed.
    return tableId == null ? name : tableId + "." + name;
  }
}
