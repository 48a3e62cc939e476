/*
 * Defines, parses and reads the settings for a JMS sink connection to IBM MQ. The static config()
 * builds one Kafka ConfigDef from four sources: the MQ connection keys, the TLS keys, the shared
 * JMS base, format and producer keys, and the license keys. The constructor passes the caller's
 * map and that definition to the superclass to parse, then runs a cross-key check that per-key
 * validators cannot express. The typed getters only read values that are already parsed. The
 * nested validators check single values during parsing, and the recommenders decide which keys a
 * configuration UI shows.
 */
package io.confluent.connect.jms;

import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * Every instance is built from the same ConfigDef that config() returns, so any key a getter reads
 * must be defined in config(); otherwise the getter fails at runtime.
 */
public class IbmMqSinkConnectorConfig extends JmsConnectorConfig {

  /**
   * Group label under which the MQ connection keys are listed in generated docs and UIs; the TLS
   * keys use IBM_MQ_SECURE_CONNECTION_GROUP instead.
   */
  private static final String IBMMQ_CONNECTION_GROUP = "IBM MQ Connection";

  public static final String HOSTNAME_CONFIG = "mq.hostname";
  private static final String HOSTNAME_DISPLAY = "IBM MQ Broker Hostname";
  private static final String HOSTNAME_DOC = "The hostname of the IBM MQ broker.";
  /**
   * NO_DEFAULT_VALUE makes the key required, so Kafka throws a ConfigException during parsing if
   * the map does not supply it.
   */
  public static final Object HOSTNAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String PORT_CONFIG = "mq.port";
  private static final String PORT_DISPLAY = "IBM MQ Broker Port";
  private static final String PORT_DOC = "The TCP listener port of the IBM MQ broker.";
  public static final int PORT_DEFAULT = 1414;

  public static final String QUEUE_MANAGER_CONFIG = "mq.queue.manager";
  private static final String QUEUE_MANAGER_DISPLAY = "Queue Manager";
  private static final String QUEUE_MANAGER_DOC = "The name of the queue manager.";
  public static final Object QUEUE_MANAGER_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String TRANSPORT_TYPE_CONFIG = "mq.transport.type";
  private static final String TRANSPORT_TYPE_DISPLAY = "Transport Type";
  private static final String TRANSPORT_TYPE_DOC =
      "The type of transport to use when connecting to IBM MQ.";
  /**
   * Yields the lower-case enum name, "client", which must still pass the oneOf validator and the
   * valueOfIgnoreCase lookup in transportType().
   */
  public static final String TRANSPORT_TYPE_DEFAULT = TransportType.CLIENT.name().toLowerCase();

  public static final String CHANNEL_CONFIG = "mq.channel";
  private static final String CHANNEL_DISPLAY = "Channel";
  private static final String CHANNEL_DOC =
      "The channel for client connections. This is only required when ``mq.transport.type`` is set to "
      + "``client`` (the default); in other cases, it is ignored and can be set to an empty value.";
  /**
   * Required even when the transport is not client, so those setups must still supply the key,
   * possibly with an empty value, or parsing fails.
   */
  public static final Object CHANNEL_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String SSL_CIPHER_SUITE_CONFIG = "mq.ssl.cipher.suite";
  private static final String SSL_CIPHER_SUITE_DISPLAY = "SSL Cipher Suite";
  private static final String SSL_CIPHER_SUITE_DOC = "The CipherSuite for SSL connections.";
  /**
   * An empty string rather than null, so sslCipherSuite() returns "" when nothing is configured,
   * and callers must test for emptiness, not null.
   */
  public static final String SSL_CIPHER_SUITE_DEFAULT = "";

  public static final String SSL_FIPS_REQUIRED_CONFIG = "mq.ssl.fips.required";
  private static final String SSL_FIPS_REQUIRED_DISPLAY = "SSL FIPS Required";
  private static final String SSL_FIPS_REQUIRED_DOC = "Whether SSL FIPS is required.";
  /**
   * Private, unlike most defaults here, so code outside this class cannot refer to it.
   */
  private static final boolean SSL_FIPS_REQUIRED_DEFAULT = false;

  public static final String SSL_PEER_NAME_CONFIG = "mq.ssl.peer.name";
  private static final String SSL_PEER_NAME_DISPLAY = "SSL Peer Name";
  private static final String SSL_PEER_NAME_DOC =
      "Sets a distinguished name (DN) pattern. If sslCipherSuite is set, this pattern can ensure that the "
      + "correct queue manager is used. The connection attempt fails if the DN provided by the "
      + "queue manager does not match this pattern.";

  public static final String SSL_PEER_NAME_DEFAULT = "";

