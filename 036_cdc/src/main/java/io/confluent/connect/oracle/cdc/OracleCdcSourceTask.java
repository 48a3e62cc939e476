/*
 * Runs one Kafka Connect source task that captures Oracle row changes. start parses config, opens
 * the connection pool, sets up metrics and builds a RecordQueue whose executor threads feed it;
 * task 0 also runs a redo log reader from a stored or freshly computed offset. Snapshots are then
 * planned for the accessible tables, and a change event generator is started either right away or
 * after the snapshots. poll drains the queue, filters it per config and remembers the last SCN,
 * while a watermark advanced by commitRecord feeds periodic consumer offset commits. Failures in
 * the asynchronous snapshot chain are stored and rethrown by the next poll; stop tears down the
 * generator, queue, pool, logging thread and metrics reporter.
 */
package io.confluent.connect.oracle.cdc;

import com.codahale.metrics.MetricRegistry;

import io.confluent.connect.oracle.cdc.connection.ConnectionPool;
import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TablePartition;
import io.confluent.connect.oracle.cdc.heartbeat.HeartbeatManager;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.offsets.ConsumerWatermark;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffset;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffsets;
import io.confluent.connect.oracle.cdc.offsets.TableConsumerOffsets;
import io.confluent.connect.oracle.cdc.offsets.TablePartitionSourceOffset;
import io.confluent.connect.oracle.cdc.plan.SnapshotAssignmentPlan;
import io.confluent.connect.oracle.cdc.plan.TablePlacementPlan;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleChangeEventCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.RedoLogRecordCombiner;
import io.confluent.connect.oracle.cdc.template.CdcTaskContext;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.transaction.InFlightTransactionManager;
import io.confluent.connect.oracle.cdc.transaction.TransactionAwareBlockingQueue;
import io.confluent.connect.oracle.cdc.util.Constants;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.RecordQueue;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StartFrom;
import io.confluent.connect.oracle.cdc.util.StructConverter;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.oracle.cdc.util.metrics.MetricsReporter;
import io.confluent.connect.oracle.cdc.util.metrics.MetricsRepository;
import io.confluent.connect.utils.Version;
import io.confluent.license.util.StringUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SourceTask Kafka Connect source task} that obtains change events
 * (insert, update, and delete of rows) from an Oracle database. This {@link SourceTask} creates
 * a {@link RecordQueue} whose threads read the redo log (in the first task), perform table
 * snapshots and run the {@link ChangeEventGenerator}; the task then polls that queue for
 * source records.
 */
public class OracleCdcSourceTask extends SourceTask {
  private static final Logger log = LoggerFactory.getLogger(OracleCdcSourceTask.class);
  /**
   * Minimum gap in milliseconds between consumer offset commits in maybeCommitOffsets; stop also
   * waits at most this long for the rps logging executor to end.
   */
  private static final long OFFSET_COMMITTING_INTERVAL = 30000;
  /**
   * Limit on consecutive commit failures: the 51st failure in a row makes maybeCommitOffsets
   * throw.
   */
  private static final long MAX_ERRORS = 50;

  private OracleCdcSourceTaskConfig config;
  /**
   * Queue plus worker executor: the redo log reader, snapshot jobs, snapshot waiter and change
   * event generator are submitted to it, and poll drains it. start assigns it and stop sets it to
   * null.
   */
  private RecordQueue<OracleCdcSourceRecord> engine;
  private CdcTaskContext taskContext;
  /**
   * Per-table record contexts, filled by OracleSnapshotStarter through createNewContext and shared
   * with the change event generator and consumer offset commits; stays null when change-event
   * capture is off.
   */
  private Map<TableId, OracleCdcRecordContext> recordContexts;
  private ConnectionPool connectionPool;
  private OracleDatabase database;
  private ChangeEventGenerator changeEventGenerator;
  private int taskId;
  private String connectorName;
  private ScheduledExecutorService rpsLoggingBackgroundThread;
  private long lastOffsetCommit;
  /**
   * Tracks change-event records acknowledged through commitRecord; maybeCommitOffsets commits from
   * it and the change event generator also receives it.
   */
  private ConsumerWatermark watermark;
  /**
   * Defaults until start replaces them with the charset names the database reports;
   * createNewContext copies them into each table context.
   */
  private String nlsCharsetName = "AL32UTF8";
  private String nlsNcharCharsetName = "AL16UTF16";

