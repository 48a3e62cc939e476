/*
 * Converts each record's Connect value into an Avro GenericRecord and writes it with an
 * AvroParquetWriter. The writer is opened on the first write over the OutputFile the caller
 * supplies. The SftpOutputStream is committed only after that writer is closed. close ends the
 * Parquet writer, and a second close does nothing.
 */
package io.confluent.connect.sftp.sink.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.sftp.sink.storage.SftpOutputStream;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;

/**
 * Writes one file's records as Snappy-compressed Parquet, with the schema of its first record.
 * Commit closes the Parquet writer, which writes the footer, before the file is committed.
 */
class ParquetRecordWriter implements RecordWriter {
  private final String filename;
  private final OutputFile outputFile;
  private final AvroData avroData;
  private final SftpOutputStream sftpOut;
  /**
   * Null until the first write, and null again after close.
   */
  private ParquetWriter<GenericRecord> writer;

  ParquetRecordWriter(String filename, OutputFile outputFile, AvroData avroData, SftpOutputStream sftpOut) {
    this.filename = filename;
    this.outputFile = outputFile;
    this.avroData = avroData;
    this.sftpOut = sftpOut;
  }

  @Override
  public void write(SinkRecord record) {
    try {
      if (writer == null) {
        // OVERWRITE lets the writer replace a file already at the output path. The schema comes
        // from the first record's value schema only.
        writer = AvroParquetWriter.<GenericRecord>builder(outputFile)
            .withSchema(avroData.fromConnectSchema(record.valueSchema()))
            .withCompressionCodec(CompressionCodecName.SNAPPY)
            .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
            .build();
      }
      // The cast requires the converted value to be a GenericRecord, which a Struct value gives.
      writer.write((GenericRecord) avroData.fromConnectData(record.valueSchema(), record.value()));
    } catch (IOException e) {
      throw new ConnectException("Writing records to " + filename + " failed", e);
    }
  }

  @Override
  public void commit() {
    // When no record was ever written there is no writer, so close does nothing and only the
    // stream is committed.
    close();
    try {
      sftpOut.commit();
    } catch (IOException e) {
      throw new ConnectException("Record commit failed", e);
    }
  }

  @Override
  public void close() {
    if (writer != null) {
      try {
        writer.close();
        // Resetting to null keeps a later close or commit from closing the writer twice, and makes
        // a later write open a new writer.
        writer = null;
      } catch (IOException e) {
        throw new ConnectException(e);
      }
    }
  }
}
