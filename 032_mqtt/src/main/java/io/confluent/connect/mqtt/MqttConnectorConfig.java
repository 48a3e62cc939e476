package io.confluent.connect.mqtt;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

@SuppressWarnings("WeakerAccess")
public class MqttConnectorConfig extends AbstractConfig {

  public static final String SERVER_URI_CONFIG = "mqtt.server.uri";
  static final String SERVER_URI_DOC =
      "List of MQTT brokers to connect to.";

  public static final String CLEAN_SESSION_CONFIG = "mqtt.clean.session.enabled";
  static final String CLEAN_SESSION_DOC =
      "Sets whether the client and server should remember state across restarts and reconnects.";

  public static final String CONNECT_TIMEOUT_CONFIG = "mqtt.connect.timeout.seconds";
  static final String CONNECT_TIMEOUT_DOC =
      "Sets the connection timeout value.";

  public static final String KEEPALIVE_INTERVAL_CONFIG = "mqtt.keepalive.interval.seconds";
  static final String KEEPALIVE_INTERVAL_DOC =
      "Sets the \"keep alive\" interval.";

  public static final String USERNAME_CONFIG = "mqtt.username";
  static final String USERNAME_DOC =
      "Username to connect with, or blank to connect without a username. Note: username field is masked as it may contain sensitive information";

  public static final String PASSWORD_CONFIG = "mqtt.password";
  static final String PASSWORD_DOC =
      "Password to connect with, or blank to connect without a password.";

  public static final String TRUST_STORE_FILE_CONFIG = "mqtt.ssl.trust.store.path";
  public static final String TRUST_STORE_FILE_DOC
      = "The location of the Java TrustStore file containing the certificates required to validate "
      + "the SSL connection to the server.";

  public static final String TRUST_STORE_PASSWORD_CONFIG = "mqtt.ssl.trust.store.password";
  public static final String TRUST_STORE_PASSWORD_DOC
      = "Password used to open the Java TrustStore file.";

  public static final String KEY_STORE_FILE_CONFIG = "mqtt.ssl.key.store.path";
  public static final String KEY_STORE_FILE_DOC
      = "The location of the Java KeyStore file containing the private key to use for "
      + "authenticating with the server.";

  public static final String KEY_STORE_PASSWORD_CONFIG = "mqtt.ssl.key.store.password";
  public static final String KEY_STORE_PASSWORD_DOC
      = "Password used to open the Java KeyStore file.";

  public static final String KEY_PASSWORD_CONFIG = "mqtt.ssl.key.password";
  public static final String KEY_PASSWORD_DOC
      = "Password for the client certificate contained in the Java KeyStore.";

  public static final String MAX_RETRY_TIME_CONFIG = "max.retry.time.ms";
  /**
   * 30 seconds expressed in milliseconds, i.e. 30000.
   */
  public static final long MAX_RETRY_TIME_DEFAULT = TimeUnit.SECONDS.toMillis(30);
  private static final String MAX_RETRY_TIME_DISPLAY = "Max Retry Time";
  private static final String MAX_RETRY_TIME_DOC =
      "The maximum time in ms the connector will spend backing off and retrying failed operations "
          + "(connecting to the MQTT broker and publishing records).";

  public static final String GROUP_CONNECTION = "Connection";

  /**
   * Kept in the order given. useSsl inspects every entry, while connectOptions passes them all to
   * Paho.
   */
  public final List<String> serverUri;
  /**
   * Field initializers run right after super() has parsed the originals and before the constructor
   * body, so getBoolean already sees validated values here.
   */
  public final boolean cleanSession = getBoolean(CLEAN_SESSION_CONFIG);
  public final int connectTimeout;
  public final int keepaliveInterval;
  /**
   * Read from a PASSWORD-typed key so Kafka masks it when the config is printed. An empty value
   * means connectOptions sends no credentials at all.
   */
  public final String username;
  public final char[] password;

  /**
   * Null when the path setting is blank; buildSslContext treats null as "no custom store".
   */
  public final File trustStoreFile;
  public final File keyStoreFile;
  public final char[] trustStorePassword;
  public final char[] keyStorePassword;
  public final char[] keyPassword;

  /**
   * Maps a missing or empty path to null instead of a File with an empty name, so callers only
   * need a null test.
   */
  File blankOrFile(String key) {
    String value = getString(key);
    return Strings.isNullOrEmpty(value) ? null : new File(value);
  }

