/*
 * Counts bytes as they pass to an FtpsOutputStream, starting from zero, so that Parquet can read
 * the current file offset through getPos.
 */
package io.confluent.connect.ftps.sink.storage;

import org.apache.parquet.io.PositionOutputStream;

public class ParquetPositionOutputStream extends PositionOutputStream {

  private final FtpsOutputStream ftpsOutputStream;
  private long position;

  public ParquetPositionOutputStream(FtpsOutputStream ftpsOutputStream) {
    this.ftpsOutputStream = ftpsOutputStream;
    this.position = 0;
  }

  @Override
  public long getPos() {
    return position;
  }

  @Override
  public void write(int b) {
    ftpsOutputStream.write(b);
    position += 1;
  }
}
