/*
 * Defines every setting of the HTTP sink as one shared ConfigDef, parses the given properties
 * against it, and exposes typed getters. The constructor lets AbstractConfig parse and validate
 * first, then derives three values once: the ordered regex-to-replacement map, the retriable
 * status codes, and the reporter settings taken from the reporter. keys. Most getters read the
 * parsed value on each call. Enum getters upper-case the string, so lower-case input such as put
 * or json resolves to a constant. TLS keys are Kafka's client SSL keys under an https. prefix,
 * which sslConfigs strips off again.
 */
package io.confluent.connect.http.config;

import io.confluent.connect.formatter.json.JsonFormatterConfig;
import io.confluent.connect.http.writer.SignatureAlgorithm;
import io.confluent.connect.reporter.ReporterConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.retry.RetriableHttpStatusCodes;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.config.types.Password;

/**
 * Settings of the HTTP sink: where and how records are sent (URL, method, headers, batching, body
 * format), retries, authentication (basic, OAuth2 with an optional JWT assertion), TLS, proxy, IP
 * filtering, and the reporter of results and errors ("reporter." keys).
 */
public class HttpSinkConfig extends AbstractConfig {

  /**
   * How record values are put into the request body.
   */
  public enum RecordFormat {
    /**
     * Looked up by upper-casing request.body.format, so its lower-case default string selects
     * STRING.
     */
    JSON, STRING
  }

  /**
   * The groups under which the keys below are listed.
   */
  private static final String HTTP_GROUP = "HTTP";
  private static final String BATCH_GROUP = "Batching";
  private static final String RETRY_GROUP = "Retries";
  private static final String AUTH_GROUP = "Authentication";
  private static final String SSL_GROUP = "SSL";
  private static final String PROXY_GROUP = "Proxy";
  private static final String CONNECTION_GROUP = "Connection";

  public static final String HTTP_API_URL = "http.api.url";
  public static final String REQUEST_METHOD = "request.method";
  /**
   * headers holds all extra headers in one string, with entries split on header.separator, e.g.
   * X-Source:kafka|Accept:application/json with the default |.
   */
  public static final String HEADERS = "headers";
  public static final String HEADER_SEPARATOR = "header.separator";
  public static final String REQUEST_BODY_FORMAT = "request.body.format";
  public static final String BEHAVIOR_ON_NULL_VALUES = "behavior.on.null.values";
  public static final String SEND_DELETE_IN_ORDER = "send.delete.in.order";
  public static final String BEHAVIOR_ON_ERROR = "behavior.on.error";
  public static final String REPORT_ERRORS_AS = "report.errors.as";
  /**
   * regex.patterns and regex.replacements are parallel lists split on regex.separator;
   * parseRegexReplacements pairs them by position.
   */
  public static final String REGEX_PATTERNS = "regex.patterns";
  public static final String REGEX_REPLACEMENTS = "regex.replacements";
  public static final String REGEX_SEPARATOR = "regex.separator";
  public static final String CONNECT_TIMEOUT_MS = "http.connect.timeout.ms";
  public static final String REQUEST_TIMEOUT_MS = "http.request.timeout.ms";

  public static final String BATCH_KEY_PATTERN = "batch.key.pattern";
  public static final String BATCH_MAX_SIZE = "batch.max.size";
  public static final String BATCH_PREFIX = "batch.prefix";
  public static final String BATCH_SUFFIX = "batch.suffix";
  public static final String BATCH_SEPARATOR = "batch.separator";
  public static final String BATCH_JSON_AS_ARRAY = "batch.json.as.array";

  public static final String MAX_RETRIES = "max.retries";
  public static final String RETRY_BACKOFF_MS = "retry.backoff.ms";
  /**
   * Parsed once in the constructor into retriableStatusCodes; the validator in config() runs the
   * same parse earlier.
   */
  public static final String RETRY_ON_STATUS_CODES = "retry.on.status.codes";

