/*
 * Defines the settings of an IBM MQ source connector as a Kafka ConfigDef and exposes typed
 * getters over the parsed values. newConfigDef defines the connection keys, then adds the TLS
 * keys, the base JMS topic keys (with batch.size rewritten by mutateKey), receiver threads,
 * session, Kafka and license keys. The constructor parses the raw map against a freshly built
 * definition, and every getter then reads from that parsed state. Two recommenders decide when the
 * channel and peer-name keys are shown, and two validators check TLS store files and SecureRandom
 * names. main prints the whole definition as reStructuredText.
 */
package io.confluent.connect.ibm.mq;

import io.confluent.connect.jms.core.source.BaseJmsAsyncSourceConnectorConfig;
import io.confluent.connect.jms.core.source.BaseJmsSourceConnectorConfig;
import io.confluent.connect.utils.validators.Validators;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

public class IbmMQSourceConnectorConfig extends BaseJmsAsyncSourceConnectorConfig {

  public static final String HOSTNAME_CONFIG = "mq.hostname";
  private static final String HOSTNAME_DISPLAY = "The host of the IBM MQ broker.";
  private static final String HOSTNAME_DOC = "The hostname of the IBM MQ broker.";

  public static final String PORT_CONFIG = "mq.port";
  /**
   * Default used when mq.port is absent; the key is INT, so a non-numeric string fails parsing
   * rather than falling back here.
   */
  public static final int PORT_DEFAULT = 1414;
  private static final String PORT_DISPLAY = "The port of the IBM MQ broker.";
  private static final String PORT_DOC = "The port of the IBM MQ broker.";

  public static final String QUEUE_MANAGER_CONFIG = "mq.queue.manager";
  private static final String QUEUE_MANAGER_DISPLAY = "Queue Manager";
  private static final String QUEUE_MANAGER_DOC = "The name of the queue manager.";

  public static final String TRANSPORT_TYPE_CONF = "mq.transport.type";
  private static final String TRANSPORT_TYPE_DISPLAY = "Transport Type";
  /**
   * Stored as the string form of TransportType.DEFAULT because the key is STRING typed;
   * transportType() and ChannelRecommender turn it back into the enum through
   * TransportType.forValue.
   */
  private static final String TRANSPORT_TYPE_DEFAULT = TransportType.DEFAULT.toString();
  private static final String TRANSPORT_TYPE_DOC =
      "The type of transport to use when connecting to IBM MQ.";

  public static final String CHANNEL_CONFIG = "mq.channel";
  private static final String CHANNEL_DISPLAY = "Channel";
  private static final String CHANNEL_DOC =
      "The channel for client connections. This is only required when ``mq.transport.type`` is set "
      + "to `client` (the default); in other cases, it is ignored "
      + "and can be set to an empty value.";

  public static final String SSL_CIPHER_SUITE_CONFIG = "mq.ssl.cipher.suite";
  private static final String SSL_CIPHER_SUITE_DISPLAY = "SSL Cipher Suite";
  /**
   * A null default makes the key optional, and sslCipherSuite() then returns null when it is
   * unset.
   */
  private static final String SSL_CIPHER_SUITE_DEFAULT = null;
  private static final String SSL_CIPHER_SUITE_DOC = "The CipherSuite for SSL connections.";

  public static final String SSL_FIPS_REQUIRED_CONFIG = "mq.ssl.fips.required";
  private static final String SSL_FIPS_REQUIRED_DISPLAY = "SSL FIPS Required";
  private static final String SSL_FIPS_REQUIRED_DOC = "Whether SSL FIPS is required.";
  private static final boolean SSL_FIPS_REQUIRED_DEFAULT = false;

  public static final String SSL_PEER_NAME_CONFIG = "mq.ssl.peer.name";
  private static final String SSL_PEER_NAME_DISPLAY = "SSL Peer Name";
  /**
   * Optional like the cipher suite; SslPeerRecommender only reports this key as visible when the
   * cipher suite key is present in the parsed map.
   */
  private static final String SSL_PEER_NAME_DEFAULT = null;
  private static final String SSL_PEER_NAME_DOC =
      "Sets a distinguished name (DN) pattern. If sslCipherSuite is set, this "
      + "pattern can ensure that the correct queue manager is used. The connection attempt fails "
      + "if the distinguished name provided by the queue manager does not match this pattern.";

