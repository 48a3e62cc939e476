/*
 * Reads redo rows through a mining strategy chosen once at construction: readRedoLogs loops,
 * handing each retried connection to the strategy, which calls back into isRelevant for every row
 * and into offset, fetchSize, endScnFrom, endMiningSession, dropTransaction and
 * pruneTransactionsCache. isRelevant filters rows by op code, INFO text, table and transaction id,
 * and also updates lag metrics, the latest seen database timestamp and the set of active
 * transaction ids. The V2 mode, set from config.useTransactionBeginForMiningSession(), also
 * accepts start records, commit/rollback of tracked transactions and some internal records. In
 * that mode, processed and dropped transaction caches reject rows of finished or discarded
 * transactions until they are pruned.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.heartbeat.HeartbeatManager;
import io.confluent.connect.oracle.cdc.mining.DictionaryMismatchException;
import io.confluent.connect.oracle.cdc.mining.MiningStrategy;
import io.confluent.connect.oracle.cdc.mining.WithContinuousMining;
import io.confluent.connect.oracle.cdc.mining.WithoutContinuousMining;
import io.confluent.connect.oracle.cdc.mining.WithoutContinuousMiningV2;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffset;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecordConverters;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.transaction.DroppedTransactionsCache;
import io.confluent.connect.oracle.cdc.transaction.InFlightTransactionManager;
import io.confluent.connect.oracle.cdc.transaction.ProcessedTransactionsCache;
import io.confluent.connect.oracle.cdc.transaction.TransactionMetadata;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads redo log records from Oracle via a connection.
 */
public class OracleRedoLogReader {
  private static final Logger log = LoggerFactory.getLogger(
      OracleRedoLogReader.class
  );

  private final OracleDatabase database;
  private final String redoLogTopic;
  /**
   * The Optional itself must be non-null; requireNonNull does not require it to hold a topic.
   */
  private final Optional<String> corruptionTopic;
  private final Duration redoLogPollInterval;
  private final InFlightTransactionManager inFlightTransactionManager;
  /**
   * Replaced through offset(RedoLogSourceOffset), and read by endMiningSession,
   * miningEncompassesStartOpcodeOfTransaction and provideConverter.
   */
  private RedoLogSourceOffset offset;
  /**
   * Matched against TableId values built in isRelevant from the SID or PDB name, the segment owner
   * and the table name.
   */
  private final Set<TableId> relevantTables;
  /**
   * Width of an SCN window; endScnFrom adds it to a start SCN.
   */
  private int fetchSize;
  private final MiningStrategy strategy;
  private final TimeZone defaultTimezone;
  private final StreamingMetrics streamingMetrics;
  private final long logMiningEndScnDeviation;
  /**
   * Consulted only in V2 mode by isRelevant, and emptied up to an SCN by pruneTransactionsCache.
   */
  final ProcessedTransactionsCache processedTransactionsCache;
  final DroppedTransactionsCache droppedTransactionsCache;
  /**
   * Running maximum of row timestamps in epoch millis; starts at 0 and is only raised by
   * setLatestSeenDbTimestamp.
   */
  private long latestSeenDbTimestamp = 0;

  /**
   * Transaction ids that touched a relevant table or, in V2 mode, whose start record was seen;
   * entries leave on commit/rollback or dropTransaction.
   */
  Set<OracleTransactionId> activeTransactionIds;
  boolean v2WithoutContinuousMiningEnabled;

