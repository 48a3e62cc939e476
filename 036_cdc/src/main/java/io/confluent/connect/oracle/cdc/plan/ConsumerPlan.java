/*
 * Builds a plan for reading redo-log topic partitions from per-table source offsets and committed
 * consumer offsets. buildPlan resolves each table's partition, takes the schema and SCN from its
 * source offset, and takes the starting offset from the consumer offset. Tables lacking a schema
 * or a consumer offset are set aside as needing a snapshot. The remaining tables are grouped by
 * partition, and rangesFrom sorts each group into consecutive offset ranges: tables sharing a
 * starting offset share a range, each range ends where the next begins, and the last range is
 * open. Per-partition plans built from those ranges are held with the snapshot set.
 */
package io.confluent.connect.oracle.cdc.plan;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TableSchema;
import io.confluent.connect.oracle.cdc.offsets.TableSourceOffset;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.utils.collect.ImmutableMap;
import io.confluent.connect.utils.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plan for consuming the redo log topic.
 * The consumer plan includes information
 * such as the
 * {@link org.apache.kafka.common.TopicPartition topic partitions} that should be read
 * and for each topic partition the ranges of offsets to be read.
 *
 */
public class ConsumerPlan {

  private static final Logger log = LoggerFactory.getLogger(ConsumerPlan.class);

  public static ConsumerPlan buildPlan(
      TableSet tableIds,
      Function<TableId, Optional<TableSourceOffset>> sourceOffsetsForTable,
      Function<TopicPartition, Optional<OffsetAndMetadata>> consumerOffsetsForTable,
      Function<TableId, TopicPartition> redoLogTopicPartitionsPerTable
  ) {
    Objects.requireNonNull(tableIds);
    Objects.requireNonNull(sourceOffsetsForTable);
    Objects.requireNonNull(consumerOffsetsForTable);
    Objects.requireNonNull(redoLogTopicPartitionsPerTable);

    log.info("Constructing a consumer plan for consuming the Redo Log topic.");

    Set<TableSpec> tableSpecs = new HashSet<>();
    Set<TableSpec> tableSpecsRequiringSnapshot = new HashSet<>();

    for (TableId tableId : tableIds) {
      TopicPartition tpForTable = redoLogTopicPartitionsPerTable.apply(tableId);

      // Look up the latest source offset for this table; it is absent if no source offset
      // has been recorded for the table.
      Optional<TableSourceOffset> sourceOffsets = sourceOffsetsForTable.apply(tableId);
      // These stay empty when the table has no source offset, which later forces the table into
      // the snapshot set.
      Optional<Scn> scn = Optional.empty();
      Optional<TableSchema> tableSchema = Optional.empty();
      OptionalLong startingOffset = OptionalLong.empty();

      if (sourceOffsets.isPresent()) {
        // ofNullable turns a null SCN or schema stored in the offset into an empty Optional rather
        // than failing.
        scn = Optional.ofNullable(sourceOffsets.get().scn());
        tableSchema = Optional.ofNullable(sourceOffsets.get().tableSchema());

        // Only check where the consumer offsets are if a source offset exists for this table.
        Optional<OffsetAndMetadata> offsets = consumerOffsetsForTable.apply(tpForTable);
        // A missing committed offset leaves startingOffset empty, so the spec is classified as
        // requiring a snapshot.
        if (offsets.isPresent()) {
          startingOffset = OptionalLong.of(offsets.get().offset());
        }
      }

      TableSpec tableSpec = new TableSpec(
          tableId,
          tpForTable,
          tableSchema,
          scn,
          startingOffset
      );
      // Snapshot specs never reach the range computation, so every spec grouped below has a
      // present starting offset.
      if (tableSpec.isSnapshotRequired()) {
        tableSpecsRequiringSnapshot.add(tableSpec);
      } else {
        tableSpecs.add(tableSpec);
      }
    }

    //Identify all unique topic partitions and their table specs.
    Map<TopicPartition, List<TableSpec>> specsByPartition = tableSpecs
        .stream()
        .collect(
            Collectors.groupingBy(
                TableSpec::redoLogTopicPartition,
                Collectors.toCollection(LinkedList::new)
            )
        );

    // Each partition's specs are turned into ordered ranges independently of other partitions.
    Map<TopicPartition, List<TopicPartitionRange>> ranges = new HashMap<>();
    for (Map.Entry<TopicPartition, List<TableSpec>> entry : specsByPartition.entrySet()) {
      TopicPartition tp = entry.getKey();
      List<TableSpec> specs = entry.getValue();
      ranges.put(tp, rangesFrom(specs));
    }

    Map<TopicPartition, TopicPartitionPlan> tpPlans = new HashMap<>();
    for (Map.Entry<TopicPartition, List<TopicPartitionRange>> entry : ranges.entrySet()) {
      TopicPartition tp = entry.getKey();
      List<TopicPartitionRange> tpRanges = entry.getValue();
      // The union over all ranges of a partition is exactly that partition's non-snapshot tables.
      Set<TableId> tpTableIds = tpRanges
          .stream()
          .flatMap(r -> r.assignedTableIds().stream())
          .collect(Collectors.toSet());
      TableSet tpTableSet = new TableSet(tpTableIds);
      TopicPartitionPlan tpPlan = new TopicPartitionPlan(tp, tpTableSet, tpRanges);
      tpPlans.put(tp, tpPlan);
    }
    log.info("Constructed a consumer plan for consuming the Redo Log topic.");
    // The full input table set is kept, including tables routed to snapshots.
    return new ConsumerPlan(tableIds, tpPlans, tableSpecsRequiringSnapshot);
  }

