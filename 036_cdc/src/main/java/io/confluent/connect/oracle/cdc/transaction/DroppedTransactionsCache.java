package io.confluent.connect.oracle.cdc.transaction;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of transactions that have been dropped. A dropped transaction is tracked as in-flight until
 * it is marked completed, after which it is kept together with its commit or rollback SCN until it
 * is pruned.
 */
public class DroppedTransactionsCache {
  /**
   * The deque below is sized from this bound, and add() evicts the oldest entry once it is
   * reached.
   */
  private static final int MOST_RECENT_DROPPED_TRANSACTIONS_LIST_SIZE = 10;

  /**
   * A list per ID, because the same transaction ID can be dropped and completed more than once;
   * each element is the same object that is also held in completedTransactionsAtScn.
   */
  Map<OracleTransactionId, List<TransactionMetadata>> completedTransactions = new HashMap<>();
  Map<OracleTransactionId, TransactionMetadata> inFlightTransactions = new HashMap<>();
  /**
   * Keyed by commit or rollback SCN so that prune() can take every entry below an SCN with one
   * headMap view.
   */
  TreeMap<Scn, Set<TransactionMetadata>> completedTransactionsAtScn = new TreeMap<>();

  private int numDroppedTransactions = 0;
  private LinkedBlockingDeque<String> mostRecentDroppedTransactions =
      new LinkedBlockingDeque<>(MOST_RECENT_DROPPED_TRANSACTIONS_LIST_SIZE);

  private static final Logger log = LoggerFactory.getLogger(DroppedTransactionsCache.class);

  /**
   * Adds a transaction to the cache of dropped transactions as an in-flight transaction.
   *
   * @param transactionMetadata the transaction ID and start SCN of the dropped transaction
   */
  public void add(TransactionMetadata transactionMetadata) {
    // A second add for an ID that is still in flight replaces the earlier entry, but the count
    // still goes up.
    inFlightTransactions.put(transactionMetadata.getXid(), transactionMetadata);
    numDroppedTransactions++;

    // Keep at most MOST_RECENT_DROPPED_TRANSACTIONS_LIST_SIZE entries, discarding the oldest
    if (mostRecentDroppedTransactions.remainingCapacity() == 0) {
      mostRecentDroppedTransactions.removeFirst();
    }
    mostRecentDroppedTransactions.addLast(transactionMetadata.getXid().toXidString());
  }

  /**
   * Checks if the specified transaction is a completed dropped transaction whose start and commit /
   * rollback SCNs enclose the specified SCN.
   *
   * @param xid                    Transaction ID
   * @param scn                    The SCN to check against the start and commit / rollback SCNs
   *                               (both inclusive) of the transaction.
   * @return True if this transaction was dropped and completed around the given SCN
   */
  public boolean isCompletedTransaction(OracleTransactionId xid, Scn scn) {
    if (completedTransactions.containsKey(xid)) {
      for (TransactionMetadata t : completedTransactions.get(xid)) {
        // Both bounds are inclusive. For example, start 100 and commit 150 match SCNs 100 through
        // 150, but not 151.
        if (t.getStartScn().isSameOrBefore(scn)
            && t.getCommitOrRollbackScn().isSameOrAfter(scn)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks if the specified transaction is a dropped transaction that is yet to complete and that
   * started at or before the specified SCN.
   *
   * @param xid                    Transaction ID
   * @param scn                    The SCN to check against the start SCN (inclusive) of the
   *                               transaction.
   * @return True if this transaction is in flight
   */
  public boolean isInFlightTransaction(OracleTransactionId xid, Scn scn) {
    if (inFlightTransactions.containsKey(xid)
        && inFlightTransactions.get(xid).getStartScn().isSameOrBefore(scn)) {
      return true;
    }
    return false;
  }

  public boolean contains(OracleTransactionId xid, Scn scn) {
    return isCompletedTransaction(xid, scn) || isInFlightTransaction(xid, scn);
  }

  public void markTransactionCompleted(OracleTransactionId xid, Scn commitOrRollbackScn) {
    if (this.inFlightTransactions.containsKey(xid)) {
      // The same metadata object is moved out of the in-flight map and then given its end SCN, so
      // both completed indexes share it.
      TransactionMetadata inFlightTransaction = this.inFlightTransactions.remove(xid);
      inFlightTransaction.setCommitOrRollbackScn(commitOrRollbackScn);
      this.completedTransactions.computeIfAbsent(xid, k -> new LinkedList<>())
          .add(inFlightTransaction);
      this.completedTransactionsAtScn
          .computeIfAbsent(commitOrRollbackScn, k -> new HashSet<>())
          .add(inFlightTransaction);
    } else {
      // An unknown ID, or one already completed, is only logged and leaves the cache unchanged.
      log.warn("Unable to mark the transaction ID: {} as completed since it is not an in-flight "
          + "transaction that is being tracked ", xid);
    }
  }

  /**
   * The completed dropped transactions whose commit or rollback SCNs are lower than the
   * {@code scn} are pruned.
   * @param scn the SCN below which completed transactions are removed.
   */
  public void prune(Scn scn) {
    // headMap with false excludes the given SCN itself. For example, prune(200) drops entries at
    // 199 but keeps those at 200.
    Set<Map.Entry<Scn, Set<TransactionMetadata>>> txnIdsToPrune = completedTransactionsAtScn
        .headMap(scn, false)
        .entrySet();

    for (Map.Entry<Scn, Set<TransactionMetadata>> e : txnIdsToPrune) {
      Set<TransactionMetadata> droppedTxnsToPrune = e.getValue();
      for (TransactionMetadata toPrune : droppedTxnsToPrune) {
        OracleTransactionId transactionId = toPrune.getXid();
        // Every metadata object in completedTransactionsAtScn is also in its ID's list, so get()
        // here is expected to be non-null.
        completedTransactions.get(transactionId).remove(toPrune);
        if (completedTransactions.get(transactionId).isEmpty()) {
          completedTransactions.remove(transactionId);
        }
      }
    }
    // The entry set is a live view, so clearing it removes these SCNs from
    // completedTransactionsAtScn.
    txnIdsToPrune.clear();
  }

  /**
   * Returns the total number of transactions that have been added to the cache as dropped.
   * @return the total number of transactions that have been marked as dropped.
   */
  public int getCountOfDroppedTransactions() {
    return numDroppedTransactions;
  }

  public List<String> getMostRecentDroppedTransactions() {
    // Returns a copy, oldest first.
    return this.mostRecentDroppedTransactions.stream().collect(Collectors.toList());
  }
}
