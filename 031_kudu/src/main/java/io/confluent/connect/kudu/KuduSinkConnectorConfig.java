/*
 * Sink configuration made of the Kudu keys, the license keys and every JDBC sink key except those
 * in CONFIG_KEY_MAPPINGS, whose values are computed from the Kudu settings instead of being set by
 * users. translateToJdbcConfig feeds those computed values plus the user's other originals into a
 * JDBC sink config map.
 */
package io.confluent.connect.kudu;

import io.confluent.connect.jdbc.sink.JdbcSinkConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.ConfigDef;

public class KuduSinkConnectorConfig extends KuduBaseConnectorConfig {
  /**
   * Static initialization builds this map before config() can run, which addCommonJdbcConfigs
   * relies on when it filters the JDBC keys.
   */
  public static final Map<String, Function<KuduBaseConnectorConfig, String>> CONFIG_KEY_MAPPINGS =
      Collections.unmodifiableMap(provideMappings());

  public KuduSinkConnectorConfig(Map<?, ?> originals) {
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
    // Deletes are always turned off for the JDBC sink, whatever the originals hold under this key.
    mappings.put("delete.enabled", ignore -> "false");
    return mappings;
  }

  /**
   * Mapped keys are left undefined so users cannot set them; their values come only from the
   * mapping functions.
   */
  private static void addCommonJdbcConfigs(ConfigDef configDef) {
    JdbcSinkConfig.CONFIG_DEF.configKeys()
        .values()
        .stream()
        .filter(def -> !CONFIG_KEY_MAPPINGS.containsKey(def.name))
        .forEach(configDef::define);
  }

  Map<String, String> translateToJdbcConfig() {
    return translateToJdbcConfig(JdbcSinkConfig.CONFIG_DEF, CONFIG_KEY_MAPPINGS);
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
