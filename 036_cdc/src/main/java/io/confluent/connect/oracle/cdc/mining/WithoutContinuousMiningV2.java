/*
 * Runs one Oracle LogMiner pass per mineRedoLogs call as a state machine over the inherited state
 * field: it picks a mode, lists redo files, adds them to a session, starts the session, selects
 * from V$LOGMNR_CONTENTS, processes the rows, and then releases resources in endMining. Mode
 * selection chooses archived-only mining after too many consecutive log switches, or when a large
 * and changed set of archived files is waiting; otherwise online and archived files are mined
 * together. The ResultSet, the archive-only flag and the connection-recycle flag are shared
 * between the state handlers within a pass. Offsets are held back to the oldest relevant in-flight
 * transaction. Transactions older than a configured age can be warned about or discarded.
 */
package io.confluent.connect.oracle.cdc.mining;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig;
import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.OracleDatabase;
import io.confluent.connect.oracle.cdc.OracleRedoLogReader;
import io.confluent.connect.oracle.cdc.heartbeat.HeartbeatManager;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffset;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffsets;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.transaction.InFlightTransactionManager;
import io.confluent.connect.oracle.cdc.transaction.TransactionMetadata;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends WithoutContinuousMining and relies on its inherited state, statement, counters and
 * helpers, overriding how mining, offsets, DDL rows and archived files are handled.
 */
public class WithoutContinuousMiningV2 extends WithoutContinuousMining {
  private static final Logger log =
      LoggerFactory.getLogger(WithoutContinuousMiningV2.class);
  /**
   * Result set from the latest mining SELECT. It is set in executeMiningQuery, read by
   * processLogFiles, and closed and cleared in endMining.
   */
  private ResultSet rs = null;
  private final int maxConsecutiveLogSwitches;
  /**
   * True when this pass mines archived files only. It is reset to false at the start of every
   * mineRedoLogs call and set by selectMiningMode.
   */
  private boolean archiveOnlyMode;
  /**
   * Total archived file size that must be exceeded, together with a changed set of file names,
   * before archive-only mode is chosen.
   */
  private final long archiveOnlyModeRedoLogFileSizeThreshold;
  /**
   * Name-sorted archived files from the last time their size triggered archive-only mode. It
   * starts empty, so the first non-empty large list counts as a new set.
   */
  protected List<RedoLogFile> archiveLogFilesProcessed;
  /**
   * Age limit for the oldest buffered transaction, compared against a difference of database
   * timestamps; -1 turns the handling off.
   */
  protected long logMiningTransactionAgeThreshold;
  protected OracleCdcSourceConnectorConfig.TransactionThresholdBreachedAction
      logMiningTransactionThresholdBreachedAction;
  /**
   * Under the WARN action, at most one aged-transaction warning is logged per 600000 ms.
   * lastLogTime starts at 0, so the first warning is not held back.
   */
  private static final long LOG_AGED_TRANSACTION_FREQUENCY_MS = 600000L;
  private long lastLogTime = 0L;

  public WithoutContinuousMiningV2(String logMinerPollSql,
                                   OracleCdcSourceTaskConfig config,
                                   HeartbeatManager heartbeatManager,
                                   StreamingMetrics streamingMetrics) {
    super(logMinerPollSql, config, heartbeatManager, streamingMetrics);
    log.trace("WithoutContinuousMiningV2 is setup");
    // Inherited counter that shouldSwitchToArchiveOnlyMode compares with
    // maxConsecutiveLogSwitches; it starts at zero for a new instance.
    numConsecutiveLogSwitches = 0;
    maxConsecutiveLogSwitches = config.maxConsecutiveLogSwitches();
    archiveOnlyMode = false;
    archiveOnlyModeRedoLogFileSizeThreshold = config.archiveOnlyModeRedoLogFileSizeThreshold();
    archiveLogFilesProcessed = new ArrayList<>();
    logMiningTransactionAgeThreshold = config.getLogMiningTransactionAgeThreshold();
    logMiningTransactionThresholdBreachedAction = config.transactionThresholdBreachedAction();
  }