  public static final String TLS_PROTOCOL_CONFIG = "mq.tls.protocol";
  private static final String TLS_PROTOCOL_DOC =
          "The TLS protocol version for secure connections to IBM MQ. The default is ``TLSv1.2``, "
          + "which should be fine for most cases, though the actual set of allowed values will depend on the JVM. "
          + "Recent JVMs support ``TLSv1.3`` and ``TLSv1.2``, ``TLSv1.1`` and ``TLS``. "
          + "Older JVMs may support ``SSL``, ``SSLv2`` and ``SSLv3``, but these versions are discouraged "
          + "due to known security vulnerabilities.";
  private static final String TLS_PROTOCOL_DISPLAY = "TLS Protocol";
  private static final String DEFAULT_TLS_PROTOCOL = "TLSv1.2";
  /**
   * Exact strings accepted by the oneOf validator on mq.tls.protocol; the default "TLSv1.2" is
   * among them.
   */
  private static final List<String> VALID_TLS_PROTOCOL_VALUES = Arrays.asList(
          "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS", "SSL", "SSLv2", "SSLv3");

  public static final String TLS_KEYSTORE_TYPE_CONFIG = "mq.tls.keystore.type";
  private static final String TLS_KEYSTORE_TYPE_DOC =
          "The file format of the key store file. This is required only when using secure TLS communication with IBM MQ.";
  private static final String DEFAULT_TLS_KEYSTORE_TYPE = "JKS";
  private static final String TLS_KEYSTORE_TYPE_DISPLAY = "TLS Keystore Type";

  public static final String TLS_KEYSTORE_LOCATION_CONFIG = "mq.tls.keystore.location";
  private static final String TLS_KEYSTORE_LOCATION_DOC =
          "The location of the key store file. This is required only when using secure TLS communication with IBM MQ.";
  /**
   * A null default means the key is optional; the location validator and validateTruststoreConfigs
   * both treat null as "no keystore configured".
   */
  private static final String DEFAULT_TLS_KEYSTORE_LOCATION = null;
  private static final String TLS_KEYSTORE_LOCATION_DISPLAY = "TLS Keystore Location";

  public static final String TLS_KEYSTORE_PASSWORD_CONFIG = "mq.tls.keystore.password";
  private static final String TLS_KEYSTORE_PASSWORD_DOC =
          "The store password for the key store file. This is optional for client and only needed "
          + "if ``mq.tls.keystore.location`` is configured.";
  private static final String DEFAULT_TLS_KEYSTORE_PASSWORD = null;
  private static final String TLS_KEYSTORE_PASSWORD_DISPLAY = "TLS Keystore Password";

  public static final String TLS_KEY_PASSWORD_CONFIG = "mq.tls.key.password";
  private static final String TLS_KEY_PASSWORD_DOC =
          "The password of the private key used for secure TLS communication with IBM MQ.";
  public static final String TLS_KEY_PASSWORD_DISPLAY = "TLS Key Password";
  public static final String DEFAULT_TLS_KEY_PASSWORD = null;

  public static final String TLS_TRUSTSTORE_TYPE_CONFIG = "mq.tls.truststore.type";
  private static final String TLS_TRUSTSTORE_TYPE_DOC =
          "The file format of the trust store file. This is required when using TLS and secure communication with IBM MQ.";
  private static final String DEFAULT_TLS_TRUSTSTORE_TYPE = "JKS";
  private static final String TLS_TRUSTSTORE_TYPE_DISPLAY = "TLS Truststore Type";

  public static final String TLS_TRUSTSTORE_LOCATION_CONFIG = "mq.tls.truststore.location";
  private static final String TLS_TRUSTSTORE_LOCATION_DOC =
          "The location of the trust store file. This is required only when using secure TLS communication with IBM MQ.";
  private static final String DEFAULT_TLS_TRUSTSTORE_LOCATION = null;
  private static final String TLS_TRUSTSTORE_LOCATION_DISPLAY = "TLS Truststore Location";

  public static final String TLS_TRUSTSTORE_PASSWORD_CONFIG = "mq.tls.truststore.password";
  public static final String TLS_TRUSTSTORE_PASSWORD_DOC =
          "The password for the trust store file. If a password is not set access to the truststore is still "
          + "available, but integrity checking is disabled. This is required only when using secure TLS "
          + "communication with IBM MQ.";
  private static final String DEFAULT_TLS_TRUSTSTORE_PASSWORD = null;
  private static final String TLS_TRUSTSTORE_PASSWORD_DISPLAY = "TLS Truststore Password";

