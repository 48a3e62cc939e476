/*
 * Declares the Kafka ConfigDef entries shared by SFTP connectors and wraps the parsed values in
 * typed accessors. config() builds a fresh definition from three group helpers, while addToConfigs
 * adds the same entries to a caller's definition, which a subclass can then pass to the
 * two-argument constructor. AbstractConfig parses and range-checks the supplied map at
 * construction, and every accessor reads from that parsed state. The use* methods work out which
 * connection path applies (proxy, key pair, pem file, Kerberos) from whether the relevant settings
 * are non-empty, and since each check is independent several can be true at once.
 */
package io.confluent.connect.sftp.common;

import io.confluent.connect.utils.Strings;

import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

public class SftpCommonConfig extends AbstractConfig {

  public static final String SFTP_HOST_CONFIG = "sftp.host";
  /**
   * The empty default lets AbstractConfig accept a map without sftp.host instead of raising a
   * missing-required-value error.
   */
  private static final String SFTP_HOST_DEFAULT = "";
  private static final String SFTP_HOST_DISPLAY = "SFTP Host";
  private static final String SFTP_HOST_DOC = "Host address of the SFTP server.";

  public static final String SFTP_PORT_CONFIG = "sftp.port";
  private static final int SFTP_PORT_DEFAULT = 22;
  private static final String SFTP_PORT_DISPLAY = "SFTP Port";
  private static final String SFTP_PORT_DOC = "Port number of the SFTP server.";
  /**
   * Range.between is inclusive, so 0 and 65535 are accepted while 65536 makes construction throw a
   * ConfigException.
   */
  private static final int SFTP_PORT_MIN = 0;
  private static final int SFTP_PORT_MAX = 65535;

  public static final String SFTP_USERNAME_CONFIG = "sftp.username";
  private static final String SFTP_USERNAME_DEFAULT = "";
  private static final String SFTP_USERNAME_DISPLAY = "Username";
  private static final String SFTP_USERNAME_DOC = "Username for the SFTP connection.";

  public static final String SFTP_PASSWORD_CONFIG = "sftp.password";
  /**
   * A Password wrapping null is a non-null default, so getPassword returns an object whose value()
   * is null when the key is unset.
   */
  private static final Password SFTP_PASSWORD_DEFAULT = new Password(null);
  private static final String SFTP_PASSWORD_DISPLAY = "Password";
  private static final String SFTP_PASSWORD_DOC = "Password for the SFTP connection.";

  // optional proxy parameters for sftp
  public static final String PROXY_URL_CONFIG = "sftp.proxy.url";
  /**
   * With this empty default the proxy stays off, since useProxy treats an empty URL as no proxy.
   */
  private static final String PROXY_URL_DEFAULT = "";
  private static final String PROXY_URL_DISPLAY = "Proxy Url";
  private static final String PROXY_URL_DOC = "Proxy url for the SFTP connection.";

  // optional proxy credentials -- separate from sftp credentials
  public static final String PROXY_USERNAME_CONFIG = "proxy.username";
  /**
   * Read independently of the SFTP username, and nothing here requires it to be set when a proxy
   * URL is given.
   */
  private static final String PROXY_USERNAME_DEFAULT = "";
  private static final String PROXY_USERNAME_DISPLAY = "Proxy Username";
  private static final String PROXY_USERNAME_DOC = "Proxy username for the SFTP connection.";

  public static final String PROXY_PASSWORD_CONFIG = "proxy.password";
  private static final Password PROXY_PASSWORD_DEFAULT = new Password(null);
  private static final String PROXY_PASSWORD_DISPLAY = "Proxy Password";
  private static final String PROXY_PASSWORD_DOC = "Proxy password for the SFTP connection.";

  // optional key tls options for sftp. When including key, passphrase must be supplied
  public static final String TLS_PRIVATE_KEY_CONF = "tls.private.key";
  private static final Password TLS_PRIVATE_KEY_DEFAULT = new Password(null);
  private static final String TLS_PRIVATE_KEY_DISPLAY = "TLS Private Key";
  private static final String TLS_PRIVATE_KEY_DOC =
      "Private key that will be used for public-key authentication.";