  public static final String TLS_PROTOCOL_CONFIG = "mq.tls.protocol";
  private static final String TLS_PROTOCOL_DOC =
      "The TLS protocol version for secure connections "
      + "to IBM MQ. The default is ``TLSv1.2``, which should be fine for most cases, "
      + "though the actual set of allowed values will depend on the JVM. Recent JVMs "
      + "support ``TLSv1.3`` and ``TLSv1.2``, ``TLSv1.1`` and ``TLS``. Older JVMs may "
      + "support ``SSL``, ``SSLv2`` and ``SSLv3``, but these versions are discouraged "
      + "due to known security vulnerabilities.";
  private static final String TLS_PROTOCOL_DISPLAY = "TLS Protocol";
  /**
   * Kafka's ConfigKey runs the validator against a non-null default when the key is built, so this
   * value must stay inside VALID_TLS_PROTOCOL_VALUES or newConfigDef throws.
   */
  private static final String DEFAULT_TLS_PROTOCOL = "TLSv1.2";
  /**
   * Exact strings accepted by the Validators.oneOf check on mq.tls.protocol.
   */
  private static final List<String> VALID_TLS_PROTOCOL_VALUES =
      Arrays.asList("TLSv1.3", "TLSv1.2", "TLSv1.1", "TLS", "SSL", "SSLv2", "SSLv3");

  public static final String TLS_KEYSTORE_TYPE_CONFIG = "mq.tls.keystore.type";
  private static final String TLS_KEYSTORE_TYPE_DOC =
      "The file format of the key store file. This is required only "
      + "when using secure TLS communication with IBM MQ.";
  private static final String DEFAULT_TLS_KEYSTORE_TYPE = "JKS";
  private static final String TLS_KEYSTORE_TYPE_DISPLAY = "TLS Keystore Type";

  public static final String TLS_KEYSTORE_LOCATION_CONFIG = "mq.tls.keystore.location";
  private static final String TLS_KEYSTORE_LOCATION_DOC =
      "The location of the key store file. This is required only "
      + "when using secure TLS communication with IBM MQ.";
  /**
   * Null means no key store; FileReadAccessValidator returns early on null, so the unset case
   * passes validation.
   */
  private static final String DEFAULT_TLS_KEYSTORE_LOCATION = null;
  private static final String TLS_KEYSTORE_LOCATION_DISPLAY = "TLS Keystore Location";

  public static final String TLS_KEYSTORE_PASSWORD_CONFIG = "mq.tls.keystore.password";
  private static final String TLS_KEYSTORE_PASSWORD_DOC =
      "The store password for the key store file. This is optional for client and only needed if "
          + "``mq.tls.keystore.location`` is configured.";
  /**
   * PASSWORD key with a null default, so tlsKeystorePassword() returns null rather than an empty
   * Password when unset.
   */
  private static final String DEFAULT_TLS_KEYSTORE_PASSWORD = null;
  private static final String TLS_KEYSTORE_PASSWORD_DISPLAY = "TLS Keystore Password";

  public static final String TLS_KEY_PASSWORD_CONFIG = "mq.tls.key.password";
  private static final String TLS_KEY_PASSWORD_DOC =
          "The password of the private key used for secure TLS communication with IBM MQ.";
  public static final String TLS_KEY_PASSWORD_DISPLAY = "TLS Key Password";
  public static final String DEFAULT_TLS_KEY_PASSWORD = null;

  public static final String TLS_TRUSTSTORE_TYPE_CONFIG = "mq.tls.truststore.type";
  private static final String TLS_TRUSTSTORE_TYPE_DOC =
      "The file format of the trust store file. This is required when using TLS and secure "
      + "communication with IBM MQ.";
  private static final String DEFAULT_TLS_TRUSTSTORE_TYPE = "JKS";
  private static final String TLS_TRUSTSTORE_TYPE_DISPLAY = "TLS Truststore Type";

