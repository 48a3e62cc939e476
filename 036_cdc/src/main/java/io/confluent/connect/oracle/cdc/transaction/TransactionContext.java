/*
 * Pulls the transaction id, operation code, SCN, rollback flag and operation timestamp out of a
 * redo log record so that records can be grouped by transaction. fromSourceRecord first checks the
 * record's value schema by identity, then fromRedoLogRecord checks the struct's own schema by
 * equality. Either mismatch returns empty, which callers take as a record that belongs to no
 * transaction.
 */
package io.confluent.connect.oracle.cdc.transaction;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.Date;
import java.util.Optional;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.source.SourceRecord;

public class TransactionContext {
  private final OracleTransactionId transactionId;
  private final byte opCode;
  /**
   * Kept as a primitive long; getScn wraps it in a new Scn on every call, so each caller gets its
   * own instance.
   */
  private final long scn;
  private final boolean rollback;
  private final long opTimestamp;

  public TransactionContext(OracleTransactionId transactionId,
                            byte opCode,
                            long scn,
                            boolean rollback,
                            long opTimestamp) {
    this.transactionId = transactionId;
    this.opCode = opCode;
    this.scn = scn;
    this.rollback = rollback;
    this.opTimestamp = opTimestamp;
  }

  public static <RecordT extends SourceRecord>
      Optional<TransactionContext> fromSourceRecord(RecordT recordT) {
    if (recordT.valueSchema() != RedoLogRecordSchema.getSchema()) {
      // Uses an object identity check instead of an equality check to speed up comparisons.
      return Optional.empty();
    }
    Struct redoLogRecord = (Struct) recordT.value();
    return fromRedoLogRecord(redoLogRecord);
  }

  public static Optional<TransactionContext> fromRedoLogRecord(Struct redoLogRecord) {
    if (!RedoLogRecordSchema.getSchema().equals(redoLogRecord.schema())) {
      return Optional.empty();
    }
    // Timestamp.fromLogical turns the TIMESTAMP Date into epoch milliseconds, which is what
    // getOpTimestamp returns.
    return Optional.of(new TransactionContext(
        OracleTransactionId.fromRedoLog(redoLogRecord),
        redoLogRecord.getInt8("OPERATION_CODE"),
        redoLogRecord.getInt64("SCN"),
        redoLogRecord.getBoolean("ROLLBACK"),
        Timestamp.fromLogical(Timestamp.SCHEMA,
            (Date) redoLogRecord.get("TIMESTAMP"))));
  }

  public OracleTransactionId getTransactionId() {
    return transactionId;
  }

  public byte getOpCode() {
    return opCode;
  }

  public Scn getScn() {
    return new Scn(scn);
  }

  public long getOpTimestamp() {
    return opTimestamp;
  }

  public boolean isRollback() {
    return rollback;
  }
}
