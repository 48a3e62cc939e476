/*
 * Defines and parses the Kinesis source's settings. CONFIG is the single ConfigDef: the connector
 * exposes it through config(), and the constructor parses raw properties against it, so defaults,
 * ranges and the allowed positions are enforced before any field is read. Each parsed value is
 * copied into a package-private final field that KinesisSourceTask and the tests read directly.
 * awsCredentialsProvider turns the two AWS keys into a fixed credentials provider.
 */
package io.confluent.connect.kinesis;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.kinesis.model.ShardIteratorType;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.ValidString;

/** The Kinesis source's settings: one shard of one stream into one Kafka topic. */
public class KinesisSourceConnectorConfig extends AbstractConfig {

  public static final String AWS_ACCESS_KEY_ID_CONFIG = "aws.access.key.id";
  public static final String AWS_SECRET_KEY_ID_CONFIG = "aws.secret.key.id";
  public static final String KAFKA_TOPIC_CONFIG = "kafka.topic";
  public static final String KINESIS_STREAM_CONFIG = "kinesis.stream";
  public static final String KINESIS_SHARD_ID_CONFIG = "kinesis.shard.id";
  public static final String KINESIS_REGION_CONFIG = "kinesis.region";
  public static final String KINESIS_ENDPOINT_CONFIG = "kinesis.endpoint";
  public static final String KINESIS_POSITION_CONFIG = "kinesis.position";
  public static final String KINESIS_RECORD_LIMIT_CONFIG = "kinesis.record.limit";
  public static final String KINESIS_EMPTY_RECORDS_BACKOFF_MS_CONFIG =
      "kinesis.empty.records.backoff.ms";

  /**
   * Wrapped by LicenseConfigUtil.addToConfigDef, and the result is the definition every parse
   * uses. Keys defined without a default (the AWS keys, topic, stream and shard) are required, so
   * parsing throws ConfigException when one is missing.
   */
  public static final ConfigDef CONFIG = LicenseConfigUtil.addToConfigDef(new ConfigDef()
      .define(AWS_ACCESS_KEY_ID_CONFIG, Type.STRING, Importance.HIGH, "The AWS access key ID.")
      .define(AWS_SECRET_KEY_ID_CONFIG, Type.PASSWORD, Importance.HIGH, "The AWS secret key.")
      .define(KAFKA_TOPIC_CONFIG, Type.STRING, Importance.HIGH,
          "The Kafka topic the records are written to.")
      .define(KINESIS_STREAM_CONFIG, Type.STRING, Importance.HIGH, "The Kinesis stream to read.")
      .define(KINESIS_SHARD_ID_CONFIG, Type.STRING, Importance.HIGH,
          "The shard of the stream to read, e.g. shardId-000000000000.")
      .define(KINESIS_REGION_CONFIG, Type.STRING, "us-east-1", Importance.MEDIUM,
          "The AWS region of the stream.")
      .define(KINESIS_ENDPOINT_CONFIG, Type.STRING, "", Importance.LOW,
          "The Kinesis endpoint URL, e.g. http://127.0.0.1:4567 for a local Kinesis; empty for "
              + "the region's endpoint.")
      .define(KINESIS_POSITION_CONFIG, Type.STRING, ShardIteratorType.TRIM_HORIZON.toString(),
          ValidString.in(ShardIteratorType.TRIM_HORIZON.toString(),
              ShardIteratorType.LATEST.toString()), Importance.MEDIUM,
          "Where to start in a shard with no stored offset: TRIM_HORIZON (the oldest record) or "
              + "LATEST. With a stored offset the task resumes after its sequence number.")
      .define(KINESIS_RECORD_LIMIT_CONFIG, Type.INT, 500, Range.between(1, 10000),
          Importance.LOW, "The most records one poll reads.")
      .define(KINESIS_EMPTY_RECORDS_BACKOFF_MS_CONFIG, Type.LONG, 5000L, Range.atLeast(0),
          Importance.LOW, "How long to wait after a poll that read nothing or was throttled."));

  /**
   * Each field is set once in the constructor and never changed, and other classes in this package
   * read it without a getter.
   */
  final String awsAccessKeyId;
  final String awsSecretKeyId;
  final String kafkaTopic;
  final String kinesisStreamName;
  final String kinesisShardId;
  final String kinesisRegion;
  final String kinesisEndpoint;
  final ShardIteratorType kinesisPosition;
  final int kinesisRecordLimit;
  final long kinesisEmptyRecordsBackoffMs;

  public KinesisSourceConnectorConfig(Map<?, ?> originals) {
    super(CONFIG, originals);
    awsAccessKeyId = getString(AWS_ACCESS_KEY_ID_CONFIG);
    // A PASSWORD value is masked when the config is printed; value() unwraps it to plain text for
    // the credentials.
    awsSecretKeyId = getPassword(AWS_SECRET_KEY_ID_CONFIG).value();
    kafkaTopic = getString(KAFKA_TOPIC_CONFIG);
    kinesisStreamName = getString(KINESIS_STREAM_CONFIG);
    kinesisShardId = getString(KINESIS_SHARD_ID_CONFIG);
    kinesisRegion = getString(KINESIS_REGION_CONFIG);
    kinesisEndpoint = getString(KINESIS_ENDPOINT_CONFIG);
    // ValidString has already limited the text to TRIM_HORIZON or LATEST, so fromValue always
    // finds a constant. AFTER_SEQUENCE_NUMBER is never configured here; only the task picks it,
    // when an offset is stored.
    kinesisPosition = ShardIteratorType.fromValue(getString(KINESIS_POSITION_CONFIG));
    // Range.between(1, 10000) guarantees a positive limit, so a poll never asks for zero records.
    kinesisRecordLimit = getInt(KINESIS_RECORD_LIMIT_CONFIG);
    kinesisEmptyRecordsBackoffMs = getLong(KINESIS_EMPTY_RECORDS_BACKOFF_MS_CONFIG);
  }

  /**
   * Builds a new static provider from the configured key pair on every call; nothing here
   * refreshes the keys.
   */
  public AWSCredentialsProvider awsCredentialsProvider() {
    return new AWSStaticCredentialsProvider(
        new BasicAWSCredentials(awsAccessKeyId, awsSecretKeyId));
  }
}
