/*
 * Reads files from an FTPS server as a Kafka Connect source task. Each poll() reads one batch of
 * records from the current file, or takes the next path from the file queue when the last batch
 * came back empty. A newly opened file is resumed after the offset stored for its file name. When
 * a file is done, the cleanup policy deletes it, moves it to the finished path, or leaves it in
 * place. A failing file is handled by the error tasks and then by the behavior-on-error setting.
 * start() must run before poll(), because it creates the config, storage, queue and parser.
 */
package io.confluent.connect.ftps.source;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;
import io.confluent.connect.ftps.connection.FtpsStorage;
import io.confluent.connect.ftps.source.util.FtpsFileDequeue;
import io.confluent.connect.ftps.source.util.FtpsParserDelegator;
import io.confluent.connect.utils.Version;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsSourceTask extends SourceTask {

  private static final Logger log = LoggerFactory.getLogger(FtpsSourceTask.class);

  /**
   * Timer for the current file: reset and started when a file opens, and read only for the finish
   * log line.
   */
  private final Stopwatch processingTime = Stopwatch.createUnstarted();
  /**
   * Path of the file being read. The empty string means no file is open, and that keeps
   * cleanInputFilePath from finishing the same file twice.
   */
  private String inputFilePath = "";
  private FtpsSourceTaskConfig config;
  private FtpsStorage storage;
  /**
   * Count of consecutive poll() calls that found no records. Any non-empty batch sets it back to
   * zero.
   */
  private int emptyCount = 0;
  /**
   * True while the last batch from the current file was non-empty, so the next read() keeps
   * reading that file instead of taking a new one.
   */
  private boolean fileHasRecords = false;
  private long recordCount;
  private FtpsFileDequeue inputFileDequeue;
  private FtpsParserDelegator parser;

  /**
   * Sets the parser, the read state and the config directly. Because start() is not called,
   * storage and the file queue stay null until it runs.
   */
  public FtpsSourceTask(
      FtpsParserDelegator parser,
      boolean fileHasRecords,
      FtpsSourceTaskConfig config
  ){
    this.parser = parser;
    this.fileHasRecords = fileHasRecords;
    this.config = config;
  }

  public FtpsSourceTask() {
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    // Order matters: storage and the parser delegator are both built from this config, and the
    // queue needs the storage.
    config = new FtpsSourceTaskConfig(settings);
    storage = new FtpsStorage(config, true);
    inputFileDequeue = new FtpsFileDequeue(config, storage);
    parser = new FtpsParserDelegator(config);
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // Returns null rather than an empty list when nothing was read. Only the second and later
    // empty polls in a row sleep. With empty.poll.wait.ms 5000, the first empty poll returns at
    // once and the second waits 5 s.
    final List<SourceRecord> results = read();
    final long emptyPollWaitMs = config.getLong("empty.poll.wait.ms");
    if (results.isEmpty()) {
      emptyCount++;
      if (emptyCount > 1) {
        log.trace("Returning empty record list from poll(). Sleeping {} ms.", emptyPollWaitMs);
        Thread.sleep(emptyPollWaitMs);
      }
      return null;
    }
    emptyCount = 0;
    log.trace("read() returned {} result(s)", results.size());
    return results;
  }

  private List<SourceRecord> read() {
    try {
      // A file is finished lazily. An empty batch clears fileHasRecords, and only the next call
      // runs the success tasks on that file and takes the next path.
      if (!fileHasRecords) {
        cleanInputFilePath();
        log.trace("Getting next file from the Queue");
        inputFilePath = inputFileDequeue.poll();
        if (inputFilePath == null || inputFilePath.equals("")) {
          log.trace("No next file found.");
          return new ArrayList<>();
        }
        log.trace("Reading next file = '{}'", inputFilePath);
        recordCount = 0;
        log.info("Opening {}", inputFilePath);

        log.trace("Configuring input stream, lastOffset and processingTime.");
        parser.configure(inputFilePath);
        // Resumes after the offset stored for this file name, or passes null when none is stored.
        parser.skipRecords(getLastOffset());
        processingTime.reset();
        processingTime.start();
      }
      log.trace("Processing the file into a list of source records.");
      List<SourceRecord> records = parser.process();
      fileHasRecords = !records.isEmpty();
      recordCount += records.size();
      return records;
    } catch (Exception e) {
      log.warn("Exception encountered processing line {} of {} by Task {}. {}",
          parser.getRecordsRead(), inputFilePath, config.getInt(FtpsSourceTaskConfig.TASK_ID_CONFIG), e
      );
      e.printStackTrace();
      performErrorTasks();
      // Clearing the path stops the next cleanInputFilePath from also running the success tasks on
      // a file the error tasks already handled.
      inputFilePath = "";
      fileHasRecords = false;
      // FAIL stops the task with a ConnectException, and LOG also logs at error level. Any other
      // value just returns an empty batch, so polling moves on to the next file.
      String behaviourOnError = config.getString("ftps.behavior.on.error");

      if (behaviourOnError.equals(FtpsSourceConnectorConfig.BehaviorOnError.FAIL.toString())) {
        throw new ConnectException(
            "Error occurred, throwing exception for behavior.on.error=FAIL : ", e
        );
      }
      if (behaviourOnError.equals(FtpsSourceConnectorConfig.BehaviorOnError.LOG.toString())) {
        log.error("Error occurred, logging exception for behavior.on.error=LOG : ", e);
      }
      return new ArrayList<>();
    }
  }

  private void cleanInputFilePath() {
    if (inputFilePath != null && !inputFilePath.equals("")) {
      log.trace(
          "Finished processing {} record(s) of {} in {} second(s).",
          recordCount, inputFilePath, processingTime.elapsed(TimeUnit.SECONDS)
      );
      performSuccessTasks();
      inputFilePath = "";
    }
  }

  private Long getLastOffset() {
    Long lastOffset = null;
    // This is the same partition map the parsers attach to each record, so a restarted task finds
    // the offset it last committed for this file.
    Map<String, ?> sourcePartition = ImmutableMap.of("fileName", inputFilePath);
    log.trace("looking up offset for {}", sourcePartition);
    Map<String, Object> offset = context.offsetStorageReader().offset(sourcePartition);

    if (offset != null && !offset.isEmpty()) {
      lastOffset = (Long) offset.get("offset");
    }
    return lastOffset;
  }


  /**
   * Move file to the finished directory or delete the file based on the ftps.cleanup.policy config
   */
  public void performSuccessTasks() {
    // Parsing is finished first, so the parser's stream and connection are closed before the file
    // is deleted or moved.
    parser.finishParsing();
    final String cleanupPolicy = config.getString("ftps.cleanup.policy");
    if (cleanupPolicy.equals(FtpsSourceConnectorConfig.CleanupPolicy.DELETE.toString())) {
      if (!storage.deleteFile(inputFilePath)) {
        log.warn("Failed to delete the file {}", inputFilePath);
      } else {
        log.trace("Deleted file {} after parsing", inputFilePath);
      }
    } else if (cleanupPolicy.equals(FtpsSourceConnectorConfig.CleanupPolicy.MOVE.toString())) {
      // Policies other than DELETE and MOVE leave the file where it is. The destination is
      // normalized first, so "/data/./done/" becomes "/data/done".
      moveFile(inputFilePath, String.valueOf(Paths.get(config.getString("ftps.finished.path")).normalize()));
    }
  }

  /**
   * Move a file to a new location, logging whether the move succeeded.
   * @param file path of the file to move
   * @param destination directory to move the file to
   */
  public void moveFile(String file, String destination) {
    if (!storage.moveFile(file, destination)) {
      log.warn("Failed to move {} to {}", file, destination);
    } else {
      log.trace("Moved file {} to {} after parsing", file, destination);
    }
  }

  /**
   * Move file to the error directory unless ftps.cleanup.policy=NONE.
   */
  public void performErrorTasks() {
    parser.finishParsing();
    final String cleanupPolicy = config.getString("ftps.cleanup.policy");
    // Every policy other than NONE, DELETE included, moves a failed file to the normalized error
    // path instead of deleting it.
    if (cleanupPolicy.equals(FtpsSourceConnectorConfig.CleanupPolicy.NONE.toString())) {
      log.error("Error during processing {}", inputFilePath);
      return;
    }
    log.error("Error during processing, moving {} to {}.", inputFilePath, config.getString("ftps.error.path"));
    moveFile(inputFilePath, String.valueOf(Paths.get(config.getString("ftps.error.path")).normalize()));
  }

  @Override
  public void stop() {
    // storage is still null if start() never ran.
    if (storage != null) {
      storage.closeConnection();
    }
  }

}
