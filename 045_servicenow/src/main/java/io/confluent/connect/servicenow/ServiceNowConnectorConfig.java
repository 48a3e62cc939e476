/*
 * Defines and reads the settings a ServiceNow connector needs: instance URL, table, basic-auth
 * credentials, an optional proxy, HTTP timeouts, a retry count and optional mutual TLS key and
 * trust stores. The static config() builds a ConfigDef from two helper methods, each filling one
 * display group, and then adds licensing settings. Either constructor parses the supplied
 * properties against a ConfigDef, copies each value into a final field and then runs the mutual
 * TLS check, so a bad combination fails construction with a ConfigException. The proxy address is
 * not cached: getProxy parses it again on each call. Two nested validators check the URL suffix
 * and the proxy host:port form when values are parsed.
 */
package io.confluent.connect.servicenow;

import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Validator;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds settings parsed once at construction in final fields, so an instance does not change after
 * its constructor returns; the accessors only return those fields.
 */
public class ServiceNowConnectorConfig extends AbstractConfig {
  private static final Logger log = LoggerFactory.getLogger(ServiceNowConnectorConfig.class);

  // REST configs.
  public static final String SERVICENOW_URL_CONFIG = "servicenow.url";
  /**
   * NO_DEFAULT_VALUE makes the URL required: parsing properties without servicenow.url fails with
   * a ConfigException before any field is read.
   */
  public static final Object SERVICENOW_URL_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  private static final String SERVICENOW_URL_DOC = "ServiceNow Instance URL.";
  private static final String SERVICENOW_URL_DISPLAY = "ServiceNow Instance URL";

  public static final String SERVICENOW_TABLE_CONFIG = "servicenow.table";
  private static final String SERVICENOW_TABLE_DOC = "ServiceNow table name.";
  private static final String SERVICENOW_TABLE_DISPLAY = "ServiceNow Table Name";

  public static final String SERVICENOW_USER_CONFIG = "servicenow.user";
  private static final String SERVICENOW_USER_DOC = "ServiceNow basic authentication username";
  private static final String SERVICENOW_USER_DISPLAY = "ServiceNow Username";

  public static final String SERVICENOW_PASSWORD_CONFIG = "servicenow.password";
  private static final String SERVICENOW_PASSWORD_DOC = "ServiceNow basic authentication password";
  private static final String SERVICENOW_PASSWORD_DISPLAY = "ServiceNow Password";

  public static final String SERVICENOW_SSL_KEYSTORE_CONFIG = "servicenow.ssl.keystore.path";
  private static final String SERVICENOW_SSL_KEYSTORE_DOC = "The location of the key store file.";
  private static final String SERVICENOW_SSL_KEYSTORE_DISPLAY = "ServiceNow key store path";

  public static final String SERVICENOW_SSL_KEYSTORE_PASSWORD_CONFIG =
      "servicenow.ssl.keystore.password";
  private static final String SERVICENOW_SSL_KEYSTORE_PASSWORD_DOC =
      "The password for key store file.";
  private static final String SERVICENOW_SSL_KEYSTORE_PASSWORD_DISPLAY = "ServiceNow key store "
      + "password";

  public static final String SERVICENOW_SSL_TRUSTSTORE_CONFIG =
      "servicenow.ssl.truststore.path";
  private static final String SERVICENOW_SSL_TRUSTSTORE_DOC = "The location of the trust store "
      + "file.";
  private static final String SERVICENOW_SSL_TRUSTSTORE_DISPLAY = "ServiceNow trust store path";

  public static final String SERVICENOW_SSL_TRUSTSTORE_PASSWORD_CONFIG =
      "servicenow.ssl.truststore.password";
  private static final String SERVICENOW_SSL_TRUSTSTORE_PASSWORD_DOC = "The password for trust "
      + "store file.";
  private static final String SERVICENOW_SSL_TRUSTSTORE_PASSWORD_DISPLAY = "ServiceNow trust "
      + "store password";

  /**
   * Expected as host:port with no scheme, for example proxy.local:3128; the ProxyUrlValidator
   * attached in defineServiceNowConfigs rejects a value without a port.
   */
  public static final String PROXY_URL_CONFIG = "proxy.url";
  private static final String PROXY_URL_DOC = "Address of the ServiceNow Proxy Server in format "
                                              + "<url>:<port>";
  private static final String PROXY_URL_DISPLAY = "Address of the ServiceNow Proxy Server";

  public static final String PROXY_USER_CONFIG = "proxy.user";
  private static final String PROXY_USER_DOC = "Proxy user. This property should only be used if "
                                               + "you want to access through a proxy. Only the "
                                               + "basic authentication scheme is supported.";
  private static final String PROXY_USER_DISPLAY = "Proxy authentication username";

