/*
 * Immutable, Serializable value naming where a failing record lies: a storage partition plus start
 * and end offsets. Error handlers receive it and place its toString text in their log or exception
 * messages.
 */
package io.confluent.connect.cloud.storage.errorhandler;

import java.io.Serializable;

public class RecordCoordinates implements Serializable {
    private final String storagePartition;
    private final long startOffset;
    private final long endOffset;

    public RecordCoordinates(String storagePartition, long startOffset, long endOffset) {
        this.storagePartition = storagePartition;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public String getStoragePartition() {
        return storagePartition;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getEndOffset() {
        return endOffset;
    }

    @Override
    public String toString() {
        // Each error handler embeds this text in its message, so changing the format changes their
        // logs and exceptions.
        return "RecordCoordinates [storagePartition=" + storagePartition + ", startOffset=" + startOffset
                + ", endOffset=" + endOffset + "]";
    }

}
