/*
 * Adapts an FtpsOutputStream to Parquet's OutputFile so the Parquet writer streams straight into
 * an FTPS upload. Every create call wraps the same FTPS stream in a new position-counting stream
 * that starts at zero, and the block size hint is ignored.
 */
package io.confluent.connect.ftps.sink.format.parquet;

import io.confluent.connect.ftps.sink.storage.FtpsOutputStream;
import io.confluent.connect.ftps.sink.storage.ParquetPositionOutputStream;

import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

class ParquetOutputFile implements OutputFile {

  private static final int DEFAULT_BLOCK_SIZE = 0;

  private final FtpsOutputStream ftpsOutputStream;

  public ParquetOutputFile(FtpsOutputStream ftpsOutputStream) {
    this.ftpsOutputStream = ftpsOutputStream;
  }

  @Override
  public PositionOutputStream create(long blockSizeHint) {
    return new ParquetPositionOutputStream(ftpsOutputStream);
  }

  @Override
  public PositionOutputStream createOrOverwrite(long blockSizeHint) {
    return create(blockSizeHint);
  }

  @Override
  public boolean supportsBlockSize() {
    return false;
  }

  @Override
  public long defaultBlockSize() {
    return DEFAULT_BLOCK_SIZE;
  }
}
