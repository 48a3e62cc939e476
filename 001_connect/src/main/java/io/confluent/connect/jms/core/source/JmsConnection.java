/*
 * Opens one JMS connection and runs a configured number of consumer sessions on the supplied
 * executor. Each session repeatedly receives a batch of messages (a "generation"), hands each one
 * to the MessageReceiver tagged with its session id and generation, and then waits until
 * commitMessage has counted every received message before acknowledging the batch. The running
 * flag, the consumerSessions map, the connection and clientId are shared between start, close and
 * the session threads. commitMessage is called from other threads and finds the session by its
 * SessionId. Commits tagged with an outdated generation are ignored.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.Strings;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic JMS connection to a JMS server.
 * Manages the consumer sessions that receive and acknowledge messages on this connection.
 *
 */
public class JmsConnection implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(JmsConnection.class);

  /**
   * Sessions are not transacted and use CLIENT_ACKNOWLEDGE, where acknowledging one message
   * acknowledges every message the session has consumed so far, so acknowledge() only needs the
   * generation's first message.
   */
  private static final boolean TRANSACTION_MODE = false;
  private static final int ACKNOWLEDGE_MODE = Session.CLIENT_ACKNOWLEDGE;
  /**
   * Number of consecutive empty receive calls after which a generation stops receiving; a received
   * message resets the count, so with a 1000 ms block duration an idle generation ends after about
   * 5 seconds.
   */
  public static final int MAX_ITERATION_COUNT = 5;


  private final BaseJmsAsyncSourceConnectorConfig config;
  private final String connectorAndTaskName;
  private final ConnectionId id;
  private final ConnectionFactory connectionFactory;
  private final MessageReceiver receiver;
  private final Time clock;

  @FunctionalInterface
  public interface ExceptionHandler {
    /**
     * Overload for errors that are not tied to a session; it passes a null SessionId.
     */
    default void accept(ConnectionId connectionId, Throwable exception) {
      accept(connectionId, null, exception);
    }

    void accept(ConnectionId connectionId, SessionId sessionId, Throwable exception);
  }

  private final AtomicBoolean running = new AtomicBoolean(false);
  /**
   * Numbers each new ConsumerSession within this connection starting at 1; numbers are never
   * reused, even when a closed session is replaced.
   */
  private final AtomicInteger consumerSessionIncrementalId = new AtomicInteger(0);
  private final ExceptionHandler exceptionHandler;
  private final CountDownLatchProvider countDownLatchProvider;
  private final Executor consumerService;
  /**
   * Written by createConsumerSession and close and read by commitMessage from other threads;
   * closed sessions stay in the map until spawnNewConsumerSessions prunes them.
   */
  private final ConcurrentMap<SessionId, ConsumerSession> consumerSessions
      = new ConcurrentHashMap<>();
  /**
   * Non-null only from successful creation in start until close.
   */
  private Connection connection;
  private String clientId;

  /**
   * Create a new JMS connection.
   *
   * @param config            the configuration of the connector
   * @param id                the connection ID
   * @param connectionFactory the connection factory
   * @param receiver          the handler for all received JMS Messages
   * @param consumerService   the executor that should be used for new threads
   * @param exceptionHandler  the function that should be called when an exception occurs
   * @param clock             clock utility for tracking time duration
   */
  public JmsConnection(
      BaseJmsAsyncSourceConnectorConfig config,
      ConnectionId id,
      String connectorAndTaskName,
      ConnectionFactory connectionFactory,
      MessageReceiver receiver,
      Executor consumerService,
      ExceptionHandler exceptionHandler,
      Time clock,
      CountDownLatchProvider countDownLatchProvider
  ) {
    this.config = Objects.requireNonNull(config);
    this.connectorAndTaskName = Objects.requireNonNull(connectorAndTaskName);
    this.id = Objects.requireNonNull(id);
    this.connectionFactory = Objects.requireNonNull(connectionFactory);
    this.receiver = Objects.requireNonNull(receiver);
    this.exceptionHandler = Objects.requireNonNull(exceptionHandler);
    this.consumerService = Objects.requireNonNull(consumerService);
    this.clock = Objects.requireNonNull(clock);
    this.countDownLatchProvider = Objects.requireNonNull(countDownLatchProvider);
  }

  /**
   * Check whether the connection is started in the JMS client.
   *
   * @return true if started, or false otherwise
   */
  public boolean isRunning() {
    return running.get();
  }

  public int consumerSessionCount() {
    return consumerSessions.size();
  }

  /**
   * Counts only sessions not yet closed, which can be fewer than consumerSessionCount because
   * closed sessions are pruned lazily.
   */
  public long consumerSessionsOpenCount() {
    return consumerSessions.entrySet().stream().filter(k -> !k.getValue().isClosed()).count();
  }

  /**
   * Start the connection and spawn its consumer sessions.
   */
  public void start() {
    // The compareAndSet makes a repeated start a no-op; the flag is set before connecting so that
    // close, called on failure, can reset it and release a partly built connection.
    if (running.compareAndSet(false, true)) {
      int consumerCount = config.consumerThreadCount();
      log.debug("Starting new JMS {} with {} consumer threads", id, consumerCount);
      try {
        // A null or blank username selects the factory's anonymous createConnection.
        if (Strings.isNullOrBlank(config.username())) {
          log.debug("Connecting with no username/password");
          connection = connectionFactory.createConnection();
        } else {
          log.debug("Connecting with provided username/password");
          connection = connectionFactory.createConnection(config.username(), config.password());
        }
        // The client ID is handled before connection.start, since JMS only lets it be set before
        // the connection is otherwise used.
        maybeSetClientId();

        log.trace("Starting connection for JMS session {}", id);
        connection.start();

        spawnNewConsumerSessions();

        log.debug("Started JMS session {} with {} consumer threads", id, consumerSessions.size());
      } catch (ConnectException e) {
        close();
        throw e;
      } catch (JMSException e) {
        close();
        throw new ConnectException(
            String.format("Failed to start new JMS session %s: %s", id, e.getMessage()), e
        );
      }
    }
  }

  protected class ConsumerSession implements AutoCloseable, Runnable {

    /**
     * Interpreted in minutes by run: a generation waits at most 10 minutes for all its records to
     * be committed.
     */
    public static final long MAX_RECORD_COMMIT_TIMEOUT = 10;
    private final Session session;
    private final SessionId sessionId;
    private final MessageConsumer consumer;
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    private final AtomicInteger receivedCount = new AtomicInteger(0);
    private final AtomicInteger committedCount = new AtomicInteger(0);
    /**
     * Starts at -1 so the first startNewGeneration produces generation 0.
     */
    private final AtomicInteger generationNumber = new AtomicInteger(-1);
    /**
     * Set once receiving for the generation has ended; it lets incrementAndReturnCommitted release
     * the latch when the commit count matches a received count below maxReceiveCount.
     */
    private final AtomicBoolean receiveComplete = new AtomicBoolean(false);

    /**
     * Cap on messages received per generation, derived from maxPending divided by the thread
     * count.
     */
    private final int maxReceiveCount;

    private final long receiveTimeoutMillis;
    /**
     * Replaced on every new generation; incrementAndReturnCommitted counts it down once the
     * generation is fully committed and run waits on it.
     */
    private CountDownLatch countDownLatch;
    /**
     * First message of the current generation; null means the generation received nothing.
     */
    private Message firstMessage;

    public ConsumerSession(
        Session session,
        SessionId sessionId,
        MessageConsumer consumer,
        int maxReceiveCount,
        long jmsReceiveBlockDuration
    ) {
      this.session = Objects.requireNonNull(session);
      this.consumer = Objects.requireNonNull(consumer);
      this.sessionId = sessionId;
      this.maxReceiveCount = maxReceiveCount;
      // Gives the field an initial value; startNewGeneration replaces it before the first receive.
      this.countDownLatch = countDownLatchProvider.accept();
      this.receiveTimeoutMillis = jmsReceiveBlockDuration;
    }

    public Session session() {
      return session;
    }

    public MessageConsumer consumer() {
      return consumer;
    }

    public int incrementAndReturnCommitted(Integer generationId) {
      // Record belongs to an earlier generation of this session
      if (generationId != generationNumber.get()) {
        log.info(
            "Ignoring committed record received from generation {}, current generation={}"
                + "for session {}",
            generationId, generationNumber.get(), sessionId.id
        );
        return 0;
      }
      int count = committedCount.incrementAndGet();
      // Example: with maxReceiveCount 100, the 100th commit releases the latch even before
      // receiving ends; if only 40 arrive before five empty receives, the 40th commit releases it
      // once receiveComplete is set. Commits that all land before receiveComplete is set never
      // reach this branch, which is why run compares the counts itself.
      if (count == maxReceiveCount
          || (receiveComplete.get() && count == receivedCount.get())
      ) {
        log.debug("Ready to acknowledge {} messages on sessionId={}, generationId={}",
            count, sessionId, generationId
        );
        countDownLatch.countDown();
      }
      return count;
    }

    @Override
    public void run() {
      // Each pass is one generation: reset, receive, then acknowledge, wait, or close.
      while (!isClosed() && isRunning()) {
        startNewGeneration();
        tryConsumingRecords();

        // Rechecked because the connection or session can be closed while receive is blocking.
        if (isClosed() || !isRunning()) {
          break;
        }

        // Nothing was received, so the session sleeps one second and starts a fresh generation; an
        // interrupted sleep is logged and the loop continues.
        if (firstMessage == null) {
          try {
            log.debug("Received no messages from JMS Queue. Sleeping for a second and retrying");
            Thread.sleep(1000);
            continue;
          } catch (Exception e) {
            log.error("Exception thrown while consumerSession was sleeping", e);
            continue;
          }
        }

        // The flag is set before comparing counts, so a commit either lands before the comparison
        // and is seen there, or lands after and counts the latch down itself.
        receiveComplete.set(true);

        // Every received message is already committed, so the batch is acknowledged without
        // waiting.
        if (committedCount.get() == receivedCount.get()) {
          acknowledge();
          continue;
        }

        boolean ackWithinTimeout = false;
        try {
          // await returns false when the timeout elapses; an interrupt is handled like a timeout.
          ackWithinTimeout = this.countDownLatch.await(MAX_RECORD_COMMIT_TIMEOUT,
              TimeUnit.MINUTES
          );
        } catch (InterruptedException e) {
          log.error("Timeout waiting for all records to get committed to kafka. "
              + "Closing session without acknowledgment");
        }
        if (!isClosed() && ackWithinTimeout) {
          acknowledge();
          continue;
        }

        // Without acknowledgement the session is closed, which ends this loop and leaves the
        // unacknowledged messages for JMS to redeliver; spawnNewConsumerSessions can later replace
        // it.
        if (!isClosed()) {
          close();
        }
      }

      log.warn("Exiting consumerSession since either jmsConnection or consumerSession was closed.");
    }

    /**
     * Receiving stops when the connection stops, the session closes, maxReceiveCount messages have
     * arrived, or MAX_ITERATION_COUNT consecutive receives return nothing.
     */
    private void tryConsumingRecords() {
      int timeoutIteration = 0;
      // Captured once so every message of this receive loop carries the same generation.
      int generationId = generationNumber.get();
      while (isRunning() && !isClosed()
          && receivedCount.get() < maxReceiveCount
          && timeoutIteration < MAX_ITERATION_COUNT
      ) {
        try {
          log.trace(
              "Receiving message from consumer for client {} session {}, blocking up to {} ms",
              clientId, session, receiveTimeoutMillis
          );
          long time = clock.milliseconds();
          // Blocks up to receiveTimeoutMillis and returns null on timeout, which counts as an
          // empty iteration.
          Message message = consumer.receive(receiveTimeoutMillis);
          time = clock.milliseconds() - time;
          if (message != null) {
            timeoutIteration = 0;
            log.trace(
                "Received message in {}ms from consumer for client {} session {} messageID {}",
                time, clientId, session, messageIdFrom(message));
            int count = receivedCount.incrementAndGet();
            // The first message is kept because acknowledging it acknowledges the whole
            // generation.
            if (count == 1) {
              firstMessage = message;
            }
            receiveMessage(sessionId, message, generationId);
          } else {
            timeoutIteration++;
            log.trace("Received no message after blocking for {}ms from connection {}",
                receiveTimeoutMillis, id);
          }
        } catch (Throwable e) {
          log.error("Error while receiving message using {}: {}", id, e.getMessage(), e);
          if (running.get() && !isClosed.get()) {
            try {
              exceptionHandler.accept(id, sessionId, e);
            } catch (Throwable t) {
              log.warn("Unexpected exception", t);
            }
          }
        }
      }
    }

    public boolean isClosed() {
      return isClosed.get();
    }

    public void acknowledge() {
      try {
        // The assert only runs with assertions enabled; run calls acknowledge only after
        // firstMessage was set.
        assert firstMessage != null;
        firstMessage.acknowledge();
        log.debug(
            "Acknowledged session with first message {} and {} total messages with {} sessionID.",
            firstMessage.getJMSMessageID(), committedCount.get(), sessionId
        );
      } catch (JMSException e) {
        // A failure after the session was closed is expected and returns without logging.
        if (isClosed()) {
          return;
        }
        log.error("Session tried acknowledging message, but failed with exception", e);
      }
    }

    /**
     * Resetting counters and the latch before bumping the generation means late commits from the
     * previous generation no longer match and are ignored.
     */
    private void startNewGeneration() {
      committedCount.set(0);
      receivedCount.set(0);
      firstMessage = null;
      receiveComplete.set(false);
      countDownLatch = countDownLatchProvider.accept();
      int newGenerationNumber = generationNumber.incrementAndGet();
      log.debug(
          "Attempting to start generation={} for sessionID={}",
          newGenerationNumber, sessionId
      );
    }

    @Override
    public void close() {
      // Only the first call does anything; the consumer is closed before the session, and the
      // session is closed in finally even if closing the consumer fails.
      if (isClosed.compareAndSet(false, true)) {
        log.debug("Closing consumer for client {} session {}", clientId, session);
        try {
          consumer.close();
        } catch (JMSException e) {
          log.debug("Ignoring error while closing session {} consumer for client {}",
              sessionId,
              clientId, e
          );
        } finally {
          try {
            session.close();
          } catch (JMSException e) {
            log.debug("Ignoring error while closing session {} for JMS connection {}",
                sessionId,
                clientId, e
            );
          }
        }
      }
    }
  }

  @FunctionalInterface
  public interface CountDownLatchProvider {

    CountDownLatch accept();
  }

  /**
   * Spawn new consumer sessions for this connection to consume messages from JMS.
   */
  public synchronized void spawnNewConsumerSessions() {
    // Closed sessions are pruned, then new ones are created up to consumerThreadCount; for example
    // with 4 threads and one closed session, one is created. synchronized keeps concurrent calls
    // from both topping up.
    consumerSessions.entrySet().removeIf(entry -> entry.getValue().isClosed());
    int activeCS = consumerSessions.size();

    for (int i = activeCS; i < config.consumerThreadCount(); i++) {
      createConsumerSession();
    }
  }

  /**
   * Create a new consumer session on this connection and run it on the consumer executor.
   *
   */
  protected void createConsumerSession() {
    try {
      // The number is taken before createSession, so a failed creation leaves a gap in the
      // numbering.
      int consumerNum = consumerSessionIncrementalId.incrementAndGet();
      log.info("Creating JMS consumer {} for session {}", consumerNum, id);
      Session session = connection.createSession(
          TRANSACTION_MODE, ACKNOWLEDGE_MODE);

      Destination destination;
      switch (config.destinationType) {
        case QUEUE:
          destination = session.createQueue(config.destinationName);
          break;
        case TOPIC:
          destination = session.createTopic(config.destinationName);
          break;
        default:
          throw new UnsupportedOperationException(
              "Destination type of '" + config.destinationType + "' is not supported.");
      }

      MessageConsumer consumer = createConsumer(session, destination);
      log.info("Created {} consumer.", consumer);
      SessionId consumerId = new SessionId(id, consumerNum);
      // Integer division rounds down: maxPending 1000 over 3 threads gives each session a cap of
      // 333 messages per generation.
      int maxReceiveLimitPerConsumerSession = config.maxPending() / config.consumerThreadCount();
      ConsumerSession consumerSession = new ConsumerSession(
          session, consumerId, consumer, maxReceiveLimitPerConsumerSession,
          config.jmsReceiveBlockDuration().toMillis()
      );
      // Registered before execution starts so commitMessage can find the session as soon as its
      // messages reach the receiver.
      consumerSessions.put(consumerId, consumerSession);
      consumerService.execute(consumerSession);
    } catch (JMSException e) {
      // Only JMSException is wrapped; the UnsupportedOperationException for an unknown destination
      // type propagates as is.
      throw new ConnectException("Unable to create consumerSession", e);
    }
  }

  private MessageConsumer createConsumer(Session session, Destination destination)
      throws JMSException {
    // A durable subscriber is created only for a topic with durable subscription enabled,
    // otherwise a plain consumer is used; noLocal is false.
    if (config.isSubscriptionDurable()
        && config.destinationType == BaseJmsConnectorConfig.DestinationType.TOPIC
    ) {
      return Strings.isNotBlank(config.messageSelector)
          ? session.createDurableSubscriber(
          (Topic) destination, config.subscriptionName, config.messageSelector, false
      )
          : session.createDurableSubscriber(
          (Topic) destination, config.subscriptionName
      );
    }
    return Strings.isNotBlank(config.messageSelector)
        ? session.createConsumer(destination, config.messageSelector)
        : session.createConsumer(destination);
  }

  /**
   * A functional interface for consuming messages on a connection and session.
   *
   */
  @FunctionalInterface
  public interface MessageReceiver {

    /**
     * Consume the message.
     *
     * @param consumerId    the identifier of the session
     * @param message       the JMS message
     * @param generationNum the generation number of the consumer session
     */
    void accept(SessionId consumerId, Message message, int generationNum);
  }

  /**
   * Null messages are dropped before reaching the receiver.
   */
  protected void receiveMessage(SessionId consumerId, Message message, int generationNum) {
    if (message != null) {
      receiver.accept(consumerId, message, generationNum);
    }
  }

  /**
   * Mark this message as committed in its consumer session.
   *
   * <p>If the message was received on a session that has been closed, this method
   * will <em>not</em> mark it, since it will be re-delivered.
   *
   * @param sessionId id of session that message was received on
   * @param message   the message; may be null
   * @return number of committed messages in this session
   */
  public int commitMessage(SessionId sessionId, Message message, Integer generationId) {
    // Returns 0 without counting for a null message, a null session id, a session of another
    // connection, or a session that is unknown or closed, since that session's messages are
    // redelivered.
    if (message == null) {
      return 0;
    }
    String messageId = messageIdFrom(message);
    if (sessionId == null) {
      if (log.isTraceEnabled()) {
        log.trace("Skipping acknowledgement of message {} due to no session ID", messageId);
      }
      return 0;
    }
    ConsumerSession consumerSession = consumerSessions.get(sessionId);
    if (!id.equals(sessionId.getConnectionId())
        || consumerSession == null
        || consumerSession.isClosed()
    ) {
      if (log.isTraceEnabled()) {
        log.trace(
            "Skipping acknowledgement of message {} since session {} has been closed",
            messageId, sessionId
        );
      }
      return 0;
    }

    int committedCount = 0;
    // After close the commit is not counted and 0 is returned.
    if (isRunning()) {
      committedCount = consumerSession.incrementAndReturnCommitted(generationId);
      if (log.isTraceEnabled()) {
        log.trace(
            "Acknowledging that message {} and {} prior message(s) received with sessionId={} "
                + "were written to Kafka",
            messageIdFrom(message),
            committedCount,
            sessionId
        );
      }
    } else if (log.isTraceEnabled()) {
      log.trace(
          "Skipping acknowledgement of message {} since connection has been shut down",
          messageId
      );
    }

    return committedCount;
  }

  /**
   * close/shut down this connection.
   */
  @Override
  public void close() {
    // Only the first close after a start does work; sessions are closed before the connection, and
    // the field is nulled in finally even if closing fails.
    if (running.compareAndSet(true, false)) {
      consumerSessions.forEach((k, v) -> v.close());
      consumerSessions.clear();
      if (connection != null) {
        try {
          connection.close();
        } catch (JMSException e) {
          log.debug("Unable to close JMS connection {}", id, e);
        } finally {
          connection = null;
        }
      }
    }
  }

  /**
   * Use the existing JMS client ID of the connection, or create and set one if possible.
   */
  protected void maybeSetClientId() {
    // If reading the ID fails, the check below uses whatever value the field already holds.
    try {
      clientId = connection.getClientID();
    } catch (JMSException e) {
      log.info("Error getting client ID on connection {}: {} {}",
          id,
          e.getErrorCode(),
          e.getMessage()
      );
    }
    // An ID already present on the connection, for example one set by the factory, is kept.
    if (Strings.isNotBlank(clientId)) {
      log.info(
          "Found existing JMS client ID on connection {}: '{}'", id, clientId
      );
      return;
    }
    clientId = createClientId();
    try {
      log.info(
          "Setting JMS client ID for connection {} to '{}'", id, clientId
      );
      // A refused setClientID is only logged; clientId still holds the generated value used in log
      // messages.
      connection.setClientID(clientId);
    } catch (JMSException e) {
      log.info(
          "Unable to set client ID on connection {} to '{}'. This will result in the connector's "
              + "JMS connection not using the desired ID, but otherwise will not affect the "
              + "connector's behavior. Reason: {} - {}",
          id,
          clientId,
          e.getErrorCode(),
          e.getMessage()
      );
    }
  }

  protected String createClientId() {
    // A durable subscription needs the same client ID across restarts, so it uses the bare name;
    // otherwise 8 random hex characters are appended so that connections do not share an ID.
    return config.isSubscriptionDurable()
        ? connectorAndTaskName
        : connectorAndTaskName + UUID.randomUUID().toString().substring(0, 8);
  }

  protected String messageIdFrom(Message message) {
    try {
      // The fallback text is used only in log messages.
      return message.getJMSMessageID();
    } catch (JMSException e) {
      return "<unknown>";
    }
  }

}
