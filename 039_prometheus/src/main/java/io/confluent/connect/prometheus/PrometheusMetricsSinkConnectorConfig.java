/*
 * Defines and parses the connector's settings. config() builds the ConfigDef with connector, TLS,
 * basic-auth, reporter and license keys. The constructor validates the supplied map against it,
 * reads typed values into final fields and runs cross-field checks. The scrape URL's scheme
 * decides which extra check runs. For https, a keystore path matching the .jks pattern and both
 * passwords are required. For any other scheme, the basic-auth username and password must be set
 * together or not at all. A failed check throws ConfigException during construction, so any
 * instance that exists has passed them.
 */
package io.confluent.connect.prometheus;

import io.confluent.connect.reporter.ReporterConfig;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

public class PrometheusMetricsSinkConnectorConfig extends AbstractConfig {
  public static final String PROMETHEUS_SCRAPE_URL_CONF = "prometheus.listener.url";
  /**
   * The default is plain http, so a default setup goes through the basic-auth pairing check and
   * not the TLS checks.
   */
  public static final String PROMETHEUS_SCRAPE_URL_DEFAULT = "http://localhost:8889/metrics";
  public static final String PROMETHEUS_SCRAPE_URL_DOC = "URL exposed by the HTTP Server for Prometheus to scrape metrics.";
  public static final String PROMETHEUS_SCRAPE_URL_DISPLAY = "Prometheus Listener Url";

  public static final String BEHAVIOR_ON_ERROR_CONF = "behavior.on.error";
  /**
   * Accepted values of behavior.on.error. The setting is validated without regard to case and
   * upper-cased before valueOf in the constructor.
   */
  public enum BehaviorOnError {
    FAIL, LOG, IGNORE;
    /**
     * Returns the names in declaration order, FAIL, LOG, IGNORE; they feed the oneOfAnyCase
     * validator in config().
     */
    public static String[] getNames() {
      return Arrays.stream(BehaviorOnError.class.getEnumConstants())
          .map(Enum::name).toArray(String[]::new);
    }
  }

  public static final String BEHAVIOR_ON_ERROR_DEFAULT = BehaviorOnError.FAIL.name();
  public static final String BEHAVIOR_ON_ERROR_DOC =
      "Error handling behavior setting. "
      + "Must be configured to one of the following:\n``fail``\n"
      + "The Connector throws ConnectException and stops processing metrics when an error occurs "
      + "while processing or inserting metrics into the metric buffer.\n"
      + "``ignore``\n"
      + "Continues to process next set of metrics when error occurs while processing or inserting "
      + "metrics into the metric buffer.\n"
      + "``log``\n"
      + "Logs the error via connect-reporter when an error occurs while processing or inserting "
      + "metrics into the metric buffer and continues to process next set of records, "
      + "available in ``${connector-name}-error topic``.";
  public static final String BEHAVIOR_ON_ERROR_DISPLAY = "Behavior on Error";

  public static final String MAX_RETRY_TIME_CONF = "max.retry.time.ms";
  /**
   * 60 seconds, i.e. 60000 ms, which is also the lowest value the range check in config() accepts.
   */
  public static final long MAX_RETRY_TIME_DEFAULT = TimeUnit.SECONDS.toMillis(60);
  public static final String MAX_RETRY_TIME_DOC =
      "While Prometheus is scraping metrics from the buffer, Connect waits for scraping to complete "
      + "before adding another record to the buffer."
      + "``max.retry.time.ms`` is the time limit in milliseconds, connect will retry to put "
      + "record in the buffer before failing.";
  public static final String MAX_RETRY_TIME_DISPLAY = "Max retry time";

  public static final String BASIC_AUTH_USERNAME_CONF = "prometheus.listener.basic.auth.username";
  /**
   * The empty default leaves basic auth off. For non-https URLs the constructor requires the
   * username and password to be both empty or both non-empty.
   */
  public static final String BASIC_AUTH_USERNAME_DEFAULT = "";
  public static final String BASIC_AUTH_USERNAME_DOC =
      "Username for basic access authentication. This username will be used to authenticate the HTTP "
      +"user agent (Prometheus) when it makes a request to get metrics";
  public static final String BASIC_AUTH_USERNAME_DISPLAY = "Prometheus Listener Basic Auth Username";

