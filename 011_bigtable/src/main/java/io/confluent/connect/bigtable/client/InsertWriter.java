/*
 * Writes each record immediately: write fills a fresh InsertBatch through the inherited
 * addWriteToBatch and then issues one conditional insert per cell, so nothing is held between
 * calls.
 */
package io.confluent.connect.bigtable.client;

import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;

import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsertWriter extends BufferedWriter {
    private static final Logger logger = LoggerFactory.getLogger(InsertWriter.class);

    public InsertWriter(BaseBigtableSinkConnectorConfig config, BigtableClient client,
                        String tableName, String topicName) {
        super(config, client, tableName, topicName);
    }

    @Override
    public void write(SinkRecord record) {
        WriteBatch batchInsert = new InsertBatch();
        addWriteToBatch(record, batchInsert);
        writeInserts((InsertBatch) batchInsert);
    }

    /**
     * Performs each pending insertion of the batch as a separate insert call.
     */
    private void writeInserts(InsertBatch insertBatch) {
        for (InsertBatch.Insert insert: insertBatch.inserts()) {
            // table was opened during addWriteToBatch above. Each cell is a separate insert, so a
            // failure under WARN or IGNORE skips only that cell.
            client.insert(table, insert.rowKey(), insert.columnFamily(), insert.column(), insert.value(), insert.record());
        }
    }
}