  @Override
  public long mineRedoLogs(
          final Connection connection,
          final OracleRedoLogReader reader,
          final RecordDestination<OracleCdcSourceRecord> destination) {

    // Carries the file list from the UPDATE states to the ADD and START_SESSION states of the same
    // pass.
    List<RedoLogFile> logFiles = null;
    state = State.START_MINING;
    // Per-pass flags: the mode is chosen again, and recycling is requested only by a failure
    // within this pass.
    archiveOnlyMode = false;
    shouldRecycleConnections = false;

    // Online path: FIRST_FILE_SEQ_QUERY, UPDATE_ONLINE_ARCHIVED_FILES_LIST,
    // ADD_ONLINE_ARCHIVED_FILES, START_SESSION_MINING_ONLINE_ARCHIVED, SELECT_ONLINE_ARCHIVED,
    // SECOND_FILE_SEQ_QUERY, PROCESS_ONLINE_ARCHIVED_LOGS. Archive-only path:
    // UPDATE_ARCHIVED_FILE_LIST, ADD_ARCHIVED_FILES, START_SESSION_MINING_ARCHIVED,
    // SELECT_ARCHIVED, PROCESS_ARCHIVED_LOGS. The handlers here set the next state, or jump to
    // END_SESSION or END_MINING on failure.
    while (state != State.END_MINING) {
      switch (state) {
        case START_MINING:
          startMining(State.SELECT_MINING_MODE);
          postStateTransitionHook();
          continue;

        case SELECT_MINING_MODE:
          selectMiningMode(reader);
          continue;

        case FIRST_FILE_SEQ_QUERY:
          firstFileSeqQuery(reader, destination, State.UPDATE_ONLINE_ARCHIVED_FILES_LIST);
          continue;

        case UPDATE_ARCHIVED_FILE_LIST:
          logFiles = getArchiveFileList(reader);
          maybeTransitionToAddRedoLogFiles(destination, logFiles, State.ADD_ARCHIVED_FILES, null);
          continue;

        case UPDATE_ONLINE_ARCHIVED_FILES_LIST:
          // The add-log exception is caught and handed on, so maybeTransitionToAddRedoLogFiles can
          // pick the ending severity from its error code. logFiles then keeps its previous value,
          // but it goes unused because the exception is checked first.
          Exception ex = null;
          try {
            logFiles = updateArchiveOnlineRedoLogFiles(reader);
          } catch (MiningSessionAddLogException e) {
            ex = e;
          }
          maybeTransitionToAddRedoLogFiles(destination, logFiles, State.ADD_ONLINE_ARCHIVED_FILES, ex);
          continue;

        case ADD_ARCHIVED_FILES:
          addRedoFilesToMiningSession(connection, reader, destination, logFiles,
                  State.START_SESSION_MINING_ARCHIVED);
          continue;

        case ADD_ONLINE_ARCHIVED_FILES:
          addRedoFilesToMiningSession(connection, reader, destination, logFiles,
                  State.START_SESSION_MINING_ONLINE_ARCHIVED);
          continue;

        case START_SESSION_MINING_ARCHIVED:
          startMiningSession(connection, reader, destination, State.SELECT_ARCHIVED, logFiles);
          continue;

        case START_SESSION_MINING_ONLINE_ARCHIVED:
          startMiningSession(connection, reader, destination, State.SELECT_ONLINE_ARCHIVED, logFiles);
          continue;

        case SELECT_ARCHIVED:
          executeMiningQuery(connection, reader, destination, State.PROCESS_ARCHIVED_LOGS);
          postStateTransitionHook();
          continue;

        case SELECT_ONLINE_ARCHIVED:
          executeMiningQuery(connection, reader, destination, State.SECOND_FILE_SEQ_QUERY);
          postStateTransitionHook();
          continue;

        case SECOND_FILE_SEQ_QUERY:
          secondFileSeqQuery(reader, destination, State.PROCESS_ONLINE_ARCHIVED_LOGS);
          postStateTransitionHook();
          continue;

        case PROCESS_ARCHIVED_LOGS:
        case PROCESS_ONLINE_ARCHIVED_LOGS:
          // Both processing states share one handler; archiveOnlyMode, not the state, picks the
          // offset management mode.
          processLogFiles(rs, reader, destination);
          postStateTransitionHook();
          continue;

        case END_SESSION:
          endSession(connection, reader);
          continue;

        // Any state not handled above ends the pass.
        default:
          state = State.END_MINING;
          continue;
      }
    }

    // Every path that reaches END_MINING without throwing ends here, releasing the statement and
    // result set.
    return endMining(connection, reader);
  }

