/*
 * Defines and parses the settings of the SQS source connector. A static ConfigDef is built once by
 * newConfigDef: it groups the Kafka topic, queue URL, region and polling limits with the AWS
 * credential and HTTPS proxy settings, then passes the whole definition through
 * LicenseConfigUtil.addToConfigDef. Constructing the class validates a property map against that
 * definition. The accessors then resolve derived values: getCredentialsProvider picks either fixed
 * keys or a reflectively created provider class, and region prefers an explicit region over one
 * taken from the queue URL. The main method prints the definition as reStructuredText.
 */
package io.confluent.connect.sqs.source;

import io.confluent.connect.sqs.util.RegionUtil;
import io.confluent.connect.sqs.util.SqsClientUtil;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;

public class SqsSourceConnectorConfig extends AbstractConfig {

  private static final Logger log = LoggerFactory.getLogger(SqsSourceConnectorConfig.class);

  /**
   * Typed as PASSWORD below with a null default, so the key is optional and its value is masked
   * when the config is printed. getCredentialsProvider uses it only together with the secret key.
   */
  public static final String AWS_ACCESS_KEY_ID_CONFIG = "aws.access.key.id";
  private static final String AWS_ACCESS_KEY_ID_DOC =
      "The AWS access key that will be used to connect to SQS.";
  private static final String AWS_ACCESS_KEY_ID_DISPLAY = "AWS Access Key Id";
  private static final String AWS_ACCESS_KEY_ID_DEFAULT = null;

  public static final String AWS_SECRET_KEY_ID_CONFIG = "aws.secret.key.id";
  private static final String AWS_SECRET_KEY_ID_DOC =
      "The AWS secret key that will be used to connect to SQS.";
  private static final String AWS_SECRET_KEY_ID_DISPLAY = "AWS Secret Key Id";
  private static final Password AWS_SECRET_KEY_ID_DEFAULT = null;

  public static final String CREDENTIALS_PROVIDER_CLASS_CONFIG = "sqs.credentials.provider.class";
  public static final String INVALID_CREDENTIAL_PROVIDER_CLASS_MSG = "Unable to invoke static method create()";

  /**
   * Used when no class is configured. It passes CredentialsProviderValidator because it implements
   * AwsCredentialsProvider, and getCredentialsProvider obtains an instance by calling its static
   * create() method reflectively.
   */
  public static final Class<? extends AwsCredentialsProvider> CREDENTIALS_PROVIDER_CLASS_DEFAULT =
      DefaultCredentialsProvider.class;
  /**
   * Keeps everything up to and including the last dot of the provider key, so
   * "sqs.credentials.provider.class" yields "sqs.credentials.provider.".
   */
  public static final String CREDENTIALS_PROVIDER_CONFIG_PREFIX =
      CREDENTIALS_PROVIDER_CLASS_CONFIG.substring(
          0, CREDENTIALS_PROVIDER_CLASS_CONFIG.lastIndexOf(".") + 1);

  public static final String TOPIC_CONFIG = "kafka.topic";
  
  public static final String SQS_URL_CONFIG = "sqs.url";
  /**
   * NO_DEFAULT_VALUE makes the queue URL required, so constructing the config without it throws a
   * ConfigException.
   */
  public static final Object SQS_URL_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String SQS_REGION_CONFIG = "sqs.region";
  private static final String SQS_REGION_DOC = "The AWS region for SQS.";
  private static final String SQS_REGION_DISPLAY = "SQS Region";
  /**
   * An empty region is allowed and makes region() derive the region from the queue URL instead.
   */
  private static final String SQS_REGION_DEFAULT = "";
  
  public static final String SQS_PROXY_URL_CONFIG = "sqs.proxy.url";
  public static final String SQS_PROXY_URL_DEFAULT = "";
  
  public static final String SQS_PROXY_USER_CONFIG = "sqs.proxy.user";
  public static final String SQS_PROXY_USER_DEFAULT = null;
  