  /**
   * Time source for queue batching, snapshot timing and the snapshot wait loop; offset commit
   * timing uses System.currentTimeMillis instead.
   */
  private Time clock = Time.SYSTEM;
  /**
   * Set by the exceptionally handler of the snapshot chain in start and read by poll, which turns
   * it into a ConnectException on the task thread.
   */
  private AtomicReference<Throwable> changeEventException = new AtomicReference<>();
  /**
   * Static, so the count is shared by every instance of this class in the same class loader.
   */
  private static int errorCount = 0;
  /**
   * Set by poll from the last record of each non-empty batch and read by commit for the offset SCN
   * metric.
   */
  private Scn lastPolledScn;

  private MetricRegistry metricRegistry;
  private MetricsReporter metricsReporter;
  private MetricsRepository metricsRepository;

  /**
   * Default constructor for Connect.
   */
  public OracleCdcSourceTask() {
  }

  /**
   * Create an {@link OracleCdcSourceTask} with a custom {@link RecordQueue} implementation.
   *
   * @param engine The {@link RecordQueue}
   */
  protected OracleCdcSourceTask(RecordQueue<OracleCdcSourceRecord> engine) {
    this.engine = engine;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // Must come first: it builds config, taskContext, connectorName and taskId, which logging and
    // every later step read.
    setConfig(settings);

    log.info("Starting the '{}' Oracle CDC connector task {}",
        connectorName(), taskId());
    // To generate and read change events we need a database connection for the connection pool;
    // this is done after we have the database settings and logging is configured ...
    connectionPool = config.createConnectionPool();
    log.info(
        "Starting connection pool for the '{}' Oracle CDC connector task {}: {}",
        connectorName(),
        taskId(),
        connectionPool.description()
    );
    connectionPool.start();

    // Only task 0 reads the redo log; the other tasks only snapshot tables and generate change
    // events.
    boolean firstTask = config.taskNumber() == 0;

    // Set the max number of threads in thread pool
    // In task zero one extra thread is needed to read the redo log
    int maxMainThreads = config.maxSnapshotThreadsPerTask();

    // Initialise objects to report metrics
    setupMetrics();

    if ( firstTask ) {
      log.debug("Using 1 thread for reading redo log and up to {} threads for snapshots",
          maxMainThreads);
      // Example: with 4 snapshot threads per task, task 0 sizes its executor to 5 so the
      // long-running redo log reader does not use up a snapshot slot.
      maxMainThreads = maxMainThreads + 1;
    } else {
      log.debug("Using up to {} threads for snapshots", maxMainThreads);
    }

    // The backing queue is transaction aware and reports to the streaming metrics, so setupMetrics
    // must have run before this point.
    RecordQueue.Builder builder = RecordQueue.builder()
        .maxBatchSize(config.maxBatchSize())
        .maxQueueSize(config.maxBufferSize())
        .maxPollLinger(config.pollLinger())
        .maxPollInterruptTime(config.maxBatchInterruptTime())
        .maxExecutorThreads(maxMainThreads)
        .clock(clock)
        .queue(new TransactionAwareBlockingQueue<>(config.maxBufferSize(),
            metricsRepository.getStreamingMetrics(),
            config.defaultTimezone()));

    engine = builder.build();
    // The single scheduled thread is named after the task number and is passed to each
    // ChangeEventGenerator created below.
    ThreadFactory rpsLoggingThreadFactory = (r) -> {
      Thread thread = new Thread(r);
      thread.setName("rps-logging-" + config.taskNumber());
      return thread;
    };
    rpsLoggingBackgroundThread = Executors
        .newSingleThreadScheduledExecutor(rpsLoggingThreadFactory);

    // Track the time at which the last consumer offsets were committed; they are committed
    // periodically from poll()
    lastOffsetCommit = System.currentTimeMillis();

    // Wraps the pool with the retry time and type-mapping settings; the charset, version, SCN and
    // accessible-table queries below all go through it.
    database = new OracleDatabase(
        connectionPool,
        config.maxRetryTime(),
        new DatabaseUtils(
            config.sid(),
            config.numericMapping(),
            config.defaultTimezone(),
            config.defaultTimezoneDate(),
            config.dateMapping(),
            config.numericDefaultScale()
        ),
        config,
        metricsRepository.getStreamingMetrics()
    );
    // Charsets are read before any table context exists so that createNewContext copies the
    // detected values, not the field defaults.
    nlsCharsetName = database.getNlsCharsetName();
    nlsNcharCharsetName = database.getNlsNcharCharsetName();
    taskContext.setNlsCharset(nlsCharsetName);
    taskContext.setNlsNcharCharset(nlsNcharCharsetName);
    log.info(
        "Detected CLOB charset {}, NCLOB charset {}",
        nlsCharsetName,
        nlsNcharCharsetName
    );
    // The version is stored and logged only when the database reports one.
    database.version().ifPresent(version -> {
      taskContext.databaseVersion(version);
      log.info("Detected database version {}", version);
    });

    if ( firstTask ) {
      // Start the redo log reader thread
      log.info("Task {} looking for last redo log offset", taskId());
      final RedoLogSourceOffset startingOffset;

      // Looks up the stored redo log offset under the configured offset key through Connect's
      // offset storage reader.
      Optional<RedoLogSourceOffset> last = RedoLogSourceOffsets.lastOffsetForDatabase(
          config.redoLogOffsetKey(),
          context.offsetStorageReader()
      );

      // Three cases: a stored offset that startFrom allows is resumed; no stored offset is a cold
      // start; a stored offset that startFrom says to ignore is replaced. The last two both use
      // getInitialOffset.
      if ( last.isPresent() && !config.startFrom().shouldIgnoreStoredOffsets() ) {
        // Start from the last redolog offset as we don't want to ignore stored offsets
        startingOffset = last.get();
        log.info("Task {} setting starting redo log offset to the last offset {}", taskId(), startingOffset);
      } else {
        if ( !last.isPresent() ) {
          // No offset found. Cold start.
          log.info("No redo log offset found. Cold start. Getting initial redo log offset.");
        } else {
          log.info("Overriding redo log offset with startFrom: {}.", config.startFrom());
        }

        startingOffset = getInitialOffset();
      }

      // Tables whose names are too long for LogMiner are left out of the mining query
      Set<TableId> unsupportedTables = unsupportedTables();
      if (!unsupportedTables.isEmpty()) {
        log.warn(
                "Following tables have names longer than {} characters: {}. "
                        + "The connector does not support capturing change event "
                        + "from these tables",
                Constants.LOGMINER_TABLE_COL_NAMES_MAX_LENGTH, unsupportedTables
        );
      }

      // Builds the LogMiner query once from the available columns, the configured tables minus the
      // over-long names, the optional PDB, field and username filters, the extra filter and the
      // LOB option, then hands it to the reader.
      String logMinerPollSql = new OracleLogMinerQueryBuilder()
          .availableFields(database.getAvailableLogMinerColumns())
          .additionalChangeRecordFields(config.changeRecordAdditionalConfigs())
          .forTables(config.tables().excluding(unsupportedTables))
          .forPdb(config.pdbName().orElse(null))
          .includeFields(config.redoLogPollFieldsInclude())
          .excludeFields(config.redoLogPollFieldsExclude())
          .includeUsernames(config.redoLogPollUsernamesInclude())
          .excludeUsernames(config.redoLogPollUsernamesExclude())
          .filter(config.redoLogPollFilter())
          .includeStartOpcode(config.useTransactionBeginForMiningSession())
          .fetchInternalRecords(config.shouldCaptureLobObjects())
          .build();

      InFlightTransactionManager inFlightTransactionManager =
          new InFlightTransactionManager(
              config.defaultTimezone()
          );
      // Assumes a heartbeat topic name is configured; if the Optional were empty, get would throw
      // and start would fail here.
      HeartbeatManager heartbeatManager = new HeartbeatManager(
              config.heartbeatIntervalMs().toMillis(),
              config.heartbeatTopicName().get(),
              config.redoLogOffsetKey()
      );
      OracleRedoLogReader reader = new OracleRedoLogReader(
          database,
          startingOffset,
          config,
          logMinerPollSql,
          inFlightTransactionManager,
          heartbeatManager,
          metricsRepository.getStreamingMetrics()
      );
      // The reader runs on one of the queue's executor threads, which is what the extra thread
      // added for task 0 provides.
      engine.submit("Redo Log reader", "redoLog", reader::readRedoLogs);
    }

    // Created on every task, even without change-event capture, so maybeCommitOffsets and
    // commitRecord always have a watermark.
    watermark = ConsumerWatermark.createSimpleLockFree();

    if (config.shouldCaptureChangeEvents()) {
      boolean useSnapshotAssignmentPlan = config.snapshotAssignmentPlan().isPresent();

      // Determine which tables are accessible
      log.info("Reading accessible tables from database {}", database);
      // Starts from every table the connection can read, then narrows by the optional include and
      // exclude patterns, passing null when a pattern is unset.
      TableSet accessible = database.readAccessibleTables()
          .includeMatching(config.tableInclusionPattern().orElse(null))
          .excludeMatching(config.tableExclusionPattern().orElse(null));

      // Fails only when all three hold: no table remains, no redo log topic is named and no
      // snapshot assignment plan is given.
      if (accessible.isEmpty()
          && StringUtils.isBlank(config.redoLogTopicName())
          && !useSnapshotAssignmentPlan) {
        throw new ConnectException(
            String.format(
                "This connector would not output any records, since no tables matched "
                + "the the inclusion pattern '%s' or were excluded by the pattern '%s', and "
                + "the redo log topic name was not specified.",
                config.tableInclusionRegex(),
                config.tableExclusionRegex()
            )
        );
      }

      log.info("Determining status of snapshots for tables {}", accessible);
      recordContexts = new HashMap<>();
      // The starter fills recordContexts through createNewContext and submits snapshot jobs
      // through engine::submit, ordering partitions from low to high position.
      OracleSnapshotStarter snapshotLogic = new OracleSnapshotStarter(
          config,
          database,
          context.offsetStorageReader(),
          recordContexts,
          engine::submit,
          clock,
          OracleSnapshotPlanner.POSITION_LOW_TO_HIGH,
          this::createNewContext
      );
      List<SnapshotDefinition> plannedSnapshots;

      // With an assignment plan only the assigned snapshots are planned, and none if the plan is
      // empty; otherwise snapshots are planned for all accessible tables.
      Optional<SnapshotAssignmentPlan> maybeAssigmentPlan = config.snapshotAssignmentPlan();
      if (maybeAssigmentPlan.isPresent()) {
        SnapshotAssignmentPlan assignmentPlan = maybeAssigmentPlan.get();
        if (assignmentPlan.isEmpty()) {
          log.info("Received 0 snapshot assignments; no snapshots will be performed.");
          plannedSnapshots = Collections.emptyList();
        } else {
          log.info("Received snapshot assignments: {}", assignmentPlan);
          plannedSnapshots = snapshotLogic.planSnapshots(accessible, assignmentPlan);
        }
      } else {
        log.debug("Computing all snapshots for assigned tables: {}", accessible);
        plannedSnapshots = snapshotLogic.planSnapshots(accessible);
      }

      // Counts the planned snapshots that are still incomplete; e.g. 10 planned with 3 incomplete
      // logs 7 of 10 complete and later begins 3 snapshots.
      long numFinished = plannedSnapshots.stream().filter(SnapshotDefinition::isIncomplete).count();
      log.info(
          "Found {} of {} snapshots are complete: {}",
          plannedSnapshots.size() - numFinished,
          plannedSnapshots.size(),
          plannedSnapshots
      );

      if (config.startFrom().isSnapshot()) {
        long startSnapshotsMillis = clock.milliseconds();
        if (numFinished > 0) {
          // Example: 3 incomplete snapshots with 4 threads per task uses 3 threads; 10 incomplete
          // uses 4.
          long used = Math.min(config.maxSnapshotThreadsPerTask(), numFinished);
          log.info(
              "Beginning {} snapshots using {} of {} snapshot threads",
              numFinished,
              used,
              config.maxSnapshotThreadsPerTask()
          );
        }

        // The rest of startup is chained on this future, so change capture begins only after the
        // submitted snapshots.
        CompletableFuture<?> snapshotsFuture = snapshotLogic.submitSnapshots(plannedSnapshots);
        // With an assignment plan and at least one accessible table, the chain also runs a job on
        // an executor thread that waits until every assigned table partition has a stored offset,
        // written by any task.
        if (maybeAssigmentPlan.isPresent() && !accessible.isEmpty()) {
          snapshotsFuture = snapshotsFuture.thenCompose(v -> engine.submit(
              "Awaiting snapshots",
              "wait-snapshots",
              waitForSnapshotsToComplete(accessible)
          ));
        }
        // start does not wait for this chain; it decides, after snapshots and any waiting, whether
        // to start the change event generator.
        snapshotsFuture.thenApply(v -> {
          Duration duration = Duration.ofMillis(clock.milliseconds() - startSnapshotsMillis);
          if (numFinished > 0) {
            // Snapshots ran but no table is assigned, so no generator is started.
            if (accessible.isEmpty()) {
              log.info(
                  "Completed {} assigned snapshots in {}, but since no tables were assigned "
                      + "this task will not capture changes.",
                  numFinished,
                  io.confluent.connect.oracle.cdc.util.StringUtils.pretty(duration)
              );
              return CompletableFuture.completedFuture(null);
            }
            log.info(
                "Completed snapshots for all assigned tables after {}.",
                io.confluent.connect.oracle.cdc.util.StringUtils.pretty(duration)
            );
          }

          // Only FULL supplemental logging starts the generator; any other level only logs here.
          if (config
              .supplementalLoggingLevel() == OracleCdcSourceConnectorConfig.OracleSupplementalLoggingLevel.FULL) {
            log.info(
                "Proceeding to capture change events for {} since FULL Supplemental Logging "
                    + "mode is set",
                accessible
            );
            changeEventGenerator = new ChangeEventGenerator(
                recordContexts,
                config,
                rpsLoggingBackgroundThread,
                watermark,
                Time.SYSTEM,
                new RedoLogRecordCombiner(),
                metricsRepository.getParserMetrics()
            );
            return engine.submit(
                "Change event generator",
                "changeEvent",
                changeEventGenerator::execute
            );
          } else {
            log.info("Not going to capture change events for {} since MSL Supplemental Logging "
                    + "mode is set", accessible);
            return CompletableFuture.completedFuture(null);
          }
        }).exceptionally(t -> {
          // CompletableFuture usually wraps the failure in a CompletionException, so its cause is
          // stored for poll to rethrow.
          changeEventException.set(t.getCause());
          return CompletableFuture.completedFuture(null);
        });
      } else {
        log.info("\"{}\" is not \"snapshot\"; will not snapshot tables.", "start.from");
        // Even without snapshots, contexts for the planned tables are created so the generator has
        // a context for each table.
        snapshotLogic.createRecordContextsFor(plannedSnapshots);
        if (config
            .supplementalLoggingLevel() == OracleCdcSourceConnectorConfig.OracleSupplementalLoggingLevel.FULL) {
          changeEventGenerator = new ChangeEventGenerator(
              recordContexts,
              config,
              rpsLoggingBackgroundThread,
              watermark,
              Time.SYSTEM,
              new RedoLogRecordCombiner(),
              metricsRepository.getParserMetrics()
          );
          log.info("Submitting change event generator");
          engine.submit("Change event generator", "changeEvent", changeEventGenerator::execute);
        }
      }
    }

    log.info("Completed startup of the '{}' Oracle CDC connector task {}",
        connectorName(), taskId());
  }

