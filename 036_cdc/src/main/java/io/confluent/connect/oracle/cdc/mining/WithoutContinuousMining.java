/*
 * Runs one LogMiner mining pass as a state machine and returns how many records it sent. Each run
 * lists the archived redo logs from the reader's offset SCN. When there are any, it adds them,
 * opens a session bounded by their highest next-change SCN, converts and sends every row, then
 * moves the offset to that bound. Once no archived logs remain, a run with an online or AUTO
 * dictionary adds the online logs, opens a session up to the current (optionally adjusted) SCN and
 * processes one batch, dropping the batch if the log sequence numbers changed while the query ran.
 * Every run ends by ending the LogMiner session, closing the result set and statement, and, after
 * a connection-level failure, closing the connection and recycling the pool. State, dictionary
 * mode and retry counters live in fields, so they carry over between runs on the same instance.
 */
package io.confluent.connect.oracle.cdc.mining;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig;
import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.OracleRedoLogReader;
import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.heartbeat.HeartbeatManager;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffset;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffsets;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecordConverters;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StructUtils;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements MiningStrategy by adding the log files to LogMiner explicitly before each session.
 * Subclasses can override the protected helpers, enter the machine at another state through
 * startFrom, and observe each transition through postStateTransitionHook.
 */
public class WithoutContinuousMining implements MiningStrategy {

    private static final Logger log =
            LoggerFactory.getLogger(WithoutContinuousMining.class);
    /**
     * Matched as a substring of the SQLException message in startSessionMiningArchived. Only when
     * the dictionary is in the redo logs does it take the short path that skips the fatal-error
     * check.
     */
    protected static final String COMPLETE_LOGMINER_DICTIONARY_NOT_FOUND =
            "ORA-01371: Complete LogMiner dictionary not found";

    /**
     * Number of inconsistent online-log listings in a row that addOnlineFiles rejects. On the call
     * after that many rejections, the check is skipped and the files are added anyway.
     */
    protected static final int INCONSISTENCY_RETRY_LIMIT = 5;

    /**
     * Query that select runs against the open LogMiner session, fixed at construction.
     */
    protected final String logMinerPollSql;
    /**
     * Null when the task config names no destination; passed unchanged to both archived-log
     * listing queries.
     */
    protected final String archiveLogDestinationName;
    protected final OracleCdcSourceConnectorConfig.BehaviorOnFail behaviorOnDictionaryMismatch;
    protected final OracleCdcSourceConnectorConfig.RecordBufferMode recordBufferMode;
    protected final HeartbeatManager heartbeatManager;
    protected final StreamingMetrics streamingMetrics;
    /**
     * Incremented by secondFileSeqQuery on a failed read or a log switch; nothing in this class
     * resets it.
     */
    protected int numConsecutiveLogSwitches;
    /**
     * Records sent during the current run. Only startMining resets it, so a subclass that enters
     * startFrom past START_MINING keeps adding to the previous run's count.
     */
    long recordCount = 0;
    /**
     * Created on first use by SELECT_ARCHIVED or SELECT_ONLINE, then closed and set to null at
     * END_MINING, so each run starts without a statement.
     */
    Statement stmt;
    /**
     * Inconsistent online-log listings in a row. It is kept across runs and reset to zero only
     * when addOnlineFiles goes ahead with adding the files.
     */
    int inconsistentRetries = 0;
    /**
     * SCN returned when archived files are added in this run. It bounds the archived session and
     * becomes the committed offset after those logs are processed.
     */
    Scn firstOnlineLogScn;

    /**
     * Position of the state machine. Helpers assign it as well as startFrom, so the loop reads it
     * again after every call.
     */
    State state;
    /*
      Current dictionary mode. Note that this value may be updated from what the user specifies
      in case of a dictionary failure and the user sets the connector to AUTO mode, in which case
      we will try online first, then redo logs if necessary.
     */
    protected OracleCdcSourceConnectorConfig.DictionaryMode dictionaryMode;
    /**
     * Captured once from the configured mode, because dictionaryMode itself can switch to REDO_LOG
     * after a mismatch and has to be set back to AUTO later.
     */
    protected final boolean isAutoDictionaryMode;
    /**
     * Log sequences read at the start of a run. After the online select they are compared with a
     * second read to detect a log switch.
     */
    protected List<Long> lastFileSequences;
    /**
     * Set by any failure that may leave the connection unusable. Cleared at the start of each
     * startFrom and acted on in the cleanup case.
     */
    protected boolean shouldRecycleConnections = false;

    /**
     * Every run starts at START_MINING. Dictionary mode, buffer mode and mismatch behavior come
     * from the task config, and firstOnlineLogScn stays null until archived files are added.
     */
    public WithoutContinuousMining(
            String logMinerSelectSql, OracleCdcSourceTaskConfig config,
            HeartbeatManager heartbeatManager, StreamingMetrics streamingMetrics) {
        state = State.START_MINING;
        logMinerPollSql = logMinerSelectSql;
        dictionaryMode = config.dictionaryMode();
        archiveLogDestinationName = config.archiveLogDestinationName().orElse(null);
        isAutoDictionaryMode = dictionaryMode == OracleCdcSourceConnectorConfig.DictionaryMode.AUTO;
        behaviorOnDictionaryMismatch = config.behaviorOnDictionaryMismatch();
        recordBufferMode = config.recordBufferMode();
        firstOnlineLogScn = null;
        this.heartbeatManager = heartbeatManager;
        this.streamingMetrics = streamingMetrics;
    }

    /**
     * Called after each state transition. Subclasses may override it.
     *
     * @return 0 always
     */
    protected int postStateTransitionHook() {
        return 0;
    }

    /**
     * Always runs the full cycle from START_MINING and returns the number of records sent in this
     * run.
     */
    @Override
    public long mineRedoLogs(
        Connection connection,
        OracleRedoLogReader reader,
        RecordDestination<OracleCdcSourceRecord> destination
    ) {
        return startFrom(State.START_MINING, connection, reader, destination);
    }

