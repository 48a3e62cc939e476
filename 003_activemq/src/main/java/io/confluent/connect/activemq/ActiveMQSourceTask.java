/*
 * Task side of the ActiveMQ source: it lazily builds a single ActiveMQ connection factory from the
 * configured broker URL for the JMS base task, and tells the base which errors to retry.
 */
package io.confluent.connect.activemq;

import io.confluent.connect.jms.core.source.BaseJmsSourceTask;

import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQSourceTask extends BaseJmsSourceTask<ActiveMQSourceConnectorConfig> {
  private static final Logger log = LoggerFactory.getLogger(ActiveMQSourceTask.class);

  /**
   * volatile plus the synchronized getter means the factory is created once and seen by all
   * threads.
   */
  protected volatile ActiveMQConnectionFactory factory;

  @Override
  protected synchronized ConnectionFactory connectionFactory() {
    if (factory != null) {
      return factory;
    }
    try {
      log.debug("Creating ActiveMQConnectionFactory with broker URL '{}'", config.brokerUrl);
      factory = new ActiveMQConnectionFactory(config.brokerUrl);
      return factory;
    } catch (Throwable e) {
      throw new ConnectException(
          "Exception while creating ActiveMQ connection factory with broker URL '"
          + config.brokerUrl + "'.",
          e
      );
    }
  }

  @Override
  protected ActiveMQSourceConnectorConfig config(Map<String, String> settings) {
    return new ActiveMQSourceConnectorConfig(settings);
  }

  @Override
  public String version() {
    return Version.getVersion();
  }

  @Override
  protected boolean closeConnectionBeforeRetry(Throwable error) {
    return error instanceof JMSException;
  }

  @Override
  protected boolean isRetriable(Throwable t) {
    return t instanceof JMSException;
  }
}