  public static final String TLS_TRUSTSTORE_LOCATION_CONFIG = "mq.tls.truststore.location";
  private static final String TLS_TRUSTSTORE_LOCATION_DOC =
      "The location of the trust store file. This is required only when using "
      + "secure TLS communication with IBM MQ.";
  /**
   * Null default, so the file check in FileReadAccessValidator runs only when a location is
   * actually given.
   */
  private static final String DEFAULT_TLS_TRUSTSTORE_LOCATION = null;
  private static final String TLS_TRUSTSTORE_LOCATION_DISPLAY = "TLS Truststore Location";

  public static final String TLS_TRUSTSTORE_PASSWORD_CONFIG = "mq.tls.truststore.password";
  public static final String TLS_TRUSTSTORE_PASSWORD_DOC =
      "The password for the trust store file. If a password is not set access to the "
      + "truststore is still available, but integrity checking is disabled. This is required "
      + "only when using secure TLS communication with IBM MQ.";
  private static final String DEFAULT_TLS_TRUSTSTORE_PASSWORD = null;
  private static final String TLS_TRUSTSTORE_PASSWORD_DISPLAY = "TLS Truststore Password";

  public static final String TLS_KEYMANAGER_ALGORITHM_CONFIG = "mq.tls.keymanager.algorithm";
  public static final String TLS_KEYMANAGER_ALGORITHM_DOC =
      "The algorithm used by key manager factory for SSL connections. "
      + "Default value is the key manager factory algorithm configured for the "
      + "Java Virtual Machine. This is required only when using secure "
      + "TLS communication with IBM MQ.";
  /**
   * Read from the JVM when the class loads; because the key validates against
   * VALID_KEYMANAGER_ALGORITHM_VALUES, the JVM default must be one of those three names or
   * defining the key throws.
   */
  public static final String DEFAULT_TLS_KEYMANGER_ALGORITHM = KeyManagerFactory.getDefaultAlgorithm();
  private static final String TLS_KEYMANAGER_ALGORITHM_DISPLAY = "TLS KeyManager Algorithm";
  private static final List<String> VALID_KEYMANAGER_ALGORITHM_VALUES = Arrays.asList("PKIX", "SunX509", "IbmX509");

  public static final String TLS_TRUSTMANAGER_ALGORITHM_CONFIG = "mq.tls.trustmanager.algorithm";
  public static final String TLS_TRUSTMANAGER_ALGORITHM_DOC =
      "The algorithm used by trust manager factory for SSL connections. "
      + "Default value is the trust manager factory algorithm configured for the "
      + "Java Virtual Machine. This is required only when using secure "
      + "TLS communication with IBM MQ.";
  /**
   * Same rule as the key manager default: the JVM trust manager algorithm must appear in
   * VALID_TRUSTMANAGER_ALGORITHM_VALUES for newConfigDef to succeed.
   */
  public static final String DEFAULT_TLS_TRUSTMANAGER_ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();
  private static final String TLS_TRUSTMANAGER_ALGORITHM_DISPLAY = "TLS TrustManager Algorithm";
  private static final List<String> VALID_TRUSTMANAGER_ALGORITHM_VALUES = Arrays.asList("PKIX", "SunX509", "IbmX509");

  public static final String TLS_SECURE_RANDOM_IMPLEMENTATION_CONFIG = "mq.tls.secure.random.implementation";
  public static final String TLS_SECURE_RANDOM_IMPLEMENTATION_DOC =
      "The SecureRandom PRNG implementation to use for SSL cryptography operations. By default, tries "
      + "PKCS11 implementation first. If PKCS11 is not supported, iterates through the provider and "
      + "returns the first working implementation. This is required only when using secure TLS "
      + "communication with IBM MQ.";
  /**
   * Null leaves the implementation unchosen; SecureRandomValidator accepts null without checking
   * the list.
   */
  private static final String DEFAULT_TLS_SECURE_RANDOM_IMPLEMENTATION = null;
  private static final String TLS_SECURE_RANDOM_IMPLEMENTATION_DISPLAY = "TLS Secure Random Implementation";
  /**
   * Matched by exact, case-sensitive string comparison in SecureRandomValidator.
   */
  private static final List<String> VALID_TLS_SECURE_RANDOM_VALUES =
      Arrays.asList("PKCS11", "NativePRNG", "SHA1PRNG", "NativePRNGBlocking", "NativePRNGNonBlocking", "Windows-PRNG");

