package io.confluent.connect.jms.core.source;

import io.confluent.connect.utils.Strings;

import java.io.Closeable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.RetriableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class which creates and manages JMS connections. All API methods are thread safe. When the
 * shutdown process is initiated all new calls become no-ops or fail with a
 * {@link RetriableException}. Other calls which are already in progress will complete normally.
 */
public class JmsClientHelper<C extends BaseJmsSourceConnectorConfig> implements Closeable {

  protected static final Logger log = LoggerFactory.getLogger(JmsClientHelper.class);

  private static final boolean TRANSACTION_MODE = false;
  /**
   * With CLIENT_ACKNOWLEDGE, acknowledging one message acknowledges every message consumed so far
   * on this session.
   */
  private static final int ACKNOWLEDGE_MODE = Session.CLIENT_ACKNOWLEDGE;

  private final ConnectionFactory connectionFactory;
  protected String clientId;
  protected final C config;
  protected Connection connection;
  private Session session;
  private MessageConsumer messageConsumer;

  private String connectorNameAndTaskId;

  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private final AtomicBoolean isActive = new AtomicBoolean(true);
  private final AtomicBoolean isOpen = new AtomicBoolean(false);
  private final Time clock = Time.SYSTEM;

  /**
   * @param config Connector configuration object.
   * @param connectionFactory used to create new JMS connections.
   */
  public JmsClientHelper(C config, ConnectionFactory connectionFactory, String connectorTaskAndId) {
    this.config = config;
    this.connectionFactory = connectionFactory;
    this.connectorNameAndTaskId = connectorTaskAndId;
  }

  /**
   * Connects to the JMS provider, creates a session and a message consumer. Calls to this method
   * are no-ops if {@link #isActive} is false or if this instance is already open.
   *
   * @throws JMSException on any error while connecting. If a Throwable is caught then
   * {@link #close()} is also invoked.
   */
  public void connect() throws JMSException {
    // Unlocked pre-check so calls on an open or deactivated instance skip the write lock. The
    // check is repeated under the lock because another thread may have connected or deactivated in
    // between.
    if (!isOpen.get() && isActive.get()) {
      lock.writeLock().lock();
      try {
        if (isOpen.get() || !isActive.get()) {
          return;
        }
        if (Strings.isNullOrBlank(config.username())) {
          log.debug("{} Connecting with no username/password", this);
          connection = connectionFactory.createConnection();
        } else {
          log.debug("{} Connecting with username/password", this);
          connection = connectionFactory.createConnection(config.username(), config.password());
        }
        // The client ID is set right after creation, before start() or any session, because JMS
        // rejects setClientID after other actions on the connection.
        setClientId();
        log.info("{} Starting connection", this);
        connection.start();
        long startTime = clock.milliseconds();
        session = connection.createSession(TRANSACTION_MODE, ACKNOWLEDGE_MODE);
        log.info("{} Created session in {} ms", this, (clock.milliseconds() - startTime));

        messageConsumer = createConsumer(createDestination());
        log.info("{} Created {} consumer.", this, messageConsumer);
        // Set only after the consumer exists, so a half-finished connect never counts as healthy.
        isOpen.compareAndSet(false, true);
      } catch (Throwable t) {
        log.info("{} could not connect to jms.", this);

        // The write lock is reentrant, so close() can take it again here. It releases any
        // connection or session made before the failure, and isOpen stays false.
        close();
        // The try block throws only JMSException or unchecked types, so rethrowing the Throwable
        // still fits the method's throws clause.
        throw t;
      } finally {
        lock.writeLock().unlock();
      }
    }
  }

  /**
   * Skipped for shared subscriptions. Otherwise this does the following in order: - Fetches the
   * current client ID from the JMS connection. - If the current client ID is blank it creates a new
   * one, stores it in {@link #clientId} and sets it on the connection.
   */
  protected void setClientId() {
    // No client ID is set for shared subscriptions.
    if (config.isSubscriptionShared()) {
      return;
    }
    try {
      // A client ID already set by the provider or factory is kept. A failure here is logged, not
      // thrown, and connect continues.
      clientId = connection.getClientID();
    } catch (JMSException e) {
      log.info("{} Error getting client ID: {} {}", this, e.getErrorCode(), e.getMessage());
    }
    if (Strings.isNotBlank(clientId)) {
      log.info("{} Found existing JMS client ID '{}'", this, clientId);
      return;
    }
    clientId = createClientId();
    try {
      log.info("{} Setting JMS client ID to '{}'", this, clientId);
      connection.setClientID(clientId);
    } catch (JMSException e) {
      log.info("{} Unable to set client ID to '{}': {} {}", this, clientId, e.getErrorCode(),
          e.getMessage());
    }
  }

