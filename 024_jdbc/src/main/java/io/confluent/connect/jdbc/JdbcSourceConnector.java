/*
 * At start the connector stores the settings. Each taskConfigs call then opens a dialect, lists
 * the tables it reports, filters them by the whitelist or blacklist and deals them round-robin
 * into one table list per task. Each task's settings are the full connector settings plus that
 * comma-joined table list. A failure to list the tables surfaces as a ConnectException.
 */
package io.confluent.connect.jdbc;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialects;
import io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig;
import io.confluent.connect.jdbc.source.JdbcSourceTaskConfig;
import io.confluent.connect.jdbc.util.TableId;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * The JDBC source: lists the database's tables (less those not whitelisted or blacklisted) and
 * shares them among the tasks. A subclass names the task.
 */
public abstract class JdbcSourceConnector extends SourceConnector {
  private Map<String, String> props;
  /**
   * Parsed once at start; taskConfigs needs it for the dialect name, the URL and both lists.
   */
  private JdbcSourceConnectorConfig config;

  @Override
  public String version() {
    return "1.0";
  }

  @Override
  public void start(Map<String, String> props) {
    this.props = new HashMap<>(props);
    this.config = new JdbcSourceConnectorConfig(props);
  }

  @Override
  public List<Map<String, String>> taskConfigs(int maxTasks) {
    // Tables are listed again on every call, so tables added to the database appear the next time
    // the framework asks for configurations.
    List<String> tables = tables();
    // The number of tasks never exceeds the number of tables; with no matching tables groups is 0
    // and no task configuration is returned.
    int groups = Math.min(maxTasks, tables.size());
    List<Map<String, String>> configs = new ArrayList<>();
    for (int i = 0; i < groups; i++) {
      List<String> group = new ArrayList<>();
      // Round-robin split: with tables t0 to t4 and maxTasks 2, task 0 gets t0,t2,t4 and task 1
      // gets t1,t3.
      for (int j = i; j < tables.size(); j += groups) {
        group.add(tables.get(j));
      }
      Map<String, String> taskProps = new HashMap<>(props);
      taskProps.put(JdbcSourceTaskConfig.TABLES_CONFIG, String.join(",", group));
      configs.add(taskProps);
    }
    return configs;
  }

  private List<String> tables() {
    // An empty dialect.name lets the JDBC URL pick the dialect; otherwise the named dialect is
    // required.
    String dialectName = config.getString("dialect.name");
    List<String> whitelist = config.getList(JdbcSourceConnectorConfig.TABLE_WHITELIST_CONFIG);
    List<String> blacklist = config.getList(JdbcSourceConnectorConfig.TABLE_BLACKLIST_CONFIG);
    // Try-with-resources closes the dialect once the list is built, and the list does not depend
    // on the connection afterwards.
    try (DatabaseDialect dialect = dialectName.isEmpty()
        ? DatabaseDialects.findBestFor(config.getString("connection.url"), config)
        : DatabaseDialects.create(dialectName, config)) {
      Connection conn = dialect.getConnection();
      return dialect.tableIds(conn).stream()
          .filter(t -> whitelist.isEmpty() ? !matches(blacklist, t) : matches(whitelist, t))
          .map(TableId::toString)
          .collect(Collectors.toList());
    } catch (SQLException e) {
      throw new ConnectException("Failed to list the tables", e);
    }
  }

  /**
   * A listed name matches a table by its name alone or qualified by its schema.
   */
  private static boolean matches(List<String> names, TableId table) {
    // The three tests let "orders", "sales.orders" or TableId's full string form name the same
    // table.
    return names.contains(table.tableName())
        || names.contains(table.schemaName() + "." + table.tableName())
        || names.contains(table.toString());
  }

  @Override
  public void stop() {
  }

  @Override
  public ConfigDef config() {
    return JdbcSourceConnectorConfig.CONFIG_DEF;
  }
}
