/*
 * Wraps a Connection with retrying Bigtable operations: checking and creating tables and column
 * families, opening Table handles, conditional single-cell inserts and batched upserts. Every
 * method builds its own RetryCounter with exponential jitter bounded by retryTimeOutMs and loops
 * until the call succeeds or backoffAfterFailedAttempt throws. Schema and lookup methods then fail
 * with ConnectException through backOffOperation. The insert and upsert methods pass the failure
 * to errorMode: FAIL throws, while WARN and IGNORE log and return, so the record is skipped.
 * Create methods count a failed call as success when the object exists afterwards.
 */
package io.confluent.connect.bigtable.client;

import io.confluent.connect.bigtable.BaseBigtableSinkConnectorConfig;
import io.confluent.connect.utils.RetryCounter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RetriesExhaustedWithDetailsException;
import org.apache.hadoop.hbase.client.Table;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigtableClient {
    private static final Logger logger = LoggerFactory.getLogger(BigtableClient.class);

    /**
     * Obtained once in the constructor and shared by every table and column-family admin call;
     * close releases it.
     */
    private final Admin admin;
    private final Connection connection;
    private final BaseBigtableSinkConnectorConfig.ErrorMode errorMode;
    /**
     * Retry budget in milliseconds given to each RetryCounter; every method call starts with a
     * fresh budget.
     */
    private final long retryTimeOutMs;

    public BigtableClient(Connection connection,
                          BaseBigtableSinkConnectorConfig.ErrorMode errorMode,
                          long retryTimeOutMs) {
        this.connection = connection;
        this.errorMode = errorMode;
        this.retryTimeOutMs = retryTimeOutMs;
        // Must stay after the field assignments, because getAdmin reads connection and
        // retryTimeOutMs, which would otherwise still be null and zero. If retries run out, its
        // ConnectException escapes the constructor.
        this.admin = getAdmin();
    }

    public void close() {
        try {
            // Only the Admin is closed; the Connection passed to the constructor stays open.
            admin.close();
        } catch (IOException e) {
            throw new ConnectException("Error closing BigtableClient", e);
        }
    }

    public void createColumnFamily(Table table, HColumnDescriptor columnFamily) {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                admin.addColumn(table.getName(), columnFamily);
                logger.info("Creating column family with name {} in table {}",
                        columnFamily.getNameAsString(), table.getName());
                retryCounter.close();
                return;
            } catch (IOException columnFamilyCreatingError) {
                try {
                    boolean columnFamilyExists =
                            Arrays.asList(table.getTableDescriptor().getColumnFamilies())
                                    .contains(columnFamily);
                    if (!columnFamilyExists) {
                        // Thrown only to reach the inner catch, which backs off so the loop
                        // retries addColumn.
                        throw new IOException("Error with creating column family:", columnFamilyCreatingError);
                    } else {
                        retryCounter.close();
                        return;
                    }
                } catch (IOException e) {
                    // Either sleeps and returns, so the loop retries, or throws ConnectException.
                    backOffOperation(retryCounter, String.format("Error with creating column family with name %s:", columnFamily.getNameAsString()));
                }
            }
        }
    }

    public boolean columnFamilyExists(Table table, HColumnDescriptor columnFamily) {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                // contains uses HColumnDescriptor.equals against each family in the table's
                // descriptor.
                boolean columnFamilyExists =
                        Arrays.asList(table.getTableDescriptor().getColumnFamilies()).contains(columnFamily);
                retryCounter.close();
                return columnFamilyExists;
            } catch (IOException e) {
                backOffOperation(retryCounter, String.format("Error with checking if Column Family with name %s exists:", columnFamily.getNameAsString()));
            }
        }
    }

    /**
     * Creates the table with only the given family; further families are added later by
     * createColumnFamily. An IOException is forgiven when tableExists then reports the table, as
     * when a concurrent task created it first.
     */
    public void createTable(String tableName, HColumnDescriptor columnFamily) {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                logger.info("Creating table with name {}", tableName);
                HTableDescriptor descriptor = new HTableDescriptor(TableName.valueOf(tableName));
                descriptor.addFamily(columnFamily);
                admin.createTable(descriptor);
                retryCounter.close();
                return;
            } catch (IOException tableCreatingError) {
                try {
                    if (!admin.tableExists(TableName.valueOf(tableName))) {
                        throw new IOException(String.format("Error with creating table with name %s:", tableName), tableCreatingError);
                    } else {
                        retryCounter.close();
                        return;
                    }
                } catch (IOException e) {
                    backOffOperation(retryCounter, String.format("Error with creating table with name %s:", tableName));
                }
            }
        }
    }

    public Admin getAdmin() {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                Admin admin = connection.getAdmin();
                retryCounter.close();
                return admin;
            } catch (IOException e) {
                backOffOperation(retryCounter, "Error with getting Admin from Connection:");
            }
        }
    }

    /**
     * Callers close the returned Table themselves, as BufferedWriter.close does.
     */
    public Table getTable(String tableName) {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                Table table = connection.getTable(TableName.valueOf(tableName));
                retryCounter.close();
                return table;
            } catch (IOException e) {
                backOffOperation(retryCounter, String.format("Error with getting table with name %s:", tableName));
            }
        }
    }

    /**
     * Writes one cell only when it is empty: checkAndPut with a null expected value succeeds only
     * if that column has no value in the row. On failure the stored value is read back. Equal
     * bytes mean the same data was already written, e.g. a redelivered record writing "a" over
     * "a", and the call returns quietly. Different bytes, e.g. "b", are a conflict reported
     * through errorMode.
     */
    public void insert(Table table, byte[] rowKey, byte[] columnFamily, byte[] column,
                       byte[] cell, SinkRecord record) {
        RetryCounter retryCounter =
                RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        // Built once so the conflict and retry-exhaustion paths report the same record
        // coordinates.
        String errorMessage = String.format("Error inserting record in topic %s with offset %s and partition %s to table %s: ",
                record.topic(),
                record.kafkaOffset(),
                record.kafkaPartition(),
                table.getName().getNameAsString());
        while (true) {
        try {
                Put insertion = new Put(rowKey);
                insertion.addColumn(columnFamily, column, cell);
                boolean successfulInsertion =
                        table.checkAndPut(rowKey, columnFamily, column, null, insertion);
                if (!successfulInsertion) {
                    Get get = new Get(rowKey);
                    get.addColumn(columnFamily, column);
                    Result result = table.get(get);
                    if (!Arrays.equals(result.value(), cell)) {
                        // Under FAIL this throws a ConnectException, which is not an IOException,
                        // so it leaves the loop instead of being retried; under WARN or IGNORE
                        // control falls through to the normal return.
                        handleWriteErrors(new ConnectException("Row with specified row key already exists."),
                                errorMessage);
                    } else {
                        logger.trace(errorMessage + "but ignoring the error as table already has an identical record");
                    }
                }
                retryCounter.close();
                return;
            } catch (IOException e) {
                try {
                    retryCounter.backoffAfterFailedAttempt();
                } catch (RetryCounter.RetryCounterException retryEx) {
                    retryCounter.close();
                    // Exhausted retries go through errorMode, unlike the schema methods, so WARN
                    // and IGNORE drop the record and continue.
                    handleWriteErrors(retryEx, errorMessage);
                    return;
                }
            }
        }
    }

    public boolean tableExists(String tableName) {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                boolean tableExists = admin.tableExists(TableName.valueOf(tableName));
                retryCounter.close();
                return tableExists;
            } catch (IOException e) {
                backOffOperation(retryCounter, String.format("Error with checking if table %s exists:", tableName));
            }
        }
    }

    /**
     * Sends every put in one batch call; records serves only to build the error message on
     * failure.
     */
    public void upsert(Table table, List<Put> puts, Map<byte[], SinkRecord> records) {
        RetryCounter retryCounter = RetryCounter.usingExponentialJitter(retryTimeOutMs, TimeUnit.MILLISECONDS);
        while (true) {
            try {
                Object[] results = new Object[puts.size()];
                table.batch(puts, results);
                retryCounter.close();
                return;
            } catch (RetriesExhaustedWithDetailsException e) {
                retryCounter.close();
                handleRetriesExhaustedException(e, formatUpsertErrorMessage(records,
                        table.getName().getNameAsString()));
                return;
            } catch (InterruptedException | IOException e) {
                try {
                    retryCounter.backoffAfterFailedAttempt();
                } catch (RetryCounter.RetryCounterException retryEx) {
                    retryCounter.close();
                    handleWriteErrors(retryEx, formatUpsertErrorMessage(records,
                            table.getName().getNameAsString()));
                    return;
                }
            }
        }
    }

    /**
     * Shared by the non-write methods: returns normally after the delay so the caller's loop tries
     * again, or closes the counter and throws ConnectException with the caller's message.
     */
    private static void backOffOperation(RetryCounter retryCounter, String error) {
        try {
            retryCounter.backoffAfterFailedAttempt();
        } catch (RetryCounter.RetryCounterException retryEx) {
            retryCounter.close();
           throw new ConnectException(error, retryEx);
        }
    }

    /**
     * Summarises the batch as the smallest and largest offset per partition. Example: records at
     * partition 0 offsets 7, 3 and 9 and partition 2 offset 4 give "partition 0, in offset range:
     * 3-9" and "partition 2, in offset range: 4-4". The topic comes from the first record visited,
     * so one topic per batch is assumed. An empty map yields topic null and no ranges.
     */
    private String formatUpsertErrorMessage(Map<byte[], SinkRecord> records, String tableName) {
        Map<Integer, Long> partitionToMinOffset = new HashMap<>();
        Map<Integer, Long> partitionToMaxOffset = new HashMap<>();
        String topic = null;
        for (SinkRecord record: records.values()) {
            if (topic == null) {
                topic = record.topic();
            }
            int topicPartition = record.kafkaPartition();
            long currentOffset = record.kafkaOffset();
            // Seeds the first offset seen for the partition; the comparison then lowers it, and
            // the max map below mirrors this.
            partitionToMinOffset.putIfAbsent(topicPartition, currentOffset);
            if (partitionToMinOffset.get(topicPartition) > currentOffset) {
                partitionToMinOffset.replace(topicPartition, currentOffset);
            }
            partitionToMaxOffset.putIfAbsent(topicPartition, currentOffset);
            if (partitionToMaxOffset.get(topicPartition) < currentOffset) {
                partitionToMaxOffset.replace(topicPartition, currentOffset);
            }
        }
        StringBuilder errorMessage =
                new StringBuilder(String.format("Error with batched Upsert in topic %s in the following partitions:", topic));
        for (Map.Entry<Integer, Long> entry: partitionToMinOffset.entrySet()) {
            int topicPartition = entry.getKey();
            long minOffset = entry.getValue();
            // Both maps receive the same partitions in the loop above, so this lookup cannot be
            // null.
            long maxOffset = partitionToMaxOffset.get(topicPartition);
            errorMessage.append(
                    String.format("partition %s, in offset range: %s-%s", topicPartition, minOffset, maxOffset));
        }
        errorMessage.append(":");
        return errorMessage.toString();
    }

    /**
     * Like handleWriteErrors, but under WARN and IGNORE it logs one line per failed action in the
     * batch, each with only the cause's message, not its stack trace.
     */
    private void handleRetriesExhaustedException(RetriesExhaustedWithDetailsException e, String errorMessage) {
        switch (errorMode) {
            case FAIL:
                throw new ConnectException(errorMessage, e);
            case WARN:
                for (Throwable cause: e.getCauses()) {
                    logger.warn(errorMessage + " {}", cause.getMessage());
                }
                break;
            case IGNORE:
                for (Throwable cause: e.getCauses()) {
                    logger.debug(errorMessage + " {}", cause.getMessage());
                }
                break;
            default:
                throw new ConnectException(String.format("Invalid Error Mode: %s", errorMode));
        }
    }

    /**
     * WARN and IGNORE log only the message, not the exception, and return; callers then finish
     * normally, so the record counts as handled.
     */
    private void handleWriteErrors(Exception e, String errorMessage) {
        switch (errorMode) {
            case FAIL:
                throw new ConnectException(errorMessage, e);
            case WARN:
                logger.warn(errorMessage);
                break;
            case IGNORE:
                logger.debug(errorMessage);
                break;
            default:
                throw new ConnectException(String.format("Invalid Error Mode: %s", errorMode));
        }
    }
}
