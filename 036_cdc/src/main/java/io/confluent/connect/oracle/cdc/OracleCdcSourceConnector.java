/*
 * Kafka Connect source connector for Oracle change capture: it validates the license, opens a
 * shared connection pool, and reads the accessible tables filtered by the inclusion and exclusion
 * patterns. When partition snapshots are enabled, it also plans per-partition snapshots.
 * taskConfigs turns the table set into task configurations: one configuration (task.id 0) when a
 * single task is allowed, otherwise a log reader configuration plus capture configurations built
 * from currentPlans. A background thread runs reconfigCheckTask, which reads stored offsets, waits
 * until every snapshot is verified complete, then rebalances currentPlans or follows table set
 * changes and asks the framework for reconfiguration. doStart, taskConfigs, reconfigCheckTask and
 * computeSnapshots are synchronized on the connector, so the background check and framework calls
 * never interleave over tableSet and currentPlans.
 */
package io.confluent.connect.oracle.cdc;

import com.google.re2j.Pattern;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.offsets.TablePartitionSourceOffset;
import io.confluent.connect.oracle.cdc.offsets.TableSourceOffset;
import io.confluent.connect.oracle.cdc.plan.TablePlacementOptimizer;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.plan.TaskConfigsBuilder;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.ConnectLogContext;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.ConnectLicenseManager;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.license.util.StringUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.ConnectorContext;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.source.SourceConnectorContext;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleCdcSourceConnector extends SourceConnector {

  /**
   * task.id given both to the single all-tables configuration and to the log reader configuration;
   * the capture task builder call is passed 1 instead.
   */
  private static final int INITIAL_TASK_ID = 0;

  private static Logger log =
      LoggerFactory.getLogger(OracleCdcSourceConnector.class);

  OracleCdcSourceConnectorConfig config;
  ConnectLicenseManager licenseManager;
  private ConnectionPool connectionPool;
  private ScheduledExecutorService reconfigBackgroundThread;
  /**
   * Tables this connector captures; replaced by reconfigCheckTask when the filtered set of
   * accessible tables changes, so taskConfigs always works from the latest set.
   */
  TableSet tableSet;
  /**
   * Stays null unless doStart computed partition snapshots (snapshotByPartitions with at least two
   * tasks); reconfigCheckTask treats null and empty the same way.
   */
  private List<SnapshotDefinition> snapshotDefinitions = null;
  private OracleDatabase database;
  /**
   * Placement plans for the capture tasks; an empty list makes taskConfigs generate a fresh
   * round-robin plan, and reconfigCheckTask clears or replaces it when tables or throughput
   * change.
   */
  List<TablePlacementPlan> currentPlans = new ArrayList<>();
  /**
   * Latches: once set to true the verification block in reconfigCheckTask is no longer entered, so
   * it never goes back to false.
   */
  private boolean allSnapshotsVerifiedCompleted = false;
  /**
   * Assigned at the end of doStart and used to decode stored offsets; the first background check
   * cannot see it unset because that check is synchronized with doStart.
   */
  private StructConverter structConverter;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public Class<? extends Task> taskClass() {
    return OracleCdcSourceTask.class;
  }

  @Override
  public void start(Map<String, String> props) {
    // Builds the parsed config and a license manager from the same properties, then hands both to
    // doStart.
    OracleCdcSourceConnectorConfig config =
        new OracleCdcSourceConnectorConfig(props);
    doStart(
        config,
        LicenseConfigUtil.createLicenseManager(config)
    );
  }

  synchronized void doStart(
      OracleCdcSourceConnectorConfig config,
      ConnectLicenseManager licenseManager
  ) {
    assert config != null;
    assert licenseManager != null;
    this.config = config;
    this.licenseManager = licenseManager;
    // The license is checked before any database connection is opened, so if this throws no pool
    // or background thread is created.
    licenseManager.registerOrValidateLicense();
    // The pool is only created when none exists; stop sets it back to null, so a restart after
    // stop builds a new pool while a repeated doStart reuses the running one.
    if (connectionPool == null) {
      this.connectionPool = config.createConnectionPool();
      log.info(
          "Starting connector connection pool: {}",
          connectionPool.description()
      );
      this.connectionPool.start();
    }

    this.database = new OracleDatabase(connectionPool, config);
    // Only a warning: startup continues even when database buffering is chosen but continuous
    // mining is unavailable.
    if (config.recordBufferMode()
        == OracleCdcSourceConnectorConfig.RecordBufferMode.DATABASE
        && !database.isContinuousMiningAvailable()) {
      log.warn(
          "Database record buffering mode is not supported starting from "
              + "Oracle database version 19c. "
              + "You need to set record.buffer.mode to connector."
      );
    }
    // An absent inclusion or exclusion pattern is passed on as null; reconfigCheckTask repeats
    // this exact filtering to detect changes.
    this.tableSet = database
        .readAccessibleTables()
        .includeMatching(config.tableInclusionPattern().orElse(null))
        .excludeMatching(config.tableExclusionPattern().orElse(null));

    // Fails startup when either no table survives the filters or the redo log topic is blank,
    // since either way no records would be produced.
    if (tableSet.isEmpty() || StringUtils.isBlank(config.redoLogTopicName())) {
      throw new ConnectException(
          String.format(
              "This connector would not output any records, "
                  + "since no tables matched the the inclusion pattern '%s' "
                  + "or were excluded by the pattern '%s', or the redo log "
                  + "topic name was not specified.",
              config.tableInclusionRegex().orElse(""),
              config.tableExclusionRegex().orElse("")
          )
      );
    }

    int maxTasks = config.maxTasks();
    // Partition snapshots only make sense with a capture task besides the log reader; for example
    // maxTasks 1 skips this and snapshotDefinitions stays null.
    if (config.snapshotByPartitions() && maxTasks >= 2) {
      log.info(
          "Computing which snapshots are required for tables {}"
              + " to distribute across {} tasks",
          tableSet,
          maxTasks
      );
      snapshotDefinitions = computeSnapshots(tableSet);
      log.debug(
          "Completed the snapshot definitions: {}",
          snapshotDefinitions
      );
    }

    log.info(
        "Starting the thread to watch for new tables and for "
            + "throughput discrepancies in the connector's tasks"
    );
    // Single thread with fixed delay: each check starts one interval after the previous one ends,
    // so checks never overlap, and the first runs one interval after start.
    this.reconfigBackgroundThread = Executors
        .newSingleThreadScheduledExecutor();
    reconfigBackgroundThread.scheduleWithFixedDelay(
        this::reconfigCheckTask,
        config.taskReconfigCheckingIntervalMs(),
        config.taskReconfigCheckingIntervalMs(),
        TimeUnit.MILLISECONDS
    );

    log.info(
        "Starting connector with following accessible tables: {}",
        this.tableSet
    );
    structConverter = new StructConverter(
        config.defaultTimezone(), config.defaultTimezoneDate());
  }

  @Override
  public synchronized List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> taskConfigs = new ArrayList<>();

    // Place all tables into a single plan; with only one task,
    // just generate a single task for all tables
    int maxRedoPartitions = 1;
    TablePlacementPlan.Builder planBuilder = TablePlacementPlan.builder();
    planBuilder.addTablesToPartitionsWithFewestTables(
        maxRedoPartitions,
        tableSet
    );
    TablePlacementPlan plan = planBuilder.build();

    // One task does everything: the original config plus task.id 0 and the full plan, with no
    // separate log reader.
    if (maxTasks <= 1) {
      log.info("Generating one task configuration for all tables: {}", tableSet);
      Map<String, String> taskConfig = config.originalsStrings();
      taskConfig.put(
          "task.id",
          Integer.toString(INITIAL_TASK_ID)
      );
      taskConfig.put(
          "table.placement",
          plan.asString()
      );
      taskConfigs.add(taskConfig);
      return taskConfigs;
    }

    // Always generate a single task configuration for log reader task,
    // which reads records from redo logs and stores them in the redo log topic.
    String logTopic = config.redoLogTopicName();
    log.info(
        "Generating task configuration for log reader writing to '{}' topic",
        logTopic
    );
    // The log reader keeps the original settings but gets an empty topic template and inclusion
    // regex and no exclusion regex, while still carrying the full placement plan and task.id 0.
    Map<String, String> logReaderTaskConfig = config.originalsStrings();
    logReaderTaskConfig.put(
        "table.topic.name.template",
        ""
    );
    logReaderTaskConfig.put(
        "table.inclusion.regex",
        ""
    );
    logReaderTaskConfig.remove(
        "table.exclusion.regex"
    );
    logReaderTaskConfig.put(
        "table.placement",
        plan.asString()
    );
    logReaderTaskConfig.put(
        "task.id",
        Integer.toString(INITIAL_TASK_ID)
    );
    taskConfigs.add(logReaderTaskConfig);

    // In redo-log-only mode the result is just the log reader configuration, whatever maxTasks is.
    if (captureRedoLogsOnly()) {
      // There are no change capture tasks to configure
      return taskConfigs;
    }

    // Generate configurations for tasks to capture changes for all tables.
    // First compute the table placement plan for the tasks.
    if (currentPlans.isEmpty()) {
      // Generate one task configuration per partition by round-robbin
      // assignment of non-redo log partitions
      int maxCaptureTasks = maxTasks - 1; // subtract single log reader task
      currentPlans = TablePlacementOptimizer
          .roundRobbinSubsetPlan(plan, maxCaptureTasks);
      log.info(
          "No existing table placement plan found, generated: {}",
          currentPlans
      );
    }

    // Plans kept from earlier calls (set by the background check) may outnumber the capture slots;
    // for example maxTasks 3 allows 2 plans, and 3 plans throws here.
    if (currentPlans.size() > maxTasks - 1) {
      throw new ConnectException(
          "Max tasks allowed are not enough for all the tables."
      );
    }

    // Capture configurations are built from currentPlans with the original settings and any
    // snapshot definitions, for up to maxTasks - 1 tasks.
    taskConfigs.addAll(
        TaskConfigsBuilder.buildTaskConfigs(
            1,
            maxTasks - 1,
            config.originalsStrings(),
            currentPlans,
            snapshotDefinitions
        )
    );
    return taskConfigs;
  }

  private boolean captureRedoLogsOnly() {
    // True when only redo logs are wanted, or when supplemental logging is at the MSL level and
    // capture does not start from a snapshot; either way no capture tasks are configured.
    return config.redoLogOnly() || (
        config.supplementalLoggingLevel()
            == OracleCdcSourceConnectorConfig.OracleSupplementalLoggingLevel.MSL
            && !config.startFrom().isSnapshot()
    );
  }

  @Override
  public void stop() {
    // Nothing to release when start never created a pool; otherwise the nested finally blocks shut
    // the background thread down (interrupting a running check) and close the pool even if one
    // step throws, then clear the fields so a later start rebuilds them.
    if (connectionPool != null) {
      try {
        if (this.reconfigBackgroundThread != null) {
          this.reconfigBackgroundThread.shutdownNow();
        }
      } finally {
        reconfigBackgroundThread = null;
        try {
          connectionPool.close();
        } finally {
          connectionPool = null;
          database = null;
        }
      }
    }
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Delegates the checks to OracleCdcSourceConnectorValidation and only adds timing and an error
    // count to the debug log.
    String name = connectorConfigs.get("name");
    long start = System.currentTimeMillis();
    log.debug("Begin validating configuration for connector '{}'", name);
    Config results = new OracleCdcSourceConnectorValidation(
        connectorConfigs
    ).validate();
    Duration elapsed = Duration.ofMillis(System.currentTimeMillis() - start);
    OptionalInt errorCount = countErrors(results);
    log.debug(
        "Completed validating configuration for connector '{}' in {}: found {} errors",
        name,
        io.confluent.connect.oracle.cdc.util.StringUtils.pretty(elapsed),
        errorCount.orElse(-1)
    );
    return results;
  }

  protected OptionalInt countErrors(Config config) {
    try {
      // Sums error messages over all config values; for example values with 1, 0 and 2 messages
      // give 3. Any failure yields an empty result, which the log shows as -1.
      return OptionalInt
          .of(
              config
                  .configValues()
                  .stream()
                  .map(v -> v.errorMessages().size())
                  .reduce(0, Integer::sum)
          );
    } catch (Throwable t) {
      return OptionalInt.empty();
    }
  }

  @Override
  public ConfigDef config() {
    return OracleCdcSourceConnectorConfig.config();
  }

  /**
   * Running state is taken from the connection pool; reconfigCheckTask asks it between its slower
   * steps so it can stop early once the pool is no longer running.
   */
  protected boolean isRunning() {
    return connectionPool.isRunning();
  }

  /**
   * Background task that checks with the database for new tables and
   * triggers reconfiguration if they are found or if throughput
   * discrepancies are detected.
   */
  protected synchronized void reconfigCheckTask() {
    if (!isRunning()) {
      return;
    }
    try (
        ConnectLogContext context = new ConnectLogContext("reconfig")
    ) {
      try {
        // Empty when the runtime offers no source connector context; tableSourceOffsets then stays
        // null and no offset-based rebalancing happens below.
        Optional<OffsetStorageReader> offsetStorageReader =
            offsetStorageReader();
        // Get the offsets, which may not be present if snapshot has not finished
        Map<TableId, TableSourceOffset> tableSourceOffsets = null;
        if (offsetStorageReader.isPresent()) {
          log.debug(
              "{}Reading the offsets for tables {}",
              context.prefix(),
              tableSet
          );
          // Tables appearing as keys of this map are the ones treated as having finished their
          // snapshot.
          tableSourceOffsets = TableSourceOffset
              .forTables(tableSet, offsetStorageReader.get(), structConverter);
        }
        if (!isRunning()) {
          return;
        }

        // Ensure all the snapshots are done before allowing reconfig
        if (offsetStorageReader.isPresent() && !allSnapshotsVerifiedCompleted) {
          // Verify all snapshots for tables and/or partitions has completed
          TableSet completedTables = new TableSet(tableSourceOffsets.keySet());
          TableSet incompleteTables = tableSet.excluding(completedTables);
          log.debug(
              "{}Found offsets for the following tables: {}",
              context.prefix(),
              completedTables
          );
          log.debug(
              "{}Found no offsets for the following tables: {}",
              context.prefix(),
              incompleteTables
          );
          if (incompleteTables.isEmpty()) {
            allSnapshotsVerifiedCompleted = true;
          } else if (snapshotDefinitions == null || snapshotDefinitions.isEmpty()) {
            // Keep all snapshots verified completed to be false
            // There are no snapshot definitions
          } else {
            // Look for any tables that appear in snapshot definitions without partitions
            // and that have not completed
            TableSet tablesWithPartitions = new TableSet(
                snapshotDefinitions.stream()
                    .filter(SnapshotDefinition::hasPartition)
                    .map(SnapshotDefinition::tableId)
                    .collect(Collectors.toSet())
            );
            // A table that lacks an offset and is not split into partitions is simply unfinished,
            // which keeps the flag false.
            TableSet incompleteUnpartitionedTables = incompleteTables.excluding(
                tablesWithPartitions
            );
            if (!incompleteUnpartitionedTables.isEmpty()) {
              log.debug(
                  "{}Found no offsets for the following non-partitioned tables: {}",
                  context.prefix(),
                  incompleteUnpartitionedTables
              );
              allSnapshotsVerifiedCompleted = false;
            } else {
              // Look for the offsets of all the partitions of the tables that
              // do not have offsets
              Collection<TablePartition> allPartitionsForIncompleteTables =
                  snapshotDefinitions.stream()
                      .filter(SnapshotDefinition::hasPartition)
                      .filter(defn -> incompleteTables.includes(defn.tableId()))
                      .map(SnapshotDefinition::tablePartition)
                      .collect(java.util.stream.Collectors.toList());
              if (!allPartitionsForIncompleteTables.isEmpty()) {
                log.debug(
                    "{}Looking for offsets for the following {} table partitions: {}",
                    context.prefix(),
                    allPartitionsForIncompleteTables.size(),
                    allPartitionsForIncompleteTables
                );
                // Returns the given partitions for which no offset is stored; an empty result
                // means every partition snapshot finished.
                Collection<TablePartition> incompleteTablePartitions =
                    TablePartitionSourceOffset.tablesPartitionsWithoutOffsets(
                        allPartitionsForIncompleteTables,
                        offsetStorageReader.get(),
                        structConverter
                    );
                if (incompleteTablePartitions.isEmpty()) {
                  log.debug(
                      "{}All table partition snapshots for {} have completed",
                      context.prefix(),
                      tablesWithPartitions
                  );
                  allSnapshotsVerifiedCompleted = true;
                } else {
                  log.debug(
                      "{}The following table partitions have incomplete snapshots: {}",
                      context.prefix(),
                      incompleteTablePartitions
                  );
                  allSnapshotsVerifiedCompleted = false;
                }
              } else {
                // We found offsets for both the partitioned and non-partitioned tables
                log.debug(
                    "{}Found offsets for all partitioned and non-partitioned tables",
                    context.prefix()
                );
                allSnapshotsVerifiedCompleted = true;
              }
            }
          }
          // Skipping here leaves the flag false, so the next scheduled run repeats the
          // verification from the start.
          if (!allSnapshotsVerifiedCompleted) {
            // We have not verified all tables and partitions completed their snapshots,
            // so skip reconfiguration for now. When all the snapshots have completed, then
            // a reconfig checking scan will be performed.
            log.debug(
                "{}Not all table snapshots have completed; skipping reconfiguration check",
                context.prefix()
            );
            return;
          }
        }

        if (!isRunning()) {
          return;
        }

        // Check for table changes or throughput discrepancies
        final TableSet currentTableSet = database()
            .readAccessibleTables()
            .includeMatching(config.tableInclusionPattern().orElse(null))
            .excludeMatching(config.tableExclusionPattern().orElse(null));
        // Only reconfigure if offsets available (if supported)
        if (offsetStorageReader().isPresent()
            && tableSourceOffsets != null && isRunning()) {
          // Reconfigure if the table set has changed
          if (!currentTableSet.equals(tableSet)) {
            // Reconfigure tasks due to change in table set
            log.debug(
                "{}Table set changes detected. Updating table set info.",
                context.prefix()
            );
            // The new table set is stored and the existing plans are adjusted to it using the
            // offsets, so the taskConfigs call triggered by the reconfiguration request sees both.
            tableSet = currentTableSet;
            currentPlans = TablePlacementOptimizer.syncWithCurrentTableSet(
                currentPlans,
                tableSet.asSet(),
                tableSourceOffsets
            );
            log.debug(
                "{}Requesting task reconfiguration because of changes to table set",
                context.prefix()
            );
            connectorContext().requestTaskReconfiguration();
          } else {
            // Table set remains the same, so check on throughput for tasks
            log.debug(
                "{}Table set remains unchanged; determining new table placements for tasks",
                context.prefix()
            );
            // Same tables: the plans are re-evaluated from the offsets, and reconfiguration is
            // requested only when the result differs from the current plans.
            List<TablePlacementPlan> newPlans = TablePlacementOptimizer
                .microRebalancingTasks(currentPlans, tableSourceOffsets);
            if (newPlans.equals(currentPlans)) {
              // No need to reconfigure tasks
              log.debug(
                  "{}Table placements for tasks remains unchanged: {}",
                  context.prefix(),
                  currentPlans
              );
            } else {
              log.debug(
                  "{}Current table placements for tasks: {}",
                  context.prefix(),
                  currentPlans
              );
              log.debug(
                  "{}New table placements for tasks: {}",
                  context.prefix(),
                  newPlans
              );
              log.info(
                  "{}Requesting task reconfiguration because of changes to table placement",
                  context.prefix()
              );
              // Plans are updated before the running check, so a stopped connector still keeps the
              // new placements without requesting reconfiguration.
              currentPlans = newPlans;
              if (!isRunning()) {
                return;
              }
              connectorContext().requestTaskReconfiguration();
            }
          }
        } else if (currentTableSet.equals(tableSet)) {
          // Can't check on throughput discrepancies without offset storage reader
          log.debug(
              "{}Tables have not changed, but unable to monitor task throughput "
                  + "to compute ideal placement unless running connector in "
                  + "Confluent Platform 6.0 or later, or in Apache Kafka 2.6 or later.",
              context.prefix()
          );
        } else {
          // Without offsets the differences are only logged; for example old {A, B} and new {B, C}
          // give added {C} and removed {A}.
          TableSet addedTables = currentTableSet.excluding(tableSet);
          TableSet removedTables = tableSet.excluding(currentTableSet);
          if (!addedTables.isEmpty() && !removedTables.isEmpty()) {
            log.info(
                "{}Requesting task reconfiguration with new tables {} and removed tables {}",
                context.prefix(),
                addedTables,
                removedTables
            );
          } else if (!addedTables.isEmpty()) {
            log.info(
                "{}Requesting task reconfiguration with new tables {}",
                context.prefix(),
                addedTables
            );
          } else if (!removedTables.isEmpty()) {
            log.info(
                "{}Requesting task reconfiguration with removed tables {}",
                context.prefix(),
                removedTables
            );
          }
          tableSet = currentTableSet;
          // Clearing the plans makes the next taskConfigs call build a fresh round-robin plan from
          // the new table set.
          currentPlans = new ArrayList<>();
          if (isRunning()) {
            connectorContext().requestTaskReconfiguration();
          }
        }
      } catch (Throwable e) {
        // Catching everything keeps the scheduled executor alive, because a task that throws from
        // scheduleWithFixedDelay would have all later runs suppressed.
        log.error(
            "{}Reconfiguration check background thread threw exception",
            context.prefix(),
            e
        );
      }
    }
  }

  protected synchronized List<SnapshotDefinition> computeSnapshots(
      TableSet tables) {
    // Uses the snapshot planner when offsets are readable; otherwise it only warns and, like on
    // any error, returns an empty list.
    try {
      Optional<OffsetStorageReader> offsetStorageReader = offsetStorageReader();
      if (offsetStorageReader.isPresent()) {
        log.debug(
            "Computing table snapshots to potentially distribute table "
                + "partition snapshots for a single table across tasks."
        );
        // The planner gets an empty map of record contexts and a function that obtains each
        // table's context from the config.
        Map<TableId, OracleCdcRecordContext> recordContexts = new HashMap<>();
        OracleSnapshotPlanner planner = new OracleSnapshotPlanner(
            this.config,
            database(),
            offsetStorageReader.get(),
            recordContexts,
            tableId -> config.recordContext(tableId)
        );
        return planner.planSnapshots(
            tables
        );
      }

      int maxTasks = config.maxTasks();
      // Task count for the warning: with maxTasks 5 and 2 tables it is min(5, 3) = 3 (one redo log
      // task plus one per table); with maxTasks 1 it stays 1.
      int taskCount = maxTasks > 1 ? Math.min(
          maxTasks,
          tables.size() + 1
      ) : maxTasks;
      log.warn(
          "Unable to distribute snapshots across task, and using only {} tasks "
              + "(1 task for redo log, {} for {} tables) instead of "
              + "`max.tasks={}`. Run this connector on Confluent Platform 6.0 "
              + "or later (or Apache Kafka 2.6.x or later) to use more than "
              + "{} tasks.",
          taskCount,
          taskCount - 1,
          tables.size(),
          maxTasks,
          taskCount
      );
    } catch (Throwable e) {
      log.error(
          "Unexpected error while computing snapshots",
          e
      );
    }
    return Collections.emptyList();
  }

  ConnectorContext connectorContext() {
    // Returns the context the framework set on this connector; the background check uses it to
    // request task reconfiguration.
    return this.context;
  }

  OracleDatabase database() {
    return this.database;
  }

  Optional<OffsetStorageReader> offsetStorageReader() {
    try {
      // Loading the class by name checks that the runtime provides SourceConnectorContext; if the
      // class is missing, or the context is not a source context, the catch returns empty.
      Class.forName(
          "org.apache.kafka.connect.source.SourceConnectorContext"
      );
      // A null reader from the context also becomes an empty Optional.
      return Optional.ofNullable(
          ((SourceConnectorContext) context()).offsetStorageReader()
      );
    } catch (ClassCastException | ClassNotFoundException e) {
      return Optional.empty();
    }
  }
}