  /***
   * Initialise objects to report metrics
   */
  private void setupMetrics() {

    // When metrics collection is disabled, use a no-op repository so callers need no null checks
    if(config.enableMetricsCollection()) {
      log.debug("Registering Metrics for connector : {}, task : {}",
              connectorName(), taskId());
      // The reporter and the repository are both built on this one registry.
      metricRegistry = new MetricRegistry();
      metricsReporter = new MetricsReporter(metricRegistry, connectorName(),
              taskId());
      metricsRepository = new MetricsRepository(
              metricRegistry,
              connectorName(),
              taskId(),
              config.recordBufferMode(),
              // assume that first task is always the leader
              config.taskNumber() == 0
      );
      metricsReporter.start();
    } else {
      metricsRepository = new MetricsRepository();
    }
  }

  /**
   * Returns {@code TableId} objects for all tables that have names longer than
   * {@link Constants#LOGMINER_TABLE_COL_NAMES_MAX_LENGTH} characters.
   */
  private Set<TableId> unsupportedTables() {
    Set<TableId> tablesToExclude = new HashSet<>();
    for (TableId tableId : config.tables().asSet()) {
      // Only the table name length is checked; a name exactly at the limit is kept.
      if (tableId.tableName().length() > Constants.LOGMINER_TABLE_COL_NAMES_MAX_LENGTH) {
        tablesToExclude.add(tableId);
      }
    }
    return tablesToExclude;
  }