  /**
   * Creates a redo log reader.
   */
  public OracleRedoLogReader(
      OracleDatabase database,
      RedoLogSourceOffset startingOffset,
      OracleCdcSourceTaskConfig config,
      String logMinerPollSql,
      InFlightTransactionManager inFlightTransactionManager,
      HeartbeatManager heartbeatManager,
      StreamingMetrics streamingMetrics) {
    this.database = Objects.requireNonNull(database);
    this.streamingMetrics = Objects.requireNonNull(streamingMetrics);
    offset = Objects.requireNonNull(startingOffset);
    redoLogTopic = Objects.requireNonNull(config.redoLogTopicName());
    corruptionTopic = Objects.requireNonNull(config.corruptionTopicName());
    relevantTables = config.tables().asSet();
    // The fetch size depends on whether continuous mining is available.
    fetchSize = config.redoLogFetchSize(database.isContinuousMiningAvailable());
    // Uses a different deviation when the database reports more than one instance.
    logMiningEndScnDeviation = config.logMiningEndScnDeviation(
        database.getNumDatabaseInstances() > 1);
    v2WithoutContinuousMiningEnabled = config.useTransactionBeginForMiningSession();
    // Continuous mining takes precedence, so the V2 flag only selects a strategy when it is
    // unavailable; the flag itself keeps its configured value and still switches isRelevant's V2
    // branches.
    this.strategy = database.isContinuousMiningAvailable()
        ? new WithContinuousMining(
            logMinerPollSql,
            config,
            heartbeatManager,
            streamingMetrics)
        : v2WithoutContinuousMiningEnabled
            ? new WithoutContinuousMiningV2(logMinerPollSql, config, heartbeatManager,              streamingMetrics)
            : new WithoutContinuousMining(
            logMinerPollSql,
            config,
            heartbeatManager,
            streamingMetrics);
    this.redoLogPollInterval = config.redoLogPollInterval();
    this.defaultTimezone = config.defaultTimezone();
    this.activeTransactionIds = new HashSet<>();
    this.inFlightTransactionManager = inFlightTransactionManager;
    this.processedTransactionsCache = new ProcessedTransactionsCache();
    this.droppedTransactionsCache = new DroppedTransactionsCache();
  }

  /**
   * Reads redo logs, never returning from this routine until the destination stops running.
   * Will reattempt automatically on retriable exceptions, but will ultimately throw a
   * ConnectException if processing fails while the destination is still running.
   *
   * @param destination the destination to deliver redo log records to
   * @return the number of records read
   */
  public long readRedoLogs(
      RecordDestination<OracleCdcSourceRecord> destination
  ) {
    log.debug("Read redo logs with retries");

    Objects.requireNonNull(destination);
    final AtomicLong totalCount = new AtomicLong();
    // Each pass mines through database.retry and adds the strategy's record count; the loop stops
    // once the destination reports it is no longer running.
    while (destination.isRunning()) {
      try {
        final long recordCount = database.retry(
            "read redo log from",
            connection -> strategy.mineRedoLogs(connection, this, destination)
        );
        totalCount.addAndGet(recordCount);
        // Pause only without continuous mining, so polls are paced by redoLogPollInterval; with
        // continuous mining the strategy is called again at once.
        if (!database.isContinuousMiningAvailable()) {
          Thread.sleep(redoLogPollInterval.toMillis());
        }
      } catch (final ConnectException | InterruptedException e) {
        if (destination.isRunning()) {
          throw new ConnectException(e);
        } else {
          break;
        }
      }
    }

    return totalCount.get();
  }

  /**
   * Starts true; the first SQLException reading SRC_CON_NAME clears it for good, so later rows
   * skip that column and keep the root container name.
   */
  private boolean databaseSupportsPdb = true;

