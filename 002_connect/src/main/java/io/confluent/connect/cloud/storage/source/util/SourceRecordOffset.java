/*
 * The immutable result of one read step: the offset is where the next read of the same object
 * starts, and eof tells the caller to move on to the next object.
 */
package io.confluent.connect.cloud.storage.source.util;

import org.apache.kafka.connect.source.SourceRecord;

/**
 * A source record (null when none was produced), the next offset in its object and end of file.
 */
public class SourceRecordOffset {
  private final SourceRecord record;
  private final long offset;
  private final boolean eof;

  public SourceRecordOffset(SourceRecord record, long offset, boolean eof) {
    this.record = record;
    this.offset = offset;
    this.eof = eof;
  }

  public SourceRecord getRecord() {
    return record;
  }

  public long getOffset() {
    return offset;
  }

  public boolean isEof() {
    return eof;
  }
}
