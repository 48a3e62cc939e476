package io.confluent.connect.oracle.cdc.plan;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.offsets.TableSourceOffset;
import io.confluent.connect.oracle.cdc.util.TableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table placement across tasks: splitting a plan into several, syncing with the current table set
 * and moving single tables to balance a cost. Every plan or builder list returned is freshly
 * built.
 */
public class TablePlacementOptimizer {

  private static final Logger log = LoggerFactory.getLogger(TablePlacementOptimizer.class);

  /**
   * A table move must lower the cost by more than this. For example, a source cost of 500 against
   * a destination cost of 350 with the table (a difference of 150) moves it.
   */
  static double REBALANCING_THRESHOLD = 1.0e2;

  /**
   * Narrows down the number of placement plans until they are just about equal to passed number.
   *
   * <p>Each partition of the passed plan becomes its own plan until maxPlans is reached; every
   * further partition is merged into the last plan of the list sorted by table count.
   *
   * @param placementPlan the table placement plan to split
   * @param maxPlans maximum number of plans to return
   */
  public static List<TablePlacementPlan> subsetPlanByTableCount(
      TablePlacementPlan placementPlan,
      int maxPlans
  ) {
    if (maxPlans < 1) {
      throw new IllegalArgumentException("maxPlans must be positive");
    }
    // A plan with zero or one partition cannot be split, so it is returned whole.
    if (maxPlans == 1 || placementPlan.partitionCount() <= 1) {
      return Collections.singletonList(placementPlan);
    }
    LinkedList<TablePlacementPlan> placementPlans = new LinkedList<>();
    placementPlan.tablesByPartition().entrySet().forEach(entry -> {
      int partition = entry.getKey();
      TableSet tables = entry.getValue();
      // Until maxPlans plans exist, each partition starts its own plan. After that, each further
      // partition is merged into the plan at the end of the sorted list.
      if (placementPlans.size() < maxPlans) {
        TablePlacementPlan.Builder table = TablePlacementPlan.builder();
          table.definePartition(partition, tables);
          placementPlans.add(table.build());
      } else {
        TablePlacementPlan half = placementPlans.removeLast();
        TablePlacementPlan.Builder halfBuilder = TablePlacementPlan.builder();
            halfBuilder.definePartitions(half);
            halfBuilder.definePartition(partition, tables);
        placementPlans.add(halfBuilder.build());
      }
      // The list is re-sorted after every step, so removeLast always sees the current order.
      // Reversed, the list runs from most to fewest tables, so the last plan is the smallest.
      placementPlans.sort(BY_DECREASING_TABLE_COUNT.reversed());
    });
    log.info("Table placement plan from subsetPlanByTableCount: {}", placementPlans);
    return placementPlans;
  }

    /**
     * Split the passed tables in tasks such that only 1 table is assigned per task in the passed
     * placeMentPlan, each keeping the partition it has in the passed plan.
     *
     * @param placementPlan table placement plans
     * @param redoLogTopicName the redo log topic whose partitions the tables are placed in
     */
  public static List<TablePlacementPlan> subsetSingletonPlan(
      TablePlacementPlan placementPlan, String redoLogTopicName
  ) {
    LinkedList<TablePlacementPlan> placementPlans = new LinkedList<>();
    // Every table in tables() is a key of this map, because both come from the same plan, so
    // get(t) finds a partition.
    Map<TableId, TopicPartition> partition = placementPlan.topicPartitionsByTable(redoLogTopicName);

    placementPlan.tables().asSet().forEach(t -> {
      TablePlacementPlan.Builder builder = TablePlacementPlan.builder();
      builder.definePartition(partition.get(t).partition(), new TableSet(t));
      placementPlans.add(builder.build());
    });

    log.info("Table placement plan from subsetSingletonPlan: {}", placementPlans);
    return placementPlans;
  }

  /**
   * Simple round-robbin task assignment, it spreads the tables over the plans one at a time.
   * It doesn't consider weight or load of the tables.
   *
   * @param placementPlan the whole table plans to split
   * @param maxPlans max number of plans to return
   * @return round robbin table placment plan
   */
  public static List<TablePlacementPlan> roundRobbinSubsetPlan(
      TablePlacementPlan placementPlan,
      int maxPlans
  ) {
    if (maxPlans < 1) {
      throw new IllegalArgumentException("maxPlans must be positive");
    }
    if (maxPlans == 1) {
      return Collections.singletonList(placementPlan);
    }

    List<TablePlacementPlan.Builder> placementPlans = new ArrayList<>();
    // The index counts every table, including those that opened a new plan. With maxPlans 3, the
    // fourth table gets index 3 and goes to plan 0, the fifth to plan 1.
    AtomicInteger index = new AtomicInteger();
    placementPlan.tablesByPartition().entrySet().forEach(entry -> {
      // Every table is placed in partition 0 of its plan, whatever partition it had in the source
      // plan.
      int partition = 0;
      TableSet tables = entry.getValue();
      tables.stream().forEach(table -> {
        if (placementPlans.size() < maxPlans) {
          TablePlacementPlan.Builder b= TablePlacementPlan
            .builder()
            .addTableToPartition(partition, table);
          placementPlans.add(b);
        } else {
          int i = index.get();
          placementPlans.get(i % maxPlans).addTableToPartition(partition, table);
        }
        index.getAndIncrement();
      });
    });

    List<TablePlacementPlan> plans = placementPlans.stream()
                                                  .map(TablePlacementPlan.Builder::build)
                                                  .collect(Collectors.toList());

    log.info("Table placement plan from roundRobbinSubsetPlan: {}", plans);
    return plans;
  }

