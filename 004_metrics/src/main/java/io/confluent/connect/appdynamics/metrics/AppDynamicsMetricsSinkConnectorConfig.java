/*
 * Declares and parses the sink connector settings: machine agent host and port, retry time budget,
 * error behavior, and an optional proxy URL with user and password, plus reporter keys under the
 * "reporter." prefix and license keys. config() builds the definition that the constructor hands
 * to AbstractConfig, which validates and applies defaults before the constructor copies out typed
 * values. The error behavior string is turned into the BehaviorOnError enum here, so AppDClient
 * and the task read ready values through the accessors. maxRetryTime is the one accessor that
 * reads the parsed settings on every call rather than a cached field.
 */
package io.confluent.connect.appdynamics.metrics;

import io.confluent.connect.reporter.ReporterConfig;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

public class AppDynamicsMetricsSinkConnectorConfig extends AbstractConfig {
  /** Config Property name for AppDynamics Machine Agent host. */
  public static final String MACHINE_AGENT_HOST_CONFIG = "machine.agent.host";
  private static final String MACHINE_AGENT_HOST_DISPLAY = "Machine Agent Host";
  private static final String MACHINE_AGENT_HOST_DOC =
      "AppDynamics Machine Agent host through which the metrics "
          + "will be sent to the AppD Controller.";
  /**
   * NO_DEFAULT_VALUE makes the key required, so AbstractConfig throws a ConfigException when it is
   * absent; the same holds for the port.
   */
  private static final Object MACHINE_AGENT_HOST_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;


  /** Config Property name for AppDynamics Machine Agent port. */
  public static final String MACHINE_AGENT_PORT_CONFIG = "machine.agent.port";
  private static final String MACHINE_AGENT_PORT_DISPAY = "Machine Agent Port";
  private static final String MACHINE_AGENT_PORT_DOC = "AppDynamics machine agent port";
  private static final Object MACHINE_AGENT_PORT_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;


  /** Config Property name for AppDynamics Connector's maximum retry time. */
  public static final String MAX_RETRY_TIME_CONFIG = "max.retry.time.ms";
  /**
   * Also the lower bound in the Range.atLeast validator, so values under 5000 are rejected rather
   * than merely discouraged.
   */
  private static final int MAX_RETRY_TIME_DEFAULT = 5000;
  private static final String MAX_RETRY_TIME_DISPLAY = "AppDynamics Max Retry Time";
  private static final String MAX_RETRY_TIME_DOC =
      "The maximum time upto which connector client will try creating API requests. The minimum"
          + " recommended value is 5000 milliseconds.";

  /** Config Property name for Behavior on Error */
  public static final String BEHAVIOR_ON_ERROR_CONFIG = "behavior.on.error";
  /**
   * Lowercased to "fail"; the validator accepts any case, so "FAIL" and "Fail" are equally valid.
   */
  private static final String BEHAVIOR_ON_ERROR_DEFAULT = BehaviorOnError.FAIL.name().toLowerCase();
  private static final String BEHAVIOR_ON_ERROR_DISPLAY = "Behavior On Error";
  private static final String BEHAVIOR_ON_ERROR_DOC =
      "Error handling behavior setting. Must be configured to one of the following:\n"
          + "``fail``\n"
          + " Stops the connector when an error occurs while preparing metrics from kafka records.\n"
          + "``ignore``\n"
          + " Continues to process next set of records. when error occurs while preparing metrics"
          + " from kafka records.\n"
          + "``log``\n"
          + " Logs the error message when error occurs while preparing metrics from kafka records"
          + " and continues to process next set of records, available in "
          + "``${connector-name}-error`` topic";

  /**
   * AppDynamics Proxy settings encoded in URL syntax.
   * Property name for AppDynamics Proxy related config.
   */
  public static final String PROXY_URL_CONFIG = "appdynamics.proxy.url";
  /**
   * An empty URL means no proxy, since AppDClient falls back to a default client when the URL is
   * null or blank.
   */
  private static final String PROXY_URL_DEFAULT = "";
  private static final String PROXY_URL_DOC =
      "AppDynamics Proxy settings encoded in URL syntax. Use this property only if you need to "
          + "access AppDynamics through a proxy.";
  private static final String PROXY_URL_DISPLAY = "AppDynamics Proxy URL";