  public static final String PROXY_PASSWORD_CONFIG = "proxy.password";
  private static final String PROXY_PASSWORD_DOC = "Proxy password. This property should only be "
                                                   + "used if you want to access through a proxy. "
                                                   + "Only the basic authentication scheme is "
                                                   + "supported.";
  private static final String PROXY_PASSWORD_DISPLAY = "Proxy authentication password";

  public static final String CONNECTION_TIMEOUT_CONFIG = "connection.timeout.ms";
  /**
   * 50000 ms is 50 seconds; the read and write defaults below are 20000 ms, or 20 seconds each.
   */
  public static final int CONNECTION_TIMEOUT_DEFAULT = 50000;
  private static final String CONNECTION_TIMEOUT_DOC = "HTTP connection timeout in milliseconds";
  private static final String CONNECTION_TIMEOUT_DISPLAY = "HTTP connection timeout";

  public static final String READ_TIMEOUT_CONFIG = "read.timeout.ms";
  public static final int READ_TIMEOUT_DEFAULT = 20000;
  private static final String READ_TIMEOUT_DOC = "HTTP read (GET) timeout in milliseconds";
  private static final String READ_TIMEOUT_DISPLAY = "HTTP read request timeout";

  public static final String WRITE_TIMEOUT_CONFIG = "write.timeout.ms";
  public static final int WRITE_TIMEOUT_DEFAULT = 20000;
  private static final String WRITE_TIMEOUT_DOC = "HTTP write (PUT/POST) timeout in milliseconds";
  private static final String WRITE_TIMEOUT_DISPLAY = "HTTP write request timeout";


  public static final String REQUEST_RETRY_CONFIG = "retry.max.times";
  public static final int REQUEST_RETRY_DEFAULT = 3;
  private static final String REQUEST_RETRY_DOC = "Maximum times of request retry";
  private static final String REQUEST_RETRY_DISPLAY = "Maximum times of request retry";

  /**
   * Assigned by the constructors from the parsed config; optional settings whose default is null
   * stay null when unset.
   */
  private final String instance;
  private final String tableName;
  private final String username;
  private final Password password;
  private final String proxyUser;
  private final Password proxyPassword;
  private final int connectionTimeout;
  private final int readTimeout;
  private final int writeTimeout;
  private final int requestRetry;
  private final String keystorePath;
  private final Password keystorePassword;
  private final String truststorePath;
  private final Password truststorePassword;

  /**
   * Takes the ConfigDef to parse against so a subclass can supply its own definition; the body
   * matches the other constructor, and every field must be assigned before validateMtlsConfigs
   * runs because that method reads them.
   */
  public ServiceNowConnectorConfig(ConfigDef config, Map<?, ?> props) {
    super(config, props);
    instance = getString(SERVICENOW_URL_CONFIG);
    tableName = getString(SERVICENOW_TABLE_CONFIG);
    username = getString(SERVICENOW_USER_CONFIG);
    password = getPassword(SERVICENOW_PASSWORD_CONFIG);
    proxyUser = getString(PROXY_USER_CONFIG);
    proxyPassword = getPassword(PROXY_PASSWORD_CONFIG);
    connectionTimeout = getInt(CONNECTION_TIMEOUT_CONFIG);
    readTimeout = getInt(READ_TIMEOUT_CONFIG);
    writeTimeout = getInt(WRITE_TIMEOUT_CONFIG);
    requestRetry = getInt(REQUEST_RETRY_CONFIG);
    keystorePath = getString(SERVICENOW_SSL_KEYSTORE_CONFIG);
    keystorePassword = getPassword(SERVICENOW_SSL_KEYSTORE_PASSWORD_CONFIG);
    truststorePath = getString(SERVICENOW_SSL_TRUSTSTORE_CONFIG);
    truststorePassword = getPassword(SERVICENOW_SSL_TRUSTSTORE_PASSWORD_CONFIG);

    // Runs last because it reads keystorePath, keystorePassword, truststorePath and
    // truststorePassword; a failed check throws ConfigException, so no instance is created.
    validateMtlsConfigs();
  }