  /**
   * Syncs the placement plans with the latest changes in table inclusion rules
   * (newly included/excluded tables).
   * @param oldPlans Latest generated placement plans
   * @param currentTableSet Current set of included tables
   * @param tableIdToTableStatsMap - this provides the loads and sourceOffsets for each tableId
   * @return The list of placement plans, excluded/included tables are updated
   */
  public static List<TablePlacementPlan> syncWithCurrentTableSet(
          List<TablePlacementPlan> oldPlans,
          Set<TableId> currentTableSet,
          Map<TableId, TableSourceOffset> tableIdToTableStatsMap
  ) {
    List<TablePlacementPlan.Builder> newPlanBuilders = new ArrayList<>();
    Set<TableId> oldTableSet = new HashSet<>();

    // Tables missing from this map weigh Integer.MAX_VALUE in loadsOf, so the heap ranks their
    // plans last.
    Map<TableId, TableStats> tableStatsMap = tableStatsFrom(tableIdToTableStatsMap);

    // Removing the excluded tables from the old plan and putting them into new plan
    for (TablePlacementPlan plan : oldPlans) {
      // Each plan keeps its partitions. Tables no longer included are dropped, and the rest are
      // recorded as already placed.
      TablePlacementPlan.Builder planBuilder = TablePlacementPlan.builder().definePartitions(plan);
      for (TableId tableId : plan.tables().asSet()) {
        if (!currentTableSet.contains(tableId)) {
          planBuilder.removeTable(tableId);
        } else {
          oldTableSet.add(tableId); // marking these tables as existing tables
        }
      }
      newPlanBuilders.add(planBuilder);
    }

    // min heap for finding plan with minimum load
    PriorityQueue<TablePlacementPlan.Builder> minHeap = new PriorityQueue<>(newPlanBuilders.size(),
            (a, b) -> Long.compare(loadsOf(a, tableStatsMap), loadsOf(b, tableStatsMap)));
    for (TablePlacementPlan.Builder builder : newPlanBuilders) {
      minHeap.add(builder);
    }

    // Finding the new tables not in old plan and putting them into new plan
    for (TableId tableId : currentTableSet) {
      if (!oldTableSet.contains(tableId)) {
        // The builder is polled before it changes and offered again afterwards. The heap only
        // orders elements when they are inserted, so changing a builder while it sits in the heap
        // would leave it out of place.
        minHeap.offer(minHeap.poll().addTableToPartitionWithFewestTables(tableId));
      }
    }

    // The heap's stream order is not load order, so the returned plans come in no particular
    // order.
    List<TablePlacementPlan> plans = minHeap.stream()
            .map(TablePlacementPlan.Builder::build)
            .collect(Collectors.toList());
    log.debug("Table placement plan from syncWithCurrentTableSet: {}", plans);
    return plans;
  }

  /**
   * Like syncWithCurrentTableSet, but without load statistics: each new table goes to a randomly
   * chosen plan. nextInt(0, 0) throws, so oldPlans must not be empty.
   */
  public static List<TablePlacementPlan> syncWithCurrentTableSetBackwardCompatible(
          List<TablePlacementPlan> oldPlans,
          Set<TableId> currentTableSet
  ) {
    List<TablePlacementPlan.Builder> newPlanBuilders = new ArrayList<>();
    Set<TableId> oldTableSet = new HashSet<>();

    // Removing the excluded tables from the old plan and putting them into new plan
    for (TablePlacementPlan plan : oldPlans) {
      TablePlacementPlan.Builder planBuilder = TablePlacementPlan.builder().definePartitions(plan);
      for (TableId tableId : plan.tables().asSet()) {
        if (!currentTableSet.contains(tableId)) {
          planBuilder.removeTable(tableId);
        } else {
          oldTableSet.add(tableId); // marking these tables as existing tables
        }
      }
      newPlanBuilders.add(planBuilder);
    }

    // Finding the new tables not in old plan and putting them into a random plan
    for (TableId tableId : currentTableSet) {
      if (!oldTableSet.contains(tableId)) {
        newPlanBuilders.get(
            ThreadLocalRandom
                .current()
                .nextInt(0, newPlanBuilders.size())
        ).addTableToPartitionWithFewestTables(tableId);
      }
    }

    List<TablePlacementPlan> plans = newPlanBuilders.stream()
            .map(TablePlacementPlan.Builder::build)
            .collect(Collectors.toList());
    log.debug("Table placement plan from syncWithCurrentTableSetBackwardCompatible: {}", plans);
    return plans;
  }

