package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.database.TableSchema;
import io.confluent.connect.oracle.cdc.database.TableSchemaSnapshot;
import io.confluent.connect.oracle.cdc.offsets.TablePartitionSourceOffset;
import io.confluent.connect.oracle.cdc.offsets.TableSourceOffset;
import io.confluent.connect.oracle.cdc.plan.SnapshotAssignmentPlan;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.TableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for planning the snapshot for each table. The planner reads the stored source offsets to
 * find snapshots that were already completed and defines the snapshots that still need to run.
 */
public class OracleSnapshotPlanner {
  private static final Logger log = LoggerFactory.getLogger(OracleSnapshotPlanner.class);

  /**
   * Whole-table snapshots count as position 1, so they sort together with the first partition of
   * each table. Ties are broken by table ID. For example, whole table B (position 1) sorts before
   * partition 3 of table A.
   */
  public static final Comparator<SnapshotDefinition> POSITION_LOW_TO_HIGH = (left, right) -> {
    if (left == right) {
      return 0;
    }
    long posA = left.hasPartition() ? left.tablePartition().position() : 1;
    long posB = right.hasPartition() ? right.tablePartition().position() : 1;
    int diff = Long.compare(posA, posB);
    if (diff != 0) {
      return diff;
    }
    // Use table ID as a tie breaker
    return left.tableId().compareTo(right.tableId());
  };

  protected final OracleCdcSourceConnectorConfig config;
  protected final OracleDatabase database;
  protected final OffsetStorageReader offsetReader;
  protected final Map<TableId, OracleCdcRecordContext> tableRecordContexts;
  protected final Function<TableId, OracleCdcRecordContext> contextSupplier;
  protected final StructConverter structConverter;

  public OracleSnapshotPlanner(
      OracleCdcSourceConnectorConfig config,
      OracleDatabase database,
      OffsetStorageReader offsetReader,
      Map<TableId, OracleCdcRecordContext> recordContexts,
      Function<TableId, OracleCdcRecordContext> contextSupplier
  ) {
    this.config = Objects.requireNonNull(config);
    this.database = Objects.requireNonNull(database);
    this.offsetReader = Objects.requireNonNull(offsetReader);
    this.tableRecordContexts = Objects.requireNonNull(recordContexts);
    this.contextSupplier = Objects.requireNonNull(contextSupplier);
    // Used when reading stored table offsets. It is built from the same timezone settings as the
    // converter used for partition offsets.
    this.structConverter = new StructConverter(
        config.defaultTimezone(),
        config.defaultTimezoneDate()
    );
  }

  /**
   * Plan the snapshots to run
   *
   * @param tables the tables to be snapshotted; may not be null
   * @return the snapshots planned, including those that may have already been {@link
   * SnapshotDefinition#isComplete() completed}
   */
  public List<SnapshotDefinition> planSnapshots(TableSet tables) {
    return planSnapshots(tables, SnapshotAssignmentPlan.empty());
  }

  /**
   * Plan the snapshots to run
   *
   * @param tables         the tables to be snapshotted; may not be null
   * @param assignmentPlan the assignment plan
   * @return the snapshots planned, including those that may have already been {@link
   * SnapshotDefinition#isComplete() completed}
   */
  public List<SnapshotDefinition> planSnapshots(TableSet tables, SnapshotAssignmentPlan assignmentPlan) {
    List<SnapshotDefinition> snapshotDefinitions = defineSnapshots(tables, assignmentPlan);
    // Returning early skips validateSnapshots, so the database is not asked for its earliest SCN
    // when there is nothing to plan.
    if (snapshotDefinitions.isEmpty()) {
      return snapshotDefinitions;
    }

    // Replace the schemas of partition snapshots that need a newer schema snapshot
    snapshotDefinitions = validateSnapshots(snapshotDefinitions);

    // For any complete snapshots noticed while defining incomplete ones, need to ensure
    // we have record context objects
    snapshotDefinitions.forEach(defn -> {
      if (defn.isComplete()) {
        log.debug("Found completed snapshot for {}", defn);
        // computeIfAbsent keeps any context that already exists for the table, so only the first
        // definition seen for a table sets the context's schema.
        tableRecordContexts.computeIfAbsent(
            defn.tableId(),
            id -> createContext(id, defn.tableSchema())
        );
      }
    });
    return snapshotDefinitions;
  }