  /**
   * Determines if a record read from a redo log result set is relevant or not.
   *
   * @param rs the result set the record was read from
   * @return true if the record is relevant, false otherwise
   * @throws SQLException if there's an error reading from the redo log result set
   */
  public boolean isRelevant(ResultSet rs) throws SQLException {
    // With the root container name, the TableId below uses the database SID as its catalog.
    String conName = "CDB$ROOT";
    try {
      if (databaseSupportsPdb) {
        conName = rs.getString("SRC_CON_NAME");
      }
    } catch (SQLException e) {
      log.trace("Running against database that does not support PDB", e);
      databaseSupportsPdb = false;
    }

    // Read with a UTC calendar so the JVM's default zone does not shift the value.
    Instant opTimestamp = rs.getTimestamp(
        "TIMESTAMP",
        Calendar.getInstance(
            TimeZone.getTimeZone("UTC")
        )
    ).toInstant();

    // Adds the measured clock difference and subtracts the server zone offset; e.g. a raw
    // 12:00:00.000, a 500 ms difference and a +02:00 offset give 10:00:00.500, so at 10:00:02.000
    // the lag is 1500 ms.
    Instant adjustedOpTimestamp =
        opTimestamp.plusMillis(streamingMetrics.getTimeDifference())
            .minusSeconds(streamingMetrics.getDbServerZoneOffset().getTotalSeconds());

    long lagFromSource = Instant.now().toEpochMilli() - adjustedOpTimestamp.toEpochMilli();

    streamingMetrics.setStreamingLagFromSourceInMilliseconds(lagFromSource);
    // The raw, unadjusted timestamp feeds both the metric and the running maximum.
    streamingMetrics.setLatestSeenDbTimestamp(opTimestamp.toEpochMilli());
    setLatestSeenDbTimestamp(opTimestamp.toEpochMilli());

    String tableName = rs.getString("TABLE_NAME");
    String tableOwner = rs.getString("SEG_OWNER");
    long relFileNum = rs.getLong("REL_FILE#");
    short opCode = rs.getShort("OPERATION_CODE");
    String operation = rs.getString("OPERATION");
    String info = rs.getString("INFO");
    OracleTransactionId xid = OracleTransactionId.fromResultSet(rs);

    // Rows with unsupported column types are rejected before any transaction bookkeeping.
    if (opCode == RedoLogRecordSchema.UNSUPPORTED_OP_CODE) {
      log.trace("Skipping result containing unsupported column type for table={}, tableOwner={}",
          tableName,
          tableOwner
      );
      return false;
    }

    if ("Internal DML".equalsIgnoreCase(info)) {
      log.trace("Skipping internal DML operation for table {}, tableOwner {}",
          tableName,
          tableOwner
      );
      return false;
    }

    // Checked before the V2 caches, so a dictionary mismatch throws even for rows of transactions
    // already processed or dropped.
    if ("Dictionary Mismatch".equalsIgnoreCase(info)) {
      String msg = String.format(
          "Encountered message with mismatched dictionary table %s, tableOwner %s",
          tableName,
          tableOwner
      );
      log.warn(msg);
      throw new DictionaryMismatchException(msg);
    }

    long scn = rs.getLong("SCN");

    // In V2 mode a row matching the processed or dropped cache is rejected before any start,
    // commit or DML handling.
    if (v2WithoutContinuousMiningEnabled) {
      if (processedTransactionsCache.contains(xid, new Scn(scn))) {
        log.trace(
            "Not processing record with opcode:{} of an already committed/rolled back transaction: {}, scn: {}",
            opCode, xid, scn);
        return false;
      }
      if (droppedTransactionsCache.contains(xid, new Scn(scn))) {
        // A commit or rollback of a dropped transaction still in flight records its completion SCN
        // in the dropped cache, yet the row itself is still rejected.
        if (droppedTransactionsCache.isInFlightTransaction(xid, new Scn(scn)) &&
            commitOrRevert(opCode)) {
          log.trace("Updating the commit or rollback scn of dropped transaction. ");
          droppedTransactionsCache.markTransactionCompleted(xid, new Scn(scn));
        }
        log.trace(
            "Not processing record with opcode:{} of a discarded transaction: {}, scn: {}",
            opCode, xid, scn);
        return false;
      }
    }

    // Start rows are handled before isNotRelevant because their transaction id is not yet active.
    if (opCode == RedoLogRecordSchema.START_OP_CODE) {
      return handleStart(xid, scn);
    }

    // Only V2 mode filters here: non-DDL rows whose transaction id is not active are rejected.
    if (isNotRelevant(opCode, xid)) {
      log.trace(
          "Skipping record. opcode: {}, scn: {}, xid: {}",
          opCode, scn, xid);
      return false;
    }

    if (commitOrRevert(opCode)) {
      return handleCommitOrRevert(new Scn(scn), xid);
    }

    // Internal rows pass only in V2 mode with a non-zero REL_FILE#.
    if (opCode == RedoLogRecordSchema.INTERNAL_OP_CODE) {
      boolean res = handleInternalRecord(relFileNum);
      if (res) {
        log.trace("Processing relevant internal record at scn {} for transaction {}",
            scn,
            xid
        );
      }
      return res;
    }

    if (tableOwner != null && tableName != null) {
      // This part activates for DML records pertinent to a given table
      TableId tableId;
      // In the root container the catalog is the SID; otherwise the PDB name becomes the catalog.
      if ("CDB$ROOT".equalsIgnoreCase(conName)) {
        // Database username should be same as database schema name
        tableId = new TableId(database.sid(), tableOwner, tableName);
      } else {
        // Use the PDB name as the catalog name and database username as the schema name
        tableId = new TableId(conName, tableOwner, tableName);
      }
      boolean relevant = relevantTables.contains(tableId);

      // Track the XID of transactions touching relevant tables
      if (relevant) {
        // add returns false when the id was already tracked, which only suppresses the trace
        // below.
        boolean tracked = activeTransactionIds.add(xid);
        if (v2WithoutContinuousMiningEnabled) {
          // V2 mode also registers the transaction with the in-flight manager as relevant, and the
          // trace reads the oldest open relevant SCN.
          boolean relevantTxnTracked = inFlightTransactionManager.trackRelevantTransaction(xid);
          if (relevantTxnTracked) {
            log.trace("Tracked relevant transaction {}. Oldest open relevant transaction: {}", xid,
                inFlightTransactionManager.getMinInFlightRelevantScn().get());
          }
        } else if (tracked) {
          log.trace("Tracking transaction {} at SCN: {}", xid, scn);
        }
      }

      if (log.isTraceEnabled()) {
        if (relevant) {
          log.trace("Processing relevant result for table {} at scn {} for Transaction: {}",
              tableId,
              scn,
              xid
          );
        } else {
          log.trace("Skipping irrelevant result for table {} at scn {} for Transaction: {}",
              tableId,
              scn,
              xid
          );
        }
      }
      return relevant;
    } else {
      // Records without a table owner or table name
      String sqlRedo = rs.getString("SQL_REDO");
      int status = rs.getInt("STATUS");
      int csf = rs.getInt("CSF");
      log.trace(
          "Skipping irrelevant result with tableName={}, tableOwner={}, status={}, operationCode={}, operation={}, info={}, scn={}, xid={}, sqlRedo={}, csf={}",
          tableName,
          tableOwner,
          status,
          opCode,
          operation,
          info,
          scn,
          xid,
          sqlRedo,
          csf
      );
      return false;
    }
  }

