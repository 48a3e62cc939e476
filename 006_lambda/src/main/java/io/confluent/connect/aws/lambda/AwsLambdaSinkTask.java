/*
 * Sends Kafka Connect sink records to an AWS Lambda function. put splits incoming records into
 * per-partition batches with convertToInputPayload and turns each batch into one invoke request.
 * In sync mode, put hands every parsed response to the reporter. A function error goes to
 * handleException, which reports the batch or fails the task according to the configured behavior.
 * start must run before put, because it builds the client, converters, limits and reporter that
 * the other methods share; stop closes the reporter and shuts the client down.
 */
package io.confluent.connect.aws.lambda;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.model.EC2ThrottledException;
import com.amazonaws.services.lambda.model.ENILimitReachedException;
import com.amazonaws.services.lambda.model.InvocationType;
import com.amazonaws.services.lambda.model.InvokeRequest;
import com.amazonaws.services.lambda.model.InvokeResult;

import io.confluent.connect.aws.lambda.converters.InvocationBatch;
import io.confluent.connect.aws.lambda.converters.RecordConverter;
import io.confluent.connect.aws.lambda.converters.ResponseConverter;
import io.confluent.connect.aws.lambda.converters.SinkResponse;
import io.confluent.connect.reporter.Reporter;
import io.confluent.connect.utils.Version;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsLambdaSinkTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(AwsLambdaSinkTask.class);
  private static final Charset UTF8 = StandardCharsets.UTF_8;

  private AWSLambda client;
  private String functionName;
  private boolean isSyncMode;
  private RecordConverter payloadConverter;
  /**
   * Either "log", which reports each failed response, or "fail", which stops the task;
   * handleException takes no action for any other value.
   */
  private String behaviorOnError;
  private Reporter reporter;
  /**
   * Read by convertToInputPayload: a batch is closed once it holds this many records, or once its
   * summed per-record size estimate reaches the byte limit below.
   */
  private int maxRecordsPerBatch;
  private int maxBatchPayloadSizeBytes;

  private ResponseConverter responseConverter;

  /**
   * Leaves every field unset; start fills them from the connector settings.
   */
  public AwsLambdaSinkTask() {
  }

  /**
   * Sets only what convertToInputPayload needs, so this instance can batch records but has no
   * client or reporter to invoke with.
   */
  public AwsLambdaSinkTask(RecordConverter payloadConverter, int maxBatchPayloadSizeBytes, int maxRecordsPerBatch) {
    this.payloadConverter = payloadConverter;
    this.maxBatchPayloadSizeBytes = maxBatchPayloadSizeBytes;
    this.maxRecordsPerBatch = maxRecordsPerBatch;
  }

  /**
   * Builds a task that can invoke without a config, but the batch limits stay zero.
   * convertToInputPayload then puts each record in its own batch, because batchRecords.size() < 0
   * never holds.
   */
  AwsLambdaSinkTask(
      AWSLambda client,
      String functionName,
      boolean isSyncMode,
      RecordConverter recordConverter,
      Reporter reporter,
      String behaviorOnError
  ) {
    this.client = client;
    this.functionName = functionName;
    this.isSyncMode = isSyncMode;
    this.payloadConverter = recordConverter;
    this.responseConverter = new ResponseConverter();
    this.reporter = reporter;
    this.behaviorOnError = behaviorOnError;
  }

  @Override
  public void start(final Map<String, String> settings) {
    log.info("Starting AWS Lambda Sink Task");

    AwsLambdaSinkConfig config = new AwsLambdaSinkConfig(settings);

    // The reporter is created here but configured only after the rest of the config has been read;
    // stop closes it.
    reporter = new Reporter();

    this.client = config.awsLambdaClient(config);
    this.functionName = config.awsLambdaFunctionName();
    this.isSyncMode = config.isSyncMode();
    this.maxRecordsPerBatch = config.maxBatchSize();
    this.maxBatchPayloadSizeBytes = config.maxBatchPayloadSize();
    this.payloadConverter = config.recordConverter();
    this.responseConverter = new ResponseConverter();
    this.behaviorOnError = config.behaviorOnError();

    reporter.configure(config.reporterConfig());
  }

  /**
   * Batches are invoked one after another in the order they were built. A function error in one
   * batch is handled and the loop moves on to the next batch, while retriable or service failures
   * thrown by invokeLambdaFunction end the call.
   */
  public void put(Collection<SinkRecord> records) {
    List<InvocationBatch> batchRecords = convertToInputPayload(records);
    for (InvocationBatch batch : batchRecords) {
      try {
        invokeLambdaFunction(batch);
      } catch (LambdaFunctionExecutionException e) {
        handleException(batch, e);
      }
    }
  }

  private void invokeLambdaFunction(InvocationBatch batch) {
    InvokeRequest request = getLambdaInvokeRequest(batch.getPayload());
    try {
      InvokeResult result = client.invoke(request);
      // The function error is checked before any sync-mode reporting, so a failed batch is never
      // reported as a result. The exception is a ConnectException, not an AmazonServiceException,
      // so it passes the catches below and reaches put.
      if (result.getFunctionError() != null) {
        throw new LambdaFunctionExecutionException(functionName, batch.getCoordinates(), result);
      }
      if (isSyncMode) {
        List<SinkResponse> batchedResult = parseLambdaResult(batch, result);
        try {
          for (SinkResponse response : batchedResult) {
            // get() waits for each report before the next one starts. A failed report is only
            // logged, and the remaining responses of this batch are then skipped because the try
            // wraps the whole loop.
            reporter.reportResult(response.record(), response.schema(), response.content()).get();
          }
        } catch (InterruptedException | ExecutionException e) {
          log.warn("Exception occurred while reporting");
        }
      }
      // The record count comes from the offset span; for example, start 10 and end 14 give 5.
      log.trace(
          "Successfully invoked lambda function {} for {} records in {} mode with the following payload : {}",
          functionName,
          batch.getCoordinates().getEndOffset() - batch.getCoordinates().getStartOffset() + 1,
          isSyncMode? "sync" : "async",
          batch.getPayload());
    } catch (EC2ThrottledException | ENILimitReachedException e) {
      // Throttling and ENI limit errors become a RetriableException so Connect retries the put;
      // any other service error becomes a ConnectException.
      throw new RetriableException(e);
    } catch (AmazonServiceException e) {
      throw new ConnectException(e);
    }
  }

  private void handleException(InvocationBatch batch, LambdaFunctionExecutionException e) {
    // With "log", each parsed response is reported as an error and a failed report is only logged.
    // With "fail", the task stops with the original exception. Any other value drops the batch.
    List<SinkResponse> parsedResult = parseLambdaResult(batch, e.getResult());
    if ("log".equals(behaviorOnError)) {
      for (SinkResponse response : parsedResult) {
        try {
          reporter.reportError(response.record(), response.schema(), response.content()).get();
        } catch (InterruptedException | ExecutionException ex) {
          log.warn("Exception occurred while reporting");
        }
      }
    } else if ("fail".equals(behaviorOnError)) {
      throw new ConnectException(e);
    }
  }

  private InvokeRequest getLambdaInvokeRequest(final String payloadStr) {
    // The payload string is sent as UTF-8 bytes.
    final byte[] payload = payloadStr.getBytes(UTF8);
    final InvokeRequest request = new InvokeRequest()
        .withFunctionName(functionName)
        .withPayload(ByteBuffer.wrap(payload));
    // Sync mode waits for the function's response so that it can be parsed and reported; async
    // mode queues the call as an event.
    if (isSyncMode) {
      request.withInvocationType(InvocationType.RequestResponse);
    } else {
      request.withInvocationType(InvocationType.Event);
    }
    return request;
  }

  /**
   * Walks the records once and starts a new batch whenever the topic-partition changes, the open
   * batch already holds maxRecordsPerBatch records, or the running size estimate reaches
   * maxBatchPayloadSizeBytes. For example, with a limit of 2 records and offsets 5, 6, 7 of one
   * partition, 5 and 6 form the first batch and 7 starts the second. Each batch's offsets come
   * from its first and last record. An empty input yields an empty list.
   */
  public List<InvocationBatch> convertToInputPayload(Collection<SinkRecord> records) {
    List<InvocationBatch> batchList = new ArrayList<>();

    List<SinkRecord> batchRecords = null;
    TopicPartition prevTp = null;
    long startOffset = -1;
    long endOffset = -1;
    int estimatedBatchSizeInBytes = 0;
    int invocationBatchSize = 0;
    for (SinkRecord record : records) {
      TopicPartition currentTp = new TopicPartition(record.topic(), record.kafkaPartition());
      // The estimate is added before the checks below, so a record that would push the batch to
      // the byte limit starts the next batch instead.
      estimatedBatchSizeInBytes += estimatePayloadSize(record);
      if (prevTp == null) {
        prevTp = currentTp;
        startOffset = record.kafkaOffset();
        endOffset = record.kafkaOffset();

        batchRecords = new ArrayList<>();
        batchRecords.add(record);
        invocationBatchSize++;
      } else if (currentTp.equals(prevTp)
          && batchRecords.size() < maxRecordsPerBatch
          && estimatedBatchSizeInBytes < maxBatchPayloadSizeBytes) {
        batchRecords.add(record);
        invocationBatchSize++;
        endOffset = record.kafkaOffset();
      } else {
        RecordCoordinates coordinates = new RecordCoordinates(prevTp, startOffset, endOffset);
        String payload = payloadConverter.convertRecordsToPayloadString(batchRecords);

        InvocationBatch invocationBatch = new InvocationBatch(coordinates, payload, invocationBatchSize, batchRecords);
        batchList.add(invocationBatch);

        startOffset = record.kafkaOffset();
        endOffset = record.kafkaOffset();
        batchRecords = new ArrayList<>();
        batchRecords.add(record);
        invocationBatchSize = 1;
        // The estimate restarts from the record that opened the new batch, whose size had already
        // been counted into the old total.
        estimatedBatchSizeInBytes = estimatePayloadSize(record);
      }
      prevTp = currentTp;
    }

    // The last open batch is flushed here, because the loop only emits a batch when a later record
    // does not fit into it.
    if (batchRecords != null && !batchRecords.isEmpty()) {
      RecordCoordinates coordinates = new RecordCoordinates(prevTp, startOffset, endOffset);
      String payload = payloadConverter.convertRecordsToPayloadString(batchRecords);
      InvocationBatch invocationBatch = new InvocationBatch(coordinates, payload, invocationBatchSize, batchRecords);
      batchList.add(invocationBatch);
    }
    return batchList;
  }

  private int estimatePayloadSize(SinkRecord record) {
    // Each record is converted on its own, so the estimate costs one extra conversion per record.
    // The result is a sum of single-record payload sizes, not the size of the joined payload.
    List<SinkRecord> currentRecord = Arrays.asList(record);
    return payloadConverter.convertRecordsToPayloadString(currentRecord)
        .getBytes(StandardCharsets.UTF_8)
        .length;
  }

  public List<SinkResponse> parseLambdaResult(InvocationBatch batch, InvokeResult result) {
    return responseConverter.unpackResponses(batch, result);
  }

  /**
   * A failure to close the reporter is only logged, so the client is still shut down; the null
   * check covers a task stopped before start set the client.
   */
  public void stop() {
    try {
      reporter.close();
    } catch (Exception e) {
      log.warn("Exception occurred while closing reporter");
    }
    if (client != null) {
      client.shutdown();
    }
  }

  public String version() {
    return Version.forClass(this.getClass());
  }
}