  public void createRecordContextsFor(List<SnapshotDefinition> snapshotDefinitions) {
    // Ensure there is a record context object for each table of the given snapshots
    snapshotDefinitions.forEach(defn -> {
      TableId tableId = defn.tableId();
      tableRecordContexts.computeIfAbsent(tableId, id -> createContext(id, defn.tableSchema()));
    });
  }

  /**
   * Always builds a new context through the supplier and applies the schema's value schema and key
   * fields. Callers decide whether to store it in the map.
   */
  protected OracleCdcRecordContext createContext(TableId id, TableSchema schema) {
    OracleCdcRecordContext newContext = contextSupplier.apply(id);
    newContext.changeSchema(schema.valueSchema(), schema.keyFields().toArray(new String[]{}));
    return newContext;
  }

  /**
   * Define the snapshots needed for the given tables.
   *
   * @param tables         the tables to be snapshotted; may not be null
   * @param assignmentPlan the assignment plan
   * @return the snapshot definitions that need to be run
   */
  protected List<SnapshotDefinition> defineSnapshots(TableSet tables, SnapshotAssignmentPlan assignmentPlan) {
    // The returned empty list is immutable, and planSnapshots hands it straight back to its
    // caller.
    if (tables.isEmpty() && assignmentPlan.isEmpty()) {
      return Collections.emptyList();
    }
    // Offsets are read for the union of the given tables and every table in the assignment plan,
    // so completed plan tables are also reported as complete.
    TableSet allTables = tables.with(assignmentPlan.allTables());

    // For each of these tables, does the stored offset contain information about the
    // snapshot being completed? If so, we might not need to snapshot the table.
    Map<TableId, TableSourceOffset> tableOffsets = readOffsetsForTables(allTables);

    List<SnapshotDefinition> results = new ArrayList<>();

    // The completed snapshots are given as defined ...
    tableOffsets.forEach(
        (id, offset) -> results.add(
            new SnapshotDefinition(id, offset.tableSchema(), offset.scn())
                .complete()
        )
    );
    // Contexts for completed tables exist before any incomplete snapshot is defined.
    createRecordContextsFor(results);

    // When partition snapshots are disabled, the assignment plan contributes only its completed
    // tables. The rest of the planning uses only the given tables.
    if (!assignmentPlan.isEmpty() && enableSnapshotsByPartitions()) {
      // Snapshot the whole tables of the assignment plan that are not yet complete
      TableSet incompleteTables = assignmentPlan.tables().excluding(tableOffsets::containsKey);
      results.addAll(computeTableSnapshots(incompleteTables));

      // And then the assigned partitions of tables that are not yet complete ...
      Set<TablePartition> partitionsToSnapshot = assignmentPlan.tablePartitions();
      // Partitions of tables already complete as a whole are dropped, so a completed table is
      // never snapshotted again by partition.
      partitionsToSnapshot.removeIf(partition -> tableOffsets.containsKey(partition.tableId()));
      results.addAll(computePartitionSnapshots(partitionsToSnapshot));
      return results;
    }

    // Without an assignment plan, define the snapshots for all incomplete tables

    TableSet incompleteTables = tables.excluding(tableOffsets::containsKey);
    Set<TablePartition> tablePartitions;
    if (enableSnapshotsByPartitions()) {
      // Tables with no partitions in the database produce no entries here, so they fall through to
      // whole-table snapshots below.
      tablePartitions = database.tablePartitionsFor(incompleteTables);
    } else {
      tablePartitions = Collections.emptySet();
    }
    Set<TableId> tablesWithPartitions = tablePartitions
        .stream()
        .map(TablePartition::tableId)
        .collect(Collectors.toSet());

    // For each of these table/partitions, does the stored offset contain information about the
    // snapshot being completed? If so, we might not need to snapshot the table.
    Set<SnapshotDefinition> partitionSnapshots = computePartitionSnapshots(tablePartitions);
    results.addAll(partitionSnapshots);

    // Snapshot the remaining tables that have no partitions
    TableSet tablesToSnapshot = incompleteTables.excluding(tablesWithPartitions);
    Set<SnapshotDefinition> tableSnapshots = computeTableSnapshots(tablesToSnapshot);
    results.addAll(tableSnapshots);

    return results;
  }