  public static final String TLS_PUBLIC_KEY_CONF = "tls.public.key";
  private static final Password TLS_PUBLIC_KEY_DEFAULT = new Password(null);
  private static final String TLS_PUBLIC_KEY_DISPLAY = "TLS Public Key";
  private static final String TLS_PUBLIC_KEY_DOC =
      "Public key that will be used to decrypt the "
          + "private key if the given private key is encrypted.";

  // if one or more tls keys are given, a passphrase for them must be supplied
  public static final String TLS_PASSPHRASE_CONF = "tls.passphrase";
  /**
   * The passphrase gates both useKeyTls and usePemTls, so leaving it empty disables both key paths
   * even when keys or a pemfile are set.
   */
  private static final Password TLS_PASSPHRASE_DEFAULT = new Password(null);
  private static final String TLS_PASSPHRASE_DISPLAY = "TLS passphrase";
  private static final String TLS_PASSPHRASE_DOC =
      "Passphrase that will be used to decrypt the private key if the given private key is encrypted.";

  // if all keys need to be stored in one file, there is the option to use pemfile instead
  public static final String TLS_PEMFILE_CONF = "tls.pemfile";
  /**
   * Typed STRING because it holds a file path, and unlike the PASSWORD-typed key entries it is not
   * masked as [hidden] when config values are printed.
   */
  private static final String TLS_PEMFILE_DEFAULT = "";
  private static final String TLS_PEMFILE_DISPLAY = "TLS pemfile";
  private static final String TLS_PEMFILE_DOC =
      "Path in the filesystem to a valid pemfile that will be used for public-key authentication.";

  public static final String KERBEROS_USER_PRINCIPAL_CONFIG = "kerberos.user.principal";
  /**
   * Both this and the keytab path must be non-empty for useKerberos to return true.
   */
  private static final String KERBEROS_USER_PRINCIPAL_DEFAULT = "";
  private static final String KERBEROS_USER_PRINCIPAL_DISPLAY = "Kerberos User Principal";
  private static final String KERBEROS_USER_PRINCIPAL_DOC =
      "The principal to use when connecting to SFTP with Kerberos."
          + " The ``sftp.username`` is still required."
          + " Format: ``username@REALM``.";

  public static final String KERBEROS_KEYTAB_PATH_CONFIG = "kerberos.keytab.path";
  private static final String KERBEROS_KEYTAB_PATH_DEFAULT = "";
  private static final String KERBEROS_KEYTAB_PATH_DISPLAY = "Keytab Path";
  private static final String KERBEROS_KEYTAB_PATH_DOC =
      "The path to the keytab file for the SFTP connector principal. "
          + "This keytab file should only be readable by the connector.";

  // internal options -- not visible to user
  private static final String SESSION_VALIDATION_TIMEOUT_MS = "session.validation.timeout.ms";
  private static final int SESSION_VALIDATION_TIMEOUT_DEFAULT = 5_000;

  private static final String GROUP_CONNECTION = "Connection";
  private static final String GROUP_PROXY = "Proxy";
  private static final String GROUP_SECURITY = "Security";

  /**
   * Parses props against a freshly built config(), so only the common keys are defined and any
   * extra keys in the map stay unparsed originals.
   */
  public SftpCommonConfig(Map<?, ?> props) {
    this(config(), props);
  }

  /**
   * The definition must contain the common keys (for example through addToConfigs), or the
   * accessors below throw ConfigException for an unknown name.
   */
  public SftpCommonConfig(ConfigDef definition, Map<?, ?> originals) {
    super(definition, originals);
  }

  /**
   * Returns a new ConfigDef on each call, so a caller can add to the result without affecting
   * other callers.
   */
  public static ConfigDef config() {
    ConfigDef configDef = new ConfigDef();
    addConnectionGroup(configDef);
    addProxyGroup(configDef);
    addSecurityConfig(configDef);
    return configDef;
  }

  /**
   * Mutates the given definition in place, and ConfigDef rejects a name defined twice, so calling
   * this on a definition that already holds any of these keys throws ConfigException.
   */
  public static void addToConfigs(ConfigDef childConfig) {
    addConnectionGroup(childConfig);
    addProxyGroup(childConfig);
    addSecurityConfig(childConfig);
  }