  public static final String SQS_PROXY_PASS_CONFIG = "sqs.proxy.password";
  /**
   * Unlike the access and secret keys, this default is a Password object holding null rather than
   * a null reference, so getPassword for this key returns a non-null wrapper when the key is
   * unset.
   */
  public static final Password SQS_PROXY_PASS_DEFAULT = new Password(null);
  
  public static final String SQS_MESSAGES_MAX_CONFIG = "sqs.messages.max";
  /**
   * The range check in newConfigDef limits this value to 0 through 10 inclusive. The task passes
   * it unchanged as the maximum message count of each receive request.
   */
  public static final int SQS_MESSAGES_MAX_CONFIG_DEFAULT = 10;
  public static final int SQS_MESSAGES_MAX_CONFIG_MIN = 0;
  public static final int SQS_MESSAGES_MAX_CONFIG_MAX = 10;

  public static final String SQS_WAITTIME_SECONDS_CONFIG = "sqs.waittime.seconds";
  /**
   * Limited to 0 through 20 seconds. The task uses it as the long-poll wait of each receive
   * request, so one poll can block this long when the queue is empty.
   */
  public static final int SQS_WAITTIME_SECONDS_DEFAULT = 20;
  public static final int SQS_WAITTIME_SECONDS_MIN = 0;
  public static final int SQS_WAITTIME_SECONDS_MAX = 20;

  public static final String SQS_MAX_RETRIES_CONFIG = "sqs.max.retries";
  public static final int SQS_MAX_RETRIES_DEFAULT = 3;

  private static final String CREDENTIALS_GROUP = "AWS Credentials";
  private static final String PROXY_GROUP = "Proxy";

  /**
   * Built during static initialization, so every non-constant default that newConfigDef reads must
   * be declared above this line. For example, moving SQS_URL_DEFAULT or SQS_PROXY_PASS_DEFAULT
   * below it would leave that default null when the definitions are made.
   */
  public static final ConfigDef CONFIG = newConfigDef();

  public static ConfigDef newConfigDef() {
    ConfigDef config = new ConfigDef();

    String group = "SQS";
    // The SQS group shares one counter, so the URL, region, message count, wait time and retries
    // get display positions 1 to 5 in definition order.
    int orderInGroup = 0;
    // Defined without a default value, which makes the topic required. It sits alone in the Kafka
    // group at the fixed position 1.
    config.define(
        TOPIC_CONFIG,
        Type.STRING,
        Importance.HIGH,
        "The Apache Kafka topic to publish data to. Only a single topic must be specified. "
            + "Records from one or more AWS SQS queues will be published to this topic.",
        "Kafka",
        1,
        Width.LONG,
        "Kafka Topic Name");

    config.define(
        SQS_URL_CONFIG,
        Type.STRING,
        SQS_URL_DEFAULT,
        Importance.HIGH,
        "Fully qualified AWS SQS URL from which this source connector polls messages.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Fully Qualified SQS URL");

    // The value is checked by Validators.anyOf over two validators. One is built from the id of
    // every region that Region.regions() lists in the AWS SDK; the other is Validators.blank(),
    // which covers the empty default that region() falls back from.
    config.define(
        SQS_REGION_CONFIG,
        Type.STRING,
        SQS_REGION_DEFAULT,
        Validators.anyOf(
            Validators.oneStringOf(Region.regions().stream().map(Region::id).collect(Collectors.toList()),  false),
            Validators.blank()),
        Importance.MEDIUM,
        SQS_REGION_DOC,
        group,
        ++orderInGroup,
        Width.LONG,
        SQS_REGION_DISPLAY);

    config.define(
        SQS_MESSAGES_MAX_CONFIG,
        Type.INT,
        SQS_MESSAGES_MAX_CONFIG_DEFAULT,
        Range.between(SQS_MESSAGES_MAX_CONFIG_MIN, SQS_MESSAGES_MAX_CONFIG_MAX),
        Importance.LOW,
        "The maximum number of messages to fetch from AWS SQS in every poll. "
            + "AWS SQS never returns more messages than this value, however, "
            + "fewer messages may be returned.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Max Number Of Messages");

    config.define(
        SQS_WAITTIME_SECONDS_CONFIG,
        Type.INT,
        SQS_WAITTIME_SECONDS_DEFAULT,
        Range.between(SQS_WAITTIME_SECONDS_MIN, SQS_WAITTIME_SECONDS_MAX),
        Importance.LOW,
        "The duration (in seconds) that the call to SQS waits for a "
            + "message to arrive in the queue before returning. "
            + "If a message is available, the call returns sooner than WaitTimeSeconds. "
            + "If no messages are available and the wait time expires, the call returns "
            + "successfully with an empty list of messages.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Wait Time In Seconds");

    // Range.atLeast(0) allows zero. The task reads this value into its maxRetries field.
    config.define(
        SQS_MAX_RETRIES_CONFIG,
        Type.INT,
        SQS_MAX_RETRIES_DEFAULT,
        Range.atLeast(0),
        Importance.LOW,
        "Max number of retry attempts. In case of a network error, the connector can "
          + "automatically retry the connection.",
        group,
        ++orderInGroup,
        Width.LONG,
        "Max Retries");

    // The credential and proxy helpers define their own groups, and each restarts its own order
    // counter, so their first key gets position 1.
    addCredentialsConfigs(config);
    addProxyConfigs(config);

    // The definition returned is the assembled ConfigDef after it has passed through
    // LicenseConfigUtil.addToConfigDef, and that result is what CONFIG and the constructor use.
    return LicenseConfigUtil.addToConfigDef(config);
  }