  /**
   * Get whether the connector is configured to create snapshots per-partition as opposed to
   * per-table.
   *
   * @return true if partitions should be separately snapshotted, or false if entire tables should
   * be snapshotted
   */
  protected boolean enableSnapshotsByPartitions() {
    return config.snapshotByPartitions();
  }

  protected Map<TableId, TableSourceOffset> readOffsetsForTables(TableSet tables) {
    Map<TableId, TableSourceOffset> offsets = TableSourceOffset.forTables(
        tables,
        offsetReader,
        this.structConverter
    );
    log.debug("Source offsets for completed tables: {}", offsets);
    return offsets;
  }

  /**
   * Group the given partitions by their table.
   *
   * @param partitions the partitions
   * @return the partitions keyed by table ID; never null
   */
  protected Map<TableId, Set<TablePartition>> partitionsByTable(Set<TablePartition> partitions) {
    return partitions
        .stream()
        .collect(
            Collectors.groupingBy(
                TablePartition::tableId,
                Collectors.toSet()
            )
        );
  }

  /**
   * Define snapshots based only on the given table list; no partitions or stored offsets are used.
   *
   * @param tables the tables
   * @return the snapshot definitions that need to be run
   */
  protected Set<SnapshotDefinition> computeTableSnapshots(TableSet tables) {
    // Each table gets its own schema snapshot, so each whole-table snapshot runs at that
    // snapshot's own SCN.
    Set<SnapshotDefinition> snapshotDefinitions = new HashSet<>();
    tables.forEach(tableId -> {
      // Snapshot the schema ...
      TableSchemaSnapshot tableSchema = database.snapshotTableSchema(tableId);
      // Define the snapshot ...
      SnapshotDefinition defn = new SnapshotDefinition(tableSchema);
      snapshotDefinitions.add(defn);
    });
    return snapshotDefinitions;
  }