  /**
   * Lower or equal values are ignored, so rows arriving out of order never move the timestamp
   * back.
   */
  public void setLatestSeenDbTimestamp(long latestSeenDbTimestamp) {
    if (latestSeenDbTimestamp > this.latestSeenDbTimestamp) {
      this.latestSeenDbTimestamp = latestSeenDbTimestamp;
    }
  }

  public long getLatestSeenDbTimestamp() {
    return latestSeenDbTimestamp;
  }

  private boolean handleInternalRecord(long relFileNum) {
    // Internal operations have REL_FILE# 0 and are skipped; a non-zero REL_FILE# marks a
    // record that is processed in V2 mode.
    if (v2WithoutContinuousMiningEnabled && relFileNum != 0L) {
      return true;
    }
    return false;
  }

  /**
   * True when the current offset SCN is at or before the transaction's start SCN, i.e. this
   * session's window includes its start record.
   */
  private boolean miningEncompassesStartOpcodeOfTransaction(OracleTransactionId txn) {
    return offset().scn().isSameOrBefore(
        inFlightTransactionManager.getStartScnOfTransaction(txn));
  }

  /**
   * In V2 mode a start row makes its id active even before it touches a relevant table, so its
   * later rows pass isNotRelevant; otherwise start rows are rejected.
   */
  private boolean handleStart(OracleTransactionId xid, long startScn) {
    if (v2WithoutContinuousMiningEnabled) {
      log.trace("Encountered start record for transaction {} having start scn {}", xid, startScn);
      activeTransactionIds.add(xid);
      return true;
    }
    return false;
  }

  /**
   * Returns true only in V2 mode, for non-DDL rows of transaction ids not in activeTransactionIds.
   */
  private boolean isNotRelevant(short opCode, OracleTransactionId xid) {
    if (v2WithoutContinuousMiningEnabled) {
      if (ddlEvent(opCode)) {
        // Ignore the xid check for DDL op that may be associated with different xid than the
        // transaction
        // to which it belongs. So we always process DDLs pertaining to relevant tables. We rely on
        // table filter and SEG_OWNER check to make sure which DDLs get processed.
        return false;
      }
      return !activeTransactionIds.contains(xid);
    }
    return false;
  }

