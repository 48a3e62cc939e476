/*
 * Identifies a column by table and name, with an optional alias that only aliasOrName reads.
 * equals and hashCode both use table and name alone, so ids that differ only by alias collapse
 * into one entry in sets and maps.
 */
package io.confluent.connect.oracle.cdc.database;

import java.util.Objects;

/**
 * A column of a table, with the label a query gave it. Two ids are equal when table and name are.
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
    this.alias = alias;
  }

  public TableId tableId() {
    return tableId;
  }

  public String name() {
    return name;
  }

  public String alias() {
    return alias;
  }

  public String aliasOrName() {
    // A null, empty or whitespace-only alias falls back to the name; a non-blank alias is returned
    // untrimmed.
    return alias != null && !alias.trim().isEmpty() ? alias : name;
  }

  @Override
  public int hashCode() {
    return Objects.hash(tableId, name);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof ColumnId)) {
      return false;
    }
    ColumnId that = (ColumnId) obj;
    return Objects.equals(tableId, that.tableId) && Objects.equals(name, that.name);
  }

  @Override
  public String toString() {
    // The alias is left out, and a null table gives just the name.
    return tableId != null ? tableId + "." + name : name;
  }
}