  public static final String USERNAME_CONF = "mq.username";
  private static final String USERNAME_DISPLAY = "Username";
  private static final String USERNAME_DEFAULT = "";
  private static final String USERNAME_DOC = "The username to use when connecting to IBM MQ.";

  public static final String PASSWORD_CONF = "mq.password";
  private static final String PASSWORD_DISPLAY = "Password";
  /**
   * A non-null default lets password() call value() on the parsed Password without a null check
   * when mq.password is unset.
   */
  private static final String PASSWORD_DEFAULT = "";
  private static final String PASSWORD_DOC = "The password to use when connecting to IBM MQ.";

  /**
   * Group names decide where each key appears in generated docs and UIs; orderInGroup counters
   * restart at 1 inside each group.
   */
  private static final String IBM_MQ_CONNECTION_GROUP = "IBM MQ Connection";
  private static final String IBM_MQ_SESSION_GROUP = "IBM MQ Session";
  private static final String IBM_MQ_SECURE_CONNECTION_GROUP = "IBM MQ Secure Connection";
  /**
   * Swapped in by mutateKey as the doc of batch.size, paired with the 1 to 10000 range that
   * mutateKey sets on that key.
   */
  private static final String BATCH_SIZE_DOC_IBMMQ =
      "The maximum number of records that a connector task may read from the JMS "
      + "broker before writing to Kafka. The task holds these records until they "
      + "are acknowledged in Kafka, so this may affect memory usage. For IBM "
      + "MQ connector, the maximum batch size allowed is 10K, because IBM MQ "
      + "allows at most 10K messages without ack.";

  /**
   * Passed to addReceiverThreads in place of the base documentation for the receiver thread key.
   */
  private static final String IBMMQ_RECEIVER_THREADS_DOC =
      "The number of threads that each task should use to consume messages from IBM MQ. Using multiple threads and "
      + "fewer task may be more efficient than using more tasks with just one thread. This is especially true in "
      + "environments where the network latency from the connector to IBM MQ is high, and when most of the time receiving "
      + "messages is waiting for the IBM MQ response.";

  /**
   * The base topic keys are defined into a throwaway ConfigDef first, because Kafka's ConfigDef
   * rejects defining the same name twice; each key is then passed through mutateKey and defined on
   * the caller's ConfigDef. Returns the same instance that was passed in.
   */
  public static ConfigDef addJmsTopicConfigsIbmmq(ConfigDef configDef, String groupName) {
    BaseJmsSourceConnectorConfig.addJmsTopicConfigs(new ConfigDef(), groupName)
        .configKeys().values().stream().map(IbmMQSourceConnectorConfig::mutateKey)
        .forEach(configDef::define);

    return configDef;
  }