  /**
   * Compares the oldest in-flight transaction's age (latest seen database timestamp minus its
   * start timestamp) with the threshold. For example, threshold 60000, latest 1000000 and start
   * 900000 give age 100000, which breaches it. DISCARD drops transactions oldest first until the
   * oldest remaining one is within the threshold or none remain.
   */
  @Override
  void handleLongRunningTransactions(final RecordDestination<OracleCdcSourceRecord> destination, final OracleRedoLogReader reader)
      throws RecordDestination.DestinationClosedException, InterruptedException {

    final InFlightTransactionManager inFlightTransactionManager = reader.getInFlightTransactionManager();
    // Nothing to do when the buffer is not connector-managed, the threshold is -1, or no
    // transaction is in flight.
    if (!longRunningTransactionHandlingSupported(reader) || !inFlightTransactionManager.getMinInFlightTransaction().isPresent()) {
      return;
    }
    TransactionMetadata oldestTransaction = inFlightTransactionManager.getMinInFlightTransaction().get();
    long oldestTransactionAge = reader.getLatestSeenDbTimestamp() - oldestTransaction.getStartTimestamp();
    if (logMiningTransactionAgeThreshold < oldestTransactionAge) {
      switch (logMiningTransactionThresholdBreachedAction) {
        case WARN:
          if (System.currentTimeMillis() - lastLogTime >= LOG_AGED_TRANSACTION_FREQUENCY_MS) {
            log.warn("The oldest transaction in the buffer [ID: {}, SCN: {}, Age: {}] exceeded the age threshold set using the" +
                    " log.mining.transaction.age.threshold.ms configuration. This can have a negative impact on the connector performance.\n"+
                    "Action: Either complete (COMMIT/ROLLBACK) the transaction (preferred) or set the " +
                    "log.mining.transaction.threshold.action configuration to DISCARD to drop the transaction and not emit its change records to any of the topics.", oldestTransaction.getXid(), oldestTransaction.getStartScn().value(), oldestTransactionAge);
            lastLogTime = System.currentTimeMillis();
          }
          break;
        case DISCARD:
          // A do-while is used because the first transaction is already known to breach the
          // threshold.
          do {
            log.warn("Discarding active transaction [ID: {}, SCN: {}, Age: {}]" +
                    " that exceeded the age threshold set using the log.mining.transaction.age.threshold.ms configuration.", oldestTransaction.getXid(), oldestTransaction.getStartScn().value(), oldestTransactionAge);
            discardTransaction(destination, reader, oldestTransaction);
            if (inFlightTransactionManager.getMinInFlightTransaction().isPresent()) {
              oldestTransaction = inFlightTransactionManager.getMinInFlightTransaction().get();
              oldestTransactionAge = reader.getLatestSeenDbTimestamp() - oldestTransaction.getStartTimestamp();
            } else {
              // -1 ends the loop: longRunningTransactionHandlingSupported required threshold > -1,
              // so threshold < -1 is false once no transaction remains.
              oldestTransactionAge = -1L;
            }
          }
          while (logMiningTransactionAgeThreshold < oldestTransactionAge);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Handling applies only when the connector itself buffers records (CONNECTOR mode) and the
   * threshold is 0 or more.
   */
  private boolean longRunningTransactionHandlingSupported(final OracleRedoLogReader reader) {
    return recordBufferMode == OracleCdcSourceConnectorConfig.RecordBufferMode.CONNECTOR &&
        logMiningTransactionAgeThreshold > -1;
  }

  /**
   * Tells the downstream buffer to drop the transaction, then removes it from the reader. The
   * marker record has every field null except two headers: removeTransaction=true and the
   * transaction's XID string. The send comes first, so if it throws, the reader still holds the
   * transaction.
   */
  private void discardTransaction(final RecordDestination<OracleCdcSourceRecord> destination,
                                  final OracleRedoLogReader reader,
                                  final TransactionMetadata transactionMetadata)
      throws RecordDestination.DestinationClosedException, InterruptedException {

    final OracleCdcSourceRecord cleanBufferRecord = new OracleCdcSourceRecord(null,
        null, null, null, null, null, null, null, null,
        new ConnectHeaders()
            .addBoolean("removeTransaction", true)
            .addString("transactionId", transactionMetadata.getXid().toXidString()));
    destination.send(cleanBufferRecord, Duration.ZERO);

    reader.dropTransaction(transactionMetadata);
  }

  /**
   * Releases the result set and statement. When a failure set shouldRecycleConnections, it also
   * closes this connection and recycles the pool. Close errors are only logged, so cleanup
   * continues, and the inherited recordCount is returned.
   */
  private long endMining(final Connection connection, final OracleRedoLogReader reader) {
    log.trace("Starting END_MINING.");

    rs = maybeCloseResultSet(rs);

    if (null != stmt) {
      log.trace("Destroying Statement.");
      try {
        stmt.close();
      } catch (SQLException e) {
        log.warn("Failed to close Statement.", e);
      }
      // Cleared even when close failed.
      stmt = null;
      log.trace("Statement destroyed.");
    }

    // Close this connection and recycle the pool when a failure requested it
    if (shouldRecycleConnections) {
      log.warn("Closing the connection.");
      try {
        connection.close();
      } catch (Exception e) {
        log.warn("Failed to close the connection.");
      }
      log.warn("Recycling connections in the connection pool.");
      reader.database().connectionPool().recycleConnections();
    }

    log.trace("Converted and sent {} redo logs records with this run of mining", recordCount);

    postStateTransitionHook();
    return recordCount;
  }

  /**
   * Prepares the statement and runs the SELECT, storing the result in rs for the processing state.
   * When setupStmt fails or the destination is not running, it returns without setting state here.
   * A null ResultSet sends the pass to END_SESSION instead of nextState.
   */
  private void executeMiningQuery(
          final Connection connection,
          final OracleRedoLogReader reader,
          final RecordDestination<OracleCdcSourceRecord> destination,
          final State nextState
  ) {
    log.trace("Starting {}.", state);
    if (!setupStmt(connection)) {
      return;
    }
    rs = select(stmt, reader);
    if (!isDestinationRunning(destination, State.END_SESSION)) {
      return;
    }
    if (rs != null) {
      log.trace("Selected a batch from V$LOGMNR_CONTENTS.");
      log.trace("Switching to {}.", nextState);
      state = nextState;
    } else {
      log.warn("Switching to END_SESSION because encountered null ResultSet.");
      state = State.END_SESSION;
    }
  }

  /**
   * Archive-only mode skips FIRST_FILE_SEQ_QUERY and goes straight to listing archived files.
   */
  private void selectMiningMode(final OracleRedoLogReader reader) {
    log.trace("Starting SELECT_MINING_MODE.");
    archiveOnlyMode = shouldSwitchToArchiveOnlyMode(reader);
    state = State.FIRST_FILE_SEQ_QUERY;
    if (archiveOnlyMode) {
      state = State.UPDATE_ARCHIVED_FILE_LIST;
    }
    postStateTransitionHook();
  }

  /**
   * Chooses archive-only mode in two cases. One is when consecutive log switches reach
   * maxConsecutiveLogSwitches, with no file listing. The other is when archived files sum above
   * the size threshold and their names differ from the set that last triggered the switch. For
   * example, with threshold 500 and files summing to 600 the first time, it switches and remembers
   * the list; a later call with the same names returns false even though the size is still above
   * 500.
   */
  private boolean shouldSwitchToArchiveOnlyMode(final OracleRedoLogReader reader) {
    if (numConsecutiveLogSwitches >= maxConsecutiveLogSwitches) {
      log.warn("Noticed {} consecutive log switches." +
              " Switching to mining archived redo log files only in the next iteration", numConsecutiveLogSwitches);
      return true;
    }

    List<RedoLogFile> archiveLogFiles = getArchiveFileList(reader);
    if (archiveLogFiles == null) {
      return false;
    }
    // Sorting by name lets isDifferentSetOfArchivedRedoAcrossSessions compare the lists position
    // by position.
    archiveLogFiles = archiveLogFiles.stream()
            .sorted(Comparator.comparing(RedoLogFile::name))
            .collect(Collectors.toList());
    final long archiveLogFilesSize = archiveLogFiles.stream()
            .mapToLong(RedoLogFile::getRedoLogFileSize)
            .sum();
    log.debug("Found {} archive logs summing up to {} MB.", archiveLogFiles.size(), archiveLogFilesSize);
    if (isSizeOfArchivedRedoMoreThanThreshold(archiveLogFilesSize)
        && isDifferentSetOfArchivedRedoAcrossSessions(archiveLogFiles)) {
      log.warn("Switching to mining archive redo log only for the next iteration." +
                      " There are {} archive redo files to mine having a total size of {} MB",
              archiveLogFiles.size(), archiveLogFilesSize);
      // Remembered only on this size path; the log-switch branch above leaves it unchanged.
      archiveLogFilesProcessed = archiveLogFiles;
      return true;
    }
    return false;
  }

  private boolean isSizeOfArchivedRedoMoreThanThreshold(long archiveLogFilesSize) {
    return archiveLogFilesSize > archiveOnlyModeRedoLogFileSizeThreshold;
  }

  /**
   * Lists differ if their sizes differ or any position holds a different name. It relies on both
   * lists being sorted by name, as shouldSwitchToArchiveOnlyMode does before storing and
   * comparing.
   */
  private boolean isDifferentSetOfArchivedRedoAcrossSessions(List<RedoLogFile> archiveLogFiles) {
    if (archiveLogFiles.size() != archiveLogFilesProcessed.size()) {
      return true;
    }
    for (int i = 0; i < archiveLogFiles.size(); i++) {
      if (!archiveLogFiles.get(i).name().equals(archiveLogFilesProcessed.get(i).name())) {
        return true;
      }
    }
    log.debug("Set of archive redo files same as last iteration. Not switching to mining archived redo " +
            "log files only for the next iteration.");
    return false;
  }

  /**
   * Opens the LogMiner session for the current mode and moves to nextState. An
   * END_SCN_OUT_OF_RANGE failure ends the pass with a debug log and no connection recycling; any
   * other start failure ends it with a warning and recycling. A ConnectException from a fatal SQL
   * error is not caught and leaves mineRedoLogs.
   */
  private void startMiningSession(
      final Connection connection,
      final OracleRedoLogReader reader,
      final RecordDestination<OracleCdcSourceRecord> destination,
      final State nextState,
      final List<RedoLogFile> logFiles
  ) {
    log.trace("Starting {}.", state);
    if (!isDestinationRunning(destination, State.END_MINING)) {
      return;
    }
    try {
      if (archiveOnlyMode) {
        startSessionMiningArchived(connection, reader, logFiles);
        log.trace("Started session to mine archive log files.");
      } else {
        startSessionMiningOnlineArchived(connection, reader, logFiles);
        log.trace("Started session to mine online/archive log files.");
      }
      log.trace("Switching to {}.", nextState);
      state = nextState;
      postStateTransitionHook();
    } catch (MiningSessionStartException e) {
      if (MiningSessionStartException.ErrorCode.END_SCN_OUT_OF_RANGE.equals(e.getErrorCode())) {
        endLogMining(e.getMessage(), false, false);
      } else {
        endLogMining("failed to open logminer session", true, true);
      }
    }
  }

  /**
   * Adds the listed files using the archived or the online/archived variant. A false return,
   * meaning a non-fatal SQL error, ends the pass and recycles connections; fatal errors surface as
   * ConnectException from the add methods.
   */
  private void addRedoFilesToMiningSession(
      final Connection connection,
      final OracleRedoLogReader reader,
      final RecordDestination<OracleCdcSourceRecord> destination,
      final List<RedoLogFile> logFiles,
      final State nextState
  ) {
    log.trace("Starting {}.", state);
    if (!isDestinationRunning(destination, State.END_MINING)) {
      return;
    }
    final boolean addFilesSucceeded;
    if (archiveOnlyMode) {
      addFilesSucceeded = addArchivedFiles(connection, reader, logFiles);
    } else {
      addFilesSucceeded = addOnlineArchivedFiles(connection, reader, logFiles);
    }

    if (addFilesSucceeded) {
      log.trace("Added " + (archiveOnlyMode ? "archived" : "online/archived") + " log files. " +
          "Switching to {}.", nextState);
      state = nextState;
      postStateTransitionHook();
    } else {
      endLogMining("failed to add redo log files", true, true);
    }
  }

  /**
   * Checks, in order, whether the listed files can be added. An add-log exception recycles and
   * warns only for SQL_EXCEPTION, so INCONSISTENT_RESULTS ends quietly and the next pass lists
   * again. A null list means listing failed. An empty list in archive-only mode means switches
   * occurred but archival has produced no files yet.
   */
  private void maybeTransitionToAddRedoLogFiles(
          final RecordDestination<OracleCdcSourceRecord> destination,
          final List<RedoLogFile> logFiles,
          final State nextState,
          final Exception ex
  ) {
    if (!isDestinationRunning(destination, State.END_MINING)) {
      return;
    }

    if (ex != null && ex instanceof MiningSessionAddLogException) {
      boolean recycleConnectionAndLogWarning = ((MiningSessionAddLogException) ex).getErrorCode()
              .equals(MiningSessionAddLogException.ErrorCode.SQL_EXCEPTION);
      endLogMining(ex.getMessage(), recycleConnectionAndLogWarning, recycleConnectionAndLogWarning);
    } else if (logFiles == null) {
      endLogMining("failed to list relevant redo log files.", true,
              true);
    } else if (archiveOnlyMode && logFiles.isEmpty()) {
      log.info("Log switches have occurred but the archival of online redo log files hasn't  completed yet." +
              " Transitioning to {}", State.END_MINING);
      endLogMining("archival of online log files isn't completed yet despite log switches", true, true);
    } else {
      log.trace("Switching to {}.", nextState);
      state = nextState;
      postStateTransitionHook();
    }
  }

  /**
   * True when the dictionary mode was configured as auto and the dictionary is currently read from
   * the redo logs.
   */
  private boolean dictionaryModeSwitched() {
    // If the originally configured dictionary mode is auto and the dictionary is in redo logs, it should be reset
    return isAutoDictionaryMode && dictionaryInRedoLog();
  }

  /**
   * Called only after a pass's rows were processed without error, so the mode goes back to AUTO
   * only after a session has been processed successfully.
   */
  private void resetDictionaryMode() {
    if (dictionaryModeSwitched()) {
      dictionaryMode = OracleCdcSourceConnectorConfig.DictionaryMode.AUTO;
      log.info("Received entire dictionary in this mining session. Resetting dictionary mode to :: {}", dictionaryMode);
    }
  }

  /**
   * Processes the SELECT result with offset handling that matches the mode. On success it restores
   * the dictionary mode and clears the consecutive log switch counter. Any exception ends the
   * session, asks endMining to recycle connections and leaves the counter as it was.
   */
  void processLogFiles(
      final ResultSet rs,
      final OracleRedoLogReader reader,
      final RecordDestination<OracleCdcSourceRecord> destination
  ) {
    log.trace("Starting {}.", state);
    try {
      if (archiveOnlyMode) {
        processLogs(rs, reader.provideConverter(), reader, destination, OffsetManagement.ARCHIVED_LOGS);
      } else {
        processLogs(rs, reader.provideConverter(), reader, destination, OffsetManagement.ONLINE_LOGS);
      }
      resetDictionaryMode();
      numConsecutiveLogSwitches = 0;
    } catch (Exception e) {
      log.warn("Exception while processing redo log files.", e);
      log.warn("Switching to END_SESSION, because encountered " +
          "exception while processing redo logs.");
      state = State.END_SESSION;
      shouldRecycleConnections = true;
    }
  }

  /**
   * Ends the pass with a warn or debug log. recycleConnections overwrites shouldRecycleConnections
   * rather than being combined with its earlier value.
   */
  private void endLogMining(String reason, boolean recycleConnections, boolean shouldLogWarning) {
    final String logMessage = String.format("Switching to END_MINING because %s", reason);
    if (shouldLogWarning) {
      log.warn(logMessage);
    } else {
      log.debug(logMessage);
    }
    shouldRecycleConnections = recycleConnections;
    state = State.END_MINING;
  }

  /**
   * Lists archived and online files from the offset SCN, plus the archived file holding the
   * dictionary start, and reads the redo thread state; a listing failure returns null. Archived
   * and online files are deduplicated separately, and an archived file that duplicates an online
   * one is dropped, keeping the online copy. The result lists archived files first, then online
   * files.
   */
  List<RedoLogFile> updateArchiveOnlineRedoLogFiles(OracleRedoLogReader reader) throws MiningSessionAddLogException {
    log.trace("Starting UPDATE_ONLINE_ARCHIVED_FILES_LIST.");
    List<RedoLogFile> logFiles = null;
    Map<Long, String> redoThreadState = null;
    try {
      logFiles = reader.database().listArchivedAndOnlineLogFilesFromScn(reader.offset().scn(), archiveLogDestinationName);
      addArchiveFileWithDictionaryBegin(reader, logFiles);
      redoThreadState = reader.database().getRedoThreadState();
    } catch (SQLException | ConnectException e) {
      log.warn("Failed to list relevant archived redo log files.", e);
      return null;
    }

    Map<String, RedoLogFile> dedupedArchivedFileMap =
        reader.database().dedupLogFiles(
            logFiles.stream()
                .filter(RedoLogFile::isArchived)
                .collect(Collectors.toList())
        );
    Map<String, RedoLogFile> dedupedOnlineFileMap =
        reader.database().dedupLogFiles(
            logFiles.stream()
                .filter(l -> !l.isArchived())
                .collect(Collectors.toList())
        );
    // The list returned by the listing call is itself cleared and refilled from the deduplicated
    // maps.
    logFiles.clear();

    for (RedoLogFile redoLogFile : dedupedOnlineFileMap.values()) {
      dedupedArchivedFileMap.values()
              .removeIf(f -> {
                if (f.isLogfileDuplicate(redoLogFile)) {
                  log.trace("Removing archived log file {} with duplicate sequence {} and thread {} to {}",
                          f.name(), f.getSequenceNumber(), f.getThreadNumber(), redoLogFile.name());
                  return true;
                }
                return false;
              });
    }

    logFiles.addAll(dedupedArchivedFileMap.values());
    logFiles.addAll(dedupedOnlineFileMap.values());

    // Up to five inconsistent listings in a row throw INCONSISTENT_RESULTS, with
    // inconsistentRetries going from 0 to 5. The next call then skips the check, returns the list
    // and resets the counter to 0; a consistent listing also resets it.
    if (inconsistentRetries < 5 &&
        !isConsistentViewOfLogFiles(logFiles, reader.offset().scn(), redoThreadState)) {
      inconsistentRetries++;
      throw new MiningSessionAddLogException("Inconsistent results from querying for the list of redo log files",
              MiningSessionAddLogException.ErrorCode.INCONSISTENT_RESULTS);
    }
    inconsistentRetries = 0;
    return logFiles;
  }

  /**
   * Returns true once the files are added and false after a non-fatal SQL error; a fatal one is
   * rethrown as ConnectException with the file list.
   */
  boolean addOnlineArchivedFiles(Connection connection, OracleRedoLogReader reader, List<RedoLogFile> logFiles) {
    try {
      reader.database().addOnlineArchivedLogFiles(connection, logFiles);
      return true;
    } catch (SQLException e) {
      final String logFilesList = getFilesList(logFiles);
      log.warn("Failed to add redo (online and archived) log files: {}. Error: ",
          logFilesList, e);
      if (isSqlExceptionFatal(e)) {
        throw new ConnectException("Failed to add redo log files: "
            + logFilesList + "\nError: ", e);
      }
    }
    return false;
  }

  /**
   * Mines from the offset SCN up to the result of getEndScn, reading the dictionary from the
   * online catalog or from the redo logs. An empty end SCN throws END_SCN_OUT_OF_RANGE, which the
   * SQLException catch does not intercept. SQL errors from getEndScn, and non-fatal session start
   * errors, throw SQL_EXCEPTION.
   */
  void startSessionMiningOnlineArchived(
      final Connection connection,
      final OracleRedoLogReader reader,
      final List<RedoLogFile> logFiles
  ) throws MiningSessionStartException {
    Scn startScn = reader.offset().scn();
    Optional<Scn> endScn;

    try {
      endScn = getEndScn(connection, reader, startScn);
      if (!endScn.isPresent()) {
        throw new MiningSessionStartException("End SCN with deviation is smaller than or equal to the start SCN of mining session.",
                MiningSessionStartException.ErrorCode.END_SCN_OUT_OF_RANGE);
      }
    } catch (SQLException e) {
      log.warn("Failed to open LogMiner session because cannot query the latest " +
          "SCN with error.", e);
      log.debug("Switch to END_MINING because failed to open session.");
      throw new MiningSessionStartException(e.getMessage(), MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
    }
    log.debug("Start LogMiner session for mining online/archived log files with scn range {} - {}",
        startScn, endScn.get());

    try {
      reader.database().startLogMinerSession(connection,
          startScn,
          endScn.get(),
          OracleDatabase.LogMinerSessionMode.ONLINE_ARCHIVED_FILES,
          dictionaryInOnlineCatalog() ? OracleCdcSourceConnectorConfig.DictionaryMode.ONLINE : OracleCdcSourceConnectorConfig.DictionaryMode.REDO_LOG,
          recordBufferMode
      );
    } catch (SQLException e) {
      // A missing-dictionary error while the dictionary is read from redo is treated as non-fatal
      // and skips the fatal check.
      if (e.getMessage().contains("ORA-01371: Complete LogMiner dictionary not found") && dictionaryInRedoLog()) {
        log.info("Could not find complete dictionary in archived redo log. LogMiner may still be processing " +
            "the archive file. If this problem persists, please ensure that the dictionary is extracted to the " +
            "redo log with {}", "DBMS_LOGMNR_D.BUILD(OPTIONS=>DBMS_LOGMNR_D.STORE_IN_REDO_LOGS)");
        throw new MiningSessionStartException(e.getMessage(), MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
      }
      final String logFilesList = getFilesList(logFiles);
      log.warn("Failed to open LogMiner session with log files: {}. Error: ", logFilesList, e);
      log.debug("Switch to END_MINING because failed to open session.");
      if (isSqlExceptionFatal(e)) {
        throw new ConnectException("An error occurred while attempting to open a LogMiner session with"
            + " the following log files: " + logFilesList + "\nError: ", e);
      } else {
        throw new MiningSessionStartException(e.getMessage(), MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
      }
    }
  }

  /**
   * Every DDL row gets false here, and only the DDL opcode constant is logged.
   */
  @Override
  boolean handleDdlOpcode(final StateVariables stateVars, final Scn scn) {
    log.info("Received DDL operation with opcode {} ", RedoLogRecordSchema.DDL_OP_CODE);
    return false;
  }

  @Override
  void maybeBumpOffset(StateVariables stateVars) {
    log.trace("Processed {} redo logs", stateVars.localRecordCount);
    if (!Scn.parseOptionalScn(stateVars.currentScn).isPresent()) {
      log.trace("No current scn found so cannot bump offsets");
      return;
    }
    stateVars.scnOffset = Scn.parseOptionalScn(stateVars.currentScn).get();
    Optional<Scn> minInFlightRelevantTxnScn = stateVars.reader.getInFlightTransactionManager().getMinInFlightRelevantScn();
    // when relevant txns are in progress, the scnOffset shouldn't be current scn to enable connector
    // to start from the right scn in case of RESTART of connector/task.
    if (minInFlightRelevantTxnScn.isPresent()) {
      stateVars.scnOffset = minInFlightRelevantTxnScn.get();
    } else if (stateVars.currentScn.isAfter(stateVars.originalScn)) {
      stateVars.scnOffset = stateVars.scnOffset.next();
    }
    log.trace("Storing (in-memory) scn for next iteration: {}", stateVars.scnOffset);
    // Calls the superclass updateOffset directly, bypassing this class's override; the in-flight
    // adjustment above has already been applied.
    super.updateOffset(stateVars.reader, stateVars.currentOffset, stateVars.scnOffset);
    stateVars.reader.pruneTransactionsCache(
        stateVars.reader.getInFlightTransactionManager().getMinInFlightScn().orElse(stateVars.scnOffset)
    );
  }

  @Override
  protected void updateOffset(OracleRedoLogReader reader, RedoLogSourceOffset currentOffset,
      Scn scnOffset) {
    Optional<Scn> minInFlightRelevantTxnScn = reader.getInFlightTransactionManager().getMinInFlightRelevantScn();
    if (minInFlightRelevantTxnScn.isPresent()) {
      log.trace("Relevant In Flight Transactions present. Storing (in-memory) " +
              "scn for next iteration: {}", minInFlightRelevantTxnScn.get());
      reader.offset(RedoLogSourceOffsets.create(
          currentOffset.sidPdb(),
          minInFlightRelevantTxnScn.get(),
          currentOffset.tablePlacement()
      ));
    } else {
      reader.offset(RedoLogSourceOffsets.create(
          currentOffset.sidPdb(),
          scnOffset,
          currentOffset.tablePlacement()
      ));
    }
  }

  @Override
  boolean addArchivedFiles(Connection connection, OracleRedoLogReader reader, List<RedoLogFile> archivedFiles) {

    try {
      firstOnlineLogScn = reader.database().addArchivedLogFiles(
              connection,
              archivedFiles,
              redoLogFiles -> {
                final Map<Long, Long> maxNextChangeByThreadNum = new HashMap<>();
                for (RedoLogFile logFile : redoLogFiles) {
                  final long nextChange = logFile.nextChangeNum().value();
                  maxNextChangeByThreadNum.compute(
                      logFile.getThreadNumber(),
                      (t, nc) -> nc == null ? nextChange : Math.max(nc, nextChange)
                  );
                }
                return maxNextChangeByThreadNum.values()
                    .stream()
                    .min(Comparator.comparingLong(nc -> nc))
                    .orElse(-1L);
              }
      );
      return true;
    } catch (SQLException e) {
      final String archivedFilesList = getFilesList(archivedFiles);
      log.warn("Failed to add archived log files: {}. Error: ", archivedFilesList, e);
      if (isSqlExceptionFatal(e)) {
        throw new ConnectException("Failed to add archived log files: "
            + archivedFilesList + "\nError: ", e);
      }
    }
    return false;
  }
}
