/*
 * A static factory and loader for redo log offsets. create wraps the constructor, and
 * lastOffsetForDatabase asks the Connect offset reader for the database's partition, then rebuilds
 * the offset from the stored SCN and placement values.
 */
package io.confluent.connect.oracle.cdc.offsets;

import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.Map;
import java.util.Optional;

import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * Makes and reads back the redo log reader's offsets.
 */
public final class RedoLogSourceOffsets {

  private RedoLogSourceOffsets() {
  }

  public static RedoLogSourceOffset create(
      String sidPdb,
      Scn scn,
      TablePlacementPlan tablePlacement
  ) {
    return new RedoLogSourceOffset(sidPdb, scn, tablePlacement);
  }

  /**
   * @return the offset stored for the database, if there is one with an SCN
   */
  public static Optional<RedoLogSourceOffset> lastOffsetForDatabase(
      String sidPdb,
      OffsetStorageReader reader
  ) {
    Map<String, Object> offset = reader.offset(RedoLogSourceOffset.sourcePartitionFor(sidPdb));
    // A stored map that lacks an SCN is treated the same as no stored offset.
    if (offset == null || offset.get(RedoLogSourceOffset.SCN) == null) {
      return Optional.empty();
    }
    // Values go through toString, so a stored string or a stored number parse alike; a missing
    // placement reaches TablePlacementPlan.parse as null.
    Object placement = offset.get(RedoLogSourceOffset.PLACEMENT);
    return Optional.of(create(
        sidPdb,
        Scn.parseScn(offset.get(RedoLogSourceOffset.SCN).toString()),
        TablePlacementPlan.parse(placement != null ? placement.toString() : null)
    ));
  }
}
