/*
 * Submits the incomplete snapshot definitions produced by the inherited planner to a
 * caller-supplied queue, building one generator per definition, and logs once per table after
 * every submitted definition of that table has finished. submitSnapshots refreshes stale partition
 * schemas, drops completed definitions, builds one LogSnapshotByTable shared by all generators of
 * the call, orders the definitions with the prioritizer and joins the queue futures. The shared
 * tableRecordContexts map gains a context for each submitted table, and each partition snapshot
 * additionally gets its own new context.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.database.TableSchema;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.StringUtils;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for starting the initial snapshots. The snapshot starter submits the incomplete snapshots
 * to the snapshot queue and logs when all snapshots of a table have completed.
 */
public class OracleSnapshotStarter extends OracleSnapshotPlanner {
  private static final Logger log = LoggerFactory.getLogger(OracleSnapshotStarter.class);

  /**
   * Default ordering: a whole-table definition counts as position 1, so definitions sort by
   * partition position first and table ID second; for example, partitions A/1 and A/2 plus whole
   * table B are submitted as A/1, B, A/2 when A sorts before B, which puts the first partitions of
   * all tables ahead of later ones.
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

  /**
   * Runs a piece of work that receives a destination for the records it produces; task and context
   * are the labels submit passes, and the returned future is typed by the work's result.
   */
  @FunctionalInterface
  public static interface SnapshotQueue {
    <T> CompletableFuture<T> submit(
        String task,
        String context,
        Function<RecordDestination<OracleCdcSourceRecord>, T> work
    );
  }

  /**
   * Task-level config kept under its own type for the generators; it is the same object the
   * superclass receives as its connector config.
   */
  private final OracleCdcSourceTaskConfig config;
  private final SnapshotQueue snapshotQueue;
  private final Comparator<SnapshotDefinition> prioritizer;
  private final Time clock;

  public OracleSnapshotStarter(
      OracleCdcSourceTaskConfig config,
      OracleDatabase database,
      OffsetStorageReader offsetReader,
      Map<TableId, OracleCdcRecordContext> recordContexts,
      SnapshotQueue snapshotQueue,
      Time clock,
      Comparator<SnapshotDefinition> prioritizer,
      Function<TableId, OracleCdcRecordContext> contextSupplier
  ) {
    super(config, database, offsetReader, recordContexts, contextSupplier);
    this.config = Objects.requireNonNull(config);
    this.snapshotQueue = Objects.requireNonNull(snapshotQueue);
    // A null prioritizer falls back to POSITION_LOW_TO_HIGH, which sets the order in which
    // definitions reach the queue.
    this.prioritizer = prioritizer != null ? prioritizer : POSITION_LOW_TO_HIGH;
    this.clock = Objects.requireNonNull(clock);
  }

  /**
   * Start running the given snapshots if they are incomplete.
   *
   * @param snapshotDefinitions the snapshots to run; may not be null but may be empty
   */
  public CompletableFuture<?> submitSnapshots(List<SnapshotDefinition> snapshotDefinitions) {
    if (snapshotDefinitions.isEmpty()) {
      log.debug("No snapshots to submit");
      return CompletableFuture.completedFuture(null);
    }

    // Replace the schemas of partition snapshots that need a newer schema snapshot
    snapshotDefinitions = super.validateSnapshots(snapshotDefinitions);

    // Only the incomplete snapshots need to run
    snapshotDefinitions = snapshotDefinitions
        .stream()
        .filter(SnapshotDefinition::isIncomplete)
        .collect(Collectors.toList());
    // All definitions can already be complete, for example when stored offsets cover every table;
    // nothing is queued then.
    if (snapshotDefinitions.isEmpty()) {
      log.debug("No incomplete snapshots to submit");
      return CompletableFuture.completedFuture(null);
    }
    // Built only from the incomplete definitions, so a table's completion log waits just for the
    // snapshots submitted now, and its row and partition totals leave out snapshots completed
    // earlier.
    LogSnapshotByTable logCompletion = new LogSnapshotByTable(
        snapshotDefinitions,
        clock,
        this::logTableSnapshotCompletion
    );

    // The sorted stream decides submission order; the returned future completes once every queued
    // future has completed, and completes exceptionally if any of them did.
    return CompletableFuture.allOf(
        snapshotDefinitions
            .stream()
            .sorted(prioritizer)
            .map(defn -> submit(defn, logCompletion))
            .toArray(CompletableFuture<?>[]::new)
    );
  }

  protected void logTableSnapshotCompletion(
      TableId tableId,
      OptionalInt partitionCount,
      long rows,
      Duration sinceTableStart,
      Duration sinceTaskStart
  ) {
    // The count is present only for per-partition snapshots, where it is both the number of
    // snapshots and the number of partitions, so it is printed twice.
    if (partitionCount.isPresent()) {
      log.info(
          "Completed {} snapshots with {} total rows from {} partitions of table '{}' in {} ({} since start of task)",
          partitionCount.getAsInt(),
          rows,
          partitionCount.getAsInt(),
          tableId,
          StringUtils.pretty(sinceTableStart),
          StringUtils.pretty(sinceTaskStart)
      );
    } else {
      log.info(
          "Completed snapshot with {} rows from table '{}' in {} ({} since start of task)",
          rows,
          tableId,
          StringUtils.pretty(sinceTableStart),
          StringUtils.pretty(sinceTaskStart)
      );
    }
  }

