/*
 * Defines and reads the S3 sink's settings. config builds one ConfigDef from the shared storage
 * sink settings, with Parquet as the only recommended format, and adds the "S3" group. The
 * constructor parses the properties against it, so a missing bucket or a value that fails a
 * validator stops construction with a ConfigException. The accessors return the parsed values, and
 * the null-value setting is turned back into BehaviorOnNullValues by name.
 */
package io.confluent.connect.s3;

import io.confluent.connect.s3.format.parquet.ParquetFormat;
import io.confluent.connect.s3.storage.S3Storage;
import io.confluent.connect.storage.StorageSinkConnectorConfig;
import io.confluent.connect.storage.common.GenericRecommender;
import io.confluent.connect.storage.common.StorageCommonConfig;
import io.confluent.connect.storage.partitioner.DefaultPartitioner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.types.Password;

/**
 * Settings of the S3 sink: the storage sink settings (format, flush size, rotation, Avro), the
 * bucket and its client (region, credentials, endpoint in {@code store.url}), the store layout
 * (topics directory, delimiters), the partitioner, object tagging and what to do with records
 * whose value is null.
 */
public class S3SinkConnectorConfig extends StorageSinkConnectorConfig {

  /**
   * This setting is required, since it is defined with NO_DEFAULT_VALUE.
   */
  public static final String S3_BUCKET_CONFIG = "s3.bucket.name";
  public static final String REGION_CONFIG = "s3.region";
  /**
   * Used when s3.region is not set.
   */
  public static final String REGION_DEFAULT = "us-west-2";
  public static final String AWS_ACCESS_KEY_ID_CONFIG = "aws.access.key.id";
  public static final String AWS_SECRET_ACCESS_KEY_CONFIG = "aws.secret.access.key";
  public static final String S3_RETRY_BACKOFF_CONFIG = "s3.retry.backoff.ms";
  public static final String S3_OBJECT_TAGGING_CONFIG = "s3.object.tagging";
  public static final String BEHAVIOR_ON_NULL_VALUES_CONFIG = "behavior.on.null.values";
  public static final String PARTITIONER_CLASS_CONFIG = "partitioner.class";
  public static final String ROTATE_SCHEDULE_INTERVAL_MS_CONFIG = "rotate.schedule.interval.ms";
  public static final String TIMEZONE_CONFIG = "timezone";

  /**
   * What the sink does with a record whose value is null.
   */
  public enum BehaviorOnNullValues {
    /**
     * The enum names double as the allowed strings of behavior.on.null.values and are matched
     * case-sensitively, so "ignore" fails validation.
     */
    IGNORE,
    FAIL
  }

  public S3SinkConnectorConfig(Map<String, String> props) {
    // Builds a fresh ConfigDef for each instance, then parses and validates props against it.
    super(config(), props);
  }

