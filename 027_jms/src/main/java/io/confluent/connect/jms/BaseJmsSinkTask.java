/*
 * Writes Kafka Connect sink records to a JMS destination and reports which offsets have been sent
 * so Kafka can commit them. start builds the config and connection through the subclass hooks. put
 * reopens the connection if it is closed or marked unhealthy, then hands each record not yet sent
 * to send. send retries with backoff and records the offset in the shared processed map. preCommit
 * drains that map into commit offsets, so start must run before put, and the map holds only
 * offsets sent since the last commit.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.retry.RetryCounter;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJmsSinkTask<C extends JmsConnectorConfig> extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(BaseJmsSinkTask.class);
  private static final String PRODUCER_FAILURE_TEMPLATE =
      "Producer failed to write record from the '%s' Kafka Topic "
          + "(Partition: %d, Offset: %d).";
  /**
   * Budget given to the retry counter for one record's send attempts; once it is spent, send gives
   * up on the record.
   */
  private static final long PRODUCER_FAILURE_RETRY_TIMEOUT_MS
      = TimeUnit.MINUTES.toMillis(1);

  protected C config;
  protected JmsConnection connection;
  protected MessageProducer producer;
  protected MessageBuilder messageBuilder;
  /**
   * Highest offset sent per topic partition since the last preCommit; send writes it and
   * isUnprocessed reads it.
   */
  protected ConcurrentHashMap<TopicPartition, Long> processed;
  /**
   * Cleared when send exhausts its retries, so the next put calls refreshConnection before sending
   * anything.
   */
  protected boolean isProducerHealthy;
  protected Time time = Time.SYSTEM;

  protected abstract C config(Map<String, String> props);

  protected abstract JmsConnection jmsConnection(C config);

  protected MessageBuilder messageBuilder(C config, Session session) {
    return new JmsMessageBuilder(config.formatter(),
        session,
        config.forwardKafkaKey(),
        config.forwardKafkaMetadata(),
        config.forwardKafkaHeaders(),
        config.characterSet()
    );
  }

  @Override
  public void start(Map<String, String> props) {
    config = config(props);
    processed = new ConcurrentHashMap<>();
    connection = jmsConnection(config);
    connection.open();
    producer = connection.getProducer();
    isProducerHealthy = true;
    messageBuilder = messageBuilder(config, connection.getSession());
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    // Reopen first so that this batch goes to a fresh producer after an earlier failure or a
    // dropped connection.
    if (!connection.isOpen() || !isProducerHealthy) {
      refreshConnection();
    }
    records.stream()
        .filter(this::isUnprocessed)
        .forEach(this::send);
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // Kafka commits the next offset to read, so a sent offset of 41 becomes a commit offset of 42.
    // Clearing afterwards leaves out partitions with no new sends from the next commit.
    Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = processed.entrySet().stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey, entry -> new OffsetAndMetadata(entry.getValue() + 1)));
    processed.clear();
    return offsetsToCommit;
  }

  @Override
  public void stop() {
    if (connection != null) {
      connection.close();
    }
  }

  /**
   * With 41 recorded for a partition, offsets 40 and 41 are skipped and 42 is sent; a partition
   * with no entry always sends.
   */
  protected boolean isUnprocessed(SinkRecord record) {
    Long latestOffset = processed.get(new TopicPartition(record.topic(), record.kafkaPartition()));
    return latestOffset == null || latestOffset < record.kafkaOffset();
  }

  protected void send(SinkRecord record) {
    // Built once outside the loop, so every retry resends the same message.
    final Message message = messageBuilder.build(record);
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(
        PRODUCER_FAILURE_RETRY_TIMEOUT_MS, TimeUnit.MILLISECONDS
    );
    while (true) {
      try {
        producer.send(message);
        processed.put(new TopicPartition(record.topic(), record.kafkaPartition()),
            record.kafkaOffset());
        return;

      } catch (JMSException e) {
        try {
          // Waits before the next attempt and throws once the retry budget is spent, which ends
          // the loop through the catch below.
          retryCounter.backoffAfterFailedAttempt();
          log.warn("Could not produce message. Will retry for {} millis",
              PRODUCER_FAILURE_RETRY_TIMEOUT_MS, e
          );
        } catch (RetryCounter.RetryCounterException retryEx) {
          log.error("Max retries exceeded", e);
          retryCounter.close();
          // Marked unhealthy and closed so the next put rebuilds the producer instead of reusing
          // the failed one; the thrown ConnectException fails the current put.
          isProducerHealthy = false;
          try {
            producer.close();
          } catch (Exception ex) {
            log.warn("Could not close producer when refreshing connection.", ex);
          }
          try {
            connection.close();
          } catch (Exception ex) {
            log.warn("Could not close connection when refreshing connection.", ex);
          }
          String msg = String.format(PRODUCER_FAILURE_TEMPLATE,
              record.topic(),
              record.kafkaPartition(),
              record.kafkaOffset()
          );
          throw new ConnectException(msg, e);
        }
      }
    }
  }

  /**
   * Close errors are only logged so that reopening still runs. The message builder is recreated
   * because it was built from the old session.
   */
  protected void refreshConnection() {
    log.info("JMS connection is being re-opened. Cleaning up existing connection.");
    try {
      producer.close();
    } catch (Exception e) {
      log.warn("Could not close producer when refreshing connection.", e);
    }
    try {
      connection.close();
    } catch (Exception e) {
      log.warn("Could not close connection when refreshing connection.", e);
    }

    log.debug("JMS connection is being re-opened.");
    connection.open();
    producer = connection.getProducer();
    messageBuilder = messageBuilder(config, connection.getSession());
    isProducerHealthy = true;
  }
}
