/*
 * Defines the Redshift sink's configuration and turns it into settings for the generic JDBC sink.
 * The definition joins the Redshift connection keys (domain, port, database, user, password), the
 * JDBC sink keys that OVERRIDES does not compute, and the license keys. At task start,
 * getJdbcConfig walks the JDBC sink keys. It takes overridden values from this config's accessors
 * and the rest from the original strings, so the JDBC URL, credentials and dialect come from the
 * Redshift keys. main prints the definition as reStructuredText.
 */
package io.confluent.connect.aws.redshift;

import io.confluent.connect.aws.redshift.jdbc.dialect.RedshiftDatabaseDialect;
import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

public class RedshiftSinkConnectorConfig extends AbstractConfig {

  public static final String AWS_REDSHIFT_CONFIG_PREFIX = "aws.redshift.";

  public static final String DOMAIN_CONFIG = AWS_REDSHIFT_CONFIG_PREFIX + "domain";
  public static final String DOMAIN_DISPLAY = "Domain";
  public static final String DOMAIN_DOC = "Domain of the leader of the cluster";
  public static final Object DOMAIN_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String PORT_CONFIG = AWS_REDSHIFT_CONFIG_PREFIX + "port";
  public static final String PORT_DISPLAY = "Port";
  public static final String PORT_DOC = "Port number for incoming connections to the leader";
  public static final int PORT_DEFAULT = 5439;

  public static final String DATABASE_CONFIG = AWS_REDSHIFT_CONFIG_PREFIX + "database";
  public static final String DATABASE_DISPLAY = "Database";
  public static final String DATABASE_DOC = "Name of the database on the cluster";
  public static final Object DATABASE_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;
  public static final String USERNAME_CONFIG = AWS_REDSHIFT_CONFIG_PREFIX + "user";
  public static final String USERNAME_DISPLAY = "Username";
  public static final String USERNAME_DOC = "Username to authenticate with the database";
  public static final Object USERNAME_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String PASSWORD_CONFIG = AWS_REDSHIFT_CONFIG_PREFIX + "password";
  public static final String PASSWORD_DISPLAY = "Password";
  public static final String PASSWORD_DOC = "Password to authenticate with the database";
  public static final Object PASSWORD_DEFAULT = ConfigDef.NO_DEFAULT_VALUE;

  public static final String CONNECTION_GROUP = "Connection";

  /**
   * Maps each JDBC sink key this connector computes to the accessor that produces it; these keys
   * are left out of the pass-through definition, and in getJdbcConfig they replace any value the
   * user supplied.
   */
  public static final Map<String, Function<RedshiftSinkConnectorConfig, String>> OVERRIDES =
      Collections.unmodifiableMap(getOverrides());

  private static Map<String, Function<RedshiftSinkConnectorConfig, String>> getOverrides() {
    Map<String, Function<RedshiftSinkConnectorConfig, String>> result = new HashMap<>();
    result.put("connection.url", RedshiftSinkConnectorConfig::jdbcUrl);
    result.put("connection.password", RedshiftSinkConnectorConfig::password);
    result.put("connection.user", RedshiftSinkConnectorConfig::username);
    result.put("dialect.name", RedshiftSinkConnectorConfig::dialect);

    return result;
  }

  /**
   * Instance initializers run after AbstractConfig's constructor has parsed the originals, so
   * these reads see typed values; a required key that is missing makes parsing throw before this
   * point.
   */
  private final String domain = getString(DOMAIN_CONFIG);
  private final int port = getInt(PORT_CONFIG);
  private final String database = getString(DATABASE_CONFIG);
  private final String username = getString(USERNAME_CONFIG);
  private final Password password = getPassword(PASSWORD_CONFIG);
  /**
   * batch.size has no Redshift definition of its own; it comes from the pass-through JDBC sink
   * keys and feeds reWriteBatchedInsertsSize.
   */
  private final int batchSize = getInt("batch.size");

