/*
 * Tracks one SFTP source file from reading through commit, and runs its clean-up policy once every
 * produced record has been committed. Callers add produced records with incrementProducedRecord,
 * count each commit with commitRecord, and mark the read as complete or failed. Each of those last
 * three calls returns whether the file is now finished: it was read or failed, and committed
 * equals produced. Once finished, maybePerformCleanup runs the success or error tasks over a
 * channel taken from the shared SFTP connection. Counters and flags are atomic, so updates from
 * different threads are not lost.
 */
package io.confluent.connect.sftp.source;

import io.confluent.connect.sftp.connection.SftpConnection;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceFileTracker {

    String fileName;
    FileCleanable cleanUpPolicy;
    SftpConnection sftpConnection;

    /**
     * commitRecord only reports the file finished when the committed count reaches this total.
     */
    AtomicInteger producedRecordCount;

    AtomicInteger committedRecordCount;

    //flags for file read status
    AtomicBoolean fileReadComplete;
    AtomicBoolean fileReadFailed;

    private final static Logger log = LoggerFactory.getLogger(SourceFileTracker.class);

    public SourceFileTracker(String fileName, FileCleanable cleanUpPolicy, SftpConnection sftpConnection) {
        this.fileName = fileName;
        this.cleanUpPolicy = cleanUpPolicy;
        this.sftpConnection = sftpConnection;
        this.producedRecordCount = new AtomicInteger(0);
        this.committedRecordCount = new AtomicInteger(0);
        this.fileReadComplete = new AtomicBoolean(false);
        this.fileReadFailed = new AtomicBoolean(false);
    }

    void maybePerformCleanup() throws IOException {
        log.trace("Checking if all records for file {} has published to Kafka", fileName);

        // Success takes precedence, so if both flags are set only the success tasks run. Either
        // branch also needs committed to equal produced, for example 5 of 5.
        if(fileReadComplete.get() && allRecordsCommitted()) {
            log.debug("Performing success cleanup for file {}", fileName);
            performSuccessTask();
        } else if(fileReadFailed.get() && allRecordsCommitted()) {
            log.debug("Performing error cleanup for file {}", fileName);
            performErrorTask();
        } else {
            log.trace("{} still has pending records. Committed {} of {}. This should not happen", fileName, committedRecordCount, producedRecordCount);
            // This is java.net.ConnectException, an IOException subtype, so the throws clause
            // covers it.
            throw new ConnectException("Attempting to clean-up a file which is not yet committed");
        }
    }

    /**
     * Skips the flag and count checks and runs the error tasks whatever has been committed.
     */
    void performForcedErrorCleanup(){
        log.warn("Performing error clean-up for file: {}.  Committed {} of {}", fileName, committedRecordCount.get(), producedRecordCount.get());
        performErrorTask();
    }

    boolean commitRecord() {
        committedRecordCount.incrementAndGet();
        log.trace("Committed {} record of {} for file: {}", committedRecordCount, producedRecordCount, fileName);

        // Example: with 2 produced and the read marked complete, the second commit returns true.
        return isFilePublishComplete();
    }

    void incrementProducedRecord(int count) {
        producedRecordCount.addAndGet(count);
    }

    boolean fileReadComplete() {
        log.debug("File {} marked as read complete", fileName);
        fileReadComplete.set(true);

        return isFilePublishComplete();
    }

    boolean fileReadFailed() {
        log.debug("File {} marked as failed to read", fileName);
        fileReadFailed.set(true);

        return isFilePublishComplete();
    }

    private boolean allRecordsCommitted() {
        return committedRecordCount.get() == producedRecordCount.get();
    }

    private boolean isFilePublishComplete() {
        // A file that produced zero records counts as finished as soon as either flag is set,
        // since 0 equals 0.
        return((fileReadComplete.get() || fileReadFailed.get()) && allRecordsCommitted());
    }

    private void performErrorTask() {
        try {
            // The policy gets its channel before its tasks run. Any exception here is logged and
            // not rethrown.
            cleanUpPolicy.setSftpChannel(sftpConnection.getChannelSftp());
            cleanUpPolicy.performErrorTasks();
            cleanUpPolicy.close();
        } catch (Exception e) {
            //we log and continue because we are already in an error path
            log.warn("Failed to perform error task for failed file. Connector will continue", e);
        }
    }

    private void performSuccessTask() throws IOException {
        // Unlike the error path, exceptions here reach the caller of maybePerformCleanup.
        cleanUpPolicy.setSftpChannel(sftpConnection.getChannelSftp());
        cleanUpPolicy.performSuccessTasks();
        cleanUpPolicy.close();
    }

}
