/*
 * Runs one LogMiner session in continuous-mine mode from the reader's offset SCN, streams rows
 * from the poll query through the reader's converter into the destination, and then moves the
 * reader offset past the last SCN sent. The dictionary mode is kept across calls: AUTO starts as
 * ONLINE and switches to REDO_LOG after a dictionary mismatch, so a later call opens its session
 * with the redo-log dictionary. A DDL record ends the call early and sets the offset to resume
 * just after it.
 */
package io.confluent.connect.oracle.cdc.mining;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.DictionaryMode;
import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.RecordBufferMode;
import io.confluent.connect.oracle.cdc.OracleCdcSourceTaskConfig;
import io.confluent.connect.oracle.cdc.OracleRedoLogReader;
import io.confluent.connect.oracle.cdc.heartbeat.HeartbeatManager;
import io.confluent.connect.oracle.cdc.logging.LogUtils;
import io.confluent.connect.oracle.cdc.offsets.RedoLogSourceOffsets;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecordConverters;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StructUtils;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.Statement;
import java.util.List;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for continuous mining strategy
 */
public class WithContinuousMining implements MiningStrategy {

  private static final Logger log = LoggerFactory.getLogger(WithContinuousMining.class);

  private final String logMinerPollSql;
  private final boolean isAutoDictionaryMode;
  private final RecordBufferMode recordBufferMode;
  private final HeartbeatManager heartbeatManager;
  /**
   * The only field changed after construction. It is set to REDO_LOG in the mismatch handler and
   * read when the next session is opened, hence volatile.
   */
  private volatile DictionaryMode dictionaryMode;
  private final StreamingMetrics streamingMetrics;

  public WithContinuousMining(String logMinerPollSql,
                              OracleCdcSourceTaskConfig config,
                              HeartbeatManager heartbeatManager,
                              StreamingMetrics streamingMetrics) {
    this.logMinerPollSql = logMinerPollSql;
    // AUTO is never passed to the database; it maps to ONLINE until a mismatch is seen.
    isAutoDictionaryMode = config.dictionaryMode() == DictionaryMode.AUTO;
    dictionaryMode =
        isAutoDictionaryMode ? DictionaryMode.ONLINE : config.dictionaryMode();
    this.recordBufferMode = config.recordBufferMode();
    this.heartbeatManager = heartbeatManager;
    this.streamingMetrics = streamingMetrics;

  }