  public static final String AUTH_TYPE = "auth.type";
  public static final String AUTH_USERNAME = "connection.user";
  public static final String AUTH_PASSWORD = "connection.password";
  public static final String OAUTH_TOKEN_URL = "oauth2.token.url";
  public static final String OAUTH_CLIENT_ID = "oauth2.client.id";
  public static final String OAUTH_CLIENT_SECRET = "oauth2.client.secret";
  public static final String OAUTH_TOKEN_PROPERTY = "oauth2.token.property";
  public static final String OAUTH_CLIENT_SCOPE = "oauth2.client.scope";
  public static final String OAUTH_CLIENT_AUTH_MODE = "oauth2.client.auth.mode";
  public static final String OAUTH_CLIENT_HEADERS = "oauth2.client.headers";
  public static final String OAUTH_CLIENT_HEADER_SEPARATOR = "oauth2.client.header.separator";
  public static final String OAUTH_JWT_ENABLED = "oauth2.jwt.enabled";
  public static final String OAUTH_JWT_KEYSTORE_TYPE = "oauth2.jwt.keystore.type";
  public static final String OAUTH_JWT_KEYSTORE_PATH = "oauth2.jwt.keystore.path";
  public static final String OAUTH_JWT_KEYSTORE_PASSWORD = "oauth2.jwt.keystore.password";
  public static final String OAUTH_JWT_CLAIMSET = "oauth2.jwt.claimset";
  public static final String OAUTH_JWT_SIGNATURE_ALGORITHM = "oauth2.jwt.signature.algorithm";

  /**
   * Prepended to every Kafka client SSL key, e.g. ssl.truststore.location becomes
   * https.ssl.truststore.location.
   */
  public static final String SSL_PREFIX = "https.";
  /**
   * Its own name also starts with https.ssl., so sslConfigs copies it as ssl.enabled along with
   * the real SSL keys.
   */
  public static final String SSL_ENABLED = "https.ssl.enabled";

  public static final String PROXY_HOST = "http.proxy.host";
  public static final String PROXY_PORT = "http.proxy.port";
  public static final String PROXY_USER = "http.proxy.user";
  public static final String PROXY_PASSWORD = "http.proxy.password";

  public static final String DISALLOW_LOCAL_IPS = "connection.disallow.local.ips";
  public static final String DISALLOW_PRIVATE_IPS = "connection.disallow.private.ips";
  public static final String DISALLOW_CLASS_E_IPS = "connection.disallow.class.e.ips";
  public static final String DISALLOW_CIDR_RANGES = "connection.disallow.cidr.ranges";
  public static final String ALLOW_CIDR_RANGES = "connection.allow.cidr.ranges";

  /**
   * Keys starting with reporter. are defined by ReporterConfig and handed to it with the prefix
   * removed.
   */
  public static final String REPORTER_PREFIX = "reporter.";

  /**
   * Built once at class load and shared by every instance. The string constants above are
   * compile-time constants, so they are set before config() runs.
   */
  private static final ConfigDef CONFIG_DEF = config();

  /**
   * Insertion-ordered, so iteration follows the order in which the patterns were listed.
   */
  private final Map<Pattern, String> regexReplacements;
  /**
   * Derived once in the constructor; the getters return these same objects instead of parsing
   * again.
   */
  private final RetriableHttpStatusCodes retriableStatusCodes;
  private final ReporterConfig reporterConfig;

  public HttpSinkConfig(Map<String, ?> originals) {
    // Parsing and validation against CONFIG_DEF happen here and throw ConfigException on bad
    // input, so the derived fields below can rely on parsed values.
    super(CONFIG_DEF, originals);
    // Must follow super, because it reads parsed strings through getString; it can itself throw
    // ConfigException or PatternSyntaxException.
    regexReplacements = parseRegexReplacements();
    // The validator in config() has already run this same parse, so a value that reaches this
    // point has been parsed once before.
    retriableStatusCodes = RetriableHttpStatusCodes.fromString(getString(RETRY_ON_STATUS_CODES));
    // The connector name comes from the raw properties and is null when absent. The reporter sees
    // only the reporter. entries, with the prefix stripped, so reporter.bootstrap.servers arrives
    // as bootstrap.servers.
    reporterConfig = new ReporterConfig(
        (String) originals.get("name"), null, null, originalsWithPrefix(REPORTER_PREFIX));
  }