  /**
   * Adds eleven TLS keys to the given group, numbering them 1 to 11 with its own local counter, so
   * the order is independent of the connection group counter in newConfigDef.
   */
  public static ConfigDef addSslConfigsIbmmq(ConfigDef configDef, String groupName) {
    int orderInGroup = 0;

    configDef.define(
        TLS_PROTOCOL_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_PROTOCOL,
        Validators.oneOf(VALID_TLS_PROTOCOL_VALUES),
        ConfigDef.Importance.MEDIUM,
        TLS_PROTOCOL_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        TLS_PROTOCOL_DISPLAY
    );

    configDef.define(
        TLS_KEYSTORE_TYPE_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_KEYSTORE_TYPE,
        ConfigDef.Importance.MEDIUM,
        TLS_KEYSTORE_TYPE_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        TLS_KEYSTORE_TYPE_DISPLAY
    );

    // The file validator runs both on the null default when the key is built (a no-op) and on
    // every supplied value, so a missing or unreadable path fails at parse time instead of at
    // connect time.
    configDef.define(
        TLS_KEYSTORE_LOCATION_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_KEYSTORE_LOCATION,
        new FileReadAccessValidator(),
        ConfigDef.Importance.HIGH,
        TLS_KEYSTORE_LOCATION_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.LONG,
        TLS_KEYSTORE_LOCATION_DISPLAY
    );

    // PASSWORD type keeps the value wrapped in a Password, whose toString hides the secret in
    // logs.
    configDef.define(
        TLS_KEYSTORE_PASSWORD_CONFIG,
        ConfigDef.Type.PASSWORD,
        DEFAULT_TLS_KEYSTORE_PASSWORD,
        ConfigDef.Importance.HIGH,
        TLS_KEYSTORE_PASSWORD_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.LONG,
        TLS_KEYSTORE_PASSWORD_DISPLAY
    );

    configDef.define(
            TLS_KEY_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            DEFAULT_TLS_KEY_PASSWORD,
            ConfigDef.Importance.HIGH,
            TLS_KEY_PASSWORD_DOC,
            groupName,
            ++orderInGroup,
            ConfigDef.Width.LONG,
            TLS_KEY_PASSWORD_DISPLAY
    );

    configDef.define(
        TLS_TRUSTSTORE_TYPE_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_TRUSTSTORE_TYPE,
        ConfigDef.Importance.MEDIUM,
        TLS_TRUSTSTORE_TYPE_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        TLS_TRUSTSTORE_TYPE_DISPLAY
    );

    configDef.define(
        TLS_TRUSTSTORE_LOCATION_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_TRUSTSTORE_LOCATION,
        new FileReadAccessValidator(),
            ConfigDef.Importance.HIGH,
        TLS_TRUSTSTORE_LOCATION_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.LONG,
        TLS_TRUSTSTORE_LOCATION_DISPLAY
    );

    configDef.define(
        TLS_TRUSTSTORE_PASSWORD_CONFIG,
        ConfigDef.Type.PASSWORD,
        DEFAULT_TLS_TRUSTSTORE_PASSWORD,
        ConfigDef.Importance.HIGH,
        TLS_TRUSTSTORE_PASSWORD_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.LONG,
        TLS_TRUSTSTORE_PASSWORD_DISPLAY
    );

    // LOW importance; the oneOf check also runs on the JVM-derived default when this key is built.
    configDef.define(
        TLS_KEYMANAGER_ALGORITHM_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_KEYMANGER_ALGORITHM,
        Validators.oneOf(VALID_KEYMANAGER_ALGORITHM_VALUES),
        ConfigDef.Importance.LOW,
        TLS_KEYMANAGER_ALGORITHM_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        TLS_KEYMANAGER_ALGORITHM_DISPLAY
    );

    configDef.define(
        TLS_TRUSTMANAGER_ALGORITHM_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_TRUSTMANAGER_ALGORITHM,
        Validators.oneOf(VALID_TRUSTMANAGER_ALGORITHM_VALUES),
        ConfigDef.Importance.LOW,
        TLS_TRUSTMANAGER_ALGORITHM_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        TLS_TRUSTMANAGER_ALGORITHM_DISPLAY
    );

    // Uses SecureRandomValidator rather than oneOf so that the null default is accepted.
    configDef.define(
        TLS_SECURE_RANDOM_IMPLEMENTATION_CONFIG,
        ConfigDef.Type.STRING,
        DEFAULT_TLS_SECURE_RANDOM_IMPLEMENTATION,
        new SecureRandomValidator(),
        ConfigDef.Importance.LOW,
        TLS_SECURE_RANDOM_IMPLEMENTATION_DOC,
        groupName,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        TLS_SECURE_RANDOM_IMPLEMENTATION_DISPLAY
    );

    return configDef;
  }

