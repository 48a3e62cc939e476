/*
 * Tracks, per redo log topic partition, which read offsets are still waiting and which are done,
 * and derives the offset below which all of them are done. Offsets enter through either enqueue
 * and become done through commit. committableOffsets then drains the leading run of done offsets.
 * The concurrent maps let these calls come from different threads, while synchronized serializes
 * the draining.
 */
package io.confluent.connect.oracle.cdc.offsets;

import io.confluent.connect.oracle.cdc.record.OracleChangeEventCdcSourceRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The low watermark of the redo log topic: per partition, the offset up to which every redo log
 * record read has been turned into change events that Kafka has acknowledged (or needed none).
 * The change event generator enqueues each redo log record's offset once its events are queued;
 * the task marks it done when Connect commits the record.
 */
public class ConsumerWatermark {

  /**
   * Per redo log topic partition: the offsets read, in order, and whether each is done.
   */
  private final Map<Integer, ConcurrentNavigableMap<Long, Boolean>> pending =
      new ConcurrentHashMap<>();
  /**
   * Per redo log topic partition: the next offset to read, up to which all are done.
   */
  private final Map<Integer, Long> committable = new ConcurrentHashMap<>();

  protected ConsumerWatermark() {
  }

  public static ConsumerWatermark createSimpleLockFree() {
    return new ConsumerWatermark();
  }

  /**
   * A redo log record whose change events await Kafka's acknowledgement.
   */
  public void enqueue(OracleChangeEventCdcSourceRecord record) {
    // putIfAbsent keeps an entry already marked done from being reset to pending.
    offsets(record.redoLogTopicPartition().partition())
        .putIfAbsent(record.redoLogOffset().offset(), Boolean.FALSE);
  }

  /**
   * A redo log record that produced no change event: done at once.
   */
  public void enqueue(int partition, long offset) {
    offsets(partition).put(offset, Boolean.TRUE);
  }

  /**
   * Kafka acknowledged a change event: its redo log record is done.
   */
  public void commit(OracleChangeEventCdcSourceRecord record) {
    // An offset that was never enqueued is ignored here, so it never becomes committable.
    offsets(record.redoLogTopicPartition().partition())
        .computeIfPresent(record.redoLogOffset().offset(), (offset, done) -> Boolean.TRUE);
  }

  /**
   * Drops the leading done offsets of each partition.
   *
   * @return per redo log topic partition, the offset its table consumer groups may commit: the
   *     one after the last done offset that has no pending one before it
   */
  public synchronized Map<Integer, Long> committableOffsets() {
    pending.forEach((partition, offsets) -> {
      Iterator<Map.Entry<Long, Boolean>> entries = offsets.entrySet().iterator();
      while (entries.hasNext()) {
        Map.Entry<Long, Boolean> entry = entries.next();
        // Entries come in ascending offset order, so the first pending one stops the drain. For
        // example, with 5 and 6 done, 7 pending and 8 done, the committable offset becomes 7, and
        // 7 and 8 stay queued.
        if (!entry.getValue()) {
          break;
        }
        committable.put(partition, entry.getKey() + 1);
        entries.remove();
      }
    });
    // The result is a copy. A partition keeps its last committable value after its queue empties,
    // and a partition with no done offset yet is absent.
    return new HashMap<>(committable);
  }

  private ConcurrentNavigableMap<Long, Boolean> offsets(int partition) {
    return pending.computeIfAbsent(partition, p -> new ConcurrentSkipListMap<>());
  }
}
