package io.confluent.connect.teradata;

import io.confluent.connect.teradata.jdbc.TeradataDatabaseDialect;
import io.confluent.connect.utils.ConfigKeys;
import io.confluent.connect.utils.validators.Validators;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;

/**
 * A {@link AbstractConfig} subclass which contains the shared configuration for the
 * Teradata Source and Sink Connectors.
 *
 * <ul>
 * <li>Defines relevant Teradata JDBC connection configuration fields</li>
 * <li>Generates a Teradata connection string from these configuration fields.</li>
 * <li>Holds an "overrides" field, which is a {@link Map} from configuration options required by
 * the {@link io.confluent.connect.teradata.jdbc} classes to functions deriving their values.</li>
 * <li>The {@link Map#keySet()} of "overrides" defines the configuration options which are
 * derived rather than passed through from the user input.</li>
 * </ul>
 *
 * @param <SelfT> CRTP type which provide access to shared, connector specific config
 *                derivations. For instance, {@link TeradataSourceConnectorConfig} would bind
 *                SelfT to {@link TeradataSourceConnectorConfig}.
 */
public abstract class TeradataBaseConnectorConfig<SelfT> extends AbstractConfig {

  public static final String DATABASE_CONFIG = "teradata.database";
  public static final String DATABASE_DISPLAY = "Database Name";
  public static final String DATABASE_DOC = "Name of a database";

  public static final String URL_CONFIG = "teradata.url";
  public static final String URL_DISPLAY = "URL";
  public static final String URL_DOC = "URL for remote database";

  public static final String USERNAME_CONFIG = "teradata.username";
  public static final String USERNAME_DISPLAY = "Username";
  public static final String USERNAME_DOC = "Username for database authentication";

  public static final String PASSWORD_CONFIG = "teradata.password";
  public static final String PASSWORD_DISPLAY = "Password";
  public static final String PASSWORD_DOC = "Password for database authentication";

  private final ConfigDef jdbcDefinition;
  private final Map<String, Function<SelfT, String>> overrides;

  private final String database;
  private final String url;
  private final String username;
  private final Password password;

  /**
   * Constructs a new instance.
   *
   * @param definition    The {@link ConfigDef} of the connector in question. Used to
   *                      create {@link AbstractConfig}, which should contain all defined
   *                      properties.
   * @param jdbcDefinition The {@link ConfigDef} of the JDBC connector. For the source connector,
   *                       this is
   *                       {@link io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig#CONFIG_DEF},
   *                       and for the sink connector this is
   *                       {@link io.confluent.connect.jdbc.sink.JdbcSinkConfig#CONFIG_DEF}.
   * @param overrides     The overrides expected by the JDBC connector classes. Each key should
   *                      be a field in {@code jdbcDefinition}, and the value should derive the
   *                      value needed to run the {@code SelfT} connector.
   * @param originals     The original user input properties.
   */
  public TeradataBaseConnectorConfig(
      ConfigDef definition,
      ConfigDef jdbcDefinition,
      Map<String, Function<SelfT, String>> overrides,
      Map<?, ?> originals) {
    // The parent constructor parses and validates originals against definition, so definition must
    // contain the four connection keys read just below.
    super(definition, originals);

    this.jdbcDefinition = jdbcDefinition;
    this.overrides = overrides;

    database = this.getString(DATABASE_CONFIG);
    url = this.getString(URL_CONFIG);
    username = this.getString(USERNAME_CONFIG);
    password = this.getPassword(PASSWORD_CONFIG);

    // Building any config fails with a ConfigException when the worker's default time zone
    // observes daylight saving time.
    TeradataTimeUtil.assertInSupportedTimeZone();
  }

  /**
   * Defines the four connection keys shared by source and sink, in group "Connection" with
   * orderInGroup 0 to 3 in the order written.
   */
  public static ConfigKeys baseConfig() {
    int orderInGroup = 0;
    final ConfigKeys result = new ConfigKeys();
    result.define(DATABASE_CONFIG)
        .type(ConfigDef.Type.STRING)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(DATABASE_DOC)
        .group("Connection")
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.MEDIUM)
        .displayName(DATABASE_DISPLAY);
    result.define(URL_CONFIG)
        .type(ConfigDef.Type.STRING)
        .validator(Validators.validUri("jdbc"))
        .importance(ConfigDef.Importance.HIGH)
        .documentation(URL_DOC)
        .group("Connection")
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.LONG)
        .displayName(URL_DISPLAY);
    result.define(USERNAME_CONFIG)
        .type(ConfigDef.Type.STRING)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(USERNAME_DOC)
        .group("Connection")
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.MEDIUM)
        .displayName(USERNAME_DISPLAY);
    result.define(PASSWORD_CONFIG)
        .type(ConfigDef.Type.PASSWORD)
        .importance(ConfigDef.Importance.HIGH)
        .documentation(PASSWORD_DOC)
        .group("Connection")
        .orderInGroup(orderInGroup++)
        .width(ConfigDef.Width.MEDIUM)
        .displayName(PASSWORD_DISPLAY);
    return result;
  }

  /**
   * Copies every key of source into target, except names in overrides, after applying mutation.
   * Kafka's ConfigDef rejects a name defined twice, so target must not already hold a copied name.
   */
  protected static void addPassThroughConfigurations(
      ConfigDef source,
      Set<String> overrides,
      Function<ConfigDef.ConfigKey, ConfigDef.ConfigKey> mutation,
      ConfigDef target) {
    source.configKeys()
        .values()
        .stream()
        .filter(configDef -> !overrides.contains(configDef.name))
        .map(mutation)
        .forEach(target::define);
  }

  /**
   * Builds the settings for the JDBC connector classes. Each key of jdbcDefinition gets its
   * override applied to self(), or else the user's original string. Keys the user set but that
   * jdbcDefinition lacks, such as teradata.*, are not forwarded.
   */
  public Map<String, String> getJdbcConfiguration() {
    Map<String, String> originals = this.originalsStrings();
    return jdbcDefinition
        .configKeys()
        .keySet()
        .stream()
        .map(key -> new Map.Entry<String, String>() {
          // Computed once, when the entry is created. For a key that has no override and no user
          // value, this is null.
          String value = overrides
              .getOrDefault(key, ignored -> originals.get(key))
              .apply(TeradataBaseConnectorConfig.this.self());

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

  /**
   * Returns the concrete subclass instance so override functions typed on SelfT can be applied to
   * it.
   */
  protected abstract SelfT self();

  /**
   * Used as the derived dialect.name value.
   */
  public String dialect() {
    return TeradataDatabaseDialect.class.getSimpleName();
  }

  public String username() {
    return username;
  }

  public String password() {
    return password.value();
  }

  public String jdbcUrl() {
    return url + (url.endsWith("/") || url.endsWith(",") ? "" : "/")
        + "CHARSET=UTF8,DATABASE=" + database;
  }
}
