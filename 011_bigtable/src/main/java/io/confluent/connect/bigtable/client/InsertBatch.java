/*
 * Collects cell writes as Insert objects in the order they are added; InsertWriter reads them back
 * through inserts() and sends each one separately. The byte arrays and record are kept by
 * reference, not copied.
 */
package io.confluent.connect.bigtable.client;

import java.util.LinkedList;
import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

public class InsertBatch extends WriteBatch {
    /**
     * inserts() hands out this list itself, so callers see later additions.
     */
    List<Insert> inserts = new LinkedList<>();

    @Override
    public void addWrite(byte[] value, byte[] rowKey, byte[] column, byte[] columnFamily,
                         SinkRecord record) {
        inserts.add(new Insert(value, rowKey, column, columnFamily, record));
    }

    public List<Insert> inserts() {
        return inserts;
    }

    /**
     * A pending insertion operation for a particular row key.
     */
    protected static class Insert {
        private final byte[] value;
        private final byte[] rowKey;
        private final byte[] column;
        private final byte[] columnFamily;
        private final SinkRecord record;

        /**
         * Holds one cell; the record is kept so a failed insert can be reported with its topic,
         * partition and offset.
         */
        public Insert(
                byte[] value, byte[] rowKey, byte[] column, byte[] columnFamily, SinkRecord record) {
            this.value = value;
            this.rowKey = rowKey;
            this.column = column;
            this.columnFamily = columnFamily;
            this.record = record;
        }

        public byte[] column() {
            return column;
        }

        public byte[] columnFamily() {
            return columnFamily;
        }

        public SinkRecord record() {
            return record;
        }

        public byte[] rowKey() {
            return rowKey;
        }

        public byte[] value() {
            return value;
        }
    }
}