    /**
     * Loops on state until the cleanup case returns. START_MINING falls through into
     * FIRST_FILE_SEQ_QUERY and END_SESSION falls through into cleanup; every other case sets the
     * next state and breaks back to the switch. The archived and online paths never both run in
     * one call, because each ends in END_SESSION and then cleanup, which returns recordCount.
     */
    @SuppressWarnings({"checkstyle:CyclomaticComplexity", "checkstyle:NPathComplexity"})
    protected long startFrom(
            State startState,
            Connection connection,
            OracleRedoLogReader reader,
            RecordDestination<OracleCdcSourceRecord> destination) {
        // Declared outside the loop because a file list built in one state is used by the later
        // add and start-session states.
        List<RedoLogFile> archivedLogFiles = Collections.emptyList();
        List<RedoLogFile> onlineLogFiles = Collections.emptyList();
        // Held across iterations from a select state to the process state, and closed at the next
        // select or at cleanup.
        ResultSet rs = null;
        final OracleCdcSourceRecordConverters.RedoLogRecordConverter recordConverter =
                reader.provideConverter();
        // Cleared so that a failure from an earlier run does not trigger another recycle.
        shouldRecycleConnections = false;
        state = startState;
        while (true) {
            switch (state) {
                case START_MINING:
                    // Resets recordCount, then falls through into the first sequence query.
                    startMining(State.FIRST_FILE_SEQ_QUERY);
                    postStateTransitionHook();
                    // fall through
                case FIRST_FILE_SEQ_QUERY:
                    firstFileSeqQuery(reader, destination, State.UPDATE_ARCHIVED_FILE_LIST);
                    break;
                case UPDATE_ARCHIVED_FILE_LIST:
                    log.trace("Starting UPDATE_ARCHIVED_FILE_LIST.");
                    // Null means the listing failed and an empty list means the archived logs are
                    // caught up; the branches below depend on that difference.
                    archivedLogFiles = getArchiveFileList(reader);
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_MINING because the connector is shutting down.");
                        // There ins't anything to clean up, i.e. a statement that would break
                        // subsequent rounds by reusing the same statement.
                        state = State.END_MINING;
                    } else if (archivedLogFiles == null) {
                        log.warn("Switching to END_MINING because failed to list relevant redo"
                                   + " log files.");
                        // Failed to list the archive files.
                        shouldRecycleConnections = true;
                        state = State.END_MINING;
                    } else if (archivedLogFiles.isEmpty()) {
                        log.info("Caught up with all relevant archived redo log files.");
                        // With an online or AUTO dictionary, the same run goes on to the online
                        // logs.
                        if (dictionaryInOnlineCatalog()) {
                            log.info("Now move on to mine online redo log files.");
                            // Finished processing all the archived logs. Now process online logs.
                            log.trace("Switching to ADD_ONLINE_FILES.");
                            state = State.ADD_ONLINE_FILES;
                        } else if (dictionaryInRedoLog()) {
                            log.info("Now ending session since no more archived logs");
                            // We started mining the redo logs as the dictionary mode.
                            if (isAutoDictionaryMode) {
                                // back to online mode when done.
                                dictionaryMode =
                                        OracleCdcSourceConnectorConfig.DictionaryMode.AUTO;
                            }
                            state = State.END_MINING;
                        }
                    } else {
                        log.info("Found relevant archived redo log files to add to LogMiner.");
                        // move on to add the archived logs, and process them in the next
                        // iterations.
                        log.trace("Switching to ADD_ARCHIVED_FILES.");
                        state = State.ADD_ARCHIVED_FILES;
                    }
                    postStateTransitionHook();
                    break;
                case ADD_ARCHIVED_FILES:
                    log.trace("Starting ADD_ARCHIVED_FILES.");
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_MINING because the connector is shutting down"
                                   + ".");
                        // There ins't anything to clean up, i.e. a statement that would break
                        // subsequent rounds by reusing the same statement.
                        state = State.END_MINING;
                    } else if (addArchivedFiles(connection, reader, archivedLogFiles)) {
                        // addArchivedFiles has already set firstOnlineLogScn. A non-fatal SQL
                        // failure returns false and takes the recycle branch below, while a fatal
                        // one leaves startFrom as a ConnectException.
                        log.info("Added archived log files, firstOnlineLogScn={}",
                                firstOnlineLogScn);
                        log.trace("Switching to START_SESSION_MINING_ARCHIVED.");
                        // Start session to mine these archived logs.
                        state = State.START_SESSION_MINING_ARCHIVED;
                    } else {
                        log.warn("Switching to END_MINING because failed to add archived log files"
                                + ".");
                        shouldRecycleConnections = true;
                        // switch to end mining.
                        state = State.END_MINING;
                    }
                    postStateTransitionHook();
                    break;
                case ADD_ONLINE_FILES:
                    log.trace("Starting ADD_ONLINE_FILES.");
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_MINING because the connector is shutting down"
                                   + ".");
                        // There ins't anything to clean up, i.e. a statement that would break
                        // subsequent rounds by reusing the same statement.
                        state = State.END_MINING;
                    } else {
                        try {
                            // A failed listing yields an empty list rather than an exception, so
                            // addOnlineFiles still runs.
                            onlineLogFiles = getOnlineFileList(reader);
                            addOnlineFiles(connection, reader, onlineLogFiles);
                            log.trace("Added online log files.");
                            log.trace("Switching to START_SESSION_MINING_ONLINE.");
                            // Start session to mine these online logs.
                            state = State.START_SESSION_MINING_ONLINE;
                        } catch (MiningSessionAddLogException e) {
                            // Either adding the files failed, or the database reported an
                            // inconsistent view of the online redo log files in use.
                            if (e.getErrorCode().equals(
                                    MiningSessionAddLogException.ErrorCode.SQL_EXCEPTION)) {
                                // Only a SQL failure recycles connections. An inconsistent listing
                                // just ends the run so the listing is taken again next time, with
                                // inconsistentRetries counting the attempts.
                                log.warn("Switching to END_MINING because failed to add online redo"
                                           + " log files.");
                                shouldRecycleConnections = true;
                            } else {
                                log.trace("Inconsistent results from querying for the list of "
                                        + "online redo log files");
                            }
                            // switch to end mining.
                            state = State.END_MINING;
                        }
                    }
                    postStateTransitionHook();
                    break;
                case START_SESSION_MINING_ARCHIVED:
                    log.trace("Starting START_SESSION_MINING_ARCHIVED.");
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_MINING because the connector is shutting down"
                                   + ".");
                        // There ins't anything to clean up, i.e. a statement that would break
                        // subsequent rounds by reusing the same statement.
                        state = State.END_MINING;
                        postStateTransitionHook();
                        break;
                    }
                    try {
                        startSessionMiningArchived(connection, reader, archivedLogFiles);
                        log.trace("Started session to mine archived logs.");
                        log.trace("Switching to SELECT_ALL.");
                        // Start processing the results from the archived logs.
                        state = State.SELECT_ARCHIVED;
                    } catch (MiningSessionStartException e) {
                        // END_SCN_OUT_OF_RANGE means there is nothing to mine yet, so the run ends
                        // without treating the connection as broken.
                        if (e.getErrorCode() != MiningSessionStartException.ErrorCode
                                .END_SCN_OUT_OF_RANGE) {
                            log.warn("Switching to END_MINING because failed to open LogMiner "
                                    + "session.");
                            shouldRecycleConnections = true;

                        }
                        state = State.END_MINING;
                    }
                    postStateTransitionHook();
                    break;
                case START_SESSION_MINING_ONLINE:
                    log.trace("Starting START_SESSION_MINING_ONLINE.");
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_MINING because the connector is shutting down"
                                   + ".");
                        // There ins't anything to clean up, i.e. a statement that would break
                        // subsequent rounds by reusing the same statement.
                        state = State.END_MINING;
                        postStateTransitionHook();
                        break;
                    }
                    try {
                        startSessionMiningOnline(connection, reader, onlineLogFiles);
                        log.trace("Started session to mine online log files.");
                        log.trace("Switching to SELECT_BATCH.");
                        // Start processing the results from this set of online logs.
                        state = State.SELECT_ONLINE;
                    } catch (MiningSessionStartException e) {
                        // Same split as the archived case: only a real SQL failure marks the
                        // connection for recycling.
                        if (e.getErrorCode() != MiningSessionStartException.ErrorCode
                                .END_SCN_OUT_OF_RANGE) {
                            log.warn("Switching to END_MINING because failed to open LogMiner "
                                       + "session.");
                            shouldRecycleConnections = true;
                        }
                        state = State.END_MINING;
                    }
                    postStateTransitionHook();
                    break;
                case SELECT_ARCHIVED:
                    log.trace("Starting SELECT_ARCHIVED.");
                    rs = maybeCloseResultSet(rs);
                    // The statement is created lazily and kept for the rest of the run. On failure
                    // setupStmt has already chosen END_SESSION, so breaking lets the loop run that
                    // state and still end the session.
                    if (stmt == null) {
                        if (!setupStmt(connection)) {
                            postStateTransitionHook();
                            break;
                        }
                        log.trace("Statement created.");
                    }
                    // select returns null on any failure, which leads to END_SESSION below.
                    rs = select(stmt, reader);
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_SESSION because the connector is shutting down"
                                + ".");
                        state = State.END_SESSION;
                    } else if (rs != null) {
                        log.trace("Selected all from V$LOGMNR_CONTENTS.");
                        log.trace("Switching to PROCESS_ARCHIVED_LOGS.");
                        state = State.PROCESS_ARCHIVED_LOGS;
                    } else {
                        log.warn("Switching to END_SESSION because encountered null ResultSet.");
                        state = State.END_SESSION;
                    }
                    postStateTransitionHook();
                    break;
                case SELECT_ONLINE:
                    log.trace("Starting SELECT_ONLINE.");
                    // Drops any result set left from an earlier select before running a new one.
                    rs = maybeCloseResultSet(rs);
                    if (stmt == null) {
                        if (!setupStmt(connection)) {
                            postStateTransitionHook();
                            break;
                        }
                        log.trace("Statement created.");
                    }
                    rs = select(stmt, reader);
                    if (!destination.isRunning()) {
                        log.warn("Switching to END_SESSION because the connector is shutting down"
                                   + ".");
                        state = State.END_SESSION;
                    } else if (rs != null) {
                        log.trace("Selected a batch from V$LOGMNR_CONTENTS.");
                        log.trace("Switching to SECOND_FILE_SEQ_QUERY.");
                        // Online results are not processed until the sequences are read again,
                        // because a log switch during the query ends the session and discards this
                        // batch.
                        state = State.SECOND_FILE_SEQ_QUERY;
                    } else {
                        log.warn("Switching to END_SESSION because encountered null ResultSet.");
                        state = State.END_SESSION;
                    }
                    postStateTransitionHook();
                    break;
                case PROCESS_ARCHIVED_LOGS:
                    log.trace("Starting PROCESS_ARCHIVED_LOGS.");
                    // Any exception still moves to END_SESSION; the connection is marked for
                    // recycling and the offset is left wherever processing last put it.
                    try {
                        processArchivedLogs(rs, recordConverter, reader, destination);
                    } catch (Exception e) {
                        shouldRecycleConnections = true;
                    }
                    log.trace("Switching to END_SESSION.");
                    state = State.END_SESSION;
                    postStateTransitionHook();
                    break;
                case SECOND_FILE_SEQ_QUERY:
                    secondFileSeqQuery(reader, destination, State.PROCESS_ONLINE_LOGS);
                    postStateTransitionHook();
                    break;
                case PROCESS_ONLINE_LOGS:
                    log.trace("Starting PROCESS_ONLINE_LOGS.");
                    try {
                        // No state is set here. processLogs always leaves END_SESSION when it
                        // returns normally, and processOnlineLogs sets it before rethrowing.
                        processOnlineLogs(rs, recordConverter, reader, destination);
                    } catch (Exception e) {
                        shouldRecycleConnections = true;
                    }
                    postStateTransitionHook();
                    break;
                case END_SESSION:
                    // The rs may not have been cleaned when moving to END_SESSION from
                    // PROCESS_ONLINE_LOGS.
                    endSession(connection, reader);
                    postStateTransitionHook();
                    // fall through
                default:
                    // Cleanup and return the number of processed records.
                    log.trace("Starting END_MINING.");
                    // Cleanup serves END_MINING and every state without its own case, including
                    // the constants this class never assigns.
                    rs = maybeCloseResultSet(rs);
                    if (stmt != null) {
                        log.trace("Destroying Statement.");
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            log.warn("Failed to close Statement.", e);
                        }
                        stmt = null;
                        log.trace("Statement destroyed.");
                    }
                    // Close failures are only logged, so the pool recycle below runs even when
                    // closing throws.
                    if (shouldRecycleConnections) {
                        log.warn("Closing the connection.");
                        try {
                            connection.close();
                        } catch (Exception e) {
                            log.warn("Failed to close the connection.");
                        }
                        // Force recycle to make sure the broken connection is never reused.
                        log.warn("Recycling connections in the connection pool.");
                        reader.database().connectionPool().recycleConnections();
                    }
                    log.trace(
                            "Converted and sent {} redo logs records with this run of mining",
                            recordCount);
                    postStateTransitionHook();
                    // Total counted by processResultSetWithStateVariable during this run.
                    return recordCount;
            }
        }
    }

    /**
     * Creates the statement for the select states. On failure it marks the connection for
     * recycling and moves to END_SESSION, so a session that was already opened still gets ended.
     */
    protected boolean setupStmt(Connection connection) {
        log.trace("Creating a new Statement to select from V$LOGMNR_CONTENTS.");
        try {
            stmt = connection.createStatement();
            return true;
        } catch (SQLException e) {
            log.warn("Switching to END_SESSION because failed to create statement.");
            shouldRecycleConnections = true;
            // Cannot create statement.
            state = State.END_SESSION;
            return false;
        }
    }

    /**
     * Records the log sequences before any files are listed, so secondFileSeqQuery has something
     * to compare with. The shutdown check comes before the null check, so a stopping connector
     * ends mining without recycling connections even if the query failed.
     */
    protected void firstFileSeqQuery(OracleRedoLogReader reader,
                                   RecordDestination<OracleCdcSourceRecord> destination,
                                   State nextStateOnSuccess) {
        log.trace("Starting FIRST_FILE_SEQ_QUERY.");
        lastFileSequences =  queryFileSequences(reader);
        if (!isDestinationRunning(destination, State.END_MINING)) {
            return;
        }
        if (lastFileSequences == null) {
            log.warn("Switching to END_MINING because failed to query the current log file "
                    + "sequences.");
            shouldRecycleConnections = true;
            // Cannot query the log file sequences.
            state = State.END_MINING;
        } else {
            log.trace("Switching to state: {}", nextStateOnSuccess);
            state = nextStateOnSuccess;
            postStateTransitionHook();
        }
    }

    /**
     * Reads the sequences again after the online select. A failed read or any difference ends the
     * session, marks connections for recycling and counts a switch. The unprocessed result set is
     * then closed and no offset is committed, so the next run mines the same SCN range again.
     */
    protected void secondFileSeqQuery(OracleRedoLogReader reader,
            RecordDestination<OracleCdcSourceRecord> destination,
            State nextStateOnSuccess) {
        log.trace("Starting SECOND_FILE_SEQ_QUERY.");
        List<Long> currentFileSequences = queryFileSequences(reader);
        if (!isDestinationRunning(destination, State.END_SESSION)) {
            return;
        }
        if (currentFileSequences == null || hasLogSwitched(lastFileSequences,
                currentFileSequences)) {
            log.warn("Switching to END_SESSION because " + (currentFileSequences == null
                             ? "failed to query the current log file sequences."
                             : "sequences have incremented"
                               + " due to a log switch. "
                               + "Previous sequences: {},"
                               + "current sequences: {}"),
                    lastFileSequences,
                    currentFileSequences);
            shouldRecycleConnections = true;
            numConsecutiveLogSwitches++;
            state = State.END_SESSION;
        } else {
            log.debug("No auto log switch has happened. Proceed to process the batch.");
            log.trace("Switching to state: {}", nextStateOnSuccess);
            state = nextStateOnSuccess;
        }
    }

    /**
     * Returns false and sets the given failure state when the connector is stopping; callers
     * return at once on false.
     */
    protected boolean isDestinationRunning(RecordDestination<OracleCdcSourceRecord> destination,
            State failureState) {
        if (!destination.isRunning()) {
            log.warn("Switching to {} because the connector is shutting down.",
                    failureState);
            // There ins't anything to clean up, i.e. a statement that would break subsequent
            // rounds by reusing the same statement.
            state = failureState;
            return false;
        }
        return true;
    }

    /**
     * Run-level reset; the next state is supplied by the caller.
     */
    protected void startMining(State nextState) {
        log.trace("Starting START_MINING.");
        recordCount = 0;
        log.trace("Switching to FIRST_FILE_SEQ_QUERY.");
        state = nextState;
    }

    /**
     * Closes a possibly null result set and logs close failures. It always returns null so callers
     * can clear their reference in the same assignment.
     */
    protected ResultSet maybeCloseResultSet(final ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                log.warn("Failed to close ResultSet.", e);
            }
        }
        return null;
    }

    /**
     * True only for REDO_LOG, which AUTO becomes after a dictionary mismatch.
     */
    protected boolean dictionaryInRedoLog() {
        return dictionaryMode == OracleCdcSourceConnectorConfig.DictionaryMode.REDO_LOG;
    }

    /**
     * AUTO counts as online, so AUTO mode uses the online catalog until a mismatch switches
     * dictionaryMode to REDO_LOG.
     */
    protected boolean dictionaryInOnlineCatalog() {
        return dictionaryMode == OracleCdcSourceConnectorConfig.DictionaryMode.ONLINE
                || dictionaryMode == OracleCdcSourceConnectorConfig.DictionaryMode.AUTO;
    }

    /**
     * Lists archived logs from the reader's offset SCN at the configured destination, adds a
     * dictionary-begin file when the redo-log dictionary needs one, then removes duplicates. Both
     * SQLException and ConnectException give null, which startFrom treats differently from an
     * empty list.
     */
    @SuppressWarnings({"checkstyle:abbreviationaswordinname"})
    List<RedoLogFile> getArchiveFileList(OracleRedoLogReader reader) {
        List<RedoLogFile> logFiles = null;
        try {
            logFiles = reader.database().listArchivedLogFilesFromScn(
                    reader.offset().scn(),
                    archiveLogDestinationName);
            // When the dictionary is in the redo logs and none of these files has a dictionary
            // begin, also include the last archived log file that has one.
            addArchiveFileWithDictionaryBegin(reader, logFiles);
        } catch (SQLException | ConnectException e) {
            log.warn("Failed to list relevant archived redo log files.", e);
            return null;
        }
        // Remove duplicate log files.
        Map<String, RedoLogFile> dedupedArchivedFileMap =
                reader.database().dedupLogFiles(logFiles);
        return dedupedArchivedFileMap.values().stream().collect(Collectors.toList());
    }

    /**
     * A listing failure is logged and gives an empty list.
     */
    List<RedoLogFile> getOnlineFileList(OracleRedoLogReader reader) {
        List<RedoLogFile> logFiles = Collections.emptyList();
        try {
            logFiles = reader.database().listOnlineLogFiles();
        } catch (SQLException e) {
            log.warn("Failed to list online log files", e);
        }
        return logFiles;
    }

    /**
     * When the dictionary is in the redo logs and none of the given archive files contains a
     * dictionary begin, adds the last archived log file with a dictionary begin to the list.
     *
     * @param reader  the OracleRedoLogReader, which represents the Oracle database logfile state.
     * @param logFiles the current list of archive files that will be added.
     * @throws SQLException when some exception occurs while communicating with the database.
     */
    protected void addArchiveFileWithDictionaryBegin(
            OracleRedoLogReader reader, List<RedoLogFile> logFiles) throws SQLException {
        // Nothing is added for an online or AUTO dictionary, for an empty list, or when a listed
        // file already begins a dictionary.
        if (!dictionaryInRedoLog() || logFiles.isEmpty() || logFiles.stream().anyMatch(
                RedoLogFile::hasDictionaryBegin)) {
            return;
        }
        // Looks up with the same offset SCN and destination as the main listing. An empty result
        // only produces a warning and adds nothing.
        List<RedoLogFile> lastArchivedRedoLogFileWithDictionaryBegin =
                reader.database().getLastArchivedLogFileWithDictionaryBegin(
                        reader.offset().scn(),
                        archiveLogDestinationName);
        log.trace(
                "Got list of last archived redo log file with dictionary: {}",
                lastArchivedRedoLogFileWithDictionaryBegin
        );
        if (lastArchivedRedoLogFileWithDictionaryBegin.isEmpty()) {
            log.warn(
                    "Did not find any archived redo log files with "
                            + "dictionary. Please make sure to build the dictionary with the "
                            + "query: DBMS_LOGMNR_D.BUILD(OPTIONS=>DBMS_LOGMNR_D.STORE_IN_"
                            + "REDO_LOGS)"
            );
        }
        // Any duplicate this creates is removed by dedupLogFiles in getArchiveFileList.
        logFiles.addAll(lastArchivedRedoLogFileWithDictionaryBegin);
    }

    /**
     * Adds the files to the LogMiner session on this connection and stores the SCN the database
     * call returns, with the lambda supplying the largest next-change number among the files; for
     * next-change numbers 100, 250 and 180 that is 250. Returns false on a non-fatal SQLException
     * and throws ConnectException on a fatal one.
     */
    boolean addArchivedFiles(
            Connection connection,
            OracleRedoLogReader reader,
            List<RedoLogFile> archivedFiles) {
        try {
            firstOnlineLogScn = reader.database().addArchivedLogFiles(
                    connection,
                    archivedFiles,
                    (redoLogFiles) -> {
                        // The empty case cannot use max().get(), which needs at least one element.
                        if (redoLogFiles.isEmpty()) {
                            // No files: signal with -1.
                            return -1L;
                        }
                        return redoLogFiles.stream()
                                .max(Comparator.comparingLong(file -> file.nextChangeNum().value()))
                                .get()
                                .nextChangeNum()
                                .value();
                    }
            );
            return true;
        } catch (SQLException e) {
            String archivedFilesList = getFilesList(archivedFiles);
            log.warn("Failed to add archived log files: {}.",
                    archivedFilesList, e);
            if (isSqlExceptionFatal(e)) {
                throw new ConnectException(
                        "Failed to add archived log files: " + archivedFilesList + "\nError: ", e);
            }
            return false;
        }
    }

    /**
     * Null on SQL failure; both sequence checks treat null as a failed read.
     */
    List<Long> queryFileSequences(OracleRedoLogReader reader) {
        try {
            return reader.database().readCurrentFileSequences();
        } catch (SQLException e) {
            log.warn("Failed to query current log file sequence", e);
            return null;
        }
    }

    /**
     * Before adding, checks the listing against the redo thread states and the offset SCN.
     * Inconsistent listings raise INCONSISTENT_RESULTS for five calls in a row, taking
     * inconsistentRetries from 0 to 5; the sixth call skips the check, resets the counter and adds
     * the files. A non-fatal SQLException becomes SQL_EXCEPTION and a fatal one becomes
     * ConnectException.
     */
    void addOnlineFiles(
            Connection connection,
            OracleRedoLogReader reader,
            List<RedoLogFile> onlineFiles) throws MiningSessionAddLogException {
        try {
            Map<Long, String> redoThreadState = reader.database().getRedoThreadState();
            if (inconsistentRetries < INCONSISTENCY_RETRY_LIMIT
                        && !isConsistentViewOfLogFiles(
                                onlineFiles,
                                reader.offset().scn(),
                                redoThreadState)) {
                /* The database reported an inconsistent view of the online redo log files in
                   use. Retry a limited number of times before adding the files anyway.
                 */
                inconsistentRetries++;
                throw new MiningSessionAddLogException(
                        "Inconsistent results from querying for the list of online redo log " +
                                "files",
                        MiningSessionAddLogException.ErrorCode.INCONSISTENT_RESULTS);
            }

            // Reset only when adding goes ahead, so the counter measures inconsistent listings in
            // a row.
            inconsistentRetries = 0;

            reader.database().addOnlineLogFiles(connection, onlineFiles);
        } catch (SQLException e) {
            String onlineFilesList = getFilesList(onlineFiles);
            log.warn("Failed to add online log files: {}.", onlineFilesList, e);
            if (isSqlExceptionFatal(e)) {
                throw new ConnectException(
                        "Failed to add online log files: " + onlineFilesList + "\nError: ", e);
            }
            throw new MiningSessionAddLogException(e.getMessage(),
                    MiningSessionAddLogException.ErrorCode.SQL_EXCEPTION);
        }
    }

    /**
     * Checks each redo thread separately. A thread is skipped only when threadStates lists it in a
     * state other than OPEN; a thread missing from the map is still checked. One thread failing
     * any of the three checks makes the whole listing inconsistent, and an empty file list has no
     * threads and passes.
     */
    public boolean isConsistentViewOfLogFiles(
            List<RedoLogFile> redoLogFiles,
            Scn scn,
            Map<Long, String> threadStates) {
        Map<Long, List<RedoLogFile>> logFilesGroupedByThread = redoLogFiles.stream()
                .collect(Collectors.groupingBy(RedoLogFile::getThreadNumber));
        for (Map.Entry<Long, List<RedoLogFile>> entry: logFilesGroupedByThread.entrySet()) {
            // Threads known to be in a state other than OPEN are not checked.
            boolean isThreadClosed =
                    threadStates.containsKey(entry.getKey())
                    && !"OPEN".equals(threadStates.get(entry.getKey()));
            if (isThreadClosed) {
                continue;
            }
            if (!isSingleCurrentStatus(entry.getValue(), entry.getKey())
                || !isGroupUnique(entry.getValue(), entry.getKey())
                || !isSequenceWithoutGaps(entry.getValue(), entry.getKey(), scn)) {
                log.debug("Inconsistent results from querying for the list of redo log files");
                return false;
            }
        }
        return true;
    }

    /**
     * Counts non-archived files marked CURRENT. Zero such files, or two or more for one thread,
     * fail the check.
     */
    boolean isSingleCurrentStatus(List<RedoLogFile> files, long thread) {
        long currentCount = files.stream()
                .filter(f -> !f.isArchived() && f.isCurrent())
                .count();
        if (currentCount != 1) {
            log.debug(
                    "Inconsistent results: expect exactly one online redo log file having "
                            + "status as CURRENT for thread {}",
                    thread
            );
            return false;
        }
        return true;
    }

    /**
     * Compares group numbers of non-archived files only; two online files both in group 3 fail,
     * while archived files are not checked.
     */
    boolean isGroupUnique(List<RedoLogFile> files, long thread) {
        Set<Long> groups = new HashSet<>();
        for (RedoLogFile f: files) {
            if (!f.isArchived() && !groups.add(f.getGroupNumber())) {
                log.debug("Inconsistent results: expect GROUP# to be distinct for each online "
                        + "redo log file for thread {}", thread);
                return false;
            }
        }
        return true;
    }

    /**
     * Needs at least one file whose first change number is at or before the mining start SCN. The
     * files are then sorted by sequence, and each must be exactly one more than the one before.
     * Sequences 10, 11, 13 fail with 12 reported missing, while 10, 11, 12 pass. A repeated
     * sequence such as 11 followed by 11 also fails.
     */
    boolean isSequenceWithoutGaps(List<RedoLogFile> files, long thread, Scn scn) {
        // Check that at least one file starts at or before `scn`.
        if (!files.stream().anyMatch(f -> f.firstChangeNum().compareTo(scn) <= 0)) {
            log.debug(
                "Inconsistent results: expect at least one redo log file at or before SCN {} for"
                    + " thread {}",
                scn,
                thread
            );
            return false;
        }
        // Check that all the sequences are consecutive.
        final List<RedoLogFile> sortedLogs = files
          .stream()
          .sorted(Comparator.comparingLong(RedoLogFile::getSequenceNumber))
          .collect(Collectors.toList());
        for (int i = 1; i < sortedLogs.size(); i++) {
            if (sortedLogs.get(i - 1).getSequenceNumber() + 1 != sortedLogs.get(i).getSequenceNumber()) {
                log.debug("Inconsistent results: expect redo log sequences to be consecutive." +
                                " Missing sequence: {}",
                        sortedLogs.get(i - 1).getSequenceNumber() + 1);
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the archived session with the offset SCN and firstOnlineLogScn, passing AUTO to the
     * database as ONLINE. A missing complete dictionary while the dictionary is in the redo logs
     * is logged at info level and thrown as SQL_EXCEPTION without the fatal check. Other failures
     * become ConnectException when fatal and SQL_EXCEPTION otherwise.
     */
    void startSessionMiningArchived(
            Connection connection,
            OracleRedoLogReader reader,
            List<RedoLogFile> archivedLogFiles) throws MiningSessionStartException {
        log.debug("Start LogMiner session for mining archived log files at {}",
                reader.offset().scn());
        try {
            // Start session to mine these archived logs.
            reader.database().startLogMinerSessionMiningArchived(
                    connection,
                    reader.offset().scn(),
                    firstOnlineLogScn,
                    dictionaryInOnlineCatalog()
                            ? OracleCdcSourceConnectorConfig.DictionaryMode.ONLINE
                            : OracleCdcSourceConnectorConfig.DictionaryMode.REDO_LOG,
                    recordBufferMode);
        } catch (SQLException e) {
            if (e.getMessage().contains(COMPLETE_LOGMINER_DICTIONARY_NOT_FOUND)
                    && dictionaryInRedoLog()) {
                log.info(
                        "Could not find complete dictionary in archived redo log. LogMiner may "
                            + "still be processing the archive file. If this problem persists, "
                            + "please ensure that the dictionary is extracted to the redo log with"
                            + " {}",
                        "DBMS_LOGMNR_D.BUILD(OPTIONS=>DBMS_LOGMNR_D.STORE_IN_REDO_LOGS)"
                );
                throw new MiningSessionStartException(e.getMessage(),
                        MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
            }
            String archivedLogFilesList = getFilesList(archivedLogFiles);
            log.warn("Failed to open LogMiner session with the archived log files: {}. " +
                    "Error: ", archivedLogFilesList, e);
            log.debug("Switch to END_MINING because failed to open session.");
            if (isSqlExceptionFatal(e)) {
                throw new ConnectException("An error occurred while attempting to open a " +
                        "LogMiner session with the following archived log files: "
                        + archivedLogFilesList + "\nError: ", e);
            }
            throw new MiningSessionStartException(e.getMessage(),
                    MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
        }
    }

    /**
     * Mines from the offset SCN to the end SCN returned by getEndScn. An empty end SCN raises
     * END_SCN_OUT_OF_RANGE, which startFrom treats as nothing to mine rather than a broken
     * connection. A failure to read the SCN is always SQL_EXCEPTION, with no fatal check, unlike a
     * failure to open the session.
     */
    void startSessionMiningOnline(
            Connection connection,
            OracleRedoLogReader reader,
            List<RedoLogFile> onlineLogFiles) throws MiningSessionStartException {
        final Scn startScn = reader.offset().scn();
        Optional<Scn> endScn;
        try {
            endScn = getEndScn(connection, reader, startScn);
            if (!endScn.isPresent()) {
                throw new MiningSessionStartException(
                    "End SCN with deviation is smaller than or equal to the start SCN of mining "
                        + "session",
                    MiningSessionStartException.ErrorCode.END_SCN_OUT_OF_RANGE
                );
            }
        } catch (SQLException e) {
            log.warn(
                "Failed to open LogMiner session because cannot query the latest SCN with error.",
                e
            );
            log.debug(
                "Switch to END_MINING because failed to open session.");
            throw new MiningSessionStartException(e.getMessage(),
                MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
        }

        log.debug("Start LogMiner session for mining online log files with SCN range {} - {}",
                startScn, endScn.get());
        try {
            // Start session to mine these online logs.
            reader.database().startLogMinerSessionMiningOnline(connection,
                    startScn, endScn.get(), recordBufferMode);
        } catch (SQLException e) {
            String onlineLogFilesList = getFilesList(onlineLogFiles);
            log.warn("Failed to open LogMiner session with online log files: {}. Error: ",
                    onlineLogFilesList, e);
            log.debug("Switch to END_MINING because failed to open session.");
            if (isSqlExceptionFatal(e)) {
                throw new ConnectException("An error occurred while attempting to open a " +
                        "LogMiner session with the following online log files: "
                        + onlineLogFilesList + "\nError: ", e);
            }
            throw new MiningSessionStartException(e.getMessage(),
                    MiningSessionStartException.ErrorCode.SQL_EXCEPTION);
        }
    }

    /**
     * Applies the reader's fetch size to the statement on each call, then runs the poll query. Any
     * exception, not only SQLException, gives null.
     */
    public ResultSet select(Statement query, OracleRedoLogReader reader) {
        try {
            log.trace("Setting LogMiner fetch size = {}", reader.fetchSize());
            query.setFetchSize(reader.fetchSize());
            log.debug(
                    "Executing LogMiner query: {}",
                    logMinerPollSql
            );
            return LogUtils.executeQuery(query, logMinerPollSql);
        } catch (Exception e) {
            log.warn("Failed to select from V$LOGMNR_CONTENTS view.", e);
            return null;
        }
    }

    /**
     * Failures are logged and rethrown; PROCESS_ARCHIVED_LOGS moves to END_SESSION in both cases.
     */
    void processArchivedLogs(
            ResultSet rs,
            OracleCdcSourceRecordConverters.RedoLogRecordConverter recordConverter,
            OracleRedoLogReader reader,
            RecordDestination<OracleCdcSourceRecord> destination) throws SQLException {
        try {
            processLogs(rs, recordConverter, reader, destination, OffsetManagement.ARCHIVED_LOGS);
        } catch (Exception e) {
            log.warn("Exception while processing archived logs.", e);
            throw e;
        }
    }

    /**
     * Unlike the archived variant, it sets END_SESSION before rethrowing, because
     * PROCESS_ONLINE_LOGS sets no state of its own and would otherwise run again.
     */
    void processOnlineLogs(ResultSet rs,
            OracleCdcSourceRecordConverters.RedoLogRecordConverter recordConverter,
            OracleRedoLogReader reader,
            RecordDestination<OracleCdcSourceRecord> destination)
            throws SQLException {
        try {
            processLogs(rs, recordConverter, reader, destination, OffsetManagement.ONLINE_LOGS);
        } catch (Exception e) {
            log.warn("Exception while processing online logs.", e);
            // Force a session restart.
            log.warn("Switching to END_SESSION, because encountered exception while processing "
                    + "online logs.");
            state = State.END_SESSION;
            throw e;
        }
    }


    /**
     * Opens the converter on the result set and starts the current SCN, the SCN offset and the
     * original SCN at the reader's offset, so a result set with no rows leaves all three equal.
     * StateVariables carries them through the row loop and the offset helpers.
     */
    @SuppressWarnings({"checkstyle:JavaNCSS"})
    protected void processLogs(
            ResultSet rs,
            OracleCdcSourceRecordConverters.RedoLogRecordConverter recordConverter,
            OracleRedoLogReader reader,
            RecordDestination<OracleCdcSourceRecord> destination,
            OffsetManagement offsetManagement) throws SQLException {
        RedoLogSourceOffset currentOffset = reader.offset();
        log.trace("Opening LogMiner query result");
        recordConverter.open(rs);
        Scn currentScn = currentOffset.scn();
        final Scn originalScn = currentScn;
        Scn scnOffset = currentOffset.scn();
        int localRecordCount = 0;
        StateVariables stateVars = new StateVariables(rs, recordConverter,
                reader, destination, localRecordCount, currentOffset,
                currentScn, scnOffset, originalScn, offsetManagement);
        processResultSetWithStateVariable(stateVars);
    }

    /**
     * Reads rows until shutdown, the end of the result set, or the reader ending the session at a
     * transaction. For each row it sends heartbeats, handles dictionary mismatches, skips
     * irrelevant rows, sends the converted record, and restarts the session on a DDL record past
     * the offset. Early returns from the row loop commit their own offset and set END_SESSION; a
     * normal finish runs the long-running transaction hook, commits through maybeBumpOffset, then
     * moves to END_SESSION.
     */
    void processResultSetWithStateVariable(StateVariables stateVars)
            throws SQLException {
        while (stateVars.destination.isRunning()
                && stateVars.rs.next()) {
            // Get the SCN for this row.
            stateVars.currentScn =
                    Scn.parseOptionalScn(stateVars.rs.getBigDecimal("SCN")).get();

            // Send heartbeat events.
            produceHeartbeatRecord(
                    heartbeatManager,
                    stateVars.reader,
                    stateVars.currentScn,
                    stateVars.destination);

            try {
                // True means a mismatch under a behavior other than FAIL, so the row is skipped.
                if (throwOnDictionaryMismatch(stateVars.rs)) {
                    log.trace("Skipping record with dictionary mismatch");
                    continue;
                }
            } catch (DictionaryMismatchException e) {
                log.trace("Dictionary mismatch detected", e);
                // AUTO has just switched to REDO_LOG. The offset is committed at this row's own
                // SCN, not the next one, so mining resumes at this row with the redo-log
                // dictionary.
                stateVars.scnOffset =
                        Scn.parseOptionalScn(stateVars.currentScn).get();
                log.info("Committing scn offset: {}", stateVars.scnOffset.value());
                updateOffset(stateVars.reader, stateVars.currentOffset, stateVars.scnOffset);
                throw e;
            } catch (Exception e) {
                // A ConnectException from the FAIL behavior, or a failure reading the row, lands
                // here. The destination is failed before the exception is rethrown.
                log.error("Error detecting dictionary mismatch", e);
                stateVars.destination.failWith(e);
                throw e;
            }

            if (!stateVars.reader.isRelevant(stateVars.rs)) {
                // Not a relevant table.
                continue;
            }
            // After a break the end-of-batch steps still run, so the offset moves past the SCN of
            // the row where the reader ended the session.
            if (stateVars.reader.endMiningSession(
                    OracleTransactionId.fromResultSet(stateVars.rs))) {
                // The reader asked to end the mining session at this transaction.
                break;
            }
            // Convert the current row.
            final List<OracleCdcSourceRecord> records =
                    stateVars.recordConverter.readCurrentRow(stateVars.rs);
            if (records.isEmpty()) {
                log.trace("Skipping null converted record");
                continue;
            }
            // Only the first converted record is sent and counted.
            final OracleCdcSourceRecord record = records.get(0);
            try {
                // Send the record, retrying until the destination accepts it.
                drainRecordToQueue(stateVars, record);

                // localRecordCount is only used for logging; recordCount is the run total that
                // startFrom returns.
                stateVars.localRecordCount++;
                recordCount++;
                final Struct struct = (Struct) record.value();
                final Scn scn = Scn.parseOptionalScn(stateVars.currentScn).get();
                streamingMetrics.setCurrentScn(scn.value());
                // 5 is the DDL operation code. Other records, and DDL records at the current
                // offset SCN, don't restart the session.
                if (StructUtils.getByte(struct, "OPERATION_CODE") != RedoLogRecordSchema.DDL_OP_CODE
                        || stateVars.reader.offset().scn().equals(scn)) {
                    continue;
                }

                // A DDL record: commit past it and restart the LogMiner session.
                if (handleDdlOpcode(stateVars, scn)) {
                    // handleDdlOpcode always returns true, so a DDL record ends this result set
                    // without the end-of-batch hook or the offset bump.
                    return;
                }
            } catch (RecordDestination.DestinationClosedException e) {
                // The destination is closed: commit the current SCN and end the session.
                log.warn(
                        "Stopping while waiting to add record to destination within {} ms as "
                      + "the destination is closed.Exception: {}",
                        TIMEOUT.toMillis(),
                        e);

                // The record whose send failed is not past the offset. Committing its SCN rather
                // than the next one makes the next run start at that row again.
                stateVars.scnOffset = Scn.parseOptionalScn(stateVars.currentScn).get();
                log.info("Committing scn offset: {}", stateVars.scnOffset.value());
                updateOffset(stateVars.reader, stateVars.currentOffset, stateVars.scnOffset);
                log.trace("Switching to END_SESSION, because destination closed.");
                state = State.END_SESSION;
                return;
            } catch (InterruptedException e) {
                // Reset the interrupt flag.
                Thread.interrupted();
                // As with a closed destination, the offset stays at this row's SCN so the unsent
                // record is read again.
                log.warn(
                        "Stopping after being interrupted while waiting to add record to "
                      + "destination within {} ms. Exception: {}",
                        TIMEOUT.toMillis(),
                        e);
                // Commit the current SCN and end the session.
                stateVars.scnOffset = Scn.parseOptionalScn(stateVars.currentScn).get();
                log.info("Committing scn offset: {}", stateVars.scnOffset.value());
                updateOffset(stateVars.reader, stateVars.currentOffset, stateVars.scnOffset);
                log.trace("Switching to END_SESSION, because sending records to destination "
                        + "was interrupted.");
                state = State.END_SESSION;
                return;
            }
        }

        try {
            // Does nothing in this class. An override may send records and so raise the same two
            // exceptions as the row loop; those paths end the session without committing an
            // offset.
            handleLongRunningTransactions(stateVars.destination, stateVars.reader);
        } catch (RecordDestination.DestinationClosedException e) {
            log.warn("Unable to handle long-running transaction; the destination is closed. Exception: {}", e);
            state = State.END_SESSION;
            return;
        } catch (InterruptedException e) {
            // Reset the interrupt flag.
            Thread.interrupted();
            log.warn("Stopping after being interrupted while waiting to send record to remove "
                    + "the transaction. Exception: {}",
                    e);
            state = State.END_SESSION;
            return;
        }
        maybeBumpOffset(stateVars);
        stateTransition(stateVars);
    }

    /**
     * Hook for subclasses, called once after the row loop finishes normally; empty here.
     */
    void handleLongRunningTransactions(
            RecordDestination
                    <OracleCdcSourceRecord> destination,
            OracleRedoLogReader reader)
            throws RecordDestination.DestinationClosedException, InterruptedException {
    }

    /**
     * Retries with no limit, waiting up to TIMEOUT on each attempt, until send accepts the record.
     * Only DestinationClosedException or InterruptedException stop it.
     */
    private void drainRecordToQueue(StateVariables stateVars, OracleCdcSourceRecord record)
            throws RecordDestination.DestinationClosedException,
            InterruptedException {
        while (!stateVars.destination.send(
                record,
                TIMEOUT)) {
            log.trace(
                    "Unable to add record to destination within {} ms; retrying",
                    TIMEOUT.toMillis()
            );
        }
    }

    /**
     * Commits the SCN after the DDL so the new session does not read that change again, and ends
     * the session so the next run opens a fresh one. For a DDL at SCN 7000 the committed offset is
     * 7001. Always returns true.
     */
    boolean handleDdlOpcode(StateVariables stateVars, Scn scn) {
        log.info(
                "Received DDL operation with opcode {}, signaling we need to restart LogMiner "
                  + "session",
                RedoLogRecordSchema.DDL_OP_CODE);
        // Move the SCN offset past the DDL change.
        stateVars.scnOffset = scn.next();
        log.info("Committing scn offset: {}", stateVars.scnOffset.value());
        updateOffset(stateVars.reader, stateVars.currentOffset, stateVars.scnOffset);
        log.trace("Switching to END_SESSION, because received DDL operation.");
        state = State.END_SESSION;
        return true;
    }

    /**
     * Chooses the committed SCN after a full pass. For archived logs it is firstOnlineLogScn,
     * however far the rows went. For online logs it is one past the last row's SCN when that is
     * beyond the starting SCN: with a start of 1000 and a last row at 1050 the offset becomes
     * 1051, while a batch with no rows leaves it at 1000.
     */
    void maybeBumpOffset(StateVariables stateVars) throws SQLException {
        log.trace("Processed {} redo logs", stateVars.localRecordCount);
        stateVars.scnOffset = Scn.parseOptionalScn(stateVars.currentScn).get();
        if (stateVars.offsetManagement == OffsetManagement.ARCHIVED_LOGS) {
            // After the archived logs, continue from the first online log SCN.
            stateVars.scnOffset = firstOnlineLogScn;
        } else if (stateVars.currentScn.isAfter(stateVars.originalScn)) {
            // Advance past the last processed SCN.
            stateVars.scnOffset = stateVars.scnOffset.next();
        }
        // Commit offset.
        log.trace("Committing scn: {}", stateVars.scnOffset);
        updateOffset(stateVars.reader, stateVars.currentOffset, stateVars.scnOffset);
    }

    /**
     * Only logs the reason; every branch, including a state not listed, ends at END_SESSION.
     */
    void stateTransition(StateVariables stateVars) {
        if (!stateVars.destination.isRunning()) {
            log.trace("Switching to END_SESSION, because destination is closed.");
        } else if (state == State.PROCESS_ARCHIVED_LOGS) {
            log.trace("Switching to END_SESSION, because finished processing archived logs.");
        } else if (state == State.PROCESS_ONLINE_LOGS) {
            log.debug("Processed a batch of online logs successfully. Move on to open another "
                    + "session to select another batch.");
            log.trace("Switching to END_SESSION, because finished a batch successfully.");
        }
        state = State.END_SESSION;
    }

    /**
     * A row is a mismatch when STATUS is non-zero and INFO equals Dictionary Mismatch, ignoring
     * case. AUTO mode switches dictionaryMode to REDO_LOG and throws DictionaryMismatchException.
     * Otherwise FAIL throws ConnectException, and any other behavior logs a warning and returns
     * true so the caller skips the row. AUTO is checked first, so behaviorOnDictionaryMismatch
     * applies only in other modes.
     */
    private boolean throwOnDictionaryMismatch(ResultSet rs) throws SQLException {
        final int status = rs.getInt("STATUS");
        final String info = rs.getString("INFO");
        final String sqlRedo = rs.getString("SQL_REDO");
        final String tableName = rs.getString("TABLE_NAME");

        log.trace("Received log with status {}, info {}", status, info);

        // A non-zero status with INFO "Dictionary Mismatch" indicates a dictionary mismatch.
        if (status != 0 && "Dictionary Mismatch".equalsIgnoreCase(info)) {
            final String dictionaryMismatchErrorMessage =
                    "Encountered unparsable statement `" + sqlRedo + "` in table `" + tableName
                            + "`. If the dictionary location is configured to "
                            + "`online`, please ensure there are no DDL changes in the redo log "
                            + "history.";
            if (dictionaryMode == OracleCdcSourceConnectorConfig.DictionaryMode.AUTO) {
                log.info(
                        "Dictionary mismatch with AUTO dictionary mode. "
                                + "Attempting to find dictionary in archived redo logs."
                );
                dictionaryMode = OracleCdcSourceConnectorConfig.DictionaryMode.REDO_LOG;
                throw new DictionaryMismatchException(dictionaryMismatchErrorMessage);
            } else if (behaviorOnDictionaryMismatch
                    == OracleCdcSourceConnectorConfig.BehaviorOnFail.FAIL) {
                log.error(dictionaryMismatchErrorMessage);
                throw new ConnectException(dictionaryMismatchErrorMessage);
            } else {
                log.warn(dictionaryMismatchErrorMessage);
                return true;
            }
        }

        return false;
    }

    /**
     * Ends the LogMiner session and always moves to END_MINING whatever happens. Every Throwable
     * is swallowed, so cleanup in startFrom still runs.
     */
    @SuppressWarnings("checkstyle:IllegalCatch")
    public void endSession(Connection connection, OracleRedoLogReader reader) {
        log.trace("Starting END_SESSION.");
        try {
            reader.database().endLogMinerSession(connection);
        } catch (Throwable e) {
            /* Ending a session that is already ended, or on a connection that is down, can
               fail with both Exception and Error subtypes.
            */
            log.debug("Problem closing the LogMiner session, which is expected if the session " +
                    "or connection were interrupted");
        } finally {
            log.trace("Switching to END_MINING.");
            state = State.END_MINING;
        }
    }

    /**
     * Joins the compact file descriptions with commas for log and exception messages.
     */
    protected String getFilesList(List<RedoLogFile> redoLogFiles) {
        return redoLogFiles.stream()
                .map(redoLogFile -> redoLogFile.toCompactString())
                .collect(Collectors.joining(", "));
    }

    /**
     * Order-sensitive list equality. Going from [41, 17] to [42, 17] counts as a switch, and so do
     * the same numbers in a different order.
     */
    protected boolean hasLogSwitched(List<Long> lastFileSequences, List<Long> currentFileSequences) {
        return !currentFileSequences.equals(lastFileSequences);
    }

    /**
     * Builds a new offset that keeps sidPdb and tablePlacement from the offset read when
     * processing began, and replaces only the SCN.
     */
    protected void updateOffset(
            OracleRedoLogReader reader, RedoLogSourceOffset currentOffset, Scn scnOffset) {
        reader.offset(
            RedoLogSourceOffsets.create(
                    currentOffset.sidPdb(),
                    scnOffset,
                    currentOffset.tablePlacement()
            )
        );
    }

    /**
     * With a deviation of zero, the current database SCN is used as is. Otherwise the database
     * adjusts it, and the result must exceed the start SCN. For a start of 5000, an adjusted end
     * of 4990 or 5000 gives an empty result, and the run ends without mining.
     */
    protected Optional<Scn> getEndScn(
        Connection connection,
        OracleRedoLogReader reader,
        Scn startScn
    ) throws SQLException {
        final Scn endScn = reader.database().getCurrentScn(connection);
        final long deviation = reader.logMiningEndScnDeviation();
        if (deviation == 0) {
            return Optional.of(endScn);
        }

        final Scn endScnWithDeviation = reader.database().getEndScnWithDeviation(
            connection,
            endScn,
            deviation
        );

        if (endScnWithDeviation.value() <= startScn.value()) {
            // With the deviation applied, the end SCN does not exceed the start SCN, so there
            // is no valid range to mine. Skip this iteration.
            log.debug(
                    "End SCN with deviation - {} is smaller than or equal to the start SCN - {}"
                        + "of mining session. Ending current mining iteration.",
                    endScnWithDeviation.value(),
                    startScn.value()
            );
            return Optional.empty();
        } else {
            log.trace(
                    "End SCN: Before deviation is {}, after applying deviation is {}",
                    endScn.value(),
                    endScnWithDeviation.value()
            );
            return Optional.of(endScnWithDeviation);
        }
    }

    /**
     * In startFrom, END_MINING and the six constants after it share the default cleanup case.
     */
    enum State {
        START_MINING,
        FIRST_FILE_SEQ_QUERY,
        UPDATE_ARCHIVED_FILE_LIST,
        ADD_ARCHIVED_FILES,
        ADD_ONLINE_FILES,
        START_SESSION_MINING_ARCHIVED,
        START_SESSION_MINING_ONLINE,
        SELECT_ARCHIVED,
        SELECT_ONLINE,
        SECOND_FILE_SEQ_QUERY,
        PROCESS_ARCHIVED_LOGS,
        PROCESS_ONLINE_LOGS,
        END_SESSION,
        END_MINING,
        UPDATE_ONLINE_ARCHIVED_FILES_LIST,
        ADD_ONLINE_ARCHIVED_FILES,
        START_SESSION_MINING_ONLINE_ARCHIVED,
        SELECT_ONLINE_ARCHIVED,
        PROCESS_ONLINE_ARCHIVED_LOGS,
        SELECT_MINING_MODE
    }

    /**
     * Chooses how maybeBumpOffset picks the committed SCN at the end of a result set.
     */
    enum OffsetManagement {
        ARCHIVED_LOGS,
        ONLINE_LOGS;
    }

    /**
     * State shared while processing a LogMiner result set.
     */
    static class StateVariables {

        ResultSet rs;
        OracleCdcSourceRecordConverters.RedoLogRecordConverter
                recordConverter;
        OracleRedoLogReader reader;
        RecordDestination<OracleCdcSourceRecord> destination;
        /**
         * Records sent from this result set; used only for logging.
         */
        int localRecordCount;
        /**
         * Offset read when processing began; its sidPdb and tablePlacement are reused for every
         * commit.
         */
        RedoLogSourceOffset currentOffset;
        /**
         * SCN of the row being processed, updated before each row is handled.
         */
        Scn currentScn;
        /**
         * SCN most recently chosen for commit; each helper sets it right before calling
         * updateOffset.
         */
        Scn scnOffset;
        /**
         * Reader's SCN when processing began; online offsets advance only when the last row is
         * beyond it.
         */
        final Scn originalScn;
        final OffsetManagement offsetManagement;

        StateVariables(ResultSet rs, OracleCdcSourceRecordConverters.RedoLogRecordConverter recordConverter,
                       OracleRedoLogReader reader, RecordDestination<OracleCdcSourceRecord> destination,
                       int localRecordCount, RedoLogSourceOffset currentOffset, Scn currentScn,
                       Scn scnOffset, Scn originalScn, OffsetManagement offsetManagement) {
            this.rs = rs;
            this.recordConverter = recordConverter;
            this.reader = reader;
            this.destination = destination;
            this.localRecordCount = localRecordCount;
            this.currentOffset = currentOffset;
            this.currentScn = currentScn;
            this.scnOffset = scnOffset;
            this.originalScn = originalScn;
            this.offsetManagement = offsetManagement;
        }
    }
}
