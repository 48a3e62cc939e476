/*
 * Runs one sink task against an Azure store. start builds the config, then the storage, then the
 * format that needs that storage, then the partitioner, creating each only if the constructor did
 * not supply it. It finally takes the record writer provider from the format. The
 * TopicPartitionWriters collection creates a writer per partition through newWriter, which reads
 * config, partitioner, time and writerProvider, so start must come before open. put, preCommit and
 * close pass straight to that collection, and stop closes the writers before the storage.
 */
package io.confluent.connect.azure.storage;

import io.confluent.common.utils.Time;
import io.confluent.connect.storage.TopicPartitionWriter;
import io.confluent.connect.storage.TopicPartitionWriters;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.partitioner.Partitioner;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.apache.kafka.connect.sink.SinkTaskContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the records of each topic partition into files of the Azure store of
 * {@code storage.class}, {@code <topics.dir>/<partitioned path>/<topic>+<n>+<first offset><ext>},
 * in the format of {@code format.class}. A file is committed at {@code flush.size} records or at
 * its rotation time; the offsets after the committed files are what preCommit hands to Kafka.
 *
 * @param <C> the sink's config type
 */
public abstract class AzureStorageSinkTask<C extends AzureStorageSinkConnectorConfig>
    extends SinkTask {

  private static final Logger log = LoggerFactory.getLogger(AzureStorageSinkTask.class);

  /**
   * Holds a reference to newWriter, which dereferences config and writerProvider, so no writer may
   * be created before start has set them.
   */
  private final TopicPartitionWriters<AzureStorageSinkConnectorConfig> writers =
      new TopicPartitionWriters<>(this::newWriter);
  protected C config;
  protected AzureStorage storage;
  protected Partitioner<?> partitioner;
  protected Format<AzureStorageSinkConnectorConfig, String> format;
  protected Time time;
  private RecordWriterProvider<AzureStorageSinkConnectorConfig> writerProvider;

  protected AzureStorageSinkTask() {
  }

  /**
   * A task with its parts given; {@link #start} then builds only its config.
   */
  protected AzureStorageSinkTask(C config, SinkTaskContext context, AzureStorage storage,
      Partitioner<?> partitioner, Format<AzureStorageSinkConnectorConfig, String> format,
      Time time) {
    this.config = config;
    // Sets SinkTask's own context field, which initialize would otherwise set.
    this.context = context;
    this.storage = storage;
    this.partitioner = partitioner;
    this.format = format;
    this.time = time;
  }

  protected abstract C createConfig(Map<String, String> props);

  @Override
  @SuppressWarnings("unchecked")
  public void start(Map<String, String> props) {
    // Always rebuilt from the properties, so a config given to the constructor is replaced here,
    // while the other injected parts are kept.
    config = createConfig(props);
    try {
      // The storage comes first because the format's constructor below takes it, and the Azure
      // formats read their settings from its conf().
      if (storage == null) {
        storage = newStorage();
      }
      if (format == null) {
        // The format class needs a public constructor taking AzureStorage; otherwise
        // getConstructor throws NoSuchMethodException, which becomes the ConnectException below.
        format = (Format<AzureStorageSinkConnectorConfig, String>) config
            .getClass(AzureStorageSinkConnectorConfig.FORMAT_CLASS_CONFIG)
            .getConstructor(AzureStorage.class).newInstance(storage);
      }
      if (partitioner == null) {
        partitioner = (Partitioner<?>) config
            .getClass(AzureStorageSinkConnectorConfig.PARTITIONER_CLASS_CONFIG)
            .getConstructor().newInstance();
        // The partitioner is configured with a separate HashMap copy of the parsed values, so
        // changes it makes to that map do not reach the config.
        partitioner.configure(new HashMap<>(config.values()));
      }
    } catch (ReflectiveOperationException e) {
      throw new ConnectException("Failed to create the storage, format or partitioner", e);
    }
    if (time == null) {
      time = Time.SYSTEM;
    }
    // Taken once and shared by every partition writer that newWriter creates.
    writerProvider = format.getRecordWriterProvider();
    log.info("Started the storage sink task of {}", config.name());
  }

  private AzureStorage newStorage() throws ReflectiveOperationException {
    // Picks the first public constructor with two parameters whose first type accepts this config
    // and whose second is String, and calls it with the config and store.url; a constructor taking
    // (AzureStorageSinkConnectorConfig, String) matches any subclass config.
    Class<?> storageClass = config.storageClass();
    for (Constructor<?> constructor : storageClass.getConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      if (types.length == 2 && types[0].isInstance(config) && types[1] == String.class) {
        return (AzureStorage) constructor.newInstance(config, config.storeUrl());
      }
    }
    throw new ConnectException("No constructor (config, url) in " + storageClass.getName());
  }

  @Override
  public void open(Collection<TopicPartition> partitions) {
    writers.open(partitions);
  }

  private TopicPartitionWriter<AzureStorageSinkConnectorConfig> newWriter(TopicPartition tp) {
    // The prefix ends with the directory delimiter: with topics.dir "json" and delimiter "/" it is
    // "json/", and the writer adds the partitioned path after it. Flush size and both rotation
    // intervals come from the config, and the clock is read through time.
    return new TopicPartitionWriter<>(tp, writerProvider, config, partitioner,
        config.topicsDir() + config.directoryDelimiter(), config.directoryDelimiter(),
        config.fileDelimiter(), config.getInt(AzureStorageSinkConnectorConfig.FLUSH_SIZE_CONFIG),
        config.getLong(AzureStorageSinkConnectorConfig.ROTATE_INTERVAL_MS_CONFIG),
        config.getLong(AzureStorageSinkConnectorConfig.ROTATE_SCHEDULE_INTERVAL_MS_CONFIG),
        time::milliseconds, null);
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    writers.write(records);
  }

  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // currentOffsets is not consulted. Kafka commits the returned offsets, which lie after the
    // files already committed, so records still in an open file are consumed again after a
    // restart.
    return writers.offsetsToCommit();
  }

  @Override
  public void close(Collection<TopicPartition> partitions) {
    writers.close(partitions);
  }

  @Override
  public void stop() {
    // The writers are closed first, while the storage they write to is still open; storage is null
    // if start failed before creating it.
    writers.closeAll();
    if (storage != null) {
      storage.close();
    }
  }
}
