/*
 * Runs one Connect source task. start resolves the dialect, checks that the mode has the columns
 * it needs, and builds one TableQuerier per assigned table, seeded with the offset Connect stored
 * under that table's partition. poll repeatedly picks the querier with the earliest nextPollAt,
 * sleeps until it is due, and runs its query on a dialect connection. stop clears the running
 * flag, which poll checks on each loop, and then closes the dialect.
 */
package io.confluent.connect.jdbc.source;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialects;
import io.confluent.connect.jdbc.util.ColumnId;
import io.confluent.connect.jdbc.util.TableId;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the tables given in {@code tables}, each at most every {@code poll.interval.ms}, into
 * records, starting from the offsets Connect stored for them.
 */
public class JdbcSourceTask extends SourceTask {
  private static final Logger log = LoggerFactory.getLogger(JdbcSourceTask.class);

  private DatabaseDialect dialect;
  private final List<TableQuerier> queriers = new ArrayList<>();
  private int pollIntervalMs;
  private int maxRows;
  /**
   * Volatile because stop may be called from another thread while poll is sleeping.
   */
  private volatile boolean running;

  @Override
  public String version() {
    return "1.0";
  }

  @Override
  public void start(Map<String, String> props) {
    JdbcSourceTaskConfig config = new JdbcSourceTaskConfig(props);
    String dialectName = config.getString("dialect.name");
    dialect = dialectName.isEmpty()
        ? DatabaseDialects.findBestFor(config.getString("connection.url"), config)
        : DatabaseDialects.create(dialectName, config);
    String mode = config.getString(JdbcSourceConnectorConfig.MODE_CONFIG);
    String incColumn = config.getString(JdbcSourceConnectorConfig.INCREMENTING_COLUMN_NAME_CONFIG);
    List<String> tsColumns = config.getList(JdbcSourceConnectorConfig.TIMESTAMP_COLUMN_NAME_CONFIG);
    boolean useInc = mode.contains(JdbcSourceConnectorConfig.MODE_INCREMENTING);
    boolean useTs = mode.startsWith(JdbcSourceConnectorConfig.MODE_TIMESTAMP);
    // && binds tighter than ||, so this fails when either the incrementing column or the timestamp
    // list is missing for a mode that uses it. In timestamp+incrementing mode with both missing,
    // the message names incrementing.column.name.
    if (useInc && incColumn.isEmpty() || useTs && tsColumns.isEmpty()) {
      throw new ConfigException("Mode " + mode + " needs "
          + (useInc && incColumn.isEmpty() ? "incrementing.column.name" : "timestamp.column.name"));
    }
    pollIntervalMs = config.getInt(JdbcSourceConnectorConfig.POLL_INTERVAL_MS_CONFIG);
    maxRows = config.getInt(JdbcSourceConnectorConfig.BATCH_MAX_ROWS_CONFIG);
    String prefix = config.getString(JdbcSourceConnectorConfig.TOPIC_PREFIX_CONFIG);
    for (String name : config.getList(JdbcSourceTaskConfig.TABLES_CONFIG)) {
      TableId table = dialect.parseTableIdentifier(name);
      TimestampIncrementingCriteria criteria = null;
      // Bulk mode leaves criteria null, and the querier reads null as "read the whole table with
      // no row limit".
      if (useInc || useTs) {
        criteria = dialect.criteriaFor(
            useInc ? new ColumnId(table, incColumn) : null,
            useTs ? tsColumns.stream().map(c -> new ColumnId(table, c))
                .collect(Collectors.toList()) : Collections.emptyList());
      }
      // This key must equal the partition TableQuerier puts on its records: a map of "table" to
      // the table's string form. With any other key no stored offset is found, and the querier
      // starts from its epoch and -1 defaults.
      Map<String, Object> stored = context.offsetStorageReader()
          .offset(Collections.singletonMap("table", table.toString()));
      // The topic is the prefix followed by table.tableName(). Every querier shares the one
      // dialect and the same row limit.
      queriers.add(new TableQuerier(dialect, table, prefix + table.tableName(), criteria, stored,
          config.getLong(JdbcSourceConnectorConfig.TIMESTAMP_DELAY_INTERVAL_MS_CONFIG), maxRows,
          config.timeZone()));
    }
    running = true;
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    while (running && !queriers.isEmpty()) {
      // nextPollAt starts at 0, so on the first pass every table is due and the first one found
      // runs.
      TableQuerier querier = queriers.stream()
          .min(Comparator.comparingLong(q -> q.nextPollAt)).get();
      long wait = querier.nextPollAt - System.currentTimeMillis();
      if (wait > 0) {
        // Sleeps at most 100 ms at a time, so a stop() is noticed quickly instead of after a whole
        // poll interval.
        Thread.sleep(Math.min(wait, 100));
        continue;
      }
      List<SourceRecord> records;
      try {
        records = querier.poll(dialect.getConnection());
      } catch (SQLException e) {
        log.error("Failed to poll table {}; retrying after {} ms", querier.partition(),
            pollIntervalMs, e);
        // Reschedules only the failing table and returns null, which Connect treats as no records.
        // The next poll call moves on to whichever table is then due.
        querier.nextPollAt = System.currentTimeMillis() + pollIntervalMs;
        return null;
      }
      // A full batch of new rows is followed at once by the next; otherwise the table waits.
      if (querier.isBulk() || records.size() < maxRows) {
        querier.nextPollAt = System.currentTimeMillis() + pollIntervalMs;
      }
      // An empty result does not end poll; the loop moves on to the next due table. So poll
      // returns only when it has records, or null once the task stops.
      if (!records.isEmpty()) {
        return records;
      }
    }
    return null;
  }

  @Override
  public void stop() {
    running = false;
    if (dialect != null) {
      dialect.close();
    }
  }
}
