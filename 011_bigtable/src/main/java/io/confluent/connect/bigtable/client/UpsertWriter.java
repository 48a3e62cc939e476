package io.confluent.connect.bigtable.client;

import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a method for writing to Bigtable using upserts.
 */
public class UpsertWriter extends BufferedWriter {
  private static final Logger logger = LoggerFactory.getLogger(UpsertWriter.class);
  // Row keys are compared by content, so equal keys from different records collide
  private Map<byte[], SinkRecord> records;

  public UpsertWriter(
      BaseBigtableSinkConnectorConfig config, BigtableClient client, String tableName,
      String topicName
  ) {
    super(config, client, tableName, topicName);
    // byte[] has no natural order, so the comparator is required. It also makes lookups compare
    // keys by content.
    records = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  }

  @Override
  public void close() {
    // Buffered records are written before the parent closes.
    flush();
    super.close();
  }

  @Override
  public void flush() {
    if (records.isEmpty()) {
      logger.debug("Nothing to flush: buffer is empty");
      return;
    }

    logger.debug("Flushing {} buffered upsert records for table with name {}",
        records.size(), tableName
    );
    List<Put> upsertBatch = new ArrayList<>();

    // Builds one Put per buffered record, in row key order.
    records.forEach((rowKey, record) -> {
      WriteBatch batchUpsert = new UpsertBatch();
      addWriteToBatch(record, batchUpsert);
      upsertBatch.add(((UpsertBatch) batchUpsert).put());
    });

    if (!upsertBatch.isEmpty()) {
      client.upsert(table, upsertBatch, records);
    }
    // The buffer is cleared only after the upsert call returns. If that call throws, the records
    // stay buffered.
    records.clear();
  }

  @Override
  public void write(SinkRecord record) {
    byte[] rowKey = rowKeyExtractor.getRowKey(record);

    /* Flush if an upsert for the given key already exists or the batch is full
     * The record with the key must be added after the flush to ensure all flushed records are
     * perfectly distinct.
     */
    if (records.containsKey(rowKey) || records.size() >= config.maxBatchSize()) {
      flush();
    }

    // Because a full buffer is flushed first, the buffer never holds more than maxBatchSize
    // entries.
    records.put(rowKey, record);
  }
}