  /**
   * Parses against this class's static config(); static calls do not dispatch, so a subclass that
   * needs another definition must use the two-argument constructor, as the sink config does.
   */
  public ServiceNowConnectorConfig(Map<?, ?> props) {
    super(config(), props);
    instance = getString(SERVICENOW_URL_CONFIG);
    tableName = getString(SERVICENOW_TABLE_CONFIG);
    username = getString(SERVICENOW_USER_CONFIG);
    password = getPassword(SERVICENOW_PASSWORD_CONFIG);
    proxyUser = getString(PROXY_USER_CONFIG);
    proxyPassword = getPassword(PROXY_PASSWORD_CONFIG);
    connectionTimeout = getInt(CONNECTION_TIMEOUT_CONFIG);
    readTimeout = getInt(READ_TIMEOUT_CONFIG);
    writeTimeout = getInt(WRITE_TIMEOUT_CONFIG);
    requestRetry = getInt(REQUEST_RETRY_CONFIG);
    keystorePath = getString(SERVICENOW_SSL_KEYSTORE_CONFIG);
    keystorePassword = getPassword(SERVICENOW_SSL_KEYSTORE_PASSWORD_CONFIG);
    truststorePath = getString(SERVICENOW_SSL_TRUSTSTORE_CONFIG);
    truststorePassword = getPassword(SERVICENOW_SSL_TRUSTSTORE_PASSWORD_CONFIG);

    validateMtlsConfigs();
  }

  /**
   * Registers the ServiceNow group, then the Connection group, and returns the ConfigDef produced
   * by LicenseConfigUtil.addToConfigDef. A ConfigDef rejects a name defined twice, so each define
   * helper may be applied only once to a given ConfigDef.
   */
  public static ConfigDef config() {
    ConfigDef config = new ConfigDef();
    defineServiceNowConfigs(config);
    defineConnectionConfigs(config);
    return LicenseConfigUtil.addToConfigDef(config);
  }

  /**
   * Adds seven settings to the ServiceNow group with display order 0 to 6 from the
   * post-incremented counter. Table, user and password pass no default, so they are required; the
   * three proxy settings default to null and are optional.
   */
  public static void defineServiceNowConfigs(ConfigDef config) {
    String group = SERVICENOW_GROUP;
    int order = 0;
    config.define(
        SERVICENOW_URL_CONFIG,
        Type.STRING,
        SERVICENOW_URL_DEFAULT,
        Validators.allOf(
            Validators.validUri("http", "https"),
            new SuffixValidator("/")
        ),
        Importance.HIGH,
        SERVICENOW_URL_DOC,
        group,
        order++,
        ConfigDef.Width.LONG,
        SERVICENOW_URL_DISPLAY
    ).define(
        SERVICENOW_TABLE_CONFIG,
        Type.STRING,
        Importance.HIGH,
        SERVICENOW_TABLE_DOC,
        group,
        order++,
        ConfigDef.Width.LONG,
        SERVICENOW_TABLE_DISPLAY
    ).define(
        SERVICENOW_USER_CONFIG,
        Type.STRING,
        Importance.HIGH,
        SERVICENOW_USER_DOC,
        group,
        order++,
        ConfigDef.Width.LONG,
        SERVICENOW_USER_DISPLAY
    ).define(
        SERVICENOW_PASSWORD_CONFIG,
        Type.PASSWORD,
        Importance.HIGH,
        SERVICENOW_PASSWORD_DOC,
        group,
        order++,
        ConfigDef.Width.SHORT,
        SERVICENOW_PASSWORD_DISPLAY
    ).define(
        PROXY_URL_CONFIG,
        Type.STRING,
        null,
        ProxyUrlValidator.of(),
        ConfigDef.Importance.LOW,
        PROXY_URL_DOC,
        group,
        order++,
        ConfigDef.Width.SHORT,
        PROXY_URL_DISPLAY
    ).define(
        PROXY_USER_CONFIG,
        Type.STRING,
        null,
        Importance.LOW,
        PROXY_USER_DOC,
        group,
        order++,
        ConfigDef.Width.LONG,
        PROXY_USER_DISPLAY
    ).define(
        PROXY_PASSWORD_CONFIG,
        Type.PASSWORD,
        null,
        Importance.LOW,
        PROXY_PASSWORD_DOC,
        group,
        order++,
        ConfigDef.Width.LONG,
        PROXY_PASSWORD_DISPLAY
    );
  }

