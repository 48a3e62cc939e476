/*
 * Abstract Kafka Connect source task that reads JMS messages in batches, turns them into records
 * and acknowledges them to JMS after Kafka commits them. start must run first: it builds the
 * config, converter, client helper and retry policy. poll receives through the retry policy and
 * tracks each record in pendingMessages and numProduced. It ends a batch on the poll deadline, an
 * empty receive, the pending limit, or a full batch. Except for a full batch, ending a batch sets
 * a flag that makes the next poll wait, up to one second, until commitRecord has emptied the map,
 * acknowledged, reset the count and signalled the condition.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply the typed config and the connection factory. They can also override
 * closeConnectionBeforeRetry and isRetriable. Both return false here, so by default a JMS failure
 * neither closes the connection nor becomes retriable.
 */
public abstract class BaseJmsSourceTask<C extends BaseJmsSourceConnectorConfig> extends AbstractJmsSourceTask<C> {

  static final Logger LOG = LoggerFactory.getLogger(BaseJmsSourceTask.class);

  // JMS connection helper
  public JmsClientHelper<C> clientHelper;

  public RecordConverter converter;
  /**
   * Set by acknowledge when an acknowledgement fails for good. The next poll reads it, clears it
   * and rethrows it, so the failure surfaces on the polling path.
   */
  public final AtomicReference<Throwable> commitException = new AtomicReference<>(null);

  // Config
  protected C config;

  private String connectorName;
  private String taskId;
  private String connectorNameAndTaskId;
  private ConnectionFactory connectionFactory;
  private int batchSize;
  private int maxPending;
  private long maxPollDuration;
  private RetryPolicy retryPolicy;
  private RetryCondition retryCondition;
  /**
   * Receive timeout for the next call. Each poll starts it at the configured block duration and
   * drops it to JMS_RECV_SHORT_DURATION_MS after the first message.
   */
  private long duration;

  private final Time clock = Time.SYSTEM;

  private static final long JMS_RECV_SHORT_DURATION_MS = 10L;
  /**
   * The lock and condition pair a waiting poll with the commitRecord call that empties
   * pendingMessages.
   */
  private final Lock pendingCommitsLock = new ReentrantLock();
  private final Condition pendingCommits = pendingCommitsLock.newCondition();
  /**
   * Records handed to Kafka since the last complete acknowledgement. poll compares it with
   * maxPending; it is reset on a full acknowledgement or a connection reset.
   */
  protected final AtomicLong numProduced = new AtomicLong();
  /**
   * Set when a batch is closed early. While it is set and numProduced is above zero, poll waits
   * for commits before reading more.
   */
  protected final AtomicBoolean waitForAllPendingToCommit = new AtomicBoolean();
  protected final AtomicBoolean nextRecordStartsNewBatch = new AtomicBoolean();
  /**
   * Set by receive after it reconnects, so that poll can drop what was gathered under the old
   * connection.
   */
  protected final AtomicBoolean cleanupAfterConnectionReset = new AtomicBoolean();
  /**
   * Keyed by internalMessageId. A second record with the same id replaces the first, so it is
   * counted once in the map but twice in numProduced.
   */
  protected ConcurrentMap<String, JmsSourceRecord> pendingMessages = new ConcurrentHashMap<>();

  protected abstract C config(Map<String, String> props);