  public static final String TLS_KEYMANAGER_ALGORITHM_CONFIG = "mq.tls.keymanager.algorithm";
  public static final String TLS_KEYMANAGER_ALGORITHM_DOC =
          "The algorithm used by key manager factory for SSL connections. Default value is the key manager factory "
          + "algorithm configured for the Java Virtual Machine. This is required only when using secure TLS "
          + "communication with IBM MQ.";
  /**
   * Computed once when the class loads, from the running JVM's configured key manager algorithm,
   * so the default can differ between JVMs.
   */
  public static final String DEFAULT_TLS_KEYMANGER_ALGORITHM = KeyManagerFactory.getDefaultAlgorithm();
  private static final String TLS_KEYMANAGER_ALGORITHM_DISPLAY = "TLS KeyManager Algoritm";
  private static final List<String> VALID_KEYMANAGER_ALGORITHM_VALUES = Arrays.asList("PKIX", "SunX509");

  public static final String TLS_TRUSTMANAGER_ALGORITHM_CONFIG = "mq.tls.trustmanager.algorithm";
  public static final String TLS_TRUSTMANAGER_ALGORITHM_DOC =
          "The algorithm used by trust manager factory for SSL connections. Default value is the trust "
          + "manager factory algorithm configured for the Java Virtual Machine. This is required only when "
          + "using secure TLS communication with IBM MQ.";
  /**
   * Like the key manager default, this is read from the JVM when the class loads, not fixed in
   * code.
   */
  public static final String DEFAULT_TLS_TRUSTMANAGER_ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();
  private static final String TLS_TRUSTMANAGER_ALGORITHM_DISPLAY = "TLS TrustManager Algoritm";
  private static final List<String> VALID_TRUSTMANAGER_ALGORITHM_VALUES = Arrays.asList("PKIX", "SunX509");

  public static final String TLS_SECURE_RANDOM_IMPLEMENTATION_CONFIG =
          "mq.tls.secure.random.implementation";
  public static final String TLS_SECURE_RANDOM_IMPLEMENTATION_DOC =
          "The SecureRandom PRNG implementation to use for SSL cryptography operations. "
          + "By default, tries PKCS11 implementation first. "
          + "If PKCS11 is not supported, iterates through the provider and returns the first working implementation. "
          + "This is required only when using secure TLS communication with IBM MQ.";
  private static final String DEFAULT_TLS_SECURE_RANDOM_IMPLEMENTATION = null;
  private static final String TLS_SECURE_RANDOM_IMPLEMENTATION_DISPLAY =
          "TLS Secure Random Implementation";
  /**
   * Package-private so SecureRandomValidator and code in the same package can share the list;
   * membership is an exact, case-sensitive String match.
   */
  static final List<String> VALID_TLS_SECURE_RANDOM_VALUES =
          Arrays.asList("PKCS11", "NativePRNG", "SHA1PRNG", "NativePRNGBlocking",
                        "NativePRNGNonBlocking", "Windows-PRNG");

  public static final String USERNAME_CONFIG = "mq.username";
  private static final String USERNAME_DISPLAY = "Username";
  private static final String USERNAME_DOC = "The username to use when connecting to IBM MQ.";
  public static final String USERNAME_DEFAULT = "";

  public static final String PASSWORD_CONFIG = "mq.password";
  private static final String PASSWORD_DISPLAY = "Password";
  private static final String PASSWORD_DOC = "The password to use when connecting to IBM MQ.";
  /**
   * An empty default means getPassword never returns null for this key, which is why password()
   * can call value() without a null check.
   */
  public static final String PASSWORD_DEFAULT = "";

  public static final String DESTINATION_SUPPRESS_RFH2_CONFIG = "mq.destination.suppress.rfh2";
  private static final String DESTINATION_SUPPRESS_RFH2_DISPLAY = "Suppress RFH2 Header";
  private static final String DESTINATION_SUPPRESS_RFH2_DOC = "Whether to suppress or allow the inclusion of RFH2 Header";
  public static final boolean DESTINATION_SUPPRESS_RFH2_DEFAULT = false;

  private static final String IBM_MQ_SECURE_CONNECTION_GROUP = "IBM MQ Secure Connection";

  /**
   * Thrown by validateTruststoreConfigs, after parsing, when a keystore location has no matching
   * password.
   */
  static final String VALIDATE_KEYSTORE_PASSWORD_MESSAGE =
          "Password must be provided when configuring keystore.";
  static final String VALIDATE_TRUSTSTORE_PASSWORD_MESSAGE =
          "Password must be provided when configuring truststore.";
  /**
   * Both placeholders are filled value-first, then key name. For example, a missing /tmp/ks.jks on
   * mq.tls.keystore.location yields "Configured `/tmp/ks.jks` file must exists for config
   * `mq.tls.keystore.location`."
   */
  static final String VALIDATE_FILE_EXISTS_MESSAGE =
          "Configured `%s` file must exists for config `%s`.";
  static final String VALIDATE_FILE_READ_MESSAGE =
          "Configured `%s` file must be readable for config `%s`.";
  static final String VALIDATE_TLS_IMPLEMENTATION_MESSAGE =
          "Configured secure random can either be `null` or one of `%s` for `%s`.";

