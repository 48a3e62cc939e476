/*
 * Wraps a JMS connection, session and consumer that read from one configured queue or topic.
 * connect() must run before anything else: it opens the connection, using credentials only when a
 * username is set, keeps or assigns a client ID, starts the connection, then builds a session and
 * a consumer on the destination. receive() polls that consumer only while the wrapper is open.
 * close() releases consumer, session and connection in that order and marks the wrapper closed.
 */
package io.confluent.connect.jms.core.source;

import io.confluent.license.util.StringUtils;

import java.io.Closeable;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An internal component encapsulation of JMS interface for consuming messages
 * from a destination.
 */
public class JmsConsumerConnection<C extends BaseJmsSourceConnectorConfig>
    implements Closeable {

  private static final Logger log = LoggerFactory.getLogger(BaseJmsSourceTask.class);
  /**
   * With a non-transacted client-acknowledge session, receiving a message does not acknowledge it;
   * the caller must acknowledge received messages itself.
   */
  private static final boolean TRANSACTION_MODE = false;
  private static final int ACKNOWLEDGE_MODE = Session.CLIENT_ACKNOWLEDGE;

  private final C config;
  private final ConnectionFactory connectionFactory;

  private Connection connection;
  private Session session;
  private MessageConsumer messageConsumer;

  private String clientId;

  private String connectorNameAndTaskId;

  /**
   * Starts true, so receive() returns null until connect() finishes; a connect() that throws
   * partway leaves it true.
   */
  private boolean isClosed = true;

  public JmsConsumerConnection(C config, ConnectionFactory connectionFactory, String connectorTaskAndId) {
    this.config = config;
    this.connectionFactory = connectionFactory;
    this.connectorNameAndTaskId = connectorTaskAndId;
  }

  public void connect() throws JMSException {
    if (StringUtils.isBlank(config.username())) {
      log.debug("Connecting with no username/password");
      connection = connectionFactory.createConnection();
    } else {
      log.debug("Connecting as {}", config.username());
      connection = connectionFactory.createConnection(config.username(), config.password());
    }

    try {
      // An ID already set on the connection is kept; if this lookup fails, clientId stays null and
      // a generated one is used below.
      clientId = connection.getClientID();
    } catch (JMSException jmsE) {
      log.info("{} Error getting client ID: {} {}", this, jmsE.getErrorCode(), jmsE.getMessage());
    }

    if (clientId == null || clientId.trim().isEmpty()) {
      clientId = createClientId();

      try {
        log.info("{} Setting JMS client ID to '{}'", this, clientId);
        connection.setClientID(clientId);
      } catch (JMSException e) {
        // continue without a client ID if the provider doesn't allow setting it
        log.info("{} Unable to set client ID to '{}': {} {}", this, clientId, e.getErrorCode(), e.getMessage());
      }
    } else {
      log.info("{} Found existing JMS client ID '{}'", this, clientId);
    }

    log.info("{} Starting connection", this);
    connection.start();

    session = connection.createSession(TRANSACTION_MODE, ACKNOWLEDGE_MODE);
    log.info("Created session.");
    final Destination destination;
    // A destination type without a branch here throws after the connection has started, and it
    // stays open until close().
    switch (config.destinationType) {
      case QUEUE:
        destination = session.createQueue(config.destinationName);
        break;
      case TOPIC:
        destination = session.createTopic(config.destinationName);
        break;
      default:
        throw new UnsupportedOperationException("Destination type of '" + config.destinationType + "' is not supported.");
    }

    messageConsumer = session.createConsumer(destination);
    log.info("Created consumer.");
    isClosed = false;
  }

  /**
   * Returns null both when closed and when the timeout passes with no message, so callers cannot
   * tell these cases apart by the result.
   */
  public Message receive(long timeout) throws JMSException {
    if (!isClosed) {
      return messageConsumer.receive(timeout);
    }
    return null;
  }

  public boolean isClosed() {
    return isClosed;
  }

  /**
   * Appends the first 8 hex characters of a random UUID with no separator, e.g. "task-1" becomes
   * "task-13f9a1c2e".
   */
  private String createClientId() {
    return connectorNameAndTaskId + UUID.randomUUID().toString().substring(0, 8);
  }

  public String clientId() {
    return clientId;
  }

  @Override
  public void close() {
    // Each resource is closed in its own try block, so a failure on one does not stop the later
    // ones from closing.
    try {
      if (messageConsumer != null) messageConsumer.close();
    } catch (JMSException e) {
      log.debug("Closing MessageConsumer threw: " + e);
    }
    try {
      if (session != null) session.close();
    } catch (JMSException e) {
      log.debug("Closing Session threw: " + e);
    }
    try {
      if (connection != null) connection.close();
    } catch (JMSException e) {
      log.debug("Closing Connection threw: " + e);
    }
    // Set even if closing threw; the old references are kept and are replaced by a later
    // connect().
    isClosed = true;
  }

}