  /**
   * Define snapshots for the given set of partitions by using any stored offsets for
   * those table/partitions.
   *
   * @param tablePartitions the table/partitions to include in the snapshots
   * @return the snapshot definitions that need to be run
   */
  protected Set<SnapshotDefinition> computePartitionSnapshots(Set<TablePartition> tablePartitions) {
    // An empty set returns before any offsets are read or schemas are snapshotted.
    if (tablePartitions.isEmpty()) {
      return Collections.emptySet();
    }
    Map<TableId, Set<TablePartition>> allPartitionsByTable = partitionsByTable(tablePartitions);
    Map<TableId, Map<TablePartition, TablePartitionSourceOffset>> offsets = TablePartitionSourceOffset.forTablePartitions(
        tablePartitions,
        offsetReader,
        new StructConverter(
            config.defaultTimezone(),
            config.defaultTimezoneDate()
        )
    );
    Set<SnapshotDefinition> snapshotDefinitions = new HashSet<>();

    // For each table with no offset ...
    allPartitionsByTable
        .keySet()
        .stream()
        .filter(tableId -> !offsets.containsKey(tableId))
        .forEach(tableId -> {
          // Snapshot the schema ...
          TableSchemaSnapshot tableSchema = database.snapshotTableSchema(tableId);
          // Snapshot each partition of this table (all get the same snapshot)
          allPartitionsByTable
              .get(tableId)
              .forEach(partition -> {
                // Define the snapshot for this partition, using the table schema and snapshot SCN ...
                SnapshotDefinition defn = new SnapshotDefinition(partition, tableSchema, tableSchema.scn());
                snapshotDefinitions.add(defn);
              });
        });

    // For any that have offsets, we need to complete those or reuse the snapshot of other partitions
    offsets.forEach((tableId, offsetByPartition) -> {
      // Find the most recent offset for any partition
      // This is the one that will guide all of the other incomplete offsets
      TablePartitionSourceOffset newestOffset = findMostRecent(offsetByPartition.values());
      TableSchema newSnapshotSchema = newestOffset.tableSchema();
      Scn newSnapshotScn = newestOffset.scn();

      // For each partition for this table ...
      Set<TablePartition> allPartitions = allPartitionsByTable.get(tableId);
      allPartitions.forEach(partition -> {
        // Look for an offset for this partition ...
        TablePartitionSourceOffset offset = offsetByPartition.get(partition);
        SnapshotDefinition defn;
        if (offset != null) {
          // We already have an offset for this partition, so reuse that schema and snapshot SCN ...
          TableSchema schemaForPartitions = offset.tableSchema();
          Scn scn = offset.scn();
          // A partition with its own stored offset keeps that offset's schema and SCN and is
          // marked complete, even when other partitions use a newer SCN.
          defn = new SnapshotDefinition(partition, schemaForPartitions, scn).complete();
        } else {
          // We do not have an offset for this partition, so define the snapshot based
          // upon the newest table and snapshot SCN from the other partitions
          defn = new SnapshotDefinition(partition, newSnapshotSchema, newSnapshotScn);
        }
        snapshotDefinitions.add(defn);
      });
    });

    return snapshotDefinitions;
  }

  /**
   * Replace (as needed) the given snapshot definitions with new definitions that use more
   * recent schema snapshots.
   *
   * @param defns the snapshot definitions
   * @return the snapshot definitions that need to be run
   */
  protected List<SnapshotDefinition> validateSnapshots(List<SnapshotDefinition> defns) {
    // We only need to do something if some of the snapshots will be based on partitions ...
    if (defns.stream().noneMatch(SnapshotDefinition::hasPartition)) {
      return defns;
    }
    // Will need the earliest known SCN ...
    Optional<Scn> earliestScn = database.earliestScn();
    if (!earliestScn.isPresent()) {
      return defns;
    }

    // Get a new snapshot schema for any partition-based snapshots ...
    Map<TableId, TableSchemaSnapshot> schemasForTables = new HashMap<>();
    defns.forEach(defn -> {
      TableId tableId = defn.tableId();
      // A table is checked until one of its partition definitions qualifies. After that it has a
      // schema snapshot and its later definitions are skipped, so each table is resnapshotted at
      // most once.
      if (defn.hasPartition() && !schemasForTables.containsKey(tableId)) {
        if (!defn.snapshotScn().isSameOrAfter(earliestScn.get())) {
          // The partition snapshot's SCN is before the earliest SCN, so resnapshot the schema
          schemasForTables.computeIfAbsent(tableId, database::snapshotTableSchema);
        }
      }
    });

    // And replace the definitions ...
    return defns.stream().map(defn -> {
      TableSchemaSnapshot newSchema = schemasForTables.get(defn.tableId());
      // The replacement applies to every definition of that table, not only partition ones. with()
      // returns an incomplete definition at the new schema's SCN, so a replaced definition no
      // longer carries its completed flag.
      return newSchema != null ? defn.with(newSchema) : defn;
    }).collect(Collectors.toList());
  }

  /**
   * Nulls are skipped and the result is the offset with the highest SCN. At least one non-null
   * offset is required, otherwise get(0) throws IndexOutOfBoundsException.
   */
  protected static TablePartitionSourceOffset findMostRecent(Collection<TablePartitionSourceOffset> offsets) {
    List<TablePartitionSourceOffset> ordered = offsets
        .stream()
        .filter(Objects::nonNull)
        .sorted(Comparator.comparing(TablePartitionSourceOffset::scn)
                          .reversed())
        .collect(Collectors.toList());
    return ordered.get(0);
  }
}