  private static void addCredentialsConfigs(ConfigDef config) {
    int orderInGroup = 0;

    // The access key and secret key are both PASSWORD with null defaults, so either can be left
    // unset. The provider class is of type CLASS, which ConfigDef parses from a class name into a
    // Class before CredentialsProviderValidator sees it.
    config.define(
        AWS_ACCESS_KEY_ID_CONFIG,
        Type.PASSWORD,
        AWS_ACCESS_KEY_ID_DEFAULT,
        Importance.HIGH,
        AWS_ACCESS_KEY_ID_DOC,
        CREDENTIALS_GROUP,
        ++orderInGroup,
        Width.LONG,
        AWS_ACCESS_KEY_ID_DISPLAY)
        .define(
            AWS_SECRET_KEY_ID_CONFIG,
            Type.PASSWORD,
            AWS_SECRET_KEY_ID_DEFAULT,
            Importance.HIGH,
            AWS_SECRET_KEY_ID_DOC,
            CREDENTIALS_GROUP,
            ++orderInGroup,
            Width.LONG,
            AWS_SECRET_KEY_ID_DISPLAY)
        .define(
            CREDENTIALS_PROVIDER_CLASS_CONFIG,
            Type.CLASS,
            CREDENTIALS_PROVIDER_CLASS_DEFAULT,
            new CredentialsProviderValidator(),
            Importance.LOW,
            "Credentials provider or provider chain to use for authentication to AWS. By default"
                + " the connector uses ``DefaultAWSCredentialsProviderChain``.",
            CREDENTIALS_GROUP,
            ++orderInGroup,
            Width.LONG,
            "AWS Credentials Provider Class");
  }

  private static void addProxyConfigs(ConfigDef config) {
    int orderInGroup = 0;

    // The proxy URL defaults to an empty string, the user to null, and the password to a Password
    // holding null, so code reading these keys meets a different kind of unset value for each.
    config.define(
        SQS_PROXY_URL_CONFIG,
        Type.STRING,
        SQS_PROXY_URL_DEFAULT,
        Importance.LOW,
        "HTTPS Proxy Server URL. This property is meant to be used only if you need to access "
            + "SQS through an HTTPS proxy.",
        PROXY_GROUP,
        ++orderInGroup,
        Width.LONG,
        "HTTPS Proxy URL")
        .define(
            SQS_PROXY_USER_CONFIG,
            Type.STRING,
            SQS_PROXY_USER_DEFAULT,
            Importance.LOW,
            "HTTPS Proxy User. This property is meant to be used only if you need to access "
                + "SQS through a proxy. Using ``sqs.proxy.user`` instead of embedding the "
                + "username and password in ``sqs.proxy.url`` allows the password to be hidden "
                + "in the logs.",
            PROXY_GROUP,
            ++orderInGroup,
            Width.LONG,
            "HTTPS Proxy User")
        .define(
            SQS_PROXY_PASS_CONFIG,
            Type.PASSWORD,
            SQS_PROXY_PASS_DEFAULT,
            Importance.LOW,
            "HTTPS Proxy Password. This property is meant to be used only if you need to access "
                + "SQS through a proxy. Using ``sqs.proxy.password`` instead of embedding the "
                + "username and password in ``sqs.proxy.url`` allows the password to be hidden "
                + "in the logs.",
            PROXY_GROUP,
            ++orderInGroup,
            Width.LONG,
            "HTTPS Proxy Password");
  }

