/*
 * A deque of input files that refills itself from the SFTP input directory once it runs empty.
 * Every deque operation goes through delegate, which returns the current queue while it has
 * entries. Otherwise delegate lists the input path through SftpStorage, passing along the error
 * path, finished path and file pattern, and then sorts and deduplicates the names and filters them
 * in filterResult. processedFiles remembers each queued path for the life of this object, so the
 * same path is not queued twice. setChannelSftp swaps the channel used both for listing and for
 * the lstat calls.
 */
package io.confluent.connect.sftp.source;

import com.google.common.collect.ForwardingDeque;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import io.confluent.connect.sftp.connection.SftpStorage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpFileDequeue extends ForwardingDeque<FileReadable> {
    private static final Logger log = LoggerFactory.getLogger(SftpFileDequeue.class);
    private final AbstractSftpSourceConnectorConfig config;
    private Deque<FileReadable> files;
    private ChannelSftp channelSftp;
    /**
     * Paths are added in filterResult and never removed here, so a file that reappears under the
     * same path is skipped.
     */
    private HashSet<String> processedFiles;
    private SftpStorage storage;


    public SftpFileDequeue(AbstractSftpSourceConnectorConfig config, ChannelSftp sftpChannel) {
        this.config = config;
        this.processedFiles = new HashSet<>();
        this.channelSftp = sftpChannel;
        this.storage = new SftpStorage(channelSftp);
    }

    public void setChannelSftp(ChannelSftp channelSftp) {
        this.channelSftp = channelSftp;
        this.storage.setChannelSftp(channelSftp);
    }

    @Override
    protected Deque<FileReadable> delegate() {
        // The existing queue is reused while it still has files, so the directory is listed only
        // after the queue has drained.
        if (null != this.files && !this.files.isEmpty()) {
            log.debug("File queue has files, using existing queue.");
            return this.files;
        }

        log.debug("File queue out of files, searching for new file(s) in {}", this.config.getString("input.path"));
        List<String> input = storage.getFileList(
            this.config.sftpInputPath(),
            this.config.sftpErrorPath(),
            this.config.sftpFinishedPath(),
            this.config.getString("input.file.pattern")
        );

        // Returns a fresh empty deque and leaves this.files untouched.
        if (input == null || input.isEmpty()) {
            log.debug(
                    "No files matching {} were found in {}",
                    this.config.getString("input.file.pattern"),
                    this.config.getString("input.path")
            );
            return new ArrayDeque<>();
        }

        // Sorting before distinct gives lexicographic processing order, for example a.csv before
        // b.csv, with duplicate names dropped.
        Collections.sort(input);
        input = input.stream().distinct().collect(Collectors.toList());

        Deque<FileReadable> result = new ArrayDeque<>(input.size());
        Iterator<String> stringIterator = input.iterator();

        // When the channel is down, this.files is not refreshed, and the caller gets the old,
        // empty queue or a new empty deque.
        if (channelSftp != null && channelSftp.isConnected()) {
            this.files = filterResult(stringIterator, result);
        } else {
            log.warn("The SFTP channel is not connected. Avoiding listing files from input.path");
        }
        log.trace("Found {} file(s) to process", result.size());
        return this.files != null ? this.files : new ArrayDeque<>();
    }

    private Deque<FileReadable> filterResult(Iterator<String> stringIterator, Deque<FileReadable> result) {
        log.debug("Adding files from the {} SFTP directory to the processing queue. Filtering based on file age and whether file has been processed previously.", this.config.getString("input.path"));

        while (stringIterator.hasNext()) {
            Path filePath = Paths.get(stringIterator.next().toString());

            try {
                if (!this.processedFiles.isEmpty() && this.processedFiles.contains(filePath.toString())) {
                    log.debug("Skipping {} because its already processed.", filePath);
                    continue;
                }

                long modificationTime = this.channelSftp.lstat(filePath.toString()).getMTime();
                // The SFTP modification time is in seconds and is converted to milliseconds. For
                // example, a file modified 10 s ago has an age of about 10000 ms.
                long fileAgeMS = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(modificationTime);

                // A future timestamp gives a negative age, which is only logged. That file is then
                // skipped whenever a positive minimum age is set.
                if (fileAgeMS < 0) {
                    if (log.isDebugEnabled()) {
                        log.warn("File {} has a date in the future.", filePath);
                    } else {
                        log.warn("File being processed has a date in the future.");
                    }
                }

                // A file that is too young, say 10000 ms against a 30000 ms minimum, is not
                // recorded as processed, so a later listing checks it again.
                if (this.config.minimumFileAgeMS() > 0 && fileAgeMS < this.config.minimumFileAgeMS()) {
                    log.debug("Skipping {} because it does not meet the minimum age.", filePath);
                    continue;
                }

                result.add(new SftpInputFile(filePath.toString(), this.channelSftp));
                // A path is marked processed only once it has been queued.
                this.processedFiles.add(filePath.toString());
            } catch (SftpException e) {
                throw new ConnectException(String.format("Exception while adding file: %s to the queue from sftp server: %s", filePath, e.getMessage()), e);
            }
        }

        return result;
    }
}