  @Override
  public void start(final Map<String, String> props) {
    // Example: name "jms-src" with id "0" gives "jms-src-0". That string is the log prefix, the
    // toString value and the helper's identifier.
    connectorName = props.get("name");
    taskId = props.get("task.jms.id");
    connectorNameAndTaskId = String.format("%s-%s", connectorName, taskId);

    LOG.trace("{} start()", this);

    // The config must be assigned first, because converter() and newJmsClientHelper read
    // this.config.
    this.config = this.config(props);
    this.converter = this.converter();
    this.connectionFactory = this.connectionFactory();
    this.clientHelper = newJmsClientHelper(connectionFactory, connectorNameAndTaskId);

    batchSize = config.batchSize();
    maxPending = config.maxPending();
    this.maxPollDuration = config.maxPollDuration();

    this.retryCondition = RetryCondition.retryOnConnectRetriable();

    // With retries off, each call gets a single attempt. Otherwise attempts are unlimited but
    // bounded by the total retry timeout, with jittered exponential backoff between the minimum
    // and maximum wait. Only Connect RetriableExceptions are retried.
    if (!config.hasRetriesEnabled()) {
      this.retryPolicy = RetryPolicy.builder()
              .withNoRetries()
              .build();
    } else {
      this.retryPolicy = RetryPolicy.builder()
              .maxAttempts(Integer.MAX_VALUE)
              .maxRetryTimeout(config.maxTotalTimeToRetry())
              .backoffPolicy(BackoffPolicies.exponentialJitter(
                      config.minTimeToWaitBetweenRetries(),
                      config.maxTimeToWaitBetweenRetries())
              )
              .when(retryCondition)
              .build();
    }
  }

  @Override
  protected RecordConverter converter() {
    return new RecordConverter(this.config);
  }

  /**
   * Hook deciding whether a failure closes the connection, which makes the next receive reconnect.
   */
  protected boolean closeConnectionBeforeRetry(Throwable t) {
    return false;
  }

  /**
   * Marks the batch closed so that the next poll blocks until every pending record is committed
   * and acknowledged.
   */
  protected void closeBatchAndMarkPendingToCommit() {
    nextRecordStartsNewBatch.set(true);
    waitForAllPendingToCommit.set(true);
  }

  @Override
  protected boolean isRetriable(final Throwable t) {
    return false;
  }

  /**
   * Overridable factory. It passes this.config, so it must run after the config is set, as start
   * does.
   */
  protected JmsClientHelper<C> newJmsClientHelper(ConnectionFactory connectionFactory, String connectorNameAndTaskId) {
    return new JmsClientHelper<C>(config, connectionFactory, connectorNameAndTaskId);
  }

