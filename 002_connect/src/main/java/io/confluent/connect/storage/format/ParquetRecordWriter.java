/*
 * Converts each sink record through AvroData and writes it with a Parquet writer built on the
 * first record, whose value schema is then used for every later record. Bytes go from the Parquet
 * writer into an anonymous PositionOutputStream, which forwards them to the subclass's stream and
 * counts them for Parquet's position queries. The order is writes, then commit, then close; close
 * without commit releases the writer and stream but skips the subclass commit.
 */
package io.confluent.connect.storage.format;

import io.confluent.connect.avro.AvroData;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;

/**
 * Writes the records of one file as snappy Parquet into a stream of a store; the first record's
 * value schema (a struct) is the file's schema. The stream is opened at the first record and made
 * complete in the store by {@link #commit(OutputStream)}. Parquet comes from the module of the
 * format that uses this writer.
 *
 * @param <S> the store's stream type
 */
public abstract class ParquetRecordWriter<S extends OutputStream> implements RecordWriter {
  private final AvroData avroData;
  private S out;
  /**
   * The number of bytes written to out so far, returned as the position of the Parquet stream.
   */
  private long position;
  private ParquetWriter<GenericRecord> writer;
  private Schema schema;

  protected ParquetRecordWriter(AvroData avroData) {
    this.avroData = avroData;
  }

  /**
   * Creates the file in the store.
   */
  protected abstract S open() throws IOException;

  /**
   * Makes the written bytes complete in the store.
   */
  protected abstract void commit(S out) throws IOException;

  @Override
  public void write(SinkRecord record) {
    try {
      // The schema doubles as the opened flag: the first record opens the store stream and builds
      // the writer.
      if (schema == null) {
        schema = record.valueSchema();
        out = open();
        writer = AvroParquetWriter.<GenericRecord>builder(outputFile())
            .withSchema(avroData.fromConnectSchema(schema))
            .withCompressionCodec(CompressionCodecName.SNAPPY)
            .build();
      }
      // Later records are converted with the first record's schema, not with their own.
      writer.write((GenericRecord) avroData.fromConnectData(schema, record.value()));
    } catch (IOException e) {
      throw new ConnectException("Writing records failed", e);
    }
  }

  @Override
  public void commit() {
    try {
      // Closing the Parquet writer finishes the file through the wrapper, which leaves out open so
      // the subclass can complete it; setting writer to null keeps close from closing it twice.
      writer.close();
      writer = null;
      commit(out);
    } catch (IOException e) {
      throw new ConnectException("Record commit failed", e);
    }
  }

  @Override
  public void close() {
    try {
      if (writer != null) {
        writer.close();
      }
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
      throw new ConnectException("Failed while closing writer", e);
    }
  }

  /**
   * The stream as Parquet's file; closing it leaves the stream open for the commit.
   */
  private OutputFile outputFile() {
    return new OutputFile() {
      @Override
      public PositionOutputStream create(long blockSizeHint) {
        return new PositionOutputStream() {
          @Override
          public long getPos() {
            return position;
          }

          @Override
          public void write(int b) throws IOException {
            out.write(b);
            position++;
          }

          @Override
          public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            position += len;
          }
        };
      }

      @Override
      public PositionOutputStream createOrOverwrite(long blockSizeHint) {
        // The store stream is already open, so overwriting and creating are the same.
        return create(blockSizeHint);
      }

      @Override
      public boolean supportsBlockSize() {
        return false;
      }

      @Override
      public long defaultBlockSize() {
        return 0;
      }
    };
  }
}