  /**
   * Builds a brand new definition on each call; the constructor calls it once per config instance,
   * so no ConfigDef is shared between instances.
   */
  public static ConfigDef newConfigDef() {
    int orderInGroup = 0;
    ConfigDef configDef = new ConfigDef();

    // No default is given, so mq.hostname is required and parsing a map without it throws a
    // ConfigException for the missing key.
    configDef.define(
        HOSTNAME_CONFIG,
        ConfigDef.Type.STRING,
        ConfigDef.Importance.HIGH,
        HOSTNAME_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        HOSTNAME_DISPLAY
    );

    configDef.define(
        PORT_CONFIG,
        ConfigDef.Type.INT,
        PORT_DEFAULT,
        ConfigDef.Importance.HIGH,
        PORT_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        PORT_DISPLAY
    );

    // Listing CHANNEL_CONFIG as a dependent makes Kafka's validate re-run the channel key's
    // recommender when the transport type changes, which drives ChannelRecommender.visible.
    configDef.define(
        TRANSPORT_TYPE_CONF,
        ConfigDef.Type.STRING,
        TRANSPORT_TYPE_DEFAULT,
        TransportType.VALIDATOR,
        ConfigDef.Importance.HIGH,
        TRANSPORT_TYPE_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.LONG,
        TRANSPORT_TYPE_DISPLAY,
        Arrays.asList(CHANNEL_CONFIG)
    );

    // Required like the hostname; there is no default, so the key must be supplied.
    configDef.define(
        QUEUE_MANAGER_CONFIG,
        ConfigDef.Type.STRING,
        ConfigDef.Importance.HIGH,
        QUEUE_MANAGER_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        QUEUE_MANAGER_DISPLAY
    );

    // Still required because it has no default, even when ChannelRecommender hides it; for
    // non-client transports the documentation asks for an empty value instead of omitting the key.
    configDef.define(
        CHANNEL_CONFIG,
        ConfigDef.Type.STRING,
        ConfigDef.Importance.HIGH,
        CHANNEL_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        CHANNEL_DISPLAY,
        new ChannelRecommender()
    );

    configDef.define(
        SSL_CIPHER_SUITE_CONFIG,
        ConfigDef.Type.STRING,
        SSL_CIPHER_SUITE_DEFAULT,
        ConfigDef.Importance.HIGH,
        SSL_CIPHER_SUITE_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        SSL_CIPHER_SUITE_DISPLAY
    );

    configDef.define(
        SSL_FIPS_REQUIRED_CONFIG,
        ConfigDef.Type.BOOLEAN,
        SSL_FIPS_REQUIRED_DEFAULT,
        ConfigDef.Importance.HIGH,
        SSL_FIPS_REQUIRED_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        SSL_FIPS_REQUIRED_DISPLAY
    );

    // Visibility is delegated to SslPeerRecommender, which depends on the cipher suite key defined
    // just above.
    configDef.define(
        SSL_PEER_NAME_CONFIG,
        ConfigDef.Type.STRING,
        SSL_PEER_NAME_DEFAULT,
        ConfigDef.Importance.HIGH,
        SSL_PEER_NAME_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        SSL_PEER_NAME_DISPLAY,
        new SslPeerRecommender()
    );

    configDef.define(
        USERNAME_CONF,
        ConfigDef.Type.STRING,
        USERNAME_DEFAULT,
        ConfigDef.Importance.HIGH,
        USERNAME_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        USERNAME_DISPLAY
    );

    configDef.define(
        PASSWORD_CONF,
        ConfigDef.Type.PASSWORD,
        PASSWORD_DEFAULT,
        ConfigDef.Importance.HIGH,
        PASSWORD_DOC,
        IBM_MQ_CONNECTION_GROUP,
        ++orderInGroup,
        ConfigDef.Width.MEDIUM,
        PASSWORD_DISPLAY
    );

    // Define secure connection config
    addSslConfigsIbmmq(configDef, IBM_MQ_SECURE_CONNECTION_GROUP);

    // Topic keys come after the TLS keys and go into the session group, which receiver threads and
    // session keys share.
    addJmsTopicConfigsIbmmq(configDef, IBM_MQ_SESSION_GROUP);
    // consumerThreadCount reads "receiver.threads" by its literal name, so that name must match
    // the key defined by this call.
    addReceiverThreads(configDef, IBM_MQ_SESSION_GROUP, IBMMQ_RECEIVER_THREADS_DOC);
    addSessionConfigs(configDef, IBM_MQ_SESSION_GROUP);
    // Kafka-side keys get their own group named "Kafka".
    addKafkaConfigs(configDef, "Kafka");
    addLicenseConfigs(configDef);

    return configDef;
  }

