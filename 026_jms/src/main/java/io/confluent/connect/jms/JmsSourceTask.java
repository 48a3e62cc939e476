/*
 * Task of the generic JMS source. It supplies the ConnectionFactory its base class consumes, found
 * by a JNDI lookup, and exposes some of the base's state for inspection.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.BaseJmsSourceTask;
import io.confluent.connect.jms.core.source.JmsSourceRecord;
import io.confluent.connect.utils.Version;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * Task of the generic JMS source: looks the ConnectionFactory up through JNDI, with every
 * connector setting in the JNDI environment.
 */
public class JmsSourceTask extends BaseJmsSourceTask<JmsSourceConnectorConfig> {

  @Override
  protected JmsSourceConnectorConfig config(Map<String, String> settings) {
    return new JmsSourceConnectorConfig(settings);
  }

  @Override
  protected ConnectionFactory connectionFactory() {
    // config is the base's parsed settings, so this must only run after the task has been started
    // with them.
    String name = config.connectionFactoryName();
    try {
      // The whole connector configuration is the JNDI environment, so provider-specific keys the
      // user sets reach the context.
      InitialContext context = new InitialContext(config.jndiEnvironment());
      try {
        return (ConnectionFactory) context.lookup(name);
      } finally {
        // The context is closed once the lookup returns; only the looked-up factory is kept.
        context.close();
      }
    } catch (NamingException | ClassCastException e) {
      throw new ConnectException(
          "Could not look up the JMS connection factory '" + name + "' through JNDI", e);
    }
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  public Map<String, JmsSourceRecord> getPendingMessages() {
    // Returns the base's map itself, not a copy.
    return pendingMessages;
  }

  public long numProduced() {
    return numProduced.get();
  }

  public boolean isWaitingForPendingToCommit() {
    return waitForAllPendingToCommit.get();
  }
}