  public static ConfigDef config() {
    GenericRecommender formatRecommender = new GenericRecommender();
    // ParquetFormat is the only format.class value this recommender offers.
    formatRecommender.addValidValues(Collections.singletonList(ParquetFormat.class));
    // The second recommender gets no values added, unlike the Azure config, which ties the Avro
    // codecs to AvroFormat.
    ConfigDef configDef = newConfigDef(formatRecommender, new GenericRecommender());
    final String group = "S3";
    // Pre-incremented before each define, so the fifteen settings get display orders 1 to 15 in
    // the order they are defined.
    int orderInGroup = 0;
    configDef.define(S3_BUCKET_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
        "The S3 bucket the files are written to.", group, ++orderInGroup, Width.LONG,
        "S3 Bucket");
    configDef.define(REGION_CONFIG, Type.STRING, REGION_DEFAULT, Importance.MEDIUM,
        "The AWS region of the bucket.", group, ++orderInGroup, Width.LONG, "AWS region");
    configDef.define(AWS_ACCESS_KEY_ID_CONFIG, Type.STRING, "", Importance.HIGH,
        "The AWS access key ID.", group, ++orderInGroup, Width.LONG, "AWS Access Key ID");
    // Both credentials default to empty. The secret is a PASSWORD, so it is parsed into a Password
    // whose toString hides the value.
    configDef.define(AWS_SECRET_ACCESS_KEY_CONFIG, Type.PASSWORD, "", Importance.HIGH,
        "The AWS secret access key.", group, ++orderInGroup, Width.LONG,
        "AWS Secret Access Key");
    // Range.atLeast(0L) rejects a negative backoff such as -1 at parse time; the default is 200
    // ms.
    configDef.define(S3_RETRY_BACKOFF_CONFIG, Type.LONG, 200L, ConfigDef.Range.atLeast(0L),
        Importance.LOW, "How long to wait in milliseconds before the first retry of a failed "
            + "request.", group, ++orderInGroup, Width.SHORT, "Retry Backoff (ms)");
    configDef.define(S3_OBJECT_TAGGING_CONFIG, Type.BOOLEAN, false, Importance.LOW,
        "Whether each file is tagged with its startOffset, endOffset and recordCount.", group,
        ++orderInGroup, Width.SHORT, "Object Tagging");
    // Defaults to FAIL, and the validator limits the value to IGNORE or FAIL, so nullValueBehavior
    // never meets an unknown name.
    configDef.define(BEHAVIOR_ON_NULL_VALUES_CONFIG, Type.STRING,
        BehaviorOnNullValues.FAIL.name(), ConfigDef.ValidString.in(Arrays.stream(
            BehaviorOnNullValues.values()).map(Enum::name).toArray(String[]::new)),
        Importance.LOW, "How to handle records with a null value: skip them (IGNORE) or stop "
            + "(FAIL).", group, ++orderInGroup, Width.SHORT, "Behavior for null-valued records");
    configDef.define(StorageCommonConfig.STORAGE_CLASS_CONFIG, Type.CLASS, S3Storage.class,
        Importance.LOW, "The storage layer.", group, ++orderInGroup, Width.NONE,
        "Storage Class");
    // A null default is allowed for this STRING setting, so the parsed value is null when no
    // endpoint is given.
    configDef.define(StorageCommonConfig.STORE_URL_CONFIG, Type.STRING, null, Importance.LOW,
        "The S3 endpoint, for an S3-compatible server; empty for AWS.", group, ++orderInGroup,
        Width.LONG, "Store URL");
    configDef.define(StorageCommonConfig.TOPICS_DIR_CONFIG, Type.STRING,
        StorageCommonConfig.TOPICS_DIR_DEFAULT, Importance.HIGH,
        "Top level directory of the files.", group, ++orderInGroup, Width.NONE,
        "Topics directory");
    configDef.define(StorageCommonConfig.DIRECTORY_DELIM_CONFIG, Type.STRING,
        StorageCommonConfig.DIRECTORY_DELIM_DEFAULT, Importance.MEDIUM,
        "Directory delimiter pattern", group, ++orderInGroup, Width.LONG, "Directory Delimiter");
    configDef.define(StorageCommonConfig.FILE_DELIM_CONFIG, Type.STRING,
        StorageCommonConfig.FILE_DELIM_DEFAULT, Importance.MEDIUM, "File delimiter pattern", group,
        ++orderInGroup, Width.LONG, "File Delimiter");
    configDef.define(PARTITIONER_CLASS_CONFIG, Type.CLASS, DefaultPartitioner.class,
        Importance.HIGH, "The partitioner that names the folder a record is written to.", group,
        ++orderInGroup, Width.LONG, "Partitioner Class");
    // Defaults to -1, the value the doc names as off.
    configDef.define(ROTATE_SCHEDULE_INTERVAL_MS_CONFIG, Type.LONG, -1L, Importance.MEDIUM,
        "The wall clock time in milliseconds after which an open file is committed, measured "
            + "from its opening; -1 turns it off.", group, ++orderInGroup, Width.MEDIUM,
        "Scheduled rotation interval (ms)");
    configDef.define(TIMEZONE_CONFIG, Type.STRING, "", Importance.LOW,
        "The timezone of time based rotation.", group, ++orderInGroup, Width.LONG, "Timezone");
    return configDef;
  }

  public String bucketName() {
    return getString(S3_BUCKET_CONFIG);
  }

  public String awsAccessKeyId() {
    return getString(AWS_ACCESS_KEY_ID_CONFIG);
  }

  public Password awsSecretKeyId() {
    // Returns the Password wrapper rather than the string, so callers use value() to get the
    // secret.
    return getPassword(AWS_SECRET_ACCESS_KEY_CONFIG);
  }

  public String region() {
    return getString(REGION_CONFIG);
  }

  public String topicsDir() {
    return getString(StorageCommonConfig.TOPICS_DIR_CONFIG);
  }

  public String directoryDelim() {
    return getString(StorageCommonConfig.DIRECTORY_DELIM_CONFIG);
  }

  public String fileDelim() {
    return getString(StorageCommonConfig.FILE_DELIM_CONFIG);
  }

  public boolean objectTagging() {
    return getBoolean(S3_OBJECT_TAGGING_CONFIG);
  }

  public BehaviorOnNullValues nullValueBehavior() {
    // Cannot throw for an unknown name, because the validator has already limited the value to the
    // enum names.
    return BehaviorOnNullValues.valueOf(getString(BEHAVIOR_ON_NULL_VALUES_CONFIG));
  }
}