  /**
   * Every construction builds a fresh definition and hands it with the raw map to the superclass
   * for parsing, so invalid or missing values surface as exceptions from this constructor.
   */
  public IbmMQSourceConnectorConfig(Map<String, String> parsedConfig) {
    super(newConfigDef(), parsedConfig);
  }

  /**
   * Converts the stored string back into the enum on each call; the value already passed
   * TransportType.VALIDATOR when parsed.
   */
  protected TransportType transportType() {
    return TransportType.forValue(getString(TRANSPORT_TYPE_CONF));
  }

  protected String sslPeerName() {
    return getString(SSL_PEER_NAME_CONFIG);
  }

  protected String sslCipherSuite() {
    return getString(SSL_CIPHER_SUITE_CONFIG);
  }

  protected boolean sslFipsRequired() {
    return getBoolean(SSL_FIPS_REQUIRED_CONFIG);
  }

  protected String tlsProtocol() {
    return getString(TLS_PROTOCOL_CONFIG);
  }

  protected String tlsKeystoreType() {
    return getString(TLS_KEYSTORE_TYPE_CONFIG);
  }

  /**
   * Returns null when no key store is configured, because the default is null.
   */
  protected String tlsKeystoreLocation() {
    return getString(TLS_KEYSTORE_LOCATION_CONFIG);
  }

  /**
   * Null when unset, since the PASSWORD default is null.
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

  /**
   * Null unless one of the names in VALID_TLS_SECURE_RANDOM_VALUES was configured.
   */
  protected String tlsSecureRandomImplementation() {
    return getString(TLS_SECURE_RANDOM_IMPLEMENTATION_CONFIG);
  }

  protected String queueManager() {
    return getString(QUEUE_MANAGER_CONFIG);
  }

  /**
   * For non-client transports this may be the empty string that the documentation allows.
   */
  protected String channel() {
    return getString(CHANNEL_CONFIG);
  }

  protected String hostname() {
    return getString(HOSTNAME_CONFIG);
  }

  protected int port() {
    return getInt(PORT_CONFIG);
  }

  protected String username() {
    return getString(USERNAME_CONF);
  }

  /**
   * Unwraps the secret into plain text; the empty-string default keeps the Password non-null.
   */
  protected String password() {
    return getPassword(PASSWORD_CONF).value();
  }

  /**
   * Reads the key added by addReceiverThreads in newConfigDef, using its literal name.
   */
  public int consumerThreadCount() {
    return getInt("receiver.threads");
  }

  /**
   * Delegates unchanged; the 1 to 10000 limit on batch.size is enforced at parse time by the key
   * mutateKey builds, not in this method.
   */
  @Override
  protected int batchSize() {
    return super.batchSize();
  }

  /**
   * Recommender for the channel key: it offers no value list and controls only visibility.
   */
  protected static class ChannelRecommender implements ConfigDef.Recommender {
    /**
     * The set of valid values
     */
    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      // An empty list means no suggested values, so the key stays free text.
      return new LinkedList<>();
    }