  private Destination createDestination() throws JMSException {
    switch (config.destinationType) {
      case QUEUE:
        return session.createQueue(config.destinationName);
      case TOPIC:
        return session.createTopic(config.destinationName);
      default:
        // Reaching here makes connect() close and rethrow.
        throw new UnsupportedOperationException("Destination type of '"
            + config.destinationType + "' is not supported.");
    }
  }

  private MessageConsumer createConsumer(Destination destination) throws JMSException {
    // A non-durable, non-shared topic and every queue fall through to a plain consumer.
    if (config.destinationType == BaseJmsConnectorConfig.DestinationType.TOPIC) {
      if (!config.isSubscriptionDurable() && config.isSubscriptionShared()) {
        return Strings.isNullOrBlank(config.messageSelector)
            ? session.createSharedConsumer((Topic) destination, config.subscriptionName)
            : session.createSharedConsumer((Topic) destination, config.subscriptionName,
                config.messageSelector);
      } else if (config.isSubscriptionDurable() && !config.isSubscriptionShared()) {
        // noLocal is false, so messages published over this same connection are still delivered.
        return Strings.isNullOrBlank(config.messageSelector)
            ? session.createDurableSubscriber((Topic) destination, config.subscriptionName)
            : session.createDurableSubscriber((Topic) destination, config.subscriptionName,
                config.messageSelector, false);
      } else if (config.isSubscriptionDurable() && config.isSubscriptionShared()) {
        return Strings.isNullOrBlank(config.messageSelector)
            ? session.createSharedDurableConsumer((Topic) destination, config.subscriptionName)
            : session.createSharedDurableConsumer((Topic) destination, config.subscriptionName,
                config.messageSelector);
      }
    }
    return Strings.isNotBlank(config.messageSelector)
        ? session.createConsumer(destination, config.messageSelector)
        : session.createConsumer(destination);
  }

  /**
   * Receives messages from {@link #messageConsumer}. This call is no-op if the connection is closed
   * or no longer {@link #isActive}.
   *
   * @param timeout the amount of time, in milliseconds, to wait for a message before timing out.
   * @return a JMS message or null if this instance is no longer active or if a timeout occurred.
   * @throws JMSException if an error occurs while receiving a message.
   */
  public Message receive(long timeout) throws JMSException {
    if (isHealthy()) {
      // The read lock lets receive and acknowledge run concurrently. close(), connect() and
      // deactivate() wait until the call returns, which for receive can take up to the timeout.
      lock.readLock().lock();
      try {
        Message result = null;
        // Re-checked under the lock because a close or deactivate may have finished since the
        // first check.
        if (isHealthy()) {
          if (log.isTraceEnabled()) {
            long startTime = clock.milliseconds();
            result = messageConsumer.receive(timeout);
            if (log.isTraceEnabled()) {
              if (result == null) {
                log.trace("Received no message from consumer in {} ms",
                    clock.milliseconds() - startTime);
              } else {
                log.trace("Received message with ID='{}' from consumer in {} ms",
                    result.getJMSMessageID(), (clock.milliseconds() - startTime));
              }
            }
          } else {
            result = messageConsumer.receive(timeout);
          }
        }
        return result;
      } finally {
        lock.readLock().unlock();
      }
    }

    // Null here cannot be told apart from a timeout. Callers use isClosed() or isDeactivated() to
    // tell them apart.
    return null;
  }

