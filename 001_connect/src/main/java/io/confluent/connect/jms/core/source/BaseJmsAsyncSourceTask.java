/*
 * Kafka Connect source task that receives JMS messages on pooled consumer threads and passes them
 * to Kafka through one shared MessageProcessor. start builds the config, converter, connection
 * factory, a cached thread pool and the processor. The processor is given callbacks into this task
 * to open connections, convert messages and classify errors. poll and commitRecord delegate to the
 * processor, and stop closes it before interrupting the pool. poll, commitRecord and stop all use
 * fields that start sets, so start must run first.
 */
package io.confluent.connect.jms.core.source;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJmsAsyncSourceTask<C extends BaseJmsAsyncSourceConnectorConfig>
        extends AbstractJmsSourceTask<C> {

  private static final Logger log = LoggerFactory.getLogger(BaseJmsAsyncSourceTask.class);

  /**
   * Wait times passed to MessageProcessor.poll on every call: a longer first wait and a short
   * follow-up wait.
   */
  private static final Duration INITIAL_POLL_WAIT_TIME = Duration.ofSeconds(5);
  private static final Duration NEXT_POLL_WAIT_TIME = Duration.ofMillis(10);

  private final Time clock = Time.SYSTEM;
  /**
   * Numbers consumer threads from 1 for the life of the task. For example, connector "myconn" with
   * task id "0" gives "myconn-0-jms-consumer1".
   */
  private final AtomicInteger threadCounter = new AtomicInteger();

  protected C config;
  private String connectorNameAndTaskId;
  private ConnectionFactory connectionFactory;
  private MessageProcessor messageProcessor;
  private ExecutorService consumerService;

  private RecordConverter converter;

  @Override
  protected abstract C config(
          Map<String, String> props
  );

  @Override
  public void start(
          Map<String, String> props
  ) {
    String connectorName = props.get("name");
    String taskId = props.get(TASK_ID_CONFIG_NAME);
    // If either property is absent, String.format writes "null", for example "null-0".
    connectorNameAndTaskId = String.format("%s-%s", connectorName, taskId);
    log.trace("{} start()", this);
    // config must be assigned before converter(), because the default converter() builds from this
    // field.
    config = config(props);
    converter = converter();
    connectionFactory = connectionFactory();
    // Threads are created on demand through newConsumerReceiveThread, and this pool is handed to
    // every JmsConnection that createConnection builds.
    consumerService = Executors.newCachedThreadPool(this::newConsumerReceiveThread);
    // createConnection dereferences messageProcessor in a method reference, so it can only succeed
    // once this assignment has completed.
    messageProcessor = new MessageProcessor(
        this::createConnection,
        this::createRecord,
        this::isRetriable,
        config.maxTotalTimeToRetry(),
        config.minTimeToWaitBetweenRetries(),
        config.maxTimeToWaitBetweenRetries(),
        config.batchSize(),
        config.maxPending()
    );
  }

  @Override
  public List<SourceRecord> poll() {
    log.trace("{} poll()", this);
    // The batch may be null, and the debug log counts null as zero records.
    List<SourceRecord> batch = messageProcessor.poll(INITIAL_POLL_WAIT_TIME, NEXT_POLL_WAIT_TIME);
    if (log.isDebugEnabled()) {
      log.debug("Return {} records", batch == null ? 0 : batch.size());
    }
    return batch;
  }

  @Override
  public void commitRecord(
          SourceRecord sourceRecord
  ) {
    commitRecord(sourceRecord, null);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void commitRecord(
          SourceRecord sourceRecord,
          RecordMetadata metadata
  ) {
    // Records that are not JmsSourceRecords keep empty ids, which appear only in the trace logs.
    String msgId = "";
    String sessionId = "";
    if (sourceRecord instanceof JmsSourceRecord) {
      msgId = ((JmsSourceRecord) sourceRecord).messageId;
      sessionId = ((JmsSourceRecord) sourceRecord).sessionId.toString();
    }
    if (log.isTraceEnabled()) {
      log.trace(
          "{} commitRecord(topic={}, partition={}, offset={}, timestamp={}, messageId={}, sessionId={})",
          this,
          sourceRecord.topic(),
          sourceRecord.kafkaPartition(),
          metadata != null && metadata.hasOffset() ? metadata.offset() : "",
          metadata != null && metadata.hasTimestamp() ? metadata.timestamp() : "",
          msgId,
          sessionId
      );
    }
    // The processor returns how many messages it marked as committed; the count is used only for
    // logging.
    int acked = messageProcessor.commitRecord(sourceRecord, metadata);
    if (log.isTraceEnabled()) {
      log.trace(
          "Marked {} messages committed to Kafka for sessionId={}, last record with topic={}, "
          + "partition={}, offset={}, timestamp={}, messageId={}",
          acked,
          sessionId,
          sourceRecord.topic(),
          sourceRecord.kafkaPartition(),
          metadata != null && metadata.hasOffset() ? metadata.offset() : "",
          metadata != null && metadata.hasTimestamp() ? metadata.timestamp() : "",
          msgId
      );
    }
  }

  @Override
  public void stop() {
    log.info("{} Stopping task and closing JMS connection(s)", this);
    // The processor is closed first, and then the pool's threads are interrupted; shutdownNow does
    // not wait for them to finish.
    messageProcessor.close();
    log.trace("{} shutting down consumer executor service", this);
    consumerService.shutdownNow();
    log.trace("{} stop() completed", this);
  }

  @Override
  public String toString() {
    return connectorNameAndTaskId;
  }

  /**
   * Get the {@link RecordConverter} to use for this task.
   *
   * @return the record converter; may not be null
   */
  @Override
  public RecordConverter converter() {
    // A new converter is built from the current config on each call; start calls this once, after
    // config is set.
    return new RecordConverter(config);
  }

  protected Thread newConsumerReceiveThread(
          Runnable runnable
  ) {
    return new Thread(
        runnable,
        nextThreadName()
    );
  }

  protected String nextThreadName() {
    return connectorNameAndTaskId + "-jms-consumer" + threadCounter.incrementAndGet();
  }

  /**
   * Called by the processor through the reference given in start. Each connection shares the
   * task's factory, thread pool, clock and latch provider, along with the callbacks for received
   * messages and session failures.
   */
  protected JmsConnection createConnection(
          ConnectionId connectionId
  ) {
    log.trace("{} createConnection({})", this, connectionId);
    try {
      return new JmsConnection(
          config,
          connectionId,
          connectorNameAndTaskId,
          connectionFactory,
          messageProcessor::receiveMessage,
          consumerService,
          this::handleSessionException,
          clock,
          this::countDownLatchProvider
      );
    } finally {
      log.trace("{} createConnection({}) completed", this, connectionId);
    }
  }

  /**
   * Session errors reported by a connection are forwarded to the processor, tagged with the
   * "consume" stage.
   */
  protected void handleSessionException(
          ConnectionId connectionId,
          SessionId sessionId,
          Throwable t
  ) {
    messageProcessor.failSession(connectionId, sessionId, t, "consume");
  }


  protected JmsSourceRecord createRecord(
          SessionId sessionId,
          Message message,
          Integer generationId
  ) {
    // A JMSException from conversion becomes a ConnectException that names the message id.
    try {
      return converter.record(message, sessionId, generationId);
    } catch (JMSException e) {
      String messageId;
      try {
        messageId = message.getJMSMessageID();
      } catch (Throwable eAttemptToRetrieveMsgId) {
        log.debug(
            "Unable to get message ID from message from {} while reporting conversion failure",
            sessionId,
            eAttemptToRetrieveMsgId
        );
        messageId = "<unknown>";
      }
      throw new ConnectException(
          String.format(
              "Failed to create a record for message with id='%s' using %s", messageId, sessionId),
          e
      );
    }
  }

  /**
   * Keeps the base result: no error is treated as retriable.
   */
  @Override
  protected boolean isRetriable(
          Throwable t
  ) {
    return false;
  }


  /**
   * Each call returns a new latch with a count of one; JmsConnection receives this method as a
   * provider.
   */
  public CountDownLatch countDownLatchProvider() {
    return new CountDownLatch(1);
  }
}