    /**
     * Set the visibility of the {@link IbmMQSourceConnectorConfig#CHANNEL_CONFIG}
     * configuration depending on the values of other configurations. The
     * {@link IbmMQSourceConnectorConfig#CHANNEL_CONFIG}  should be visible only when the
     * {@link IbmMQSourceConnectorConfig#TRANSPORT_TYPE_CONF} is set to "client".
     */
    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // Reads the raw transport type from the parsed map and converts it with forValue; only
      // CLIENT makes the channel visible, and every other transport hides it.
      switch (TransportType.forValue((String) parsedConfig.get(TRANSPORT_TYPE_CONF))) {
        case CLIENT:
          return true;
        default:
          return false;
      }
    }
  }

  /**
   * Recommender for the peer-name key: it offers no value list and controls only visibility.
   */
  protected static class SslPeerRecommender implements ConfigDef.Recommender {
    /**
     * The set of valid values
     */
    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return new LinkedList<>();
    }

    /**
     * Set the visibility of the {@link IbmMQSourceConnectorConfig#SSL_PEER_NAME_CONFIG}
     * configuration depending on the values of other configurations. The
     * {@link IbmMQSourceConnectorConfig#SSL_PEER_NAME_CONFIG} should be visible if the
     * {@link IbmMQSourceConnectorConfig#SSL_CIPHER_SUITE_CONFIG} configuration is defined.
     */
    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // Tests only whether the key is present in the map, so a cipher suite key mapped to null
      // still makes the peer name visible.
      return parsedConfig.containsKey(SSL_CIPHER_SUITE_CONFIG);
    }
  }

  /**
   * Rewrites selected base keys before newConfigDef defines them; for any name except batch.size
   * the same ConfigKey instance is returned.
   */
  private static ConfigDef.ConfigKey mutateKey(ConfigDef.ConfigKey key) {
    switch (key.name) {
      case "batch.size":
        // Copies every field of the base key but replaces the validator with a 1 to 10000 range
        // and the doc with BATCH_SIZE_DOC_IBMMQ. For example 500 passes, while 0 or 20000 throws a
        // ConfigException at parse time; the base default must also fall in this range, since
        // ConfigKey validates its default.
        return new ConfigDef.ConfigKey(
            key.name,
            key.type,
            key.defaultValue,
            ConfigDef.Range.between(1, 10000),
            key.importance,
            BATCH_SIZE_DOC_IBMMQ,
            key.group,
            key.orderInGroup,
            key.width,
            key.displayName,
            key.dependents,
            key.recommender,
            key.internalConfig
        );
      default:
        return key;
    }
  }

  /**
   * Checks that a configured TLS store path names an existing, readable file.
   */
  private static class FileReadAccessValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String key, Object value) {
      // Null is accepted so that the null store-location defaults pass when the keys are defined.
      if (value == null) {
        return;
      }
      // A relative path resolves against the JVM working directory, as java.io.File does.
      File storeFile = new File(value.toString());
      // Existence is checked before readability so that a missing path gets its own message
      // instead of the generic unreadable one.
      if (!storeFile.exists()) {
        throw new ConfigException(
          String.format("Configured `%s` file must exists for config `%s`", value, key)
        );
      }
      if (!storeFile.canRead()) {
        throw new ConfigException(
          String.format("Configured `%s` file must be readable for config `%s`", value, key)
        );
      }
    }
  }

  /**
   * Lets the secure random key be either null or one of the listed implementation names.
   */
  private static class SecureRandomValidator implements ConfigDef.Validator {

    @Override
    public void ensureValid(String key, Object value) {
      if (value == null) {
        return;
      }
      // Compares value.toString() against the list exactly, so "SHA1PRNG" passes while "sha1prng"
      // throws a ConfigException naming the allowed values.
      if (!VALID_TLS_SECURE_RANDOM_VALUES.contains(value.toString())) {
        throw new ConfigException(
            String.format(
                "Configured secure random can either be `null` or one of `%s` for `%s`",
                VALID_TLS_SECURE_RANDOM_VALUES,
                key
            )
        );
      }
    }
  }

  /**
   * Prints the full generated definition, including the inherited keys, as reStructuredText on
   * standard output.
   */
  public static void main(String[] args) {
    System.out.println(newConfigDef().toEnrichedRst());
  }

}