  /**
   * Returns an engine job that blocks until every configured table partition of this task has a
   * stored source offset, or until the engine stops, and returns 0 either way; the table set is
   * used only in log messages.
   */
  protected Function<RecordDestination<OracleCdcSourceRecord>, Long> waitForSnapshotsToComplete(
      TableSet tables
  ) {
    return dest -> {
      // With no partition list configured there is nothing to wait for.
      if (!config.partitionsForAssignedTables().isPresent()) {
        log.info(
            "All {} tables assigned to this task have no table partitions, so proceeding"
                + " immediately to capture changes on these tables.",
            tables.size()
        );
        return 0L;
      }

      log.info(
          "Waiting for all snapshots of {} tables assigned to this task.",
          tables.size()
      );

      long start = clock.milliseconds();
      while (engine.isRunning()) {
        // The reader and partition list are fetched on each round so offsets written meanwhile by
        // other tasks are seen.
        OffsetStorageReader offsetStorage = context.offsetStorageReader();
        Collection<TablePartition> allPartitions = config.partitionsForAssignedTables().get();
        // Partitions with no stored offset are those whose snapshot is counted as incomplete.
        Collection<TablePartition> withoutOffsets =

            TablePartitionSourceOffset.tablesPartitionsWithoutOffsets(
                allPartitions,
                offsetStorage,
                new StructConverter(
                    config.defaultTimezone(),
                    config.defaultTimezoneDate()
                )
            );

        if (withoutOffsets.isEmpty()) {
          break;
        }

        long waitInSeconds = 5;
        long waitInMillis = TimeUnit.SECONDS.toMillis(waitInSeconds);
        log.debug(
            "Snapshots of {} table partitions are incomplete. Checking again in {} seconds...",
            withoutOffsets.size(),
            waitInSeconds
        );

        // Sleeps in 1 second steps, not the full 5 seconds, so a stopping engine ends the wait
        // within about a second.
        long waitUntilMillis = clock.milliseconds() + waitInMillis;
        while (engine.isRunning() && clock.milliseconds() < waitUntilMillis) {
          clock.sleep(Duration.ofSeconds(1).toMillis());
        }
      }

      // Reached when the engine stopped before all offsets appeared.
      if (!engine.isRunning()) {
        log.debug("Stopping task and thread waiting for completion of snapshots in all tasks");
      }

      Duration duration = Duration.ofMillis(clock.milliseconds() - start);
      log.info(
          "All snapshots of {} tables assigned to task {} have completed"
              + " in all tasks after waiting {}",
          tables.size(),
          taskId(),
          io.confluent.connect.oracle.cdc.util.StringUtils.pretty(duration)
      );

      return 0L;
    };
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // First check to see if it is time to commit the offsets
    maybeCommitOffsets();

    // A failure from the asynchronous snapshot and generator chain fails the task on its next
    // poll.
    if (changeEventException.get() != null) {
      throw new ConnectException(changeEventException.get());
    }

    // Take the next batch of records from the queue
    List<SourceRecord> results = engine.poll();

    // Remove records and do not send to Kafka if flag enabled
    if (config.shouldSendNoRecordsToKafka()) {
      // The batch has already been taken from the queue, so these records are dropped for good.
      log.debug("Removed {} records from queue but NOT writing them to Kafka", results.size());
      return Collections.emptyList();
    }

    // Remove records if they don't have offsets and do not send to Kafka if flag enabled
    if (results != null
        && config.shouldSendNoSnapshotRecordsWithoutOffsetsToKafka()
        && !results.isEmpty()) {
      // Any record whose source offset is null or empty is dropped; e.g. 100 polled with 60 having
      // offsets returns 60.
      int numGotten = results.size();
      // Only send records which have offsets
      results = results.stream()
          .filter(this::recordsWithOffsets)
          .collect(Collectors.toList());
      log.debug(
          "Removed {} records from queue but writing only {} record(s) with offsets to Kafka",
          numGotten,
          results.size()
      );
    }

    if (results != null && !results.isEmpty()) {
      // Only the last record of the batch is read; the scn entry of its source offset, a String,
      // becomes lastPolledScn for commit.
      SourceRecord lastRecord = results.get(results.size() - 1);

      Map<String, ?> lastOffset = lastRecord.sourceOffset();
      if (lastOffset != null) {
        lastPolledScn = Scn.parseScn((String) lastOffset.get("scn"));
        log.debug("Scn of last polled record: {}", lastPolledScn);
      }
    }

    return results;
  }