  /**
   * Adds eight settings to the Connection group, with an order counter that restarts at 0 apart
   * from the ServiceNow group. Timeouts and retry count are ints with defaults; store paths and
   * passwords default to null, and how they combine is checked only later by validateMtlsConfigs
   * in the constructor.
   */
  public static void defineConnectionConfigs(ConfigDef config) {
    int order = 0;
    String group = CONNECTION_GROUP;
    config.define(
        CONNECTION_TIMEOUT_CONFIG,
        ConfigDef.Type.INT,
        CONNECTION_TIMEOUT_DEFAULT,
        ConfigDef.Importance.MEDIUM,
        CONNECTION_TIMEOUT_DOC,
        group,
        order++,
        ConfigDef.Width.SHORT,
        CONNECTION_TIMEOUT_DISPLAY)
        .define(READ_TIMEOUT_CONFIG,
            ConfigDef.Type.INT,
            READ_TIMEOUT_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            READ_TIMEOUT_DOC,
            group,
            order++,
            ConfigDef.Width.SHORT,
            READ_TIMEOUT_DISPLAY)
        .define(WRITE_TIMEOUT_CONFIG,
            ConfigDef.Type.INT,
            WRITE_TIMEOUT_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            WRITE_TIMEOUT_DOC,
            group,
            order++,
            ConfigDef.Width.SHORT,
            WRITE_TIMEOUT_DISPLAY)
        .define(REQUEST_RETRY_CONFIG,
            ConfigDef.Type.INT,
            REQUEST_RETRY_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            REQUEST_RETRY_DOC,
            group,
            order++,
            ConfigDef.Width.SHORT,
            REQUEST_RETRY_DISPLAY)
        .define(SERVICENOW_SSL_KEYSTORE_CONFIG,
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.LOW,
            SERVICENOW_SSL_KEYSTORE_DOC,
            group,
            order++,
            ConfigDef.Width.MEDIUM,
            SERVICENOW_SSL_KEYSTORE_DISPLAY)
        .define(SERVICENOW_SSL_KEYSTORE_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            null,
            ConfigDef.Importance.LOW,
            SERVICENOW_SSL_KEYSTORE_PASSWORD_DOC,
            group,
            order++,
            ConfigDef.Width.SHORT,
            SERVICENOW_SSL_KEYSTORE_PASSWORD_DISPLAY)
        .define(SERVICENOW_SSL_TRUSTSTORE_CONFIG,
            ConfigDef.Type.STRING,
            null,
            ConfigDef.Importance.LOW,
            SERVICENOW_SSL_TRUSTSTORE_DOC,
            group,
            order++,
            ConfigDef.Width.MEDIUM,
            SERVICENOW_SSL_TRUSTSTORE_DISPLAY)
        .define(SERVICENOW_SSL_TRUSTSTORE_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            null,
            ConfigDef.Importance.LOW,
            SERVICENOW_SSL_TRUSTSTORE_PASSWORD_DOC,
            group,
            order++,
            ConfigDef.Width.SHORT,
            SERVICENOW_SSL_TRUSTSTORE_PASSWORD_DISPLAY);
  }

  public String instance() {
    return instance;
  }

  public String tableName() {
    return tableName;
  }

  public String username() {
    return username;
  }

  public Password password() {
    return password;
  }

  public int connectionTimeout() {
    return connectionTimeout;
  }

  public int readTimeout() {
    return readTimeout;
  }

  public int writeTimeout() {
    return writeTimeout;
  }

  public int requestRetry() {
    return requestRetry;
  }

  /**
   * True when proxy.url holds a non-blank value; it parses the address through getProxy on every
   * call.
   */
  public boolean useProxy() {
    return this.getProxy() != null;
  }

  /**
   * Reads proxy.url from the parsed config on each call, not from a field. Null, empty or
   * whitespace-only values give null; otherwise the string is parsed, so "proxy.local:3128" yields
   * host proxy.local and port 3128.
   */
  public HostAndPort getProxy() {
    String hostAndPort = getString(PROXY_URL_CONFIG);
    if (hostAndPort == null || hostAndPort.trim().isEmpty()) {
      return null;
    }
    return HostAndPort.fromString(hostAndPort);
  }

  /**
   * Both parts are needed: a non-empty user and a non-null password with a non-empty value. A user
   * without a usable password, or the reverse, simply yields false with no error.
   */
  public boolean useProxyAuth() {
    return !Strings.isNullOrEmpty(proxyUser())
           && proxyPassword() != null
           && !Strings.isNullOrEmpty(proxyPassword().value());
  }

  public String proxyUser() {
    return proxyUser;
  }

  public Password proxyPassword() {
    return proxyPassword;
  }

  public String keystorePath() {
    return keystorePath;
  }

  public Password keystorePassword() {
    return keystorePassword;
  }

  public String truststorePath() {
    return truststorePath;
  }

  /**
   * Only a non-empty key store path switches mutual TLS on; setting only the trust store does not
   * enable it.
   */
  public boolean useMtls() {
    return !Strings.isNullOrEmpty(keystorePath);
  }

  public Password truststorePassword() {
    return truststorePassword;
  }

