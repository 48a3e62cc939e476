/*
 * Snapshot offsets for single table partitions, keyed by a source partition that adds the
 * partition name to the table's own key. forTablePartitions reads all requested partitions from
 * Connect in one call and groups the valid results by table. tablesPartitionsWithoutOffsets uses
 * it to subtract the partitions that already have offsets. Checking and parsing the offset values
 * is left to TableSourceOffset.
 */
package io.confluent.connect.oracle.cdc.offsets;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.util.StructConverter;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.connect.storage.OffsetStorageReader;

/**
 * The snapshot offset of one partition of a table: a table offset whose source partition also
 * names the table partition.
 */
public class TablePartitionSourceOffset extends TableSourceOffset {

  public static final String PARTITION = "partition";

  public TablePartitionSourceOffset(Map<String, ?> sourcePartition, Map<String, ?> sourceOffsets,
      StructConverter structConverter) {
    super(sourcePartition, sourceOffsets, structConverter);
  }

  public static Map<String, String> sourcePartitionFor(TableId tableId, String partition) {
    // Copying the table key lets PARTITION be added without changing the map it came from.
    Map<String, String> result = new HashMap<>(TableSourceOffset.sourcePartitionFor(tableId));
    result.put(PARTITION, partition);
    return result;
  }

  /**
   * @return the valid stored offsets of the given partitions, by table and partition; partitions
   *     without one are left out
   */
  public static Map<TableId, Map<TablePartition, TablePartitionSourceOffset>> forTablePartitions(
      Set<TablePartition> tablePartitions,
      OffsetStorageReader reader,
      StructConverter structConverter
  ) {
    Objects.requireNonNull(tablePartitions);
    // The reader answers by source-partition key, so each key is mapped back to its
    // TablePartition; two partitions with the same table and name share one key.
    Map<Map<String, String>, TablePartition> byPartition = new HashMap<>();
    tablePartitions.forEach(p -> byPartition.put(sourcePartitionFor(p.tableId(), p.name()), p));
    Map<TableId, Map<TablePartition, TablePartitionSourceOffset>> results = new HashMap<>();
    // An empty request makes no reader call.
    if (byPartition.isEmpty()) {
      return results;
    }
    reader.offsets(byPartition.keySet()).forEach((partition, offset) -> {
      TablePartition tablePartition = byPartition.get(partition);
      // Keys the reader returns that were not asked for are skipped, and so are absent, empty or
      // invalid offsets.
      if (tablePartition == null || offset == null || offset.isEmpty()
          || !isValidSourceOffset(offset)) {
        return;
      }
      results.computeIfAbsent(tablePartition.tableId(), id -> new HashMap<>())
          .put(tablePartition,
              new TablePartitionSourceOffset(partition, offset, structConverter));
    });
    return results;
  }

  /**
   * @return the given partitions that have no stored offset yet
   */
  public static Set<TablePartition> tablesPartitionsWithoutOffsets(
      Collection<TablePartition> tablePartitions,
      OffsetStorageReader reader,
      StructConverter structConverter
  ) {
    // Keeps the caller's order and drops duplicates; the returned set is this new set, not the
    // argument.
    Set<TablePartition> all = new LinkedHashSet<>(tablePartitions);
    Map<TableId, Map<TablePartition, TablePartitionSourceOffset>> withOffsets =
        forTablePartitions(all, reader, structConverter);
    all.removeIf(p -> withOffsets.getOrDefault(p.tableId(), Map.of()).containsKey(p));
    return all;
  }
}
