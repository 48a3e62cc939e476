package io.confluent.connect.oracle.cdc.transaction;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.DateTimeUtils;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.metrics.StreamingMetrics;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A blocking queue that is aware of transactions and can handle rollbacks. This queue is used to
 * buffer records for a task so that they can be emitted in the correct order and to handle
 * rollbacks of records.
 *
 * <p>Invariant: The queue only maintains transactions which are in flight. Once the changes in
 * the transaction are committed or rolledback, they are removed from the queue.
 *
 * @param <RecordT> The type of record that this queue can hold.
 */
public class TransactionAwareBlockingQueue<RecordT extends SourceRecord>
    extends AbstractQueue<RecordT> implements BlockingQueue<RecordT> {
  /**
   * The logger for this class.
   */
  private static final Logger log =
      LoggerFactory.getLogger(TransactionAwareBlockingQueue.class);
  /**
   * Records currently buffered in the transaction manager that need to be emitted once the
   * transaction is committed. Once the transaction is committed or rolled back, the records
   * are removed from this map.
   */
  final Map<OracleTransactionId, LinkedList<RecordT>> inFlightTransactions = new HashMap<>();
  /**
   * The queue of records that have been emitted by the transaction manager. These records are
   * ready to be emitted by the task.
   */
  private final ArrayBlockingQueue<RecordT> emitRecords;

  /**
   * The metrics object for this transaction manager.
   */
  private final StreamingMetrics streamingMetrics;

  /**
   * The timezone of the database.
   */
  private final TimeZone dbTimezone;

  /**
   * The map of in-flight transaction IDs to their metadata, kept in insertion order. The
   * TransactionMetadata object stores the SCN and the timestamp of each transaction so that
   * the oldest buffered transaction can be reported in the metrics. Entries are removed when
   * the transaction is committed, rolled back or dropped.
   */
  private final Map<OracleTransactionId, TransactionMetadata> inFlightTransactionsMetadata;

  /**
   * Constructs a transaction aware blocking queue with the given capacity. The capacity is used
   * to limit the number of records that can be buffered.
   *
   * @param capacity        The maximum number of records that can be buffered.
   * @param streamingMetrics The metrics object for this transaction manager.
   * @param dbTimezone     The timezone of the database to adjust the timezone of the timestamp from
   *                       LogMiner.
   */
  public TransactionAwareBlockingQueue(int capacity,
                                       StreamingMetrics streamingMetrics,
                                       TimeZone dbTimezone) {
    // The capacity bounds only records ready to emit; records held for open transactions are not
    // counted against it. ArrayBlockingQueue rejects a capacity below 1.
    this.emitRecords = new ArrayBlockingQueue<>(capacity);
    this.streamingMetrics = streamingMetrics;
    // Insertion order matters: updateTxnBufferMetrics treats the first entry as the oldest
    // buffered transaction. computeIfAbsent never moves an existing key, so each transaction keeps
    // the position of its first buffered record.
    this.inFlightTransactionsMetadata = new LinkedHashMap<>();
    this.dbTimezone = dbTimezone;
  }

  /**
   * Returns an iterator for the buffered records. The iterator can be used to iterate over the
   * records in the buffer.
   *
   * @return An iterator to iterate over the records in the buffer.
   */
  @Override
  public Iterator<RecordT> iterator() {
    // Covers only records ready to emit, never records held for open transactions.
    return emitRecords.iterator();
  }

  /**
   * Returns the number of records buffered in the queue.
   *
   * @return The number of records buffered in the queue.
   */
  @Override
  public int size() {
    // Records buffered for open transactions are not included, so this can be 0 while transactions
    // are held.
    return emitRecords.size();
  }

  /**
   * Adds the given record. Redo log records are buffered with their transaction; other records
   * are put into the emit queue, waiting for space if necessary.
   *
   * @param recordT the element to add
   * @throws NullPointerException if the specified element is null
   */
  @Override
  public void put(RecordT recordT) throws InterruptedException {
    Objects.nonNull(recordT);
    // Only records whose value schema is the redo log schema instance take the transaction path.
    Optional<TransactionContext> transactionId = TransactionContext.fromSourceRecord(recordT);
    if (transactionId.isPresent()) {
      // Uses put, so emitting a committed transaction blocks until the emit queue has room for
      // each record.
      putTransaction(transactionId.get(), recordT, (q, record) -> q.put(record));
    } else {
      // Remove-transaction control records are acted on only by the timed offer; this method
      // rejects them.
      if (isRemoveTransactionRecord(recordT)) {
        throw new UnsupportedOperationException(
            "Unsupported operation: Removing transaction from buffer is not supported by this "
                + "method."
        );
      } else {
        emitRecords.put(recordT);
      }
    }
  }

  /**
   * Process a record for a transaction. The record is added to the list of records for the
   * transaction. If the record is a commit record, the transaction is committed and all the
   * records for the transaction are emitted. If the record is a rollback record, the transaction
   * is rolledback and all the records for the transaction are dropped. If the record is a record
   * that needs to be rolled back, the record is dropped. If the record is not a commit
   * or rollback record, the record is added to the list of records for the transaction and is
   * maintained in the buffer.
   *
   * @param context  the transaction context
   * @param recordT  The record to process for the transaction.
   * @param enqueuer The function to add the record to the emit records queue. This is used to
   *                 emit the records for the transaction once it is committed. Since the emit
   *                 records queue is an ArrayBlockingQueue, this is a functional interface that
   *                 can throw an InterruptedException.
   *
   * @throws InterruptedException If the thread is interrupted while processing the record. This
   *                              is propagated to the caller so that the thread can be interrupted
   *                              and stopped.
   */
  private void putTransaction(TransactionContext context,
                              RecordT recordT,
                              InterruptableBiConsumer<BlockingQueue<RecordT>, RecordT> enqueuer)
      throws InterruptedException {
    final OracleTransactionId transactionId = context.getTransactionId();
    final long scn = context.getScn().value();
    final byte opCode = context.getOpCode();
    switch (opCode) {
      case RedoLogRecordSchema.COMMIT_OP_CODE:
        // The entry is removed before any check, so a transaction with no buffered records is
        // forgotten and nothing is emitted for it, not even this record.
        LinkedList<RecordT> committed = inFlightTransactions.remove(transactionId);
        inFlightTransactionsMetadata.remove(transactionId);
        if (committed == null || committed.isEmpty()) {
          updateTxnBufferMetrics();
          return;
        }
        Optional<TransactionContext> firstRecord = TransactionContext.fromSourceRecord(
            committed.peek()
        );
        // This may remove the first record from committed as a side effect, so it is not emitted
        // even when other records remain.
        if (isIrrelevantTransaction(committed, firstRecord)) {
          updateTxnBufferMetrics();
          return;
        }
        streamingMetrics.setLastProcessedTransactionId(transactionId.toXidString());
        // The record is appended last so it is emitted after the transaction's changes and also
        // gets the commit SCN.
        committed.add(recordT);
        // Every record, including the one just appended, is stamped before any is enqueued.
        populateCommitScn(context.getScn(), committed);
        // Records leave in buffered order; records with operation code 0 are dropped here.
        for (RecordT r : committed) {
          if (shouldEmitRecord(r)) {
            enqueuer.accept(emitRecords, r);
          }
        }
        break;
      // All buffered records and metadata for the transaction are discarded and nothing is
      // emitted.
      case RedoLogRecordSchema.ROLLBACK_OP_CODE:
        inFlightTransactions.remove(transactionId);
        inFlightTransactionsMetadata.remove(transactionId);
        streamingMetrics.setLastProcessedTransactionId(transactionId.toXidString());
        break;
      default:
        // Any records already buffered for the transaction are discarded. If this record is not a
        // rollback, it starts a new list and is its first element; isIrrelevantTransaction later
        // strips it. Metadata is not reset, so the first record's SCN and timestamp are still
        // reported.
        if (opCode == RedoLogRecordSchema.START_OP_CODE) {
          inFlightTransactions.remove(transactionId);
        }
        // Rollback records are never buffered; they only remove earlier records.
        if (context.isRollback()) {
          handleRollbackRecord(transactionId, recordT);
        } else {
          inFlightTransactions.computeIfAbsent(
              transactionId, k -> new LinkedList<>()
          ).add(recordT);
          // Metadata is created only for the first buffered record. Later records do not change
          // the reported SCN or timestamp.
          inFlightTransactionsMetadata.computeIfAbsent(
              transactionId,
              k -> new TransactionMetadata(
                  scn,
                  DateTimeUtils.getAdjustedTimestamp(context.getOpTimestamp(), dbTimezone))
          );
        }
        break;
    }
    // Early returns in the commit branch update the metrics themselves before leaving.
    updateTxnBufferMetrics();
  }

  /**
   * Check if the record should be emitted. The record should be emitted if it is not an internal
   * mining record. There are internal mining records that are added to the redo log that can
   * be safely ignored.
   *
   * @param record The record to check.
   * @return True if the record should be emitted, false otherwise.
   */
  private boolean shouldEmitRecord(RecordT record) {
    // getInt8 returns a Byte, so the comparison is against a boxed zero.
    return !((Struct) record.value()).getInt8("OPERATION_CODE")
        .equals(RedoLogRecordSchema.INTERNAL_OP_CODE);
  }

  /**
   * Update the metrics for the transaction buffer.
   */
  private void updateTxnBufferMetrics() {
    streamingMetrics.setCountActiveTransactionsInBuffer(inFlightTransactionsMetadata.size());
    if (!inFlightTransactionsMetadata.isEmpty()) {
      // With insertion order, the first entry is the transaction seen earliest, not necessarily
      // the one with the lowest SCN.
      Map.Entry<OracleTransactionId, TransactionMetadata> oldestEntry =
          inFlightTransactionsMetadata.entrySet().iterator().next();
      streamingMetrics.setOldestTransactionIdInBuffer(oldestEntry.getKey().toXidString());
      streamingMetrics.setOldestScnInBuffer(oldestEntry.getValue().getScn());
      streamingMetrics.setOldestTimestampInBuffer(oldestEntry.getValue().getOpTimestamp());
    } else {
      // -1 marks "no transaction buffered" for all three metrics.
      streamingMetrics.setOldestTransactionIdInBuffer("-1");
      streamingMetrics.setOldestScnInBuffer(-1L);
      streamingMetrics.setOldestTimestampInBuffer(-1L);
    }
  }

  /**
   * Handle a rollback record. The rollback record is used to handle the rollback of records
   * for a transaction. The rollback record is dropped and the records for the transaction are
   * rolledback. Logic is based on opcode of the record that needs to be rolled back in addition
   * data from the redo log record.
   *
   * @param transactionId The transaction id for the record.
   * @param rollbackRecord The rollback record to process.
   */
  private void handleRollbackRecord(OracleTransactionId transactionId, RecordT rollbackRecord) {
    // This is the rollback record's own opcode; undoOpCode maps it to the opcode of the record it
    // cancels.
    final byte opCode = getOpCode(rollbackRecord);
    Optional<Byte> undoOpCodeOpt = undoOpCode(opCode);
    if (!undoOpCodeOpt.isPresent()) {
      log.debug("Skipping handling rollback record for operation code: {}", opCode);
      return;
    }
    final byte undoOpCode = undoOpCodeOpt.get();
    // With nothing buffered there is nothing to undo. This check also guarantees that the handlers
    // below start with a non-empty list.
    if (!inFlightTransactions.containsKey(transactionId)
        || inFlightTransactions.get(transactionId).isEmpty()) {
      return;
    }
    if (undoOpCode == RedoLogRecordSchema.UPDATE_OP_CODE) {
      handleUpdateRollback(transactionId, rollbackRecord);
    } else {
      handleInsertOrDeleteRollback(transactionId, undoOpCode);
    }
  }

  /**
   * Handle a rollback record for an insert or delete operation. Undoes all changes to the last
   * inserted or deleted row by the rollback operation.
   *
   * @param transactionId The transaction id for the row.
   * @param undoOpCode The operation code of the record that is being rolled back.
   */
  private void handleInsertOrDeleteRollback(OracleTransactionId transactionId, byte undoOpCode) {
    // Once the matching record is found, remove it from the list of records for the transaction.
    while (!inFlightTransactions.get(transactionId).isEmpty()) {
      // Records are removed from the end, and the matching record is removed too. Example: opcodes
      // [1, 3, 1, 3] with undo opcode 1 leave [1, 3]. If no record matches, the list is emptied.
      RecordT lastRecordInTxn = inFlightTransactions.get(transactionId).removeLast();
      if (getOpCode(lastRecordInTxn) == undoOpCode) { // Once matching line is found - stop.
        break;
      }
    }
  }

  /**
   * Handle a rollback record for an update operation.
   *
   * <p>Rollback records with the CSF flag set are ignored. Otherwise the last record of the
   * transaction is removed. If that record was an update, the continuation records for the same
   * row that precede it are removed as well. If it was an internal record (code 0) for the same
   * row, records are removed from the end of the transaction until a record that ends the
   * rollback is reached; that record is removed too only if it is a placeholder update.</p>
   *
   * @param transactionId The transaction id for the record.
   * @param rollbackRecord The rollback record to process.
   */
  private void handleUpdateRollback(OracleTransactionId transactionId, RecordT rollbackRecord) {
    // Rollback records with CSF set are ignored entirely.
    if (isCsfSet(rollbackRecord)) {
      return;
    }
    // The last record is removed whatever its opcode. If it is neither opcode 3 nor an opcode 0
    // record for the same row, that single removal is all that happens.
    RecordT lastRecordInTxn = inFlightTransactions.get(transactionId).removeLast();
    if (getOpCode(lastRecordInTxn) == RedoLogRecordSchema.UPDATE_OP_CODE) {
      removeContinuationRecords(transactionId, rollbackRecord);
      return;
    }
    if (getOpCode(lastRecordInTxn) == RedoLogRecordSchema.INTERNAL_OP_CODE
        && matchingRowID(rollbackRecord, lastRecordInTxn)) {
      // Records are removed from the end until one ends the rollback. If none does, the list is
      // emptied.
      while (!inFlightTransactions.get(transactionId).isEmpty()) {
        lastRecordInTxn = inFlightTransactions.get(transactionId).peekLast();
        // The record that ends the rollback is kept unless it is a placeholder update.
        if (shouldEndRollback(lastRecordInTxn)) {
          if (isPlaceholderUpdate(lastRecordInTxn)) {
            inFlightTransactions.get(transactionId).removeLast();
          }
          return;
        }
        inFlightTransactions.get(transactionId).removeLast();
      }
    }
  }

  /**
   * Remove all the continuation records for the given rollback record. Continuation records are
   * identified by the CSF flag set to true in the redo log record.
   *
   * @param transactionId The transaction id for the record.
   * @param rollbackRecord The rollback record to process.
   */
  private void removeContinuationRecords(OracleTransactionId transactionId, RecordT rollbackRecord) {
    // Stops at the first record from the end that either lacks CSF or belongs to another row.
    while (!inFlightTransactions.get(transactionId).isEmpty()) {
      RecordT lastRecordInTxn = inFlightTransactions.get(transactionId).peekLast();
      if (isCsfSet(lastRecordInTxn) && matchingRowID(rollbackRecord, lastRecordInTxn)) {
        inFlightTransactions.get(transactionId).removeLast();
      } else {
        break;
      }
    }
  }

  /**
   * Check if the CSF flag is set for the given record. The CSF flag is used to indicate if
   * the SQL_REDO is continued in the next record. The CSF flag is set to true if the SQL_REDO
   * is continued in the next record.
   *
   * @param record The record to check.
   * @return True if the CSF flag is set, false otherwise.
   */
  private boolean isCsfSet(RecordT record) {
    return ((Struct) record.value()).getBoolean("CSF");
  }

  /**
   * Check if the record is a placeholder update, i.e. an update record whose ROW ID is
   * AAAAAAAAAAAAAAAAAA.
   *
   * @param record The record to check.
   * @return True if the record is a placeholder update, false otherwise.
   */
  private boolean isPlaceholderUpdate(RecordT record) {
    // Objects.equals makes a null row ID simply not a placeholder.
    return getOpCode(record) == RedoLogRecordSchema.UPDATE_OP_CODE
        && Objects.equals(getRowID(record), "AAAAAAAAAAAAAAAAAA");
  }

  /**
   * Check if the rollback should end at the last record in the transaction. The rollback ends
   * at a relevant internal record or at a record with operation code 1, 2, 3 or 6.
   *
   * @param record The last record in the transaction.
   * @return True if the rollback should end, false otherwise.
   */
  private boolean shouldEndRollback(RecordT record) {
    // Any other opcode is removed while walking back.
    switch (getOpCode(record)) {
      case RedoLogRecordSchema.INTERNAL_OP_CODE:
        return relevantInternalRec(record);
      case RedoLogRecordSchema.INSERT_OP_CODE:
      case RedoLogRecordSchema.DELETE_OP_CODE:
      case RedoLogRecordSchema.UPDATE_OP_CODE:
      case RedoLogRecordSchema.START_OP_CODE:
        return true;
      default:
        return false;
    }
  }

  /**
   * Check if the internal record is relevant. The internal record is relevant if the relFileNum
   * field is non-zero.
   *
   * @param rec The internal record to check.
   * @return True if the internal record is relevant, false otherwise.
   */
  private boolean relevantInternalRec(RecordT rec) {
    return getRelFileNum(rec).longValue() != 0L;
  }

  /**
   * Retrieve the relFileNum field from the record. The relFileNum field is used to identify
   * the relative file number of the record.
   *
   * @param record The record to retrieve the relFileNum field from.
   * @return The relFileNum field from the record.
   */
  private Long getRelFileNum(RecordT record) {
    return ((Struct) record.value()).getInt64(
        RedoLogRecordSchema.toConnectFieldName("REL_FILE#")
    );
  }

  /**
   * Check if the row ID of the two records match.
   *
   * @param recordA The first record to compare.
   * @param recordB The second record to compare.
   * @return True if the row ID of the two records match, false otherwise.
   */
  private boolean matchingRowID(RecordT recordA, RecordT recordB) {
    return getRowID(recordA).equals(getRowID(recordB));
  }

  /**
   * Retrieve the row ID field from the record. The row ID field is used to identify the row
   * that the record is related to.
   *
   * @param record The record to retrieve the row ID field from.
   * @return The row ID field from the record.
   */
  private String getRowID(RecordT record) {
    return ((Struct) record.value()).getString("ROW_ID");
  }

  /**
   * Retrieve the operation code field from the record.
   *
   * @param record The record to retrieve the operation code field from.
   * @return The operation code field from the record.
   */
  private Byte getOpCode(RecordT record) {
    return ((Struct) record.value()).getInt8("OPERATION_CODE");
  }

  /**
   * Get the undo operation code for the given operation code. The undo operation code is used to
   * identify the operation code of the record that needs to be rolled back.
   *
   * @param opCode The operation code of the record that needs to be rolled back.
   * @return The undo operation code for the given operation code.
   */
  private Optional<Byte> undoOpCode(byte opCode) {
    // Opcodes 1 and 2 undo each other and 3 undoes 3. Example: a rollback record with opcode 2
    // removes back to the last buffered opcode 1 record.
    switch (opCode) {
      case RedoLogRecordSchema.INSERT_OP_CODE:
        return Optional.of(RedoLogRecordSchema.DELETE_OP_CODE);
      case RedoLogRecordSchema.DELETE_OP_CODE:
        return Optional.of(RedoLogRecordSchema.INSERT_OP_CODE);
      case RedoLogRecordSchema.UPDATE_OP_CODE:
        return Optional.of(RedoLogRecordSchema.UPDATE_OP_CODE);
      default:
        // No rollback handling for other operation codes.
        return Optional.empty();
    }
  }

  /**
   * Check if the transaction is irrelevant. If the first record in the transaction has
   * operation code 6, it is removed from the list of records for the transaction, and the
   * transaction is irrelevant when no records remain.
   *
   * @param committed The list of records for the transaction.
   * @param firstRecord The first record in the transaction.
   * @return True if the transaction is irrelevant, false otherwise.
   */
  private boolean isIrrelevantTransaction(LinkedList<RecordT> committed,
                                          Optional<TransactionContext> firstRecord) {
    // Only the first record is checked. A transaction whose first record is opcode 6 and has other
    // records is still emitted, minus that first record.
    if (firstRecord.isPresent() && firstRecord.get().getOpCode() == RedoLogRecordSchema.START_OP_CODE) {
      committed.removeFirst();
      return committed.isEmpty();
    }
    return false;
  }

  /**
   * Populate the commit SCN for the given list of records. The commit SCN is used to populate
   * the CSCN and COMMIT_SCN fields in the records.
   *
   * @param scn The commit SCN for the records.
   * @param committed The list of records for the transaction.
   */
  private void populateCommitScn(Scn scn, List<RecordT> committed) {
    // The Structs are changed in place. Struct.put throws if the schema has no CSCN or COMMIT_SCN
    // field.
    for (RecordT r : committed) {
      ((Struct) r.value()).put("CSCN", scn.value());
      ((Struct) r.value()).put("COMMIT_SCN", scn.value());
    }
  }

  /**
   * Drop the transaction from the queue. The buffered records and the metadata of the
   * transaction are removed.
   *
   * @param xid The transaction id to drop.
   */
  private void dropTransaction(OracleTransactionId xid) {
    // Buffered records are discarded without being emitted.
    inFlightTransactions.remove(xid);
    inFlightTransactionsMetadata.remove(xid);
    updateTxnBufferMetrics();
  }

  /**
   * Check if the record is a control event to remove a transaction from the buffer. Such a
   * record carries a "removeTransaction" header set to true.
   *
   * @param recordT The record to check.
   * @return True if the record is a control event to remove a transaction, false otherwise.
   */
  private boolean isRemoveTransactionRecord(RecordT recordT) {
    // Records without headers are never control records.
    if (!recordT.headers().isEmpty()) {
      Header header = recordT.headers().lastWithName("removeTransaction");
      if (header != null) {
        // The header value must be a Boolean; a false value makes the record an ordinary record
        // for the emit queue.
        return (boolean) header.value();
      }
    }
    return false;
  }

  @Override
  public boolean offer(RecordT recordT, long timeout, TimeUnit unit) throws InterruptedException {
    // This is the only entry point that drops a transaction on a remove-transaction control
    // record.
    Optional<TransactionContext> transactionContext = TransactionContext.fromSourceRecord(recordT);
    if (transactionContext.isPresent()) {
      putTransaction(
          transactionContext.get(), recordT, (q, record) -> {
            if (!q.offer(record, timeout, unit)) {
              throw new ConnectException("Timed out enqueuing a committed transaction record");
            }
          }
      );
      return true;
    } else if (isRemoveTransactionRecord(recordT)) {
      // The control record must also carry a transactionId header whose string form
      // OracleTransactionId can parse.
      OracleTransactionId xid =  OracleTransactionId.fromString(
          recordT.headers().lastWithName("transactionId").value().toString()
      );
      dropTransaction(xid);
      return true;
    } else {
      return emitRecords.offer(recordT, timeout, unit);
    }
  }

  @Override
  public boolean offer(RecordT recordT) {
    Optional<TransactionContext> transactionContext = TransactionContext.fromSourceRecord(recordT);
    if (transactionContext.isPresent()) {
      try {
        // The non-blocking offer is used, so emitting a committed transaction never waits for
        // space.
        putTransaction(transactionContext.get(), recordT, (q, record) -> {
          if (!q.offer(record)) {
            throw new ConnectException("No room to enqueue a committed transaction record");
          }
        });
        return true;
      } catch (InterruptedException e) {
        // InterruptedException is wrapped because this signature cannot throw it.
        throw new ConnectException(e);
      }
    } else if (isRemoveTransactionRecord(recordT)) {
      throw new UnsupportedOperationException(
          "Unsupported operation: Removing transaction from buffer is not supported by this method."
      );
    } else {
      // Records that are not redo log records go straight to the emit queue.
      return emitRecords.offer(recordT);
    }
  }

  @Override
  public RecordT take() throws InterruptedException {
    return emitRecords.take();
  }

  @Override
  public RecordT poll(long timeout, TimeUnit unit) throws InterruptedException {
    return emitRecords.poll(timeout, unit);
  }

  @Override
  public RecordT poll() {
    return emitRecords.poll();
  }

  @Override
  public int remainingCapacity() {
    return emitRecords.remainingCapacity();
  }

  @Override
  public int drainTo(Collection<? super RecordT> destination) {
    Objects.nonNull(destination);
    return emitRecords.drainTo(destination);
  }

  @Override
  public int drainTo(Collection<? super RecordT> destination, int maxElements) {
    Objects.nonNull(destination);
    return emitRecords.drainTo(destination, maxElements);
  }

  @Override
  public RecordT peek() {
    return emitRecords.peek();
  }

  /**
   * Unlike java.util.function.BiConsumer, this can throw InterruptedException, so a lambda can
   * call BlockingQueue.put.
   */
  @FunctionalInterface
  public interface InterruptableBiConsumer<T, U> {
    void accept(T t, U u) throws InterruptedException;
  }

  /**
   * Metadata for a transaction. The metadata is used to store the SCN and timestamp for the
   * transaction for metrics purposes.
   */
  private class TransactionMetadata {
    /**
     * Inside this file, this nested class hides the package-level TransactionMetadata; the two are
     * separate types.
     */
    private long scn;
    /**
     * Holds the timestamp after adjustment to the database timezone.
     */
    private long opTimestamp;

    public TransactionMetadata(long scn, long opTimestamp) {
      this.scn = scn;
      this.opTimestamp = opTimestamp;
    }

    public long getScn() {
      return scn;
    }

    public long getOpTimestamp() {
      return opTimestamp;
    }
  }
}
