/*
 * Streams every row of one Oracle table or table partition, read as of a fixed SCN, into a
 * RecordDestination as snapshot records. generateSnapshot runs doGenerateSnapshot inside
 * database.retry, which supplies the Connection. doGenerateSnapshot sets session parameters,
 * enters a PDB context and probes for rows with a one-row query. It then either sends a single
 * offset-only record for an empty source or converts each result row through a
 * SnapshotRecordConverter, stamping the last row's records with an offset that carries the final
 * row count. Every send goes through deliveryToDestinationFails; the completion callback gets the
 * count and elapsed time only when the method is not stopped by a failed delivery.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.DatabaseUtils;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.database.TableSchemaSnapshot;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.offsets.TablePartitionSourceOffset;
import io.confluent.connect.oracle.cdc.offsets.TableSourceOffset;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecordConverters;
import io.confluent.connect.oracle.cdc.template.OracleCdcRecordContext;
import io.confluent.connect.oracle.cdc.util.IdFormatter;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StringUtils;
import io.confluent.connect.utils.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the contents of a snapshot by querying the database and generating
 * {@link OracleCdcSourceRecord}s.
 */
public class OracleSnapshotGenerator {

  private static final Logger log =
      LoggerFactory.getLogger(OracleSnapshotGenerator.class);

  /**
   * Interval for the debug progress line: with debug enabled, a line is logged when rowCount
   * reaches 100000, 200000 and so on.
   */
  private static final int DEBUG_LOG_QUERY_ROW_MODULUS = 100_000;

  private final OracleCdcSourceTaskConfig config;
  private final String catalog;
  private final OracleDatabase database;
  private final SnapshotDefinition snapshotDefinition;
  private final TableSchemaSnapshot tableSchemaSnapshot;
  private final OracleCdcRecordContext context;
  private final Map<String, String> additionalFieldConfigs;
  private final Map<String, String> additionalHeadersConfigs;
  private final Map<String, String> outputOpTypeValueConfigs;
  /**
   * Rows the JDBC driver fetches per round trip for the snapshot query; it is not applied to the
   * emptiness probe.
   */
  private final int fetchSize;

  private final Time clock;
  private final SnapshotCompletion uponCompletion;

  /**
   * Kafka topic for converted rows; the empty-snapshot record uses
   * config.emptySnapshotOffsetTopicName() instead.
   */
  private final String topic;
  private final OracleCdcSourceConnectorConfig.NumericMapping numericMapping;
  private final int defaultScale;
  private final String tableName;
  private final OracleCdcSourceConnectorConfig.DateMapping dateMapping;


  /**
   * Constructor.
   *
   * @param config the OracleCdcSourceTaskConfig
   * @param database the OracleDatabase
   * @param definition the SnapshotDefinition
   * @param context the source record context
   * @param uponCompletion the callback to run once the snapshot
   *                       has been completed
   * @param clock the wall-clock instance used to determine elapsed time
   */
  public OracleSnapshotGenerator(
      OracleCdcSourceTaskConfig config,
      OracleDatabase database,
      SnapshotDefinition definition,
      OracleCdcRecordContext context,
      SnapshotCompletion uponCompletion,
      Time clock
  ) {
    // The topic comes from the configured topic name template, with its placeholders filled from
    // the record context and the result passed through sanitizeTopicName.
    this(
        config,
        database,
        definition,
        context,
        uponCompletion,
        clock,
        StringUtils.sanitizeTopicName(config.topicNameTemplate().get().replaceAllToString(context))
    );
  }

