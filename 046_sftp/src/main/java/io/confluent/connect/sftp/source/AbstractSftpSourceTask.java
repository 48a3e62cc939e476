/*
 * Drives a Kafka Connect source task that pulls files over SFTP one at a time and turns them into
 * records through subclass hooks. start builds the connection, the file queue, the cleanup policy
 * template and the cleanup helper. Each poll calls read, which does three things: it reopens the
 * current file after a reconnect, dequeues the next file once the previous one is exhausted, and
 * asks process for a batch. Subclasses supply config, configure, process, recordOffset and
 * isLastRecord, and they build each record through record. stop and poll coordinate through the
 * volatile running flag, a latch and a lock-based condition, so a sleeping poll can be woken and
 * can release the file and connection itself.
 */
package io.confluent.connect.sftp.source;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;

import io.confluent.connect.sftp.connection.SftpConnection;
import io.confluent.connect.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSftpSourceTask<T extends AbstractSftpSourceConnectorConfig> extends SourceTask {
  private static final Logger log = LoggerFactory.getLogger(AbstractSftpSourceTask.class);
  // How long stop() waits for the polling thread to acknowledge the shutdown
  private static final long TASK_STOP_TIMEOUT_MS = 500;
  /**
   * Partition map keyed by the current file name; it is set when a file is opened and reused for
   * offset lookups and for every record built from that file.
   */
  private Map<String, ?> sourcePartition;
  protected T config;
  private FileCleanable fileCleanable;
  private SftpFileDequeue inputFileDequeue;
  private final Stopwatch processingTime = Stopwatch.createUnstarted();
  /**
   * True while the open file may still yield records; it turns false once process returns an empty
   * batch, which makes the next read finish that file and dequeue another.
   */
  private boolean hasRemainingRecords = false;
  private SftpConnection sftpConnection;
  protected FileReadable inputFileObject;
  protected long inputFileModifiedTime;
  protected Map<String, String> metadata;
  private Map<String, String> configMap;
  /**
   * Consecutive empty reads; the first empty read returns at once, and only the second and later
   * ones wait.
   */
  int emptyCount = 0;
  /**
   * Records built from the current file; it is reset when a new file starts, and here it feeds
   * only the timing log.
   */
  long recordCount;
  private SourceFileCleanupHelper sourceFileCleanupHelper;
  /**
   * Volatile because stop runs on a different thread from poll, and poll must see the cleared
   * flag.
   */
  private volatile boolean running = false;
  /**
   * Counted down by poll once it sees the task stopped, telling stop that the polling thread will
   * run shutdown itself.
   */
  private final CountDownLatch stopping = new CountDownLatch(1);
  /**
   * Lock and condition on which an empty poll sleeps, so stop can wake it early with signalAll.
   */
  private final ReentrantLock checkEmpty = new ReentrantLock();
  private final Condition waitOnEmpty = checkEmpty.newCondition();

  protected abstract T config(Map<String, ?> settings);

  protected abstract void configure(InputStream inputStream, Map<String, String> metadata, Long lastOffset) throws IOException;

  protected abstract List<SourceRecord> process() throws IOException;

  protected abstract long recordOffset();

  protected abstract boolean isLastRecord();

  private static final String SOURCE_PARTITION_FILE_NAME = "fileName";
  private static final String SOURCE_OFFSET_OFFSET_NAME = "offset";

  @Override
  public void start(Map<String, String> settings) {
    // Starting with no remaining records makes the first read dequeue a file instead of calling
    // process on nothing.
    hasRemainingRecords = false;
    configMap = settings;
    this.config = config(settings);
    this.sftpConnection = new SftpConnection(this.config);
    // Both the cleanup policy template and the file queue capture the channel available now;
    // getNextFileToRead refreshes the queue's channel before every dequeue.
    this.fileCleanable = new SftpCleanupPolicy(config.sftpInputPath(), config.sftpErrorPath(), config.sftpFinishedPath(), this.sftpConnection.getChannelSftp());
    this.inputFileDequeue = new SftpFileDequeue(this.config, this.sftpConnection.getChannelSftp());
    this.running = true;
    this.sourceFileCleanupHelper = new SourceFileCleanupHelper(this.sftpConnection);
  }

  @Override
  public void stop() {
    log.info("Stopping task.");

    // Clearing the flag first makes the next poll finish by counting down the latch and calling
    // shutdown.
    this.running = false;
    boolean ack = false;
    try {
      signalTaskToShutdown();
      // Waits up to 500 ms for poll to reach its finally block; ack stays false on timeout or
      // interrupt.
      ack = stopping.await(TASK_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      log.warn("Stopping thread was interrupted while waiting for task to confirm it got the shutdown notification");
    }

    if (ack) {
      log.info("Task received the shutdown notification");
    } else {
      // Without an acknowledgement, the connection is closed from this thread rather than left for
      // poll.
      log.info("Task didn't receive shutdown notification in time. Closing SFTP connection");
      closeConnection();
    }
  }

  private void signalTaskToShutdown() {
    // signalAll must hold the same lock that timedWaitOnEmptyPoll awaits on, otherwise the
    // Condition throws IllegalMonitorStateException.
    checkEmpty.lock();
    try {
      waitOnEmpty.signalAll();
    } finally {
      checkEmpty.unlock();
    }
  }

  /**
   * On task shutdown, close the current input file if it exists, clean up finished files
   * and close the SFTP connection.
   */
  protected void shutdown() {
    // Only ConnectException from closing or cleanup is caught and logged, so in that case the
    // connection below is still closed.
    try {
      if (null != this.inputFileObject) {
        this.inputFileObject.close();
      }
      if (null != this.sourceFileCleanupHelper) {
        this.sourceFileCleanupHelper.performCleanupForFinishedFiles();
      }
    } catch (ConnectException e) {
      log.error("Exception thrown while performing final clean-up during shutdown", e);
    }
    closeConnection();
  }

  private void closeConnection() {
    if (null != this.sftpConnection) {
      this.sftpConnection.close();
    }
  }

  @Override
  public String version() {
    return Version.forClass(this.getClass());
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    try {
      // read never returns null; an empty list counts as an empty poll, and null is handed to the
      // framework.
      List<SourceRecord> results = read();
      if (results.isEmpty()) {
        emptyCount++;
        // Example: reads returning empty, empty, empty give emptyCount 1, 2, 3; the first returns
        // null immediately, and the second and third each wait up to emptyPollWaitMs or until stop
        // signals.
        if (emptyCount > 1) {
          log.trace("Returning empty Record list to Poll(). Sleeping {} ms.", this.config.emptyPollWaitMs());
          timedWaitOnEmptyPoll();
        }
        return null;
      } else {
        emptyCount = 0;
        log.trace("read method returned {} result(s)", results.size());
        return results;
      }
    } finally {
      // Runs after every poll, including ones that throw, so a stop that arrived during read or
      // the wait is acknowledged and the file and connection are released on the polling thread.
      if (!running) {
        stopping.countDown();
        shutdown();
      }
    }
  }

  @Override
  public void commitRecord(SourceRecord record, RecordMetadata metadata) {
    // After stop, commit callbacks are ignored and no longer reach the cleanup helper.
    if (!running) {
      return;
    }
    // Records are matched back to their file through the fileName key of the partition map built
    // in startProcessingNextFile, and that name is passed to the helper.
    if (record.sourcePartition() != null && record.sourcePartition().containsKey(SOURCE_PARTITION_FILE_NAME)) {
      String filename = (String) record.sourcePartition().get(SOURCE_PARTITION_FILE_NAME);
      sourceFileCleanupHelper.commitRecord(filename);
    } else {
      log.debug("Ignoring commitRecord() with no source partition info");
    }
  }

  private void timedWaitOnEmptyPoll() throws InterruptedException {
    checkEmpty.lock();
    try {
      // Returns early when stop calls signalAll; a spurious wakeup only ends this poll's wait
      // sooner.
      waitOnEmpty.await(this.config.emptyPollWaitMs(), TimeUnit.MILLISECONDS);
    } finally {
      checkEmpty.unlock();
    }
  }

  private void recordProcessingTime() {
    log.trace("Finished processing {} record(s) in {} second(s).", this.recordCount, this.processingTime.elapsed(TimeUnit.SECONDS));
  }

  /**
   * Called at the start of read when no records remain, so a file counts as successfully read once
   * process has returned an empty batch.
   */
  private void closeCurrentFileAfterSuccessfulRead() {
    if (null != this.inputFileObject) {
      log.trace("Closed file {} after processing rows.", this.inputFileObject.getName());
      recordProcessingTime();
      this.sourceFileCleanupHelper.markFileAsRead(this.inputFileObject.getName());
      this.inputFileObject.close();
      this.inputFileObject = null;
    }
    // perform clean up for all finished files.
    this.sourceFileCleanupHelper.performCleanupForFinishedFiles();
  }

  /**
   * Same steps as the success path, but it marks the file failed; the finished-file cleanup pass
   * still runs.
   */
  private void closeCurrentFileAfterErrorInRead() {
    if (null != this.inputFileObject) {
      log.trace("Closed file {} after read failure", this.inputFileObject.getName());
      recordProcessingTime();
      this.sourceFileCleanupHelper.markFileAsFailed(this.inputFileObject.getName());
      this.inputFileObject.close();
      this.inputFileObject = null;
    }
    // perform clean up for all finished files.
    this.sourceFileCleanupHelper.performCleanupForFinishedFiles();
  }

  public FileReadable getNextFileToRead() {
    log.trace("Getting next file from the Queue");
    // The connection may have been reopened since start, so the queue gets the current channel
    // before each dequeue.
    this.inputFileDequeue.setChannelSftp(this.sftpConnection.getChannelSftp());
    // A null result means no file is ready, and read then returns an empty list.
    FileReadable nextFile = (FileReadable) this.inputFileDequeue.poll();
    log.trace("Reading nextFile = '{}'", nextFile);
    return nextFile;
  }

  /**
   * After a reconnect, the open file's stream belongs to the old channel; it is reopened on the
   * new one, and configure receives recordOffset so the subclass can continue from its current
   * position.
   */
  void reconfigureFileReader(ChannelSftp channelSftp) throws IOException {
    if (inputFileObject != null) {
      log.info("reconfiguring the reader for file : {}, at last offset : {}", inputFileObject.getName(), recordOffset());
      inputFileObject.setSftpChannel(channelSftp);
      inputFileObject.openStream();
      this.configure(inputFileObject.getInputStream(), this.metadata, this.recordOffset());
    } else {
      log.debug("inputFileObject is null. Ignoring reconfigure reader.");
    }
  }

  void startProcessingNextFile(FileReadable nextFile) throws IOException {
    // Metadata starts as an empty immutable map for every file.
    this.metadata = ImmutableMap.of();
    this.inputFileObject = nextFile;
    this.inputFileObject.setSftpChannel(this.sftpConnection.getChannelSftp());
    // lastModified is in seconds, hence the conversion; for example, 1700 s becomes 1700000 ms.
    this.inputFileModifiedTime = TimeUnit.SECONDS.toMillis(this.inputFileObject.lastModified());
    log.debug("Opening {}", this.inputFileObject.getName());
    this.inputFileObject.openStream();
    // The partition must be set before getLastOffset, which looks up the stored offset by this
    // map.
    sourcePartition = ImmutableMap.of(SOURCE_PARTITION_FILE_NAME, this.inputFileObject.getName());
    // A per-file cleanup policy is created from the template built in start and registered with
    // the helper under the file name.
    FileCleanable cleanUpPolicy = this.fileCleanable.create(config, this.inputFileObject);
    Long lastOffset = getLastOffset();
    this.sourceFileCleanupHelper.addNewFile(this.inputFileObject.getName(), cleanUpPolicy);

    log.trace("Configuring input stream, metadata, lastOffset and processingTime for processing.");
    // configure receives the stored offset, or null when none exists, so a file seen before can
    // resume.
    this.configure(this.inputFileObject.getInputStream(), this.metadata, lastOffset);
    // Reset stops and zeroes the reused stopwatch; calling start on a running Guava Stopwatch
    // throws, so this order matters.
    this.processingTime.reset();
    this.processingTime.start();
  }

  public List<SourceRecord> read() {
    //checks if sftp connection is newly established.
    try {
      // JSchException here returns an empty list without touching the current file, while any
      // other failure during reconnection treats the file as failed.
      if (this.sftpConnection.isSftpConnectionReestablished())
        reconfigureFileReader(this.sftpConnection.getChannelSftp());
    } catch (JSchException e) {
      log.warn("Connection closed to SFTP. ", e);
      return Collections.emptyList();
    } catch (Exception e) {
      log.warn("Exception while reading the input file", e);
      return cleanupFailedFilePostError(e);
    }

    try {
      // Both checks test the same flag: the first finishes the exhausted file, and the second
      // starts a new one.
      if (!hasRemainingRecords) {
        closeCurrentFileAfterSuccessfulRead();
      }

      if (!hasRemainingRecords) {
        FileReadable nextFile = getNextFileToRead();
        if (nextFile == null) {
          log.debug("No next file found.");
          return Collections.emptyList();
        }
        // If startProcessingNextFile throws after assigning inputFileObject, the catch below marks
        // that file failed and clears this flag again.
        hasRemainingRecords = true;
        this.recordCount = 0L;
        startProcessingNextFile(nextFile);
      }
      log.trace("Processing rows in file {} to list of source records.", inputFileObject.getName());
      List<SourceRecord> records = process();
      // Check if the records exceed the max record size
      log.trace("Verifying records satisfy max record size.");
      // A record that is too large throws ConnectException, which is caught below, so the whole
      // file is marked failed and this batch is dropped.
      verifyRecordsSatisfyMaxRecordSize(records);
      log.trace("Verified records satisfy max record size.");
      // Example: a batch of 100 keeps the file open, while an empty batch ends it and the next
      // read closes it as successful.
      hasRemainingRecords = !records.isEmpty();

      log.debug("Processed {} rows in file {}", records.size(), inputFileObject.getName());
      // Tells the helper how many records this batch produced for the file; commitRecord later
      // reports them by file name.
      sourceFileCleanupHelper.addRecords(inputFileObject.getName(), records.size());

      return records;

    } catch (Exception e) {
      // The file object itself is logged only when debug logging is on.
      if (log.isDebugEnabled()) {
        log.warn("Exception encountered processing line {} of {}.", recordOffset(), inputFileObject, e);
      } else {
        log.warn("Exception encountered processing line {} of an input file.", recordOffset(), e);
      }
      return cleanupFailedFilePostError(e);
    }
  }

  private void verifyRecordsSatisfyMaxRecordSize(List<SourceRecord> records) {
    // A maxRecordSize of zero or less turns the check off.
    if (config.maxRecordSize() > 0) {
      for (SourceRecord record : records) {
        // The size is the calculateSchemaSize estimate of key plus value, not the serialized size.
        long recordSize = calculateSchemaSize(record.valueSchema(), record.value())
                + calculateSchemaSize(record.keySchema(), record.key());
        if (recordSize > config.maxRecordSize()) {
          log.error("Record size {} exceeds max record size {}", recordSize, config.maxRecordSize());
          throw new ConnectException("Record size " + recordSize + " exceeds max record size " + config.maxRecordSize());
        }
      }
    }
  }

  /**
   * Estimates a value's size from its schema: fixed widths for primitives, a 4-byte length prefix
   * plus contents for strings, bytes, arrays and maps, and for structs the sum of non-null fields
   * with no prefix. Example: a struct holding STRING "abc" and INT32 5 gives 4 + 3 + 4 = 11.
   */
  protected static int calculateSchemaSize(Schema schema, Object value){
    int size = 0;
    // A null value counts as zero bytes, and its schema is never read.
    if (value == null) {
      return size; // length of null
    }
    switch (schema.type()) {
      case INT8:
      case BOOLEAN:
        return size + 1;
      case INT16:
        return size + 2;
      case INT32:
        return size + 4;
      case INT64:
        return size + 8;
      case FLOAT32:
        return size + 4;
      case FLOAT64:
        return size + 8;
      case STRING:
        // Counts UTF-8 bytes, so "é" adds 2 rather than 1.
        byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        size += 4; // Length of string as an int
        size += bytes.length; // String length
        break;
      case BYTES:
        byte[] bytesArray = (byte[]) value;
        size += 4; // Length of byte array as an int
        size += bytesArray.length; // Byte array length
        break;
      case ARRAY:
        size += 4; // Length of array as an int
        List<?> array = (List<?>) value;
        for (Object element : array) {
          // Each element is sized with the array's value schema; for example, [1, 2] of INT64
          // gives 4 + 8 + 8 = 20.
          size += calculateSchemaSize(schema.valueSchema(), element);
        }
        break;
      case MAP:
        Map<?, ?> map = (Map<?, ?>) value;
        size += 4; // Length of map as an int
        for (Map.Entry<?, ?> entry : map.entrySet()) {
          size += calculateSchemaSize(schema.keySchema(), entry.getKey()); // Key length
          size += calculateSchemaSize(schema.valueSchema(), entry.getValue()); // Value length
        }
        break;
      case STRUCT:
        Struct record = (Struct) value;
        for (Field field : schema.fields()) {
          Object fieldValue = record.get(field);
          if (fieldValue != null) {
            size += calculateSchemaSize(field.schema(), fieldValue);
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown schema type: " + schema.name());
    }
    return size;
  }

  /**
   * if exception occurs while reading/processing the file
   *
   * @param e Exception
   * @return empty list, unless behavior.on.error=FAIL, in which case a ConnectException is thrown
   */
  private List<SourceRecord> cleanupFailedFilePostError(Exception e) {
    // fileName is kept because closeCurrentFileAfterErrorInRead sets inputFileObject to null.
    String fileName = null;
    if (inputFileObject != null) {
      fileName = inputFileObject.getName();
      closeCurrentFileAfterErrorInRead();
      // Clearing the flag makes the next read dequeue a new file instead of processing the failed
      // one.
      this.hasRemainingRecords = false;
    }

    // With FAIL, the failed-file cleanup runs immediately and the task throws; with LOG, the error
    // is logged; any other setting returns an empty list without logging.
    if (config.haltOnError() == AbstractSftpSourceConnectorConfig.ErrorBehaviour.FAIL) {
      // Apply the clean-up policy for the failed file before failing the task.
      try {
        if (fileName != null) {
          this.sourceFileCleanupHelper.performCleanupForFailedFile(fileName);
        }
      } catch (Exception e2) {
        // A cleanup failure is only logged, so the original error is the one thrown.
        log.debug("Failed to apply exception case exit clean-up policy. ", e2);
      }
      throw new ConnectException("Error occurred, throwing exception for behavior.on.error=FAIL : ", e);
    } else if (config.haltOnError() == AbstractSftpSourceConnectorConfig.ErrorBehaviour.LOG) {
      log.error("Error occurred, logging exception for behavior.on.error=LOG : ", e);
    }
    return Collections.emptyList();
  }

  private Long getLastOffset() {
    Long lastOffset = null;

    log.trace("looking up offset for {}", this.sourcePartition);
    // Reads the stored offset for this file's partition; it is null or empty for a file never
    // committed.
    Map<String, Object> offset = context.offsetStorageReader().offset(this.sourcePartition);

    if (null != offset && !offset.isEmpty()) {
      // The offset is read as a Long, the type getRecordOffset stores.
      lastOffset = (Long) offset.get(SOURCE_OFFSET_OFFSET_NAME);
    }

    return lastOffset;
  }

  protected Map<String, ?> getRecordOffset(long offset) {
    Map<String, ?> ret;
    // Every record except the last carries its offset; for the last one, the result depends on the
    // cleanup policy.
    if (!isLastRecord()) {
      ret = ImmutableMap.of(SOURCE_OFFSET_OFFSET_NAME, offset);
    } else {
      // For MOVE or DELETE, the last record gets a null source offset; any other policy stores the
      // final offset like any other record.
      switch (config.cleanupPolicy()) {
        case MOVE:
          // falls through to DELETE
        case DELETE:
          // The last record of the file gets a null offset.
          ret = null;
          log.debug("Made last offset as null for file {}", this.inputFileObject.getName());
          break;
        default:
          // Default behaviour, store the final offset
          ret = ImmutableMap.of(SOURCE_OFFSET_OFFSET_NAME, offset);
      }
    }
    return ret;
  }

  protected SourceRecord record(SchemaAndValue key, SchemaAndValue value, Long timestamp) {
    // recordOffset and isLastRecord are read at this call, so they must already reflect the record
    // being built.
    ++this.recordCount;
    final long offset = recordOffset();
    final Map<String, ?> sourceOffset = getRecordOffset(offset);
    // A null key gives a record with no key schema; the record gets the file partition, the
    // configured topic, no Kafka partition, and file metadata headers carrying this offset.
    return new SourceRecord(this.sourcePartition, sourceOffset, config.topic(), null, null == key ? null : key.schema(), null == key ? null : key.value(), value.schema(), value.value(), timestamp, this.inputFileObject.metadata().headers(offset));
  }

  /**
   * Updates the CSV Schema with the given row.
   * @param row The current row being read.
   */
  protected void callForUpdateCsvSchema(String[] row) {
    // A new generator is built from the raw settings on every call.
    SftpSchemaGenerator sftpSchemaGenerator = new SftpCsvSchemaGenerator(configMap);
    try {
      SftpHelper.updateCSVschema(row, sftpSchemaGenerator, (SftpSourceConnectorConfig) config);
    } catch (IOException e) {
      throw new ConnectException("Error while updating schema", e);
    }
  }

  /**
   * Updates the JSON Schema with the given entity.
   * @param jsonNode the current entity being parsed.
   */
  protected void callForUpdateJsonSchema(JsonNode jsonNode) {
    // As with CSV, a fresh generator is built per call, and IOException is rethrown as
    // ConnectException.
    SftpSchemaGenerator sftpSchemaGenerator = new SftpJsonSchemaGenerator(configMap);
    try {
      SftpHelper.updateJsonSchema(jsonNode, sftpSchemaGenerator, (SftpSourceConnectorConfig) config);
    } catch (IOException e) {
      throw new ConnectException("Error while updating schema", e);
    }
  }
}
