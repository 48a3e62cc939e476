/*
 * Defines the HornetQ connection and SSL settings, parses them once into public final fields, and
 * turns them into the per-host parameter map that a Netty transport is built from. addConfigs
 * registers the connection group first and the SSL group second on a ConfigDef supplied by the
 * caller, so other config classes can reuse the same keys. The constructor registers them on a
 * fresh ConfigDef, lets AbstractConfig parse and validate the originals, and then copies each
 * value into a field. connectionParams(HostAndPort) reads only those fields, so it can be called
 * once per host without reparsing. The nested Visible recommender hides the truststore keys unless
 * SSL is switched on.
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.utils.HostAndPort;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.config.ConfigUtils;
import io.confluent.connect.utils.config.ValidHostAndPort;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Range;
import org.apache.kafka.common.config.ConfigDef.Type;
import org.apache.kafka.common.config.ConfigDef.Width;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every parsed setting is stored in a final field assigned once in the constructor, and nothing in
 * the class reassigns them afterwards.
 */
class HornetQConfig extends AbstractConfig {

  private static final Logger LOG = LoggerFactory.getLogger(HornetQConfig.class);


  public static final String SSL_ENABLED_CONF = "hornetq.ssl.enabled";
  private static final String SSL_ENABLED_DISPLAY = "Enable SSL";
  private static final boolean SSL_ENABLED_DEFAULT = false;
  private static final String SSL_ENABLED_DOC =
      "Whether to enable SSL connections with HornetQ.";

  public static final String HOST_CONF = "hornetq.host";
  private static final String HOST_DISPLAY = "Host";
  private static final String HOST_DOC = "The name of the HornetQ host";
  /**
   * A single entry formatted as host:port, here localhost:5445, used when no host list is
   * supplied.
   */
  private static final List<String> HOST_DEFAULT = Collections.singletonList(
      String.format("%s:%s", "localhost", 5445)
  );

  public static final String TRUSTSTORE_PROVIDER_CONF = "hornetq.trust.store.provider";
  private static final String TRUSTSTORE_PROVIDER_DISPLAY = "Truststore Provider";
  private static final String TRUSTSTORE_PROVIDER_DEFAULT = "JKS";
  private static final String TRUSTSTORE_PROVIDER_DOC =
      "The truststore provider for HornetQ connections.";

  public static final String TRUSTSTORE_PATH_CONF = "hornetq.trust.store.path";
  private static final String TRUSTSTORE_PATH_DISPLAY = "Truststore Path";
  private static final String TRUSTSTORE_PATH_DEFAULT = "/etc/security/ssl/java.jks";
  private static final String TRUSTSTORE_PATH_DOC =
      "Truststore path for HornetQ connections";

  public static final String TRUSTSTORE_PASSWORD_CONF = "hornetq.trust.store.password";
  private static final String TRUSTSTORE_PASSWORD_DISPLAY = "Truststore Password";
  private static final String TRUSTSTORE_PASSWORD_DEFAULT = "/etc/security/ssl/java.jks";
  private static final String TRUSTSTORE_PASSWORD_DOC = "Password for the HornetQ truststore";

  public static final String TCP_NODELAY_CONF = "hornetq.tcp.no.delay";
  private static final String TCP_NODELAY_DISPLAY = "TCP Packet Reduction";
  private static final boolean TCP_NODELAY_DEFAULT = true;
  private static final String TCP_NODELAY_DOC =
      "Whether HornetQ connections will use Nagle's algorithm to reduce the number of packets sent "
      + "over the network.";

  public static final String TCP_SENDBUFFER_SIZE_CONF = "hornetq.tcp.send.buffer.size";
  private static final String TCP_SENDBUFFER_SIZE_DISPLAY = "TCP Send Buffer Size";
  private static final int TCP_SENDBUFFER_SIZE_DEFAULT = 32768;
  private static final String TCP_SENDBUFFER_SIZE_DOC =
      "The size of the TCP send buffer in bytes. TCP buffer sizes should be tuned according to the "
      + "bandwidth and latency of your network. ";

