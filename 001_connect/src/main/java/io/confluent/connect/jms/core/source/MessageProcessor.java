package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.BackoffPolicy;
import io.confluent.connect.utils.retry.RetryBackoffInterrupted;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;

import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives messages from JMS connections, converts them into {@link JmsSourceRecord}s through a
 * {@link MessageChannel}, and hands them out as {@link SourceRecord}s that can then be returned to
 * Kafka Connect.
 *
 */
public class MessageProcessor implements AutoCloseable,
                                         MessageChannel.Adapter<SessionId, Message, Integer, JmsSourceRecord> {


  /**
   * Three-argument function shape for the record factory, which takes a session, a message and a
   * generation id.
   */
  @FunctionalInterface
  interface TriFunction<A,B,C,R> {
    R apply(A a, B b, C c);
  }

  private static final Logger log = LoggerFactory.getLogger(MessageProcessor.class);

  private final Function<ConnectionId, JmsConnection> jmsConnectionSupplier;
  /**
   * Entries are added only under createConnectionLock while the channel runs. They are removed
   * when a connection fails or the processor closes.
   */
  private final ConcurrentMap<ConnectionId, JmsConnection> connections = new ConcurrentHashMap<>();
  private final AtomicBoolean closing = new AtomicBoolean(false);
  /**
   * Set before the initial connection attempt so only one poll makes it. Reset on failure so the
   * next poll tries again.
   */
  private final AtomicBoolean connectionCreated = new AtomicBoolean(false);
  private final MessageChannel<SessionId, Message, JmsSourceRecord> channel;
  private final TriFunction<SessionId, Message, Integer, JmsSourceRecord> recordFactory;
  /**
   * Holds the first fatal error only. It is never cleared, so once it is set every later poll
   * throws.
   */
  private final AtomicReference<Throwable> failError = new AtomicReference<>();
  private final Predicate<Throwable> isRecoverable;
  /**
   * Serializes connection creation with close(). Without it, a connection could be added after
   * closeAllConnections() ran and would never be closed.
   */
  private final Lock createConnectionLock = new ReentrantLock();
  private final RetryPolicy retryPolicy;
  private final ConnectionId.Generator connectionIdGenerator = ConnectionId.createGenerator();

  public MessageProcessor(
      Function<ConnectionId, JmsConnection> jmsConnectionSupplier,
      TriFunction<SessionId, Message, Integer, JmsSourceRecord> recordFactory,
      Predicate<Throwable> isRecoverable,
      Duration maxTotalRetryTime,
      Duration minRetryWaitTime,
      Duration maxRetryWaitTime,
      int maxRecordBatchSize,
      int maxUnacknowledgedMessages
  ) {
    this.jmsConnectionSupplier = Objects.requireNonNull(jmsConnectionSupplier);
    this.recordFactory = Objects.requireNonNull(recordFactory);
    this.isRecoverable = Objects.requireNonNull(isRecoverable);
    Objects.requireNonNull(maxTotalRetryTime);
    Objects.requireNonNull(maxRetryWaitTime);
    // The channel calls back into this adapter to build records, and into markMessageCommitted to
    // acknowledge them.
    this.channel = new MessageChannel<>(maxRecordBatchSize, maxUnacknowledgedMessages, this, this::markMessageCommitted);
    // Retries Connect-retriable errors and anything the caller's predicate treats as recoverable.
    RetryCondition retryCondition = RetryCondition.retryOnConnectRetriable().or(isRecoverable::test);
    // set up retry parameters
    if ( maxTotalRetryTime.toMillis() <= 0 ) {
      // A zero or negative total retry time, such as Duration.ZERO, means a single attempt.
      this.retryPolicy = RetryPolicy.builder().withNoRetries().build();
    } else {
      BackoffPolicy backoffPolicy = BackoffPolicies.exponentialJitter(minRetryWaitTime, maxRetryWaitTime);
      // The attempt count is effectively unbounded, so only maxTotalRetryTime ends the retries.
      this.retryPolicy = RetryPolicy.builder()
        .maxAttempts(Integer.MAX_VALUE)
        .maxRetryTimeout(maxTotalRetryTime)
        .backoffPolicy(backoffPolicy)
        .when(retryCondition)
        .build();
    }
  }

  /**
   * Query whether this processor is closed.
   *
   * @return {@code true} if this processor is closed.
   */
  public boolean isClosed() {
    // Follows the channel state, not the closing flag, so this is true only once channel.close()
    // has run.
    return !channel.isRunning();
  }

  /**
   * Poll for {@link JmsSourceRecord source records}. Returns {@code null} if this processor is
   * closing. On the first poll the initial JMS connection is created (with retries); if that
   * fails, a {@link ConnectException} is thrown and the next poll tries again.
   *
   * @param initialReceiveTimeout the amount of time to wait for the first message
   * @param nextReceiveTimeout the amount of time to wait for subsequent messages
   * @return an unmodifiable list of the next batch of records, or {@code null} if closing
   * @throws ConnectException if a connection attempt failed or an unrecoverable error occurred
   */
  public List<SourceRecord> poll(Duration initialReceiveTimeout, Duration nextReceiveTimeout) {
    // it may be that stop() was called while we were waiting;
    // if so, immediately return null
    if (closing.get()) return null;

    // create initial JMS connection with retries
    if ( connectionCreated.compareAndSet(false, true)) {
      log.trace("Creating an initial JMS connection(with retries)");
      ConnectionId newConnectionId = startConnectionWithRetries();
      if (newConnectionId == null) {
        log.warn("The initial JMS connection wasn't created");
        // Reset so the next poll retries instead of running with no connection.
        connectionCreated.set(false);
        throw new ConnectException("Failed to create the initial JMS connection");
      }
    }

    // Runs on every poll for all current connections, including ones created by reconnects in
    // failSession.
    connections.forEach( (key,value) -> value.spawnNewConsumerSessions() );

    // do we have an error from startConnectionWithRetries() or failSession()?
    Throwable error = failError.get();
    // Checked after connection setup, so an error recorded during this poll's connection attempt
    // is reported here.
    if (error != null){
      throw new ConnectException(String.format("Failed due to unrecoverable error: %s",
        error.getMessage()), error);
    }

    return Collections.unmodifiableList(
          channel.poll(initialReceiveTimeout, nextReceiveTimeout)
      );
  }

  /**
   * This method first establishes the connection to the servers and then retries connection and
   * starting if any JMS exceptions are thrown.
   *
   * @return the {ConnectionId} if the server was connected or null.
   */
  protected ConnectionId startConnectionWithRetries() {
    // don't retry if we're already closing
    if ( !channel.isRunning() ) return null;

    // One id per call; every retry inside this call reuses it.
    final ConnectionId id = connectionIdGenerator.next();
    try {
      retryPolicy.call(
        String.format("Connecting with %s", id),
        () -> {
          log.info("Trying to (re)establish connection with {}", id);
          try {
            tryStartConnection(id);
            log.info("Successfully (re)established connection with {}", id);
            return id;
          } catch (Throwable t) {
            log.warn("Unable to (re)establish connection with {}", id);
            throw t;
          }
        });
      return id;
    } catch (RetryBackoffInterrupted e) {
      // An interrupted backoff records no error. The caller sees null and may try again later.
      log.warn("RetryBackoffInterrupted (re)establishing connection with {}", id, e);
      return null;
    } catch (ConnectException e) {
      // Any other exception type propagates to the caller unchanged.
      log.error("Exception (re)establishing connection with {}", id, e);
      // A ConnectException that escapes the retries becomes the fatal error unless one is already
      // recorded.
      failError.compareAndSet(null, e);
      return null;
    }
  }

  @SuppressWarnings("resource")
  private void tryStartConnection(ConnectionId id) throws ConnectException {
    try {
      createConnectionLock.lock();
      // don't do anything if we're already closing
      if ( channel.isRunning() ) {
        JmsConnection connection = jmsConnectionSupplier.apply(id);
        // Started before it is registered, so a start that throws leaves nothing in the map and
        // the connection is closed.
        try {
          connection.start();
        } catch (RuntimeException e) {
          connection.close();
          throw e;
        }
        connections.put(id, connection);
      }
    } finally {
      createConnectionLock.unlock();
    }
  }

  /**
   * Receive a new message from the given connection id and session id.
   * This method is called from the thread executing the callback for the message.
   *
   * @param sessionId the unique session id
   * @param message   the message
   * @param generationId the generation ID
   */
  public void receiveMessage(SessionId sessionId, Message message, int generationId) {
    try {
      // add may block and can be interrupted.
      channel.add(sessionId, message, generationId);
      if (log.isTraceEnabled()) {
        log.trace("Added message {} from {} to the channel",
            messageIdFrom(message), sessionId);
      }
    } catch (InterruptedException e) {
      // Clears any remaining interrupt flag. The message is not added to the channel.
      if (Thread.interrupted()) {
        log.trace("Interrupted while waiting for message to be added", e);
      }
    }
  }

  /**
   * Indicate that the given record was committed to the Kafka Topic and should be acknowledged as
   * received to the JMS broker.
   *
   * @param record   the source record that was sent to Kafka; may not be null
   * @param metadata the record metadata; may be null
   * @return number of records committed, or 0 if this processor is no longer running
   */
  public int commitRecord(
      SourceRecord record,
      RecordMetadata metadata
  ) {
    if (!channel.isRunning()) {
      return 0;
    }
    // The record must be a JmsSourceRecord, otherwise the cast throws ClassCastException.
    return channel.commitMessageInMessageChannel((JmsSourceRecord) record, metadata);
  }

  protected int markMessageCommitted(SessionId sessionId, Message message, Integer generationId) {
    JmsConnection connection = connections.get(sessionId.connectionId);
    // The connection was already removed by failSession or close(), so the message cannot be
    // acknowledged.
    if (connection == null) {
      if (log.isTraceEnabled()) {
        log.trace("Message {} from {} were written to Kafka but could not be acknowledged "
                  + "because session/connection used to receive them has already been closed "
                  + "due to another problem",
          messageIdFrom(message), sessionId);
      }
      return 0;
    }
    return connection.commitMessage(sessionId, message, generationId);
  }

  /**
   * Stop this processor, closing all JMS connections and the message channel.
   */
  @Override
  public void close() {
    // Only the first call does any work; later calls return immediately.
    if (closing.compareAndSet(false, true) ) {
      try {
        createConnectionLock.lock();
        try {
          closeAllConnections();
        } finally {
          // The channel is closed even if closing a connection throws. After that, isClosed() is
          // true and no new connection starts.
          if ( channel != null ) channel.close();
        }
      } finally {
        createConnectionLock.unlock();
      }
    }
  }

  /**
   * Handles a failure on a connection: closes it and, if the cause is recoverable, reconnects;
   * otherwise the error is recorded and reported on the next poll.
   *
   * @param connectionId the {@link ConnectionId} of the connection to close
   * @param id the {@link SessionId} reported in the log; if null, the connection id is reported
   * @param e Exception that is thrown
   * @param action the action that failed, used in the log message
   */
  protected void failSession(ConnectionId connectionId, SessionId id, Throwable e, String action) {
    log.debug(
        "Failed to {} message using {}. Closing connection, reconnecting, and retrying. Cause: {}",
        action, (id != null ? id : connectionId), e.getMessage(), e);
    // Only the caller that actually removed the connection reconnects. Concurrent failures on the
    // same connection therefore trigger a single reconnect.
    if (closeConnection(connectionId)) {
      // the given connection was open and we closed it
      if (!isRecoverable.test(e)) {
        log.debug("Failed to {} message using {}. Cause is non-recoverable; will fail in next poll: {}",
            action, (id != null ? id : connectionId), e.getMessage(), e);
        failError.compareAndSet(null, e); // first one wins
        return;
      }
      // Establish the connection and start it ...
      ConnectionId newConnectionId = startConnectionWithRetries();
      if (newConnectionId == null) {
        // On null, any fatal error has already been recorded and is reported by the next poll.
        return;
      }
    } else {
      // The given connection was already closed, so do nothing
      log.trace("Skipping acknowledgement of message received on {} that was previously closed", id);
    }
  }

  /**
   * Closes the connection with the given id.
   *
   * @param id the {@link ConnectionId} for the connection being closed
   * @return {@code true} if the connection was open and closed, or {@code false} if the connection
   *         was already closed or was non-existent
   */
  protected boolean closeConnection(ConnectionId id) {
    if ( id == null ) return false;
    // The removal is atomic, so only one caller closes a given connection.
    JmsConnection connection = connections.remove(id);
    if (connection == null) return false;
    connection.close();
    return true;
  }

  protected void closeAllConnections() {
    // Removing through a ConcurrentHashMap values iterator is supported while other threads modify
    // the map.
    Iterator<JmsConnection> sessionIter = connections.values().iterator();
    while (sessionIter.hasNext()) {
      JmsConnection session  = sessionIter.next();
      if (session != null) {
        session.close();
      }
      sessionIter.remove();
    }
  }

  /**
   * Returns null when the id cannot be read; used only in log messages.
   */
  protected String messageIdFrom(Message message) {
    try {
      return message.getJMSMessageID();
    } catch (JMSException e) {
      log.debug("Failed to get JMS Message ID", e);
      return null;
    }
  }

  @Override
  public JmsSourceRecord createRecord(SessionId session, Message message, Integer generationId) {
    return recordFactory.apply(session, message, generationId);
  }

  @Override
  public SessionId sessionIdFrom(JmsSourceRecord record) {
    return record.sessionId;
  }

  @Override
  public Message messageFrom(JmsSourceRecord record) {
    return record.message;
  }

  @Override
  public Integer generationIdFrom(JmsSourceRecord record) {
    return record.generationId;
  }
}
