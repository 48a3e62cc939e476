/*
 * Builds the config, the dialect and the writer in start, then passes each non-empty batch to the
 * writer. A failed SQL write uses up a retry: while any remain, the dialect is closed, Connect is
 * asked to wait the backoff, and a RetriableException makes it redeliver the records. Once none
 * are left, a ConnectException ends the task; a successful write restores the full count.
 */
package io.confluent.connect.jdbc.sink;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialects;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each batch of records Connect hands over, committed before {@code put} returns. A
 * failed write is retried up to {@code max.retries} times, {@code retry.backoff.ms} apart.
 */
public class JdbcSinkTask extends SinkTask {
  private static final Logger log = LoggerFactory.getLogger(JdbcSinkTask.class);

  private JdbcSinkConfig config;
  private DatabaseDialect dialect;
  private JdbcDbWriter writer;
  /**
   * Counts across put calls, so only consecutive failures use it up.
   */
  private int remainingRetries;

  @Override
  public String version() {
    return "1.0";
  }

  @Override
  public void start(Map<String, String> props) {
    config = new JdbcSinkConfig(props);
    // An empty dialect name lets the connection URL choose the dialect.
    dialect = config.dialectName.isEmpty()
        ? DatabaseDialects.findBestFor(config.connectionUrl, config)
        : DatabaseDialects.create(config.dialectName, config);
    writer = new JdbcDbWriter(config, dialect);
    remainingRetries = config.maxRetries;
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    if (records.isEmpty()) {
      return;
    }
    try {
      writer.write(records);
      remainingRetries = config.maxRetries;
    } catch (SQLException e) {
      // With max.retries 2, the first two consecutive failures are retried and the third throws
      // ConnectException. Only SQLException is retried; other failures pass straight through.
      if (remainingRetries-- > 0) {
        log.warn("Write of {} record(s) failed, {} retries left", records.size(),
            remainingRetries + 1, e);
        dialect.close();
        // Connect waits this many milliseconds before redelivering the same records.
        context.timeout(config.retryBackoffMs);
        throw new RetriableException(e);
      }
      throw new ConnectException("Write of " + records.size() + " record(s) failed", e);
    }
  }

  @Override
  public void stop() {
    if (dialect != null) {
      dialect.close();
    }
  }
}