  public static final String TCP_RECEIVEBUFFER_SIZE_CONF = "hornetq.tcp.receive.buffer.size";
  private static final String TCP_RECEIVEBUFFER_SIZE_DISPLAY = "TCP Receive Buffer Size";
  private static final int TCP_RECEIVEBUFFER_SIZE_DEFAULT = 32768;
  private static final String TCP_RECEIVEBUFFER_SIZE_DOC =
      "The size of the TCP receive buffer in bytes. TCP buffer sizes should be tuned according to "
      + "the bandwidth and latency of your network.";

  public static final String BATCH_DELAY_CONF =
      "hornetq.batch.delay";
  private static final String BATCH_DELAY_DISPLAY =
      "Batch Delay";
  /**
   * Range.atLeast(0) in the definition rejects negative delays, and a delay left at 0 does not
   * appear in connectionParams.
   */
  private static final long BATCH_DELAY_DEFAULT = 0L;
  private static final String BATCH_DELAY_DOC =
      "Before writing packets to the transport, HornetQ can be configured to batch up writes for a "
      + "maximum of batch-delay milliseconds. This can increase overall throughput for very small "
      + "messages. It does so at the expense of an increase in average latency for message "
      + "transfer. ";

  public static final String CONNECTION_TTL_CONF =
      "hornetq.connection.ttl";
  private static final String CONNECTION_TTL_DISPLAY =
      "Connection TTL";
  private static final long CONNECTION_TTL_DEFAULT = 60000L;
  private static final String CONNECTION_TTL_DOC =
      "How long in milliseconds the server will keep a connection alive in the absence of any data "
      + "arriving from the client. The client will automatically send \"ping\" packets "
      + "periodically to prevent the server from closing it down. If the server doesn't receive "
      + "any packets on a connection for the connection TTL time, then it will automatically close "
      + "all the sessions on the server that relate to that connection.";

  public static final String NETTY_CONNECT_TIMEOUT_CONF =
      "hornetq.connect.timeout.millis";
  private static final String NETTY_CONNECT_TIMEOUT_DISPLAY =
      "Connection Timeout";
  /**
   * connectionParams compares against this value, so a timeout left at -1 is not written to the
   * transport parameters.
   */
  private static final long NETTY_CONNECT_TIMEOUT_DEFAULT = -1;
  private static final String NETTY_CONNECT_TIMEOUT_DOC =
      "How long in milliseconds to wait during a connection attempt before retrying or failing.";

  public static final String HA_CONNECTIONFACTORY_ENABLE_CONF =
        "hornetq.connection.factory.ha.enabled";
  public static final String HA_CONNECTIONFACTORY_ENABLE_DISPLAY =
        "HA Connections";
  public static final String HA_CONNECTIONFACTORY_ENABLE_DOC =
        "Acquire connections using HornetQ's high availability mechanism";
  private static final boolean HA_CONNECTIONFACTORY_ENABLE_DEFAULT = false;

  public static final String USERNAME_CONF =
      "hornetq.username";
  private static final String USERNAME_DISPLAY = "Username";
  private static final String USERNAME_DEFAULT = "";
  private static final String USERNAME_DOC = "The username used when connecting to HornetQ";

  public static final String PASSWORD_CONF =
      "hornetq.password";
  private static final String PASSWORD_DISPLAY = "Password";
  private static final String PASSWORD_DEFAULT = "";
  private static final String PASSWORD_DOC = "The password used when connecting to HornetQ";

  /**
   * Group label for every key that addConnectionGroup defines, so they are displayed and ordered
   * together.
   */
  public static final String HORNETQ_CONNECTION_GROUP = "HornetQ Connection";