  /**
   * Mine the logs using the continuous mine option
   *
   * @param connection JDBC connection
   * @param reader the log reader
   * @param destination consumer of the records
   * @return number of records sent
   */
  @Override
  public long mineRedoLogs(Connection connection, OracleRedoLogReader reader,
                           RecordDestination<OracleCdcSourceRecord> destination)
      throws SQLException {
    // Counts records accepted by the destination, not rows read. It is returned, and the finally
    // block uses it to decide whether the offset moves.
    long totalOffset = 0;
    // Updated for every row read, including rows later skipped.
    Scn scn = Scn.zeroScn();
    // SCN of the last record sent; the finally block uses it only when at least one record was
    // sent.
    Scn lastSentScn = Scn.zeroScn();

    try {
      log.info("Start LogMiner CONTINUOUS_MINE session at {} in mode {}",
                reader.offset().scn(), dictionaryMode);
      reader.database().startLogMinerSessionContinuousMine(connection,
          reader.offset().scn(), dictionaryMode, recordBufferMode);
    } catch (SQLRecoverableException e) {
      log.warn("Faced recoverable exception when opening the LogMiner " +
          "session, retrying...", e);
      String errMsg = e.getMessage();
      // Only these two messages recycle the pool; every recoverable error here is rethrown either
      // way.
      if (errMsg.contains("Socket read timed out")
          || errMsg.contains("Closed Connection")) {
        log.debug("The current connection has been closed due to being idle " +
            "for too long. Committing offset, and reestablishing connection.");
        reader.database().connectionPool().recycleConnections();
      }
      throw e;
    } catch (SQLException e) {
      log.error("Failed to open the LogMiner session", e);
      // This happens before the try below, so its finally block does not run and no session is
      // ended here.
      throw new ConnectException("Failed to open LogMiner session.", e);
    }
    try (Statement query = connection.createStatement()) {
      log.trace("Setting LogMiner fetch size = {}", reader.fetchSize());
      query.setFetchSize(reader.fetchSize());
      log.trace("Executing LogMiner query: {}", logMinerPollSql);
      try (ResultSet resultSet = LogUtils.executeQuery(query, logMinerPollSql)) {
        OracleCdcSourceRecordConverters.RedoLogRecordConverter recordConverter =
            reader.provideConverter();

        log.trace("Opening LogMiner query result");
        // The converter must be opened on this result set before readCurrentRow is called for its
        // rows.
        recordConverter.open(resultSet);

        // The running check comes before each next(), so a stop leaves unread rows behind, and the
        // finally block still records what was sent.
        while (destination.isRunning() && resultSet.next()) {
          BigDecimal resultScn = resultSet.getBigDecimal("SCN");

          // get() expects every row to carry a non-null SCN.
          scn = Scn.parseOptionalScn(resultScn).get();

          // Called for every row, before the relevance filter, so rows that are skipped still
          // reach the heartbeat logic with their SCN.
          produceHeartbeatRecord(heartbeatManager, reader, scn, destination);

          if (!reader.isRelevant(resultSet)) {
            continue;
          }

          List<OracleCdcSourceRecord> records =
              recordConverter.readCurrentRow(resultSet);
          if (records.isEmpty()) {
            // The converter may produce no record for a row
            log.trace("Skipping null converted record");
            continue;
          }
          OracleCdcSourceRecord record = records.get(0);

          try {
            LogUtils.logTrace(log, record, "Sending record to queue");
            // A full destination keeps this loop retrying in TIMEOUT steps; it ends only when the
            // send succeeds or throws.
            while (!destination.send(record, TIMEOUT)) {
              log.trace(
                  "Unable to add record to destination within {} ms; retrying",
                  TIMEOUT.toMillis()
              );
            }

            totalOffset++;
            lastSentScn = scn;
            Struct struct = (Struct) record.value();
            streamingMetrics.setCurrentScn(scn.value());
            // A DDL at exactly the session's start SCN does not restart again. For example, a DDL
            // at 1500 with offset 1000 sets the offset to 1501, and the new session's DDL at 1501
            // would not restart it a second time.
            if (StructUtils.getByte(struct, "OPERATION_CODE") == RedoLogRecordSchema.DDL_OP_CODE
                && !reader.offset().scn().equals(scn)) {
              // A DDL operation requires restarting the LogMiner session
              // from the SCN after this record
              log.debug("Received DDL operation with opcode {}, " +
                      "signalling we need to restart LogMiner session",
                  RedoLogRecordSchema.DDL_OP_CODE);
              reader.offset(RedoLogSourceOffsets.create(reader.offset().sidPdb(),
                  scn.next(),
                  reader.offset().tablePlacement()));
              // Returning still runs the finally block, which ends the session and writes the same
              // offset again, since lastSentScn equals scn.
              return totalOffset;
            }
          } catch (RecordDestination.DestinationClosedException e) {
            log.trace(
                "Stopping after being interrupted while waiting to add record to destination within {} ms",
                TIMEOUT.toMillis()
            );
            return totalOffset;
          } catch (InterruptedException e) {
            // Clears the thread's interrupt flag. The record being sent is not counted, so the
            // offset stays at the last accepted record.
            Thread.interrupted();
            log.trace(
                "Stopping after being interrupted while waiting to add record to destination within {} ms",
                TIMEOUT.toMillis()
            );
            return totalOffset;
          }
        }
        log.trace("Converted and sent {} redo logs records", totalOffset);
      }
    } catch (DictionaryMismatchException e) {
      // Nothing is thrown here. The method returns the count so far, and the finally block
      // advances the offset past what was sent.
      if (isAutoDictionaryMode) {
        // To recover, switch to REDO_LOG mode and restart LogMiner session
        dictionaryMode = DictionaryMode.REDO_LOG;
        log.info("Dictionary mismatch when in auto dictionary mode. Restarting session using redo log dictionary");
      } else {
        log.error("Dictionary mismatch. Please ensure there were no DDL operations to the" +
                "database. To recover, please ensure the dictionary is extracted to the redo logs" +
                "and restart the connector with {} set to `auto` or `redo_log`",
            "oracle.dictionary.mode");
        // Outside auto mode the failure is handed to the destination instead of thrown, and the
        // method returns normally.
        destination.failWith(new ConnectException(e));
      }
    } catch (SQLRecoverableException e) {
      // Unlike a failure while opening the session, a recoverable error during the query is not
      // rethrown; the call ends with the records sent so far.
      if (e.getMessage().contains("Socket read timed out")
          || e.getMessage().contains("Closed Connection")) {
        log.debug("The current connection has been closed due to being idle " +
            "for too long. Committing offset, and reestablishing connection.");
        reader.database().connectionPool().recycleConnections();
      }
    } finally {
      // The offset moves to one past the last SCN sent, e.g. last sent at SCN 1000 resumes at 1001.
      // With nothing sent it is left as is.
      if (totalOffset != 0) {
        reader.offset(RedoLogSourceOffsets.create(reader.offset().sidPdb(),
            lastSentScn.next(), reader.offset().tablePlacement()));
      }

      try {
        // Ending the session runs after every outcome of the query, including early returns. A
        // failure here is only logged at debug level.
        reader.database().endLogMinerSession(connection);
      } catch (Throwable t) {
        log.debug(
            "Problem closing the LogMiner session, which is expected if the session or connection were interrupted");
      }
    }

    // Reached after a finished result set, a stop, or a handled mismatch or recoverable error.
    return totalOffset;
  }
}