  /**
   * Moves at most one table out of each plan to another plan when that lowers the cost by more
   * than the rebalancing threshold.
   * @param plans new generated placement plans to rebalance
   * @param tableIdToTableStatsMap - this provides the loads and sourceOffsets for each tableId

   * This algorithm works by minimizing a cost function. The cost function has two components:
   * - one is to minimize total estimated loads per task
   * - second is minimize the standard deviation of scn offsets
   *   between table source offsets per task.
   *   Minimizing the standard deviation of scn offsets keeps the scn offsets of all tables
   *   within each task close together, while minimizing total estimated loads makes sure each
   *   task has almost the same load in terms of row changes per second.
   * @return The latest rebalanced plans with reduced imbalance between estimated loads and rates
   */
  public static List<TablePlacementPlan> microRebalancingTasks(
          List<TablePlacementPlan> plans,
          Map<TableId, TableSourceOffset> tableIdToTableStatsMap
  ) {
    // Assignments are built once from the incoming plans and are not updated after a move. Later
    // sources are compared against the costs from before any move.
    Map<TableId, TableStats> tableStats = tableStatsFrom(tableIdToTableStatsMap);
    List<TaskAssignment> assignments = taskAssignments(plans, tableStats);

    // These builders follow the order of plans, so index i and destIndex address the same plan in
    // both lists.
    List<TablePlacementPlan.Builder> newPlanBuilders = new ArrayList<>();
    for (TablePlacementPlan plan: plans) {
      newPlanBuilders.add(TablePlacementPlan.builder().definePartitions(plan));
    }

    for (int i = 0; i < assignments.size(); i++) {
      TaskAssignment src = assignments.get(i);
      double originalCost = src.cost();
      double reducedCost = originalCost;
      // reducedCost carries over between the tables of one source. A later table only becomes the
      // candidate if it beats the best cost found so far.
      int destIndex = -1;
      for (TableId tableId: src.tableIds) {
        for (int j = 0; j < assignments.size(); j++) {
          TaskAssignment dest = assignments.get(j);
          // A plan that already holds the table is skipped, which rules out the source itself.
          // Tables without stats are never moved.
          if (!dest.tableIds.contains(tableId) && tableStats.containsKey(tableId)) {
            double cost = dest.costWith(tableStats.get(tableId));
            if (cost < reducedCost) {
              reducedCost = cost;
              destIndex = j;
            }
          }
        }
        // moving the first table that passes the rebalancingThreshold
        // When multiple tables pass the threshold, we pick the first one
        if (originalCost - reducedCost > REBALANCING_THRESHOLD) {
          newPlanBuilders.get(i).removeTable(tableId);
          newPlanBuilders.get(destIndex).addTableToPartitionWithFewestTables(tableId);
          break;
        }
      }
    }
    List<TablePlacementPlan> newPlans = newPlanBuilders
            .stream()
            .map(TablePlacementPlan.Builder::build)
            .collect(Collectors.toList());

    log.debug("Table placement plan from microRebalancingTasks: {}", newPlans);
    return newPlans;
  }

  /**
   * Returns the total table loads per task
   */
  static long loadsOf(
          TablePlacementPlan.Builder placementPlanBuilder,
          Map<TableId, TableStats> tableStatsMap) {
    // Summing as long keeps several Integer.MAX_VALUE loads from overflowing int.
    return placementPlanBuilder.tableIds().stream().mapToLong(tableId -> {
      if (tableStatsMap.containsKey(tableId)) {
        return tableStatsMap.get(tableId).load;
      } else { // giving tables without stats the maximum load
        return (long) Integer.MAX_VALUE;
      }
    }).reduce(0L, Long::sum);
  }

  /**
   * Converts each table's source offset into its row-change rate and SCN. Every entry must provide
   * both values.
   */
  static Map<TableId, TableStats> tableStatsFrom (Map<TableId, TableSourceOffset> tableIdToTableStatsMap) {
    Map<TableId, TableStats> tableStatsMap = new HashMap<>();
    for (TableId tableId : tableIdToTableStatsMap.keySet()) {
      tableStatsMap.put(tableId, new TableStats(
              tableId,
              tableIdToTableStatsMap.get(tableId).rowChangesPerSecond().getAsLong(),
              tableIdToTableStatsMap.get(tableId).scn().value()
      ));
    }
    log.debug("table stats: {}", tableStatsMap);
    return tableStatsMap;
  }

  static List<TaskAssignment> taskAssignments(
          List<TablePlacementPlan> plans,
          Map<TableId, TableStats> tableStatsMap
  ) {
    List<TaskAssignment> assignments = new ArrayList<>();
    for (TablePlacementPlan plan: plans) {
      assignments.add(new TaskAssignment(plan, tableStatsMap));
    }
    log.debug("task assignments: {}", assignments);
    return assignments;
  }

  /**
   * Despite the name, comparingInt sorts ascending: the plan with the fewest tables comes first.
   */
  protected static final Comparator<TablePlacementPlan> BY_DECREASING_TABLE_COUNT
      = Comparator.comparingInt(p -> p.tables().size());
}
