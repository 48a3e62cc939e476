/*
 * Builds and reads the settings shared by the Azure sinks. A concrete sink calls configDef with
 * its own storage class, docs and allowed formats, then passes the result to the constructor with
 * the task properties. The typed accessors below read the parsed values. Values from other configs
 * can be merged in through addToGlobal, and because get is overridden, those values take priority
 * over this config's own values for every key they contain.
 */
package io.confluent.connect.azure.storage;

import io.confluent.connect.azure.storage.format.avro.AvroFormat;
import io.confluent.connect.storage.StorageSinkConnectorConfig;
import io.confluent.connect.storage.common.GenericRecommender;
import io.confluent.connect.storage.common.ParentValueRecommender;
import io.confluent.connect.storage.common.StorageCommonConfig;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.partitioner.DefaultPartitioner;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;

/**
 * Settings of the Azure storage sinks: the storage sink settings (format, flush size, rotation,
 * Avro), the store (storage class, store URL, topics directory, delimiters), the partitioner and
 * the compression of the files, and the licence keys.
 */
public class AzureStorageSinkConnectorConfig extends StorageSinkConnectorConfig {

  public static final String PARTITIONER_CLASS_CONFIG = "partitioner.class";
  private static final String PARTITIONER_CLASS_DOC =
      "The partitioner that names the folder a record is written to.";
  public static final String ROTATE_SCHEDULE_INTERVAL_MS_CONFIG = "rotate.schedule.interval.ms";
  private static final String ROTATE_SCHEDULE_INTERVAL_MS_DOC = "The wall clock time in "
      + "milliseconds after which an open file is committed, measured from its opening; -1 turns "
      + "it off.";
  public static final String COMPRESSION_TYPE_CONFIG = "az.compression.type";
  private static final String COMPRESSION_TYPE_DOC = "Compression of the json files: "
      + Arrays.toString(CompressionType.values()) + ".";
  private static final String TOPICS_DIR_DOC = "Top level directory to store the data ingested "
      + "from Kafka.";
  private static final String DIRECTORY_DELIM_DOC = "Directory delimiter pattern";
  private static final String FILE_DELIM_DOC = "File delimiter pattern";

  /**
   * Holds values copied from other configs by addToGlobal; get consults this map before this
   * config's parsed values, so a key here shadows the same key below.
   */
  private final Map<String, Object> globals = new HashMap<>();

  public AzureStorageSinkConnectorConfig(Class<? extends AzureStorage> storageClass,
      String storageClassDoc, String storeUrlDoc, ConfigDef configDef, Map<String, String> props) {
    super(configDef, props);
  }

