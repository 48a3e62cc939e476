/*
 * Records each transaction ID with the commit or rollback SCNs at which it was processed, indexed
 * both by SCN in a sorted map and by ID in an ascending list. prune drops every record below an
 * SCN through the sorted map, and contains uses the per-ID list to tell whether an SCN falls at or
 * before the transaction's latest processing SCN. The counter rises on each add and falls for each
 * list entry pruned.
 */
package io.confluent.connect.oracle.cdc.transaction;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Cache of transaction IDs that have been processed, together with the commit or rollback SCNs at
 * which they were processed.
 */
public class ProcessedTransactionsCache {

  private final TreeMap<Scn, Set<OracleTransactionId>> scnToTransactionIds =
      new TreeMap<>();
  private final Map<OracleTransactionId, LinkedList<Scn>> transactionProcessedAtScns =
      new HashMap<>();
  private int numProcessedTransactions = 0;

  public void prune(Scn scn) {
    // headMap with false is a live view of keys strictly below scn, so clearing it at the end
    // removes those keys from the map itself.
    Set<Map.Entry<Scn, Set<OracleTransactionId>>> txnIdsToPrune = scnToTransactionIds
        .headMap(scn, false)
        .entrySet();

    for (Map.Entry<Scn, Set<OracleTransactionId>> e : txnIdsToPrune) {
      Scn scnToPrune = e.getKey();
      Set<OracleTransactionId> processedTxnsToPrune = e.getValue();
      for (OracleTransactionId toPrune : processedTxnsToPrune) {
        // The counter drops only when the SCN was found and removed from the transaction's list.
        if (transactionProcessedAtScns.get(toPrune).remove(scnToPrune)) {
          numProcessedTransactions--;
        }

        if (transactionProcessedAtScns.get(toPrune).isEmpty()) {
          transactionProcessedAtScns.remove(toPrune);
        }
      }
    }
    txnIdsToPrune.clear();
  }

  public void add(OracleTransactionId txnId, Scn commitOrRollbackScn) {
    // getOrDefault plus the later put creates the set the first time a given SCN is seen.
    Set<OracleTransactionId> txnsProcessedAtScn =
        scnToTransactionIds.getOrDefault(commitOrRollbackScn, new HashSet<>());
    txnsProcessedAtScn.add(txnId);
    scnToTransactionIds.put(commitOrRollbackScn, txnsProcessedAtScn);

    LinkedList<Scn> commitRollbackScnsForTxn =
        transactionProcessedAtScns.getOrDefault(txnId, new LinkedList<>());
    commitRollbackScnsForTxn.add(commitOrRollbackScn);
    // Sorting keeps the list ascending, so peekLast in contains returns the highest processing
    // SCN.
    Collections.sort(commitRollbackScnsForTxn);
    transactionProcessedAtScns.put(txnId, commitRollbackScnsForTxn);
    numProcessedTransactions++;
  }

  public boolean contains(OracleTransactionId txId, Scn currentScn) {
    if (!transactionProcessedAtScns.containsKey(txId)) {
      return false;
    }
    LinkedList<Scn> txnProcessedAtScn = transactionProcessedAtScns.get(txId);
    if (txnProcessedAtScn.isEmpty()) {
      transactionProcessedAtScns.remove(txId);
      return false;
    }
    // With processing SCNs 100 and 250, an SCN of 200 or 250 returns true and 251 returns false.
    return currentScn.isSameOrBefore(txnProcessedAtScn.peekLast());
  }

  public int count() {
    return numProcessedTransactions;
  }
}
