package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.Parameters;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple channel that queues up messages and makes them available.
 *
 */
public class MessageChannel<SessionT, MessageT, RecordT extends SourceRecord> implements
    AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(MessageChannel.class);

  /**
   * A callback that can be used to signal that a message has been committed.
   *
   */
  @FunctionalInterface
  public interface MessageCommitment<SessionT, MessageT> {

    /**
     * Mark a message as committed.
     *
     * @param session the session in which the message was received
     * @param message the message that had been committed
     * @return the number of the messages in the session that were marked as committed.
     */
    int markMessageCommitted(SessionT session, MessageT message, Integer generationId);

  }

  /**
   * Carries the receiving session's generation so a later commit can be matched to the generation
   * it belongs to.
   */
  protected static class SessionMessage<SessionT, MessageT, IntegerT> {

    private final SessionT session;
    private final MessageT message;
    private final IntegerT generationId;

    public SessionMessage(SessionT session, MessageT message, IntegerT generationId) {
      this.session = session;
      this.message = message;
      this.generationId = generationId;
    }

  }

  public interface Adapter<SessionT, MessageT, IntegerT, RecordT> {

    /**
     * Create a record to express the message received by a session.
     *
     * @param session the session that received the message
     * @param message the message
     * @param generationId the generation number of the receiving session
     * @return the record; may not be null
     */
    RecordT createRecord(SessionT session, MessageT message, IntegerT generationId);

    SessionT sessionIdFrom(RecordT record);

    MessageT messageFrom(RecordT record);

    Integer generationIdFrom(RecordT record);
  }

  /**
   * Messages that have been received and not yet polled.
   */
  private final BlockingQueue<SessionMessage<SessionT, MessageT, Integer>> received;
  private final Adapter<SessionT, MessageT, Integer, RecordT> adapter;
  private final MessageCommitment<SessionT, MessageT> messageCommitter;
  private final int maxRecordBatchSize;

  /**
   * Starts running. close() is one-way; nothing here sets it back to true.
   */
  private final AtomicBoolean running = new AtomicBoolean(true);

  public MessageChannel(
      int maxRecordBatchSize,
      int maxPendingMessages,
      Adapter<SessionT, MessageT, Integer, RecordT> adapter,
      MessageCommitment<SessionT, MessageT> messageCommitter
  ) {
    // Both limits must be positive. The pending limit bounds the queue capacity.
    Parameters.assertPositive(maxRecordBatchSize, "Maximum record batch size");
    Parameters.assertPositive(maxPendingMessages, "Maximum size of received queue");
    this.adapter = Objects.requireNonNull(adapter);
    this.messageCommitter = Objects.requireNonNull(messageCommitter);

    // add() uses BlockingQueue.put, which blocks until a slot is free when all
    // maxPendingMessages slots are taken.
    received = new LinkedBlockingQueue<>(maxPendingMessages);

    this.maxRecordBatchSize = maxRecordBatchSize;
  }

  /**
   * Check if channel is running
   *
   * @return true if channel is running, false otherwise
   */
  public boolean isRunning() {
    return running.get();
  }

  /**
   * Close this message channel.
   */
  @Override
  public void close() {
    running.set(false);
  }

  /**
   * Add the message received within the given session.
   *
   * @param session the session
   * @param message the message
   * @param generationId the generation number of the receiving session
   */
  public void add(SessionT session, MessageT message, Integer generationId)
      throws InterruptedException {
    Objects.requireNonNull(session);
    Objects.requireNonNull(message);
    SessionMessage<SessionT, MessageT, Integer> sessionMessage = new SessionMessage<>(
        session,
        message,
        generationId
    );
    received.put(sessionMessage);
  }

  /**
   * Get the records that have been added since the last poll, up to the maximum record
   * batch size.
   *
   * @param maxReceiveTimeout  duration to block waiting for the first record
   * @param nextReceiveTimeout duration to block waiting for each further record of the batch
   * @return the next batch of records; empty if none arrived or the channel is closed
   */
  public List<RecordT> poll(Duration maxReceiveTimeout,
                            Duration nextReceiveTimeout) {
    List<RecordT> nextBatch = computeNextBatch(maxReceiveTimeout, nextReceiveTimeout);
    if (nextBatch == null) {
      return Collections.emptyList();
    }
    return nextBatch;
  }

  protected List<RecordT> computeNextBatch(
      Duration maxReceiveTimeout,
      Duration nextReceiveTimeout
  ) {
    // Stays null until the first record arrives. A null result means no records, and poll() turns
    // it into an empty list.
    List<RecordT> batch = null;
    int batchSize = 0;
    try {
      do {
        // Checked before every take. Closing mid-batch returns null even if records were already
        // taken from the queue in this call.
        if (!isRunning()) {
          log.trace("Returning null batch since channel was closed");
          return null;
        }

        SessionMessage<SessionT, MessageT, Integer> nextMessage;
        if (batch == null) {
          // The first record may wait for the full maxReceiveTimeout. Further records wait only
          // nextReceiveTimeout, so a batch ends at the first gap or at maxRecordBatchSize.
          nextMessage = received.poll(maxReceiveTimeout.toMillis(), TimeUnit.MILLISECONDS);
        } else {
          nextMessage = received.poll(nextReceiveTimeout.toMillis(), TimeUnit.MILLISECONDS);
        }

        if (nextMessage == null) {
          log.trace("Returning batch of {} records since no more messages are in the queue",
              batchSize);
          return batch;
        }

        RecordT record = adapter.createRecord(
            nextMessage.session,
            nextMessage.message,
            nextMessage.generationId
        );
        // Checked only when assertions are enabled; the adapter contract forbids null records.
        assert record != null;
        if (batch == null) {
          batch = new ArrayList<>();
        }
        batch.add(record);
        batchSize += 1;
      } while (batchSize < maxRecordBatchSize);

      log.trace(
          "Returning full batch of {} records with {} received and unacknowledged",
          batchSize,
          received.size()
      );
      return batch;
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns the records gathered so far in this call.
      Thread.currentThread().interrupt();
      return batch;
    }
  }

  /**
   * Mark the message of the given record as committed.
   *
   * <ul>
   *   <li>If the channel is running: invoke the messageCommitter callback.</li>
   *   <li>Else, do not invoke the messageCommitter callback.</li>
   * </ul>
   *
   * @param record   the record that needs to be committed
   * @param metadata the record metadata; may be null
   * @return Number of records committed in this session by messageCommitter
   */
  public int commitMessageInMessageChannel(RecordT record, RecordMetadata metadata) {
    if (record == null) {
      log.trace("Skipping acknowledgement of null record");
      return 0;
    }

    // Once the channel is closed, commits are no longer forwarded to the session.
    if (!isRunning()) {
      log.trace("Skipping acknowledgement of record because channel has been closed");
      return 0;
    }
    MessageT recordMessage = adapter.messageFrom(record);
    SessionT recordSession = adapter.sessionIdFrom(record);
    Integer generationId = adapter.generationIdFrom(record);
    return messageCommitter.markMessageCommitted(recordSession, recordMessage, generationId);
  }

  /**
   * Get the number of received messages that have not been polled yet.
   *
   * @return the size of received queue
   */
  protected int receivedQueueSize() {
    return received.size();
  }

}
