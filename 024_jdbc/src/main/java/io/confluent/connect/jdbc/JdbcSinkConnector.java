/*
 * Keeps a copy of the configuration at start and hands every task an identical copy of it, so each
 * task sees the same settings. Validation uses JdbcSinkConfig's definition.
 */
package io.confluent.connect.jdbc;

import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.sink.SinkConnector;

/**
 * The JDBC sink: every task gets the settings as given. A subclass names the task.
 */
public abstract class JdbcSinkConnector extends SinkConnector {
  private Map<String, String> props;

  @Override
  public String version() {
    return "1.0";
  }

  @Override
  public void start(Map<String, String> props) {
    // Copying keeps the stored settings apart from the map the framework passed in.
    this.props = new HashMap<>(props);
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    List<Map<String, String>> configs = new ArrayList<>();
    // Each task gets its own map, so a change to one task's map leaves the others alone; maxTasks
    // of 0 yields an empty list.
    for (int i = 0; i < maxTasks; i++) {
      configs.add(new HashMap<>(props));
    }
    return configs;
  }

  @Override
  public void stop() {
  }

  @Override
  public ConfigDef config() {
    return JdbcSinkConfig.CONFIG_DEF;
  }
}
