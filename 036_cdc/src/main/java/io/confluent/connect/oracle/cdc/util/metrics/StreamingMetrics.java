/*
 * Defines a sink for streaming progress values such as SCNs, transaction ids, buffer counts and
 * lag. Every method has a default body, so an implementation overrides only the figures it records
 * and the rest do nothing.
 */
package io.confluent.connect.oracle.cdc.util.metrics;

import java.time.ZoneOffset;
import java.util.List;

public interface StreamingMetrics {
    default void setCurrentScn(long scn) {

    }
    default void setOffsetScn(long offsetScn) {

    }
    default void setLastProcessedTransactionId(String transactionId) {

    }
    default void setOldestTransactionIdInBuffer(String transactionId) {

    }
    default void setOldestScnInBuffer(long scn) {

    }
    default void setOldestTimestampInBuffer(long timestamp) {

    }
    default void setLatestSeenDbTimestamp(long timestamp) {

    }
    default void setStreamingLagFromSourceInMilliseconds(long millis) {

    }
    default void setLogminingSessionStartScn(long scn) {

    }
    default void setLogminingSessionEndScn(long scn) {

    }
    default void setLogminingSessionRedoLogFiles(List<String> redoFiles) {

    }
    default void setCountActiveTransactionsInBuffer(long txnCount) {

    }
    default void setCountProcessedTransactionsInCache(long txnCount) {

    }
    default void setDroppedTransactionsCount(long txnCount) {

    }
    default void setDroppedTransactionsIds(List<String> txnIds) {

    }

    default void setTimeDifference(long timeDiff) {

    }

    default void setDbServerZoneOffset(ZoneOffset offset) {

    }

    /**
     * Returns 0 even after setTimeDifference, because the default setter stores nothing; an
     * implementation must override both to keep the value.
     */
    default long getTimeDifference() {
        return 0L;
    }

    /**
     * The default gives UTC, never null, whatever offset was set.
     */
    default ZoneOffset getDbServerZoneOffset() {
        return ZoneOffset.UTC;
    }

    /**
     * The default ignores the operation code and counts nothing.
     */
    default void incDmlParsingErrorCount(byte operationCode) {

    }

    default void incJsqlParsingSuccessCount(byte operationCode) {

    }

}
