/*
 * Wraps the task's poll and logs each non-empty batch before returning it unchanged.
 */
package io.confluent.connect.jdbc.source;

import java.util.List;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JDBC source task, logging each batch of records it returns: how many, to which topic, and
 * up to which offset.
 */
public class LoggingJdbcSourceTask extends JdbcSourceTask {
  private static final Logger log = LoggerFactory.getLogger(LoggingJdbcSourceTask.class);

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    List<SourceRecord> records = super.poll();
    if (records != null && !records.isEmpty()) {
      // Each batch comes from a single query on one querier. The last record therefore carries the
      // batch's topic, its partition and the offset the batch advanced to, and in bulk mode that
      // offset is an empty map.
      SourceRecord last = records.get(records.size() - 1);
      log.info("Polled {} record(s) for topic {}, table {}, up to offset {}", records.size(),
          last.topic(), last.sourcePartition(), last.sourceOffset());
      records.forEach(r -> log.debug("Record {}: {}", r.sourceOffset(), r.value()));
    }
    return records;
  }
}