  /**
   * Constructor with explicit {@code topic}.
   *
   * @param config the OracleCdcSourceTaskConfig
   * @param database the OracleDatabase
   * @param definition the SnapshotDefinition
   * @param context the source record context
   * @param uponCompletion the callback to run once the snapshot
   *                       has been completed
   * @param clock the wall-clock instance used to determine elapsed time
   * @param topic The topic for the Kafka records
   */
  public OracleSnapshotGenerator(
      OracleCdcSourceTaskConfig config,
      OracleDatabase database,
      SnapshotDefinition definition,
      OracleCdcRecordContext context,
      SnapshotCompletion uponCompletion,
      Time clock,
      String topic
  ) {
    this.config = config;
    this.clock = Objects.requireNonNull(clock);
    this.catalog = Objects.requireNonNull(config.sid());
    this.database = Objects.requireNonNull(database);
    this.snapshotDefinition = Objects.requireNonNull(definition);
    this.tableSchemaSnapshot = Objects.requireNonNull(snapshotDefinition.schemaSnapshot());
    this.context = Objects.requireNonNull(context);
    this.additionalFieldConfigs = Objects.requireNonNull(config.changeRecordAdditionalFieldConfigs());
    this.additionalHeadersConfigs = Objects.requireNonNull(config.changeRecordAdditionalHeadersConfigs());
    this.outputOpTypeValueConfigs = Objects.requireNonNull(config.outputOpTypeValueConfigs());
    this.topic = Objects.requireNonNull(topic);
    this.numericMapping = Objects.requireNonNull(config.numericMapping());
    this.dateMapping = Objects.requireNonNull(config.dateMapping());
    this.defaultScale = config.numericDefaultScale();
    this.fetchSize = config.snapshotFetchSize();

    // A partition is shown by its simple name, while a whole table is shown as its simple name
    // wrapped in single quotes; this text is used in the emptiness debug log and returned by
    // tableName().
    this.tableName = snapshotDefinition.hasPartition()
        ? snapshotDefinition.tablePartition().toString(IdFormatter.SIMPLE)
        : "'" + snapshotDefinition.tableId().toString(IdFormatter.SIMPLE) + "'";

    // A null callback becomes a no-op lambda, so doGenerateSnapshot can call
    // uponCompletion.complete without a null check.
    this.uponCompletion = uponCompletion != null
                          ? uponCompletion
                          : (definition1, rowCount, elapsed) -> { };
  }

  /**
   * Generates a snapshot of a table or table partition.
   *
   * @param destination the RecordDestination
   * @return the row count from the generated snapshot
   */
  public long generateSnapshot(
      RecordDestination<OracleCdcSourceRecord> destination
  ) {
    Objects.requireNonNull(destination);
    // The snapshot work runs as a lambda inside database.retry, labelled for that call, and the
    // row count returned by doGenerateSnapshot becomes the result.
    return database.retry(
        "reading redo log from",
        connection -> doGenerateSnapshot(connection, destination)
    );
  }

  /**
   * Returns true when the probe query yields no row; because the probe stops after one row via
   * ROWNUM = 1, its cost does not grow with the table size.
   */
  private boolean isEmptyTableOrPartitionEmpty(
      Connection connection, TableId tableId, Scn scn
  ) throws SQLException {
    final String query = emptyTableOrPartitionExpression(scn);
    log.debug("Executing query '{}' to check if there are any rows in {}", query, tableName);
    try (
        final Statement stmt = connection.createStatement();
        final ResultSet resultSet = LogUtils.executeQuery(stmt, query)
    ) {
      return !resultSet.next();
    }
  }

