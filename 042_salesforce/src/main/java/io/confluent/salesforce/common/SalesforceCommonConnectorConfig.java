/*
 * Defines and reads the settings shared by the Salesforce connectors. config builds a ConfigDef
 * with the instance URL and the login. A connector then passes that ConfigDef to
 * defineCommonProxyConfigs, defineRetryConfigs and defineErrorHandlingConfigs to add the other
 * groups, and builds this class from the result. The proxy, retry and error getters work only when
 * those define calls were made. Within each group, settings are numbered from 1 for display order.
 */
package io.confluent.salesforce.common;

import io.confluent.connect.utils.HostAndPort;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.apache.kafka.common.config.types.Password;

/**
 * The settings every Salesforce connector shares: the instance and the login, and the proxy,
 * retry and error-handling settings that a connector adds with the define methods.
 */
public class SalesforceCommonConnectorConfig extends AbstractConfig {

  public static final String INSTANCE_CONFIG = "salesforce.instance";
  public static final String INSTANCE_DEFAULT = "https://login.salesforce.com";
  public static final String USERNAME_CONFIG = "salesforce.username";
  public static final String PASSWORD_CONFIG = "salesforce.password";
  public static final String PASSWORD_TOKEN_CONFIG = "salesforce.password.token";

  public static final String HTTP_PROXY_CONFIG = "http.proxy";
  public static final String HTTP_PROXY_USER_CONFIG = "http.proxy.user";
  public static final String HTTP_PROXY_PASSWORD_CONFIG = "http.proxy.password";
  public static final String HTTP_PROXY_AUTH_SCHEME_CONFIG = "http.proxy.auth.scheme";

  public static final String REQUEST_MAX_RETRIES_TIME_MS_CONFIG = "request.max.retries.time.ms";
  public static final long REQUEST_MAX_RETRIES_TIME_MS_DEFAULT = 30000L;

  public static final String BEHAVIOR_ON_ERROR_CONFIG = "behavior.on.error";

  /**
   * Stored under the constant names as written, upper case, because httpProxyAuthScheme passes the
   * raw string to valueOf.
   */
  public enum ProxyAuthScheme { NONE, BASIC, NTLM }

  public enum BehaviorOnError { FAIL, LOG, IGNORE }

  public SalesforceCommonConnectorConfig(ConfigDef config, Map<?, ?> originals) {
    super(config, originals);
  }

  public static ConfigDef config() {
    final String group = "Salesforce Instance";
    // order is pre-incremented, so the settings of a group get display positions starting at 1.
    int order = 0;
    // The token defaults to the empty string, so a login without a token sends the password alone.
    return new ConfigDef()
        .define(INSTANCE_CONFIG, Type.STRING, INSTANCE_DEFAULT, Validators.validUri("http", "https"),
            Importance.HIGH, "The URL of the Salesforce instance to log in to.", group, ++order,
            Width.LONG, "Salesforce Instance")
        .define(USERNAME_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
            "The Salesforce username.", group, ++order, Width.MEDIUM, "Salesforce Username")
        .define(PASSWORD_CONFIG, Type.PASSWORD, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
            "The Salesforce password.", group, ++order, Width.MEDIUM, "Salesforce Password")
        .define(PASSWORD_TOKEN_CONFIG, Type.PASSWORD, "", Importance.HIGH,
            "The Salesforce security token, sent after the password at login.", group, ++order,
            Width.MEDIUM, "Salesforce Security Token");
  }

