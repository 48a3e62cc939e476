/*
 * Runs one JMS consumer per task and turns its messages into Kafka source records in batches,
 * holding JMS acknowledgement back until Kafka Connect reports records as committed. start opens
 * the connection, a non-transacted client-acknowledge session and a consumer, and must run before
 * poll. poll fills a batch and records each record in pendingMessages; commitRecord, which Kafka
 * Connect may call from another thread, removes them. Once poll sets waitForAllPendingToCommit, it
 * produces nothing more until commitRecord finds the pending map empty, acknowledges, resets
 * numProduced and clears the flag.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.JmsSourceRecord;
import io.confluent.license.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJmsSourceTask<C extends BaseJmsSourceConnectorConfig>
    extends SourceTask {

  static final Logger LOG = LoggerFactory.getLogger(BaseJmsSourceTask.class);

  private static final boolean TRANSACTION_MODE = false;
  /**
   * Under client acknowledgement, JMS Message.acknowledge() acknowledges every message the session
   * has consumed so far, which lets one call in commitRecord cover a whole group of records.
   */
  private static final int ACKNOWLEDGE_MODE = Session.CLIENT_ACKNOWLEDGE;

  /**
   * The first receive of a batch waits up to 5 seconds; after a record arrives, later receives
   * wait only 10 ms, so a batch ends at the first gap in traffic longer than that.
   */
  private static final long JMS_RECV_LONG_DURATION_MS = 5000;
  private static final long JMS_RECV_SHORT_DURATION_MS = 10;

  protected C config;
  protected ConnectionFactory connectionFactory;
  protected Connection connection;
  protected Session session;
  protected RecordConverter converter;
  protected MessageConsumer messageConsumer;

  private int batchSize;
  private int maxPending;
  private long maxPollDuration;

  private final Lock pendingCommitsLock = new ReentrantLock();
  private final Condition pendingCommits = pendingCommitsLock.newCondition();
  /**
   * Records produced since the last acknowledgement, summed over polls; only commitRecord resets
   * it.
   */
  private final AtomicLong numProduced = new AtomicLong();
  private final AtomicBoolean waitForAllPendingToCommit = new AtomicBoolean();

  /**
   * Records returned by poll and not yet committed, keyed by internalMessageId; a repeated id
   * overwrites the earlier entry.
   */
  ConcurrentMap<String, JmsSourceRecord> pendingMessages = new ConcurrentHashMap<>();

  protected abstract ConnectionFactory connectionFactory();

  protected abstract C config(Map<String, String> props);

  @Override
  public void start(Map<String, String> props) {
    LOG.trace("start()");

    // Configure.
    this.config = this.config(props);
    this.converter = new RecordConverter(this.config);
    this.connectionFactory = this.connectionFactory();

    // Create JMS connection.
    try {
      // A blank username, including the empty default, selects the credential-free overload.
      if (StringUtils.isBlank(this.config.username())) {
        LOG.info("Connecting with no username/password");
        this.connection = connectionFactory.createConnection();
      } else {
        LOG.info("Connecting as {}", this.config.username());
        this.connection = connectionFactory.createConnection(
                this.config.username(),
                this.config.password());
      }

      LOG.info("Starting connection.");
      // JMS delivers no messages to consumers until the connection is started.
      this.connection.start();
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while creating connection.", ex);
    }

    // Create JMS session.
    try {
      this.session = this.connection.createSession(TRANSACTION_MODE, ACKNOWLEDGE_MODE);
      LOG.info("Created session.");
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while creating connection.", ex);
    }

    // Create JMS destination.
    Destination destination;
    try {
      // The config validator limits destinationType to queue or topic; any other value raises
      // UnsupportedOperationException, which the JMSException handler does not wrap.
      switch (this.config.destinationType) {
        case "queue":
          destination = this.session.createQueue(this.config.destinationName);
          break;
        case "topic":
          destination = this.session.createTopic(this.config.destinationName);
          break;
          
        default:
          throw new UnsupportedOperationException(
              "Destination type of '"
                  + this.config.destinationType
                  + "' is not supported."
          );
      }
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while creating destination.", ex);
    }

    // Create consumer.
    try {
      this.messageConsumer = this.session.createConsumer(destination);
      LOG.info("Created consumer.");
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while message consumer.", ex);
    }

    this.batchSize = config.batchSize();
    this.maxPending = config.maxPending();
    this.maxPollDuration = config.maxPollDuration();
  }

  protected JmsSourceRecord receive(long interval) {
    LOG.trace("receive()");

    try {
      // interval is always 5000 or 10 here; JMS returns null when it expires, so the call never
      // blocks indefinitely as receive(0) would.
      Message message = this.messageConsumer.receive(interval);
      if (message == null) {
        LOG.trace("No message received.");
        return null;
      }

      LOG.trace("Received message with id='{}'", message.getJMSMessageID());
      return this.converter.record(message);

    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while receiving message.", ex);
    }
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    LOG.trace("poll()");

    // If a previous batch is still pending, wait for it to be committed.
    if (waitForAllPendingToCommit.get()) {
      // Waits at most one second, and only while numProduced is nonzero; commitRecord signals
      // after acknowledging, but on timeout the pendingMessages check below decides.
      pendingCommitsLock.lock();
      try {
        long pendingCount = numProduced.get();
        if (pendingCount > 0) {
          long start = System.currentTimeMillis();
          pendingCommits.await(1, TimeUnit.SECONDS);
          long millis = System.currentTimeMillis() - start;
          LOG.trace("Waited {}ms for {} pending messages to be committed", millis, pendingCount);
        }
      } finally {
        pendingCommitsLock.unlock();
      }
      // Return null while messages are still pending after the wait.
      if (!pendingMessages.isEmpty()) {
        LOG.debug("Exceeded wait time for pending messages; returning null from poll");
        return null;
      }
    }

    // Batch messages from JMS.
    List<SourceRecord> records = null;
    SourceRecord record;
    long duration = JMS_RECV_LONG_DURATION_MS;
    long exceedTimeMs = System.currentTimeMillis() + maxPollDuration;
    for (int i = 0; i < batchSize; ++i) {

      // Stop polling if max poll duration has been exceeded.
      if (i != 0 && exceededPollDuration(exceedTimeMs)) {
        LOG.debug("Exceeded poll duration with {}", duration);
        waitForAllPendingToCommit.set(true);
        return records;
      }

      // Else, try to make a batch
      record = this.receive(duration);
      // Returns null when nothing arrived. The flag is still set, but the next poll returns null
      // only while records are still pending.
      if (record == null) {
        LOG.debug(
            "Returning {} records after receive timeout",
            records == null ? 0 : records.size()
        );
        waitForAllPendingToCommit.set(true);
        return records;
      }

      if (records == null) {
        records = new ArrayList<>();
      }
      records.add(record);
      pendingMessages.put(((JmsSourceRecord) record).internalMessageId, (JmsSourceRecord) record);
      // A record has arrived, so later receives in this batch switch to the short wait.
      duration = JMS_RECV_SHORT_DURATION_MS;

      // Reached maximum pending messages?
      if (numProduced.incrementAndGet() >= maxPending) {
        LOG.debug("Returning after reaching max pending records {}", maxPending);
        waitForAllPendingToCommit.set(true);
        return records;
      }
    }

    // A full batch below maxPending returns without setting the flag, so the next poll does not
    // wait and commits until then are not acknowledged.
    return records;
  }

  private boolean exceededPollDuration(long exceedTimeMs) {
    return System.currentTimeMillis() > exceedTimeMs;
  }
  
  @Override
  public void commitRecord(SourceRecord record) {
    LOG.trace("commitRecord()");
    // Removal happens even while the flag is clear, so the map shrinks as commits arrive, but no
    // acknowledgement is sent until the flag is set.
    pendingMessages.remove(((JmsSourceRecord) record).internalMessageId);

    // Acknowledge only after all pending messages are committed
    if (!waitForAllPendingToCommit.get()) {
      return;
    }

    // Only the commit that empties the map acknowledges; under client acknowledgement that single
    // call covers every message the session has received so far.
    if (pendingMessages.isEmpty()) {
      try {
        Message jmsMessage = ((JmsSourceRecord) record).message;
        jmsMessage.acknowledge();
        LOG.trace("Acknowledged message with id='{}'", jmsMessage.getJMSMessageID());

        // Reset under the lock that poll holds around its check and await, so the signal cannot
        // fall between poll reading numProduced and starting to wait.
        pendingCommitsLock.lock();
        try {
          numProduced.set(0);
          waitForAllPendingToCommit.set(false);
          pendingCommits.signalAll();
        } finally {
          pendingCommitsLock.unlock();
        }

      } catch (JMSException ex) {
        throw new ConnectException("Exception while calling message.acknowledge()", ex);
      }
    }
  }

  @Override
  public void stop() {
    LOG.trace("stop()");

    try {
      // connection is null when start failed before creating it; under JMS rules closing it also
      // closes its session and consumer.
      if (this.connection != null) {
        LOG.info("Closing JMS connection");
        this.connection.close();
      } else {
        LOG.info("JMS connection is null, skipping closing");
      }
    } catch (JMSException e) {
      LOG.error("Exception during close() on connection {}", this.connection, e);
    }
  }
}
