/*
 * Runs one Kafka Connect source task that long-polls a single SQS queue and turns the messages it
 * receives into records for one topic. start parses the properties into the client, queue URL,
 * topic, converter and receive limits. poll then sends a receive request, waits on its future with
 * backoff retries, and maps each message through SqsMessageConverter. After Kafka acknowledges a
 * record, commitRecord deletes the matching message using the receipt handle kept in the record's
 * source offset. The pending receive future is held in a field so that stop can cancel it before
 * closing the client.
 */
package io.confluent.connect.sqs.source;

import io.confluent.connect.sqs.util.SqsClientUtil;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.RetryCounter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.sqs.SqsAsyncClient;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageResponse;
import software.amazon.awssdk.services.sqs.model.SqsException;

public class SqsSourceTask extends SourceTask {

  /**
   * commitRecord reads the receipt handle from each record's source offset under this key.
   */
  static final String MESSAGE_RECEIPT_HANDLE = "MESSAGE_RECEIPT_HANDLE";
  static final String SQS_QUEUE_URL = "SqsQueueUrl";

  /**
   * Sent as the message attribute names so that every message attribute comes back with the
   * messages.
   */
  private static final Collection<String> ALL_ATTRIBUTES = Collections.singleton("All");

  private static final Logger log = LoggerFactory.getLogger(SqsSourceTask.class);

  /**
   * Passed, in seconds, to the exponential-jitter RetryCounter created for each receive.
   */
  private static final int MAX_TOTAL_RETRY_TIMEOUT_SECONDS = 30;

  private SqsMessageConverter converter;
  private SqsAsyncClient client;

  private String sqsQueueUrl;
  private String topic;

  /**
   * These match the config defaults and stay in effect when the package constructor is used
   * without start().
   */
  private int maxNumberOfMessages = 10;
  private int waitTimeInSeconds = 20;
  private int maxRetries = 3;

  /**
   * Holds the receive in flight so that stop() can cancel it, and is set back to null once a
   * response has been read.
   */
  private CompletableFuture<ReceiveMessageResponse> future;

  public SqsSourceTask() {
  }

  /**
   * Takes a ready client instead of building one from the config, and creates the converter the
   * same way start() does.
   */
  SqsSourceTask(
      SqsAsyncClient client,
      String sqsQueueUrl,
      String topic) {

    this.client = client;
    this.sqsQueueUrl = sqsQueueUrl;
    this.topic = topic;
    this.converter = new SqsMessageConverter(sqsQueueUrl, topic);
  }

  void setSqsClient(SqsAsyncClient client) {
    this.client = client;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> props) {
    log.info("Starting SQS source task");
    SqsSourceConnectorConfig config = new SqsSourceConnectorConfig(props);
    sqsQueueUrl = config.getString(SqsSourceConnectorConfig.SQS_URL_CONFIG);
    topic = config.getString(SqsSourceConnectorConfig.TOPIC_CONFIG);
    log.info("Fetching messages from SQS Queue {} into Kafka Topic {}", sqsQueueUrl, topic);
    converter = new SqsMessageConverter(sqsQueueUrl, topic);
    maxNumberOfMessages = config.getInt(SqsSourceConnectorConfig.SQS_MESSAGES_MAX_CONFIG);
    waitTimeInSeconds = config.getInt(SqsSourceConnectorConfig.SQS_WAITTIME_SECONDS_CONFIG);
    maxRetries = config.getInt(SqsSourceConnectorConfig.SQS_MAX_RETRIES_CONFIG);
    // Region and credential failures while building the client surface as ConfigException, so a
    // bad setup fails the task at start rather than at the first poll.
    try {
      client = SqsClientUtil.createAsyncClient(config);
    } catch (SqsClientUtil.UnableToInferSqsRegionException e) {
      throw new ConfigException(
          "The AWS region could not be inferred from the provided SQS URL. "
              + "Please also provide the config " + SqsSourceConnectorConfig.SQS_REGION_CONFIG,
          e.getCause());
    } catch (SqsClientUtil.InvalidCredentialProviderException e) {
      throw new ConfigException(
          SqsSourceConnectorConfig.INVALID_CREDENTIAL_PROVIDER_CLASS_MSG, e.getCause());
    }
    log.info("Started SQS source task");
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    try {
      List<Message> messages = receiveMessages();

      // Returning null tells the Connect framework that no data is available this time. An empty
      // long poll ends up here after waitTimeInSeconds.
      if (messages == null || messages.isEmpty()) {
        log.debug("No messages received from sqs queue");
        return null;
      }

      log.debug("Received {} messages from sqs queue {}",
          messages.size(),
          sqsQueueUrl);

      return messages.stream()
          .map(m -> converter.convertToRecord(m))
          .collect(Collectors.toList());
    } catch (SqsException e) {
      // An SqsException that reaches poll is rethrown as a ConnectException.
      throw new ConnectException(e);
    }
  }

