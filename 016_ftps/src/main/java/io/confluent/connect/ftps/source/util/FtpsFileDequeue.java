package io.confluent.connect.ftps.source.util;

import com.google.common.collect.ForwardingDeque;

import io.confluent.connect.ftps.connection.FtpsStorage;
import io.confluent.connect.ftps.source.FtpsSourceTaskConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Dequeue that contains files to read from the source system.
 * When empty, the Ftps implementation lists the input path again and keeps only the files
 * assigned to this task that were not visited before and meet the minimum age.
 */
public class FtpsFileDequeue extends ForwardingDeque<String> {

  private static final Logger log = LoggerFactory.getLogger(FtpsFileDequeue.class);
  private final FtpsSourceTaskConfig config;
  private final List<String> visitedFilesList;
  private final FtpsStorage storage;
  private final int taskId;
  private Deque<String> filesToParse;

  /**
   * Parsing starts lazily: no listing happens until the deque is first used, because delegate()
   * refills whenever filesToParse is null.
   */
  public FtpsFileDequeue(FtpsSourceTaskConfig configuration, FtpsStorage ftps) {
    this.config = configuration;
    this.storage = ftps;
    this.visitedFilesList = new ArrayList<>();
    this.taskId = configuration.getInt("task.id");
    this.filesToParse = null;
  }

  @Override
  protected Deque<String> delegate() {
    // The input path is listed again only once the current batch is used up, so files that appear
    // mid-batch wait for the next refill.
    if (filesToParse == null || filesToParse.isEmpty()) {
      String inputPath = config.getString("ftps.input.path");
      log.trace("Searching for file(s) in {}", inputPath);
      List<String> fileList = storage.getFileList(inputPath);

      if (fileList == null || fileList.size() == 0) {
        log.info("No files matching {} were found in {}",
                config.getString("ftps.input.file.pattern"),
                inputPath);
        // A fresh empty deque is returned and filesToParse is left unchanged, so the next call
        // lists the path again.
        return new ArrayDeque<>();
      }

      // Sorting before distinct() gives every task the same ordered, duplicate-free list, and
      // files are handed out in name order.
      Collections.sort(fileList);
      fileList = fileList.stream().distinct().collect(Collectors.toList());
      Iterator<String> fileListIterator = fileList.iterator();

      filesToParse = filterResult(fileListIterator, fileList.size());

      log.trace("Found {} file(s) to process", filesToParse.size());

      return filesToParse;
    }
    return filesToParse;
  }

  /**
   * Takes an Iterator of files to parse and returns only those that should be parsed.
   * @param fileListIterator List of files
   * @param resultSize Initial capacity of the filtered list
   * @return Filtered list
   */
  private Deque<String> filterResult(Iterator<String> fileListIterator, int resultSize) {
    Deque<String> result = new ArrayDeque<>(resultSize);

    int maxTasks = config.getInt("tasks.max");

    while (fileListIterator.hasNext()) {
      String file = fileListIterator.next();
      int hashCode = file.hashCode();
      // Absolute value of Integer.MIN_VALUE is still negative
      if (hashCode == Integer.MIN_VALUE) {
        // Math.abs(Integer.MIN_VALUE + 1) is 2147483647, so fileHash below can never be negative.
        hashCode += 1;
      }
      // Every task must see the same tasks.max so that each file maps to exactly one task id.
      // Example: hash -7 with 3 tasks gives 7 % 3 = 1, so task 1 owns it.
      int fileHash = Math.abs(hashCode) % maxTasks;

      // Load balance between tasks
      if (fileHash != taskId) {
        continue;
      }
      // A file is recorded as visited only when it is queued, so a file skipped for being too
      // young is checked again on a later listing.
      if (visitedFilesList.size() > 0 && visitedFilesList.contains(file)) {
        log.debug("Skipping {} because it's already processed", file);
        continue;
      }

      FTPFile ftpFile = storage.getFileFromPath(file);
      long fileAgeMS = System.currentTimeMillis() - ftpFile.getTimestamp().getTimeInMillis();
      if (fileAgeMS < 0) {
        log.warn("File {} has a date in the future", file);
      }

      long fileMinimumAgeConfig = config.getLong("ftps.file.minimum.age.ms");

      // A future-dated file (negative age) is never held back, and a minimum age of 0 or less
      // turns the check off. Example: with a minimum of 60000, a file 30000 ms old is skipped.
      if (fileAgeMS >= 0 && fileMinimumAgeConfig > 0 && fileAgeMS < fileMinimumAgeConfig) {
        log.debug("Skipping {} because it does not meet the minimum age", file);
        continue;
      }

      result.add(file);
      visitedFilesList.add(file);
    }
    return result;
  }
}