  public static List<TopicPartitionRange> rangesFrom(
      Collection<TableSpec> specs
  ) {
    Objects.requireNonNull(specs);
    // An empty input gives no ranges; any non-empty input yields at least one range.
    if (specs.isEmpty()) {
      return Collections.emptyList();
    }
    List<TableSpec> ordered = new LinkedList<>(specs);
    // Sorting by compareTo puts specs in ascending starting offset within a partition, which the
    // grouping loop relies on to form contiguous ranges.
    ordered.sort(TableSpec::compareTo);
    assert !ordered.isEmpty();

    // All ranges are stamped with the first spec's partition, so callers must pass specs from a
    // single partition, as buildPlan does after grouping.
    TopicPartition tp = ordered
        .stream()
        .map(TableSpec::redoLogTopicPartition)
        .findFirst().get();

    List<TopicPartitionRange> ranges = new ArrayList<>();
    // Collects the specs of the group currently being built; it is cleared and reused when a new
    // starting offset appears.
    Set<TableSpec> tableSpecsWithSameStart = new HashSet<>();

    // Empty until the first spec is seen, so the first spec always joins the group instead of
    // closing one.
    OptionalLong startingOffset = OptionalLong.empty();
    for (TableSpec spec : ordered) {
      // A change of starting offset closes the current group. Example: offsets 10, 10, 25, 40 give
      // ranges from 10 completing at 25 (two tables), from 25 completing at 40, and an open range
      // from 40.
      if (startingOffset.isPresent() && !startingOffset.equals(spec.startingOffset)) {
        // We're beginning a new range - first stash away what we have so far.
        ranges.add(
            new TopicPartitionRange(
                ImmutableSet.copyOf(tableSpecsWithSameStart),
                tp,
                startingOffset.getAsLong(),
                spec.startingOffset().orElse(0)
            )
        );
        // The spec that triggered the close starts the next group.
        tableSpecsWithSameStart.clear();
        tableSpecsWithSameStart.add(spec);
      } else {
        tableSpecsWithSameStart.add(spec);
      }
      startingOffset = spec.startingOffset;
    }
    // The last group gets an open-ended range whose isComplete is never true.
    ranges.add(
        new TopicPartitionRange(
            ImmutableSet.copyOf(tableSpecsWithSameStart),
            tp,
            startingOffset.orElse(0)
        )
    );
    assert !ranges.isEmpty();
    return Collections.unmodifiableList(ranges);
  }

  /**
   * Returns a two-entry map keyed "schema" and "table", taken from the table id's schema and table
   * names.
   */
  public static Map<String, String> sourcePartitionFor(TableId tableId) {
    return ImmutableMap.of("schema", tableId.schemaName(), "table", tableId.tableName());
  }

  /**
   * Per-table input to the plan: its redo-log partition, optional schema and SCN, and the consumer
   * offset to resume from.
   */
  public static class TableSpec implements Comparable<TableSpec> {

    private final TableId tableId;
    private final Optional<TableSchema> tableSchema;
    private final Optional<Scn> scn;
    private final TopicPartition redoLogTopicPartition;
    private final OptionalLong startingOffset;

    public TableSpec(
        TableId tableId,
        TopicPartition redoLogTopicPartition,
        Optional<TableSchema> tableSchema,
        Optional<Scn> scn,
        OptionalLong startingOffset
    ) {
      this.tableId = Objects.requireNonNull(tableId);
      this.scn = Objects.requireNonNull(scn);
      this.tableSchema = Objects.requireNonNull(tableSchema);
      this.redoLogTopicPartition = Objects.requireNonNull(redoLogTopicPartition);
      this.startingOffset = Objects.requireNonNull(startingOffset);
    }

    public TableId tableId() {
      return tableId;
    }

    /**
     * The SCN is not consulted; only a missing schema or starting offset requires a snapshot.
     */
    public boolean isSnapshotRequired() {
      return !this.tableSchema.isPresent() || !startingOffset.isPresent();
    }

    public OptionalLong startingOffset() {
      return startingOffset;
    }

    public TopicPartition redoLogTopicPartition() {
      return this.redoLogTopicPartition;
    }

