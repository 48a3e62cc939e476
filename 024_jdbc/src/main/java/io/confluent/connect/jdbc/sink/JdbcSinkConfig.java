/*
 * Defines the sink's settings, with defaults and validators, on top of the connection keys shared
 * with the source connector, then parses them once into public final fields read by the writer,
 * the task and the field metadata. The mode strings are upper-cased into InsertMode and
 * PrimaryKeyMode. pk.fields becomes an ordered list, and fields.whitelist becomes a set.
 */
package io.confluent.connect.jdbc.sink;

import io.confluent.connect.jdbc.source.JdbcSourceConnectorConfig;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * Settings of the JDBC sink: the database, the tables and how records are written.
 */
public class JdbcSinkConfig extends AbstractConfig {

  /**
   * Selects the statement the writer builds for records that have a value.
   */
  public enum InsertMode {
    INSERT, UPSERT, UPDATE
  }

  /**
   * Selects where FieldsMetadata takes the key columns from; NONE gives a table without key
   * columns.
   */
  public enum PrimaryKeyMode {
    NONE, KAFKA, RECORD_KEY, RECORD_VALUE
  }

  /**
   * dialect.name, connection.url and db.timezone, read below, are not in this chain, so they come
   * from connectionKeys.
   */
  public static final ConfigDef CONFIG_DEF = JdbcSourceConnectorConfig.connectionKeys(new ConfigDef())
      .define("table.name.format", Type.STRING, "${topic}", Importance.MEDIUM,
          "Name of the table a topic's records go to; ${topic} stands for the topic")
      .define("batch.size", Type.INT, 3000, ConfigDef.Range.atLeast(1), Importance.MEDIUM,
          "Records written in one batch")
      .define("delete.enabled", Type.BOOLEAN, false, Importance.MEDIUM,
          "Whether a record with a null value deletes the row of its key (pk.mode record_key)")
      .define("insert.mode", Type.STRING, "insert",
          ConfigDef.CaseInsensitiveValidString.in("insert", "upsert", "update"), Importance.HIGH,
          "insert, upsert (insert or replace by key) or update")
      .define("pk.mode", Type.STRING, "none",
          ConfigDef.CaseInsensitiveValidString.in("none", "kafka", "record_key", "record_value"),
          Importance.HIGH, "Where the primary key comes from: none, kafka (topic, partition, "
              + "offset), record_key or record_value")
      .define("pk.fields", Type.LIST, "", Importance.MEDIUM,
          "Names of the primary key fields (for kafka: the three column names)")
      .define("fields.whitelist", Type.LIST, "", Importance.MEDIUM,
          "Value fields written; empty for all")
      .define("auto.create", Type.BOOLEAN, false, Importance.MEDIUM,
          "Whether a missing table is created")
      .define("auto.evolve", Type.BOOLEAN, false, Importance.MEDIUM,
          "Whether missing columns are added to a table")
      .define("max.retries", Type.INT, 10, ConfigDef.Range.atLeast(0), Importance.MEDIUM,
          "Retries of a failed write")
      .define("retry.backoff.ms", Type.INT, 3000, ConfigDef.Range.atLeast(0), Importance.MEDIUM,
          "Milliseconds before a failed write is retried");

  public final String dialectName;
  public final String connectionUrl;
  public final String tableNameFormat;
  public final int batchSize;
  public final boolean deleteEnabled;
  public final InsertMode insertMode;
  public final PrimaryKeyMode pkMode;
  /**
   * A list because the order counts: under kafka its three names are topic, partition and offset.
   */
  public final List<String> pkFields;
  /**
   * A set for lookups; duplicate names collapse.
   */
  public final Set<String> fieldsWhitelist;
  public final boolean autoCreate;
  public final boolean autoEvolve;
  public final int maxRetries;
  public final int retryBackoffMs;
  public final TimeZone timeZone;

  public JdbcSinkConfig(Map<?, ?> props) {
    super(CONFIG_DEF, props);
    dialectName = getString("dialect.name");
    connectionUrl = getString("connection.url");
    tableNameFormat = getString("table.name.format");
    batchSize = getInt("batch.size");
    deleteEnabled = getBoolean("delete.enabled");
    // valueOf cannot fail here, because the validator already limited the string to the three mode
    // names.
    insertMode = InsertMode.valueOf(getString("insert.mode").toUpperCase(Locale.ROOT));
    pkMode = PrimaryKeyMode.valueOf(getString("pk.mode").toUpperCase());
    pkFields = getList("pk.fields");
    fieldsWhitelist = new HashSet<>(getList("fields.whitelist"));
    autoCreate = getBoolean("auto.create");
    autoEvolve = getBoolean("auto.evolve");
    maxRetries = getInt("max.retries");
    retryBackoffMs = getInt("retry.backoff.ms");
    // TimeZone.getTimeZone falls back to GMT for an ID it does not know.
    timeZone = TimeZone.getTimeZone(getString("db.timezone"));
  }
}
