/*
 * Keeps one tracker per file name that counts the records produced and committed and notes whether
 * reading has ended. The poll side registers a file, adds record counts and marks the file as read
 * or failed, while the commit side counts commits. performCleanupForFinishedFiles then cleans up
 * each ended file once its two counts match. performCleanupForFailedFile skips that wait.
 */
package io.confluent.connect.sftp.source;

import io.confluent.connect.sftp.connection.SftpConnection;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks every file that the task has opened until all of its records are committed, then applies
 * the file's cleanup policy. Records are committed on the producer's thread, so the trackers are
 * kept in a concurrent map; the cleanups themselves run on the polling thread.
 */
public class SourceFileCleanupHelper {
  private static final Logger log = LoggerFactory.getLogger(SourceFileCleanupHelper.class);
  private final SftpConnection sftpConnection;
  private final Map<String, SourceFileTracker> trackers = new ConcurrentHashMap<>();

  public SourceFileCleanupHelper(SftpConnection sftpConnection) {
    this.sftpConnection = sftpConnection;
  }

  public void addNewFile(String file, FileCleanable cleanUpPolicy) {
    // A second addNewFile for the same name replaces the old tracker along with its counts.
    trackers.put(file, new SourceFileTracker(file, cleanUpPolicy, sftpConnection));
  }

  public void addRecords(String file, int count) {
    SourceFileTracker tracker = trackers.get(file);
    if (tracker != null) {
      tracker.incrementProducedRecord(count);
    }
  }

  public void commitRecord(String file) {
    SourceFileTracker tracker = trackers.get(file);
    // Commits can arrive after a tracker was removed, for example by a forced error cleanup, so
    // they are dropped instead of failing.
    if (tracker == null) {
      log.debug("Ignoring commit of a record of file {}, which is no longer tracked", file);
      return;
    }
    tracker.commitRecord();
  }

  public void markFileAsRead(String file) {
    SourceFileTracker tracker = trackers.get(file);
    if (tracker != null) {
      tracker.fileReadComplete();
    }
  }

  public void markFileAsFailed(String file) {
    SourceFileTracker tracker = trackers.get(file);
    if (tracker != null) {
      tracker.fileReadFailed();
    }
  }

  /**
   * Cleans up, and stops tracking, each file that has been read (or failed) and whose records are
   * all committed.
   */
  public void performCleanupForFinishedFiles() {
    Iterator<SourceFileTracker> it = trackers.values().iterator();
    while (it.hasNext()) {
      SourceFileTracker tracker = it.next();
      // Example: 3 produced and 2 committed leaves the tracker in place. After the third commit,
      // the next call cleans the file up.
      if ((tracker.fileReadComplete.get() || tracker.fileReadFailed.get())
          && tracker.committedRecordCount.get() == tracker.producedRecordCount.get()) {
        try {
          tracker.maybePerformCleanup();
        } catch (IOException e) {
          throw new ConnectException("Failed to clean up file " + tracker.fileName, e);
        }
        it.remove();
      }
    }
  }

  /**
   * Applies the error policy to a failed file at once, whether or not its records are committed.
   */
  public void performCleanupForFailedFile(String file) {
    SourceFileTracker tracker = trackers.remove(file);
    if (tracker != null) {
      tracker.performForcedErrorCleanup();
    }
  }
}
