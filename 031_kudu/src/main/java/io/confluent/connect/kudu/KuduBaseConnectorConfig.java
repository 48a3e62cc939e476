/*
 * Declares the Kudu connection settings reached through an Impala JDBC endpoint (server, port,
 * database, LDAP credentials, tablet replica count), builds the connector ConfigDef from them plus
 * license settings, and turns a parsed configuration into the string map a JDBC connector expects.
 * The constructor reads each value once, after AbstractConfig has parsed and validated the
 * originals, and the accessors expose those values. translateToJdbcConfig is the bridge:
 * subclasses supply a JDBC ConfigDef and a map from JDBC key to a function of this config, and
 * these accessors are what those functions call.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.kudu.jdbc.dialect.KuduDialect;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;
import io.confluent.connect.utils.validators.Validators;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

public class KuduBaseConnectorConfig extends AbstractConfig {
  private static final String KUDU_PREFIX = "kudu.";

  private static final String IMPALA_PREFIX = "impala.";

  public static final String SERVER_CONFIG = IMPALA_PREFIX + "server";
  public static final String SERVER_DISPLAY = "Impala server address";
  public static final String SERVER_DOC =
      "The server address to use to format JDBC URL for connection";
  /**
   * NO_DEFAULT_VALUE makes the key required, so ConfigDef parsing throws a ConfigException when
   * the server is absent; the same holds for the LDAP user and password below.
   */
  public static final Object SERVER_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String PORT_CONFIG = IMPALA_PREFIX + "port";
  public static final String PORT_DISPLAY = "Impala port";
  public static final String PORT_DOC =
      "The port to use to format JDBC URL for connection; By default, Impala uses port 21050.";
  public static final int PORT_DEFAULT = 21050;

  public static final String DATABASE_CONFIG = KUDU_PREFIX + "database";
  public static final String DATABASE_DISPLAY = "Database";
  public static final String DATABASE_DOC = "The Kudu database to connect";
  public static final String DATABASE_DEFAULT = "default";

  public static final String LDAP_USERNAME_CONFIG = IMPALA_PREFIX + "ldap.user";
  public static final String LDAP_USERNAME_DISPLAY = "Impala LDAP authentication username";
  public static final String LDAP_USERNAME_DOC = "Username to do LDAP authentication with Impala";
  public static final Object LDAP_USERNAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String LDAP_PASSWORD_CONFIG = IMPALA_PREFIX + "ldap.password";
  public static final String LDAP_PASSWORD_DISPLAY = "Impala LDAP authentication password";
  public static final String LDAP_PASSWORD_DOC = "Password to do LDAP authentication with Impala";
  public static final Object LDAP_PASSWORD_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String TABLET_REPLICA_CONFIG = KUDU_PREFIX + "tablet.replicas";
  public static final String TABLET_REPLICA_DISPLAY = "Kudu tablet replicas";
  public static final String TABLET_REPLICA_DOC = "The number of replicas of Kudu tablets";
  public static final int TABLET_REPLICA_DEFAULT = 3;

  public static final String CONNECTION_GROUP = "Connection";

  private final String server;

  private final int port;

  private final String database;

  private final String username;

  private final Password password;

  private final int tabletReplicas;

  /**
   * The configDef passed in must define all six keys read below, otherwise the typed getters throw
   * for an unknown key; subclasses pass their own config(), which starts from this class's
   * definitions.
   */
  public KuduBaseConnectorConfig(ConfigDef configDef, Map<?, ?> originals) {
    super(configDef, originals);

    server = getString(SERVER_CONFIG);
    port = getInt(PORT_CONFIG);
    database = getString(DATABASE_CONFIG);
    username = getString(LDAP_USERNAME_CONFIG);
    password = getPassword(LDAP_PASSWORD_CONFIG);
    tabletReplicas = getInt(TABLET_REPLICA_CONFIG);
  }

  public static ConfigKeys getKuduSpecificConfigKeys() {
    // Incremented after each define, so the six keys get orders 0 through 5 in the Connection
    // group, in the order they are written here.
    int orderInGroup = 0;

    ConfigKeys keys = new ConfigKeys();

    keys.define(SERVER_CONFIG)
        .type(ConfigDef.Type.STRING)
        .defaultValue(SERVER_DEFAULT)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(SERVER_DOC)
        .group(CONNECTION_GROUP)
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.LONG)
        .displayName(SERVER_DISPLAY);

    // Only negative ports are rejected; 0 passes and no upper bound is checked.
    keys.define(PORT_CONFIG)
        .type(ConfigDef.Type.INT)
        .defaultValue(PORT_DEFAULT)
        .importance(ConfigDef.Importance.HIGH)
        .validator(Validators.atLeast(0))
        .documentation(PORT_DOC)
        .group(CONNECTION_GROUP)
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.MEDIUM)
        .displayName(PORT_DISPLAY);

    keys.define(DATABASE_CONFIG)
        .type(ConfigDef.Type.STRING)
        .defaultValue(DATABASE_DEFAULT)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(DATABASE_DOC)
        .group(CONNECTION_GROUP)
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.LONG)
        .displayName(DATABASE_DISPLAY);

    keys.define(LDAP_USERNAME_CONFIG)
        .type(ConfigDef.Type.STRING)
        .defaultValue(LDAP_USERNAME_DEFAULT)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(LDAP_USERNAME_DOC)
        .group(CONNECTION_GROUP)
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.MEDIUM)
        .displayName(LDAP_USERNAME_DISPLAY);

    keys.define(LDAP_PASSWORD_CONFIG)
        .type(ConfigDef.Type.PASSWORD)
        .defaultValue(LDAP_PASSWORD_DEFAULT)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(LDAP_PASSWORD_DOC)
        .group(CONNECTION_GROUP)
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.MEDIUM)
        .displayName(LDAP_PASSWORD_DISPLAY);

    // A replica count of zero or less fails validation when the config is parsed.
    keys.define(TABLET_REPLICA_CONFIG)
        .type(ConfigDef.Type.INT)
        .defaultValue(TABLET_REPLICA_DEFAULT)
        .importance(ConfigDef.Importance.MEDIUM)
        .documentation(TABLET_REPLICA_DOC)
        .validator(Validators.atLeast(1))
        .group(CONNECTION_GROUP)
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.SHORT)
        .displayName(TABLET_REPLICA_DISPLAY);

    return keys;
  }

  public static ConfigDef config() {
    ConfigDef result = new ConfigDef();
    getKuduSpecificConfigKeys().addKeysTo(result, null);
    // License settings are appended after the Kudu keys, so both the sink and source configs,
    // which start from this method, accept and validate them.
    LicenseConfigUtil.addToConfigDef(result);
    return result;
  }

  public Map<String, String> translateToJdbcConfig(
      ConfigDef jdbcConfigDef,
      Map<String, Function<KuduBaseConnectorConfig, String>> keyMappings
  ) {
    Map<String, String> originals = originalsStrings();
    Set<String> keySet = new HashSet<>(jdbcConfigDef.configKeys().keySet());
    keySet.addAll(keyMappings.keySet());

    // The value is computed once, when each entry is created; setValue ignores its argument and
    // returns null, so these entries are read-only in effect.
    return keySet.stream().map(key -> new Map.Entry<String, String>() {
      String value = keyMappings
          .getOrDefault(key, ignored -> originals.get(key)).apply(KuduBaseConnectorConfig.this);

      @Override
      public String getKey() {
        return key;
      }

      @Override
      public String getValue() {
        return value;
      }

      @Override
      public String setValue(String value) {
        return null;
      }
    })
        .filter(entry -> entry.getValue() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public String jdbcUrl() {
    return "jdbc:impala://" + server() + ":" + port() + "/" + database();
  }

  public String server() {
    return server;
  }

  public int port() {
    return port;
  }

  public String database() {
    return database;
  }

  public String password() {
    return password.value();
  }

  public String username() {
    return username;
  }

  /**
   * Returns the simple class name, KuduDialect, which the mappings put under dialect.name.
   */
  public String dialect() {
    return KuduDialect.class.getSimpleName();
  }

  /**
   * String form is needed because every mapping function must return a String; 3 becomes "3".
   */
  public String tabletReplicasString() {
    return Integer.toString(tabletReplicas);
  }

  /**
   * Fixed value fed to db.timezone by the mappings, so users cannot choose another timezone.
   */
  public String enforcedTimezone() {
    return "UTC";
  }

  /**
   * Builds a new mutable set on each call, holding only the tablet replica key.
   */
  public static Set<String> passThroughKuduConfigKeys() {
    return new HashSet<>(Arrays.asList(TABLET_REPLICA_CONFIG));
  }
}
