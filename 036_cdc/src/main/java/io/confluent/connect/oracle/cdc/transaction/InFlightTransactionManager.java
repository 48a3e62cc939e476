/*
 * Tracks which transactions are still open while log rows are read: the first row seen for a
 * transaction ID that is not a commit or rollback records that row's SCN as the start SCN, and a
 * commit or rollback row stops tracking it. A map from ID to metadata is kept in step with a
 * priority queue of the same metadata, so the queue's head gives the minimum in-flight transaction
 * under TransactionMetadata's own ordering. A second map and queue hold start SCNs only for
 * transactions marked relevant. trackRelevantTransaction and getStartScnOfTransaction need the ID
 * to be tracked already.
 */
package io.confluent.connect.oracle.cdc.transaction;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.DateTimeUtils;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.TimeZone;

public class InFlightTransactionManager {
  private final Map<OracleTransactionId, TransactionMetadata> transactionIdToMetadata =
      new HashMap<>();
  private final PriorityQueue<TransactionMetadata> inFlightTransactions =
      new PriorityQueue<>();
  /**
   * Start SCNs of relevant transactions; the queue can hold equal SCNs when two relevant
   * transactions started at the same SCN.
   */
  private final Map<OracleTransactionId, Scn> relevantTransactionIdToStartScn = new HashMap<>();
  private final PriorityQueue<Scn> inFlightRelevantTransactionStartScns = new PriorityQueue<>();

  private final TimeZone dbTimezone;

  public InFlightTransactionManager(TimeZone dbTimezone) {
    this.dbTimezone = dbTimezone;
  }

  /**
   * Records the in-flight transaction scns.
   * @param tc info on the log row
   */
  public void recordTransaction(TransactionContext tc) {
    // Op codes 7 (commit) and 36 (rollback) end a transaction
    switch (tc.getOpCode()) {
      case RedoLogRecordSchema.COMMIT_OP_CODE:
      // A commit or rollback row ends the transaction, so it leaves both the in-flight and the
      // relevant tracking.
      case RedoLogRecordSchema.ROLLBACK_OP_CODE: removeFromInFlightScns(tc); break;
      default: addToInFlightScns(tc);
    }
  }

  /**
   * Determine the in-flight scn.
   *
   * @return the min in-flight scn
   */
  public Optional<Scn> getMinInFlightScn() {
    if (inFlightTransactions.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(inFlightTransactions.peek().getStartScn());
  }

  /**
   * Determine the in-flight scn for transactions that are tracked as relevant
   * @return the min in-flight scn
   */
  public Optional<Scn> getMinInFlightRelevantScn() {
    if (inFlightRelevantTransactionStartScns.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(inFlightRelevantTransactionStartScns.peek());
  }

  private void addToInFlightScns(TransactionContext tc) {
    OracleTransactionId transactionId = tc.getTransactionId();
    // Only the first row of a transaction sets its start SCN; later rows are ignored, so the start
    // SCN stays that of the earliest row seen.
    if (this.transactionIdToMetadata.containsKey(transactionId)) {
      return;
    }
    Scn startScn = tc.getScn();
    TransactionMetadata transactionMetadata = new TransactionMetadata(transactionId, startScn,
        DateTimeUtils.getAdjustedTimestamp(tc.getOpTimestamp(), dbTimezone));
    this.transactionIdToMetadata.put(transactionId, transactionMetadata);
    this.inFlightTransactions.add(transactionMetadata);
  }

  private void removeFromInFlightScns(TransactionContext tc) {
    OracleTransactionId transactionId = tc.getTransactionId();
    removeFromInFlightScns(transactionId);
  }

  public void removeFromInFlightScns(OracleTransactionId transactionId) {
    TransactionMetadata transactionMetadata = this.transactionIdToMetadata.remove(transactionId);
    // An ID that is not tracked, such as a commit whose start was never seen, is ignored.
    if (transactionMetadata == null) {
      return;
    }
    // PriorityQueue.remove scans the queue and removes one element equal to the metadata.
    this.inFlightTransactions.remove(transactionMetadata);
    Scn startScn = this.relevantTransactionIdToStartScn.remove(transactionId);
    if (startScn == null) {
      return;
    }
    // Removes a single equal SCN, so another relevant transaction with the same start SCN keeps
    // its entry.
    this.inFlightRelevantTransactionStartScns.remove(startScn);
  }

  public boolean trackRelevantTransaction(OracleTransactionId xid) {
    if (this.relevantTransactionIdToStartScn.containsKey(xid)) {
      return false;
    }
    // Throws NullPointerException if the ID is not in flight, because get returns null.
    Scn startScn = this.transactionIdToMetadata.get(xid).getStartScn();
    this.relevantTransactionIdToStartScn.put(xid, startScn);
    // Returns false only when the ID is already relevant; PriorityQueue.add otherwise returns
    // true.
    return this.inFlightRelevantTransactionStartScns.add(startScn);
  }

  public Scn getStartScnOfTransaction(OracleTransactionId xid) {
    return this.transactionIdToMetadata.get(xid).getStartScn();
  }

  public boolean isTransactionRelevant(OracleTransactionId xid) {
    return this.relevantTransactionIdToStartScn.containsKey(xid);
  }

  public Optional<TransactionMetadata> getMinInFlightTransaction() {
    if (inFlightTransactions.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(inFlightTransactions.peek());
  }
}