  public static final String PROXY_USER_CONFIG = "appdynamics.proxy.user";
  private static final String PROXY_USER_DEFAULT = "";
  private static final String PROXY_USER_DOC =
      "AppDynamics Proxy User. Use this property only if you need to access AppDynamics through a"
          + " proxy. Using ``appdynamics.proxy.user`` instead of embedding the username and"
          + " password in ``appdynamics.proxy.url`` allows the password to be hidden in the logs.";
  private static final String PROXY_USER_DISPLAY = "AppDynamics Proxy User";

  public static final String PROXY_PASS_CONFIG = "appdynamics.proxy.password";
  /**
   * Empty password default, used together with the empty user default when a proxy is set without
   * credentials.
   */
  private static final Password PROXY_PASS_DEFAULT = new Password("");
  private static final String PROXY_PASS_DOC =
      "AppDynamics Proxy Password. Use this property only if you need to access AppDynamics "
          + "through a proxy. Using ``appdynamics.proxy.password`` instead of embedding the "
          + "username and password in ``appdynamics.proxy.url`` allows the password to be hidden "
          + "in the logs.";
  private static final String PROXY_PASS_DISPLAY = "AppDynamics Proxy Password";

  private final String machineAgentHost;

  private final int machineAgentPort;

  private final String proxyUrl;

  private final String proxyUsername;

  private final Password proxyPassword;

  private final BehaviorOnError behaviourOnError;

  private final ReporterConfig reporterConfig;