  private static void addConnectionGroup(ConfigDef configDef) {
    // Post-increment numbers host, port, username and password 0, 1, 2, 3; the last define reads
    // orderInGroup without incrementing since nothing follows it.
    int orderInGroup = 0;
    configDef
        .define(
            SFTP_HOST_CONFIG,
            ConfigDef.Type.STRING,
            SFTP_HOST_DEFAULT,
            ConfigDef.Importance.HIGH,
            SFTP_HOST_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            SFTP_HOST_DISPLAY
        )
        .define(
            SFTP_PORT_CONFIG,
            ConfigDef.Type.INT,
            SFTP_PORT_DEFAULT,
            ConfigDef.Range.between(SFTP_PORT_MIN, SFTP_PORT_MAX),
            ConfigDef.Importance.HIGH,
            SFTP_PORT_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            SFTP_PORT_DISPLAY
        )
        .define(
            SFTP_USERNAME_CONFIG,
            ConfigDef.Type.STRING,
            SFTP_USERNAME_DEFAULT,
            ConfigDef.Importance.HIGH,
            SFTP_USERNAME_DOC,
            GROUP_CONNECTION,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            SFTP_USERNAME_DISPLAY
        )
        .define(
            SFTP_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            SFTP_PASSWORD_DEFAULT,
            ConfigDef.Importance.MEDIUM,
            SFTP_PASSWORD_DOC,
            GROUP_CONNECTION,
            orderInGroup,
            ConfigDef.Width.SHORT,
            SFTP_PASSWORD_DISPLAY
        );

  }

  private static void addProxyGroup(ConfigDef configDef) {
    // Same scheme as the connection group: proxy URL 0, username 1, password 2.
    int orderInGroup = 0;
    configDef
        .define(
            PROXY_URL_CONFIG,
            ConfigDef.Type.STRING,
            PROXY_URL_DEFAULT,
            ConfigDef.Importance.LOW,
            PROXY_URL_DOC,
            GROUP_PROXY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            PROXY_URL_DISPLAY
        )
        .define(
            PROXY_USERNAME_CONFIG,
            ConfigDef.Type.STRING,
            PROXY_USERNAME_DEFAULT,
            ConfigDef.Importance.LOW,
            PROXY_USERNAME_DOC,
            GROUP_PROXY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            PROXY_USERNAME_DISPLAY
        )
        .define(
            PROXY_PASSWORD_CONFIG,
            ConfigDef.Type.PASSWORD,
            PROXY_PASSWORD_DEFAULT,
            ConfigDef.Importance.LOW,
            PROXY_PASSWORD_DOC,
            GROUP_PROXY,
            orderInGroup,
            ConfigDef.Width.SHORT,
            PROXY_PASSWORD_DISPLAY
        );
  }

  private static void addSecurityConfig(ConfigDef configDef) {
    // Numbers the private key 0 through the keytab path 5; the internal timeout entry takes no
    // position in the group.
    int orderInGroup = 0;
    configDef
        .define(
            TLS_PRIVATE_KEY_CONF,
            ConfigDef.Type.PASSWORD,
            TLS_PRIVATE_KEY_DEFAULT,
            ConfigDef.Importance.LOW,
            TLS_PRIVATE_KEY_DOC,
            GROUP_SECURITY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            TLS_PRIVATE_KEY_DISPLAY
        )
        .define(
            TLS_PUBLIC_KEY_CONF,
            ConfigDef.Type.PASSWORD,
            TLS_PUBLIC_KEY_DEFAULT,
            ConfigDef.Importance.LOW,
            TLS_PUBLIC_KEY_DOC,
            GROUP_SECURITY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            TLS_PUBLIC_KEY_DISPLAY
        )
        .define(
            TLS_PASSPHRASE_CONF,
            ConfigDef.Type.PASSWORD,
            TLS_PASSPHRASE_DEFAULT,
            ConfigDef.Importance.LOW,
            TLS_PASSPHRASE_DOC,
            GROUP_SECURITY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            TLS_PASSPHRASE_DISPLAY
        ).define(
            TLS_PEMFILE_CONF,
            ConfigDef.Type.STRING,
            TLS_PEMFILE_DEFAULT,
            ConfigDef.Importance.LOW,
            TLS_PEMFILE_DOC,
            GROUP_SECURITY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            TLS_PEMFILE_DISPLAY
        ).define(
            KERBEROS_USER_PRINCIPAL_CONFIG,
            ConfigDef.Type.STRING,
            KERBEROS_USER_PRINCIPAL_DEFAULT,
            ConfigDef.Importance.LOW,
            KERBEROS_USER_PRINCIPAL_DOC,
            GROUP_SECURITY,
            orderInGroup++,
            ConfigDef.Width.SHORT,
            KERBEROS_USER_PRINCIPAL_DISPLAY
        ).define(
            KERBEROS_KEYTAB_PATH_CONFIG,
            ConfigDef.Type.STRING,
            KERBEROS_KEYTAB_PATH_DEFAULT,
            ConfigDef.Importance.LOW,
            KERBEROS_KEYTAB_PATH_DOC,
            GROUP_SECURITY,
            orderInGroup,
            ConfigDef.Width.SHORT,
            KERBEROS_KEYTAB_PATH_DISPLAY
        ).defineInternal(
            SESSION_VALIDATION_TIMEOUT_MS,
            ConfigDef.Type.INT,
            SESSION_VALIDATION_TIMEOUT_DEFAULT,
            ConfigDef.Importance.LOW
        );
  }

