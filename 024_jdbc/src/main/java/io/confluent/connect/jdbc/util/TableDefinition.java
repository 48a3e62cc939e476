/*
 * Pairs a TableId with its column definitions, looked up by column name and kept in the order they
 * were given.
 */
package io.confluent.connect.jdbc.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A table and its columns, in the table's order.
 */
public class TableDefinition {
  private final TableId id;
  private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();

  public TableDefinition(TableId id, Collection<ColumnDefinition> columns) {
    this.id = id;
    // Keyed by c.id().name(). If two columns share a name, the later definition replaces the
    // earlier but keeps the earlier's place in the order.
    columns.forEach(c -> this.columns.put(c.id().name(), c));
  }

  public TableId id() {
    return id;
  }

  public ColumnDefinition definitionForColumn(String name) {
    // Null for a name the table does not have.
    return columns.get(name);
  }

  public Set<String> columnNames() {
    // The map's own key view, in insertion order.
    return columns.keySet();
  }
}