  /**
   * Parses and validates the map in one step; a bad value, a missing required key or a store
   * location without a password each surface as a ConfigException from this constructor.
   */
  public IbmMqSinkConnectorConfig(Map<?, ?> originals) {
    // config() builds a fresh ConfigDef on every call. Parsing here runs every per-key validator,
    // including the file checks, before the cross-key check below.
    super(config(), originals);
    // Must run after super(...) because it reads parsed values through the getters; the
    // key/password pairing spans two keys, so no single-key validator can enforce it.
    validateTruststoreConfigs();
  }

  /**
   * Public so the same definition can be used both to parse instances and to generate
   * documentation in main. Kafka's ConfigDef rejects a name defined twice, so the four key sources
   * must not share any key names.
   */
  public static ConfigDef config() {
    ConfigDef configDef = new ConfigDef();
    // The MQ keys come first, so their names are already taken by the time the TLS and JMS keys
    // are added.
    defineMqConfigKeys().addKeysTo(configDef, Collections.emptyMap());
    addTlsConfigsIbmmq(configDef, IBM_MQ_SECURE_CONNECTION_GROUP);
    JmsConfigUtil.defineJmsBaseConfigKeys().addKeysTo(configDef, Collections.emptyMap());
    JmsConfigUtil.defineJmsFormatConfigKeys(configDef);
    JmsConfigUtil.defineJmsProducerConfigKeys().addKeysTo(configDef, Collections.emptyMap());
    // The license keys are added last, to the same ConfigDef, so one parse covers connection, TLS,
    // JMS and license settings together.
    LicenseConfigUtil.addToConfigDef(configDef);
    return configDef;
  }