  public final boolean sslEnabled;
  /**
   * HornetQSourceTask builds one transport per entry in this list.
   */
  public final List<HostAndPort> hosts;
  public final String truststoreProvider;
  public final String truststorePath;
  public final String truststorePassword;
  public final boolean tcpNodelay;
  public final int tcpSendbufferSize;
  public final int tcpReceivebufferSize;
  public final long batchDelay;
  public final long connectionTtl;
  /**
   * This is sent as connect-timeout-millis only when it is not the -1 default.
   */
  public final long nettyConnectTimeout;
  public final boolean haConnectionFactory;
  public final String username;
  public final String password;

  public HornetQConfig(
      Map<?, ?> originals
  ) {
    // The definitions have to exist before super parses the originals, which is why addConfigs
    // runs inside the super call. Parsing applies the defaults and the validators, such as the
    // host check and the batch-delay range, and it throws on invalid input before any field is
    // set.
    super(addConfigs(new ConfigDef()), originals);
    sslEnabled = getBoolean(SSL_ENABLED_CONF);
    // ConfigUtils converts the parsed LIST value into HostAndPort objects instead of returning the
    // raw strings.
    hosts = ConfigUtils.hostAndPorts(this, HOST_CONF);
    truststoreProvider = getString(TRUSTSTORE_PROVIDER_CONF);
    truststorePath = getString(TRUSTSTORE_PATH_CONF);
    // getPassword returns a Password wrapper, and value() unwraps it to the plain string that
    // connectionParams later puts into the map.
    truststorePassword = getPassword(TRUSTSTORE_PASSWORD_CONF).value();
    tcpNodelay = getBoolean(TCP_NODELAY_CONF);
    tcpSendbufferSize = getInt(TCP_SENDBUFFER_SIZE_CONF);
    tcpReceivebufferSize = getInt(TCP_RECEIVEBUFFER_SIZE_CONF);
    batchDelay = getLong(BATCH_DELAY_CONF);
    connectionTtl = getLong(CONNECTION_TTL_CONF);
    nettyConnectTimeout = getLong(NETTY_CONNECT_TIMEOUT_CONF);
    haConnectionFactory = getBoolean(HA_CONNECTIONFACTORY_ENABLE_CONF);
    username = getString(USERNAME_CONF);
    password = getPassword(PASSWORD_CONF).value();
  }

  /**
   * Recommender that shows a key only when another key's parsed value matches expectedValue. It
   * returns an empty list from validValues, so it proposes no values and controls visibility
   * alone.
   */
  static class Visible implements ConfigDef.Recommender {

    final String name;
    final Object expectedValue;

    Visible(String name, Object expectedValue) {
      this.name = name;
      this.expectedValue = expectedValue;
    }

    @Override
    public List<Object> validValues(String name, Map<String, Object> parsedConfig) {
      return Collections.emptyList();
    }

    @Override
    public boolean visible(String name, Map<String, Object> parsedConfig) {
      // this.name is the controlling key, while the name argument is the key being rendered. A
      // controlling key that is absent yields null, and the dependent key stays hidden.
      Object parsedValue = parsedConfig.get(this.name);
      return expectedValue == parsedValue;
    }

    public static final Visible of(String name, Object value) {
      return new Visible(name, value);
    }

  }

  /**
   * Returns the same ConfigDef it was given, so calls can be chained. ConfigDef.define refuses a
   * key that is defined twice, so calling this twice on one ConfigDef throws.
   */
  public static ConfigDef addConfigs(ConfigDef configDef) {
    addConnectionGroup(configDef);
    addSslGroup(configDef);
    return configDef;
  }