  public static ConfigDef configDef(Class<?> storageClass, String storageClassDoc,
      String storeUrlDoc, List<Class<? extends Format>> formats) {
    // Only the format classes the caller passes become recommended values of format.class, so each
    // sink offers just the formats it supports.
    GenericRecommender formatRecommender = new GenericRecommender();
    formatRecommender.addValidValues(new ArrayList<>(formats));
    // The second recommender ties the Avro codec choices to FORMAT_CLASS_CONFIG and AvroFormat, so
    // the codec list is linked to the Avro format being chosen.
    ConfigDef configDef = newConfigDef(formatRecommender,
        new ParentValueRecommender(FORMAT_CLASS_CONFIG, AvroFormat.class, AVRO_SUPPORTED_CODECS));
    final String group = "Storage";
    // Pre-incremented before each define, so the eight settings of the "Storage" group get display
    // orders 1 to 8 in the order they are defined.
    int orderInGroup = 0;
    // The default is the storage class the sink passes in, so each sink has its own default while
    // sharing the key.
    configDef.define(StorageCommonConfig.STORAGE_CLASS_CONFIG, Type.CLASS, storageClass,
        Importance.LOW, storageClassDoc, group, ++orderInGroup, Width.NONE, "Storage Class");
    configDef.define(StorageCommonConfig.TOPICS_DIR_CONFIG, Type.STRING,
        StorageCommonConfig.TOPICS_DIR_DEFAULT, Importance.HIGH, TOPICS_DIR_DOC, group,
        ++orderInGroup, Width.NONE, "Topics directory");
    configDef.define(StorageCommonConfig.STORE_URL_CONFIG, Type.STRING,
        StorageCommonConfig.STORE_URL_DEFAULT, Importance.LOW, storeUrlDoc, group,
        ++orderInGroup, Width.NONE, "Store URL");
    configDef.define(StorageCommonConfig.DIRECTORY_DELIM_CONFIG, Type.STRING,
        StorageCommonConfig.DIRECTORY_DELIM_DEFAULT, Importance.MEDIUM, DIRECTORY_DELIM_DOC, group,
        ++orderInGroup, Width.LONG, "Directory Delimiter");
    configDef.define(StorageCommonConfig.FILE_DELIM_CONFIG, Type.STRING,
        StorageCommonConfig.FILE_DELIM_DEFAULT, Importance.MEDIUM, FILE_DELIM_DOC, group,
        ++orderInGroup, Width.LONG, "File Delimiter");
    configDef.define(PARTITIONER_CLASS_CONFIG, Type.CLASS, DefaultPartitioner.class,
        Importance.HIGH, PARTITIONER_CLASS_DOC, group, ++orderInGroup, Width.LONG,
        "Partitioner Class");
    configDef.define(ROTATE_SCHEDULE_INTERVAL_MS_CONFIG, Type.LONG, -1L, Importance.MEDIUM,
        ROTATE_SCHEDULE_INTERVAL_MS_DOC, group, ++orderInGroup, Width.MEDIUM,
        "Scheduled rotation interval (ms)");
    // ValidString.in takes the enum names NONE and GZIP and compares case-sensitively, so "gzip"
    // fails when the config is built rather than later in compressionType.
    configDef.define(COMPRESSION_TYPE_CONFIG, Type.STRING, CompressionType.NONE.name(),
        ConfigDef.ValidString.in(Arrays.stream(CompressionType.values()).map(Enum::name)
            .toArray(String[]::new)),
        Importance.LOW, COMPRESSION_TYPE_DOC, group, ++orderInGroup, Width.SHORT,
        "Compression type");
    // Adds the licence keys after the storage group, to the same ConfigDef.
    LicenseConfigUtil.addToConfigDef(configDef);
    return configDef;
  }

  /**
   * Makes the values of another config readable through {@link #get(String)} of this one.
   */
  protected void addToGlobal(AbstractConfig config) {
    // putAll overwrites earlier entries, so when several configs are added the last one wins for a
    // shared key.
    globals.putAll(config.values());
  }

  @Override
  public Object get(String key) {
    // Uses containsKey rather than a null check, so a key added with a null value returns null
    // here instead of falling back to this config's value.
    return globals.containsKey(key) ? globals.get(key) : super.get(key);
  }

  /**
   * The connector's name, null when none was set.
   */
  public String name() {
    // Reads the raw property "name", which this ConfigDef does not define, so it comes from the
    // originals.
    return originalsStrings().get("name");
  }

  @SuppressWarnings("unchecked")
  public <S> Class<? extends S> storageClass() {
    // Unchecked: the caller's S is not verified against the configured class, and a mismatch
    // surfaces only when the class is used.
    return (Class<? extends S>) getClass(StorageCommonConfig.STORAGE_CLASS_CONFIG);
  }

  public String storeUrl() {
    return getString(StorageCommonConfig.STORE_URL_CONFIG);
  }

  public String topicsDir() {
    return getString(StorageCommonConfig.TOPICS_DIR_CONFIG);
  }

  public String directoryDelimiter() {
    return getString(StorageCommonConfig.DIRECTORY_DELIM_CONFIG);
  }

  public String fileDelimiter() {
    return getString(StorageCommonConfig.FILE_DELIM_CONFIG);
  }

  public CompressionType compressionType() {
    // Cannot fail on an unknown name, because the validator on COMPRESSION_TYPE_CONFIG has already
    // limited the value to the enum names.
    return CompressionType.valueOf(getString(COMPRESSION_TYPE_CONFIG));
  }
}
