/*
 * Defines and parses the source connector's settings. These are the Teradata connection keys, the
 * license keys, and the JdbcSourceConnectorConfig keys not named in OVERRIDES, which pass through
 * mutateKey. The four overridden JDBC keys (URL, user, password, dialect) are computed from the
 * Teradata fields through the base class's getJdbcConfiguration.
 */
package io.confluent.connect.teradata;

import io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.ConfigDef;

public class TeradataSourceConnectorConfig extends TeradataBaseConnectorConfig<TeradataSourceConnectorConfig> {
  public static final Map<String, Function<TeradataSourceConnectorConfig, String>> OVERRIDES =
      Collections.unmodifiableMap(getOverrides());

  public TeradataSourceConnectorConfig(Map<?, ?> originals) {
    super(config(), JdbcSourceConnectorConfig.CONFIG_DEF, OVERRIDES, originals);
    // Running JdbcSourceConnectorConfig over the derived map surfaces JDBC-level validation errors
    // while this config is being built; the object is thrown away.
    new JdbcSourceConnectorConfig(getJdbcConfiguration());
  }

  public static ConfigDef config() {
    ConfigDef result = new ConfigDef();
    // Overridden JDBC keys are left out of the user-facing definition, so users set teradata.url
    // and the related keys, and the connection.* and dialect.name values are derived.
    baseConfig().addKeysTo(result, null);
    addPassThroughConfigurations(
        JdbcSourceConnectorConfig.CONFIG_DEF,
        OVERRIDES.keySet(),
        TeradataSourceConnectorConfig::mutateKey,
        result);
    LicenseConfigUtil.addToConfigDef(result);
    return result;
  }

  // Drops the recommender of the table list keys.
  private static ConfigDef.ConfigKey mutateKey(ConfigDef.ConfigKey key) {
    switch (key.name) {
      case "table.blacklist":
      case "table.whitelist":
        // Copies every field of the key but passes null as the recommender, so the two table-list
        // keys offer no recommended values.
        return new ConfigDef.ConfigKey(
            key.name,
            key.type,
            key.defaultValue,
            key.validator,
            key.importance,
            key.documentation,
            key.group,
            key.orderInGroup,
            key.width,
            key.displayName,
            key.dependents,
            null,
            key.internalConfig);
      // All other JDBC source keys pass through unchanged.
      default:
        return key;
    }
  }

  private static Map<String, Function<TeradataSourceConnectorConfig, String>> getOverrides() {
    Map<String, Function<TeradataSourceConnectorConfig, String>> result = new HashMap<>();
    result.put("connection.url", TeradataBaseConnectorConfig::jdbcUrl);
    result.put("connection.password", TeradataBaseConnectorConfig::password);
    result.put("connection.user", TeradataBaseConnectorConfig::username);
    result.put("dialect.name", TeradataBaseConnectorConfig::dialect);
    return result;
  }

  @Override
  protected TeradataSourceConnectorConfig self() {
    return this;
  }

  public static void main(String[] args) {
    System.out.println(TeradataSourceConnectorConfig.config().toEnrichedRst());
  }
}
