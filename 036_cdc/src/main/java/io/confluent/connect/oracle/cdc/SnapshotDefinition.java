/*
 * Immutable description of one snapshot that is to run or has run: a table, optionally one of its
 * partitions, the schema, the SCN it belongs to and a completion flag. complete() and with()
 * return new instances instead of changing this one, so the planner and starter can mark or
 * re-schema definitions held in shared lists. Equality compares every field, while hashing uses
 * only table and partition.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.database.TableSchema;
import io.confluent.connect.oracle.cdc.database.TableSchemaSnapshot;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.Objects;

public class SnapshotDefinition implements Comparable<SnapshotDefinition> {
  private final TableId tableId;
  private final TableSchema schema;
  private final TablePartition partition;
  private final Scn scn;
  private final boolean complete;

  public SnapshotDefinition(TableId tableId, TableSchema schema, Scn scn) {
    this(tableId, schema, null, scn, false);
  }

  /**
   * Uses the schema snapshot's own SCN as the snapshot SCN, so schema and snapshot always share
   * one SCN.
   */
  public SnapshotDefinition(TableSchemaSnapshot snapshotSchema) {
    this(
        snapshotSchema.tableId(),
        snapshotSchema,
        null,
        snapshotSchema.scn(),
        false
    );
  }

  public SnapshotDefinition(TablePartition tablePartition, TableSchemaSnapshot schema) {
    this(
        tablePartition.tableId(),
        schema,
        tablePartition,
        schema.scn(),
        false
    );
  }

  public SnapshotDefinition(TablePartition tablePartition, TableSchema schema, Scn scn) {
    this(tablePartition.tableId(), schema, tablePartition, scn, false);
  }

  protected SnapshotDefinition(
      TableId tableId,
      TableSchema schema,
      TablePartition partition,
      Scn scn,
      boolean completed
  ) {
    this.tableId = Objects.requireNonNull(tableId);
    this.schema = Objects.requireNonNull(schema);
    this.scn = Objects.requireNonNull(scn);
    // Partition is the only nullable field; null marks a whole-table snapshot.
    this.partition = partition;
    this.complete = completed;
  }

  public TableId tableId() {
    return tableId;
  }

  public TableSchema tableSchema() {
    return schema;
  }

  public boolean hasPartition() {
    return this.partition != null;
  }

  public TablePartition tablePartition() {
    return partition;
  }

  public Scn snapshotScn() {
    return scn;
  }

  public boolean isComplete() {
    return complete;
  }

  public boolean isIncomplete() {
    return !isComplete();
  }

  public SnapshotDefinition complete() {
    // Returns this when already complete, avoiding a copy.
    return isComplete() ? this : new SnapshotDefinition(tableId, schema, partition, scn, true);
  }

  /**
   * Rebuilds a schema snapshot from the stored schema and this definition's SCN, useful when the
   * definition was built from a plain TableSchema.
   */
  public TableSchemaSnapshot schemaSnapshot() {
    return new TableSchemaSnapshot(
        tableId(),
        tableSchema().keyFields(),
        tableSchema().valueSchema(),
        snapshotScn()
    );
  }

  /**
   * Keeps the table or partition but takes both schema and SCN from the given snapshot, and the
   * result is always incomplete, even when this definition was complete.
   */
  public SnapshotDefinition with(TableSchemaSnapshot schema) {
    Objects.requireNonNull(schema);
    return hasPartition()
           ? new SnapshotDefinition(tablePartition(), schema)
           : new SnapshotDefinition(schema);
  }

  @Override
  public int compareTo(SnapshotDefinition that) {
    if (this == that) {
      return 0;
    }
    // Orders by table, then by partition position; when either side has no partition, definitions
    // of the same table compare as 0.
    int diff = this.tableId().compareTo(that.tableId());
    if (diff != 0) {
      return diff;
    }
    // Same tableId, so compare partitions (if present)
    if (this.hasPartition() && that.hasPartition()) {
      return Long.compare(this.partition.position(), that.partition.position());
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SnapshotDefinition that = (SnapshotDefinition) o;
    return Objects.equals(complete, that.complete)
        && Objects.equals(tableId, that.tableId)
        && Objects.equals(schema, that.schema)
        && Objects.equals(partition, that.partition)
        && Objects.equals(scn, that.scn);
  }

  @Override
  public int hashCode() {
    // Hashes only table and partition, so a completed and an incomplete definition of one
    // partition share a hash yet stay unequal.
    return Objects.hash(tableId, partition);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("table '").append(tableId).append("'");
    if (hasPartition()) {
      sb.append(" partition '").append(partition.name()).append("'");
    }
    sb.append(" at SCN=").append(scn);
    if (isComplete()) {
      sb.append(" (completed)");
    }
    return sb.toString();
  }
}
