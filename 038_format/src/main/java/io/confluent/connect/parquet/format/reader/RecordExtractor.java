/*
 * Reads a whole Parquet object from a stream into memory and returns every row as a
 * ParquetSchemaRecord, in file order. The bytes are wrapped in an InputFile whose streams can
 * seek, which AvroParquetReader needs. getParquetRecords is the same call under another name, and
 * skip leaves the stream untouched.
 */
package io.confluent.connect.parquet.format.reader;

import io.confluent.connect.cloud.storage.inputstream.CloudObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.generic.GenericData;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

/**
 * Reads all rows of a Parquet object. The object is held in memory, since Parquet reads its
 * footer at the end first and then seeks back to the row groups.
 */
public class RecordExtractor {

  public List<ParquetSchemaRecord> getParquetSchemaRecords(InputStream inputStream)
      throws IOException {
    // The full object is buffered at once, so memory use grows with the size of the object.
    byte[] content = inputStream.readAllBytes();
    List<ParquetSchemaRecord> records = new ArrayList<>();
    try (ParquetReader<GenericData.Record> reader = AvroParquetReader
        .<GenericData.Record>builder(new BytesInputFile(content))
        .withDataModel(GenericData.get())
        .build()) {
      GenericData.Record record;
      // read returns null after the last row, which ends the loop; each row's own schema is stored
      // beside it.
      while ((record = reader.read()) != null) {
        records.add(new ParquetSchemaRecord(record.getSchema(), record));
      }
    }
    return records;
  }

  public List<ParquetSchemaRecord> getParquetRecords(InputStream inputStream) throws IOException {
    return getParquetSchemaRecords(inputStream);
  }

  /**
   * Nothing is read: the rows are addressed by their index once the whole object is read, so the
   * stream stays at its start for that read.
   */
  public void skip(InputStream inputStream, long offset) throws IOException {
  }

  /**
   * Serves the buffered bytes to the Parquet reader; each newStream call wraps the same array in a
   * new stream.
   */
  private static class BytesInputFile implements InputFile {
    private final byte[] content;

    BytesInputFile(byte[] content) {
      this.content = content;
    }

    @Override
    public long getLength() {
      return content.length;
    }

    @Override
    public SeekableInputStream newStream() {
      return new ParquetSeekableStream(new CloudObjectInputStream(content));
    }
  }
}
