/*
 * Declares the JDBC source's settings in a single ConfigDef that AbstractConfig parses and checks
 * when an instance is built. The connection keys come from connectionKeys, which the sink uses as
 * well, and the polling keys (mode, columns, table filters, topic prefix, interval, batch size,
 * delay) are added after them. A subclass can pass a larger definition through the protected
 * constructor, and timeZone turns the db.timezone string into a TimeZone.
 */
package io.confluent.connect.jdbc.source;

import java.util.Map;
import java.util.TimeZone;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the JDBC source: the database, the tables and how their rows are polled.
 */
public class JdbcSourceConnectorConfig extends AbstractConfig {

  /**
   * These four strings are the only values that mode accepts.
   */
  public static final String MODE_BULK = "bulk";
  public static final String MODE_INCREMENTING = "incrementing";
  public static final String MODE_TIMESTAMP = "timestamp";
  public static final String MODE_TIMESTAMP_INCREMENTING = "timestamp+incrementing";

  public static final String MODE_CONFIG = "mode";
  public static final String INCREMENTING_COLUMN_NAME_CONFIG = "incrementing.column.name";
  public static final String TIMESTAMP_COLUMN_NAME_CONFIG = "timestamp.column.name";
  public static final String TABLE_WHITELIST_CONFIG = "table.whitelist";
  public static final String TABLE_BLACKLIST_CONFIG = "table.blacklist";
  public static final String TABLE_TYPE_CONFIG = "table.types";
  public static final String TOPIC_PREFIX_CONFIG = "topic.prefix";
  public static final String POLL_INTERVAL_MS_CONFIG = "poll.interval.ms";
  public static final String BATCH_MAX_ROWS_CONFIG = "batch.max.rows";
  public static final String TIMESTAMP_DELAY_INTERVAL_MS_CONFIG = "timestamp.delay.interval.ms";

  /**
   * Isolation levels a connection can be set to; DEFAULT leaves the driver's.
   */
  public enum TransactionIsolationMode {
    DEFAULT, READ_UNCOMMITTED, READ_COMMITTED, REPEATABLE_READ, SERIALIZABLE
  }

  /**
   * The connection keys are defined first; ConfigDef rejects a key defined twice, so
   * connectionKeys must not be applied to a definition that already holds them.
   */
  public static final ConfigDef CONFIG_DEF = connectionKeys(new ConfigDef())
      .define(MODE_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE,
          ConfigDef.ValidString.in(MODE_BULK, MODE_INCREMENTING, MODE_TIMESTAMP,
              MODE_TIMESTAMP_INCREMENTING),
          Importance.HIGH, "How rows are polled: bulk (the whole table each time), incrementing "
              + "(rows whose incrementing column grew), timestamp (rows whose timestamp column "
              + "grew) or timestamp+incrementing")
      .define(INCREMENTING_COLUMN_NAME_CONFIG, Type.STRING, "", Importance.MEDIUM,
          "Strictly increasing column that finds new rows")
      .define(TIMESTAMP_COLUMN_NAME_CONFIG, Type.LIST, "", Importance.MEDIUM,
          "Timestamp column(s) that find new and changed rows; the first non-null one counts")
      .define(TABLE_WHITELIST_CONFIG, Type.LIST, "", Importance.MEDIUM,
          "Tables to poll (names or schema.name); empty for all")
      .define(TABLE_BLACKLIST_CONFIG, Type.LIST, "", Importance.MEDIUM,
          "Tables not to poll, when no whitelist is set")
      .define(TABLE_TYPE_CONFIG, Type.LIST, "TABLE", Importance.LOW,
          "Table types to poll, e.g. TABLE, VIEW")
      .define(TOPIC_PREFIX_CONFIG, Type.STRING, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
          "Prefix of the topic names: the topic of a table is the prefix and the table name")
      .define(POLL_INTERVAL_MS_CONFIG, Type.INT, 5000, ConfigDef.Range.atLeast(0),
          Importance.HIGH, "Milliseconds between polls of a table")
      .define(BATCH_MAX_ROWS_CONFIG, Type.INT, 100, ConfigDef.Range.atLeast(1),
          Importance.LOW, "Most rows a poll of one table returns; in timestamp mode, more while "
              + "they share the last timestamp")
      .define(TIMESTAMP_DELAY_INTERVAL_MS_CONFIG, Type.LONG, 0L, ConfigDef.Range.atLeast(0),
          Importance.HIGH, "Rows are read only once their timestamp is this much older than "
              + "the database's current time");

  /**
   * The keys of the database connection, shared with the sink.
   */
  public static ConfigDef connectionKeys(ConfigDef def) {
    // user and password default to null and are optional; the PASSWORD type keeps the value hidden
    // when the config is printed.
    return def
        .define("connection.url", Type.STRING, ConfigDef.NO_DEFAULT_VALUE, Importance.HIGH,
            "JDBC URL of the database")
        .define("connection.user", Type.STRING, null, Importance.HIGH, "Database user")
        .define("connection.password", Type.PASSWORD, null, Importance.HIGH,
            "Database password")
        .define("connection.attempts", Type.INT, 3, ConfigDef.Range.atLeast(1), Importance.LOW,
            "Attempts to open a connection")
        .define("connection.backoff.ms", Type.LONG, 10000L, Importance.LOW,
            "Milliseconds between connection attempts")
        .define("dialect.name", Type.STRING, "", Importance.LOW,
            "Dialect to use; empty to choose it by the URL")
        .define("quote.sql.identifiers", Type.STRING, "always",
            ConfigDef.CaseInsensitiveValidString.in("always", "never"), Importance.MEDIUM,
            "Whether table and column names are quoted in the SQL written")
        .define("db.timezone", Type.STRING, "UTC", Importance.MEDIUM,
            "Time zone in which the database's date and time values are read and written");
  }

  /**
   * The public constructor always uses CONFIG_DEF; subclasses use the protected one to parse a
   * definition that has more keys.
   */
  public JdbcSourceConnectorConfig(Map<String, String> props) {
    this(CONFIG_DEF, props);
  }

  protected JdbcSourceConnectorConfig(ConfigDef def, Map<String, String> props) {
    super(def, props);
  }

  /**
   * TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of throwing, so a
   * mistyped db.timezone still gives a time zone.
   */
  public TimeZone timeZone() {
    return TimeZone.getTimeZone(getString("db.timezone"));
  }
}
