/*
 * Holds one redo log file's metadata with no setters: its path, the change-number range it covers,
 * archive and dictionary flags, size, sequence, thread, status and group. Change numbers are
 * stored as raw BigDecimal values and turned into Scn only when read. The bare file name is
 * derived once from the path. Callers match entries by sequence and thread number and check the
 * status string for the active log.
 */
package io.confluent.connect.oracle.cdc.mining;

import io.confluent.connect.oracle.cdc.util.Scn;

import java.io.File;
import java.math.BigDecimal;

public class RedoLogFile {

  private final String name;
  private final String filename;
  private final BigDecimal firstChangeNum;
  private final BigDecimal nextChangeNum;
  private final boolean isArchived;
  private final boolean hasDictionaryBegin;
  private final long logFileSize;
  private long sequenceNumber;
  private long threadNumber;
  private final String status;
  private final long groupNumber;

  public RedoLogFile(
      String name,
      BigDecimal firstChangeNum,
      BigDecimal nextChangeNum,
      boolean isArchived,
      boolean hasDictionaryBegin,
      long logFileSize,
      long sequenceNumber,
      long threadNumber,
      String status,
      long groupNumber
  ) {
    this.name = name;
    // Keeps only the last path segment, for example "/u01/redo/redo01.log" becomes "redo01.log";
    // the separator follows the local platform's File rules.
    this.filename = new File(name).getName();
    this.firstChangeNum = firstChangeNum;
    this.nextChangeNum = nextChangeNum;
    this.isArchived = isArchived;
    this.hasDictionaryBegin = hasDictionaryBegin;
    this.logFileSize = logFileSize;
    this.sequenceNumber = sequenceNumber;
    this.threadNumber = threadNumber;
    this.status = status;
    this.groupNumber = groupNumber;
  }

  /**
   * Defaults value to 0 if groupNumber is not specified.
   */
  public RedoLogFile(
      String name,
      BigDecimal firstChangeNum,
      BigDecimal nextChangeNum,
      boolean isArchived,
      boolean hasDictionaryBegin,
      long logFileSize,
      long sequenceNumber,
      long threadNumber,
      String status) {

    this(name,
        firstChangeNum,
        nextChangeNum,
        isArchived,
        hasDictionaryBegin,
        logFileSize,
        sequenceNumber,
        threadNumber,
        status,
        0);
  }

  public String name() {
    return name;
  }

  public String filename() {
    return filename;
  }

  public Scn firstChangeNum() {
    // Parsed again on every call; Optional.get throws NoSuchElementException if parsing yields an
    // empty result.
    return Scn.parseOptionalScn(firstChangeNum).get();
  }

  public Scn nextChangeNum() {
    return Scn.parseOptionalScn(nextChangeNum).get();
  }

  public boolean isArchived() {
    return isArchived;
  }

  public boolean hasDictionaryBegin() {
    return hasDictionaryBegin;
  }

  public long getSequenceNumber() {
    return sequenceNumber;
  }

  public long getThreadNumber() {
    return threadNumber;
  }

  public long getGroupNumber() {
    return groupNumber;
  }

  public String getStatus() {
    return status;
  }

  public boolean isCurrent() {
    // Exact, case-sensitive match, so status must be non-null here or this throws
    // NullPointerException.
    return status.equals("CURRENT");
  }

  public long getRedoLogFileSize() {
    return logFileSize;
  }

  // Two log files are duplicates when their sequence and thread numbers match
  public boolean isLogfileDuplicate(RedoLogFile logFile) {
    // Name, change-number range and archived flag are ignored, so an online log and its archived
    // copy with the same sequence and thread count as duplicates.
    if (this.getSequenceNumber() == logFile.getSequenceNumber() 
        && this.getThreadNumber() == logFile.getThreadNumber()) {
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "RedoLogFile{"
        + "name='" + name + '\''
        + ", filename='" + filename + '\''
        + ", firstChangeNum=" + firstChangeNum
        + ", nextChangeNum=" + nextChangeNum
        + ", isArchived=" + isArchived
        + ", hasDictionaryBegin=" + hasDictionaryBegin
        + ", logFileSize=" + logFileSize
        + ", sequenceNumber=" + sequenceNumber
        + ", threadNumber=" + threadNumber
        + ", status='" + status + '\''
        + ", groupNumber=" + groupNumber
        + '}';
  }

  /**
   * Returns a compact string representation of this RedoLogFile instance.
   * @return compact string representation
   */
  public String toCompactString() {
    // Keeps only the full name and the raw change-number range.
    return "RedoLogFile{"
        + "name='" + name + '\''
        + ", firstChangeNum=" + firstChangeNum
        + ", nextChangeNum=" + nextChangeNum
        + '}';
  }
}