  /**
   * Reconnects when the helper is closed, returns null when nothing arrives within the timeout,
   * and otherwise converts the message. A JMSException becomes a RetriableException, which the
   * retry policy retries, only when isRetriable allows it; otherwise it becomes a
   * ConnectException.
   */
  protected JmsSourceRecord receive(final long timeout) {
    LOG.trace("{} calling receive()", this);
    try {
      if (clientHelper.isClosed()) {
        LOG.debug("Connection is closed. Connecting...");
        clientHelper.connect();
        // Set after the reconnect succeeds, so that the poll loop discards records and pending
        // tracking from before the reset.
        cleanupAfterConnectionReset.set(true);
      }

      final Message message = clientHelper.receive(timeout);
      if (message == null) {
        LOG.trace("{} No message received.", this);
        return null;
      }

      LOG.trace("{} Received message with id='{}'", this, message.getJMSMessageID());
      return converter.record(message);
    } catch (final JMSException e) {
      if (closeConnectionBeforeRetry(e)) {
        clientHelper.close();
      }
      if (isRetriable(e)) {
        throw new RetriableException(e);
      }
      throw new ConnectException(e);
    }
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // The error is cleared before it is thrown, so one failure fails only one poll.
    if (commitException.get() != null) {
      Throwable e = commitException.get();
      commitException.set(null);
      throw new ConnectException("Encountered an unrecoverable exception while committing a record.", e);
    }

    LOG.trace("{} poll()", this);

    // Waits only when a batch was closed early and something is still counted. If records remain
    // after up to 1000ms, poll returns null and the flag stays set, so the next poll waits again.
    if (waitForAllPendingToCommit.get()) {
      this.pendingCommitsLock.lock();
      try {
        long pendingCount = numProduced.get();
        if (pendingCount > 0) {
          long start = clock.milliseconds();
          int pendingCountStart = pendingMessages.size();
          LOG.debug(
                  "{} Reached {} pending records set by '{}', so " + "waiting up to 1000ms" + " for them to be "
                          + "committed to Kafka and " + "acknowledged to JMS before consuming more",
                  this, maxPending, "max.pending.messages"
          );
          // The wait can end on a signal, at the timeout, or spuriously. The outcome is judged by
          // the map size below, not by the return value.
          pendingCommits.await(1000, TimeUnit.MILLISECONDS);
          long millis = clock.milliseconds() - start;

          int pendingCountRemain = pendingMessages.size();
          if (pendingCountRemain > 0) {
            int pendingCountCommitted = pendingCountStart - pendingCountRemain;
            LOG.debug(
                    "{} Exceeded {}ms wait time for {} pending messages to be committed: {} committed and {} remain",
                    this, millis, pendingCountStart, pendingCountCommitted, pendingCountRemain
            );
            return null;
          }

          LOG.debug(
                  "{} All {} pending messages have been committed in {}ms. Consuming messages",
                  this, pendingCountStart, millis
          );
        }
      } finally {
        this.pendingCommitsLock.unlock();
      }
    }

    List<SourceRecord> records = null;

    // Each poll's first receive blocks for the configured duration; the deadline for returning the
    // batch is set at the same moment.
    this.duration = config.jmsReceiveBlockDuration().toMillis();
    // deadline after which the current batch is returned to Connect
    final long exceedTimeMs = System.currentTimeMillis() + maxPollDuration;

    // The counter is reset only when the messages are acknowledged (commitRecord). A full-batch
    // return does not close, so the count keeps going across polls. With batchSize 100 and
    // maxPending 250, polls return 100, 100 and then 50.
    for (int i = 0; i < batchSize; ++i) {
      nextRecordStartsNewBatch.set(false);

      // if we have exceeded maxPollDuration and we have some records, return records
      if (i != 0 && (exceededPollDuration(exceedTimeMs))) {
        LOG.debug(
                "{} Returning {} records after exceeded max poll duration of {}ms",
                this, recordCount(records), maxPollDuration
        );
        closeBatchAndMarkPendingToCommit();
        return records;
      }

      // With retries disabled, the first receive failure propagates out of poll.
      final JmsSourceRecord record = retryPolicy.call("receive JMS message", () -> receive(this.duration));

      // Drops the batch and the count from before the reconnect. The record just received on the
      // new connection survives because it is added below.
      if (cleanupAfterConnectionReset.get()) {
        records = null;
        numProduced.set(0);
        LOG.debug("Clearing {} pending message(s) because connection was reset.", pendingMessages.size());
        pendingMessages.clear();
        cleanupAfterConnectionReset.set(false);
      }

      // don't go further if get an empty record; return records we have
      if (record == null) {
        LOG.debug("{} Returning {} records after receiving no new messages within {}ms", this,
                recordCount(records), this.duration
        );
        closeBatchAndMarkPendingToCommit();
        return records;
      }

      // init records at first successful receive
      if (records == null)
        records = new ArrayList<>();

      // add message to records queue and pending messages
      records.add(record);
      // The entry stays until commitRecord removes it for this id.
      pendingMessages.put(record.internalMessageId, record);

      // this.receive() block for total receive of X ms, so for totally responsive connector configure JMS
      // receive responsiveness on other variables
      // than max poll duration; here we set duration to time to get a single message
      this.duration = JMS_RECV_SHORT_DURATION_MS;

      // check in each receive loop if we received max pending messages
      // which force return back records so they can be committed and we resume later
      if (numProduced.incrementAndGet() >= maxPending) {
        LOG.debug(
                "{} Returning {} records after reaching max pending records {}",
                this, recordCount(records), maxPending
        );
        closeBatchAndMarkPendingToCommit();
        return records;
      }
    }

    // A full batch does not set the wait flag, so the next poll reads again without waiting for
    // commits.
    LOG.debug(
            "{} Returning {} records (full batch), with total of {} pending",
            this, recordCount(records), pendingMessages.size()
    );
    return records;
  }

