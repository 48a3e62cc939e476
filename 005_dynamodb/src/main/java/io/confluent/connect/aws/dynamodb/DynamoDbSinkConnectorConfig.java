/*
 * Defines the DynamoDB sink's settings, with the license settings added, and builds the objects
 * the task needs from one parsed config. writer() ties them together: it builds a DynamoDB client
 * (credentials plus endpoint or region), a TablePartitioner for the hash and sort key references,
 * the retry limit and the table name format. Every builder call creates a new object, so callers
 * that need one shared client must keep the one they got.
 */
package io.confluent.connect.aws.dynamodb;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;

import io.confluent.connect.aws.dynamodb.config.CredentialsProviderValidator;
import io.confluent.connect.aws.dynamodb.data.TablePartitioner;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * The DynamoDB sink's settings and the objects they describe: the DynamoDB client, the key
 * partitioner and the writer.
 */
public class DynamoDbSinkConnectorConfig extends AbstractConfig {

  public static final String AWS_REGION_CONFIG = "aws.dynamodb.region";
  public static final String AWS_ENDPOINT_CONFIG = "aws.dynamodb.endpoint";
  public static final String AWS_ACCESS_KEY_ID_CONFIG = "aws.access.key.id";
  public static final String AWS_SECRET_ACCESS_KEY_CONFIG = "aws.secret.access.key";
  public static final String CREDENTIALS_PROVIDER_CLASS_CONFIG = "aws.credentials.provider.class";
  public static final String HASH_KEY_CONFIG = "aws.dynamodb.pk.hash";
  public static final String SORT_KEY_CONFIG = "aws.dynamodb.pk.sort";
  public static final String TABLE_NAME_FORMAT_CONFIG = "table.name.format";
  public static final String MAX_RETRY_TIME_CONFIG = "max.retry.time.seconds";

  /** A key reference as TablePartitioner reads it: partition, offset, key[.field..], value[.field..]. */
  static final String KEY_REFERENCE_PATTERN = "^(?<reference>partition|offset|(key|value)(\\.[^.]+)*)$";

  /**
   * The license definitions are added to this ConfigDef so a single parse covers both the sink and
   * the license check done in the connector's start.
   */
  public static final ConfigDef CONFIG = LicenseConfigUtil.addToConfigDef(new ConfigDef()
      .define(AWS_REGION_CONFIG, Type.STRING, "us-east-1", Importance.HIGH,
          "The AWS region of the DynamoDB tables.")
      .define(AWS_ENDPOINT_CONFIG, Type.STRING, "", Importance.LOW,
          "The DynamoDB endpoint URL, e.g. http://127.0.0.1:4567 for a local DynamoDB; empty for "
              + "the region's endpoint.")
      .define(AWS_ACCESS_KEY_ID_CONFIG, Type.PASSWORD, null, Importance.HIGH,
          "The AWS access key ID; with the secret it takes precedence over the provider class.")
      .define(AWS_SECRET_ACCESS_KEY_CONFIG, Type.PASSWORD, null, Importance.HIGH,
          "The AWS secret access key.")
      .define(CREDENTIALS_PROVIDER_CLASS_CONFIG, Type.CLASS,
          DefaultAWSCredentialsProviderChain.class, new CredentialsProviderValidator(),
          Importance.LOW, "The AWSCredentialsProvider used when no access keys are set.")
      .define(HASH_KEY_CONFIG, Type.STRING, "partition", Importance.MEDIUM,
          "The record part that gives the table's hash key: partition, offset, key[.field..] or "
              + "value[.field..]. The attribute is named after its last part.")
      .define(SORT_KEY_CONFIG, Type.STRING, "offset", Importance.MEDIUM,
          "The record part that gives the table's sort key, as for the hash key; empty for none.")
      .define(TABLE_NAME_FORMAT_CONFIG, Type.STRING, "${topic}", Importance.MEDIUM,
          "The table a record is written to; ${topic} stands for the record's topic. A missing "
              + "table is created.")
      .define(MAX_RETRY_TIME_CONFIG, Type.LONG, 60L, Range.atLeast(0), Importance.LOW,
          "How long, in seconds, a write is retried on throttling and transient errors."));

  /**
   * Throws ConfigException when a value fails its type or validator, which is why the connector
   * parses before any license work.
   */
  public DynamoDbSinkConnectorConfig(Map<?, ?> originals) {
    super(CONFIG, originals);
  }

  public AWSCredentialsProvider credentialsProvider() {
    Password accessKey = getPassword(AWS_ACCESS_KEY_ID_CONFIG);
    Password secretKey = getPassword(AWS_SECRET_ACCESS_KEY_CONFIG);
    // Static keys are used only when both are set; with just one of them the provider class is
    // used instead.
    if (accessKey != null && secretKey != null) {
      return new AWSStaticCredentialsProvider(
          new BasicAWSCredentials(accessKey.value(), secretKey.value()));
    }
    try {
      // The class is created through its public no-argument constructor, so a new provider
      // instance is made on every call.
      return (AWSCredentialsProvider) getClass(CREDENTIALS_PROVIDER_CLASS_CONFIG)
          .getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      // Reflection failures, such as a missing constructor, become a ConnectException naming the
      // setting.
      throw new ConnectException("Invalid class for: " + CREDENTIALS_PROVIDER_CLASS_CONFIG, e);
    }
  }

  public AmazonDynamoDB dynamoDbClient() {
    AmazonDynamoDBClientBuilder builder = AmazonDynamoDBClientBuilder.standard()
        .withCredentials(credentialsProvider());
    String endpoint = getString(AWS_ENDPOINT_CONFIG);
    // A non-empty endpoint goes with the region as its signing region; otherwise the region alone
    // picks the endpoint.
    if (Strings.isNotEmpty(endpoint)) {
      builder.withEndpointConfiguration(
          new EndpointConfiguration(endpoint, getString(AWS_REGION_CONFIG)));
    } else {
      builder.withRegion(getString(AWS_REGION_CONFIG));
    }
    // Builds a new client on every call, with new credentials from credentialsProvider().
    return builder.build();
  }

  public TablePartitioner tablePartitioner() {
    // Passes the raw hash and sort references together with the pattern they are read by.
    return new TablePartitioner(getString(HASH_KEY_CONFIG), getString(SORT_KEY_CONFIG),
        KEY_REFERENCE_PATTERN);
  }

  public DynamoDbWriter writer() {
    // Each call builds its own client and partitioner, so two writers never share a client.
    return new DynamoDbWriter(dynamoDbClient(), tablePartitioner(),
        getLong(MAX_RETRY_TIME_CONFIG), getString(TABLE_NAME_FORMAT_CONFIG));
  }
}
