/*
 * Defines, parses and reads the settings of a Kafka Connect sink that invokes an AWS Lambda
 * function. config() builds the ConfigDef: Lambda, credential, proxy and endpoint keys,
 * "reporter."-prefixed reporter keys and license keys. The constructor validates user settings
 * against it and also builds a separate ReporterConfig from the reporter-prefixed originals. The
 * accessors turn parsed values into working objects: static keys or an instantiated credentials
 * provider, a Lambda client with endpoint or region, proxy and user agent, a record converter, and
 * batch limits chosen by invocation mode.
 */
package io.confluent.connect.aws.lambda;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;

import io.confluent.connect.aws.lambda.converters.EscapedJsonKeyValueConverter;
import io.confluent.connect.aws.lambda.converters.JsonKeyValueConverter;
import io.confluent.connect.aws.lambda.converters.RecordConverter;
import io.confluent.connect.reporter.ReporterConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.Configurable;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AwsLambdaSinkConfig extends AbstractConfig {

  private static Logger log = LoggerFactory.getLogger(AwsLambdaSinkConfig.class);

  /**
   * The first %s is filled with the internal aws.lambda.user.agent value and the second with the
   * connector's version, so the default yields "APN/1.0 ConfluentPlatform/1.0
   * KafkaLambdaConnector/" followed by that version.
   */
  private static final String USER_AGENT_FORMAT = "APN/1.0 %s/1.0 KafkaLambdaConnector/%s";

  public static final String CREDENTIALS_PROVIDER_CLASS_CONFIG = "aws.credentials.provider.class";
  public static final Class<? extends AWSCredentialsProvider>
      CREDENTIALS_PROVIDER_CLASS_DEFAULT = DefaultAWSCredentialsProviderChain.class;
  /**
   * Keeps everything up to and including the last dot of the class key, giving
   * "aws.credentials.provider."; credentialsProvider hands the keys under this prefix to a
   * Configurable provider.
   */
  public static final String CREDENTIALS_PROVIDER_CONFIG_PREFIX =
      CREDENTIALS_PROVIDER_CLASS_CONFIG.substring(
          0,
          CREDENTIALS_PROVIDER_CLASS_CONFIG.lastIndexOf('.') + 1
      );

  public static final String AWS_LAMBDA_FUNCTION_NAME_CONFIG = "aws.lambda.function.name";
  /**
   * NO_DEFAULT_VALUE makes the key required, so parsing throws ConfigException when it is absent;
   * the region key below works the same way.
   */
  public static final Object AWS_LAMBDA_FUNCTION_NAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String AWS_LAMBDA_REGION_CONFIG = "aws.lambda.region";
  public static final String AWS_LAMBDA_REGION_DOC = "The AWS region where the lambda is defined.";
  public static final String AWS_LAMBDA_REGION_DISPLAY_NAME = "AWS Region";
  public static final Object AWS_LAMBDA_REGION_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String AWS_ACCESS_KEY_ID_CONFIG = "aws.access.key.id";
  public static final String AWS_ACCESS_KEY_ID_DOC = "The Access Key ID for AWS.";
  public static final String AWS_ACCESS_KEY_ID_DISPLAY_NAME = "AWS Access Key ID";
  /**
   * A Password wrapping null, not an empty string, lets credentialsProvider detect an unset key by
   * a null value() and fall back to the provider class.
   */
  public static final Password AWS_ACCESS_KEY_ID_DEFAULT = new Password(null);

  public static final String AWS_SECRET_ACCESS_KEY_CONFIG = "aws.secret.access.key";
  public static final String AWS_SECRET_ACCESS_KEY_DOC = "The Access Key for AWS.";
  public static final String AWS_SECRET_ACCESS_KEY_DISPLAY_NAME = "AWS Access Key";
  public static final Password AWS_SECRET_ACCESS_KEY_DEFAULT = new Password(null);

  public static final String AWS_LAMBDA_INVOCATION_TYPE_CONFIG = "aws.lambda.invocation.type";
  public static final String AWS_LAMBDA_INVOCATION_TYPE_DEFAULT = "sync";

  public static final String AWS_LAMBDA_BATCH_SIZE_CONFIG = "aws.lambda.batch.size";
  public static final String AWS_LAMBDA_BATCH_SIZE_DEFAULT = "20";

  public static final String RECORD_CONVERTER_CLASS_CONFIG = "record.converter.class";
  public static final String RECORD_CONVERTER_CLASS_DEFAULT = JsonKeyValueConverter.class.getName();

  public static final String BEHAVIOR_ON_ERROR_CONFIG = "behavior.on.error";
  public static final String BEHAVIOR_ON_ERROR_DEFAULT = "fail";

  public static final String AWS_LAMBDA_PROXY_URL_CONFIG = "aws.lambda.proxy.url";
  /**
   * An empty URL means no proxy; awsLambdaClient applies proxy settings only when this is
   * non-empty.
   */
  public static final String AWS_LAMBDA_PROXY_URL_DEFAULT = "";

  public static final String AWS_LAMBDA_PROXY_USER_CONFIG = "aws.lambda.proxy.user";
  public static final String AWS_LAMBDA_PROXY_USER_DEFAULT = "";
  public static final String AWS_LAMBDA_PROXY_PASS_CONFIG = "aws.lambda.proxy.password";
  public static final Password AWS_LAMBDA_PROXY_PASS_DEFAULT = new Password("");

  public static final String AWS_LAMBDA_ENDPOINT_CONFIG = "aws.lambda.endpoint";
  /**
   * Empty means use the region's standard endpoint; awsLambdaClient tests isEmpty before
   * overriding.
   */
  public static final String AWS_LAMBDA_ENDPOINT_DEFAULT = "";

  public static final String AWS_LAMBDA_USER_AGENT_CONFIG = "aws.lambda.user.agent";
  public static final String AWS_LAMBDA_USER_AGENT_DEFAULT = "ConfluentPlatform";

  /**
   * 1048576 bytes is 2^20. The async cap is 262144 - 1 = 262143 bytes and the sync cap is 6291456
   * - 1 = 6291455 bytes; maxBatchPayloadSize picks one of them.
   */
  private static final int MEGABYTE_SIZE = 1048576;
  private static final int MAX_BATCH_SIZE_BYTES_ASYNC = (MEGABYTE_SIZE / 4) - 1;
  private static final int MAX_BATCH_SIZE_BYTES_SYNC = (6 * MEGABYTE_SIZE) - 1;

  public static final String REPORTER_PREFIX = "reporter.";

  /**
   * Built once in the constructor and returned as is by reporterConfig().
   */
  private final ReporterConfig reporterConfig;

  public AwsLambdaSinkConfig(Map<?, ?> originals) {
    // Parsing against config() throws ConfigException on a missing or invalid value before the
    // reporter config is built. The reporter gets the raw "name" entry, which is null if absent,
    // and the reporter settings with the prefix stripped and the string formats filled in.
    super(config(), originals);
    reporterConfig = new ReporterConfig(
        (String) originals.get("name"),
        null,
        null,
        addDefaultReporterConfig(originalsWithPrefix(REPORTER_PREFIX))
    );
  }

  /**
   * Builds a fresh definition on each call. orderInLambdaGroup is pre-incremented for every key
   * and threaded through the helper methods, so display order stays consecutive across groups.
   */
  public static ConfigDef config() {
    // Region names come from the SDK's region metadata for the "lambda" service; they feed both
    // the validator and the recommender.
    final List<Region> validRegions = RegionUtils.getRegionsForService(
        "lambda"
    );
    final String lambdaGroup = "AWS Lambda";
    int orderInLambdaGroup = 0;

    final ConfigDef result = new ConfigDef().define(
        AWS_LAMBDA_FUNCTION_NAME_CONFIG,
        Type.STRING,
        AWS_LAMBDA_FUNCTION_NAME_DEFAULT,
        new ConfigDef.NonEmptyString(),
        Importance.HIGH,
        "The AWS Lambda function to invoke.",
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        "AWS Lambda Function Name"
    ).define(
        AWS_LAMBDA_REGION_CONFIG,
        Type.STRING,
        AWS_LAMBDA_REGION_DEFAULT,
        Validators.oneStringOf(
            validRegions.stream().map(Region::getName).collect(Collectors.toList()),
            false
        ),
        Importance.MEDIUM,
        AWS_LAMBDA_REGION_DOC,
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        AWS_LAMBDA_REGION_DISPLAY_NAME,
        Recommenders.anyOf(validRegions, Region::getName)
    ).define(
        AWS_ACCESS_KEY_ID_CONFIG,
        Type.PASSWORD,
        AWS_ACCESS_KEY_ID_DEFAULT,
        Importance.MEDIUM,
        AWS_ACCESS_KEY_ID_DOC,
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        AWS_ACCESS_KEY_ID_DISPLAY_NAME
    ).define(
        AWS_SECRET_ACCESS_KEY_CONFIG,
        Type.PASSWORD,
        AWS_SECRET_ACCESS_KEY_DEFAULT,
        Importance.MEDIUM,
        AWS_SECRET_ACCESS_KEY_DOC,
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        AWS_SECRET_ACCESS_KEY_DISPLAY_NAME
    ).define(
        AWS_LAMBDA_INVOCATION_TYPE_CONFIG,
        Type.STRING,
        AWS_LAMBDA_INVOCATION_TYPE_DEFAULT,
        ConfigDef.ValidString.in("sync", "async"),
        Importance.HIGH,
        "The mode in which the AWS Lambda function will be invoked. "
        + "Supported modes are:"
        + "\n"
        + "``sync``\n"
        + "    In this mode, records are processed sequentially. "
        + "The result or error from AWS Lambda function can optionally be saved to an |ak| topic, "
        + "follow the ``Response Handling`` section.\n"
        + "``async``\n"
        + "    In this mode, records may not be processed sequentially. "
        + "The connector does not save the result or error from the AWS Lambda function execution. "
        + "You can configure a dead letter queue in |aws-short| to record function errors. ",
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        "AWS Lambda Invocation Type"
    ).define(
        AWS_LAMBDA_BATCH_SIZE_CONFIG,
        Type.INT,
        AWS_LAMBDA_BATCH_SIZE_DEFAULT,
        Range.atLeast(1),
        Importance.HIGH,
        "The maximum number of |ak| records to combine in a single AWS Lambda function invocation. "
        + "You should set this as high as possible, without exceeding AWS Lambda "
        + "`invocation payload limits <https://docs.aws.amazon.com/lambda/latest/dg/limits.html>`_. "
        + "To disable batching of records, set this value to ``1``.",
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        "Batch Size"
    ).define(
        RECORD_CONVERTER_CLASS_CONFIG,
        Type.CLASS,
        RECORD_CONVERTER_CLASS_DEFAULT,
        Importance.LOW,
        "Record converter class to convert |ak| SinkRecords to AWS Lambda Payload. "
        + "Connector provides following inbuilt record converter classes "
        + "- ``" + JsonKeyValueConverter.class.getName() + "``, "
        + "``" + EscapedJsonKeyValueConverter.class.getName() + "``. "
        + "By default connector uses ``JsonKeyValueConverter`` class.",
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        "AWS Lambda Payload Converter"
    ).define(
        BEHAVIOR_ON_ERROR_CONFIG,
        Type.STRING,
        BEHAVIOR_ON_ERROR_DEFAULT,
        ConfigDef.ValidString.in("fail", "ignore", "log"),
        Importance.MEDIUM,
        "Error handling behavior setting for AWS Lambda "
        + "function invocations. "
        + "Must be one of the following:\n"
        + "``fail``\n"
        + "    Stops the connector in case of an error."
        + "\n"
        + "``ignore``\n"
        + "    Continues to process next set of records.\n"
        + "``log``\n"
        + "    Logs the error message in an |ak| topic, and continues processing. "
        + "See ``${connector}-error "
        + "``.",
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        "Behavior On Errors"
    );

    // Continues the same group and counter after the chained definitions.
    result.define(
        AWS_LAMBDA_ENDPOINT_CONFIG,
        Type.STRING,
        AWS_LAMBDA_ENDPOINT_DEFAULT,
        Importance.LOW,
        "The AWS Lambda endpoint URL, e.g. http://127.0.0.1:9001 for a local Lambda service; empty "
        + "for the region's endpoint.",
        lambdaGroup,
        ++orderInLambdaGroup,
        Width.LONG,
        "AWS Lambda Endpoint"
    );

    // Defined as internal, so it takes no group, order or documentation; its value only feeds
    // awsLambdaUserAgentString.
    result.defineInternal(
        AWS_LAMBDA_USER_AGENT_CONFIG,
        Type.STRING,
        AWS_LAMBDA_USER_AGENT_DEFAULT,
        Importance.LOW
    );

    // The helper returns the incremented counter, so the proxy keys continue numbering after the
    // credentials key instead of restarting.
    orderInLambdaGroup = defineCredentialsProviderConfig(lambdaGroup, orderInLambdaGroup, result);
    defineProxyConfigs(orderInLambdaGroup, result);

    // Define Reporter Configurations with prefix - 'reporter.'
    ConfigKeys reporterConfig = ReporterConfig.config();
    // Set Defaults for reporter configuration
    reporterConfig.get("result.topic.key.format").defaultValue("string");
    // These ConfigDef defaults mirror addDefaultReporterConfig, which applies the same "string"
    // defaults to the map the constructor passes to ReporterConfig.
    reporterConfig.get("result.topic.value.format").defaultValue("string");
    reporterConfig.get("error.topic.key.format").defaultValue("string");
    reporterConfig.get("error.topic.value.format").defaultValue("string");
    // Add reporter configurations
    reporterConfig.prefixKeyNames(AwsLambdaSinkConfig.REPORTER_PREFIX).addKeysTo(result, null);

    // Adds the license keys to the same definition and returns it.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  /**
   * Defines the credentials provider class key, guarded by CredentialsProviderValidator, and
   * returns orderInGroup after one increment.
   */
  private static int defineCredentialsProviderConfig(
      String group,
      int orderInGroup,
      ConfigDef result
  ) {
    result.define(
        CREDENTIALS_PROVIDER_CLASS_CONFIG,
        Type.CLASS,
        CREDENTIALS_PROVIDER_CLASS_DEFAULT,
        new CredentialsProviderValidator(),
        Importance.LOW,
        "Credentials provider or provider chain to use for authentication to AWS. By default, "
        + "the connector uses ``"
        + DefaultAWSCredentialsProviderChain.class.getSimpleName()
        + "``.",
        group,
        ++orderInGroup,
        Width.LONG,
        "AWS Credentials Provider"
    );
    return orderInGroup;
  }

  /**
   * Places the three proxy keys in their own group, numbered from orderInGroup+1 to
   * orderInGroup+3, and returns the last number used.
   */
  private static int defineProxyConfigs(int orderInGroup, ConfigDef result) {
    String proxyConfigGroup = "Proxy Configuration";
    result.define(
        AWS_LAMBDA_PROXY_URL_CONFIG,
        Type.STRING,
        AWS_LAMBDA_PROXY_URL_DEFAULT,
        Importance.LOW,
        "HTTPS Proxy Server URL. This property is meant to be used only if you "
        + "need to access SQS through an HTTPS proxy.",
        proxyConfigGroup,
        ++orderInGroup,
        Width.LONG,
        "AWS Lambda Proxy Url"
    ).define(
        AWS_LAMBDA_PROXY_USER_CONFIG,
        Type.STRING,
        AWS_LAMBDA_PROXY_USER_DEFAULT,
        Importance.LOW,
        "HTTPS Proxy User. This property is meant to be used only if you need to "
        + "access SQS through a proxy. Using ``aws.lambda.proxy.user`` instead of embedding "
        + "the username and password in ``aws.lambda.proxy.url`` allows the password to be hidden"
        + " in the logs.",
        proxyConfigGroup,
        ++orderInGroup,
        Width.LONG,
        "AWS Lambda Proxy User"
    ).define(
        AWS_LAMBDA_PROXY_PASS_CONFIG,
        Type.PASSWORD,
        AWS_LAMBDA_PROXY_PASS_DEFAULT,
        Importance.LOW,
        "HTTPS Proxy Password. This property is meant to be used only if you need to access SQS "
        + "through a proxy. Using ``aws.lambda.proxy.password`` instead of embedding the username "
        + "and password in ``aws.lambda.proxy.url`` allows the password to be hidden in the logs.",
        proxyConfigGroup,
        ++orderInGroup,
        Width.LONG,
        "AWS Lambda Proxy Password"
    );

    return orderInGroup;
  }

  @SuppressWarnings("unchecked")
  public AWSCredentialsProvider credentialsProvider() {
    Password accessKey = accessKey();
    Password secretKey = secretKey();
    if (accessKey.value() != null && secretKey.value() != null) {
      AWSCredentials awsCredentials = new BasicAWSCredentials(accessKey.value(), secretKey.value());
      return new AWSStaticCredentialsProvider(awsCredentials);
    } else {
      try {
        AWSCredentialsProvider provider =
            (AWSCredentialsProvider) getClass(CREDENTIALS_PROVIDER_CLASS_CONFIG).newInstance();

        if (provider instanceof Configurable) {
          // Strips the prefix, so a setting "aws.credentials.provider.foo=bar" reaches configure()
          // as "foo=bar".
          Map<String,Object> configs = originalsWithPrefix(CREDENTIALS_PROVIDER_CONFIG_PREFIX);
          // The substring after the prefix is "class", the stripped form of the class key itself,
          // which is removed so the provider sees only its own settings.
          configs.remove(CREDENTIALS_PROVIDER_CLASS_CONFIG.substring(
              CREDENTIALS_PROVIDER_CONFIG_PREFIX.length(),
              CREDENTIALS_PROVIDER_CLASS_CONFIG.length())
          );
          ((Configurable) provider).configure(configs);
        }
        return provider;


      } catch (IllegalAccessException | InstantiationException e) {
        // Reflection failures while creating the provider surface as ConnectException, with the
        // cause kept.
        throw new ConnectException(
            "Invalid class for: " + CREDENTIALS_PROVIDER_CLASS_CONFIG,
            e
        );
      }
    }
  }

  public Password accessKey() {
    return getPassword(AWS_ACCESS_KEY_ID_CONFIG);
  }

  public Password secretKey() {
    return getPassword(AWS_SECRET_ACCESS_KEY_CONFIG);
  }

  /**
   * Accepts only a Class value assignable to AWSCredentialsProvider; a non-Class value or any
   * other class throws ConfigException naming the key. toString supplies the valid-values text
   * that ConfigDef shows in generated documentation.
   */
  private static class CredentialsProviderValidator implements ConfigDef.Validator {

    @SuppressWarnings("unchecked")
    public void ensureValid(String name, Object provider) {
      if (provider instanceof Class
          && AWSCredentialsProvider.class.isAssignableFrom((Class<?>) provider)) {
        return;
      }
      throw new ConfigException(name, provider, "Class must extend: "
          + AWSCredentialsProvider.class);
    }

    @Override
    public String toString() {
      return "Any class implementing: " + AWSCredentialsProvider.class;
    }
  }

  /**
   * Returns a AWS Lambda client
   *
   * @return A AWS Lambda client for the current configuration
   * @throws ConnectException If invalid arguments were provided.
   */
  public AWSLambda awsLambdaClient(AwsLambdaSinkConfig config) {
    // Endpoint and region are set on mutually exclusive branches: a non-empty endpoint goes into
    // EndpointConfiguration together with the region string, and otherwise the region alone is set
    // on the builder.
    AWSLambdaClientBuilder builder = AWSLambdaClientBuilder.standard();
    builder.setCredentials(credentialsProvider());

    // The endpoint setting points the client at another server, e.g. a local Lambda service.
    if (!getString(AWS_LAMBDA_ENDPOINT_CONFIG).isEmpty()) {
      builder.setEndpointConfiguration(new EndpointConfiguration(
          getString(AWS_LAMBDA_ENDPOINT_CONFIG), getString("aws.lambda.region")));
    } else if (getString("aws.lambda.region") != null) {
      builder.setRegion(getString("aws.lambda.region"));
    }

    // The user-agent prefix is set first, and proxy settings are then added to the same
    // ClientConfiguration object.
    ClientConfiguration clientConfig = newClientConfiguration();
    String proxyUrl = getString(AWS_LAMBDA_PROXY_URL_CONFIG);
    if (proxyUrl != null && !proxyUrl.isEmpty()) {
      // The proxy settings are read from the config argument, not from this instance.
      AwsLambdaProxyConfig proxyConfig = new AwsLambdaProxyConfig(config);
      proxyConfig.configureAwsClient(clientConfig);
    }
    builder.setClientConfiguration(clientConfig);

    log.info("AWS Lambda client has been initialized");
    return builder.build();
  }

  public ClientConfiguration newClientConfiguration() {
    ClientConfiguration clientConfig = new ClientConfiguration();
    // Every client built from this configuration sends awsLambdaUserAgentString() as its
    // user-agent prefix.
    clientConfig.withUserAgentPrefix(awsLambdaUserAgentString());
    return clientConfig;
  }

  // AWS Lambda API calls will send this useragent header
  public String awsLambdaUserAgentString() {
    String userAgent = String
        .format(
            USER_AGENT_FORMAT,
            getString(AWS_LAMBDA_USER_AGENT_CONFIG),
            Version.forClass(this.getClass())
        );
    return userAgent;
  }

  public String awsLambdaFunctionName() {
    return getString(AWS_LAMBDA_FUNCTION_NAME_CONFIG);
  }

  public String behaviorOnError() {
    return getString(BEHAVIOR_ON_ERROR_CONFIG);
  }

  public RecordConverter recordConverter() {
    // Creates a new converter on every call through the class's public no-arg constructor; any
    // reflection failure becomes a ConfigException that names only the config key.
    try {
      Constructor<?> recordConverterConstructor = getClass(RECORD_CONVERTER_CLASS_CONFIG)
          .getConstructor();
      return (RecordConverter) recordConverterConstructor.newInstance();
    } catch (NoSuchMethodException | SecurityException | InstantiationException
             | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      throw new ConfigException("Invalid class for config : " + RECORD_CONVERTER_CLASS_CONFIG);
    }
  }

  public int maxBatchSize() {
    return getInt(AWS_LAMBDA_BATCH_SIZE_CONFIG);
  }

  public int maxBatchPayloadSize() {
    // Sync mode allows 6291455 bytes per invocation payload and async mode 262143 bytes.
    return isSyncMode() ? MAX_BATCH_SIZE_BYTES_SYNC : MAX_BATCH_SIZE_BYTES_ASYNC;
  }

  public boolean isSyncMode() {
    // Exact match on "sync"; the validator allows only "sync" and "async", so any false result
    // means async.
    return getString(AWS_LAMBDA_INVOCATION_TYPE_CONFIG).equals("sync");
  }

  public ReporterConfig reporterConfig() {
    return reporterConfig;
  }

  /**
   * putIfAbsent keeps any format the user set under "reporter." and fills in "string" for the
   * rest; the passed map is modified and returned.
   */
  private static Map<String, Object> addDefaultReporterConfig(Map<String, Object> originals) {
    originals.putIfAbsent("result.topic.key.format", "string");
    originals.putIfAbsent("result.topic.value.format", "string");
    originals.putIfAbsent("error.topic.key.format", "string");
    originals.putIfAbsent("error.topic.value.format", "string");
    return originals;
  }

  public static void main(String[] args) {
    // Prints the full definition, including reporter and license keys, as reStructuredText.
    System.out.println(config().toEnrichedRst());
  }
}
