/*
 * Turns sink records into cell writes on a WriteBatch. The row key comes from RowKeyExtractor. A
 * Struct value spreads its fields into columns: nested Struct fields name their own column family,
 * and other fields go to a default family named after the topic. A non-Struct value becomes one
 * cell in column KAFKA_VALUE. Each write also passes through checkAndAutoCreateColumnFamilies,
 * which opens the table lazily and, when configured, creates the table and missing families,
 * remembering checked families. write and flush do nothing here; subclasses send the batches.
 */
package io.confluent.connect.bigtable.client;

import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;
import io.confluent.connect.formatter.json.JsonFormatter;
import io.confluent.connect.formatter.json.JsonFormatterProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Time;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BufferedWriter {

    private static final Logger logger = LoggerFactory.getLogger(BufferedWriter.class);
    /**
     * Column for non-Struct values, which are stored whole in a single cell.
     */
    public static final byte[] DEFAULT_COLUMN = Bytes.toBytes("KAFKA_VALUE");

    protected final BaseBigtableSinkConnectorConfig config;
    protected final RowKeyExtractor rowKeyExtractor;
    protected final BigtableClient client;
    private final JsonFormatter jsonFormatter;
    /**
     * Family for top-level Struct fields and non-Struct values: the topic name as bytes, so each
     * topic has its own family.
     */
    public final byte[] defaultColumnFamily;
    /**
     * Stays null until the first checkAndAutoCreateColumnFamilies call, which happens while a
     * record is being added to a batch, so it is open before subclasses send that batch.
     */
    protected Table table;
    protected final String tableName;
    /**
     * Families already confirmed or created by this writer, so Bigtable is asked about each family
     * once; filled only when column-family auto-creation is enabled.
     */
    public Set<HColumnDescriptor> knownColumnFamilies;

    public BufferedWriter(BaseBigtableSinkConnectorConfig config,
                          BigtableClient client,
                          String tableName,
                          String topicName) {
        this.client = client;
        this.config = config;
        this.rowKeyExtractor = new RowKeyExtractor(
                config.rowKeyDefinition(),
                config.rowKeyDelimiter()
        );
        this.jsonFormatter = setupJsonFormatter();
        this.defaultColumnFamily = Bytes.toBytes(topicName);
        this.tableName = tableName;
        this.knownColumnFamilies = new HashSet<>();
    }

    /**
     * A null value is not a Struct, so it takes the primitive path and fails there with
     * ConnectException.
     */
    public void addWriteToBatch(SinkRecord record, WriteBatch writeBatch) {
        byte[] rowKey = rowKeyExtractor.getRowKey(record);
        if (record.value() instanceof Struct) {
            addStructRecordWriteToBatch(rowKey, record, writeBatch);
        } else {
            addPrimitiveRecordWriteToBatch(rowKey, record, writeBatch);
        }
    }

    public void close() {
        try {
            if (table != null) {
                table.close();
            }
        } catch (IOException e) {
            throw new ConnectException("Error closing table", e);
        }
    }

    public void flush() { }

    /**
     * With auto-creation on, a missing table is created holding only the family requested first;
     * otherwise a handle is opened for a table expected to exist.
     */
    public Table getTable(HColumnDescriptor columnFamily) {
        if (config.autoCreateTables() && !client.tableExists(tableName)) {
            client.createTable(tableName, columnFamily);
        }
        return client.getTable(tableName);
    }

    public void write(SinkRecord record) { }

    // Could be a single value, array or map record
    private void addPrimitiveRecordWriteToBatch(byte[] rowKey, SinkRecord record,
                                                WriteBatch writeBatch) {
        // Conversion comes before addWrite, so a value that cannot be converted leaves the batch
        // untouched.
        byte[] payload = getColumnValueFromField(record.value(), record.valueSchema());
        writeBatch.addWrite(payload, rowKey, DEFAULT_COLUMN, defaultColumnFamily, record);
        // addWrite only queues the cell, so ensuring the family afterwards still happens before
        // anything is sent.
        checkAndAutoCreateColumnFamilies(defaultColumnFamily);
    }

    /**
     * Example: topic "orders" and value {id: 1, info: {name: "a"}} give cell orders:id holding the
     * 4-byte int 1 and cell info:name holding "a". Only one level of nesting becomes a family;
     * deeper Structs are stored as JSON.
     */
    private void addStructRecordWriteToBatch(byte[] rowKey, SinkRecord record,
                                             WriteBatch writeBatch) {
        Struct recordValue = (Struct) record.value();
        for (Field recordValueField: recordValue.schema().fields()) {
            Object fieldValue = recordValue.get(recordValueField);
            if (fieldValue instanceof Struct) {
                Struct columnFamilyStruct = (Struct) fieldValue;
                String columnFamilyName = recordValueField.name();
                for (Field column: columnFamilyStruct.schema().fields()) {
                    // Called per column; repeats are answered from knownColumnFamilies or skipped
                    // when auto-creation is off.
                    checkAndAutoCreateColumnFamilies(Bytes.toBytes(columnFamilyName));
                    byte[] columnByteArray = Bytes.toBytes(column.name());
                    byte[] cellByteArray = getColumnValueFromField(columnFamilyStruct.get(column),
                            columnFamilyStruct.schema().field(column.name()).schema());
                    writeBatch.addWrite(cellByteArray, rowKey, columnByteArray, Bytes.toBytes(columnFamilyName), record);
                }
            } else {
                byte[] payload = getColumnValueFromField(fieldValue,
                        recordValue.schema().field(recordValueField.name()).schema());
                byte[] columnName = Bytes.toBytes(recordValueField.name());
                checkAndAutoCreateColumnFamilies(this.defaultColumnFamily);
                writeBatch.addWrite(payload, rowKey, columnName, this.defaultColumnFamily, record);
            }
        }
    }

    /**
     * Opens the table first, so the family of the first record written decides the single family a
     * newly created table starts with. Returns true only when this call confirmed a new family;
     * callers ignore the result.
     */
    private boolean checkAndAutoCreateColumnFamilies(byte[] columnFamily) {
        for (HColumnDescriptor bigTableCF: knownColumnFamilies) {
            logger.debug(bigTableCF.getNameAsString());
        }
        HColumnDescriptor newColumnFamily = new HColumnDescriptor(columnFamily);
        if (table == null) {
            this.table = getTable(newColumnFamily);
        }
        if (config.autoCreateColumnFamilies() && !knownColumnFamilies.contains(newColumnFamily)) {
            if (!client.columnFamilyExists(table, newColumnFamily)) {
                client.createColumnFamily(table, newColumnFamily);
            }
            knownColumnFamilies.add(newColumnFamily);
            return true;
        }
        return false;
    }

    /**
     * Numbers go through HBase Bytes helpers as fixed-width big-endian values; null is rejected
     * rather than written as an empty cell.
     */
    private byte[] getColumnValueFromField(Object value, Schema schema) {
        if (value == null) {
            throw new ConnectException("Error with kafka message: value mapped to a column is null");
        } else {
            switch (schema.type()) {
                case INT8:
                    // INT8 is widened to a 2-byte short, e.g. 5 becomes 0x00 0x05.
                    byte parsedByteValue = (byte) value;
                    return Bytes.toBytes((short) parsedByteValue);
                case INT16:
                    return Bytes.toBytes((short) value);
                case INT32:
                    // Logical Time and Date values arrive as java.util.Date on an INT32 schema:
                    // Time becomes milliseconds since midnight, and any other schema name is read
                    // as Date, days since the epoch.
                    if (value instanceof Date) {
                        if (Time.LOGICAL_NAME.equals(schema.name())) {
                            return Bytes.toBytes(Time.fromLogical(schema, (Date) value));
                        }
                        return Bytes.toBytes(
                                org.apache.kafka.connect.data.Date.fromLogical(schema, (Date) value));
                    }
                    return Bytes.toBytes((int) value);
                case INT64:
                    // Timestamp values are stored as epoch milliseconds.
                    if (value instanceof Date) {
                        return Bytes.toBytes(((Date) value).getTime());
                    }
                    return Bytes.toBytes((long) value);
                case FLOAT32:
                    return Bytes.toBytes((float) value);
                case FLOAT64:
                    return Bytes.toBytes((double) value);
                case BOOLEAN:
                    return Bytes.toBytes((boolean) value);
                case STRING:
                    return Bytes.toBytes((String) value);
                case BYTES:
                    // Decimal becomes its unscaled value as two's-complement bytes; the scale
                    // lives only in the schema, not in the cell.
                    if (value instanceof BigDecimal) {
                        return Decimal.fromLogical(schema, (BigDecimal) value);
                    }
                    if (value instanceof ByteBuffer) {
                        // duplicate lets the copy read the remaining bytes without moving the
                        // caller's buffer position.
                        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        return bytes;
                    }
                    return (byte[]) value;
                case ARRAY:
                case MAP:
                case STRUCT:
                    // The JSON formatter works on records, so the value and its schema are wrapped
                    // in a SinkRecord before formatting.
                    SinkRecord recordWrapperOnObject =
                            new SinkRecord("topic", 1, null, null,
                                    schema, value, 1L);
                    String valueAsJson = new String(
                            jsonFormatter.formatValue(recordWrapperOnObject), StandardCharsets.UTF_8);
                    logger.debug("Object converted to string to be written {}", valueAsJson.toString());
                    return Bytes.toBytes(valueAsJson.toString());
                default:
                    throw new ConnectException(String.format("Error serializing value: %s cannot be correctly serialized.", value.toString()));
            }
        }
    }

    private JsonFormatter setupJsonFormatter() {
        JsonFormatterProvider jsonFormatterProvider = new JsonFormatterProvider();
        // The cast narrows the provider's general return type to JsonFormatter.
        return (JsonFormatter) jsonFormatterProvider.create(Collections.emptyMap());
    }
}