  /**
   * In V2 mode every commit/rollback reaching here is relevant, since isNotRelevant already
   * rejected untracked ids; without V2 it is relevant only if the id was tracked.
   */
  private boolean handleCommitOrRevert(Scn commitOrRollbackScn, OracleTransactionId xid) {
    if (v2WithoutContinuousMiningEnabled) {
      // Add to cache only when encountering a commit/rollback for an active transaction being tracked.
      // This helps in not adding transactions due to internal DMLs (or unrelated DMLs such as
      // select for update by some external process)
      processedTransactionsCache.add(xid, commitOrRollbackScn);
      streamingMetrics.setCountProcessedTransactionsInCache(processedTransactionsCache.count());
      activeTransactionIds.remove(xid);
      log.trace("Encountered commit/rollback record with XID {} for an active transaction being tracked", xid);
      return true;
    }
    boolean removed = activeTransactionIds.remove(xid);
    if (removed) {
      log.trace("Encountered commit/rollback record with XID {}", xid);
    }
    return removed;
  }

  private boolean commitOrRevert(short opCode) {
    return opCode == RedoLogRecordSchema.COMMIT_OP_CODE
        || opCode == RedoLogRecordSchema.ROLLBACK_OP_CODE;
  }

  private boolean ddlEvent(short opCode) {
    return opCode == RedoLogRecordSchema.DDL_OP_CODE;
  }

  public OracleDatabase database() {
    return database;
  }

  public RedoLogSourceOffset offset() {
    return offset;
  }

  /**
   * Replaces the field only; converters already built by provideConverter keep the offset they
   * were given.
   */
  public void offset(RedoLogSourceOffset newOffsets) {
    offset = newOffsets;
  }

  public int fetchSize() {
    return fetchSize;
  }

  public long logMiningEndScnDeviation() {
    return logMiningEndScnDeviation;
  }
  /**
   * E.g. a start SCN of 1000 with a fetch size of 500 gives an end SCN of 1500.
   */
  public Scn endScnFrom(Scn startScn) {
    return new Scn(startScn.value() + fetchSize);
  }

  public InFlightTransactionManager getInFlightTransactionManager() {
    return inFlightTransactionManager;
  }

  /**
   * Each call builds a new converter bound to the offset object current at that moment.
   */
  public OracleCdcSourceRecordConverters.RedoLogRecordConverter provideConverter() {
    return new OracleCdcSourceRecordConverters.RedoLogRecordConverter(
        offset,
        redoLogTopic,
        corruptionTopic,
        defaultTimezone,
        inFlightTransactionManager);
  }

  /**
   * Both caches are pruned up to the same SCN, but only the processed count is reported to the
   * metrics.
   */
  public void pruneTransactionsCache(Scn scn) {
    processedTransactionsCache.prune(scn);
    streamingMetrics.setCountProcessedTransactionsInCache(processedTransactionsCache.count());
    droppedTransactionsCache.prune(scn);
  }

  /**
   * Only in V2 mode: ends the session when a relevant transaction began before the current offset;
   * e.g. offset SCN 2000 and start SCN 1800 make isSameOrBefore false, so this returns true.
   */
  public boolean endMiningSession(OracleTransactionId xid) {
    if (v2WithoutContinuousMiningEnabled) {
      boolean transactionRelevant = inFlightTransactionManager.isTransactionRelevant(xid);
      boolean endMiningSession =
          transactionRelevant
              && !miningEncompassesStartOpcodeOfTransaction(xid);
      if (endMiningSession) {
        log.debug("Encountered a relevant transaction {} with start SCN {} that is spanning mining sessions. Ending the current mining session with start SCN: {}",
            xid,
            inFlightTransactionManager.getStartScnOfTransaction(xid),
            offset().scn());
      }
      return endMiningSession;
    }
    return false;
  }

  /**
   * Untracks the transaction everywhere and adds it to the dropped cache, so in V2 mode isRelevant
   * rejects its remaining rows; the metrics then report the dropped count and most recent ids.
   */
  public void dropTransaction(TransactionMetadata transactionMetadata) {
    activeTransactionIds.remove(transactionMetadata.getXid());
    inFlightTransactionManager.removeFromInFlightScns(transactionMetadata.getXid());
    droppedTransactionsCache.add(transactionMetadata);
    streamingMetrics.setDroppedTransactionsCount(
        droppedTransactionsCache.getCountOfDroppedTransactions());
    streamingMetrics.setDroppedTransactionsIds(
        droppedTransactionsCache.getMostRecentDroppedTransactions());
  }
}