  private static ConfigDef addConnectionGroup(ConfigDef configDef) {
    String groupName = HORNETQ_CONNECTION_GROUP;
    // Positions continue from the value that keysInGroup returns for this group, and each define
    // below pre-increments it. The ten keys therefore take the next ten consecutive positions.
    int orderInGroup = ConfigUtils.keysInGroup(configDef, groupName);
    // The host list entries are checked by ValidHostAndPort.of(5445, true). Batch delay is the
    // only key in this group with a range check.
    configDef.define(
        HOST_CONF,
        Type.LIST,
        HOST_DEFAULT,
        ValidHostAndPort.of(5445, true),
        Importance.HIGH,
        HOST_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        HOST_DISPLAY
    ).define(
        USERNAME_CONF,
        Type.STRING,
        USERNAME_DEFAULT,
        Importance.HIGH,
        USERNAME_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        USERNAME_DISPLAY
    ).define(
        PASSWORD_CONF,
        Type.PASSWORD,
        PASSWORD_DEFAULT,
        Importance.HIGH,
        PASSWORD_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        PASSWORD_DISPLAY
    ).define(
        HA_CONNECTIONFACTORY_ENABLE_CONF,
        Type.BOOLEAN,
        HA_CONNECTIONFACTORY_ENABLE_DEFAULT,
        Importance.LOW,
        HA_CONNECTIONFACTORY_ENABLE_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        HA_CONNECTIONFACTORY_ENABLE_DISPLAY
    ).define(
        TCP_NODELAY_CONF,
        Type.BOOLEAN,
        TCP_NODELAY_DEFAULT,
        Importance.MEDIUM,
        TCP_NODELAY_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        TCP_NODELAY_DISPLAY
    ).define(
        TCP_SENDBUFFER_SIZE_CONF,
        Type.INT,
        TCP_SENDBUFFER_SIZE_DEFAULT,
        Importance.MEDIUM,
        TCP_SENDBUFFER_SIZE_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        TCP_SENDBUFFER_SIZE_DISPLAY
    ).define(
        TCP_RECEIVEBUFFER_SIZE_CONF,
        Type.INT,
        TCP_RECEIVEBUFFER_SIZE_DEFAULT,
        Importance.MEDIUM,
        TCP_RECEIVEBUFFER_SIZE_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        TCP_RECEIVEBUFFER_SIZE_DISPLAY
    ).define(
        BATCH_DELAY_CONF,
        Type.LONG,
        BATCH_DELAY_DEFAULT,
        Range.atLeast(0),
        Importance.MEDIUM,
        BATCH_DELAY_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        BATCH_DELAY_DISPLAY
    ).define(
        CONNECTION_TTL_CONF,
        Type.LONG,
        CONNECTION_TTL_DEFAULT,
        Importance.MEDIUM,
        CONNECTION_TTL_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        CONNECTION_TTL_DISPLAY
    ).define(
        NETTY_CONNECT_TIMEOUT_CONF,
        Type.LONG,
        NETTY_CONNECT_TIMEOUT_DEFAULT,
        Importance.MEDIUM,
        NETTY_CONNECT_TIMEOUT_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        NETTY_CONNECT_TIMEOUT_DISPLAY
    );
    return configDef;
  }

  private static ConfigDef addSslGroup(ConfigDef configDef) {
    String groupName = "HornetQ SSL";
    // Uses the same ordering scheme as the connection group, but in its own group. The three
    // truststore keys carry Visible.of(SSL_ENABLED_CONF, true), so a UI shows them only while SSL
    // is enabled.
    int orderInGroup = ConfigUtils.keysInGroup(configDef, groupName);
    configDef.define(
        SSL_ENABLED_CONF,
        Type.BOOLEAN,
        SSL_ENABLED_DEFAULT,
        Importance.MEDIUM,
        SSL_ENABLED_DOC,
        groupName,
        ++orderInGroup,
        Width.SHORT,
        SSL_ENABLED_DISPLAY
    ).define(
        TRUSTSTORE_PROVIDER_CONF,
        Type.STRING,
        TRUSTSTORE_PROVIDER_DEFAULT,
        Importance.MEDIUM,
        TRUSTSTORE_PROVIDER_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        TRUSTSTORE_PROVIDER_DISPLAY,
        Visible.of(SSL_ENABLED_CONF, true)
    ).define(
        TRUSTSTORE_PATH_CONF,
        Type.STRING,
        TRUSTSTORE_PATH_DEFAULT,
        Importance.MEDIUM,
        TRUSTSTORE_PATH_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        TRUSTSTORE_PATH_DISPLAY,
        Visible.of(SSL_ENABLED_CONF, true)
    ).define(
        TRUSTSTORE_PASSWORD_CONF,
        Type.PASSWORD,
        TRUSTSTORE_PATH_DEFAULT,
        Importance.MEDIUM,
        TRUSTSTORE_PASSWORD_DOC,
        groupName,
        ++orderInGroup,
        Width.MEDIUM,
        TRUSTSTORE_PASSWORD_DISPLAY,
        Visible.of(SSL_ENABLED_CONF, true)
    );
    return configDef;
  }