  private List<Message> receiveMessages() {
    // A new counter is created on each call, so the backoff budget starts fresh with every poll
    // instead of carrying over earlier failures.
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(MAX_TOTAL_RETRY_TIMEOUT_SECONDS, TimeUnit.SECONDS);

    log.info("Fetching messages from SQS");
    // The request is built once and reused for every retry, so retries keep the same queue, limits
    // and attribute selection.
    ReceiveMessageRequest request = ReceiveMessageRequest.builder()
        .queueUrl(sqsQueueUrl)
        .attributeNames(QueueAttributeName.ALL)
        .messageAttributeNames(ALL_ATTRIBUTES)
        .maxNumberOfMessages(maxNumberOfMessages)
        .waitTimeSeconds(waitTimeInSeconds)
        .build();

    future = client.receiveMessage(request);

    while (true) {
      try {
        List<Message> messages = future.get().messages();
        // Cleared so that stop() does not cancel a receive that has already completed.
        future = null;
        return messages;
      } catch (InterruptedException | ExecutionException e) {
        try {
          // Waits before the next attempt. If the counter refuses another attempt, it throws
          // RetryCounterException, which is handled below.
          retryCounter.backoffAfterFailedAttempt();
          log.warn("Could not fetch messages from SQS, retrying", e);
          // A failed future keeps failing, so the request has to be sent again
          if (future.isDone()) {
            future = client.receiveMessage(request);
          }
        } catch (RetryCounter.RetryCounterException retryEx) {
          log.error("Max retries exceeded", e);
          retryCounter.close();
          throw new ConnectException(e);
        }
      } catch (Exception e) {
        // Any other failure, such as the CancellationException that get() throws after stop()
        // cancels the future, ends the poll with a ConnectException and no retry.
        throw new ConnectException(e);
      }
    }
  }

  @Override
  public void stop() {
    log.info("Stopping SQS source task");
    // The null checks cover stop() arriving before start() set up the client, or while no receive
    // is in flight.
    if(future != null) {
      future.cancel(true);
    }
    if (client != null) {
      client.close();
    }
  }

  @Override
  public void commitRecord(SourceRecord record) throws InterruptedException {
    // The receipt handle identifies the received copy of the message that SQS is asked to delete.
    Map<String, ?> sourceOffset = record.sourceOffset();

    String receiptHandle = (String) sourceOffset.get(MESSAGE_RECEIPT_HANDLE);

    log.debug("Deleting message with receipt handle {} from SQS Queue {}",
        receiptHandle,
        sqsQueueUrl);

    DeleteMessageRequest request = DeleteMessageRequest.builder()
        .queueUrl(sqsQueueUrl)
        .receiptHandle(receiptHandle)
        .build();

    // The delete is sent asynchronously and its result is not waited on, so commitRecord returns
    // before SQS confirms the deletion.
    client.deleteMessage(request);
  }
}
