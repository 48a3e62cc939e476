/*
 * Identifies a table by catalog, schema and name, with value equality so it can key maps and sets,
 * and prints the unquoted dotted form.
 */
package io.confluent.connect.jdbc.util;

import java.util.Objects;

/**
 * The catalog, schema and name of a table; catalog and schema may be null.
 */
public class TableId {
  private final String catalogName;
  private final String schemaName;
  private final String tableName;

  public TableId(String catalogName, String schemaName, String tableName) {
    // An empty catalog or schema becomes null, so TableId("", "", "t") equals and hashes like
    // TableId(null, null, "t"); the table name is kept as given.
    this.catalogName = catalogName == null || catalogName.isEmpty() ? null : catalogName;
    this.schemaName = schemaName == null || schemaName.isEmpty() ? null : schemaName;
    this.tableName = tableName;
  }

  public String catalogName() {
    return catalogName;
  }

  public String schemaName() {
    return schemaName;
  }

  public String tableName() {
    return tableName;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TableId)) {
      return false;
    }
    TableId that = (TableId) o;
    return Objects.equals(catalogName, that.catalogName)
        && Objects.equals(schemaName, that.schemaName)
        && Objects.equals(tableName, that.tableName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(catalogName, schemaName, tableName);
  }

  /**
   * The unquoted qualified name, e.g. {@code public.orders}.
   */
  @Override
  public String toString() {
    // Null parts are left out along with their dot: (null, "public", "orders") prints
    // public.orders, and ("db", null, "t") prints db.t.
    StringBuilder sb = new StringBuilder();
    if (catalogName != null) {
      sb.append(catalogName).append('.');
    }
    if (schemaName != null) {
      sb.append(schemaName).append('.');
    }
    return sb.append(tableName).toString();
  }
}
