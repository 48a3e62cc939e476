/*
 * Defines and parses the sink connector's settings: the Teradata connection keys, each
 * JdbcSinkConfig key not named in OVERRIDES, and the license keys. The four overridden JDBC keys
 * are derived from the Teradata fields instead of being read from user input.
 */
package io.confluent.connect.teradata;

import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import io.confluent.connect.utils.licensing.LicenseConfigUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.kafka.common.config.ConfigDef;

public class TeradataSinkConnectorConfig extends TeradataBaseConnectorConfig<TeradataSinkConnectorConfig> {

  public static final Map<String, Function<TeradataSinkConnectorConfig, String>> OVERRIDES =
      Collections.unmodifiableMap(getOverrides());

  public TeradataSinkConnectorConfig(Map<?, ?> originals) {
    super(config(), JdbcSinkConfig.CONFIG_DEF, OVERRIDES, originals);
    // Building a JdbcSinkConfig from the derived map makes its validation run when this config is
    // constructed; the instance itself is discarded.
    new JdbcSinkConfig(getJdbcConfiguration());
  }

  public static ConfigDef config() {
    ConfigDef result = new ConfigDef();
    baseConfig().addKeysTo(result, null);
    addPassThroughConfigurations(
        JdbcSinkConfig.CONFIG_DEF,
        OVERRIDES.keySet(),
        Function.identity(),
        result);
    LicenseConfigUtil.addToConfigDef(result);
    return result;
  }

  private static Map<String, Function<TeradataSinkConnectorConfig, String>> getOverrides() {
    Map<String, Function<TeradataSinkConnectorConfig, String>> result = new HashMap<>();
    result.put("connection.url", TeradataBaseConnectorConfig::jdbcUrl);
    result.put("connection.password", TeradataBaseConnectorConfig::password);
    result.put("connection.user", TeradataBaseConnectorConfig::username);
    result.put("dialect.name", TeradataBaseConnectorConfig::dialect);
    return result;
  }

  @Override
  protected TeradataSinkConnectorConfig self() {
    return this;
  }

  public static void main(String[] args) {
    System.out.println(TeradataSinkConnectorConfig.config().toEnrichedRst());
  }
}