  public static final String BASIC_AUTH_PASSWORD_CONF = "prometheus.listener.basic.auth.password";
  public static final Password BASIC_AUTH_PASSWORD_DEFAULT = new Password("");
  public static final String BASIC_AUTH_PASSWORD_DOC =
      "Password for basic access authentication. This password will be used to authenticate the HTTP"
      + " user agent (Prometheus) when it makes a request to get metrics";
  public static final String BASIC_AUTH_PASSWORD_DISPLAY = "Prometheus Listener Basic Auth Password";

  public static final String KEYSTORE_FILEPATH_CONF = "prometheus.listener.ssl.keystore.location";
  /**
   * The empty defaults for the keystore path and its passwords pass ConfigDef parsing, but they
   * fail validateTlsConfig once the URL is https.
   */
  public static final String KEYSTORE_FILEPATH_DEFAULT = "";
  public static final String KEYSTORE_FILEPATH_DOC = "Used for Prometheus endpoint using HTTPS. "
                                                       + "Location of the keystore file to use for SSL.";
  public static final String KEYSTORE_FILEPATH_DISPLAY = "Prometheus Listener SSL Keystore Location";

  public static final String STOREPASS_CONF = "prometheus.listener.ssl.keystore.password";
  public static final Password STOREPASS_DEFAULT = new Password("");
  public static final String STOREPASS_DOC = "Used for Prometheus endpoint using HTTPS. "
                                               + "The store password for the keystore file.";
  public static final String STOREPASS_DISPLAY = "Prometheus Listener SSL Keystore Password";

  public static final String KEYPASS_CONF = "prometheus.listener.ssl.key.password";
  public static final Password KEYPASS_DEFAULT = new Password("");
  public static final String KEYPASS_DOC = "Used for Prometheus endpoint using HTTPS. "
                                               + "The password of the private key in the keystore file.";
  public static final String KEYPASS_DISPLAY = "Prometheus Listener SSL Key Password";

  /**
   * Group names label the keys in generated docs; each group numbers its keys from 0.
   */
  private static final String CONNECTOR_GROUP = "Connector";
  private static final String TLS_GROUP = "TLS";
  private static final String BASIC_AUTH_GROUP = "Basic auth";



  /**
   * Set once in the constructor from the parsed values and then only read through the accessors.
   */
  private final BehaviorOnError behaviorOnError;
  private final ReporterConfig reporterConfig;
  private final String prometheusScrapeUrl;
  private final long maxRetrytime;

  private final String keystoreFilepath;
  private final Password storepass;
  private final Password keypass;
  private final String basicAuthUsername;
  private final Password basicAuthPassword;


  public PrometheusMetricsSinkConnectorConfig(Map<?, ?> originals) {
    // super parses and validates originals against config(), so type and validator errors show up
    // here before any field below is read.
    super(config(), originals);
    // originalsWithPrefix strips the reporter. prefix, so a setting reporter.x reaches
    // ReporterConfig as x, together with the connector's name entry.
    reporterConfig = new ReporterConfig(
        (String) originals.get("name"),
        null,
        null,
        originalsWithPrefix("reporter.")
    );
    // The validator accepts any case, so log becomes LOG before valueOf; without upper-casing,
    // valueOf would reject lower-case input.
    behaviorOnError = BehaviorOnError.valueOf(getString(BEHAVIOR_ON_ERROR_CONF).toUpperCase(Locale.ROOT));
    prometheusScrapeUrl = getString(PROMETHEUS_SCRAPE_URL_CONF);
    maxRetrytime = getLong(MAX_RETRY_TIME_CONF);
    keystoreFilepath = getString(KEYSTORE_FILEPATH_CONF);
    storepass = getPassword(STOREPASS_CONF);
    keypass = getPassword(KEYPASS_CONF);
    basicAuthUsername = getString(BASIC_AUTH_USERNAME_CONF);
    basicAuthPassword = getPassword(BASIC_AUTH_PASSWORD_CONF);
    URL scrapeUrl;
    try {
      // ConfigDef's URI validator has already run in super; this parse is needed to read the
      // protocol below.
      scrapeUrl = new URL(prometheusScrapeUrl);
    } catch (MalformedURLException e) {
      throw new ConfigException("Malformed prometheus scrape ");
    }
    // Only https triggers the TLS checks; in that branch the basic-auth pairing is not checked.
    if (scrapeUrl.getProtocol().equals("https")) {
      validateTlsConfig(keystoreFilepath, storepass, keypass);
    } else if (
        Strings.isNotEmpty(basicAuthUsername)
            != Strings.isNotEmpty(basicAuthPassword.value())
    ) {
      // The != compares two booleans, so it fires only when exactly one of the two is set.
      // Username u with an empty password gives true != false and throws; both empty or both set
      // pass.
      throw new ConfigException("Should either configure both username and password configs "
                                    + "to enable basic server authentication for scrape server, "
                                    + "or don't configure any to disable server authentication."
      );
    }
  }

