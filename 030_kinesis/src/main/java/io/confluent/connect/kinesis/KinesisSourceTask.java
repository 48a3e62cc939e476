/*
 * Reads one Kinesis shard by chaining shard iterators. start picks the first iterator: the
 * configured position, or AFTER_SEQUENCE_NUMBER when Connect has an offset stored for the shard.
 * Each poll sends the current iterator to GetRecords, keeps the returned next iterator for the
 * following poll and converts each record through RecordConverter. Reads that are empty, throttled
 * or finished wait the backoff time, so the task does not spin.
 */
package io.confluent.connect.kinesis;

import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.GetRecordsRequest;
import com.amazonaws.services.kinesis.model.GetRecordsResult;
import com.amazonaws.services.kinesis.model.GetShardIteratorRequest;
import com.amazonaws.services.kinesis.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.kinesis.model.Record;
import com.amazonaws.services.kinesis.model.ShardIteratorType;

import io.confluent.connect.utils.Version;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the configured shard from its oldest or latest record, or after the sequence number of the
 * stored offset, and turns each Kinesis record into a source record.
 */
public class KinesisSourceTask extends SourceTask {

  private static final Logger log = LoggerFactory.getLogger(KinesisSourceTask.class);

  private KinesisSourceConnectorConfig config;
  private AmazonKinesis client;
  private RecordConverter converter;
  private String shardIterator;

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  public void start(Map<String, String> settings) {
    config = new KinesisSourceConnectorConfig(settings);
    client = new KinesisClientFactoryImpl().create(config);
    converter = new RecordConverter(config);

    GetShardIteratorRequest request = new GetShardIteratorRequest()
        .withStreamName(config.kinesisStreamName)
        .withShardId(config.kinesisShardId)
        .withShardIteratorType(config.kinesisPosition);
    // The partition map must match the one RecordConverter puts on each record. Otherwise the
    // stored offset is never found and reading restarts from the configured position.
    Map<String, Object> offset = context.offsetStorageReader().offset(
        Collections.singletonMap(RecordConverter.FIELD_SHARD_ID, config.kinesisShardId));
    if (offset != null && offset.get(RecordConverter.FIELD_SEQUENCE_NUMBER) != null) {
      // Overrides the configured type. For example, a stored offset holding the sequence number of
      // record "two" starts the iterator at "three".
      request.withShardIteratorType(ShardIteratorType.AFTER_SEQUENCE_NUMBER)
          .withStartingSequenceNumber((String) offset.get(RecordConverter.FIELD_SEQUENCE_NUMBER));
    }
    log.info("Reading {} of stream {} from {}", config.kinesisShardId, config.kinesisStreamName,
        request.getShardIteratorType());
    shardIterator = client.getShardIterator(request).getShardIterator();
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    if (shardIterator == null) {
      // The shard is closed and fully read.
      Thread.sleep(config.kinesisEmptyRecordsBackoffMs);
      // Returning null tells Connect there is nothing to send on this call.
      return null;
    }
    GetRecordsResult result;
    try {
      result = client.getRecords(new GetRecordsRequest().withShardIterator(shardIterator)
          .withLimit(config.kinesisRecordLimit));
    } catch (ProvisionedThroughputExceededException e) {
      log.debug("Reads of {} are throttled; backing off", config.kinesisShardId);
      Thread.sleep(config.kinesisEmptyRecordsBackoffMs);
      // shardIterator is left as it was, so the next poll retries from the same position and no
      // records are skipped.
      return null;
    }
    shardIterator = result.getNextShardIterator();
    List<SourceRecord> records = new ArrayList<>(result.getRecords().size());
    for (Record record : result.getRecords()) {
      records.add(converter.sourceRecord(config.kinesisStreamName, config.kinesisShardId, record));
    }
    // An empty read still returns the empty list, but only after the backoff, which limits an idle
    // shard to one request per backoff period.
    if (records.isEmpty()) {
      Thread.sleep(config.kinesisEmptyRecordsBackoffMs);
    }
    return records;
  }

  @Override
  public void stop() {
    if (client != null) {
      client.shutdown();
    }
  }
}
