/*
 * The immutable result of one format read, before it becomes a source record; for a three-line
 * text object the string format returns offsets 1, 2 and 3, with eof set on the third.
 */
package io.confluent.connect.cloud.storage.source.util;

import org.apache.kafka.connect.data.SchemaAndValue;

/**
 * A value read from a storage object, the offset of the next record and whether the object ended.
 */
public class ValueOffset {
  private final SchemaAndValue record;
  private final long offset;
  private final boolean eof;

  public ValueOffset(SchemaAndValue record, long offset, boolean eof) {
    this.record = record;
    this.offset = offset;
    this.eof = eof;
  }

  public SchemaAndValue getRecord() {
    return record;
  }

  public long getOffset() {
    return offset;
  }

  public boolean isEof() {
    return eof;
  }
}