  /**
   * Checks run in order and stop at the first failure: a blank or non-matching keystore path, then
   * a blank store password, then a blank key password.
   */
  protected void validateTlsConfig(String keystoreFilepath, Password storepass,
      Password keypass) {
    if (Strings.isNullOrBlank(keystoreFilepath) || !isPathValid(keystoreFilepath)) {
      throw new ConfigException("Keystore Filepath cannot be blank or null");
    } else if (Strings.isNullOrBlank(storepass.value())) {
      throw new ConfigException("Storepass cannot be blank or null");
    } else if (Strings.isNullOrBlank(keypass.value())) {
      throw new ConfigException("Keypass cannot be blank or null");
    }
  }

  protected boolean isPathValid(String keystoreFilepath) {
    // The whole string must match: an optional leading slash, then zero or more directory segments
    // that each end in a slash, then a file name of characters in [A-z0-9] ending in .jks.
    // /etc/kafka/server.jks and keys/server.jks match; server.p12 does not.
    Pattern pattern = Pattern.compile("^\\/?([A-z0-9-_+]+\\/)*([A-z0-9]+\\.(jks))$");
    Matcher m = pattern.matcher(keystoreFilepath);
    // Because the pattern is anchored at both ends, find acts as a full match here.
    return m.find();
  }


