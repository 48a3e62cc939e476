/*
 * Turns the table placement plans and optional snapshot definitions into one configuration map per
 * task id from minTaskId to maxTaskId. build() first maps plan i to task minTaskId + i, then gives
 * each whole-table snapshot to a task whose plan includes that table, and deals partition
 * snapshots out in consecutive runs across the tasks. Both steps fill the two per-task HashMaps,
 * which the final loop reads. Only tasks with tables or snapshots get a config, so the list can be
 * shorter than the id range and can skip ids.
 */
package io.confluent.connect.oracle.cdc.plan;

import io.confluent.connect.oracle.cdc.SnapshotDefinition;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.database.TablePartitions;
import io.confluent.connect.oracle.cdc.util.IdFormatter;
import io.confluent.connect.oracle.cdc.util.TableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds up the configuration for individual tasks.
 * 
 * <p>Each task configuration is based upon the connector configuration, except the
 * {@code table.inclusion.regex} value is set from the set of tables placed with the specific task.
 */
public class TaskConfigsBuilder {
  private static final Logger log = LoggerFactory.getLogger(TaskConfigsBuilder.class);
  /**
   * Builds a new instance and runs build() on it.
   */
  public static List<Map<String, String>> buildTaskConfigs(int minTaskId, int maxTaskId,
                                                           Map<String, String> connectorConfig,
                                                           List<TablePlacementPlan> tablePlacementPlans,
                                                           List<SnapshotDefinition> snapshotDefinitions) {
    TaskConfigsBuilder configsBuilder = new TaskConfigsBuilder(minTaskId,
            maxTaskId,
            connectorConfig,
            tablePlacementPlans,
            snapshotDefinitions);
    return configsBuilder.build();
  }

  private final int minTaskId;
  private final int maxTaskId;
  private final Map<String, String> connectorConfig;
  private final List<TablePlacementPlan> tablePlacementPlans;
  private final List<SnapshotDefinition> snapshotDefinitions;
  /**
   * Task id to table placement plan, filled at the start of build() and searched by
   * taskIdForTable.
   */
  private final Map<Integer, TablePlacementPlan> tablePlacementByTaskId = new HashMap<>();
  /**
   * Task id to snapshot plan builder, created on demand by snapshotPlanBuilderForTaskId and read
   * by the final loop of build().
   */
  private final Map<Integer, SnapshotAssignmentPlan.Builder> snapshotsByTaskId = new HashMap<>();
  
  protected TaskConfigsBuilder(int minTaskId,
                               int maxTaskId,
                               Map<String, String> connectorConfigOriginals,
                               List<TablePlacementPlan> tablePlacementPlans,
                               List<SnapshotDefinition> snapshotDefinitions) {
    this.minTaskId = minTaskId;
    this.maxTaskId = maxTaskId;
    this.connectorConfig = Objects.requireNonNull(connectorConfigOriginals);
    this.tablePlacementPlans = Objects.requireNonNull(tablePlacementPlans);
    // Unlike the other arguments this may be null, which means no snapshot work at all.
    this.snapshotDefinitions = snapshotDefinitions;
  }

  protected List<Map<String, String>> build() {
    // The 1st table placement plan will be for the 1st task.
    for (int i = 0;i != tablePlacementPlans.size();i++) {
      // Plans are taken in list order, e.g. minTaskId 3 with plans [a, b] gives 3→a and 4→b.
      tablePlacementByTaskId.put(i + minTaskId, tablePlacementPlans.get(i));
    }
    
    if (snapshotDefinitions != null) {
      List<SnapshotDefinition> partitionSnapshotDefns = new ArrayList<>();
      for (int i = 0; i != snapshotDefinitions.size(); i++) {
        SnapshotDefinition snapshotDefn = snapshotDefinitions.get(i);
        TableId tableId = snapshotDefn.tableId();

        // A whole-table snapshot goes to the task that already has that table; partition
        // snapshots are spread across the tasks below.
        if (!snapshotDefn.hasPartition()) {
          // Null when no placement plan includes the table, in which case the snapshot is not
          // assigned to any task.
          Integer taskId = taskIdForTable(tableId);
          if (taskId != null) {
            snapshotPlanBuilderForTaskId(taskId).addTable(tableId, snapshotDefn.snapshotScn());
          }
        } else {
          partitionSnapshotDefns.add(snapshotDefn);
        }
      }
      int numTasks = maxTaskId - minTaskId + 1;
      // Both figures count all definitions, whole-table ones included, not just the partition
      // ones. Example: 3 tasks and 7 definitions give perTask 2 and leftover 1.
      int perTask = snapshotDefinitions.size() / numTasks;
      int leftover = snapshotDefinitions.size() - numTasks * perTask;

      int defnIndex = 0;
      for (int taskNum = 0; taskNum != numTasks; taskNum++) {
        // With perTask 2 and leftover 1, task 0 may take 3 partitions and tasks 1 and 2 may take 2
        // each.
        int numThisTask = taskNum < leftover ? perTask + 1 : perTask;
        int taskId = taskNum + minTaskId;

        // All defns have been assigned
        if (defnIndex >= partitionSnapshotDefns.size()) {
          // Partitions are handed out in list order, so once they run out the later tasks get
          // none.
          break;
        }

        SnapshotAssignmentPlan.Builder builder = snapshotPlanBuilderForTaskId(taskId);
        for (int j = 0; j < numThisTask; j++) {
          // The quota is checked against the builder's count(), so entries already in this task's
          // builder count toward it, and the index check stops at the end of the partition list.
          if (builder.count() < numThisTask && defnIndex < partitionSnapshotDefns.size()) {
            SnapshotDefinition defn = partitionSnapshotDefns.get(defnIndex++);
            assert defn.hasPartition();
            TablePartition tablePartition = defn.tablePartition();
            assert tablePartition != null;
            builder.addTablePartition(tablePartition, defn.snapshotScn());
          }
        }
      }
    }

    List<Map<String, String>> taskConfigs = new ArrayList<>();
    for (int taskId = minTaskId; taskId <= maxTaskId; taskId++) {
      TablePlacementPlan tablePlan = tablePlacementByTaskId.get(taskId);
      SnapshotAssignmentPlan.Builder snapshotPlanBuilder = snapshotsByTaskId.get(taskId);
      SnapshotAssignmentPlan snapshotPlan = snapshotPlanBuilder != null ? snapshotPlanBuilder.build() : null;
      // A task that has neither a non-empty table set nor a non-empty snapshot plan is left out of
      // the result.
      if ((tablePlan != null && !tablePlan.tables().isEmpty()) || 
          (snapshotPlan != null && !snapshotPlan.isEmpty())) {
        taskConfigs.add(taskConfigForTablePlan(taskId, tablePlan, snapshotPlan));
      }
    }
    return taskConfigs;
  }
  
