/*
 * Source configuration made of the Kudu keys, the license keys and the JDBC source keys not listed
 * in CONFIG_KEY_MAPPINGS, with the table blacklist and whitelist keys copied without their
 * recommender. When translateToJdbcConfig builds the map for the JDBC source connector, the mapped
 * keys get values computed from the Kudu settings or fixed constants.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.ConfigDef;

public class KuduSourceConnectorConfig extends KuduBaseConnectorConfig {
  public static final Map<String, Function<KuduBaseConnectorConfig, String>> CONFIG_KEY_MAPPINGS =
      Collections.unmodifiableMap(provideMappings());

  public KuduSourceConnectorConfig(Map<?, ?> originals) {
    super(config(), originals);
  }

  private static Map<String, Function<KuduBaseConnectorConfig, String>> provideMappings() {
    Map<String, Function<KuduBaseConnectorConfig, String>> mappings = new HashMap<>();
    mappings.put("connection.url", KuduBaseConnectorConfig::jdbcUrl);
    mappings.put("connection.password", KuduBaseConnectorConfig::password);
    mappings.put("connection.user", KuduBaseConnectorConfig::username);
    mappings.put("dialect.name", KuduBaseConnectorConfig::dialect);
    mappings.put("kudu.tablet.replicas", KuduBaseConnectorConfig::tabletReplicasString);
    mappings.put("db.timezone", KuduBaseConnectorConfig::enforcedTimezone);
    // Numeric mapping options are pinned, with precision mapping off and numeric mapping none,
    // regardless of user input.
    mappings.put("numeric.precision.mapping", ignore -> "false");
    mappings.put("numeric.mapping", ignore -> "none");
    return mappings;
  }

  /**
   * Mapped keys are excluded so users cannot set them directly; the remaining keys pass through
   * mutateKey before being defined.
   */
  private static void addCommonJdbcConfigs(ConfigDef configDef) {
    JdbcSourceConnectorConfig.CONFIG_DEF.configKeys()
        .values()
        .stream()
        .filter(def -> !CONFIG_KEY_MAPPINGS.containsKey(def.name))
        .map(KuduSourceConnectorConfig::mutateKey)
        .forEach(configDef::define);
  }

  /**
   * Rebuilds the two table list keys with every field copied except the recommender, which is
   * passed as null, so these keys carry no recommended values; all other keys are returned
   * unchanged.
   */
  private static ConfigDef.ConfigKey mutateKey(ConfigDef.ConfigKey key) {
    switch (key.name) {
      case "table.blacklist":
      case "table.whitelist":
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
            key.internalConfig
        );
      default:
        return key;
    }
  }

  Map<String, String> translateToJdbcConfig() {
    return translateToJdbcConfig(JdbcSourceConnectorConfig.CONFIG_DEF, CONFIG_KEY_MAPPINGS);
  }

  public static ConfigDef config() {
    ConfigDef result = KuduBaseConnectorConfig.config();
    addCommonJdbcConfigs(result);
    return result;
  }

  public static void main(String[] args) {
    System.out.println(config().toEnrichedRst());
  }

}
