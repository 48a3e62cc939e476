/*
 * Holds a transaction's id, start SCN and start timestamp, plus an SCN for its commit or rollback
 * that can be set later. Ordering compares only the start SCN, while equality and hashing use both
 * the xid and the start SCN. So two different transactions that share a start SCN compare as 0 but
 * are not equal.
 */
package io.confluent.connect.oracle.cdc.transaction;

import io.confluent.connect.oracle.cdc.database.OracleTransactionId;
import io.confluent.connect.oracle.cdc.util.Scn;

import java.util.Objects;

public class TransactionMetadata implements Comparable<TransactionMetadata> {
  private final OracleTransactionId xid;
  private final Scn startScn;
  private final long startTimestamp;
  /**
   * The only mutable field. It is not used by compareTo, equals or hashCode, so changing it does
   * not move an entry within a sorted or hashed collection.
   */
  private Scn commitOrRollbackScn;

  public TransactionMetadata(OracleTransactionId xid,
                             Scn startScn,
                             long startTimestamp,
                             Scn commitOrRollbackScn) {
    this.xid = xid;
    this.startScn = startScn;
    this.startTimestamp = startTimestamp;
    this.commitOrRollbackScn = commitOrRollbackScn;
  }

  public TransactionMetadata(OracleTransactionId xid,
                             Scn startScn,
                             long startTimestamp) {
    // Until setCommitOrRollbackScn is called, the end SCN is Long.MAX_VALUE, which is greater than
    // any other SCN value.
    this(xid, startScn, startTimestamp, new Scn(Long.MAX_VALUE));
  }

  public void setCommitOrRollbackScn(Scn commitOrRollbackScn) {
    this.commitOrRollbackScn = commitOrRollbackScn;
  }

  public OracleTransactionId getXid() {
    return xid;
  }

  public Scn getStartScn() {
    return startScn;
  }

  public long getStartTimestamp() {
    return startTimestamp;
  }

  public Scn getCommitOrRollbackScn() {
    return commitOrRollbackScn;
  }

  @Override
  public int compareTo(TransactionMetadata other) {
    if (other == this) {
      return 0;
    }
    // Long.compare gives the sign directly. For example, start SCNs 100 and 250 give a negative
    // result, so the transaction that started at 100 sorts first.
    return Long.compare(
        this.getStartScn().value(),
        other.getStartScn().value());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TransactionMetadata that = (TransactionMetadata) o;
    return Objects.equals(xid, that.getXid())
        && Objects.equals(startScn, that.getStartScn());
  }

  @Override
  public int hashCode() {
    return Objects.hash(xid.sequenceNumber(), xid.slotNumber(), xid.undoSegmentNumber(), startScn);
  }
}