  /**
   * Puts the key into connectionParams only when configValue is not the same as defaultValue, so
   * settings left at their defaults stay out of the map. With batchDelay 5 the map gains
   * batch-delay=5, and with 0 nothing is added. Each put is traced together with its value.
   */
  void setIfDifferent(
      Map<String, Object> connectionParams,
      String key,
      Object defaultValue,
      Object configValue
  ) {
    if (defaultValue != configValue) {
      LOG.trace("setting {} to {}", key, configValue);
      connectionParams.put(key, configValue);
    }
  }

  /**
   * Builds the parameter map for one host: non-default TCP, batch and timeout settings first, then
   * the four SSL entries when SSL is on, and host and port last. With SSL off and a batch delay of
   * 0, neither the SSL keys nor batch-delay appear, but host and port always do.
   */
  public Map<String, Object> connectionParams(HostAndPort hostAndPort) {
    Map<String, Object> connectionParams = new LinkedHashMap<>();
    setIfDifferent(connectionParams, "batch-delay", BATCH_DELAY_DEFAULT, batchDelay);
    setIfDifferent(
        connectionParams,
        "tcp-send-buffer-size",
        TCP_SENDBUFFER_SIZE_DEFAULT,
        tcpSendbufferSize
    );
    setIfDifferent(
        connectionParams,
        "tcp-receive-buffer-size",
        TCP_RECEIVEBUFFER_SIZE_DEFAULT,
        tcpReceivebufferSize
    );
    setIfDifferent(connectionParams, "tcp-no-delay", TCP_NODELAY_DEFAULT, tcpNodelay);
    setIfDifferent(
        connectionParams,
        "connect-timeout-millis",
        NETTY_CONNECT_TIMEOUT_DEFAULT,
        nettyConnectTimeout
    );
    // With SSL off, the configured truststore provider, path and password are left out of the map
    // entirely.
    if (sslEnabled) {
      LOG.trace("connectionParams() - Configuring SSL");
      connectionParams.put("ssl-enabled", sslEnabled);
      LOG.trace(
          "connectionParams() - Setting {} to {}",
          "trust-store-provider",
          truststoreProvider
      );
      connectionParams.put("trust-store-provider", truststoreProvider);
      LOG.trace(
          "connectionParams() - Setting {} to {}",
          "trust-store-path",
          truststorePath
      );
      connectionParams.put("trust-store-path", truststorePath);
      // The password is only logged in masked form.
      LOG.trace(
          "connectionParams() - Setting {} to {}",
          "trust-store-password",
          Strings.repeat("*", truststorePassword.length())
      );
      connectionParams.put("trust-store-password", truststorePassword);
    }
    // Host and port come from the argument rather than from the config, and they are put on every
    // call.
    connectionParams.put("host", hostAndPort.getHost());
    connectionParams.put("port", hostAndPort.getPort());
    // The map is copied and wrapped read-only, so callers cannot modify it, and the copy keeps the
    // LinkedHashMap's insertion order.
    return Collections.unmodifiableMap(new LinkedHashMap<>(connectionParams));
  }
}