  /**
   * Rejects any value that is not a Class implementing AwsCredentialsProvider, null included, with
   * a ConfigException that names the key and the value.
   */
  private static class CredentialsProviderValidator implements ConfigDef.Validator {

    public void ensureValid(String name, Object provider) {
      if (provider instanceof Class
          && AwsCredentialsProvider.class.isAssignableFrom((Class<?>) provider)) {
        return;
      }
      throw new ConfigException(
          name,
          provider,
          "Class must extend: " + AwsCredentialsProvider.class
      );
    }

    /**
     * ConfigDef shows this text as the accepted values when it renders documentation, as main
     * does.
     */
    @Override
    public String toString() {
      return "Any class implementing: " + AwsCredentialsProvider.class;
    }
  }

  /**
   * Fixed keys win over the provider class: a StaticCredentialsProvider is built from their values
   * only when both the access key and the secret key are set. If just one is set, say the access
   * key alone, the configured class is used exactly as if neither were set.
   */
  public AwsCredentialsProvider getCredentialsProvider() throws SqsClientUtil.InvalidCredentialProviderException {
    Password awsAccessKeyId = awsAccessKeyId();
    Password awsSecretKeyId = awsSecretKeyId();
    if (awsAccessKeyId != null && awsSecretKeyId != null) {
      return StaticCredentialsProvider.create(AwsBasicCredentials.create(
              awsAccessKeyId.value(),
              awsSecretKeyId.value()));
    }
    // The provider class is instantiated through its public no-argument create() method, invoked
    // with a null receiver as a static call. A missing or inaccessible method, or an exception
    // thrown by create(), is wrapped in InvalidCredentialProviderException, the type that the
    // task's start() turns into a ConfigException.
    try {
      return (AwsCredentialsProvider) getClass(SqsSourceConnectorConfig.CREDENTIALS_PROVIDER_CLASS_CONFIG)
          .getMethod("create")
          .invoke(null);
    } catch (NoSuchMethodException
        | InvocationTargetException
        | IllegalAccessException e) {

      throw new SqsClientUtil.InvalidCredentialProviderException(e);
    }
  }

  /**
   * An explicit region wins. With the empty default, the region is whatever
   * RegionUtil.extractRegion returns for the queue URL.
   */
  public String region() {
    return getString(SQS_REGION_CONFIG).isEmpty()
           ? RegionUtil.extractRegion(getString(SQS_URL_CONFIG))
           : getString(SQS_REGION_CONFIG);
  }

  public Password awsAccessKeyId() {
    return getPassword(AWS_ACCESS_KEY_ID_CONFIG);
  }

  public Password awsSecretKeyId() {
    return getPassword(AWS_SECRET_KEY_ID_CONFIG);
  }

  /**
   * Parses and validates originals against CONFIG, so a missing required key or an out-of-range
   * value fails here with a ConfigException.
   */
  public SqsSourceConnectorConfig(Map<?, ?> originals) {
    super(CONFIG, originals);
  }

  /**
   * Prints the full definition, including groups and validator descriptions, as reStructuredText.
   */
  public static void main(String[] args) {
    System.out.println(CONFIG.toEnrichedRst());
  }
}