  private long doGenerateSnapshot(
      Connection connection,
      RecordDestination<OracleCdcSourceRecord> destination
  ) throws SQLException {
    log.debug("Beginning snapshot of {}", snapshotDefinition);
    // Session parameters are applied to this connection before any query runs on it.
    database.setSessionParameters(connection);

    // The PDB context stays open until the callback and the return, so the probe, the full query
    // and the callback all run inside it.
    try (OracleDatabase.PdbContext ignored =
             database.pdbContext(connection, tableSchemaSnapshot.tableId())
    ) {
      // This is the wait for one send attempt; deliveryToDestinationFails repeats attempts, so it
      // does not cap the total time spent on a record.
      final Duration timeout = Duration.ofSeconds(90);
      long rowCount = 0L;
      final long started = clock.milliseconds();

      // The probe reads as of the schema snapshot's SCN, while queryExpression reads as of
      // snapshotDefinition.snapshotScn().
      boolean isEmpty =
          isEmptyTableOrPartitionEmpty(
              connection, tableSchemaSnapshot.tableId(),
              tableSchemaSnapshot.scn()
          );

      log.info("Reading from {}", snapshotDefinition);
      final TableId tableId = tableSchemaSnapshot.tableId();
      final Map<String, String> sourcePartition;
      // The source partition is keyed by the table alone or by table plus partition name, so each
      // partition of one table keeps its own offset.
      if (snapshotDefinition.hasPartition()) {
        final String partitionName = snapshotDefinition.tablePartition().name();
        sourcePartition = TablePartitionSourceOffset.sourcePartitionFor(tableId, partitionName);
      } else {
        sourcePartition = TableSourceOffset.sourcePartitionFor(tableId);
      }

      // If the source is empty but the flag is off, control falls into the else branch. The full
      // query then returns no row, so rowCount stays 0 and the callback still runs.
      if (isEmpty && config.shouldPublishOffsetForEmptySnapshot()) {

        log.trace("Table or partition is empty, publishing empty snapshot offset");

        // Offset for the empty case: scn and cscn both hold the schema snapshot SCN, rps is -1 and
        // rows is 0.
        final Map<String, String> lastRecordSourceOffset = ImmutableMap.<String, String>builder()
            .put("scn", tableSchemaSnapshot.scn().toString())
            .put("cscn", tableSchemaSnapshot.scn().toString())
            .put("rps", "-1")
            .put("rows", "0")
            .put("def", tableSchemaSnapshot.toDescription())
            .build();
        // Apart from the source partition, offset and topic, every field is null, so this record
        // carries only the offset.
        final OracleCdcSourceRecord record = new OracleCdcSourceRecord(
            sourcePartition,
            lastRecordSourceOffset,
            config.emptySnapshotOffsetTopicName(),
            null,
            null,
            null,
            null,
            null,
            null,
            null
        );
        // A failed send returns 0 at once and skips the completion callback.
        if (deliveryToDestinationFails(record, timeout, destination)) {
          log.trace("Unable to add empty record to destination, exiting doGenerateSnapshot");
          return rowCount;
        }
      } else {
        try (Statement query = connection.createStatement()) {
          query.setFetchSize(fetchSize);
          final String sql = queryExpression();
          try (
              ResultSet resultSet = LogUtils.executeQuery(query, sql)
          ) {
            final OracleCdcSourceRecordConverters.SnapshotRecordConverter recordConverter =
                new OracleCdcSourceRecordConverters.SnapshotRecordConverter(
                config,
                new DatabaseUtils(
                    this.database.sid(),
                    numericMapping,
                    config.defaultTimezone(),
                    config.defaultTimezoneDate(),
                    dateMapping,
                    defaultScale
                ),
                sourcePartition,
                tableSchemaSnapshot,
                context,
                additionalFieldConfigs,
                additionalHeadersConfigs,
                outputOpTypeValueConfigs,
                topic
            );
            // The converter is opened on the result set before any row is read from it.
            recordConverter.open(resultSet);

            // The debug-level check is made once rather than once per row.
            final boolean logPeriodic = log.isDebugEnabled();

            // The loop reads one row ahead, so it knows whether the current row is the last before
            // sending that row's records. If destination.isRunning() turns false, the loop ends
            // and the completion callback still runs with the rows sent so far.
            boolean hasNext = resultSet.next();
            while (destination.isRunning() && hasNext) {

              // One row can yield several records, and all of them are sent before the row is
              // counted.
              List<OracleCdcSourceRecord> records = recordConverter.readCurrentRow(
                  resultSet
              );
              hasNext = resultSet.next();

              // replace last sourceOffset with one that includes row count
              if (!hasNext) {
                // rowCount counts only rows already sent, so the last row adds one. For example,
                // when the third row is the last, rowCount is 2 and rows is "3". Only the last
                // row's offsets change; earlier rows keep the offsets the converter built.
                final Map<String, String> lastRecordSourceOffset = ImmutableMap.<String, String>builder()
                    .put("scn", tableSchemaSnapshot.scn().toString())
                    .put("cscn", tableSchemaSnapshot.scn().toString())
                    .put("rps", "-1")
                    .put("rows", String.valueOf(rowCount + 1))
                    .put("def", tableSchemaSnapshot.toDescription())
                    .build();
                // Each record is rebuilt with every field unchanged except the source offset,
                // which is replaced as a whole.
                final List<OracleCdcSourceRecord> recordsWithLastOffsetSet = new ArrayList<>();
                for (OracleCdcSourceRecord record : records) {
                  recordsWithLastOffsetSet.add(new OracleCdcSourceRecord(
                      record.sourcePartition(),
                      lastRecordSourceOffset,
                      record.topic(),
                      record.kafkaPartition(),
                      record.keySchema(),
                      record.key(),
                      record.valueSchema(),
                      record.value(),
                      record.timestamp(),
                      record.headers()
                  ));
                }
                records = recordsWithLastOffsetSet;
              }

              // Records go out in order. If one fails, the method returns without counting this
              // row and without running the callback, even if some of the row's records were
              // already delivered.
              for (final OracleCdcSourceRecord record : records) {
                if (deliveryToDestinationFails(record, timeout, destination)) {
                  log.trace("Unable to add record to destination, exiting doGenerateSnapshot");
                  return rowCount;
                }
              }

              // Record was sent successfully
              rowCount++;
              log.trace("Sent record for row {} to record queue", rowCount);

              if (logPeriodic && rowCount % DEBUG_LOG_QUERY_ROW_MODULUS == 0) {
                log.debug("Completed {} records from {} snapshot", rowCount, snapshotDefinition);
              }
            }
          }
        }
      }
      // Elapsed time runs from before the emptiness probe, so it includes the probe, the query and
      // all delivery waits.
      final Duration elapsed = Duration.ofMillis(clock.milliseconds() - started);
      log.info(
          "Completed snapshot of {} rows from {} in {}",
          rowCount,
          snapshotDefinition,
          StringUtils.pretty(elapsed)
      );
      // The callback runs only on paths that get here; the early returns after a failed delivery
      // bypass it.
      uponCompletion.complete(snapshotDefinition, rowCount, elapsed);
      return rowCount;
    }
  }

