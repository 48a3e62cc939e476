package io.confluent.connect.oracle.cdc.database;

import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.List;
import java.util.Objects;

import org.apache.kafka.connect.data.Schema;

/** The database schema for a table at an SCN. */
public class TableSchemaSnapshot extends TableSchema {
  private final Scn scn;

  /** Instantiate. */
  public TableSchemaSnapshot(TableId tableId, List<String> keyFields, Schema valueSchema, Scn scn) {
    // The SCN is not part of equals or hashCode, which are inherited, so snapshots at different
    // SCNs can compare equal.
    super(tableId, keyFields, valueSchema);
    this.scn = Objects.requireNonNull(scn);
  }

  /** The SCN this table was described at. */
  public Scn scn() {
    return scn;
  }
}