  /**
   * Builds the keys through the small helpers below, each of which sets type, default, group and
   * documentation. It then converts them to a ConfigDef and adds the reporter and licence keys.
   * Order matters only where a later call refers to a key already defined, as keys.get does.
   */
  public static ConfigDef config() {
    ConfigKeys keys = new ConfigKeys();
    keys.define(HTTP_API_URL, Type.STRING)
        .validator(Validators.nonEmptyString())
        .importance(Importance.HIGH)
        .group(HTTP_GROUP)
        .documentation("The URL records are sent to. ${topic} and ${key} stand for the record's "
            + "topic and key, and ${a.b} for field b of field a of the record's value (only "
            + "with a batch size of 1).");
    // The default is upper case here, but the getter upper-cases anyway, so put and PUT give the
    // same method.
    choice(keys, REQUEST_METHOD, "POST", RequestMethod.getValidMethods(), HTTP_GROUP,
        "The HTTP method of the requests that carry records.");
    text(keys, HEADERS, "", HTTP_GROUP,
        "Headers added to every request, as name:value entries separated by " + HEADER_SEPARATOR
            + ".");
    text(keys, HEADER_SEPARATOR, "|", HTTP_GROUP, "The separator of the entries of " + HEADERS
        + ".");
    // Lower-case default; getRequestBodyFormat upper-cases it to STRING.
    choice(keys, REQUEST_BODY_FORMAT, "string", names(RecordFormat.values()), HTTP_GROUP,
        "How record values form the body: 'string' joins their text, 'json' writes them as JSON.");
    choice(keys, BEHAVIOR_ON_NULL_VALUES, "ignore", names(BehaviorOnNullValues.values()),
        HTTP_GROUP, "What to do with a record whose value is null: ignore, delete (a DELETE "
            + "request to the URL of the record's key), log, or fail.");
    flag(keys, SEND_DELETE_IN_ORDER, true, HTTP_GROUP,
        "Whether the pending batch of a key is sent before a DELETE for that key.");
    choice(keys, BEHAVIOR_ON_ERROR, "fail", names(BehaviorOnError.values()), HTTP_GROUP,
        "What to do when a request fails for good, or its report fails: ignore, log, or fail.");
    choice(keys, REPORT_ERRORS_AS, "error_string", names(ReportErrorAs.values()), HTTP_GROUP,
        "The value of an error report: the failure message, or the HTTP response body.");
    text(keys, REGEX_PATTERNS, "", HTTP_GROUP, "Regular expressions applied to each record's "
        + "text with the string body format, separated by " + REGEX_SEPARATOR + ".");
    text(keys, REGEX_REPLACEMENTS, "", HTTP_GROUP, "The replacement of each of "
        + REGEX_PATTERNS + ", in the same order; ${key} and ${topic} may be used.");
    text(keys, REGEX_SEPARATOR, "~", HTTP_GROUP, "The separator of " + REGEX_PATTERNS + " and "
        + REGEX_REPLACEMENTS + ".");
    number(keys, CONNECT_TIMEOUT_MS, 30000, 0, HTTP_GROUP,
        "Milliseconds to wait for a connection.");
    number(keys, REQUEST_TIMEOUT_MS, 30000, 0, HTTP_GROUP,
        "Milliseconds to wait for response data.");

    // With the default ${topic}, the rendered pattern is the same for all records of one topic.
    text(keys, BATCH_KEY_PATTERN, "${topic}", BATCH_GROUP, "Records whose pattern, with "
        + "${topic} and ${key} filled in, is the same are sent together.");
    // The minimum is 1. The default of 1 sends each record alone, which is why the test sees three
    // requests for three records.
    number(keys, BATCH_MAX_SIZE, 1, 1, BATCH_GROUP, "The most records in one request.");
    text(keys, BATCH_PREFIX, "", BATCH_GROUP, "Text before the records of a request.");
    text(keys, BATCH_SUFFIX, "", BATCH_GROUP, "Text after the records of a request.");
    text(keys, BATCH_SEPARATOR, ",", BATCH_GROUP, "Text between the records of a request with "
        + "the string body format.");
    flag(keys, BATCH_JSON_AS_ARRAY, false, BATCH_GROUP,
        "Whether a single JSON record is also sent as an array.");

    // The floor is 0, so max.retries=0 is accepted; the test's max.retries=2 leads to three
    // requests in all.
    number(keys, MAX_RETRIES, 10, 0, RETRY_GROUP, "Retries of a failed request.");
    number(keys, RETRY_BACKOFF_MS, 3000, 0, RETRY_GROUP,
        "Milliseconds of the first wait before a retry; later waits grow with jitter.");
    // An open range such as 400- reaches from 400 upward; the test narrows it to 503, so a 400 is
    // not retried.
    text(keys, RETRY_ON_STATUS_CODES, "400-", RETRY_GROUP, "The status codes to retry on, as "
        + "codes and ranges, e.g. 404,408,500-.");
    // Attached after text() has defined the key, because keys.get needs the key to exist. Any
    // runtime failure of the parser becomes a ConfigException naming this key, so validate()
    // reports it against retry.on.status.codes instead of failing outright.
    keys.get(RETRY_ON_STATUS_CODES).validator((name, value) -> {
      try {
        RetriableHttpStatusCodes.fromString((String) value);
      } catch (RuntimeException e) {
        throw new ConfigException(name, value, e.getMessage());
      }
    });

    // The lower-case default is mapped to an AuthType by getAuthType, which upper-cases it.
    choice(keys, AUTH_TYPE, "none", names(AuthType.values()), AUTH_GROUP,
        "How requests authenticate: none, basic or oauth2.");
    text(keys, AUTH_USERNAME, "", AUTH_GROUP, "The user name of basic authentication.");
    // PASSWORD type, so Kafka hides the value when the config is printed, and getAuthPassword
    // returns a Password wrapper.
    secret(keys, AUTH_PASSWORD, "", AUTH_GROUP, "The password of basic authentication.");
    text(keys, OAUTH_TOKEN_URL, "", AUTH_GROUP, "The URL OAuth2 tokens are fetched from.");
    text(keys, OAUTH_CLIENT_ID, "", AUTH_GROUP, "The OAuth2 client id.");
    secret(keys, OAUTH_CLIENT_SECRET, "", AUTH_GROUP, "The OAuth2 client secret.");
    text(keys, OAUTH_TOKEN_PROPERTY, "access_token", AUTH_GROUP,
        "The field of the token response that holds the token.");
    text(keys, OAUTH_CLIENT_SCOPE, "any", AUTH_GROUP, "The scope asked for with the token.");
    // Only header and url are offered; getOauthSecretsEncoding lower-cases the value for callers.
    choice(keys, OAUTH_CLIENT_AUTH_MODE, "header", Arrays.asList("header", "url"), AUTH_GROUP,
        "Whether the client id and secret are sent in a Basic header or in the form.");
    text(keys, OAUTH_CLIENT_HEADERS, "", AUTH_GROUP,
        "Headers of the token request, as name:value entries.");
    text(keys, OAUTH_CLIENT_HEADER_SEPARATOR, "|", AUTH_GROUP,
        "The separator of the entries of " + OAUTH_CLIENT_HEADERS + ".");
    flag(keys, OAUTH_JWT_ENABLED, false, AUTH_GROUP, "Whether the token request carries a JWT "
        + "signed with the key of the keystore (needs the url auth mode).");
    text(keys, OAUTH_JWT_KEYSTORE_TYPE, "JKS", AUTH_GROUP, "The type of the JWT keystore.");
    text(keys, OAUTH_JWT_KEYSTORE_PATH, "", AUTH_GROUP, "The path of the JWT keystore.");
    // The default is null rather than empty, which is why its getter maps a missing password to an
    // empty string.
    secret(keys, OAUTH_JWT_KEYSTORE_PASSWORD, null, AUTH_GROUP,
        "The password of the JWT keystore and its key.");
    text(keys, OAUTH_JWT_CLAIMSET, "", AUTH_GROUP, "The JWT's claims, as a JSON object.");
    // getOauthJwtSignatureAlgorithm upper-cases the chosen name, e.g. rs256 gives RS256.
    choice(keys, OAUTH_JWT_SIGNATURE_ALGORITHM, "RS256", SignatureAlgorithm.getValidValues(),
        AUTH_GROUP, "The algorithm the JWT is signed with.");

    flag(keys, SSL_ENABLED, false, SSL_GROUP, "Whether the https. SSL settings are used.");
    // A scratch ConfigDef holding Kafka's standard client SSL keys with their types, defaults and
    // validators.
    ConfigDef ssl = new ConfigDef();
    SslConfigs.addClientSslSupport(ssl);
    // Copies those keys into this connector's keys under the SSL group and with the https. prefix,
    // so they cannot clash with any unprefixed key here.
    keys.defineAll(new ConfigKeys().defineAll(ssl)
        .alter(key -> key.group(SSL_GROUP))
        .renameAll(name -> SSL_PREFIX + name));

    text(keys, PROXY_HOST, "", PROXY_GROUP, "The host of an HTTP proxy; none when empty.");
    // Port 0 is both the default and the lowest value accepted; only a non-blank host turns the
    // proxy on.
    number(keys, PROXY_PORT, 0, 0, PROXY_GROUP, "The port of the proxy.");
    text(keys, PROXY_USER, "", PROXY_GROUP, "The user name for the proxy.");
    secret(keys, PROXY_PASSWORD, "", PROXY_GROUP, "The password for the proxy.");

    flag(keys, DISALLOW_LOCAL_IPS, false, CONNECTION_GROUP,
        "Whether loopback, link-local and any-local addresses are refused.");
    flag(keys, DISALLOW_PRIVATE_IPS, false, CONNECTION_GROUP,
        "Whether private addresses are refused.");
    flag(keys, DISALLOW_CLASS_E_IPS, false, CONNECTION_GROUP,
        "Whether class E addresses are refused.");
    // LIST keys default to an empty string, which Kafka parses as an empty list.
    keys.define(DISALLOW_CIDR_RANGES, Type.LIST).defaultValue("").group(CONNECTION_GROUP)
        .documentation("CIDR ranges whose addresses are refused.");
    keys.define(ALLOW_CIDR_RANGES, Type.LIST).defaultValue("").group(CONNECTION_GROUP)
        .documentation("CIDR ranges whose addresses are allowed despite the other settings.");

    // Converts the collected keys, then adds the reporter definitions to the same ConfigDef under
    // the reporter. prefix.
    ConfigDef result = keys.toConfigDef();
    ReporterConfig.config().prefixKeyNames(REPORTER_PREFIX).addKeysTo(result, null);
    // Returns whatever ConfigDef the licensing helper gives back for the finished definition.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  /**
   * Helper for string keys with a default. None of these keys gets a validator, so any string,
   * including an empty one, is accepted.
   */
  private static void text(ConfigKeys keys, String name, String value, String group,
      String doc) {
    keys.define(name, Type.STRING).defaultValue(value).group(group).documentation(doc);
  }

  /**
   * Like text, but PASSWORD-typed; a null default is allowed, as the JWT keystore password uses.
   */
  private static void secret(ConfigKeys keys, String name, String value, String group,
      String doc) {
    keys.define(name, Type.PASSWORD).defaultValue(value).group(group).documentation(doc);
  }

  private static void flag(ConfigKeys keys, String name, boolean value, String group,
      String doc) {
    keys.define(name, Type.BOOLEAN).defaultValue(value).group(group).documentation(doc);
  }

  /**
   * An INT key whose only check is a lower bound; there is no upper bound, so very large timeouts
   * or sizes pass.
   */
  private static void number(ConfigKeys keys, String name, int value, int min, String group,
      String doc) {
    keys.define(name, Type.INT).defaultValue(value).validator(Validators.atLeast(min))
        .group(group).documentation(doc);
  }

  /**
   * A STRING key restricted to the given names; the enum-based lists come from names in
   * declaration order.
   */
  private static void choice(ConfigKeys keys, String name, String value, List<String> valid,
      String group, String doc) {
    keys.define(name, Type.STRING).defaultValue(value)
        .validator(Validators.oneStringOf(valid, false)).group(group).documentation(doc);
  }

  /**
   * Enum constant names exactly as declared, e.g. JSON and STRING for RecordFormat.
   */
  private static List<String> names(Enum<?>[] values) {
    return Arrays.stream(values).map(Enum::name).collect(Collectors.toList());
  }

  private <E extends Enum<E>> E enumValue(Class<E> type, String name) {
    // Upper-cases in the root locale so the result does not depend on the default locale, e.g.
    // json gives JSON. A name that is not a constant makes Enum.valueOf throw
    // IllegalArgumentException.
    return Enum.valueOf(type, getString(name).toUpperCase(Locale.ROOT));
  }

  /**
   * Pairs each pattern with the replacement at the same position, in the given order.
   */
  private Map<Pattern, String> parseRegexReplacements() {
    Map<Pattern, String> replacements = new LinkedHashMap<>();
    String patterns = getString(REGEX_PATTERNS);
    // An empty pattern list yields an empty map and ignores regex.replacements entirely, whatever
    // it holds.
    if (patterns.isEmpty()) {
      return replacements;
    }
    // Quoted so the separator is taken literally. An unquoted | would be an empty alternation and
    // would split between every character.
    String separator = Pattern.quote(getString(REGEX_SEPARATOR));
    // Limit -1 keeps trailing empty strings, so a~b~ yields three patterns, the last one empty,
    // and the count matches what was written.
    String[] regexes = patterns.split(separator, -1);
    // An empty replacements string still splits into one empty entry, so a single pattern with no
    // replacement text maps to an empty replacement.
    String[] values = getString(REGEX_REPLACEMENTS).split(separator, -1);
    // Mismatched counts fail the whole config; e.g. two patterns with one replacement gives an
    // error naming regex.replacements and the count 2.
    if (regexes.length != values.length) {
      throw new ConfigException(REGEX_REPLACEMENTS, getString(REGEX_REPLACEMENTS),
          "Needs one replacement for each of the " + regexes.length + " patterns");
    }
    for (int i = 0; i < regexes.length; i++) {
      // Patterns compile here, so a bad regex fails construction. Pattern has no value equality,
      // so a repeated regex adds a second entry instead of overwriting the first.
      replacements.put(Pattern.compile(regexes[i]), values[i]);
    }
    return replacements;
  }

  public String getHttpApiUrl() {
    return getString(HTTP_API_URL);
  }

  public RequestMethod getRequestMethod() {
    return enumValue(RequestMethod.class, REQUEST_METHOD);
  }

  public String getHeaders() {
    return getString(HEADERS);
  }

  public String getHeaderSeparator() {
    return getString(HEADER_SEPARATOR);
  }

  public RecordFormat getRequestBodyFormat() {
    return enumValue(RecordFormat.class, REQUEST_BODY_FORMAT);
  }

  /**
   * Returns the map built in the constructor; every caller shares that same map.
   */
  public Map<Pattern, String> getRegexReplacements() {
    return regexReplacements;
  }

  public BehaviorOnNullValues getBehaviorOnNullValues() {
    return enumValue(BehaviorOnNullValues.class, BEHAVIOR_ON_NULL_VALUES);
  }

  public boolean sendDeleteInOrder() {
    return getBoolean(SEND_DELETE_IN_ORDER);
  }

  public BehaviorOnError behaviorOnError() {
    return enumValue(BehaviorOnError.class, BEHAVIOR_ON_ERROR);
  }

  public ReportErrorAs reportErrorAs() {
    return enumValue(ReportErrorAs.class, REPORT_ERRORS_AS);
  }

  public int getConnectTimeoutMs() {
    return getInt(CONNECT_TIMEOUT_MS);
  }

  public int getRequestTimeoutMs() {
    return getInt(REQUEST_TIMEOUT_MS);
  }

  public String getBatchKeyPattern() {
    return getString(BATCH_KEY_PATTERN);
  }

  public int getBatchMaxSize() {
    return getInt(BATCH_MAX_SIZE);
  }

  public String getBatchPrefix() {
    return getString(BATCH_PREFIX);
  }

  public String getBatchSuffix() {
    return getString(BATCH_SUFFIX);
  }

  public String getBatchSeparator() {
    return getString(BATCH_SEPARATOR);
  }

  public boolean isBatchJsonAsArray() {
    return getBoolean(BATCH_JSON_AS_ARRAY);
  }

  public int getMaxRetries() {
    return getInt(MAX_RETRIES);
  }

  public int getRetryBackoffMs() {
    return getInt(RETRY_BACKOFF_MS);
  }

  public RetriableHttpStatusCodes getRetriableStatusCodes() {
    return retriableStatusCodes;
  }

  public AuthType getAuthType() {
    return enumValue(AuthType.class, AUTH_TYPE);
  }

  public String getAuthUsername() {
    return getString(AUTH_USERNAME);
  }

  public Password getAuthPassword() {
    return getPassword(AUTH_PASSWORD);
  }

  public String getOauthTokenUrl() {
    return getString(OAUTH_TOKEN_URL);
  }

  public String getOauthClientId() {
    return getString(OAUTH_CLIENT_ID);
  }

  public Password getOauthClientSecret() {
    return getPassword(OAUTH_CLIENT_SECRET);
  }

  public String getOauthTokenProperty() {
    return getString(OAUTH_TOKEN_PROPERTY);
  }

  public String getOauthClientScope() {
    return getString(OAUTH_CLIENT_SCOPE);
  }

  /**
   * "header" or "url", in lower case.
   */
  public String getOauthSecretsEncoding() {
    return getString(OAUTH_CLIENT_AUTH_MODE).toLowerCase(Locale.ROOT);
  }

  public String getOauthClientHeaders() {
    return getString(OAUTH_CLIENT_HEADERS);
  }

  public String getOauthClientHeaderSeparator() {
    return getString(OAUTH_CLIENT_HEADER_SEPARATOR);
  }

  public boolean shouldAddJwtToken() {
    return getBoolean(OAUTH_JWT_ENABLED);
  }

  public String getOauthJwtKeystoreType() {
    return getString(OAUTH_JWT_KEYSTORE_TYPE);
  }

  public String getOauthJwtKeystorePath() {
    return getString(OAUTH_JWT_KEYSTORE_PATH);
  }

  /**
   * The keystore password; empty when none is set.
   */
  public String getOauthJwtKeystorePassword() {
    Password password = getPassword(OAUTH_JWT_KEYSTORE_PASSWORD);
    // getPassword gives null when the null default was kept; value() unwraps a password that was
    // set.
    return password == null ? "" : password.value();
  }

  public String getOauthJwtClaimset() {
    return getString(OAUTH_JWT_CLAIMSET);
  }

  public String getOauthJwtSignatureAlgorithm() {
    return getString(OAUTH_JWT_SIGNATURE_ALGORITHM).toUpperCase(Locale.ROOT);
  }

  public boolean isProxyEnabled() {
    // The host is trimmed first, so a host of only spaces counts as no proxy.
    return !getProxyHost().trim().isEmpty();
  }

  public String getProxyHost() {
    return getString(PROXY_HOST);
  }

  public int getProxyPort() {
    return getInt(PROXY_PORT);
  }

  public String getProxyUser() {
    return getString(PROXY_USER);
  }

  public Password getProxyPassword() {
    return getPassword(PROXY_PASSWORD);
  }

  public boolean sslEnabled() {
    return getBoolean(SSL_ENABLED);
  }

  /**
   * The https.ssl.* settings under their Kafka names, without the "https." prefix.
   */
  public Map<String, Object> sslConfigs() {
    Map<String, Object> ssl = new HashMap<>();
    // values() holds parsed values, so passwords stay Password objects and lists stay lists in the
    // returned map.
    values().forEach((name, value) -> {
      // Keys after https. that do not start with ssl. are skipped; for the rest the prefix is cut,
      // e.g. https.ssl.keystore.type becomes ssl.keystore.type.
      if (name.startsWith(SSL_PREFIX + "ssl.")) {
        ssl.put(name.substring(SSL_PREFIX.length()), value);
      }
    });
    return ssl;
  }

  public boolean disallowLocalIps() {
    return getBoolean(DISALLOW_LOCAL_IPS);
  }

  public boolean disallowPrivateIps() {
    return getBoolean(DISALLOW_PRIVATE_IPS);
  }

  public boolean disallowClassEIps() {
    return getBoolean(DISALLOW_CLASS_E_IPS);
  }

  public List<String> disallowCidrRanges() {
    // Empty by default; each entry is returned as written, without any CIDR parsing here.
    return getList(DISALLOW_CIDR_RANGES);
  }

  public List<String> allowCidrRanges() {
    return getList(ALLOW_CIDR_RANGES);
  }

  /**
   * The JSON formatter gets the "request.body.format." settings, e.g.
   * request.body.format.schemas.enable.
   */
  public JsonFormatterConfig jsonFormatterConfig() {
    // Built anew on each call from the raw, unparsed properties, because those keys are not
    // defined here; the prefix and its dot are removed.
    return new JsonFormatterConfig(originalsWithPrefix(REQUEST_BODY_FORMAT + "."));
  }

  public ReporterConfig reporterConfig() {
    return reporterConfig;
  }
}
