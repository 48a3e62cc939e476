/*
 * Defines and parses the settings of a syslog source connector: which listener to open (UDP, TCP
 * or TLS over TCP), the port and address, queue and batching limits, Netty and socket tuning, TLS
 * key material, and how message timestamps are parsed. The static config() builds the Kafka
 * ConfigDef with defaults, validators, groups and visibility recommenders, and the constructor
 * hands that definition and the raw settings to AbstractConfig, which parses and validates them
 * before any field is read. The constructor and two field initializers then copy the parsed values
 * into public final fields, turning blank strings into null and converting text into enums, files,
 * addresses, a formatter and a ZoneId. main prints the definition as reStructuredText
 * documentation.
 */
package io.confluent.connect.syslog;

import com.github.jcustenborder.kafka.connect.utils.config.ConfigKeyBuilder;
import com.github.jcustenborder.kafka.connect.utils.config.ConfigUtils;
import com.github.jcustenborder.kafka.connect.utils.config.ValidEnum;
import com.github.jcustenborder.kafka.connect.utils.config.ValidPort;
import com.google.common.base.Strings;
import com.google.common.net.InetAddresses;

import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.recommenders.Recommenders;
import io.confluent.connect.utils.validators.Validators;
import io.netty.channel.epoll.Epoll;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslProvider;