  protected CompletableFuture<?> submit(
      SnapshotDefinition defn,
      LogSnapshotByTable uponCompletion
  ) {
    // submitSnapshots has already removed completed definitions, so this guard serves direct
    // callers; it yields 0 without touching contexts or the completion tracker.
    if (defn.isComplete()) {
      return CompletableFuture.completedFuture(0);
    }
    TableId tableId = defn.tableId();
    TableSchema schema = defn.tableSchema();
    // Registers a table-level context built from this definition's schema when none exists; an
    // existing context is kept even if its schema differs.
    OracleCdcRecordContext context = tableRecordContexts.computeIfAbsent(
        tableId,
        id -> super.createContext(id, schema)
    );
    // Each partition snapshot then runs with its own freshly built context, so partitions of one
    // table never share a context object with each other or with the map.
    if (defn.hasPartition()) {
      context = super.createContext(tableId, schema);
    }

    log.debug("Submitting snapshot for {}", defn);
    // Recorded before the generator exists, so the tracker has a start time before the generator
    // can report completion.
    uponCompletion.start(defn);
    OracleSnapshotGenerator snapshotGenerator = new OracleSnapshotGenerator(
        config,
        database,
        defn,
        context,
        uponCompletion,
        clock
    );

    String tableName = defn.tableId().tableName();
    TablePartition partition = defn.tablePartition();
    // For table ORDERS and partition P3 at position 3 the context becomes "snapshot-ORDERS/3/P3";
    // a whole-table snapshot gives "snapshot-ORDERS".
    String partitionPart = partition != null ? "/" + partition.position() + "/" + partition.name() : "";
    String logContext = String.format(
        "snapshot-%s%s",
        tableName,
        partitionPart
    );

    return snapshotQueue.submit(
        "Initial snapshot generator",
        logContext,
        snapshotGenerator::generateSnapshot
    );
  }

  /**
   * Callback shape used by LogSnapshotByTable; logTableSnapshotCompletion fits it because the
   * boxed row count unboxes to long.
   */
  @FunctionalInterface
  protected static interface TableCompletion {
    void complete(
        TableId tableId,
        OptionalInt partitionCount,
        Long rows,
        Duration sinceTableStart,
        Duration sinceTaskStart
    );
  }

  protected static class LogSnapshotByTable implements OracleSnapshotGenerator.SnapshotCompletion {

    /**
     * Consulted only as a presence check: completions for definitions never passed to start are
     * ignored.
     */
    private final Map<SnapshotDefinition, Long> startTimeBySnapshot = new HashMap<>();
    private final Map<TableId, Long> startTimeByTable = new HashMap<>();
    private final Map<TableId, AtomicLong> rowsByTable = new HashMap<>();
    private final Map<TableId, Set<SnapshotDefinition>> defnsByTable = new HashMap<>();
    /**
     * Shrinks as definitions complete; removal relies on SnapshotDefinition equality, so the
     * definition passed to complete must match one given to the constructor.
     */
    private final Map<TableId, Set<SnapshotDefinition>> defnsRemainingByTable = new HashMap<>();
    private final Time clock;
    private final TableCompletion callback;
    private final long startMillis;

    public LogSnapshotByTable(
        List<SnapshotDefinition> snapshotDefinitions,
        Time clock,
        TableCompletion callback
    ) {
      this.clock = Objects.requireNonNull(clock);
      this.callback = Objects.requireNonNull(callback);
      this.startMillis = clock.milliseconds();
      Objects.requireNonNull(snapshotDefinitions).stream().forEach(defn -> {
        defnsByTable.computeIfAbsent(defn.tableId(), t -> new HashSet<>()).add(defn);
        defnsRemainingByTable.computeIfAbsent(defn.tableId(), t -> new HashSet<>()).add(defn);
      });
    }

    public void start(SnapshotDefinition defn) {
      long now = clock.milliseconds();
      startTimeBySnapshot.put(defn, now);
      // putIfAbsent keeps the first start, so a table's duration runs from its earliest submitted
      // snapshot to its last completion.
      startTimeByTable.putIfAbsent(defn.tableId(), now);
    }

    @Override
    public void complete(SnapshotDefinition defn, long rowCount, Duration elapsedTime) {
      // Tally the record counts for the table
      Long startTime = startTimeBySnapshot.get(defn);
      if (startTime != null) {
        TableId tableId = defn.tableId();
        rowsByTable.compute(tableId, (t, counter) -> {
          if (counter == null) {
            counter = new AtomicLong();
          }
          counter.addAndGet(rowCount);
          return counter;
        });
        Set<SnapshotDefinition> remainingDefns = defnsRemainingByTable.get(tableId);
        remainingDefns.remove(defn);
        // Example: three partitions of one table finish with 10, 20 and 5 rows; only the third
        // completion empties the set, reporting 35 rows and a partition count of 3.
        if (remainingDefns.isEmpty()) {
          Long startTable = startTimeByTable.get(tableId);
          Duration sinceTaskStart = Duration.ofMillis(clock.milliseconds() - startMillis);
          Duration sinceTableStart = Duration.ofMillis(clock.milliseconds() - startTable);
          AtomicLong tableRowCount = rowsByTable.get(tableId);
          OptionalInt partitionCount = partitionCount(defnsByTable.get(tableId));
          callback.complete(
              tableId,
              partitionCount,
              tableRowCount.get(),
              sinceTableStart,
              sinceTaskStart
          );
        }
      }
    }

    private OptionalInt partitionCount(Set<SnapshotDefinition> defns) {
      if (defns == null) {
        return OptionalInt.empty();
      }
      int count = (int) defns
          .stream()
          .filter(SnapshotDefinition::hasPartition)
          .count();
      // Whole-table definitions count zero and so give an empty count, which selects the
      // single-table log message.
      return count > 0 ? OptionalInt.of(count) : OptionalInt.empty();
    }
  }

}
