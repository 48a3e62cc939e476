/*
 * An immutable triple of an object key, a position in that object and whether the object was read
 * to its end; it has no behaviour beyond its getters.
 */
package io.confluent.connect.cloud.storage.source.util;

/**
 * How far a task has read one file.
 */
public class FileOffset {
  private final String key;
  private final long offset;
  private final boolean eof;

  public FileOffset(String key, long offset, boolean eof) {
    this.key = key;
    this.offset = offset;
    this.eof = eof;
  }

  public String key() {
    return key;
  }

  public long offset() {
    return offset;
  }

  public boolean eof() {
    return eof;
  }
}