import java.io.File;
import java.net.InetAddress;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyslogSourceConnectorConfig extends AbstractConfig {

  /**
   * Used only to warn when the deprecated topic prefix key is the one that sets the topic.
   */
  private static final Logger log = LoggerFactory.getLogger(
      SyslogSourceConnectorConfig.class);


  /**
   * Configuration key names; the matching *_DOC strings feed the documentation of each key in
   * config().
   */
  public static final String LISTENER_TYPE_CONF = "syslog.listener";
  public static final String PORT_CONF = "syslog.port";
  public static final String WORKER_THREADS_CONF = "netty.worker.threads";
  public static final String QUEUE_SIZE_CONF = "syslog.queue.max.size";

  public static final String BATCH_SIZE_CONF = "syslog.queue.batch.size";
  public static final String BACKOFF_CONF = "syslog.backoff.millis";
  public static final String TIMEOUT_CONF = "syslog.write.timeout.millis";

  public static final String LISTEN_ADDRESS_CONF = "syslog.listen.address";
  public static final String NETTY_TRACE_ENABLED_CONF = "netty.trace.enabled";
  public static final String NETTY_TRACE_ADDRESSES_CONF = "netty.trace.addresses";

  public static final String TOPIC_PREFIX_CONF = "topic.prefix";
  public static final String TOPIC_PREFIX_DOC = "Deprecated: Use `topic`";
  public static final String TOPIC_PREFIX_DEFAULT = "syslog";

  public static final String TOPIC_CONF = "topic";

  public static final String SSL_SELF_SIGNED_CERTIFICATE_CONF = "syslog.ssl.self.signed.certificate.enable";
  public static final String SSL_PROVIDER_CONF = "syslog.ssl.provider";
  public static final String SOCKET_RCVBUF_CONF = "socket.rcvbuf.bytes";
  static final String SOCKET_RCVBUF_DOC = "The size of the socket receive buffer in bytes.";
  public static final String SOCKET_BACKLOG_CONF = "socket.backlog.size";
  static final String SOCKET_BACKLOG_DOC = "";
  static final String SSL_PROVIDER_DOC = "The SSLContext Provider to use. JDK = JDK's default implementation. OPENSSL = " +
      "OpenSSL-based implementation. OPENSSL_REFCNT = OpenSSL-based implementation which does not have finalizers and instead " +
      "implements ReferenceCounted.";

  public static final String SSL_CERT_CHAIN_PATH_CONF = "syslog.ssl.cert.chain.path";
  public static final String SSL_KEY_PATH_CONF = "syslog.ssl.key.path";
  public static final String SSL_KEY_PASSWORD_CONF = "syslog.ssl.key.password";

  static final String SSL_SELF_SIGNED_CERTIFICATE_DOC = "Flag to determine if a self signed certificate should be generated and used.";
  static final String SSL_CERT_CHAIN_PATH_DOC = "Path to X.509 cert chain file in PEM format.";
  static final String SSL_KEY_PATH_DOC = "Path to a PKCS#8 private key file in PEM format.";
  static final String SSL_KEY_PASSWORD_DOC = "The password of the key file(syslog.ssl.key.path), or blank if it's not password-protected";
  // TCP
  public static final String TCP_IDLE_CONNECTION_TIMEOUT_CONF = "syslog.tcp.idle.timeout.secs";
  static final String TCP_IDLE_CONNECTION_TIMEOUT_DOC = "The amount of time in seconds to wait before disconnecting an idle session.";
  static final String WORKER_THREADS_DOC = "The number of worker threads for the worker group that processes incoming messages.";
  static final String LISTENER_TYPE_DOC = "The type of listener to use.";
  static final String PORT_DOC = "The port to listen on.";
  static final String QUEUE_SIZE_DOC = "The maximum number of records to buffer in the connector. This queue is used as an intermediate before data is written to " +
      "Kafka.";
  static final String BATCH_SIZE_DOC = "The number of records to try and retrieve from the buffer.";

  static final String BACKOFF_DOC = "The number of milliseconds to wait if there are no messages in the queue for Kafka.";


  static final String TIMEOUT_DOC = "The number of milliseconds to wait if there are no messages in the queue for Kafka.";
  static final String LISTEN_ADDRESS_DOC = "The IP Address to listen on.";
  static final String NETTY_TRACE_ENABLED_DOC = "Flag to enable trace logging at the Netty level. You will need to set `" +
      SyslogSourceConnectorConfig.class.getPackage().getName() + ".protocol to `TRACE`. Keep in mind this will dump anything that comes into the connector to the log.";
  static final String NETTY_TRACE_ADDRESSES_DOC = "IP addresses to enable tracing for. If this option is set tracing will only be enabled for the " +
      "addresses in this list. If empty tracing will be enabled for all addresses.";
  static final String TOPIC_DOC = "Name of the topic to put all records.";

  static final String EVENT_GROUP_TYPE_CONF = "netty.event.group.type";
  static final String EVENT_GROUP_TYPE_DOC = "The type of event group to use with the Netty listener. `EPOLL` is only supported on Linux.";

  static final String CEF_TIMESTAMP_MODE = "cef.timestamp.mode";
  /**
   * TimestampMode.toString lowercases, so the default stored for the key is "header", not
   * "HEADER".
   */
  static final String CEF_TIMESTAMP_MODE_DEFAULT = TimestampMode.HEADER.toString();
  static final String CEF_TIMESTAMP_MODE_DOC = "The strategy to use when parsing timestamps for CEF formatted messages. " +
      "The default mode, 'header', will look only in the header. " +
      "'extension_field' will look in a specified extension field key, specified in a subconfig.";
  public static final String CEF_TIMESTAMP_MODE_EF_KEY = "cef.timestamp.mode.extension_field.key";
  static final String CEF_TIMESTAMP_MODE_EF_KEY_DOC = "The key used to extract timestamps from CEF extension fields.";

  public static final String DATE_TIME_FORMATTER_PATTERN = "syslog.date.time.formatter.pattern";
  static final String DATE_TIME_FORMATTER_PATTERN_DOC =
      "The pattern to use when parsing timestamps for the Syslog messages. The default patterns are as specified in " +
          "the formats supported by the Syslog connector. Alternatively, the DateTimeFormatter pattern \"d-M-yy'T'HH:mm:ss\" would " +
          "parse the timestamp '28-2-12T09:29:10'. For more information, see the java.time.format.DateTimeFormatter documentation.";

  public static final String TIME_ZONE_CONF = "syslog.time.zone";
  public static final String TIME_ZONE_CONF_DEFAULT = "UTC";
  static final String TIME_ZONE_CONF_DOC =
      "The time zone to use when parsing timestamps from syslog messages to the Kafka records. " +
          "For more information, see the java.time.ZoneId documentation.";

  /**
   * All public fields are filled once per instance from the validated settings; blank optional
   * strings become null rather than empty.
   */
  public final SyslogSourceConnectorConfig.ListenerType listenerType;
  public final int port;
  public final int maxQueueSize;
  public final int batchSize;
  public final int backoffMs;
  public final int writeTimeoutMs;
  public final String listenAddress;
  public final boolean nettyTraceEnabled;
  /**
   * Holds parsed IP literals, one per entry of the trace address list; empty when that list is
   * empty.
   */
  public final Set<InetAddress> nettyTraceAddresses;
  public final String topic;
  public final boolean sslSelfSignedCertEnabled;
  /**
   * Null when the chain path is blank, which is the default; likewise for the key file and the
   * password below.
   */
  public final File sslChainFile;
  public final File sslKeyFile;
  public final String sslPassword;
  public final SslProvider sslProvider;
  public final int workerThreads;
  public final int socketRcvbuf;
  public final int socketBacklog;
  public final ZoneId timeZone;
  /**
   * Group names passed to the key builders; they only decide how keys are grouped in generated
   * docs and UIs.
   */
  static final String TCP_GROUP = "TCP";
  static final String NETTY_GROUP = "Netty";
  static final String LISTENER_GROUP = "Listener";
  static final String SSL_GROUP = "SSL";
  static final String SOCKET_GROUP = "Socket";
  static final String PARSING_GROUP = "Messsage Parsing";

  public final int tcpIdleConnectionTimeout;

  /**
   * Any invalid setting makes construction fail, either inside AbstractConfig or in one of the
   * conversions below, so a built instance always has every field set.
   */
  public SyslogSourceConnectorConfig(Map<String, String> settings) {
    // AbstractConfig parses each key against config(), applies defaults and runs validators; a
    // missing port, which has no default, or an out-of-range value throws ConfigException here.
    super(config(), settings);
    // The listener value already passed ValidEnum in config(), so this only turns the name into
    // ListenerType; unset, it is UDP.
    this.listenerType = ConfigUtils.getEnum(SyslogSourceConnectorConfig.ListenerType.class, this, LISTENER_TYPE_CONF);
    this.port = getInt(PORT_CONF);
    this.maxQueueSize = getInt(QUEUE_SIZE_CONF);
    this.backoffMs = getInt(BACKOFF_CONF);
    this.listenAddress = getString(LISTEN_ADDRESS_CONF);
    this.nettyTraceEnabled = getBoolean(NETTY_TRACE_ENABLED_CONF);

    // isSet checks the raw settings, not parsed values, because both topic keys default to
    // "syslog" and a defaulted value would otherwise look set. Example: {topic.prefix=a} gives
    // topic "a" and a warning; {topic.prefix=a, topic=b} gives "b"; neither gives "syslog".
    if (isSet(TOPIC_PREFIX_CONF) && !isSet(TOPIC_CONF)) {
      this.topic = getString(TOPIC_PREFIX_CONF);
      log.warn("`{}` is deprecated and may be removed in future versions. Please use `{}`", TOPIC_PREFIX_CONF, TOPIC_CONF);
    } else {
      this.topic = getString(TOPIC_CONF);
    }

    this.batchSize = getInt(BATCH_SIZE_CONF);
    this.writeTimeoutMs = getInt(TIMEOUT_CONF);
    this.tcpIdleConnectionTimeout = getInt(TCP_IDLE_CONNECTION_TIMEOUT_CONF);
    this.workerThreads = getInt(WORKER_THREADS_CONF);
    this.socketBacklog = getInt(SOCKET_BACKLOG_CONF);
    this.socketRcvbuf = getInt(SOCKET_RCVBUF_CONF);
    this.sslSelfSignedCertEnabled = getBoolean(SSL_SELF_SIGNED_CERTIFICATE_CONF);

    String sslChainFile = getString(SSL_CERT_CHAIN_PATH_CONF);
    this.sslChainFile = Strings.isNullOrEmpty(sslChainFile) ? null : new File(sslChainFile);

    String sslKeyFile = getString(SSL_KEY_PATH_CONF);
    this.sslKeyFile = Strings.isNullOrEmpty(sslKeyFile) ? null : new File(sslKeyFile);

    // The password key defaults to "", so getPassword returns a Password object and value() can be
    // called; an empty value is stored as null so it reads as "no password".
    String sslPassword = getPassword(SSL_KEY_PASSWORD_CONF).value();
    this.sslPassword = Strings.isNullOrEmpty(sslPassword) ? null : sslPassword;

    // The provider name was checked by ValidEnum against Netty's SslProvider, so this conversion
    // only maps the string to the constant.
    this.sslProvider = ConfigUtils.getEnum(SslProvider.class, this, SSL_PROVIDER_CONF);

    // Guava's InetAddresses.forString accepts only IP literals and does no DNS lookup; a host name
    // such as "localhost" throws IllegalArgumentException and construction fails. Duplicate
    // addresses collapse in the set.
    List<String> traceAddresses = this.getList(NETTY_TRACE_ADDRESSES_CONF);
    Set<InetAddress> nettyTraceAddresses = new HashSet<>();
    for (String s : traceAddresses) {
      nettyTraceAddresses.add(InetAddresses.forString(s));
    }
    this.nettyTraceAddresses = nettyTraceAddresses;

    String dateTimeFormatterPattern = getString(DATE_TIME_FORMATTER_PATTERN);
    // No pattern leaves the formatter null; an invalid pattern makes DateTimeFormatter.ofPattern
    // throw IllegalArgumentException, since the key has no validator.
    this.dateTimeFormatter = Strings.isNullOrEmpty(dateTimeFormatterPattern) ?
        null : DateTimeFormatter.ofPattern(dateTimeFormatterPattern);

    String timeZoneString = getString(TIME_ZONE_CONF);
    // Passing ZoneId.SHORT_IDS lets short names accepted by the validator resolve too, e.g. "EST"
    // maps to "-05:00", while region ids such as "Europe/Paris" and the default "UTC" resolve
    // directly.
    this.timeZone = ZoneId.of(timeZoneString, ZoneId.SHORT_IDS);
  }

  /**
   * Builds the full key definition; it is called by the constructor and by main, so every default
   * and validator here applies to each parse. The recommenders control only visibility and
   * suggested values in tooling, not what is accepted.
   */
  public static ConfigDef config() {
    // Shows the worker thread and idle timeout keys only when the listener is TCP or TCPSSL; for
    // UDP, or no listener value at all, they are hidden.
    ConfigDef.Recommender tcpVisible = new ConfigDef.Recommender() {
      @Override
      public List<Object> validValues(String s, Map<String, Object> map) {
        // No suggested values, so tooling offers free input for the keys this recommender is
        // attached to.
        return Collections.emptyList();
      }

      @Override
      public boolean visible(String name, Map<String, Object> settings) {
        // The cast holds because the listener key is of type STRING; a missing key yields null,
        // and neither equals check matches it.
        String listenerType = (String) settings.get(LISTENER_TYPE_CONF);
        if (ListenerType.TCPSSL.toString().equals(listenerType)) {
          return true;
        }
        if (ListenerType.TCP.toString().equals(listenerType)) {
          return true;
        }
        return false;
      }
    };

    // Shows the TLS path, password and self-signed keys only for TCPSSL; plain TCP and UDP hide
    // them.
    ConfigDef.Recommender sslVisible = new ConfigDef.Recommender() {
      @Override
      public List<Object> validValues(String s, Map<String, Object> map) {
        return Collections.emptyList();
      }

      @Override
      public boolean visible(String name, Map<String, Object> settings) {
        String listenerType = (String) settings.get(LISTENER_TYPE_CONF);
        return ListenerType.TCPSSL.toString().equals(listenerType);
      }
    };

    ConfigDef result = new ConfigDef()
        .define(
            configKeyBuilder(LISTENER_TYPE_CONF, ConfigDef.Type.STRING)
                .documentation(LISTENER_TYPE_DOC)
                .defaultValue(ListenerType.UDP.toString())
                .validator(ValidEnum.of(ListenerType.class))
                .importance(ConfigDef.Importance.HIGH)
                .recommender(new ConfigDef.Recommender() {
                  // Suggests every ListenerType name, e.g. "TCPSSL", "TCP" and "UDP".
                  @Override
                  public List<Object> validValues(String s, Map<String, Object> map) {
                    return Arrays.stream(ListenerType.values())
                        .map(Enum::toString)
                        .collect(Collectors.toList());
                  }

                  @Override
                  public boolean visible(String s, Map<String, Object> map) {
                    // The listener key stays visible at all times because the visibility of the
                    // TCP and SSL keys depends on it.
                    return true;
                  }
                })
                .group(SyslogSourceConnectorConfig.LISTENER_GROUP)
                .build()
        )
        .define(
            configKeyBuilder(PORT_CONF, ConfigDef.Type.INT)
                .documentation(PORT_DOC)
                .validator(ValidPort.of(1, 65535))
                .importance(ConfigDef.Importance.HIGH)
                .group(SyslogSourceConnectorConfig.LISTENER_GROUP)
                .build()
        )
        .define(configKeyBuilder(QUEUE_SIZE_CONF, ConfigDef.Type.INT)
            .documentation(QUEUE_SIZE_DOC)
            .defaultValue(50000)
            .validator(ConfigDef.Range.between(100, 1000000))
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(BATCH_SIZE_CONF, ConfigDef.Type.INT)
            .documentation(BATCH_SIZE_DOC)
            .defaultValue(1000)
            .validator(ConfigDef.Range.between(100, 1000000))
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(BACKOFF_CONF, ConfigDef.Type.INT)
            .documentation(BACKOFF_DOC)
            .defaultValue(100)
            .validator(ConfigDef.Range.atLeast(10))
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(TIMEOUT_CONF, ConfigDef.Type.INT)
            .documentation(TIMEOUT_DOC)
            .defaultValue(60000)
            .validator(ConfigDef.Range.atLeast(100))
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(LISTEN_ADDRESS_CONF, ConfigDef.Type.STRING)
            .documentation(LISTEN_ADDRESS_DOC)
            .group(SyslogSourceConnectorConfig.LISTENER_GROUP)
            .defaultValue("0.0.0.0")
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(NETTY_TRACE_ENABLED_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(NETTY_TRACE_ENABLED_DOC)
            .group(SyslogSourceConnectorConfig.NETTY_GROUP)
            .defaultValue(false)
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(NETTY_TRACE_ADDRESSES_CONF, ConfigDef.Type.LIST)
            .documentation(NETTY_TRACE_ADDRESSES_DOC)
            .defaultValue(Collections.emptyList())
            .importance(ConfigDef.Importance.LOW)
            .group(SyslogSourceConnectorConfig.NETTY_GROUP)
            .build()
        )
        .define(configKeyBuilder(WORKER_THREADS_CONF, ConfigDef.Type.INT)
            .documentation(WORKER_THREADS_DOC)
            .defaultValue(16)
            .validator(ConfigDef.Range.between(1, 500))
            .recommender(tcpVisible)
            .importance(ConfigDef.Importance.LOW)
            .group(SyslogSourceConnectorConfig.NETTY_GROUP)
            .build()
        )
        .define(configKeyBuilder(TOPIC_CONF, ConfigDef.Type.STRING)
            .documentation(TOPIC_DOC)
            .defaultValue(TOPIC_PREFIX_DEFAULT)
            .importance(ConfigDef.Importance.HIGH)
            .build()
        )
        .define(configKeyBuilder(TOPIC_PREFIX_CONF, ConfigDef.Type.STRING)
            .documentation(TOPIC_PREFIX_DOC)
            .defaultValue(TOPIC_PREFIX_DEFAULT)
            .importance(ConfigDef.Importance.HIGH)
            .build()
        )
        .define(configKeyBuilder(SSL_CERT_CHAIN_PATH_CONF, ConfigDef.Type.STRING)
            .documentation(SSL_CERT_CHAIN_PATH_DOC)
            .defaultValue("")
            .importance(ConfigDef.Importance.HIGH)
            .group(SyslogSourceConnectorConfig.SSL_GROUP)
            .recommender(sslVisible)
            .build()
        )
        .define(configKeyBuilder(SSL_KEY_PASSWORD_CONF, ConfigDef.Type.PASSWORD)
            .documentation(SSL_KEY_PASSWORD_DOC)
            .defaultValue("")
            .importance(ConfigDef.Importance.HIGH)
            .group(SyslogSourceConnectorConfig.SSL_GROUP)
            .recommender(sslVisible)
            .build()
        )

        .define(configKeyBuilder(SSL_KEY_PATH_CONF, ConfigDef.Type.STRING)
            .documentation(SSL_KEY_PATH_DOC)
            .defaultValue("")
            .importance(ConfigDef.Importance.HIGH)
            .group(SyslogSourceConnectorConfig.SSL_GROUP)
            .recommender(sslVisible)
            .build()
        )
        .define(configKeyBuilder(SSL_SELF_SIGNED_CERTIFICATE_CONF, ConfigDef.Type.BOOLEAN)
            .documentation(SSL_SELF_SIGNED_CERTIFICATE_DOC)
            .defaultValue(false)
            .importance(ConfigDef.Importance.HIGH)
            .group(SyslogSourceConnectorConfig.SSL_GROUP)
            .recommender(sslVisible)
            .build()
        )

        .define(configKeyBuilder(SSL_PROVIDER_CONF, ConfigDef.Type.STRING)
            .documentation(SSL_PROVIDER_DOC)
            .defaultValue(SslContext.defaultServerProvider().toString())
            .validator(ValidEnum.of(SslProvider.class))
            .importance(ConfigDef.Importance.HIGH)
            .recommender(new ConfigDef.Recommender() {
              // Suggests each SslProvider constant by name, matching what ValidEnum accepts.
              @Override
              public List<Object> validValues(String s, Map<String, Object> map) {
                return Arrays.stream(SslProvider.values())
                    .map(Enum::toString)
                    .collect(Collectors.toList());
              }

              @Override
              public boolean visible(String s, Map<String, Object> settings) {
                // Same test as sslVisible: the provider is shown only for the TCPSSL listener.
                String listenerType = (String) settings.get(LISTENER_TYPE_CONF);
                return ListenerType.TCPSSL.toString().equals(listenerType);
              }
            })
            .group(SyslogSourceConnectorConfig.LISTENER_GROUP)
            .build()
        )
        .define(configKeyBuilder(TCP_IDLE_CONNECTION_TIMEOUT_CONF, ConfigDef.Type.INT)
            .documentation(TCP_IDLE_CONNECTION_TIMEOUT_DOC)
            .defaultValue(600)
            .validator(ConfigDef.Range.atLeast(0))
            .group(TCP_GROUP)
            .recommender(tcpVisible)
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(SOCKET_BACKLOG_CONF, ConfigDef.Type.INT)
            .documentation(SOCKET_BACKLOG_DOC)
            .defaultValue(1000)
            .validator(ConfigDef.Range.atLeast(100))
            .group(SOCKET_GROUP)
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(SOCKET_RCVBUF_CONF, ConfigDef.Type.INT)
            .documentation(SOCKET_RCVBUF_DOC)
            .defaultValue(256000)
            .validator(ConfigDef.Range.atLeast(256))
            .group(SOCKET_GROUP)
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(configKeyBuilder(EVENT_GROUP_TYPE_CONF, ConfigDef.Type.STRING)
            .documentation(EVENT_GROUP_TYPE_DOC)
            .defaultValue(
                Epoll.isAvailable() ? EventGroupType.EPOLL.toString() : EventGroupType.NIO.toString()
            )
            .validator(ValidEnum.of(EventGroupType.class))
            .group(SOCKET_GROUP)
            .importance(ConfigDef.Importance.LOW)
            .build()
        )
        .define(
            CEF_TIMESTAMP_MODE,
            ConfigDef.Type.STRING,
            CEF_TIMESTAMP_MODE_DEFAULT,
            Validators.oneOf(TimestampMode.class),
            ConfigDef.Importance.LOW, CEF_TIMESTAMP_MODE_DOC,
            PARSING_GROUP,
            1,
            ConfigDef.Width.NONE,
            "CEF Timestamp Mode",
            Collections.singletonList(CEF_TIMESTAMP_MODE_EF_KEY),
            Recommenders.enumValues(TimestampMode.class)
        )
        .define(
            CEF_TIMESTAMP_MODE_EF_KEY,
            ConfigDef.Type.STRING,
            "",
            ConfigDef.Importance.LOW,
            CEF_TIMESTAMP_MODE_EF_KEY_DOC,
            PARSING_GROUP,
            1,
            ConfigDef.Width.NONE,
            "CEF Timestamp Mode: Extension Key"
        )
        .define(configKeyBuilder(DATE_TIME_FORMATTER_PATTERN, ConfigDef.Type.STRING)
            .documentation(DATE_TIME_FORMATTER_PATTERN_DOC)
            .defaultValue("")
            .importance(ConfigDef.Importance.LOW)
            .group(PARSING_GROUP)
            .build()
        )
        .define(configKeyBuilder(TIME_ZONE_CONF, ConfigDef.Type.STRING)
            .documentation(TIME_ZONE_CONF_DOC)
            .defaultValue(TIME_ZONE_CONF_DEFAULT)
            .validator(
                Validators.anyOf(
                    Validators.oneOf(ZoneId.getAvailableZoneIds()),
                    Validators.oneOf(ZoneId.SHORT_IDS.keySet())
                )
            )
            .importance(ConfigDef.Importance.LOW)
            .group(PARSING_GROUP)
            .build()
        );

    // The finished definition is passed through LicenseConfigUtil, and whatever it returns is the
    // definition used for parsing and documentation.
    return LicenseConfigUtil.addToConfigDef(result);
  }

  /**
   * True only when the caller supplied the key, even with a value equal to the default; keys
   * filled in from defaults are not in originals().
   */
  private boolean isSet(String key) {
    return this.originals().containsKey(key);
  }

  /**
   * A field initializer, so it runs after super() has parsed the settings but before the
   * constructor body; getEnum therefore sees validated values. Unset, it is EPOLL when Netty
   * reports epoll available, otherwise NIO.
   */
  public final EventGroupType eventGroupType = ConfigUtils.getEnum(
      EventGroupType.class,
      this,
      EVENT_GROUP_TYPE_CONF
  );

  /**
   * Names must match the strings stored for the event group key, since the key is checked with
   * ValidEnum.
   */
  public enum EventGroupType {
    NIO,
    EPOLL
  }

  /**
   * TCPSSL and TCP share the TCP-only keys; TCPSSL alone also exposes the TLS keys.
   */
  public enum ListenerType {
    TCPSSL, TCP, UDP
  }

  /**
   * Also a field initializer running after parsing. The stored value is lowercase ("header" or
   * "extension_field"), so it is uppercased before valueOf; "extension_field" becomes
   * EXTENSION_FIELD.
   */
  public final TimestampMode cefTimestampMode = TimestampMode.valueOf(
      this.getString(CEF_TIMESTAMP_MODE).toUpperCase()
  );

  /**
   * Assigned in the constructor body; null means no custom pattern was configured.
   */
  public final DateTimeFormatter dateTimeFormatter;

  public enum TimestampMode {
    HEADER,
    EXTENSION_FIELD;

    /**
     * Lowercase names are the stored and documented form of the setting; the uppercase call in
     * cefTimestampMode reverses this.
     */
    @Override public String toString() {
      return this.name().toLowerCase();
    }
  }

  /**
   * Every key built here has internalConfig set to false, so it is included in the documentation
   * main prints.
   */
  public static ConfigKeyBuilder configKeyBuilder(String name, ConfigDef.Type type) {
    return ConfigKeyBuilder.of(name, type)
        .internalConfig(false);
  }

  /**
   * Prints the enriched reStructuredText table of all keys, including the ones added by
   * LicenseConfigUtil.
   */
  public static void main(String... args) {
    System.out.println(SyslogSourceConnectorConfig.config().toEnrichedRst());
  }
}
