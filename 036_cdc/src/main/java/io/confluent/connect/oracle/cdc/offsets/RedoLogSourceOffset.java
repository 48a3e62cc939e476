/*
 * A value object for the redo log reader's position; instances come from RedoLogSourceOffsets
 * because the constructor is package-private. Construction rejects any null part, sourcePartition
 * keys the offset by the SID/PDB string, and offsetsWith renders the stored map. equals and
 * hashCode cover all three parts.
 */
package io.confluent.connect.oracle.cdc.offsets;

import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The redo log reader's Connect offset: the SCN from which mining goes on, and the table
 * placement on the redo log topic's partitions in force, under the database's SID (and PDB).
 */
public class RedoLogSourceOffset {

  public static final String SID_PDB = "sidPdb";
  /**
   * Shares its key name with table offsets, so both kinds store their SCN under the same key.
   */
  public static final String SCN = TableSourceOffset.SCN;
  public static final String PLACEMENT = "placement";

  private final String sidPdb;
  private final Scn scn;
  private final TablePlacementPlan tablePlacement;

  RedoLogSourceOffset(String sidPdb, Scn scn, TablePlacementPlan tablePlacement) {
    this.sidPdb = Objects.requireNonNull(sidPdb);
    this.scn = Objects.requireNonNull(scn);
    this.tablePlacement = Objects.requireNonNull(tablePlacement);
  }

  public Scn scn() {
    return scn;
  }

  public String sidPdb() {
    return sidPdb;
  }

  public TablePlacementPlan tablePlacement() {
    return tablePlacement;
  }

  public Map<String, String> sourcePartition() {
    return sourcePartitionFor(sidPdb);
  }

  /**
   * @return this offset's values with the given SCN, as stored by Connect
   */
  public Map<String, ?> offsetsWith(Scn scn) {
    Map<String, String> offset = new HashMap<>();
    offset.put(SCN, scn.toString());
    offset.put(PLACEMENT, tablePlacement.asString());
    return offset;
  }

  /**
   * RedoLogSourceOffsets also uses this map to look up a stored offset, so it must match the key
   * the offset was written under.
   */
  static Map<String, String> sourcePartitionFor(String sidPdb) {
    Map<String, String> partition = new HashMap<>();
    partition.put(SID_PDB, sidPdb);
    return partition;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RedoLogSourceOffset)) {
      return false;
    }
    RedoLogSourceOffset that = (RedoLogSourceOffset) o;
    return sidPdb.equals(that.sidPdb) && scn.equals(that.scn)
        && tablePlacement.equals(that.tablePlacement);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sidPdb, scn, tablePlacement);
  }

  @Override
  public String toString() {
    return "RedoLogSourceOffset{" + SID_PDB + "=" + sidPdb + ", " + SCN + "=" + scn + ", "
        + PLACEMENT + "=" + tablePlacement.asString() + "}";
  }
}