  private int recordCount(final List<SourceRecord> records) {
    return records == null ? 0 : records.size();
  }

  /**
   * Kafka's system clock and System.currentTimeMillis both report wall-clock milliseconds, so the
   * two readings compare directly. The test is strict, so a poll reaching the exact deadline still
   * receives.
   */
  private boolean exceededPollDuration(final long exceedTimeMs) {
    return clock.milliseconds() > exceedTimeMs;
  }

  @Override
  public void commitRecord(SourceRecord record) {
    LOG.trace("{} start commitRecord() with record id - {}", this, ((JmsSourceRecord) record).internalMessageId);
    // committed, remove from map
    pendingMessages.remove(((JmsSourceRecord) record).internalMessageId);
    // are there no more waiting records
    if (waitForAllPendingToCommit.get() && pendingMessages.isEmpty()) {
      // A failure that is not retried escapes commitRecord here, after acknowledge has stored it
      // for poll.
      retryPolicy.call("Acknowledge Jms Message", () -> acknowledge(record));
      LOG.trace("{} complete acknowledge with record id - {}", this, ((JmsSourceRecord) record).internalMessageId);
      pendingCommitsLock.lock();
      try {
        // The flag is cleared under the lock before signalling, so a poll woken here does not wait
        // again. Every message received so far is acknowledged now, so the count starts anew.
        numProduced.set(0);
        waitForAllPendingToCommit.set(false);
        pendingCommits.signalAll();
      } finally {
        pendingCommitsLock.unlock();
      }
    }
  }

  /**
   * Returns the message without acknowledging it when the helper is deactivated or closed.
   * RetriableException is rethrown untouched so the retry policy can retry it. Any other error may
   * close the connection. It is either treated as retriable and returns the message
   * unacknowledged, or stored for poll and thrown as a ConnectException.
   */
  public Message acknowledge(final SourceRecord record) {
    Message jmsMessage = ((JmsSourceRecord) record).message;
    try {
      if (clientHelper.isDeactivated()) {
        LOG.debug("Connection is deactivated. Skipping acknowledgement of message(s).");
        return jmsMessage;
      }

      if (clientHelper.isClosed()) {
        LOG.debug("Connection is closed. Skipping acknowledgement of message(s).");
        return jmsMessage;
      }

      clientHelper.acknowledge(jmsMessage);
      return jmsMessage;
    } catch (RetriableException re) {
      throw re;
    } catch (Throwable e) {
      if (closeConnectionBeforeRetry(e)) {
        LOG.warn("Closing connection on retriable exception.");
        clientHelper.close();
      }
      if (isRetriable(e)) {
        LOG.warn("Returning message without acknowledging because connection is closed.");
        return ((JmsSourceRecord) record).message;
      }
      commitException.set(e);
      throw new ConnectException(e);
    }
  }

  @Override
  public void stop() {
    // Deactivating before closing makes any acknowledge still running skip its work instead of
    // using a closing connection.
    if (clientHelper != null) {
      clientHelper.deactivate();
    }
    LOG.trace("{} stop()", this);
    if (clientHelper != null) {
      LOG.info("Closing JMS connection");
      clientHelper.close();
    } else {
      LOG.info("{} JMS connection is null, skipping closing", this);
    }
  }

  public String connectorName(){
    return connectorName;
  }

  /**
   * Parsed on each call. An id that is missing or not numeric throws NumberFormatException.
   */
  public int taskId(){
    return Integer.parseInt(taskId);
  }

  /**
   * Works only after start has created the helper.
   */
  public String clientId(){
    return clientHelper.clientId();
  }

  @Override
  public String toString() {
    // Returns null before start, since the combined name is built there.
    return connectorNameAndTaskId;
  }
}
