/*
 * Defines and reads the configuration of an HTTP operation. config() assembles the keys for the
 * service URL, entity list, IP restrictions, proxy, limits, retries, authorization and SSL, and
 * the constructors parse a raw property map against that definition. Each value is read once in
 * the protected constructor into a final field, and the getters, many of them implementing
 * HttpClientConfig, return those fields. Authorization keys are shown or hidden according to
 * auth.type. SSL keys are taken from Kafka's client SSL definition, prefixed with https., and
 * shown only when https.ssl.enabled is true.
 */
package io.confluent.connect.operations.http.operation;

import io.confluent.connect.operations.OperationConfig;
import io.confluent.connect.operations.http.client.HttpClientConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.SslConfigs;
import org.apache.kafka.common.config.types.Password;

/**
 * Every instance field is final and is assigned once in the protected constructor from the parsed
 * configuration, so an instance does not change after construction.
 */
public class HttpOperationConfig
    extends OperationConfig
    implements HttpClientConfig {

  /* Service */
  public static final String ENTITY_NAMES = "entity.names";
  private static final String ENTITY_NAMES_DISPLAY = "Entity Names";
  private static final String ENTITY_NAMES_SIZE_DOC =
      "The entities that are to be extracted and written to Kafka.";

  public static final String SERVICE_URL = "url";
  private static final String SERVICE_URL_DOC = "Service URL.";
  private static final String SERVICE_URL_DISPLAY = "Service URL";

  /**
   * SSL Connection
   */
  public static final String SSL_ENABLED = "https.ssl.enabled";
  private static final String SSL_ENABLED_DOC =
      "Whether or not to connect to the endpoint via SSL.";
  private static final String SSL_ENABLED_DISPLAY = "SSL enabled";
  public static final boolean SSL_ENABLED_DEFAULT = false;

  /**
   * Proxy Connection
   */
  public static final String PROXY_HOST = "http.proxy.host";
  private static final String PROXY_HOST_DOC = "The host or ip of the http proxy.";
  private static final String PROXY_HOST_DISPLAY = "Proxy host";
  public static final String PROXY_HOST_DEFAULT = "";

  public static final String PROXY_PORT = "http.proxy.port";
  private static final String PROXY_PORT_DOC = "The port number of the http proxy.";
  private static final String PROXY_PORT_DISPLAY = "Proxy port";
  /**
   * Proxy host and user default to empty strings and the port to 0, so the whole proxy group can
   * be left out of the property map.
   */
  public static final int PROXY_PORT_DEFAULT = 0;

  public static final String PROXY_USER = "http.proxy.user";
  private static final String PROXY_USER_DOC =
      "The username to be used when authenticating with the http proxy.";
  private static final String PROXY_USER_DISPLAY = "Proxy username";
  public static final String PROXY_USER_DEFAULT = "";

  public static final String PROXY_PASSWORD = "http.proxy.password";
  private static final String PROXY_PASSWORD_DOC =
      "The password to be used when authenticating with the http proxy.";
  private static final String PROXY_PASSWORD_DISPLAY = "Proxy password";
  public static final String PROXY_PASSWORD_DEFAULT = "";

  /* Network Security */
  public static final String DISALLOW_LOCAL_IPS = "connection.disallow.local.ips";
  private static final String DISALLOW_LOCAL_IPS_DOC =
      "Disallow local IP addresses after DNS resolution.";
  private static final String DISALLOW_LOCAL_IPS_DISPLAY = "Disallow local IP addresses";
  public static final boolean DISALLOW_LOCAL_IPS_DEFAULT = false;

  public static final String DISALLOW_PRIVATE_IPS = "connection.disallow.private.ips";
  private static final String DISALLOW_PRIVATE_IPS_DOC =
      "Disallow private IP addresses after DNS resolution.";
  private static final String DISALLOW_PRIVATE_IPS_DISPLAY = "Disallow private IP addresses";
  public static final boolean DISALLOW_PRIVATE_IPS_DEFAULT = false;

  public static final String DISALLOW_CLASS_E_IPS = "connection.disallow.class.e.ips";
  private static final String DISALLOW_CLASS_E_IPS_DOC =
      "Disallow Class E IP addresses after DNS resolution.";
  private static final String DISALLOW_CLASS_E_IPS_DISPLAY = "Disallow class E IP addresses";
  public static final boolean DISALLOW_CLASS_E_IPS_DEFAULT = false;

  public static final String DISALLOW_CIDR_RANGES = "connection.disallow.cidr.ranges";
  private static final String DISALLOW_CIDR_RANGES_DOC =
      "Disallow IP addresses from the configured CIDR ranges after DNS resolution.";
  private static final String DISALLOW_CIDR_RANGES_DISPLAY = "Disallow CIDR ranges";
  /**
   * Both CIDR keys are of LIST type with an empty-string default, which Kafka's list parsing turns
   * into an empty list, so by default no ranges are listed.
   */
  public static final String DISALLOW_CIDR_RANGES_DEFAULT = "";

  public static final String ALLOW_CIDR_RANGES = "connection.allow.cidr.ranges";
  private static final String ALLOW_CIDR_RANGES_DOC =
      "Allow IP addresses from the configured CIDR ranges after DNS resolution.";
  private static final String ALLOW_CIDR_RANGES_DISPLAY = "Allow CIDR ranges";
  public static final String ALLOW_CIDR_RANGES_DEFAULT = "";

  /* Authorization */
  public static final String AUTH_TYPE = "auth.type";
  private static final String AUTH_TYPE_DOC =
      "Authentication type of the endpoint. Valid values are ``none``, "
      + "``basic``, ``oauth2``, ``bearer`` (Client Credentials grant type only).";
  private static final String AUTH_TYPE_DISPLAY = "Endpoint Authentication type";
  /**
   * Stored as the lower-cased string of AuthType.NONE, which fits the lower-case values listed in
   * AUTH_TYPE_DOC; the constructor upper-cases the value again before calling AuthType.valueOf.
   */
  public static final String AUTH_TYPE_DEFAULT = AuthType.NONE.toString().toLowerCase();

  public static final String AUTH_USERNAME = "connection.user";
  private static final String AUTH_USERNAME_DOC =
      "The username to be used with an endpoint requiring authentication.";
  private static final String AUTH_USERNAME_DISPLAY = "Auth username";
  public static final String AUTH_USERNAME_DEFAULT = "";

  public static final String AUTH_PASSWORD = "connection.password";
  private static final String AUTH_PASSWORD_DOC =
      "The password to be used with an endpoint requiring authentication.";
  private static final String AUTH_PASSWORD_DISPLAY = "Auth password";
  public static final String AUTH_PASSWORD_DEFAULT = "";

  public static final String BEARER_AUTH_TOKEN = "bearer.token";
  private static final String BEARER_AUTH_TOKEN_DOC =
      "The bearer authentication token to be used when "
      + "``auth.type=bearer``. The supplied token will be used as the value of "
      + "``Authorization`` header in HTTP requests.";
  private static final String BEARER_AUTH_TOKEN_DISPLAY = "Bearer token";
  public static final String BEARER_AUTH_TOKEN_DEFAULT = "";

  public static final String OAUTH_TOKEN_URL = "oauth2.token.url";
  private static final String OAUTH_TOKEN_URL_DOC =
      "The URL to be used for fetching OAUTH2 token. Client Credentials is the only supported "
      + "grant type.";
  private static final String OAUTH_TOKEN_URL_DISPLAY = "oauth2 token url";
  public static final String OAUTH_TOKEN_URL_DEFAULT = "";

  public static final String OAUTH_CLIENT_ID = "oauth2.client.id";
  private static final String OAUTH_CLIENT_ID_DOC = "The client id used when fetching OAuth2 token";
  private static final String OAUTH_CLIENT_ID_DISPLAY = "OAuth2 client id";
  public static final String OAUTH_CLIENT_ID_DEFAULT = "";

  public static final String OAUTH_CLIENT_SECRET = "oauth2.client.secret";
  private static final String OAUTH_CLIENT_SECRET_DOC = "The secret used when fetching OAuth2 token";
  private static final String OAUTH_CLIENT_SECRET_DISPLAY = "OAuth2 secret";
  public static final String OAUTH_CLIENT_SECRET_DEFAULT = "";

  public static final String OAUTH_TOKEN_PROPERTY = "oauth2.token.property";
  private static final String OAUTH_TOKEN_PROPERTY_DOC =
      "The name of the property containing the OAuth2 token returned by the http proxy. Default "
      + "value is ``access_token``.";
  private static final String OAUTH_TOKEN_PROPERTY_DISPLAY = "OAuth2 token property name";
  public static final String OAUTH_TOKEN_PROPERTY_DEFAULT = "access_token";

  public static final String OAUTH_CLIENT_SCOPE = "oauth2.client.scope";
  public static final String OAUTH_CLIENT_SCOPE_DEFAULT = "any";
  private static final String OAUTH_CLIENT_SCOPE_DOC =
      "The scope parameter sent to the service when fetching OAuth2 token.";
  private static final String OAUTH_CLIENT_SCOPE_DISPLAY = "OAuth2 scope";

  public static final String OAUTH_CLIENT_MODE = "oauth2.client.mode";
  /**
   * The default is the lower-cased string of OAuthClientMode.HEADER; the constructor upper-cases
   * the configured value to get the enum back, so header maps to HEADER.
   */
  public static final String OAUTH_CLIENT_MODE_DEFAULT = OAuthClientMode.HEADER.toString()
      .toLowerCase();
  private static final String OAUTH_CLIENT_MODE_DOC =
      "Specifies how to encode ``client_id`` and ``client_secret`` in the OAuth2 authorization "
      + "request. If set to ``header``, the credentials are encoded as an ``'Authorization: Basic "
      + "<base-64 encoded client_id:client_secret>'`` HTTP header. If set to 'url', then "
      + "``client_id`` and ``client_secret`` are sent as URL encoded parameters.";
  public static final String OAUTH_CLIENT_MODE_DISPLAY = "OAuth2 client mode";

  /* SSL */
  public static final String CONNECTION_SSL_CONFIG_PREFIX = "https.";

  /* Recommenders */
  public static final ConfigDef.Recommender OAUTH_RECOMMENDER = Recommenders.visibleIf(
      AUTH_TYPE, value -> AuthType.OAUTH2.name().equalsIgnoreCase(value.toString())
  );

  /**
   * Each auth recommender makes its keys visible only when auth.type equals the enum name,
   * ignoring case, so basic, BASIC and Basic all reveal connection.user and connection.password;
   * OAUTH_RECOMMENDER above does the same for the oauth2 keys.
   */
  public static final ConfigDef.Recommender BASIC_RECOMMENDER = Recommenders.visibleIf(
      AUTH_TYPE, value -> AuthType.BASIC.name().equalsIgnoreCase(value.toString())
  );

  public static final ConfigDef.Recommender BEARER_RECOMMENDER = Recommenders.visibleIf(
      AUTH_TYPE, value -> AuthType.BEARER.name().equalsIgnoreCase(value.toString())
  );

  /**
   * The Password fields keep secrets in Kafka's Password wrapper, whose toString prints a
   * placeholder instead of the secret.
   */
  private final String serviceUrl;
  private final List<String> entityNames;
  private final String proxyHost;
  private final int proxyPort;
  private final String proxyUser;
  private final Password proxyPassword;
  private final AuthType authType;
  private final String authUsername;
  private final Password authPassword;
  private final Password bearerAuthToken;
  private final String oauthTokenUrl;
  private final String oauthClientId;
  private final Password oauthClientSecret;
  private final String oauthTokenProperty;
  private final String oauthClientScope;
  private final OAuthClientMode oauthClientSendMode;
  private final boolean sslEnabled;

  /**
   * IP restriction values, read from internal keys and exposed only through the HttpClientConfig
   * getters below.
   */
  private final boolean disallowLocalIps;
  private final boolean disallowPrivateIps;
  private final boolean disallowClassEIps;
  private final List<String> disallowedCidrRanges;
  private final List<String> allowedCidrRanges;

  /**
   * SSL values read from the https.-prefixed copies of Kafka's client SSL keys, for example
   * https.ssl.keystore.location.
   */
  private final String sslProtocol;
  private final String keystoreType;
  private final String keystoreLocation;
  private final Password keystorePassword;
  private final Password keyPassword;
  private final String truststoreLocation;
  private final Password truststorePassword;

  /**
   * Builds a new key set on every call. The group name passed to each helper labels its keys, and
   * the order of the calls sets the order in which the groups are defined.
   */
  public static ConfigKeys config() {
    ConfigKeys configKeys = new ConfigKeys();
    addServiceUrl(configKeys, "Service");
    addEntities(configKeys, "Service");
    addIpRestrictionConfigs(configKeys, "Connection");
    addProxy(configKeys, "Proxy");
    addLimits(configKeys, "Limits");
    addRetries(configKeys, "Retries");
    addAuthorization(configKeys, "Authorization");
    addSslSupport(configKeys, "SSL");
    return configKeys;
  }

  /**
   * noDefaultValue makes url required, so a map without it fails parsing. The validator is given
   * the http and https schemes, so the value must be a URI with one of them.
   */
  public static void addServiceUrl(ConfigKeys configDef, String group) {
    configDef.define(SERVICE_URL, ConfigDef.Type.STRING)
        .noDefaultValue()
        .documentation(SERVICE_URL_DOC)
        .displayName(SERVICE_URL_DISPLAY)
        .validator(Validators.validUri("http", "https"))
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.LONG)
        .end();
  }

  /**
   * All five keys are marked internal and default to no restriction: the three booleans are false
   * and the two CIDR lists are empty.
   */
  public static void addIpRestrictionConfigs(ConfigKeys configDef, String group) {
    configDef.define(DISALLOW_LOCAL_IPS, ConfigDef.Type.BOOLEAN)
        .internal(true)
        .defaultValue(DISALLOW_LOCAL_IPS_DEFAULT)
        .documentation(DISALLOW_LOCAL_IPS_DOC)
        .displayName(DISALLOW_LOCAL_IPS_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.SHORT)
        .end();
    configDef.define(DISALLOW_PRIVATE_IPS, ConfigDef.Type.BOOLEAN)
        .internal(true)
        .defaultValue(DISALLOW_PRIVATE_IPS_DEFAULT)
        .documentation(DISALLOW_PRIVATE_IPS_DOC)
        .displayName(DISALLOW_PRIVATE_IPS_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.SHORT)
        .end();
    configDef.define(DISALLOW_CLASS_E_IPS, ConfigDef.Type.BOOLEAN)
        .internal(true)
        .defaultValue(DISALLOW_CLASS_E_IPS_DEFAULT)
        .documentation(DISALLOW_CLASS_E_IPS_DOC)
        .displayName(DISALLOW_CLASS_E_IPS_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.SHORT)
        .end();
    configDef.define(DISALLOW_CIDR_RANGES, ConfigDef.Type.LIST)
        .internal(true)
        .defaultValue(DISALLOW_CIDR_RANGES_DEFAULT)
        .documentation(DISALLOW_CIDR_RANGES_DOC)
        .displayName(DISALLOW_CIDR_RANGES_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.SHORT)
        .end();
    configDef.define(ALLOW_CIDR_RANGES, ConfigDef.Type.LIST)
        .internal(true)
        .defaultValue(ALLOW_CIDR_RANGES_DEFAULT)
        .documentation(ALLOW_CIDR_RANGES_DOC)
        .displayName(ALLOW_CIDR_RANGES_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.MEDIUM)
        .width(ConfigDef.Width.SHORT)
        .end();
  }

  /**
   * entity.names has no default, so it must be supplied. As a LIST it is split on commas, so a,b
   * gives two entries, and the value is also checked with the non-empty-string validator.
   */
  public static void addEntities(ConfigKeys configDef, String group) {
    configDef.define(ENTITY_NAMES, ConfigDef.Type.LIST)
        .noDefaultValue()
        .documentation(ENTITY_NAMES_SIZE_DOC)
        .displayName(ENTITY_NAMES_DISPLAY)
        .validator(Validators.nonEmptyString())
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.LONG)
        .end();
  }

  /**
   * Every proxy key has a default, so the proxy group is optional; only the port carries a
   * validator.
   */
  public static void addProxy(ConfigKeys configDef, String group) {
    configDef.define(PROXY_HOST, ConfigDef.Type.STRING)
        .defaultValue(PROXY_HOST_DEFAULT)
        .documentation(PROXY_HOST_DOC)
        .displayName(PROXY_HOST_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .end();
    configDef.define(PROXY_PORT, ConfigDef.Type.INT)
        .defaultValue(PROXY_PORT_DEFAULT)
        .documentation(PROXY_PORT_DOC)
        .displayName(PROXY_PORT_DISPLAY)
        .validator(Validators.between(0, 65535))
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.SHORT)
        .end();
    configDef.define(PROXY_USER, ConfigDef.Type.STRING)
        .defaultValue(PROXY_USER_DEFAULT)
        .documentation(PROXY_USER_DOC)
        .displayName(PROXY_USER_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .end();
    // PASSWORD type makes the parsed value a Password, so the proxy password is masked wherever
    // the parsed configuration is printed.
    configDef.define(PROXY_PASSWORD, ConfigDef.Type.PASSWORD)
        .defaultValue(PROXY_PASSWORD_DEFAULT)
        .documentation(PROXY_PASSWORD_DOC)
        .displayName(PROXY_PASSWORD_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .end();
  }

  public static void addAuthorization(ConfigKeys configDef, String group) {
    // auth.type is validated against the AuthType constants and its recommender offers them. Every
    // other key in this method declares dependsUpon(AUTH_TYPE), and their recommenders read
    // auth.type to decide visibility.
    configDef.define(AUTH_TYPE, ConfigDef.Type.STRING)
        .defaultValue(AUTH_TYPE_DEFAULT)
        .documentation(AUTH_TYPE_DOC)
        .displayName(AUTH_TYPE_DISPLAY)
        .defaultValue(AUTH_TYPE_DEFAULT)
        .validator(Validators.oneOf(AuthType.class))
        .recommender(Recommenders.enumValues(AuthType.class))
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .end();
    configDef.define(AUTH_USERNAME, ConfigDef.Type.STRING)
        .defaultValue(AUTH_USERNAME_DEFAULT)
        .documentation(AUTH_USERNAME_DOC)
        .displayName(AUTH_USERNAME_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(BASIC_RECOMMENDER)
        .end();
    configDef.define(AUTH_PASSWORD, ConfigDef.Type.PASSWORD)
        .defaultValue(AUTH_PASSWORD_DEFAULT)
        .documentation(AUTH_PASSWORD_DOC)
        .displayName(AUTH_PASSWORD_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(BASIC_RECOMMENDER)
        .end();
    configDef.define(BEARER_AUTH_TOKEN, ConfigDef.Type.PASSWORD)
        .defaultValue(BEARER_AUTH_TOKEN_DEFAULT)
        .documentation(BEARER_AUTH_TOKEN_DOC)
        .displayName(BEARER_AUTH_TOKEN_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(BEARER_RECOMMENDER)
        .end();
    // The validator accepts a null or blank value, which is the default, or else an http or https
    // URI. This lets the blank default pass whatever auth.type is set to, while a non-blank token
    // URL must still be well formed.
    configDef.define(OAUTH_TOKEN_URL, ConfigDef.Type.STRING)
        .defaultValue(OAUTH_TOKEN_URL_DEFAULT)
        .documentation(OAUTH_TOKEN_URL_DOC)
        .displayName(OAUTH_TOKEN_URL_DISPLAY)
        .validator(Validators.nullOrBlank().or(Validators.validUri("http", "https")))
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(OAUTH_RECOMMENDER)
        .end();
    configDef.define(OAUTH_CLIENT_ID, ConfigDef.Type.STRING)
        .defaultValue(OAUTH_CLIENT_ID_DEFAULT)
        .documentation(OAUTH_CLIENT_ID_DOC)
        .displayName(OAUTH_CLIENT_ID_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(OAUTH_RECOMMENDER)
        .end();
    configDef.define(OAUTH_CLIENT_SECRET, ConfigDef.Type.PASSWORD)
        .defaultValue(OAUTH_CLIENT_SECRET_DEFAULT)
        .documentation(OAUTH_CLIENT_SECRET_DOC)
        .displayName(OAUTH_CLIENT_SECRET_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(OAUTH_RECOMMENDER)
        .end();
    configDef.define(OAUTH_TOKEN_PROPERTY, ConfigDef.Type.STRING)
        .defaultValue(OAUTH_TOKEN_PROPERTY_DEFAULT)
        .documentation(OAUTH_TOKEN_PROPERTY_DOC)
        .displayName(OAUTH_TOKEN_PROPERTY_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.MEDIUM)
        .dependsUpon(AUTH_TYPE)
        .recommender(OAUTH_RECOMMENDER)
        .end();
    // Validated against the OAuthClientMode constants, so the constructor's valueOf on the
    // upper-cased string finds a matching constant.
    configDef.define(OAUTH_CLIENT_MODE, ConfigDef.Type.STRING)
        .defaultValue(OAUTH_CLIENT_MODE_DEFAULT)
        .documentation(OAUTH_CLIENT_MODE_DOC)
        .displayName(OAUTH_CLIENT_MODE_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.LOW)
        .width(ConfigDef.Width.SHORT)
        .validator(Validators.oneOf(OAuthClientMode.class))
        .dependsUpon(AUTH_TYPE)
        .recommender(OAUTH_RECOMMENDER)
        .end();
    // Scope defaults to any and, like the other OAuth keys, is visible only when auth.type is
    // oauth2.
    configDef.define(OAUTH_CLIENT_SCOPE, ConfigDef.Type.STRING)
        .defaultValue(OAUTH_CLIENT_SCOPE_DEFAULT)
        .documentation(OAUTH_CLIENT_SCOPE_DOC)
        .displayName(OAUTH_CLIENT_SCOPE_DISPLAY)
        .importance(ConfigDef.Importance.LOW)
        .width(ConfigDef.Width.SHORT)
        .dependsUpon(AUTH_TYPE)
        .recommender(OAUTH_RECOMMENDER)
        .end();
  }

  public static void addSslSupport(ConfigKeys configDef, String group) {
    // https.ssl.enabled is defined first, so the second define call at the end of this method can
    // attach the SSL keys to it as dependents.
    configDef.define(SSL_ENABLED, ConfigDef.Type.BOOLEAN)
        .defaultValue(SSL_ENABLED_DEFAULT)
        .documentation(SSL_ENABLED_DOC)
        .displayName(SSL_ENABLED_DISPLAY)
        .group(group)
        .importance(ConfigDef.Importance.HIGH)
        .width(ConfigDef.Width.SHORT)
        .end();

    // Kafka's client SSL keys, such as ssl.protocol and ssl.keystore.location, are collected into
    // a plain ConfigDef and then copied into a ConfigKeys, so they can be changed and renamed in
    // bulk.
    ConfigDef sslConfig = new ConfigDef();
    SslConfigs.addClientSslSupport(sslConfig);
    // The recommender uses Boolean.TRUE.equals, so a false or null value hides every SSL key.
    ConfigDef.Recommender sslEnabledRecommender = Recommenders.visibleIf(SSL_ENABLED,
        value -> Boolean.TRUE.equals(value));
    ConfigKeys sslConfigDef = new ConfigKeys();
    sslConfigDef.defineAll(sslConfig);
    // Every copied SSL key is moved into this method's group and given the SSL-enabled
    // recommender.
    sslConfigDef.alter(configKey -> configKey
        .group(group)
        .recommender(sslEnabledRecommender)
    );
    // Renaming must happen before the keys are merged and before keyNames() is read below, so the
    // main definition and the dependents list both use the prefixed names; ssl.truststore.location
    // becomes https.ssl.truststore.location, the same name the constructor reads.
    sslConfigDef.renameAll(
        previousName -> CONNECTION_SSL_CONFIG_PREFIX + previousName);
    configDef.defineAll(sslConfigDef);
    // This second define call on https.ssl.enabled sets its dependents to the prefixed SSL key
    // names, copied into a new ArrayList; it has to come after renameAll, or the list would hold
    // the unprefixed names.
    configDef.define(SSL_ENABLED).dependents(new ArrayList<>(sslConfigDef.keyNames()));
  }

  /**
   * Builds a fresh definition from config() for each instance and passes it, with the raw map, to
   * the protected constructor.
   */
  public HttpOperationConfig(Map<?, ?> originals) {
    this(config().toConfigDef(), originals);
  }

  /**
   * Subclasses can pass an extended definition here. It must contain every key read below, because
   * each getter call looks up a key by name, and the lookup throws if the key is not defined.
   */
  protected HttpOperationConfig(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals);

    serviceUrl = getString(SERVICE_URL);
    // Wrapped in an unmodifiable view, so callers of entityNames() cannot change the list.
    entityNames = Collections.unmodifiableList(getList(ENTITY_NAMES));
    proxyHost = getString(PROXY_HOST);
    proxyPort = getInt(PROXY_PORT);
    proxyUser = getString(PROXY_USER);
    proxyPassword = getPassword(PROXY_PASSWORD);
    // Upper-cased with Locale.ROOT to match the constant names, so oauth2 becomes OAUTH2. valueOf
    // throws IllegalArgumentException for any string that has no matching constant.
    authType = AuthType.valueOf(getString(AUTH_TYPE).toUpperCase(Locale.ROOT));
    authUsername = getString(AUTH_USERNAME);
    authPassword = getPassword(AUTH_PASSWORD);
    bearerAuthToken = getPassword(BEARER_AUTH_TOKEN);
    oauthTokenUrl = getString(OAUTH_TOKEN_URL);
    oauthClientId = getString(OAUTH_CLIENT_ID);
    oauthClientSecret = getPassword(OAUTH_CLIENT_SECRET);
    oauthTokenProperty = getString(OAUTH_TOKEN_PROPERTY);
    oauthClientScope = getString(OAUTH_CLIENT_SCOPE);
    // The same string-to-enum mapping for the client mode, so header becomes HEADER.
    oauthClientSendMode =
        OAuthClientMode.valueOf(getString(OAUTH_CLIENT_MODE).toUpperCase());

    sslEnabled = getBoolean(SSL_ENABLED);

    // These internal keys all have defaults, so the reads succeed even when the map omits them.
    disallowLocalIps = getBoolean(DISALLOW_LOCAL_IPS);
    disallowPrivateIps = getBoolean(DISALLOW_PRIVATE_IPS);
    disallowClassEIps = getBoolean(DISALLOW_CLASS_E_IPS);
    disallowedCidrRanges = getList(DISALLOW_CIDR_RANGES);
    allowedCidrRanges = getList(ALLOW_CIDR_RANGES);

    // Each SSL key is read under the https. prefix applied in addSslSupport. In Kafka's client SSL
    // definition the location and password keys default to null, and the two configured-checks
    // below test for that.
    sslProtocol = getString(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_PROTOCOL_CONFIG);
    keystoreType = getString(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_KEYSTORE_TYPE_CONFIG);
    keystoreLocation =
        getString(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG);
    keystorePassword =
        getPassword(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG);
    keyPassword = getPassword(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_KEY_PASSWORD_CONFIG);
    truststoreLocation =
        getString(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG);
    truststorePassword =
        getPassword(CONNECTION_SSL_CONFIG_PREFIX + SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG);
  }

  public String serviceUrl() {
    return serviceUrl;
  }

  /**
   * Returns the unmodifiable view built in the constructor.
   */
  public List<String> entityNames() {
    return entityNames;
  }

  /**
   * The proxy getters return the parsed values unchanged, including the empty-string and 0
   * defaults when no proxy is set.
   */
  @Override
  public String proxyHost() {
    return proxyHost;
  }

  @Override
  public int proxyPort() {
    return proxyPort;
  }

  @Override
  public String proxyUser() {
    return proxyUser;
  }

  @Override
  public Password proxyPassword() {
    return proxyPassword;
  }

  /**
   * Already mapped to the enum in the constructor, so callers compare constants instead of
   * strings.
   */
  public AuthType authType() {
    return authType;
  }

  public String authUsername() {
    return authUsername;
  }

  public Password authPassword() {
    return authPassword;
  }

  /**
   * The secret getters return Kafka Password wrappers, and callers call value() to get the text.
   */
  public Password bearerAuthToken() {
    return bearerAuthToken;
  }

  public String oauthTokenUrl() {
    return oauthTokenUrl;
  }

  public String oauthClientId() {
    return oauthClientId;
  }

  public Password oauthClientSecret() {
    return oauthClientSecret;
  }

  public String oauthTokenProperty() {
    return oauthTokenProperty;
  }

  public String oauthClientScope() {
    return oauthClientScope;
  }

  public OAuthClientMode oauthClientSendMode() {
    return oauthClientSendMode;
  }

  /**
   * Reflects only https.ssl.enabled; the keystore and truststore checks below do not look at it.
   */
  @Override
  public boolean isSslEnabled() {
    return sslEnabled;
  }

  @Override
  public boolean disallowLocalIps() {
    return disallowLocalIps;
  }

  @Override
  public boolean disallowPrivateIps() {
    return disallowPrivateIps;
  }

  @Override
  public boolean disallowClassEIps() {
    return disallowClassEIps;
  }

  /**
   * Returned as parsed; it is an empty list when the key keeps its default.
   */
  @Override
  public List<String> disallowedCidrRanges() {
    return disallowedCidrRanges;
  }

  @Override
  public List<String> allowedCidrRanges() {
    return allowedCidrRanges;
  }

  @Override
  public String keystoreType() {
    return keystoreType;
  }

  @Override
  public String keystoreLocation() {
    return keystoreLocation;
  }

  @Override
  public String truststoreLocation() {
    return truststoreLocation;
  }

  @Override
  public Password keyPassword() {
    return keyPassword;
  }

  @Override
  public Password keystorePassword() {
    return keystorePassword;
  }

  @Override
  public Password truststorePassword() {
    return truststorePassword;
  }

  /**
   * True only when the keystore location is non-null and non-empty and both the keystore password
   * and the key password are set. A location with only the keystore password set gives false.
   */
  @Override
  public boolean isKeystoreConfigured() {
    return !Strings.isNullOrEmpty(keystoreLocation) && !Objects.isNull(keystorePassword)
        && !Objects.isNull(keyPassword);
  }

  /**
   * Requires a non-empty truststore location and a non-null truststore password; an empty location
   * string counts as unset.
   */
  @Override
  public boolean isTruststoreConfigured() {
    return !Strings.isNullOrEmpty(truststoreLocation) && !Objects.isNull(truststorePassword);
  }

  /**
   * Parsed from https.ssl.protocol, whose default comes from Kafka's client SSL definition.
   */
  @Override
  public String sslProtocol() {
    return sslProtocol;
  }
}