  public String sftpUsername() {
    return getString(SFTP_USERNAME_CONFIG);
  }

  public Password sftpPassword() {
    return getPassword(SFTP_PASSWORD_CONFIG);
  }

  public String sftpHost() {
    return getString(SFTP_HOST_CONFIG);
  }

  /**
   * Already checked against 0..65535 when the config was constructed.
   */
  public int sftpPort() {
    return getInt(SFTP_PORT_CONFIG);
  }

  public String proxyUsername() {
    return getString(PROXY_USERNAME_CONFIG);
  }

  public Password proxyPassword() {
    return getPassword(PROXY_PASSWORD_CONFIG);
  }

  public String proxyUrl() {
    return getString(PROXY_URL_CONFIG);
  }

  /**
   * Unwraps the Password to its raw string, which is null when the key was not supplied since the
   * default wraps null; the public key and passphrase accessors below behave the same way.
   */
  public String tlsPrivateKey() {
    return getPassword(TLS_PRIVATE_KEY_CONF).value();
  }

  public String tlsPublicKey() {
    return getPassword(TLS_PUBLIC_KEY_CONF).value();
  }

  public String tlsPassphrase() {
    return getPassword(TLS_PASSPHRASE_CONF).value();
  }

  public String tlsPemfile() {
    return getString(TLS_PEMFILE_CONF);
  }

  public String kerberosPrincipal() {
    return getString(KERBEROS_USER_PRINCIPAL_CONFIG);
  }

  public String kerberosKeytabPath() {
    return getString(KERBEROS_KEYTAB_PATH_CONFIG);
  }

  /**
   * Only the URL decides this; proxy username and password are not consulted.
   */
  public boolean useProxy() {
    return Strings.isNotEmpty(proxyUrl());
  }

  /**
   * Private key, public key and passphrase must all be non-empty, so a private key given without a
   * public key yields false.
   */
  public boolean useKeyTls() {
    return Strings.isNotEmpty(tlsPrivateKey())
        && Strings.isNotEmpty(tlsPublicKey())
        && Strings.isNotEmpty(tlsPassphrase());
  }

  /**
   * Independent of useKeyTls, so with a passphrase, a key pair and a pemfile all set both methods
   * return true and the caller must choose between them.
   */
  public boolean usePemTls() {
    return Strings.isNotEmpty(tlsPemfile())
        && Strings.isNotEmpty(tlsPassphrase());
  }

  /**
   * Needs both principal and keytab path; the SFTP username is still read separately through
   * sftpUsername.
   */
  public boolean useKerberos() {
    return Strings.isNotEmpty(kerberosPrincipal())
        && Strings.isNotEmpty(kerberosKeytabPath());
  }

  /**
   * Boxed value of the internal timeout, 5000 ms unless overridden in the props.
   */
  public Integer sessionValidationTimeout() {
    return getInt(SESSION_VALIDATION_TIMEOUT_MS);
  }
}