  /**
   * Uses the fluent ConfigKeys builder for the connection keys. The TLS keys below are defined
   * directly on ConfigDef so they can carry explicit order numbers.
   */
  private static ConfigKeys defineMqConfigKeys() {
    ConfigKeys configKeys = new ConfigKeys();
    configKeys.define(HOSTNAME_CONFIG)
                 .defaultValue(HOSTNAME_DEFAULT)
                 .displayName(HOSTNAME_DISPLAY)
                 .documentation(HOSTNAME_DOC)
                 .type(ConfigDef.Type.STRING)
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(PORT_CONFIG)
                 .defaultValue(PORT_DEFAULT)
                 .displayName(PORT_DISPLAY)
                 .documentation(PORT_DOC)
                 .type(ConfigDef.Type.INT)
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(USERNAME_CONFIG)
            .defaultValue(USERNAME_DEFAULT)
            .displayName(USERNAME_DISPLAY)
            .documentation(USERNAME_DOC)
            .type(ConfigDef.Type.STRING)
            .importance(ConfigDef.Importance.HIGH)
            .width(ConfigDef.Width.MEDIUM)
            .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(PASSWORD_CONFIG)
            .defaultValue(PASSWORD_DEFAULT)
            .displayName(PASSWORD_DISPLAY)
            .documentation(PASSWORD_DOC)
            .type(ConfigDef.Type.PASSWORD)
            .importance(ConfigDef.Importance.HIGH)
            .width(ConfigDef.Width.MEDIUM)
            .group(IBMMQ_CONNECTION_GROUP);
    // The value is checked against the TransportType names, and the same enum supplies the
    // recommended values, so adding an enum constant widens both at once.
    configKeys.define(TRANSPORT_TYPE_CONFIG)
                 .defaultValue(TRANSPORT_TYPE_DEFAULT)
                 .displayName(TRANSPORT_TYPE_DISPLAY)
                 .documentation(TRANSPORT_TYPE_DOC)
                 .type(ConfigDef.Type.STRING)
                 .validator(Validators.oneOf(TransportType.class))
                 .recommender(Recommenders.enumValues(TransportType.class))
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.LONG)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(QUEUE_MANAGER_CONFIG)
                 .defaultValue(QUEUE_MANAGER_DEFAULT)
                 .displayName(QUEUE_MANAGER_DISPLAY)
                 .documentation(QUEUE_MANAGER_DOC)
                 .type(ConfigDef.Type.STRING)
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    // Only the recommender differs from the neighbouring keys. It hides this key unless the
    // transport is client but does not change whether a value is required.
    configKeys.define(CHANNEL_CONFIG)
                 .defaultValue(CHANNEL_DEFAULT)
                 .displayName(CHANNEL_DISPLAY)
                 .documentation(CHANNEL_DOC)
                 .type(ConfigDef.Type.STRING)
                 .recommender(new ChannelRecommender())
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(SSL_CIPHER_SUITE_CONFIG)
                 .defaultValue(SSL_CIPHER_SUITE_DEFAULT)
                 .displayName(SSL_CIPHER_SUITE_DISPLAY)
                 .documentation(SSL_CIPHER_SUITE_DOC)
                 .type(ConfigDef.Type.STRING)
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(SSL_FIPS_REQUIRED_CONFIG)
                 .defaultValue(SSL_FIPS_REQUIRED_DEFAULT)
                 .displayName(SSL_FIPS_REQUIRED_DISPLAY)
                 .documentation(SSL_FIPS_REQUIRED_DOC)
                 .type(ConfigDef.Type.BOOLEAN)
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(SSL_PEER_NAME_CONFIG)
                 .defaultValue(SSL_PEER_NAME_DEFAULT)
                 .displayName(SSL_PEER_NAME_DISPLAY)
                 .documentation(SSL_PEER_NAME_DOC)
                 .type(ConfigDef.Type.STRING)
                 .importance(ConfigDef.Importance.HIGH)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    configKeys.define(DESTINATION_SUPPRESS_RFH2_CONFIG)
                 .defaultValue(DESTINATION_SUPPRESS_RFH2_DEFAULT)
                 .displayName(DESTINATION_SUPPRESS_RFH2_DISPLAY)
                 .documentation(DESTINATION_SUPPRESS_RFH2_DOC)
                 .type(ConfigDef.Type.BOOLEAN)
                 .importance(ConfigDef.Importance.LOW)
                 .width(ConfigDef.Width.MEDIUM)
                 .group(IBMMQ_CONNECTION_GROUP);
    return configKeys;
  }

  /**
   * Adds ten TLS keys to the given ConfigDef under groupName and returns the same instance for
   * chaining. Each definition follows the same pattern: pick the type, default, optional validator
   * and importance, bump orderInGroup, then call define.
   */
  public static ConfigDef addTlsConfigsIbmmq(
      ConfigDef configDef,
      String groupName
  ) {
    // Starts at 0 and is incremented before each define, so the ten keys get positions 1 through
    // 10 in the order written here; moving a block changes its display order.
    int orderInGroup = 0;

    ConfigDef.Type tlsProtocolType = ConfigDef.Type.STRING;
    String tlsProtocolDefault = DEFAULT_TLS_PROTOCOL;
    Validators.ComposeableValidator tlsProtocolValidator = Validators.oneOf(VALID_TLS_PROTOCOL_VALUES);
    ConfigDef.Importance tlsProtocolImportance = ConfigDef.Importance.MEDIUM;
    // Increments to 1 for the first key, mq.tls.protocol.
    orderInGroup++;
    configDef.define(TLS_PROTOCOL_CONFIG, tlsProtocolType, tlsProtocolDefault,
                     tlsProtocolValidator, tlsProtocolImportance, TLS_PROTOCOL_DOC, groupName, orderInGroup,
                     ConfigDef.Width.MEDIUM, TLS_PROTOCOL_DISPLAY);

    ConfigDef.Type tlsKeystoreType = ConfigDef.Type.STRING;
    String tlsKeystoreTypeDefault = DEFAULT_TLS_KEYSTORE_TYPE;
    ConfigDef.Importance tlsKeystoreTypeImportance = ConfigDef.Importance.MEDIUM;
    orderInGroup++;
    configDef.define(TLS_KEYSTORE_TYPE_CONFIG, tlsKeystoreType, tlsKeystoreTypeDefault,
                     tlsKeystoreTypeImportance, TLS_KEYSTORE_TYPE_DOC, groupName, orderInGroup,
                     ConfigDef.Width.MEDIUM, TLS_KEYSTORE_TYPE_DISPLAY);

    ConfigDef.Type tlsKeystoreLocationType = ConfigDef.Type.STRING;
    String tlsKeystoreLocationDefault = DEFAULT_TLS_KEYSTORE_LOCATION;
    // Checks the path only when a value is set; existence and readability are tested when the
    // config is parsed, not when the connection opens.
    FileReadAccessValidator tlsKeystoreLocationValidator = new FileReadAccessValidator();
    ConfigDef.Importance tlsKeystoreLocationImportance = ConfigDef.Importance.HIGH;
    orderInGroup++;
    configDef.define(TLS_KEYSTORE_LOCATION_CONFIG, tlsKeystoreLocationType, tlsKeystoreLocationDefault,
                     tlsKeystoreLocationValidator, tlsKeystoreLocationImportance, TLS_KEYSTORE_LOCATION_DOC, groupName,
                     orderInGroup, ConfigDef.Width.LONG, TLS_KEYSTORE_LOCATION_DISPLAY);

    ConfigDef.Type tlsKeystorePasswordType = ConfigDef.Type.PASSWORD;
    // Declared as String but used as the default of a PASSWORD key; null means getPassword returns
    // null when the key is unset, which validateTruststoreConfigs relies on.
    String tlsKeystorePasswordDefault = DEFAULT_TLS_KEYSTORE_PASSWORD;
    ConfigDef.Importance tlsKeystorePasswordImportance = ConfigDef.Importance.HIGH;
    orderInGroup++;
    configDef.define(TLS_KEYSTORE_PASSWORD_CONFIG, tlsKeystorePasswordType, tlsKeystorePasswordDefault,
                     tlsKeystorePasswordImportance, TLS_KEYSTORE_PASSWORD_DOC, groupName, orderInGroup,
                     ConfigDef.Width.LONG, TLS_KEYSTORE_PASSWORD_DISPLAY);

    ConfigDef.Type tlsKeyPasswordType = ConfigDef.Type.PASSWORD;
    String tlsKeyPasswordDefault = DEFAULT_TLS_KEY_PASSWORD;
    ConfigDef.Importance tlsKeyPasswordImportance = ConfigDef.Importance.HIGH;
    orderInGroup++;
    configDef.define(TLS_KEY_PASSWORD_CONFIG, tlsKeyPasswordType, tlsKeyPasswordDefault,
                     tlsKeyPasswordImportance, TLS_KEY_PASSWORD_DOC, groupName, orderInGroup,
                     ConfigDef.Width.LONG, TLS_KEY_PASSWORD_DISPLAY);

    ConfigDef.Type tlsTruststoreType = ConfigDef.Type.STRING;
    String tlsTruststoreTypeDefault = DEFAULT_TLS_TRUSTSTORE_TYPE;
    ConfigDef.Importance tlsTruststoreTypeImportance = ConfigDef.Importance.MEDIUM;
    orderInGroup++;
    configDef.define(TLS_TRUSTSTORE_TYPE_CONFIG, tlsTruststoreType, tlsTruststoreTypeDefault,
                     tlsTruststoreTypeImportance, TLS_TRUSTSTORE_TYPE_DOC, groupName, orderInGroup,
                     ConfigDef.Width.MEDIUM, TLS_TRUSTSTORE_TYPE_DISPLAY);

    ConfigDef.Type tlsTruststoreLocationType = ConfigDef.Type.STRING;
    String tlsTruststoreLocationDefault = DEFAULT_TLS_TRUSTSTORE_LOCATION;
    FileReadAccessValidator tlsTruststoreLocationValidator = new FileReadAccessValidator();
    ConfigDef.Importance tlsTruststoreLocationImportance = ConfigDef.Importance.HIGH;
    orderInGroup++;
    configDef.define(TLS_TRUSTSTORE_LOCATION_CONFIG, tlsTruststoreLocationType, tlsTruststoreLocationDefault,
                     tlsTruststoreLocationValidator, tlsTruststoreLocationImportance, TLS_TRUSTSTORE_LOCATION_DOC,
                     groupName, orderInGroup, ConfigDef.Width.LONG, TLS_TRUSTSTORE_LOCATION_DISPLAY);

    ConfigDef.Type tlsTruststorePasswordType = ConfigDef.Type.PASSWORD;
    String tlsTruststorePasswordDefault = DEFAULT_TLS_TRUSTSTORE_PASSWORD;
    ConfigDef.Importance tlsTruststorePasswordImportance = ConfigDef.Importance.HIGH;
    orderInGroup++;
    configDef.define(TLS_TRUSTSTORE_PASSWORD_CONFIG, tlsTruststorePasswordType, tlsTruststorePasswordDefault,
                     tlsTruststorePasswordImportance, TLS_TRUSTSTORE_PASSWORD_DOC, groupName, orderInGroup,
                     ConfigDef.Width.LONG, TLS_TRUSTSTORE_PASSWORD_DISPLAY);

    ConfigDef.Type tlsKeyManagerAlgorithmType = ConfigDef.Type.STRING;
    // Whatever the JVM reports is used as the default, and that value is then checked by the oneOf
    // validator against PKIX and SunX509.
    String tlsKeyManagerAlgorithmDefault = DEFAULT_TLS_KEYMANGER_ALGORITHM;
    Validators.ComposeableValidator tlsKeyManagerAlgorithmValidator =
        Validators.oneOf(VALID_KEYMANAGER_ALGORITHM_VALUES);
    ConfigDef.Importance tlsKeyManagerAlgorithmImportance = ConfigDef.Importance.LOW;
    orderInGroup++;
    configDef.define(TLS_KEYMANAGER_ALGORITHM_CONFIG, tlsKeyManagerAlgorithmType,
                     tlsKeyManagerAlgorithmDefault, tlsKeyManagerAlgorithmValidator,
                     tlsKeyManagerAlgorithmImportance, TLS_KEYMANAGER_ALGORITHM_DOC, groupName, orderInGroup,
                     ConfigDef.Width.MEDIUM, TLS_KEYMANAGER_ALGORITHM_DISPLAY);

    ConfigDef.Type tlsTrustManagerAlgorithmType = ConfigDef.Type.STRING;
    String tlsTrustManagerAlgorithmDefault = DEFAULT_TLS_TRUSTMANAGER_ALGORITHM;
    Validators.ComposeableValidator tlsTrustManagerAlgorithmValidator =
        Validators.oneOf(VALID_TRUSTMANAGER_ALGORITHM_VALUES);
    ConfigDef.Importance tlsTrustManagerAlgorithmImportance = ConfigDef.Importance.LOW;
    orderInGroup++;
    configDef.define(TLS_TRUSTMANAGER_ALGORITHM_CONFIG,
                     tlsTrustManagerAlgorithmType,
                     tlsTrustManagerAlgorithmDefault, tlsTrustManagerAlgorithmValidator,
                     tlsTrustManagerAlgorithmImportance, TLS_TRUSTMANAGER_ALGORITHM_DOC, groupName,
                     orderInGroup, ConfigDef.Width.MEDIUM, TLS_TRUSTMANAGER_ALGORITHM_DISPLAY);

    ConfigDef.Type tlsSecureRandomImplementationType = ConfigDef.Type.STRING;
    // With no default implementation set, SecureRandomValidator accepts the unset value, because
    // it only rejects non-null strings outside the list.
    String tlsSecureRandomImplementationDefault = DEFAULT_TLS_SECURE_RANDOM_IMPLEMENTATION;
    SecureRandomValidator tlsSecureRandomImplementationValidator = new SecureRandomValidator();
    ConfigDef.Importance tlsSecureRandomImplementationImportance = ConfigDef.Importance.LOW;
    orderInGroup++;
    configDef.define(TLS_SECURE_RANDOM_IMPLEMENTATION_CONFIG,
                     tlsSecureRandomImplementationType, tlsSecureRandomImplementationDefault,
                     tlsSecureRandomImplementationValidator, tlsSecureRandomImplementationImportance,
                     TLS_SECURE_RANDOM_IMPLEMENTATION_DOC, groupName, orderInGroup,
                     ConfigDef.Width.MEDIUM, TLS_SECURE_RANDOM_IMPLEMENTATION_DISPLAY);

    // The caller's ConfigDef is changed in place, and the same instance is returned.
    return configDef;
  }

  public String hostname() {
    return getString(HOSTNAME_CONFIG);
  }

  public int port() {
    return getInt(PORT_CONFIG);
  }

  public String queueManager() {
    return getString(QUEUE_MANAGER_CONFIG);
  }

  /**
   * Parses the stored string into an enum on each call; the oneOf validator on this key has
   * already limited which strings can be stored.
   */
  public TransportType transportType() {
    return TransportType.valueOfIgnoreCase(getString(TRANSPORT_TYPE_CONFIG));
  }

  public String channel() {
    return getString(CHANNEL_CONFIG);
  }

  public String sslCipherSuite() {
    return getString(SSL_CIPHER_SUITE_CONFIG);
  }

  public String sslPeerName() {
    return getString(SSL_PEER_NAME_CONFIG);
  }

  public boolean isSslFipsRequired() {
    return getBoolean(SSL_FIPS_REQUIRED_CONFIG);
  }

  /**
   * The TLS getters are protected, unlike the connection getters, so only subclasses and classes
   * in this package can read them.
   */
  protected String tlsProtocol() {
    return getString(TLS_PROTOCOL_CONFIG);
  }

  protected String tlsKeystoreType() {
    return getString(TLS_KEYSTORE_TYPE_CONFIG);
  }

  protected String tlsKeystoreLocation() {
    return getString(TLS_KEYSTORE_LOCATION_CONFIG);
  }

  /**
   * Returns null when the key was not supplied, because its default is null;
   * validateTruststoreConfigs depends on that null.
   */
  protected Password tlsKeystorePassword() {
    return getPassword(TLS_KEYSTORE_PASSWORD_CONFIG);
  }

  protected Password tlsKeyPassword() {
    return getPassword(TLS_KEY_PASSWORD_CONFIG);
  }

  protected String tlsTruststoreType() {
    return getString(TLS_TRUSTSTORE_TYPE_CONFIG);
  }

  protected String tlsTruststoreLocation() {
    return getString(TLS_TRUSTSTORE_LOCATION_CONFIG);
  }

  protected Password tlsTruststorePassword() {
    return getPassword(TLS_TRUSTSTORE_PASSWORD_CONFIG);
  }

  protected String tlsKeyManagerAlgorithm() {
    return getString(TLS_KEYMANAGER_ALGORITHM_CONFIG);
  }

  protected String tlsTrustManagerAlgorithm() {
    return getString(TLS_TRUSTMANAGER_ALGORITHM_CONFIG);
  }

  protected String tlsSecureRandomImplementation() {
    return getString(TLS_SECURE_RANDOM_IMPLEMENTATION_CONFIG);
  }

  public String username() { return getString(USERNAME_CONFIG); }

  /**
   * Unwraps the Password into plain text; this cannot be null, because the key defaults to "".
   */
  public String password() {
    return getPassword(PASSWORD_CONFIG).value();
  }

  public boolean shouldSuppressRFH2Header() {
    return getBoolean(DESTINATION_SUPPRESS_RFH2_CONFIG);
  }

  /**
   * Checks a store path during parsing: it passes null, and otherwise requires that the path
   * exists and is readable by this JVM process.
   */
  private static class FileReadAccessValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String name, Object value) {
      // An unset location (the null default) must pass, because both store location keys are
      // optional.
      if (value == null) {
        return;
      }

      // Relative paths resolve against the process's working directory, so the same value can pass
      // on one worker and fail on another.
      File storeFile = new File(value.toString());

      // Existence is tested before readability so that the error message tells a missing file
      // apart from an unreadable one.
      if (!storeFile.exists()) {
        throw new ConfigException(String.format(VALIDATE_FILE_EXISTS_MESSAGE, value, name));
      } else if (!storeFile.canRead()) {
        throw new ConfigException(String.format(VALIDATE_FILE_READ_MESSAGE, value, name));
      }
    }
  }

  /**
   * Limits mq.tls.secure.random.implementation to null or one of VALID_TLS_SECURE_RANDOM_VALUES.
   */
  private static class SecureRandomValidator implements ConfigDef.Validator {
    @Override
    public void ensureValid(String name, Object value) {
      // Membership uses the string form and exact case. For example, "SHA1PRNG" passes, while
      // "sha1prng" throws. The message lists the allowed values and the key name, not the rejected
      // value.
      if (value != null && !VALID_TLS_SECURE_RANDOM_VALUES.contains(value.toString())) {
        throw new ConfigException(String.format(VALIDATE_TLS_IMPLEMENTATION_MESSAGE,
                                                VALID_TLS_SECURE_RANDOM_VALUES, name));
      }
    }
  }

  /**
   * Enforces that each store with a configured location also has a password. The keystore is
   * checked first, so if both are missing their passwords, only the keystore error is reported.
   */
  private void validateTruststoreConfigs() {
    // Both sides are null only when the key is absent; an explicitly empty password is a non-null
    // Password and passes this check.
    if (tlsKeystoreLocation() != null && tlsKeystorePassword() == null) {
      throw new ConfigException(VALIDATE_KEYSTORE_PASSWORD_MESSAGE);
    }
    // Applies the same rule to the truststore. Only the location and password are compared, so the
    // type and algorithm keys never trigger this error.
    if (tlsTruststoreLocation() != null && tlsTruststorePassword() == null) {
      throw new ConfigException(VALIDATE_TRUSTSTORE_PASSWORD_MESSAGE);
    }
  }

  /**
   * Drives how a configuration UI presents mq.channel: it offers no value suggestions and shows
   * the key only for the client transport.
   */
  protected static class ChannelRecommender implements ConfigDef.Recommender {

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      // An empty list means the recommender suggests no fixed values, so any string may be
      // entered.
      return new LinkedList<>();
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // Reads the raw parsed transport value and casts it to String; any transport other than
      // CLIENT hides the channel key.
      TransportType type = TransportType.valueOfIgnoreCase(
          (String) parsedConfig.get(TRANSPORT_TYPE_CONFIG)
      );
      switch (type) {
        case CLIENT:
          // Show the channel only when the transport is 'client'
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Visibility rule for a key that should appear only once a cipher suite setting is present in
   * the parsed config.
   */
  protected static class SslPeerRecommender implements ConfigDef.Recommender {

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return new LinkedList<>();
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // Tests only that the key is present, not its value, so an empty cipher suite string still
      // makes the key visible.
      if (parsedConfig.containsKey(SSL_CIPHER_SUITE_CONFIG)) {
        return true;
      }
      return false;
    }
  }

  /**
   * Prints the full key set, including group and order information, as reStructuredText using
   * Kafka's toEnrichedRst, so the output tracks config() exactly.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