    /**
     * Orders by partition, then snapshot specs first, then ascending starting offset; two snapshot
     * specs on the same partition compare equal.
     */
    @Override
    public int compareTo(TableSpec other) {
      if (other == this) {
        return 0;
      }
      int diff = Objects.compare(
          this.redoLogTopicPartition,
          other.redoLogTopicPartition,
          ConsumerPlan::compareTopicPartitions
      );
      if (diff != 0) {
        return diff;
      }

      // The topic partitions are the same, compare the table specs.  Put the specs for
      // snapshots at the front.
      if (this.isSnapshotRequired()) {
        // If the other is a snapshot, the specs are the same (return 0); otherwise, by
        // convention we put this one first (return -1)
        return other.isSnapshotRequired() ? 0 : -1;
      }
      // If we're down here, the current spec is not a snapshot.  If the other is
      // a snapshot, it should sort after this one (return 1)
      if (other.isSnapshotRequired()) {
        return 1;
      }

      // Neither is a snapshot.  Sort based on the starting offset
      assert !this.isSnapshotRequired() && !other.isSnapshotRequired();
      // Both starting offsets are present here because neither spec requires a snapshot, so
      // getAsLong cannot throw.
      return Long.compare(
          this.startingOffset.getAsLong(),
          other.startingOffset.getAsLong()
      );
    }
  }

  /**
   * Orders by topic name, then numerically by partition: ("a",10) sorts after ("a",2) but before
   * ("b",0).
   */
  protected static int compareTopicPartitions(
      org.apache.kafka.common.TopicPartition tp1, org.apache.kafka.common.TopicPartition tp2
  ) {
    // Identical references, including both null, compare equal without dereferencing.
    if (tp1 == tp2) {
      return 0;
    }
    int diff = tp1.topic().compareTo(tp2.topic());
    if (diff != 0) {
      return diff;
    }
    return Integer.compare(tp1.partition(), tp2.partition());
  }

  /**
   * A range of offsets within a topic partition, together with the tables assigned to it.
   *
   */
  public static class TopicPartitionRange {

    private final TopicPartition topicPartition;
    /**
     * Tells, for a consumed offset, whether this range has been fully read.
     */
    private final LongPredicate completionFunction;
    private final Set<TableSpec> assignedTables;
    private final TableSet assignedTablesIds;
    private final long startingOffset;

    public TopicPartitionRange(
        Set<TableSpec> tableSpecs,
        TopicPartition topicPartition,
        long startingOffset
    ) {
      // With no end offset the range never reports completion.
      this(tableSpecs, topicPartition, startingOffset, offset -> false);
    }

    public TopicPartitionRange(
        Set<TableSpec> tableSpecs,
        TopicPartition topicPartition,
        long startingOffset,
        long lastOffset
    ) {
      // isComplete(offset) is true for every offset at or beyond lastOffset.
      this(tableSpecs, topicPartition, startingOffset, offset -> offset >= lastOffset);
    }

    public TopicPartitionRange(
        Set<TableSpec> tableSpecs,
        TopicPartition topicPartition,
        long startingOffset,
        LongPredicate completionFunction
    ) {
      this.topicPartition = Objects.requireNonNull(topicPartition);
      // Wrapped as unmodifiable so callers of this range cannot alter its table set.
      this.assignedTables = Collections.unmodifiableSet(Objects.requireNonNull(tableSpecs));
      this.completionFunction = Objects.requireNonNull(completionFunction);
      this.startingOffset = startingOffset;
      // Table ids are derived once from the specs so assignedTableIds needs no recomputation.
      this.assignedTablesIds = new TableSet(
          assignedTables.stream().map(TableSpec::tableId).collect(Collectors.toSet())
      );
    }

    public boolean isComplete(long offset) {
      return completionFunction.test(offset);
    }

    public TableSet assignedTableIds() {
      return assignedTablesIds;
    }
  }

  /**
   * Groups one partition with the ids of all tables read from it and its ranges in ascending
   * offset order.
   */
  public static class TopicPartitionPlan {

    private final TopicPartition tp;
    private final TableSet tableIds;
    private final List<TopicPartitionRange> ranges;

    protected TopicPartitionPlan(TopicPartition tp, TableSet tableIds,
        List<TopicPartitionRange> ranges
    ) {
      this.tp = Objects.requireNonNull(tp);
      this.tableIds = Objects.requireNonNull(tableIds);
      this.ranges = Objects.requireNonNull(ranges);

    }
  }

  private final TableSet tableIds;
  private final Map<TopicPartition, TopicPartitionPlan> topicPartitionPlans;
  private final Set<TableSpec> snapshots;

  protected ConsumerPlan(TableSet tableIds, Map<TopicPartition, TopicPartitionPlan> topicPartitionPlans,
                         Set<TableSpec> snapshots) {
    this.tableIds = Objects.requireNonNull(tableIds);
    this.topicPartitionPlans = Objects.requireNonNull(topicPartitionPlans);
    // snapshots holds the specs that buildPlan found lacking a schema or starting offset.
    this.snapshots = ImmutableSet.copyOf(Objects.requireNonNull(snapshots));
  }
}