  public RedshiftSinkConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);
  }

  /**
   * Builds the Redshift keys in the Connection group; orderInGroup goes up by one per key, so
   * domain gets 0 and password gets 4.
   */
  public static ConfigKeys getRedshiftSpecificConfigurations() {
    int orderInGroup = 0;
    final ConfigKeys config = new ConfigKeys();

    config.define(DOMAIN_CONFIG)
          .type(ConfigDef.Type.STRING)
          .defaultValue(DOMAIN_DEFAULT)
          .importance(ConfigDef.Importance.HIGH)
          .documentation(DOMAIN_DOC)
          .group(CONNECTION_GROUP)
          .orderInGroup(orderInGroup++)
          .width(ConfigDef.Width.LONG)
          .displayName(DOMAIN_DISPLAY);

    // Ports outside 0..65535 are rejected at parse time; when the key is absent, 5439 is used.
    config.define(PORT_CONFIG)
          .type(ConfigDef.Type.INT)
          .defaultValue(PORT_DEFAULT)
          .validator(ConfigDef.Range.between(0, 65535))
          .importance(ConfigDef.Importance.MEDIUM)
          .documentation(PORT_DOC)
          .group(CONNECTION_GROUP)
          .orderInGroup(orderInGroup++)
          .width(ConfigDef.Width.SHORT)
          .displayName(PORT_DISPLAY);

    config.define(DATABASE_CONFIG)
          .type(ConfigDef.Type.STRING)
          .defaultValue(DATABASE_DEFAULT)
          .importance(ConfigDef.Importance.HIGH)
          .documentation(DATABASE_DOC)
          .group(CONNECTION_GROUP)
          .orderInGroup(orderInGroup++)
          .width(ConfigDef.Width.MEDIUM)
          .displayName(DATABASE_DISPLAY);

    config.define(USERNAME_CONFIG)
          .type(ConfigDef.Type.STRING)
          .defaultValue(USERNAME_DEFAULT)
          .importance(ConfigDef.Importance.HIGH)
          .documentation(USERNAME_DOC)
          .group(CONNECTION_GROUP)
          .orderInGroup(orderInGroup++)
          .width(ConfigDef.Width.MEDIUM)
          .displayName(USERNAME_DISPLAY);

    config.define(PASSWORD_CONFIG)
          .type(ConfigDef.Type.PASSWORD)
          .defaultValue(PASSWORD_DEFAULT)
          .importance(ConfigDef.Importance.HIGH)
          .documentation(PASSWORD_DOC)
          .group(CONNECTION_GROUP)
          .orderInGroup(orderInGroup++)
          .width(ConfigDef.Width.MEDIUM)
          .displayName(PASSWORD_DISPLAY);

    return config;
  }

  /**
   * Copies each JDBC sink key definition into target unless OVERRIDES computes it, so
   * connection.url, connection.user, connection.password and dialect.name are not part of this
   * definition.
   */
  private static void addPassThroughConfigurations(ConfigDef target) {
    JdbcSinkConfig.CONFIG_DEF.configKeys()
                             .values()
                             .stream()
                             .filter(configDef -> !OVERRIDES.containsKey(configDef.name))
                             .forEach(target::define);
  }

  /**
   * Assembles the Redshift keys, then the pass-through JDBC keys, then the license keys; each call
   * builds a new ConfigDef.
   */
  public static ConfigDef config() {
    ConfigDef result = new ConfigDef();
    getRedshiftSpecificConfigurations().addKeysTo(result, null);
    addPassThroughConfigurations(result);
    LicenseConfigUtil.addToConfigDef(result);
    return result;
  }

  /**
   * For each JDBC sink key, runs the override function against this config, or else looks up the
   * original string. Entries whose value is null are dropped, which leaves out unset keys and
   * keeps Collectors.toMap from failing on a null value.
   */
  public Map<String, String> getJdbcConfig() {
    Map<String, String> originals = originalsStrings();
    return JdbcSinkConfig.CONFIG_DEF.configKeys()
                                    .keySet()
                                    .stream()
                                    .map(key -> new Map.Entry<String, String>() {
                                      // Computed once when the entry is created; the fallback
                                      // lambda ignores its argument and reads the captured
                                      // originals map.
                                      String value = OVERRIDES
                                            .getOrDefault(key, ignored -> originals.get(key))
                                            .apply(RedshiftSinkConnectorConfig.this);

                                      @Override
                                      public String getKey() {
                                        return key;
                                      }

                                      @Override
                                      public String getValue() {
                                        return value;
                                      }

                                      // The collector only reads keys and values, so nothing is
                                      // stored here.
                                      @Override
                                      public String setValue(String value) {
                                        return null;
                                      }
                                    })
                                    .filter(entry -> entry.getValue() != null)
                                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public String domain() {
    return domain;
  }

  public int port() {
    return port;
  }

  public String database() {
    return database;
  }

  public String username() {
    return username;
  }

  public String password() {
    return password.value();
  }

  public String jdbcUrl() {
    return "jdbc:redshift://" + domain() + ":" + port() + "/" + database() +
           "?reWriteBatchedInserts=true&reWriteBatchedInsertsSize=" + reWriteBatchedInsertsSize();
  }

  /**
   * dialect.name receives the simple class name of RedshiftDatabaseDialect.
   */
  public String dialect() {
    return RedshiftDatabaseDialect.class.getSimpleName();
  }

  /**
   * Rounds batchSize down to a power of two: 3000 gives 2048, 1024 stays 1024, and 0 gives 0.
   */
  public String reWriteBatchedInsertsSize() {
    return String.valueOf(Integer.highestOneBit(batchSize));
  }

  /**
   * Writes the combined definition to standard output as reStructuredText.
   */
  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }
}