  /**
   * This does the following in order: - Checks to see if this connection is healthy and if not
   * raises a {@link RetriableException}. - If we are still healthy we invoke {@link
   * Message#acknowledge()}.
   *
   * @throws JMSException if an error is thrown when acknowledging the message.
   */
  public void acknowledge(Message message) throws JMSException, RetriableException {
    if (isHealthy()) {
      lock.readLock().lock();
      try {
        if (isHealthy()) {
          if (log.isTraceEnabled()) {
            long startTime = clock.milliseconds();
            try {
              message.acknowledge();
            } finally {
              if (log.isTraceEnabled()) {
                log.trace("Acknowledge message {} took {} ms", message.getJMSMessageID(),
                    (clock.milliseconds() - startTime));
              }
            }
          } else {
            message.acknowledge();
          }
        } else {
          // Raised as retriable so the caller can retry after a reconnect, not fail the task.
          throw new RetriableException("Connection is closed, cannot acknowledge message.");
        }
      } finally {
        lock.readLock().unlock();
      }
    } else {
      throw new RetriableException("Connection is closed, cannot acknowledge message.");
    }
  }

  /**
   * This method is the opposite of {@link #isHealthy()}. It returns true only when {@link
   * #isOpen} is false.
   *
   * @return true if {@link #isOpen} is not true.
   */
  public boolean isClosed() {
    return !isOpen.get();
  }

  /**
   * This method is the opposite of {@link #isClosed()}. It returns true only when {@link #isOpen}
   * is true and this instance is not {@link #isDeactivated()}.
   *
   * @return true if the connection is open and is not marked for shutdown.
   */
  private boolean isHealthy() {
    return isOpen.get() && isActive.get();
  }

  /**
   * This method is the opposite of {@link #isActive}
   *
   * @return true if this object is closing or already closed.
   */
  public boolean isDeactivated() {
    return !isActive.get();
  }

  /**
   * Sets {@link #isActive} to false and this method is thread safe. This instance will NOT be
   * usable after this call.
   */
  public void deactivate() {
    // The write lock makes deactivation wait for any receive or acknowledge already under way.
    // After it returns, no new call proceeds.
    lock.writeLock().lock();
    try {
      isActive.compareAndSet(true, false);
    } finally {
      lock.writeLock().unlock();
    }
  }

  private String createClientId() {
    // Durable subscriptions reuse the plain task ID so the same subscription is found again after
    // a restart. Other cases add eight UUID characters, e.g. "conn-0" becomes "conn-03f9c1e2a".
    return config.isSubscriptionDurable()
        ? this.connectorNameAndTaskId
        : this.connectorNameAndTaskId + UUID.randomUUID().toString().substring(0, 8);
  }

  /**
   * Get the clientId set for this instance of the connection.
   *
   * @return the clientId set for this connection.
   */
  public String clientId() {
    return this.clientId;
  }

  @Override
  public String toString() {
    return this.connectorNameAndTaskId;
  }

  /**
   * Closes all open JMS resources and marks this instance as closed so that no new messages can be
   * received.
   *
   * <p>The order of shutdown operations is as follows: - {@link #messageConsumer} - {@link
   * #session} - {@link #connection}
   */
  @Override
  public void close() {
    // The write lock waits for in-flight receive and acknowledge calls to finish before resources
    // are torn down.
    lock.writeLock().lock();
    try {
      // Each resource is closed in its own try, so a failure on the consumer or session still lets
      // the rest close.
      try {
        if (messageConsumer != null) {
          log.debug("Closing message consumer for client {}", this.clientId);
          messageConsumer.close();
        }
      } catch (JMSException e) {
        log.debug("Closing MessageConsumer threw: ", e);
      } finally {
        // Nulling the fields makes a repeated close(), such as the one from a failed connect(), a
        // no-op.
        messageConsumer = null;
      }
      try {
        if (session != null) {
          log.debug("Closing session for client {}", this.clientId);
          session.close();
        }
      } catch (JMSException e) {
        log.debug("Closing Session threw: ", e);
      } finally {
        session = null;
      }
      try {
        if (connection != null) {
          log.debug("Closing connection for client {}", this.clientId);
          connection.close();
        }
      } catch (JMSException e) {
        log.debug("Closing Connection threw: ", e);
      } finally {
        connection = null;
        // Only isOpen is cleared. isActive is left unchanged, so connect() can open again unless
        // deactivate() was called.
        isOpen.set(false);
      }
    } finally {
      lock.writeLock().unlock();
    }
  }
}