  // On the first task, report the SCN of the last polled record as the offset SCN metric.
  @Override
  public void commit() {
    if (taskId() == 0 && lastPolledScn != null) {
      metricsRepository.getStreamingMetrics().setOffsetScn(lastPolledScn.value());
    }
  }

  private boolean recordsWithOffsets(SourceRecord record) {
    // True only for a non-null, non-empty offset map.
    return record.sourceOffset() != null && !record.sourceOffset().isEmpty();
  }

  private OracleCdcRecordContext createNewContext(TableId tableId) {
    // Each new table context gets the charsets detected in start.
    OracleCdcRecordContext context = config.recordContext(tableId);
    context.setNlsCharset(nlsCharsetName);
    context.setNlsNcharCharset(nlsNcharCharsetName);
    return context;
  }

  void maybeCommitOffsets() {
    // Skip the first task unless it is the only one.
    if (taskId == 0 && config.tasksMax() != 1) {
      return;
    }

    // Only commit consumer offsets periodically to avoid too many commit requests
    long now = System.currentTimeMillis();
    // Example: last commit at 10,000 ms and now 35,000 ms gives 25,000 < 30,000, so skip; at
    // 40,000 ms it commits.
    if (now - lastOffsetCommit < OFFSET_COMMITTING_INTERVAL) {
      return;
    }
    try {
      // Commits consumer offsets for the table placement plan from the watermark and record
      // contexts; only success resets the error count and the commit timer.
      TableConsumerOffsets.commit(
          config.tablePlacementPlan(),
          watermark,
          recordContexts,
          config.redoLogTopicName(),
          config.consumerConfigBase()
      );
      errorCount = 0;
      lastOffsetCommit = now;
    } catch (WakeupException ex) {
      // Ignored exceptions expected by KafkaConsumer when waking
    } catch (CommitFailedException | TimeoutException | InterruptException ex) {
      // Retriable failures leave lastOffsetCommit unchanged, so the very next poll tries again.
      errorCount++;
      if (errorCount > MAX_ERRORS) {
        throw new ConnectException("Failed to commit consumer offset after 50 attempts", ex);
      }
      log.warn(
          "Failed to commit consumer offset {} for tables {}. Attempt {} of {}",
          watermark.committableOffsets(), config.tablePlacementPlan(), errorCount, MAX_ERRORS
      );
    } catch (KafkaException ex) {
      // Any other Kafka error fails the task at once.
      throw new ConnectException("Failed to commit consumer offset", ex);
    }
  }

