package io.confluent.connect.oracle.cdc.mining;

import io.confluent.connect.oracle.cdc.OracleRedoLogReader;
import io.confluent.connect.oracle.cdc.heartbeat.HeartbeatManager;
import io.confluent.connect.oracle.cdc.record.OracleCdcSourceRecord;
import io.confluent.connect.oracle.cdc.util.RecordDestination;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A strategy to use for mining.
 */
public interface MiningStrategy {
  Logger log = LoggerFactory.getLogger(MiningStrategy.class);
  /**
   * Each heartbeat send attempt waits up to this long before it is retried.
   */
  Duration TIMEOUT = Duration.ofSeconds(90L);
  // Oracle error codes after which mining cannot continue
  List<Integer> FATAL_EXCEPTIONS = Collections.unmodifiableList(Arrays.asList(
      16331,
      65040, // ORA-65040 operation not allowed from a pluggable database
      2002, // ORA-02002: error writing audit trail
      257 // ORA-00257: archiver error. Connect internal only, until freed
  ));

  /**
   * Mine the redo logs, sending the read records to the given destination.
   * @param conn The Oracle connection
   * @param logReader The main driver for the reads
   * @param stream The destination for the read records
   * @return The result of the mining run.
   * @throws SQLException on any failure while reading.
   */
  long mineRedoLogs(
      Connection conn,
      OracleRedoLogReader logReader,
      RecordDestination<OracleCdcSourceRecord> stream
  ) throws SQLException;

  /**
   * Matches only the vendor error code, not the SQL state or message.
   */
  default boolean isSqlExceptionFatal(SQLException exception) {
    return FATAL_EXCEPTIONS.contains(exception.getErrorCode());
  }

  default Optional<OracleCdcSourceRecord> getHeartbeatRecord(
      HeartbeatManager heartBeatManager,
      OracleRedoLogReader logReader,
      Scn currentScn) {
    Map<String, String> sourcePartition =
            logReader.offset().sourcePartition();

    Map<String, ?> offsets;
    // Uses the lowest in-flight SCN when one exists, keeping the heartbeat offset no later than
    // it; otherwise the current SCN.
    if (logReader.getInFlightTransactionManager().getMinInFlightScn().isPresent()) {
      offsets = logReader.offset().offsetsWith(
              logReader.getInFlightTransactionManager().getMinInFlightScn().get());
    } else {
      offsets = logReader.offset().offsetsWith(currentScn);
    }
    // Empty when heartbeats are off or the timer has not expired, per the log below.
    return heartBeatManager.getHeartBeatRecord(sourcePartition, offsets);
  }

  default void produceHeartbeatRecord(
      HeartbeatManager heartbeatManager,
      OracleRedoLogReader logReader,
      Scn currentScn,
      RecordDestination<OracleCdcSourceRecord> destination) {

    Optional<OracleCdcSourceRecord> maybeHeartbeatRecord =
            getHeartbeatRecord(heartbeatManager, logReader, currentScn);

    if (maybeHeartbeatRecord.isPresent()) {
      OracleCdcSourceRecord heartbeatRecord = maybeHeartbeatRecord.get();
      try {
        log.trace("Sending heartbeat record to queue: {}", heartbeatRecord);
        // Each false return means the timeout passed; this keeps retrying, so the caller blocks
        // while the destination stays open and full.
        while (!destination.send(heartbeatRecord,TIMEOUT)) {
          log.trace("Unable to add heartbeat record to destination within {} ms; retrying",
                  TIMEOUT.toMillis());
        }
      } catch (RecordDestination.DestinationClosedException e) {
        log.warn("Stopping while waiting to add heartbeat record to destination within {} ms"
                        + " as the destination is closed."
                        + "Exception: {}",
                TIMEOUT.toMillis(), e);
      } catch (InterruptedException e) {
        // This clears the thread's interrupt flag; the heartbeat is dropped and no exception
        // reaches the caller.
        Thread.interrupted();
        log.warn("Stopping after being interrupted while waiting to add heartbeat"
                        + " record to destination within {} ms. Exception: {}",
                TIMEOUT.toMillis(), e);
      }
    } else {
      log.trace("Not producing heartbeat record as either it's not enabled"
              + " or the timer has not expired yet");
    }
  }
}