  /**
   * @param record SourceRecord to be delivered
   * @param timeout Amount of time to retry delivery
   * @param destination Destination of record
   * @return boolean indicating if retry loop was interrupted, or destination is closed
   */
  protected boolean deliveryToDestinationFails(
      OracleCdcSourceRecord record,
      Duration timeout,
      RecordDestination<OracleCdcSourceRecord> destination
  ) {
    try {
      // send returns false when the timeout passes, and the loop then tries again with no overall
      // limit. Only acceptance, a closed destination or an interrupt ends the loop.
      while (!destination.send(record, timeout)) {
        log.trace(
            "Unable to add record to destination within {} ms; retrying",
            timeout.toMillis()
        );
      }
      return false;
    } catch (RecordDestination.DestinationClosedException e) {
      log.trace(
          "Stopping after being interrupted while waiting to add"
          + " record to destination within {} ms", timeout.toMillis(), e);
      return true;
    } catch (InterruptedException e) {
      // Don't have to handle interruption, so just clear it and stop
      Thread.interrupted();
      // The interrupt is logged with the same message as a closed destination and also counts as a
      // failure.
      log.trace(
          "Stopping after being interrupted while waiting to add"
          + " record to destination within {} ms", timeout.toMillis(), e);
      return true;
    }
  }

  /**
   * Builds the emptiness probe as a flashback query as of the given SCN, limited to one row. The
   * table name uses the QUOTED formatter, while a partition name is inserted as returned by
   * name().
   */
  protected String emptyTableOrPartitionExpression(Scn scn) {
    final String fqn = snapshotDefinition.tableId().fullyQualifiedName(IdFormatter.QUOTED);
    final long scnValue = scn.value();

    if (snapshotDefinition.hasPartition()) {
      final String pname = snapshotDefinition.tablePartition().name();
      return String.format("SELECT 1 FROM %s PARTITION (%s) AS OF SCN %d WHERE ROWNUM = 1", fqn, pname, scnValue);
    }

    return String.format("SELECT 1 FROM %s AS OF SCN %d WHERE ROWNUM = 1", fqn, scnValue);
  }

  /**
   * Builds the full read at snapshotScn, so all returned rows reflect a single SCN even when the
   * table changes while it is read. A partition adds a PARTITION clause naming it.
   */
  protected String queryExpression() {
    final String fqn = snapshotDefinition.tableId().fullyQualifiedName(IdFormatter.QUOTED);
    final long scnValue = snapshotDefinition.snapshotScn().value();

    if (snapshotDefinition.hasPartition()) {
      final String pname = snapshotDefinition.tablePartition().name();
      return String.format("SELECT * FROM %s PARTITION (%s) AS OF SCN %d", fqn, pname, scnValue);
    }

    return String.format("SELECT * FROM %s AS OF SCN %d", fqn, scnValue);
  }

  /**
   * Returns the display name built in the constructor, not a SQL identifier.
   */
  protected String tableName() {
    return tableName;
  }

  /**
   * Simple callback to run once the snapshot has been completed.
   */
  @FunctionalInterface
  public interface SnapshotCompletion {

    /**
     * Perform any necessary work when the connector's snapshot has been completed.
     *
     * @param snapshotDefinition the definition of the snapshot; never null
     * @param rowCount the row count of the produced snapshot.
     * @param elapsed the duration of the execution of the snapshot
     */
    void complete(
        SnapshotDefinition snapshotDefinition,
        long rowCount,
        Duration elapsed
    );
  }
}