  /**
   * super() validates the originals against config() first, so every getter below sees a value
   * that passed its validator or its default. The reporter settings are the "reporter."-prefixed
   * originals with the prefix removed, e.g. "reporter.topic" reaches ReporterConfig as "topic",
   * together with the connector's "name" value.
   */
  public AppDynamicsMetricsSinkConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);
    this.reporterConfig = new ReporterConfig(
        (String) originals.get("name"),
        null,
        null,
        originalsWithPrefix("reporter.")
    );
    this.machineAgentHost = getString(MACHINE_AGENT_HOST_CONFIG);
    this.machineAgentPort = getInt(MACHINE_AGENT_PORT_CONFIG);
    this.proxyUrl = getString(PROXY_URL_CONFIG);
    this.proxyUsername = getString(PROXY_USER_CONFIG);
    this.proxyPassword = getPassword(PROXY_PASS_CONFIG);
    // Uppercasing maps the accepted lowercase forms onto enum constants, e.g. "log" becomes LOG;
    // the catch turns any value that still does not match into a ConfigException.
    try {
      this.behaviourOnError = BehaviorOnError.valueOf(
          getString(BEHAVIOR_ON_ERROR_CONFIG).toUpperCase()
      );
    } catch (IllegalArgumentException ex) {
      throw new ConfigException("Illegal Error Behavior found");
    }
  }

  /**
   * The two groups number their keys separately, each starting at 1, and the reporter keys are
   * added under the "reporter." prefix, the same prefix the constructor strips; the license keys
   * are added last by LicenseConfigUtil, whose result is returned.
   */
  public static ConfigDef config() {
    String appdynamicsGroup = "AppDynamics";
    String proxyGroup = "Proxy Connection";
    int orderInGroup = 0;
    int orderInProxyGroup = 0;

    ConfigDef result = new ConfigDef();

    //define AppDynamics Config properties.
    defineAppDynamicsConfig(appdynamicsGroup, orderInGroup, result);

    //define proxy config properties.
    defineProxyConfig(proxyGroup, orderInProxyGroup, result);

    //add Reporter Config properties.
    ReporterConfig.config().prefixKeyNames("reporter.").addKeysTo(result, null);

    //add license config properties.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  private static void defineAppDynamicsConfig(
      String appdynamicsGroup,
      int orderInGroup,
      ConfigDef result
  ) {
    // The increment is applied before the first define and ++ before each later one, so host,
    // port, behavior and retry time get display orders 1, 2, 3 and 4. The port must be between 1
    // and 65535 inclusive.
    orderInGroup = orderInGroup + 1;
    result.define(
            MACHINE_AGENT_HOST_CONFIG,
            Type.STRING,
            MACHINE_AGENT_HOST_DEFAULT,
            Validators.nonEmptyString(),
            Importance.HIGH,
            MACHINE_AGENT_HOST_DOC,
            appdynamicsGroup,
            orderInGroup,
            Width.NONE,
            MACHINE_AGENT_HOST_DISPLAY
          ).define(
            MACHINE_AGENT_PORT_CONFIG,
            Type.INT,
            MACHINE_AGENT_PORT_DEFAULT,
            Range.between(1, 65535),
            Importance.HIGH,
            MACHINE_AGENT_PORT_DOC,
            appdynamicsGroup,
            ++orderInGroup,
            Width.SHORT,
            MACHINE_AGENT_PORT_DISPAY
          ).define(
            BEHAVIOR_ON_ERROR_CONFIG,
            Type.STRING,
            BEHAVIOR_ON_ERROR_DEFAULT,
            Validators.oneOfAnyCase(BehaviorOnError.getNames()),
            Importance.LOW,
            BEHAVIOR_ON_ERROR_DOC,
            appdynamicsGroup,
            ++orderInGroup,
            Width.NONE,
            BEHAVIOR_ON_ERROR_DISPLAY,
            Recommenders.enumValues(BehaviorOnError.class)
          ).define(
            MAX_RETRY_TIME_CONFIG,
            Type.INT,
            MAX_RETRY_TIME_DEFAULT,
            Range.atLeast(MAX_RETRY_TIME_DEFAULT),
            Importance.LOW,
            MAX_RETRY_TIME_DOC,
            appdynamicsGroup,
            ++orderInGroup,
            Width.NONE,
            MAX_RETRY_TIME_DISPLAY
      );
  }

  /**
   * Display order runs URL 1, user 2, password 3. None of these keys has a validator, so a
   * malformed proxy URL passes here and is only rejected when AppDClient parses it.
   */
  private static void defineProxyConfig(String proxyGroup, int orderInProxyGroup, ConfigDef result) {
    orderInProxyGroup = orderInProxyGroup + 1;
    result.define(
        PROXY_URL_CONFIG,
        Type.STRING,
        PROXY_URL_DEFAULT,
        Importance.LOW,
        PROXY_URL_DOC,
        proxyGroup,
        orderInProxyGroup,
        Width.LONG,
        PROXY_URL_DISPLAY
    ).define(
        PROXY_USER_CONFIG,
        Type.STRING,
        PROXY_USER_DEFAULT,
        Importance.LOW,
        PROXY_USER_DOC,
        proxyGroup,
        ++orderInProxyGroup,
        Width.LONG,
        PROXY_USER_DISPLAY
    ).define(
      PROXY_PASS_CONFIG,
      Type.PASSWORD,
      PROXY_PASS_DEFAULT,
      Importance.LOW,
      PROXY_PASS_DOC,
      proxyGroup,
      ++orderInProxyGroup,
      Width.LONG,
      PROXY_PASS_DISPLAY
    );
  }

  /**
   * Constants are matched case-insensitively against the behavior setting; FAIL stops the task,
   * while LOG and IGNORE skip the bad record.
   */
  public enum BehaviorOnError {
    IGNORE, LOG, FAIL;

    /**
     * Returns the constant names in declaration order, IGNORE, LOG, FAIL, for the validator's
     * allowed values.
     */
    public static String[] getNames() {
      Object[] values = BehaviorOnError.class.getEnumConstants();
      return Arrays.stream(values).map(s -> ((BehaviorOnError) s).name()).toArray(String[]::new);
    }
  }

  public enum MetricAggregatorType {
    SUM, AVERAGE, OBSERVATION;
  }

  public ReporterConfig reporterConfig() {
    return reporterConfig;
  }

  public String machineAgentHost() {
    return machineAgentHost;
  }

  public int machineAgentPort() {
    return machineAgentPort;
  }

  public String proxyUrl() {
    return proxyUrl;
  }

  public String proxyUsername() {
    return proxyUsername;
  }

  /**
   * Unwraps the Password type, so the returned string is the plain secret value.
   */
  public String proxyPassword() {
    return proxyPassword.value();
  }

  public BehaviorOnError behaviorOnError() {
    return this.behaviourOnError;
  }

  /**
   * Read from the parsed settings on each call, giving the validated millisecond budget of at
   * least 5000.
   */
  public int maxRetryTime() {
    return getInt(MAX_RETRY_TIME_CONFIG);
  }

}