  public static ConfigDef config() {
    // orderInGroup counts up with each define, so the three connector keys get positions 0, 1 and
    // 2. The TLS and basic-auth helpers restart at 0 for their own groups.
    int orderInGroup = 0;
    ConfigDef result = new ConfigDef()
        .define(PROMETHEUS_SCRAPE_URL_CONF,
                ConfigDef.Type.STRING,
                PROMETHEUS_SCRAPE_URL_DEFAULT,
                Validators.validUri("http", "https"),
                ConfigDef.Importance.MEDIUM,
                PROMETHEUS_SCRAPE_URL_DOC,
                CONNECTOR_GROUP,
                orderInGroup++,
                ConfigDef.Width.MEDIUM,
                PROMETHEUS_SCRAPE_URL_DISPLAY
        )
        .define(BEHAVIOR_ON_ERROR_CONF,
                ConfigDef.Type.STRING,
                BEHAVIOR_ON_ERROR_DEFAULT,
                Validators.oneOfAnyCase(BehaviorOnError.getNames()),
                ConfigDef.Importance.MEDIUM,
                BEHAVIOR_ON_ERROR_DOC,
                CONNECTOR_GROUP,
                orderInGroup++,
                ConfigDef.Width.SHORT,
                BEHAVIOR_ON_ERROR_DISPLAY,
                Recommenders.enumValues(BehaviorOnError.class)
                )
        .define(MAX_RETRY_TIME_CONF,
                ConfigDef.Type.LONG,
                MAX_RETRY_TIME_DEFAULT,
                ConfigDef.Range.atLeast(Math.toIntExact(TimeUnit.SECONDS.toMillis(60))),
                ConfigDef.Importance.LOW,
                MAX_RETRY_TIME_DOC,
                CONNECTOR_GROUP,
                orderInGroup++,
                ConfigDef.Width.NONE,
                MAX_RETRY_TIME_DISPLAY)
              ;
    // TLS related configs
    defineTlsConfigs(result);

    //Basic auth configs
    defineBasicAuthConfigs(result);

    // add reporter configs
    ReporterConfig.config()
        .prefixKeyNames("reporter.")
        .addKeysTo(result, null);

    // License keys are added last. The result is what super validates in the constructor and what
    // the connector returns from config(). The reporter keys added above under the reporter.
    // prefix are the ones the constructor later reads back with originalsWithPrefix.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  /**
   * Adds the keystore location, store password and key password, all with empty defaults. The two
   * passwords use the PASSWORD type, so they are read back as Password objects.
   */
  private static void defineTlsConfigs(ConfigDef config) {
    int orderInGroup = 0;
    config
          .define(KEYSTORE_FILEPATH_CONF,
                  ConfigDef.Type.STRING,
                  KEYSTORE_FILEPATH_DEFAULT,
                  ConfigDef.Importance.LOW,
                  KEYSTORE_FILEPATH_DOC,
                  TLS_GROUP,
                  orderInGroup++,
                  ConfigDef.Width.MEDIUM,
                  KEYSTORE_FILEPATH_DISPLAY)
          .define(STOREPASS_CONF,
                  ConfigDef.Type.PASSWORD,
                  STOREPASS_DEFAULT,
                  ConfigDef.Importance.MEDIUM,
                  STOREPASS_DOC,
                  TLS_GROUP,
                  orderInGroup++,
                  ConfigDef.Width.MEDIUM,
                  STOREPASS_DISPLAY)
          .define(KEYPASS_CONF,
                  ConfigDef.Type.PASSWORD,
                  KEYPASS_DEFAULT,
                  ConfigDef.Importance.MEDIUM,
                  KEYPASS_DOC,
                  TLS_GROUP,
                  orderInGroup++,
                  ConfigDef.Width.MEDIUM,
                  KEYPASS_DISPLAY
          );
  }

  /**
   * Adds the username as a STRING and the password as a PASSWORD, both empty by default; the
   * constructor checks that they are set as a pair.
   */
  private static void defineBasicAuthConfigs(ConfigDef config) {
    int orderInGroup = 0;
    config
          .define(BASIC_AUTH_USERNAME_CONF,
                  ConfigDef.Type.STRING,
                  BASIC_AUTH_USERNAME_DEFAULT,
                  ConfigDef.Importance.MEDIUM,
                  BASIC_AUTH_USERNAME_DOC,
                  BASIC_AUTH_GROUP,
                  orderInGroup++,
                  ConfigDef.Width.MEDIUM,
                  BASIC_AUTH_USERNAME_DISPLAY)
          .define(BASIC_AUTH_PASSWORD_CONF,
                  ConfigDef.Type.PASSWORD,
                  BASIC_AUTH_PASSWORD_DEFAULT,
                  ConfigDef.Importance.MEDIUM,
                  BASIC_AUTH_PASSWORD_DOC,
                  BASIC_AUTH_GROUP,
                  orderInGroup++,
                  ConfigDef.Width.MEDIUM,
                  BASIC_AUTH_PASSWORD_DISPLAY
          );
  }


  public BehaviorOnError behaviorOnError() {
    return behaviorOnError;
  }

  public String prometheusScrapeUrl() {
    return prometheusScrapeUrl;
  }

  public long maxRetryTime() {
    return maxRetrytime;
  }

  public String keystoreFilepath() {
    return keystoreFilepath;
  }

  public Password storepass() {
    return storepass;
  }

  public Password keypass() {
    return keypass;
  }

  public String basicAuthUsername() { return basicAuthUsername; }

  public Password basicAuthPassword() { return basicAuthPassword; }

  /**
   * Built in the constructor from the reporter.-prefixed settings and the connector name.
   */
  public ReporterConfig reporterConfig() {
    return reporterConfig;
  }

  /**
   * Prints the complete definition, including reporter and license keys, as reStructuredText.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
