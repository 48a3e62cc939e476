/*
 * Extends the connector settings with the tables assigned to this task, which JdbcSourceTask.start
 * reads.
 */
package io.confluent.connect.jdbc.source;

import java.util.Map;
import org.apache.kafka.common.config.ConfigDef;

/**
 * A source task's settings: the connector's and the tables given to this task.
 */
public class JdbcSourceTaskConfig extends JdbcSourceConnectorConfig {
  public static final String TABLES_CONFIG = "tables";

  /**
   * new ConfigDef(CONFIG_DEF) copies the connector's keys. tables has no default, so it is
   * required.
   */
  static final ConfigDef TASK_CONFIG_DEF = new ConfigDef(CONFIG_DEF)
      .define(TABLES_CONFIG, ConfigDef.Type.LIST, ConfigDef.Importance.HIGH, "Tables of this task");

  public JdbcSourceTaskConfig(Map<String, String> props) {
    super(TASK_CONFIG_DEF, props);
  }
}
