/*
 * A test helper that runs a source task against Connect's in-memory offset store. The constructor
 * starts the store and builds an offset writer and reader over it. start hands the task a context
 * that uses that reader, poll gathers records and flushes their offsets after each batch, and
 * close stops the task before closing the reader and stopping the store. Writer and reader share
 * the store and the connector name, so a task started after stop reads the offsets an earlier task
 * flushed.
 */
package io.confluent.connect.operations.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.source.SourceTaskContext;
import org.apache.kafka.connect.storage.MemoryOffsetBackingStore;
import org.apache.kafka.connect.storage.OffsetStorageReaderImpl;
import org.apache.kafka.connect.storage.OffsetStorageWriter;

/**
 * Drives a source task as a Connect worker does: the task gets a context whose offset reader
 * reads the worker's offset store (Connect's own classes, JSON-converted as in a worker), and
 * the offsets of the polled records are flushed to that store. The store outlives a task, so
 * a second task resumes from what the first one committed.
 */
public class TaskHarness implements AutoCloseable {

  /**
   * Every connector-partition query gets an empty set; offset reads and writes still go to the
   * in-memory store.
   */
  private final MemoryOffsetBackingStore store = new MemoryOffsetBackingStore() {
    @Override
    public Set<Map<String, Object>> connectorPartitions(String connectorName) {
      return Collections.emptySet();
    }
  };
  private final OffsetStorageWriter writer;
  private final OffsetStorageReaderImpl reader;
  private SourceTask task;

  public TaskHarness() {
    store.start();
    JsonConverter keyConverter = new JsonConverter();
    // The second argument marks the key converter. Schemas are off for both converters, so
    // partitions and offsets are stored as plain JSON maps.
    keyConverter.configure(Collections.singletonMap("schemas.enable", "false"), true);
    JsonConverter valueConverter = new JsonConverter();
    valueConverter.configure(Collections.singletonMap("schemas.enable", "false"), false);
    writer = new OffsetStorageWriter(store, "connector", keyConverter, valueConverter);
    reader = new OffsetStorageReaderImpl(store, "connector", keyConverter, valueConverter);
  }

  /** Start the task with these settings, as the worker does with a task config. */
  public <T extends SourceTask> T start(T task, Map<String, String> settings) {
    // The settings are copied, so the context and task.start share one map that the caller can no
    // longer change.
    Map<String, String> configs = new HashMap<>(settings);
    task.initialize(new SourceTaskContext() {
      @Override
      public Map<String, String> configs() {
        return configs;
      }

      @Override
      public org.apache.kafka.connect.storage.OffsetStorageReader offsetStorageReader() {
        return reader;
      }
    });
    task.start(configs);
    this.task = task;
    return task;
  }

  /**
   * Poll the task until it returned at least {@code count} records or the time is up, committing
   * the offsets of every returned batch.
   */
  public List<SourceRecord> poll(int count, long timeoutMillis) throws Exception {
    List<SourceRecord> records = new ArrayList<>();
    long deadline = System.currentTimeMillis() + timeoutMillis;
    // The result can exceed count when the last batch overshoots, and fall short once the deadline
    // passes. The deadline is checked only between polls, so a blocking poll can run past it.
    while (records.size() < count && System.currentTimeMillis() < deadline) {
      List<SourceRecord> batch = task.poll();
      if (batch != null) {
        records.addAll(batch);
        batch.forEach(r -> writer.offset(r.sourcePartition(), r.sourceOffset()));
        // beginFlush is false when no offset was recorded since the last flush. Otherwise the
        // flush is awaited for up to five seconds, so no new batch starts while a flush is in
        // flight.
        if (writer.beginFlush()) {
          writer.doFlush((error, result) -> { }).get(5, TimeUnit.SECONDS);
        }
      }
    }
    return records;
  }

  /** Stop the running task. */
  public void stop() {
    if (task != null) {
      task.stop();
      task = null;
    }
  }

  @Override
  public void close() {
    stop();
    reader.close();
    store.stop();
  }
}
