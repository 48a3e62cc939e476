/*
 * Buffers sink records as DynamoDB put requests grouped by destination table and sends them with
 * BatchWriteItem. Before buffering a record, write flushes if the buffer already holds 25 requests
 * or if the record's key attributes are already buffered for its topic. flush sends whatever
 * remains. writeToDB retries transient errors with exponential jitter. When a table is missing, it
 * creates tables for the topics seen so far, waits for them to become active, then retries. The
 * buffer and the per-topic key sets empty only after a batch is fully accepted; the latest record
 * per topic is kept to infer key types for table creation.
 */
package io.confluent.connect.aws.dynamodb;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.model.AmazonDynamoDBException;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.RequestLimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.util.TableUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimaps;

import io.confluent.connect.aws.dynamodb.data.ItemConverter;
import io.confluent.connect.aws.dynamodb.data.TablePartitioner;
import io.confluent.connect.utils.RetryCounter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.awaitility.Awaitility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoDbWriter {

  /**
   * BatchWriteItem accepts at most 25 requests per call, and flushIfNeeded sends the buffer before
   * a 26th request would be added.
   */
  private static final int DYNAMO_MAX_BATCH_RECORDS = 25;
  public static final String DYNAMODB_VALIDATION_EXCEPTION = "ValidationException";

  private static final Logger log = LoggerFactory.getLogger(DynamoDbWriter.class);

  private final AmazonDynamoDB client;
  private long maxRetryTime;
  private TablePartitioner tablePartitioner;

  private String tableNameFormat;

  private final ItemConverter itemConverter;
  /**
   * Maps each table name to its pending put requests; Multimaps.asMap gives the table-to-list map
   * that BatchWriteItem takes.
   */
  private ArrayListMultimap<String, WriteRequest> buffer = ArrayListMultimap.create();
  /**
   * Holds the most recent record per topic; createTablesIfNotExists reads it to find key attribute
   * names and types.
   */
  private Map<String, SinkRecord> recordTopicMap = new HashMap<>();
  private final Set<String> tablesCreated;

  private final int maxDynamoDbTableNameLen = 255;

  /**
   * Keyed by topic, this holds the key-attribute maps of records in the current batch. It catches
   * a repeated key before it enters the same batch, since DynamoDB rejects a batch that writes one
   * item twice.
   */
  private Map<String, Set<Map<String, AttributeValue>>> tablesToBatchedKeys;

  public DynamoDbWriter(
    final AmazonDynamoDB client,
    final TablePartitioner tablePartitioner,
    final long maxRetryTime,
    final String tableNameFormat
  ) {
    this.client = client;
    this.tablePartitioner = tablePartitioner;
    this.itemConverter = new ItemConverter(tablePartitioner);
    this.maxRetryTime = maxRetryTime;
    this.tablesCreated = new HashSet<>();
    this.tableNameFormat = tableNameFormat;
    tablesToBatchedKeys = new HashMap<>();
  }

  public void write(final SinkRecord record) {
    final String topic = record.topic();
    final Map<String, AttributeValue> partitionKeys = tablePartitioner.partitionKeys(record);

    // Flush when:
    //  1. record buffer has too many records
    //  2. when same key exists in the batch already
    flushIfNeeded(topic, partitionKeys);
    // Overwritten on every write, so only the newest record of each topic feeds table creation.
    recordTopicMap.put(topic, record);

    buffer.put(tableName(record), toWriteRequest(record));

    // The key is recorded after the flush check, so it becomes part of the key set of the batch it
    // joins.
    tablesToBatchedKeys.computeIfAbsent(topic, k -> new HashSet<>());
    tablesToBatchedKeys.get(topic).add(partitionKeys);
  }

  public void flush() {
    writeToDB();
  }

  /**
   * Flush records if and only if any of the flush conditions met. For example
   *  - previous batch has fulfilled DynamoDB max batch size
   *  - previous batch has key conflicts with current one.
   *
   * @param topic topic in kafka
   * @param partitionKeys Dynamodb table key
   */
  private void flushIfNeeded(final String topic, final Map<String, AttributeValue> partitionKeys) {
    // Example: with 25 requests buffered, the next write sends them first. The return skips the
    // key check because that flush already cleared every key set.
    if (buffer.size() >= DYNAMO_MAX_BATCH_RECORDS) {
      writeToDB();
      return;
    }
    // Two records with equal key maps on one topic would conflict in one batch, so the earlier one
    // is sent first and the later put lands after it.
    if (tablesToBatchedKeys.getOrDefault(topic, Collections.emptySet()).contains(partitionKeys)) {
      writeToDB();
    }
  }

  /**
   * Writes buffered records to DynamoDB.
   *
   * DynamoDB's write endpoints can sometimes be flaky due to problems like rate limiting or
   * temporary network timeouts. This method uses an exponential backoff mechanism to retry
   * writes when temporary failures occur.
   *
   */
  protected void writeToDB() {
    // The backoff budget is maxRetryTime seconds, shared by every retry in this call, including
    // retries of table creation.
    RetryCounter retryCounter = RetryCounter.usingExponentialJitter(this.maxRetryTime, TimeUnit.SECONDS);
    // Each pass resends the whole buffer, which still holds its contents after a failure because
    // batchWriteToTable clears it only once a call returns.
    while (true) {
      try {
        if (!buffer.isEmpty()) {
          log.debug("Writing {} records to dynamoDB", buffer.size());
          batchWriteToTable();
        }
        // An empty buffer also reaches this point, so flushing with nothing buffered makes no
        // request.
        retryCounter.close();
        break;
      } catch (ResourceNotFoundException e) {
        createTablesWithExponentialBackoff(retryCounter);
      } catch (LimitExceededException | ProvisionedThroughputExceededException | RequestLimitExceededException | InternalServerErrorException e) {
        log.trace("Write failed due to transient error; backing off");
        retryOperation(retryCounter);
      } catch (AmazonDynamoDBException e) {
        retryCounter.close();
        if (!Objects.isNull(e.getErrorCode()) && e.getErrorCode().equals(DYNAMODB_VALIDATION_EXCEPTION)) {
          throw new ConnectException("Invalid items in the existing batch", e);
        } else {
         throw new ConnectException(e);
        }
      }
    }
  }

  /**
   * Creation errors other than InternalServerErrorException propagate out of writeToDB unchanged,
   * because this runs inside a catch clause, whose sibling handlers do not apply.
   */
  private void createTablesWithExponentialBackoff(RetryCounter retryCounter) {
    log.trace("Table doesn't exist! Creating the table");
    try {
      createTablesIfNotExists();
    } catch (InternalServerErrorException retraiableEx) {
      log.trace("Failed to create tables; backing off");
      retryOperation(retryCounter);
    }
  }

  /**
   * Sleeps for the next jittered delay; once the time budget is spent, the counter throws and the
   * write fails with ConnectException.
   */
  private void retryOperation(RetryCounter retryCounter) {
    try {
      retryCounter.backoffAfterFailedAttempt();
    } catch (RetryCounter.RetryCounterException retryEx) {
      retryCounter.close();
      throw new ConnectException(retryEx);
    }
  }

  private void batchWriteToTable() {
    do {
      // Items DynamoDB returns as unprocessed are put back into the buffer and resent until none
      // remain.
      final BatchWriteItemResult result = client.batchWriteItem(Multimaps.asMap(buffer)); // buffer is not empty
      // Cleared only after the call returns, so an exception leaves the batch buffered for the
      // retry in writeToDB.
      buffer.clear();
      Map<String, List<WriteRequest>> unprocessed = result.getUnprocessedItems();
      // This ensures we don't willingly drop any records unprocessed.
      if (unprocessed.size() > 0) {
        log.trace("Last write to DynamoDB has left {} items unprocessed. Will attempt to retry. ", unprocessed.size());
        unprocessed.forEach((table, writes) -> {
          buffer.putAll(table, writes);
        });
      }
    } while (buffer.size() > 0); // In case of UnprocessedItems -- keep on retrying until the buffer is empty
    // Key sets are emptied rather than removed once every item is accepted, so later records with
    // those keys may join the next batch.
    for( String key : tablesToBatchedKeys.keySet()){
      tablesToBatchedKeys.get(key).clear();
    }
  }

  private WriteRequest toWriteRequest(SinkRecord record) {
    Map<String, AttributeValue> item = itemConverter.convert(record);
    PutRequest putRequest = new PutRequest().withItem(item);
    return new WriteRequest().withPutRequest(putRequest);
  }

  private String tableName(SinkRecord record) {
    return destinationTable(record.topic());
  }

  /**
   * Builds a table for each pending topic. The hash key becomes the HASH element with 10 read and
   * 10 write units, and a resolved sort key is appended as the RANGE element. Key attribute types
   * come from the stored record's key values.
   */
  private void createTablesIfNotExists() {
    recordTopicMap.keySet().removeAll(tablesCreated);
    for (Map.Entry<String, SinkRecord> entry : recordTopicMap.entrySet()) {
      String tableName = destinationTable(entry.getKey());
      Map<String, AttributeValue> partitionKeys = tablePartitioner.partitionKeys(entry.getValue());
      // Returns the key attribute named by the configured key string, that is the whole string or
      // its last path segment, or null.
      String hashKey = getKey(partitionKeys, tablePartitioner.getHashKey());
      String sortKey = getKey(partitionKeys, tablePartitioner.getSortKey());
      CreateTableRequest createTableRequest = new CreateTableRequest().withTableName(tableName);
      if (hashKey != null) {
        createTableRequest.withAttributeDefinitions(new AttributeDefinition()
                .withAttributeName(hashKey)
                .withAttributeType(getAttributeType(partitionKeys.get(hashKey)))
        ).withKeySchema(new KeySchemaElement()
                .withAttributeName(hashKey)
                .withKeyType(KeyType.HASH))
         .withProvisionedThroughput(new ProvisionedThroughput()
                .withReadCapacityUnits(10L)
                .withWriteCapacityUnits(10L));
      }
      if (sortKey != null) {
        createTableRequest.withAttributeDefinitions(new AttributeDefinition()
                .withAttributeName(sortKey)
                .withAttributeType(getAttributeType(partitionKeys.get(sortKey)))
        ).withKeySchema(new KeySchemaElement()
                .withAttributeName(sortKey)
                .withKeyType(KeyType.RANGE));
      }
      // Does nothing if the table already exists; Awaitility then polls describeTable, with its
      // default timeout, until the status reads ACTIVE.
      TableUtils.createTableIfNotExists(client, createTableRequest);
      log.info("Table={} creation request sent, awaiting response for table to be active.", tableName);
      Awaitility.await().until(() ->
        client.describeTable(tableName).getTable().getTableStatus().equals("ACTIVE")
      );
      tablesCreated.add(tableName);
    }
  }

  private String getKey(Map<String, AttributeValue> map, String key) {
    for (Map.Entry<String, AttributeValue> entry : map.entrySet()) {
      // Example: the configured key value.user.id matches the attribute id through the dot suffix.
      if (key.equals(entry.getKey()) || key.endsWith("." + entry.getKey())) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * Only B, N and S can be key types, so a BOOL, NULL, list or map key value yields null.
   */
  private ScalarAttributeType getAttributeType(AttributeValue value) {
    if (value.getB() != null) {
      return ScalarAttributeType.B;
    } else if (value.getN() != null) {
      return ScalarAttributeType.N;
    } else if (value.getS() != null) {
      return ScalarAttributeType.S;
    } else {
      return null;
    }
  }

  /**
   * Computes the table name
   * @param topic      the topic name.
   * @return the table name.
   */
  String destinationTable(String topic) {
    // Example: the format kafka_${topic} with topic orders gives kafka_orders; a format without
    // the placeholder names the same table for all topics.
    String tableName = tableNameFormat.replace("${topic}", topic);
    if (tableName.isEmpty()) {
      throw new ConnectException(
              String.format(
                      "Destination table name for topic '%s' is empty using the format string '%s'",
                      topic,
                      tableNameFormat
              )
      );
    }

    // DynamoDB does not allow for table names longer than 255 Characters, after the format string
    // is computed, ensure that this does not exceed the max size
    if (tableName.length() > maxDynamoDbTableNameLen) {
      throw new ConnectException(
              String.format("Dynamodb table names cannot be greater than %s characters in length: %s",
                      maxDynamoDbTableNameLen, tableName)
      );
    }

    return tableName;
  }
}