  /**
   * schemes limits which proxy auth schemes a connector offers: only those names pass validation
   * and are recommended, while the default stays NONE.
   */
  public static void defineCommonProxyConfigs(ConfigDef config, ProxyAuthScheme[] schemes) {
    final String group = "Proxy";
    int order = 0;
    // Names are the enum constant names, in the same case that httpProxyAuthScheme later hands to
    // valueOf.
    List<String> schemeNames = Arrays.stream(schemes).map(Enum::name).collect(Collectors.toList());
    config
        .define(HTTP_PROXY_CONFIG, Type.STRING, "", Importance.LOW,
            "The proxy to reach Salesforce through, as host:port; empty for none.", group, ++order,
            Width.LONG, "HTTP Proxy")
        .define(HTTP_PROXY_USER_CONFIG, Type.STRING, "", Importance.LOW,
            "The user for the proxy.", group, ++order, Width.MEDIUM, "HTTP Proxy User")
        .define(HTTP_PROXY_PASSWORD_CONFIG, Type.PASSWORD, "", Importance.LOW,
            "The password for the proxy.", group, ++order, Width.MEDIUM, "HTTP Proxy Password")
        .define(HTTP_PROXY_AUTH_SCHEME_CONFIG, Type.STRING, ProxyAuthScheme.NONE.name(),
            Validators.oneOf(schemeNames), Importance.LOW, "How to authenticate with the proxy.",
            group, ++order, Width.SHORT, "HTTP Proxy Authentication Scheme",
            Recommenders.anyOf(schemeNames));
  }

  public static void defineRetryConfigs(ConfigDef config) {
    config.define(REQUEST_MAX_RETRIES_TIME_MS_CONFIG, Type.LONG,
        REQUEST_MAX_RETRIES_TIME_MS_DEFAULT, Validators.atLeast(0), Importance.LOW,
        "How long, in milliseconds, a failed request is retried.", "Retry", 1, Width.SHORT,
        "Request Max Retry Time");
  }

  public static void defineErrorHandlingConfigs(ConfigDef config) {
    // The default is FAIL in lower case; fail, log or ignore in any case is accepted, because
    // behaviorOnError upper-cases the value before valueOf.
    config.define(BEHAVIOR_ON_ERROR_CONFIG, Type.STRING, BehaviorOnError.FAIL.name().toLowerCase(Locale.ROOT),
        Validators.oneOfAnyCase("fail", "log", "ignore"), Importance.LOW,
        "What to do with a record that can't be written: fail the task, log and report it, or "
            + "ignore it.", "Error Handling", 1, Width.SHORT, "Behavior on Error");
  }

  public String instanceUrl() {
    return getString(INSTANCE_CONFIG);
  }

  public String username() {
    return getString(USERNAME_CONFIG);
  }

  public Password password() {
    return getPassword(PASSWORD_CONFIG);
  }

  public Password passwordToken() {
    return getPassword(PASSWORD_TOKEN_CONFIG);
  }

  /**
   * An empty or all-blank value means no proxy; the value is trimmed here just as it is before
   * parsing.
   */
  public boolean useHttpProxy() {
    return !getString(HTTP_PROXY_CONFIG).trim().isEmpty();
  }

  public HostAndPort httpProxyHostAndPort() {
    // Returns null without a proxy, so callers check useHttpProxy before taking the host and port.
    return useHttpProxy() ? HostAndPort.fromString(getString(HTTP_PROXY_CONFIG).trim()) : null;
  }

  public String httpProxyUsername() {
    return getString(HTTP_PROXY_USER_CONFIG);
  }

  public String httpProxyPassword() {
    // Unwraps the Password to plain text for the HTTP and SOAP clients, passing null through.
    Password password = getPassword(HTTP_PROXY_PASSWORD_CONFIG);
    return password == null ? null : password.value();
  }

  public ProxyAuthScheme httpProxyAuthScheme() {
    // valueOf throws IllegalArgumentException for a name outside the enum; the validator set up at
    // define time admits only the given names.
    return ProxyAuthScheme.valueOf(getString(HTTP_PROXY_AUTH_SCHEME_CONFIG));
  }

  public long maxRequestRetryTimeMs() {
    return getLong(REQUEST_MAX_RETRIES_TIME_MS_CONFIG);
  }

  private BehaviorOnError behaviorOnError() {
    // Locale.ROOT keeps the upper-casing independent of the JVM's default locale, where a
    // lower-case i could map to another letter.
    return BehaviorOnError.valueOf(getString(BEHAVIOR_ON_ERROR_CONFIG).toUpperCase(Locale.ROOT));
  }

  /**
   * IGNORE is the case where both failOnError and logOnError are false.
   */
  public boolean failOnError() {
    return behaviorOnError() == BehaviorOnError.FAIL;
  }

  public boolean logOnError() {
    return behaviorOnError() == BehaviorOnError.LOG;
  }
}