  protected Map<String, String> taskConfigForTablePlan(int taskId, 
                                                       TablePlacementPlan tablePlan, 
                                                       SnapshotAssignmentPlan snapshotPlan) {
    // We simply copy the other configuration properties, just override the 'table.inclusion.regex'
    // and 'table.placement'
    Map<String, String> taskConfig = new HashMap<>(connectorConfig);
    // The id is stored as a decimal string next to the copied connector keys.
    taskConfig.put("task.id", Integer.toString(taskId));
    TableSet tableSet = tablePlan != null ? tablePlan.tables() : null;
    
    if (tableSet != null) {
      String includeRegex = tableSet.equivalentRegex(IdFormatter.REGEX_ESCAPED);
      taskConfig.put("table.inclusion.regex", includeRegex);
      // The exclusion regex is removed because the inclusion regex now lists exactly this task's
      // tables.
      taskConfig.remove("table.exclusion.regex");
      taskConfig.put("table.placement", tablePlan.asString());
      
    } else {
      // A task with only snapshots gets empty table settings, so it is assigned no tables.
      taskConfig.put("table.inclusion.regex", "");
      taskConfig.remove("table.exclusion.regex");
      taskConfig.put("table.placement", "");
    }

    if (snapshotPlan != null) {
      String planStr = snapshotPlan.asString();
      taskConfig.put("table.snapshots", planStr);
      if (tableSet != null) {
        // Collects the partitions of every partitioned definition whose table belongs to this
        // task, even those dealt to other tasks, and the set drops duplicates. snapshotDefinitions
        // is non-null here because snapshot builders are only made when definitions were given.
        Set<TablePartition> partitionsForAssignedTables = snapshotDefinitions.stream()
                .filter(defn -> tableSet.includes(defn.tableId()))
                .filter(SnapshotDefinition::hasPartition)
                .map(SnapshotDefinition::tablePartition)
                .collect(Collectors.toSet());
        if (!partitionsForAssignedTables.isEmpty()) {
          String tablePartitionsStr = TablePartitions.asString(partitionsForAssignedTables);
          taskConfig.put("table.partitions", tablePartitionsStr);
        }
      }
    }
    
    if (tablePlan != null && snapshotPlan != null) {
      log.debug("Generating task configuration for task {}, with assigned tables {} and " + 
                      "snapshots: {}", taskId, tablePlan.tables(), snapshotPlan.asString());
    } else if (tablePlan != null) {
      log.debug("Generating task configuration for task {}, with assigned tables {}", taskId,
              tablePlan.tables());
    } else {
      // Reached only when tablePlan is null, and build() calls this method only when a table plan
      // or a snapshot plan is present, so snapshotPlan is non-null here.
      log.debug("Generating task configuration for task {}, with no assigned tables and " +
              "snapshots: {}", taskId, snapshotPlan.asString());
    }
    
    return taskConfig;
  }
  
  protected Integer taskIdForTable(TableId table) {
    // Scans the HashMap entries, so if several plans include the table, which task wins depends on
    // map order and not on plan order. Returns null when no plan includes it.
    return tablePlacementByTaskId.entrySet()
                                 .stream()
                                 .filter(e -> e.getValue().tables().includes(table))
                                 .map(Map.Entry::getKey) // map to task id
                                 .findFirst()
                                 .orElse(null);
  }

  protected SnapshotAssignmentPlan.Builder snapshotPlanBuilderForTaskId(int taskId) {
    // Creates the builder on first use, so whole-table and partition snapshots for a task go into
    // the same builder.
    return snapshotsByTaskId.computeIfAbsent(taskId, k -> SnapshotAssignmentPlan.builder());
  }
}
