/*
 * Kafka Connect sink task that passes each batch to a TopicPartitionWriters, which builds one
 * TopicPartitionWriter per partition through newWriter. start must run first: it builds the
 * storage, the format's record writer provider and the partitioner by reflection from class names
 * in the config, and newWriter reads all three. put checks null values before any record is
 * written, and preCommit reports only the offsets the writers return. stop closes every writer
 * before shutting down the S3 client that the storage and the tag callback share.
 */
package io.confluent.connect.s3;

import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.SetObjectTaggingRequest;
import com.amazonaws.services.s3.model.Tag;

import io.confluent.connect.s3.storage.S3Storage;
import io.confluent.connect.storage.TopicPartitionWriter;
import io.confluent.connect.storage.TopicPartitionWriters;
import io.confluent.connect.storage.common.StorageCommonConfig;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.partitioner.Partitioner;
import io.confluent.connect.utils.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the records of each topic partition as objects
 * {@code <topics.dir>/<partitioned path>/<topic>+<n>+<first offset><ext>} into the bucket, in the
 * format of {@code format.class}. An object is put at {@code flush.size} records or at its
 * rotation time, and with {@code s3.object.tagging} tagged with its startOffset, endOffset and
 * recordCount; the offsets after the put objects are what preCommit hands to Kafka.
 */
public class S3SinkTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(S3SinkTask.class);

  /**
   * The factory is a method reference, so each writer made later reads config, writerProvider and
   * partitioner as they are at that moment; these fields are set only in start.
   */
  private final TopicPartitionWriters<S3SinkConnectorConfig> writers =
      new TopicPartitionWriters<>(this::newWriter);
  private S3SinkConnectorConfig config;
  private S3Storage storage;
  private Partitioner<?> partitioner;
  private RecordWriterProvider<S3SinkConnectorConfig> writerProvider;

  public S3SinkTask() {
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  @SuppressWarnings("unchecked")
  public void start(Map<String, String> props) {
    // Every later step reads this config, including the reflective constructors below, which are
    // given it as an argument.
    config = new S3SinkConnectorConfig(props);
    try {
      // The storage class needs a public constructor taking (S3SinkConnectorConfig, String);
      // store.url is passed as the endpoint, and a blank value makes the client use the AWS region
      // instead.
      storage = (S3Storage) config.getClass(StorageCommonConfig.STORAGE_CLASS_CONFIG)
          .getConstructor(S3SinkConnectorConfig.class, String.class)
          .newInstance(config, config.getString("store.url"));
      // The format class needs a public constructor taking S3Storage, so its record writers write
      // through the same store and S3 client as the tag callback.
      writerProvider = ((Format<S3SinkConnectorConfig, ?>) config
          .getClass(S3SinkConnectorConfig.FORMAT_CLASS_CONFIG)
          .getConstructor(S3Storage.class).newInstance(storage)).getRecordWriterProvider();
      // The partitioner needs a public no-argument constructor, because it is configured only
      // afterwards through configure.
      partitioner = (Partitioner<?>) config
          .getClass(S3SinkConnectorConfig.PARTITIONER_CLASS_CONFIG).getConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // A missing constructor or a constructor that throws becomes a ConnectException, so the task
      // fails to start. A class of the wrong type gets past this catch as a ClassCastException.
      throw new ConnectException("Failed to create the storage, format or partitioner", e);
    }
    // The partitioner gets a mutable copy of the parsed config values, not the live map.
    partitioner.configure(new HashMap<>(config.values()));
    log.info("Started S3 sink task writing to bucket {}", config.bucketName());
  }

  @Override
  public void open(Collection<TopicPartition> partitions) {
    writers.open(partitions);
  }

  private TopicPartitionWriter<S3SinkConnectorConfig> newWriter(TopicPartition tp) {
    // The path prefix is topics.dir plus the delimiter, so keys begin, for example, with topics/.
    // The tag callback is passed only when s3.object.tagging is on; otherwise the writer gets
    // null.
    return new TopicPartitionWriter<>(tp, writerProvider, config, partitioner,
        config.topicsDir() + config.directoryDelim(), config.directoryDelim(),
        config.fileDelim(), config.getInt(S3SinkConnectorConfig.FLUSH_SIZE_CONFIG),
        config.getLong(S3SinkConnectorConfig.ROTATE_INTERVAL_MS_CONFIG),
        config.getLong(S3SinkConnectorConfig.ROTATE_SCHEDULE_INTERVAL_MS_CONFIG),
        System::currentTimeMillis, config.objectTagging() ? this::tag : null);
  }

  /**
   * Called with the key of a put object and its offset range. For offsets 0 to 2 the tags are
   * startOffset=0, endOffset=2 and recordCount=3, all as decimal strings. The request sets the
   * object's whole tag set.
   */
  private void tag(String key, long startOffset, long endOffset, int recordCount) {
    storage.s3().setObjectTagging(new SetObjectTaggingRequest(config.bucketName(), key,
        new ObjectTagging(Arrays.asList(new Tag("startOffset", Long.toString(startOffset)),
            new Tag("endOffset", Long.toString(endOffset)),
            new Tag("recordCount", Integer.toString(recordCount))))));
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    // Records are collected first and written only after the whole batch passes the null check. A
    // null value that is not ignored therefore fails the batch before any of its records reach a
    // writer.
    List<SinkRecord> toWrite = new ArrayList<>();
    for (SinkRecord record : records) {
      if (record.value() == null) {
        // Under IGNORE a tombstone is dropped and its offset is never written.
        if (config.nullValueBehavior() == S3SinkConnectorConfig.BehaviorOnNullValues.IGNORE) {
          continue;
        }
        // Any other behaviour stops the task at the first null value, and the message names its
        // topic, partition and offset.
        throw new ConnectException("Null valued record from topic " + record.topic()
            + ", partition " + record.kafkaPartition() + " and offset " + record.kafkaOffset()
            + " was not written; set " + S3SinkConnectorConfig.BEHAVIOR_ON_NULL_VALUES_CONFIG
            + " to ignore such records");
      }
      toWrite.add(record);
    }
    // An empty list is still passed on, so the writers get called on every put even when no
    // records arrive.
    writers.write(toWrite);
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // The offsets Connect passes in are ignored. Only the offsets the writers report, which follow
    // their put objects, are committed.
    return writers.offsetsToCommit();
  }

  /**
   * Drops the open files of the partitions; their records were not committed and come again.
   */
  @Override
  public void close(Collection<TopicPartition> partitions) {
    writers.close(partitions);
  }

  @Override
  public void stop() {
    writers.closeAll();
    // storage stays null when start failed before or during its construction, so stop must not
    // dereference it.
    if (storage != null) {
      storage.close();
    }
  }
}