  /**
   * With mutual TLS off it returns at once and the other three store settings go unchecked. With
   * it on, the key store password, trust store path and trust store password must all be
   * non-empty; if any one is missing, a ConfigException is thrown whose message names all three
   * settings.
   */
  private void validateMtlsConfigs() throws ConfigException {
    if (!useMtls()) {
      return;
    }

    if (isNullOrEmpty(keystorePassword)
        || Strings.isNullOrEmpty(truststorePath)
        || isNullOrEmpty(truststorePassword)
    ) {
      String msg = String.format(
          "Mutual TSL auth is enabled, but %s and/or %s and/or %s are not provided.",
          SERVICENOW_SSL_KEYSTORE_PASSWORD_CONFIG,
          SERVICENOW_SSL_TRUSTSTORE_CONFIG,
          SERVICENOW_SSL_TRUSTSTORE_PASSWORD_CONFIG
      );
      throw new ConfigException(msg);
    }
  }

  /**
   * A null Password and one whose value is null or empty are treated the same.
   */
  private boolean isNullOrEmpty(Password password) {
    return password == null || Strings.isNullOrEmpty(password.value());
  }

  public static class SuffixValidator implements Validator {
    private final String suffix;
    public SuffixValidator(String suffix) {
      this.suffix = suffix;
    }
    @Override
    public void ensureValid(String setting, Object value) {
      if (value == null) {
        return;
      }
      if (value instanceof String) {
        String input = (String) value;
        if (!input.endsWith(suffix)) {
          String message = String.format("'%s' should end with suffix '%s'", setting, suffix);
          throw new ConfigException(message);
        }
      } else {
        throw new ConfigException(String.format("'%s' must be a String", setting));
      }
    }
  }

  /**
   * Checks a host:port string with Guava HostAndPort, using three options fixed at construction:
   * an optional default port, whether IPv6 literals must be bracketed, and whether a port is
   * required.
   */
  public static class ProxyUrlValidator implements Validator {
    /**
     * When non-null it is applied before the port check, so a default port satisfies portRequired
     * for input that has no port.
     */
    final Integer defaultPort;
    final boolean requireBracketsForIPv6;
    final boolean portRequired;

    private ProxyUrlValidator(
        Integer defaultPort,
        boolean requireBracketsForIPv6,
        boolean portRequired
    ) {
      this.defaultPort = defaultPort;
      this.requireBracketsForIPv6 = requireBracketsForIPv6;
      this.portRequired = portRequired;
    }

    /**
     * No default port, brackets not required, port required: "proxy.local:3128" passes, while
     * "proxy.local" fails with "must specify a port".
     */
    public static ProxyUrlValidator of() {
      return new ProxyUrlValidator(null, false, true);
    }

    public static ProxyUrlValidator of(Integer defaultPort, boolean ipv6Brackets, boolean port) {
      return new ProxyUrlValidator(defaultPort, ipv6Brackets, port);
    }

    /**
     * Order matters: parse, then the optional bracket rule, then the default port, then the
     * blank-host and port checks. Input such as ":3128" parses to an empty host and is rejected as
     * blank. Malformed input makes HostAndPort.fromString throw IllegalArgumentException, which
     * leaves this method as is rather than as a ConfigException.
     */
    void validate(String setting, String input) {
      if (input == null) {
        return;
      }
      HostAndPort hostAndPort = HostAndPort.fromString(input);
      if (requireBracketsForIPv6) {
        hostAndPort = hostAndPort.requireBracketsForIPv6();
      }
      // withDefaultPort fills in a port only when none was parsed; an explicit port in the input
      // is kept.
      if (null != defaultPort) {
        hostAndPort = hostAndPort.withDefaultPort(defaultPort);
      }
      if (Strings.isNullOrEmpty(hostAndPort.getHost())) {
        throw new ConfigException(
            String.format("'%s'(%s) host cannot be blank.", setting, input));
      }
      if (portRequired && !hostAndPort.hasPort()) {
        throw new ConfigException(
            String.format("'%s'(%s) must specify a port.", setting, input));
      }
    }

    /**
     * Null passes so an unset proxy.url is allowed; a String goes to validate, and any other type
     * is rejected.
     */
    @Override
    public void ensureValid(String setting, Object value) {
      if (value == null) {
        return;
      }
      if (value instanceof String) {
        String input = (String) value;
        validate(setting, input);
      } else {
        throw new ConfigException(String.format("'%s' must be a String or List", setting));
      }
    }
  }

  /**
   * Display group names for the settings; as compile-time constants they can be declared after the
   * methods that use them.
   */
  public static final String SERVICENOW_GROUP = "ServiceNow";
  public static final String CONNECTION_GROUP = "Connection";
}
