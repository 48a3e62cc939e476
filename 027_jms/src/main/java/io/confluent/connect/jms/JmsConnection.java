/*
 * Manages one JMS connection, its session and a lazily built consumer or producer, with subclasses
 * supplying the ConnectionFactory and an open check. open() first tears down any earlier state,
 * then builds the factory, connection and session in that order. Each of these steps is retried on
 * JMSException under one Failsafe policy built from the config. getSession, getConsumer and
 * getProducer need a prior successful open(); the consumer and producer are created from the
 * session on first request and cached until the next open() or close(). The public lifecycle and
 * accessor methods synchronize on the instance, so one thread at a time touches these fields.
 */
package io.confluent.connect.jms;

import io.confluent.license.util.StringUtils;

import java.time.Duration;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.event.ExecutionAttemptedEvent;
import net.jodah.failsafe.event.ExecutionCompletedEvent;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JmsConnection implements AutoCloseable {

  private static Logger log = LoggerFactory.getLogger(JmsConnection.class);

  /**
   * Sessions are non-transacted, so sends and receives are not grouped into commits; with
   * CLIENT_ACKNOWLEDGE, a received message counts as consumed only once the client calls
   * acknowledge().
   */
  private static final boolean TRANSACTION_MODE = false;
  private static final int ACKNOWLEDGE_MODE = Session.CLIENT_ACKNOWLEDGE;

  /**
   * Shared by the three steps of open(); each Failsafe.with call starts its own execution, so the
   * retry count applies per step, not to the whole open.
   */
  private final RetryPolicy<Object> retryPolicy;
  protected final JmsConnectorConfig jmsConnectorConfig;
  protected ConnectionFactory connectionFactory;
  protected Connection connection;
  protected Session session;
  protected MessageConsumer consumer;
  protected MessageProducer producer;

  public JmsConnection(JmsConnectorConfig config) {
    this.jmsConnectorConfig = config;
    // Only JMSException triggers a retry. withMaxRetries counts retries after the first try, so a
    // setting of 3 allows up to 4 attempts per step; the listeners below only log each outcome.
    this.retryPolicy = new RetryPolicy<>()
        .handle(JMSException.class)
        .withMaxRetries(jmsConnectorConfig.connectionMaxRetries())
        .onAbort(this::connectionAttemptAborted)
        .onFailedAttempt(this::connectionAttemptFailed)
        .onRetriesExceeded(this::connectionRetriesExceeded)
        .onFailure(this::connectionFailure)
        .onSuccess(this::connectionSuccess);

    int backoff = jmsConnectorConfig.connectionBackoffMs();
    // A backoff of zero or less adds no delay, so retries follow one another at once.
    if (backoff > 0) {
      retryPolicy.withDelay(Duration.ofMillis(backoff));
    }
  }

  protected void connectionAttemptAborted(ExecutionCompletedEvent<?> e) {
    log.warn("Aborted connection attempt: {}", e);
  }

  protected void connectionAttemptFailed(ExecutionAttemptedEvent<?> e) {
    log.warn("Failed connection attempt: {}", e);
  }

  protected void connectionRetriesExceeded(ExecutionCompletedEvent<?> e) {
    log.warn("Max connection retries exceeded: {}", e);
  }

  protected void connectionSuccess(ExecutionCompletedEvent<?> e) {
    log.info("Connection established: {}", e);
  }

  protected void connectionFailure(ExecutionCompletedEvent<?> e) {
    log.error("Connection failed: {}", e);
  }

  protected abstract ConnectionFactory createConnectionFactory(JmsConnectorConfig config)
      throws JMSException;

  protected abstract boolean isOpen();

  /**
   * Calling close() first means reopening drops the old connection rather than leaving it open.
   */
  public synchronized JmsConnection open() {
    close();
    try {
      // A checked JMSException that outlasts the retries reaches the caller wrapped in
      // FailsafeException, which the catch below unwraps.
      connectionFactory = Failsafe.with(retryPolicy)
          .get(() -> createConnectionFactory(jmsConnectorConfig));
      connection = Failsafe.with(retryPolicy)
          .get(() -> createConnection(connectionFactory, jmsConnectorConfig));
      session = Failsafe.with(retryPolicy)
          .get(() -> createSession(connection));
      // Cleared so that getConsumer and getProducer rebuild them from the new session.
      producer = null;
      consumer = null;
      return this;
    } catch (FailsafeException e) {
      // Releases a connection that may already exist if the session step failed after it.
      close();
      log.error("Unable to open JmsConnection. Cause: ", e.getCause());
      throw new ConnectException("Unable to open JmsConnection.", e.getCause());
    }
  }

  @Override
  public synchronized void close() {
    // Only a live connection is closed; under JMS rules closing it also closes its sessions,
    // consumers and producers, so those fields are just nulled. connectionFactory is kept.
    if (connection != null) {
      try {
        connection.close();
      } catch (Exception e) {
        log.warn("An error occurred closing the JMS Connection.", e);
      } finally {
        connection = null;
        session = null;
        consumer = null;
        producer = null;
      }
    }
  }

  public synchronized Session getSession() {
    if (session == null) {
      throw new ConnectException("JMS Session does not exist. open() must be called to "
                                 + "initialize the JMS Session");
    }
    return session;
  }

  public synchronized MessageConsumer getConsumer() {
    if (session == null) {
      throw new ConnectException("JMS Session does not exist. open() must be called before you "
                                 + "can create a JMS MessageConsumer");
    }
    // Built once per session and reused; open() and close() reset it.
    if (consumer == null) {
      this.consumer = createConsumer(session, jmsConnectorConfig);
    }
    return consumer;
  }

  public synchronized MessageProducer getProducer() {
    if (session == null) {
      throw new ConnectException("JMS Session does not exist. open() must be called before you "
                                 + "can create a JMS MessageProducer");
    }
    if (producer == null) {
      this.producer = createProducer(session, jmsConnectorConfig);
    }
    return producer;
  }

  protected Connection createConnection(
      ConnectionFactory cf,
      JmsConnectorConfig config) throws JMSException {
    log.info("Creating JMS Connection.");
    Connection jmsConnection;
    // A null, empty or whitespace-only username connects without credentials.
    if (StringUtils.isBlank(config.username())) {
      log.info("Connecting with no username/password");
      jmsConnection = cf.createConnection();
    } else {
      log.info("Connecting as {}", config.username());
      jmsConnection = cf.createConnection(config.username(), config.password());
    }
    log.info("Starting JMS connection.");
    // Without start(), consumers on this connection receive no messages; producers can send either
    // way.
    jmsConnection.start();
    return jmsConnection;
  }

  protected Session createSession(Connection connection) throws JMSException {
    log.info("Creating JMS Session.");
    return connection.createSession(TRANSACTION_MODE, ACKNOWLEDGE_MODE);
  }

  protected MessageConsumer createConsumer(Session session, JmsConnectorConfig config) {
    Destination destination = createDestination(session, config);
    try {
      return session.createConsumer(destination);
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while creating a MessageConsumer.", ex);
    }
  }

  protected MessageProducer createProducer(Session session, JmsConnectorConfig config) {
    try {
      Destination destination = createDestination(session, config);
      MessageProducer producer = session.createProducer(destination);

      // Each producer setting comes from the config; the time to live is set only when positive,
      // otherwise the provider default stays.
      producer.setDisableMessageID(config.disableMessageID());
      producer.setDisableMessageTimestamp(config.disableMessageTimestamp());
      producer.setDeliveryMode(config.deliveryMode().getMode());
      if (config.messageTimeToLive() > 0) {
        producer.setTimeToLive(config.messageTimeToLive());
      }

      return producer;
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while creating MessageProducer.", ex);
    }
  }

  protected Destination createDestination(Session session, JmsConnectorConfig config) {
    try {
      // A String switch is case-sensitive: only exact "queue" or "topic" match, and anything else
      // throws UnsupportedOperationException, which is not wrapped in ConnectException.
      switch (config.destinationType()) {
        case "queue":
          return session.createQueue(config.destinationName());
        case "topic":
          return session.createTopic(config.destinationName());
        default:
          throw new UnsupportedOperationException(
              "Destination type of '" + config.destinationType() + "' is not supported.");
      }
    } catch (JMSException ex) {
      throw new ConnectException("Exception thrown while creating destination.", ex);
    }
  }
}