  public MqttConnectorConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);

    serverUri = getList(SERVER_URI_CONFIG);

    connectTimeout = getInt(CONNECT_TIMEOUT_CONFIG);
    keepaliveInterval = getInt(KEEPALIVE_INTERVAL_CONFIG);

    // getPassword(...).value() unwraps the masked value. Each of these keys defaults to "", so
    // leaving one unset gives an empty string or an empty char array.
    username = getPassword(USERNAME_CONFIG).value();
    password = getPassword(PASSWORD_CONFIG).value().toCharArray();

    trustStoreFile = blankOrFile(TRUST_STORE_FILE_CONFIG);
    trustStorePassword = getPassword(TRUST_STORE_PASSWORD_CONFIG).value().toCharArray();

    keyStoreFile = blankOrFile(KEY_STORE_FILE_CONFIG);
    keyStorePassword = getPassword(KEY_STORE_PASSWORD_CONFIG).value().toCharArray();
    keyPassword = getPassword(KEY_PASSWORD_CONFIG).value().toCharArray();
  }

  @SuppressWarnings("unchecked")
  public static ConfigDef config() {
    // Display-order counter for the Connection group; each define takes the current value and
    // advances it.
    int orderInGroup = 0;

    // Recommenders here only control visibility. PASSWORD shows once USERNAME is present, store
    // passwords need both an SSL URI and their store path key, and the key password follows the
    // key store path. Timeout and keepalive must be at least 1, and retry time at least 10000 ms.
    ConfigDef result = new ConfigDef()
        .define(
          SERVER_URI_CONFIG,
          ConfigDef.Type.LIST,
          ConfigDef.Importance.HIGH,
          SERVER_URI_DOC,
          GROUP_CONNECTION,
          orderInGroup++,
          ConfigDef.Width.NONE,
          "Server URIs"
        ).define(
            CLEAN_SESSION_CONFIG,
            ConfigDef.Type.BOOLEAN,
            true,
            ConfigDef.Importance.LOW,
            CLEAN_SESSION_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Clean Session?"
        ).define(
            CONNECT_TIMEOUT_CONFIG,
            ConfigDef.Type.INT,
            30,
            ConfigDef.Range.atLeast(1),
            ConfigDef.Importance.LOW,
            CONNECT_TIMEOUT_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Connection timeout"
        ).define(
            KEEPALIVE_INTERVAL_CONFIG,
            ConfigDef.Type.INT,
            60,
            ConfigDef.Range.atLeast(1),
            ConfigDef.Importance.LOW,
            KEEPALIVE_INTERVAL_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Connection keepalive"
        ).define(
            USERNAME_CONFIG,
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.HIGH,
            USERNAME_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Username"
        ).define(
            PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.HIGH,
            PASSWORD_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "Password",
            new DependentRecommender(ImmutableSet.of(USERNAME_CONFIG))
        ).define(
            MAX_RETRY_TIME_CONFIG,
            ConfigDef.Type.LONG,
            MAX_RETRY_TIME_DEFAULT,
            Validators.between(TimeUnit.SECONDS.toMillis(10), Long.MAX_VALUE),
            ConfigDef.Importance.MEDIUM,
            MAX_RETRY_TIME_DOC,
            GROUP_CONNECTION,
            ++orderInGroup,
            ConfigDef.Width.NONE,
            MAX_RETRY_TIME_DISPLAY
        ).define(
            TRUST_STORE_FILE_CONFIG,
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.HIGH,
            TRUST_STORE_FILE_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "SSL Trust Store path",
            new SslRecommender()
        ).define(
            TRUST_STORE_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.HIGH,
            TRUST_STORE_PASSWORD_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "SSL Trust Store Password",
            new CompositeVisibilityRecommender(
                new SslRecommender(),
                new DependentRecommender(ImmutableSet.of(TRUST_STORE_FILE_CONFIG))
            )
        ).define(
            KEY_STORE_FILE_CONFIG,
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.HIGH,
            KEY_STORE_FILE_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "SSL Key Store path",
            new SslRecommender()
        ).define(
            KEY_STORE_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.HIGH,
            KEY_STORE_PASSWORD_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "SSL Key Store Password",
            new CompositeVisibilityRecommender(
                new SslRecommender(),
                new DependentRecommender(ImmutableSet.of(KEY_STORE_FILE_CONFIG))
            )
        ).define(
            KEY_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            "",
            ConfigDef.Importance.HIGH,
            KEY_PASSWORD_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.NONE,
            "SSL Key Password",
            new CompositeVisibilityRecommender(
                new SslRecommender(),
                new DependentRecommender(ImmutableSet.of(KEY_STORE_FILE_CONFIG))
            )
        );
    // License settings are appended last, so the returned definition also accepts and validates
    // them.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  /**
   * Read from the parsed config on each call rather than cached in a field.
   */
  public long maxRetryTime() {
    return getLong(MAX_RETRY_TIME_CONFIG);
  }

  /**
   * Always reads the JKS format. The stream is closed by try-with-resources even when parsing
   * fails, and a wrong store password comes back as an IOException from KeyStore.load.
   */
  KeyStore load(File file, char[] password) throws
      IOException,
      CertificateException,
      NoSuchAlgorithmException,
      KeyStoreException {
    KeyStore result = KeyStore.getInstance("JKS");
    try (FileInputStream inputStream = new FileInputStream(file)) {
      result.load(inputStream, password);
    }
    return result;
  }

  /**
   * Built in three stages: trust managers, key managers, then the TLS context. Each stage wraps
   * any failure in a ConfigException naming that stage, so an unreadable store or bad password is
   * reported as a configuration error.
   */
  SSLContext buildSslContext() {
    TrustManagerFactory trustManagerFactory;
    try {
      trustManagerFactory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm()
      );
      // A null store makes the TrustManagerFactory fall back to the JVM's default trusted
      // certificates.
      KeyStore trustStore = null != trustStoreFile
          ? load(trustStoreFile, trustStorePassword)
          : null;
      trustManagerFactory.init(trustStore);
    } catch (Exception ex) {
      throw new ConfigException("Exception thrown while configuring TrustManagerFactory", ex);
    }
    KeyManagerFactory keyManagerFactory;
    try {
      keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // keyPassword, not keyStorePassword, unlocks the private key entries. Without a key store
      // the factory gets no keys, so no client certificate is offered.
      if (null != keyStoreFile) {
        KeyStore keyStore = load(keyStoreFile, keyStorePassword);
        keyManagerFactory.init(keyStore, keyPassword);
      } else {
        keyManagerFactory.init(null, null);
      }
    } catch (Exception ex) {
      throw new ConfigException("Exception thrown while configuring KeyManagerFactory", ex);
    }
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
      KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
      // A null SecureRandom lets the provider choose its default randomness source.
      sslContext.init(keyManagers, trustManagers, null);
      return sslContext;
    } catch (Exception ex) {
      throw new ConfigException("Exception thrown while configuring SSLContext", ex);
    }
  }

  /**
   * Builds a new options object on each call, so with an SSL URI every call reloads the store
   * files from disk.
   */
  public MqttConnectOptions connectOptions() {
    MqttConnectOptions options = new MqttConnectOptions();
    // The password is set only together with a non-empty username, so a password on its own is
    // ignored.
    if (!Strings.isNullOrEmpty(username)) {
      options.setUserName(username);
      options.setPassword(password);
    }
    if (useSsl(this.serverUri)) {
      final SSLContext sslContext = buildSslContext();
      options.setSocketFactory(sslContext.getSocketFactory());
    }
    options.setCleanSession(cleanSession);
    // Paho will not reconnect by itself after a connection loss; reconnecting is left to the
    // caller.
    options.setAutomaticReconnect(false);
    options.setConnectionTimeout(connectTimeout);
    options.setKeepAliveInterval(keepaliveInterval);
    // The whole list is handed over, and Paho tries the URIs in list order when connecting.
    options.setServerURIs(this.serverUri.toArray(new String[0]));
    return options;
  }

  static boolean useSsl(List<String> serverUris) {
    return Optional.ofNullable(serverUris)
        .map(
            listServiceUris -> listServiceUris
            .stream()
            .filter(Objects::nonNull)
            .anyMatch(s -> s.startsWith("ssl://") || s.startsWith("wss://")))
        .orElse(false);

  }

  /**
   * Shows a key only when every dependency name appears as a key in the parsed config map. It
   * never suggests values.
   */
  static class DependentRecommender implements ConfigDef.Recommender {

    private final Set<String> dependencies;

    public DependentRecommender(Set<String> dependencies) {
      this.dependencies = dependencies;
    }

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return Collections.emptyList();
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      return parsedConfig.keySet().containsAll(dependencies);
    }
  }

  static class SslRecommender implements ConfigDef.Recommender {

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return Collections.emptyList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // The cast relies on SERVER_URI_CONFIG being a LIST type, which Kafka parses into a List of
      // strings.
      List<String> serverUris = (List<String>) parsedConfig.get(SERVER_URI_CONFIG);
      return useSsl(serverUris);
    }
  }

  /**
   * Visible only when all wrapped recommenders report visible. With no recommenders, allMatch
   * returns true.
   */
  static class CompositeVisibilityRecommender implements ConfigDef.Recommender {

    private final ConfigDef.Recommender[] recommenders;

    public CompositeVisibilityRecommender(ConfigDef.Recommender... recommenders) {
      this.recommenders = recommenders;
    }

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return Collections.emptyList();
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      return Stream.of(recommenders).allMatch(
          recommender -> recommender.visible(name, parsedConfig)
      );
    }
  }

}