  @Override
  public void commitRecord(SourceRecord record, RecordMetadata metadata)
      throws InterruptedException {
    // Only change-event records advance the watermark; other record types are ignored.
    if (record instanceof OracleChangeEventCdcSourceRecord) {
      OracleChangeEventCdcSourceRecord changeRecord = (OracleChangeEventCdcSourceRecord) record;
      watermark.commit(changeRecord);
    }
  }

  protected int taskId() {
    return taskId;
  }

  protected String connectorName() {
    return connectorName;
  }

  /**
   * Set the settings.
   *
   * @param settings The configuration settings; may not be null
   */
  protected void setConfig(Map<String, ?> settings) {
    config = new OracleCdcSourceTaskConfig(settings);
    // Sets whether sensitive data may be logged before anything else logs values.
    LogUtils.initialize(config.shouldLogSensitiveData());
    taskContext = config.taskContext();
    connectorName = taskContext.connectorName();
    taskId = taskContext.taskId();
  }

  @Override
  public void stop() {
    log.info("Stopping the '{}' Oracle CDC connector task {}", connectorName(), taskId());

    if (changeEventGenerator != null) {
      // The generator is shut down before the queue is stopped.
      changeEventGenerator.shutdown();
    }

    if (engine != null) {
      try {
        // Waits up to 10 seconds for the queue threads; the finally block closes the pool even if
        // stopping throws, and the cleared references make a second stop skip this block.
        engine.stop();
        try {
          engine.awaitTermination(Duration.ofSeconds(10));
        } catch (InterruptedException e) {
          // Clears the interrupt flag and goes on to close the pool.
          Thread.interrupted();
          log.debug("Interrupted while waiting for the task's queue to shut down");
        }
      } finally {
        engine = null;
        if (connectionPool != null) {
          try {
            connectionPool.close();
          } finally {
            connectionPool = null;
            database = null;
          }
        }
      }
    }

    if (rpsLoggingBackgroundThread != null) {
      log.debug("Try shutdown rpsLoggingBackgroundThread gracefully");
      rpsLoggingBackgroundThread.shutdown();
      try {
        // Waits up to 30 seconds; shutdownNow is called only if this wait is interrupted, not on
        // timeout.
        rpsLoggingBackgroundThread
            .awaitTermination(OFFSET_COMMITTING_INTERVAL, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        log.debug("Cannot shutdown rpsLoggingBackgroundThread gracefully; try shutdown forcefully");
        rpsLoggingBackgroundThread.shutdownNow();
      } finally {
        rpsLoggingBackgroundThread = null;
      }
    }

    // Shutdown the metrics reporter
    if(config.enableMetricsCollection()) {
      // The reporter exists only when metrics collection is enabled.
      metricsReporter.close();
    }

    log.info("Stopped the '{}' Oracle CDC connector task {}", connectorName(), taskId());
  }

  /**
   * Maps startFrom to a starting SCN and wraps it in an offset with an empty table placement plan;
   * any failure becomes a ConnectException.
   */
  private RedoLogSourceOffset getInitialOffset() {
    StartFrom startFrom = config.startFrom();
    try {
      // Snapshot start with a nonzero delay begins at the SCN for now minus the delay; e.g. a 5
      // minute delay starts mining 5 minutes back.
      if ( startFrom.isSnapshot() && !config.redoLogInitialDelayIntervalMillis().isZero() ) {
        Duration snapshotDelayInterval = config.redoLogInitialDelayIntervalMillis();

        // The current instant, truncated to milliseconds and taken as local time in the JVM
        // default zone, is what getScnFromTimestamp receives.
        LocalDateTime ts = Instant.now().truncatedTo(ChronoUnit.MILLIS)
            .atZone(ZoneId.systemDefault())
            .toLocalDateTime();

        return RedoLogSourceOffsets.create(
            config.redoLogOffsetKey(),
            database.getScnFromTimestamp(ts.minus(snapshotDelayInterval)),
            TablePlacementPlan.builder().build()
        );
      } else if ( startFrom.isSnapshot() || startFrom.isCurrent() ) {
        // Snapshot without delay and current start both use the database's current SCN.
        return RedoLogSourceOffsets.create(
            config.redoLogOffsetKey(),
            database.getCurrentScn(),
            TablePlacementPlan.builder().build()
        );
      } else if ( startFrom.isScn() ) {
        // An explicit SCN is used as given.
        return RedoLogSourceOffsets.create(
            config.redoLogOffsetKey(),
            startFrom.scn().get(),
            TablePlacementPlan.builder().build()
        );
      } else {
        // Remaining case: a configured timestamp, converted to an SCN by the database.
        return RedoLogSourceOffsets.create(
            config.redoLogOffsetKey(),
            database.getScnFromTimestamp(startFrom.timestamp().get()),
            TablePlacementPlan.builder().build()
        );
      }
    } catch (Exception e) {
      throw new ConnectException("Cannot acquire initial redo log record offset!", e);
    }
  }

}
