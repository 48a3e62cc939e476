/*
 * Adapts a plain InputStream to Parquet's seekable input by delegating reads and handling seek for
 * three concrete stream kinds. getPos reports the last position passed to seek, or 0 before any
 * seek. Reads through the delegate do not change that value.
 */
package io.confluent.connect.parquet.format.reader;

import io.confluent.connect.cloud.storage.inputstream.CloudObjectInputStream;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.parquet.io.DelegatingSeekableInputStream;

public class ParquetSeekableStream extends DelegatingSeekableInputStream {

  private InputStream inputStream;
  private long position;

  ParquetSeekableStream(InputStream inputStream) {
    super(inputStream);
    this.inputStream = inputStream;
    this.position = 0;
  }

  @Override
  public long getPos() throws IOException {
    return position;
  }

  @Override
  public void seek(long pos) throws IOException {
    // Hadoop and file streams seek directly, and CloudObjectInputStream takes an int, so pos is
    // narrowed. For other stream kinds the stream is not moved, but the position is still
    // recorded.
    if (inputStream instanceof FSDataInputStream) {
      ((FSDataInputStream) inputStream).seek(pos);
    } else if (inputStream instanceof FileInputStream) {
      // FileChannel.position rejects negative values with IllegalArgumentException, so this check
      // reports them as EOFException instead.
      if (pos < 0L) {
        throw new EOFException("Cannot seek to a negative offset");
      }
      ((FileInputStream) inputStream).getChannel().position(pos);
    } else if (inputStream instanceof CloudObjectInputStream) {
      ((CloudObjectInputStream) inputStream).seek((int) pos);
    }
    this.position = pos;
  }
}
