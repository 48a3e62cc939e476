/*
 * Turns Kafka Connect sink records into Avro GenericRecords and writes them as Snappy-compressed
 * Parquet through an FTPS stream. The Parquet writer is built on the first write, from the first
 * record's value schema, and every later record goes to that one writer. commit closes the writer
 * so the footer is flushed, then commits the FTPS stream to finish the upload.
 */
package io.confluent.connect.ftps.sink.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStream;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;

import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParquetRecordWriter implements RecordWriter {

  private static final Logger log = LoggerFactory.getLogger(ParquetRecordWriter.class);
  private static final int PAGE_SIZE = 64 * 1024;
  private final CompressionCodecName compressionCodecName = CompressionCodecName.SNAPPY;
  private final FtpsOutputStream ftpsOutputStream;
  private final String filename;
  private final OutputFile ftpsParquetOutputFile;
  private final AvroData avroData;
  /**
   * Captured from the first record and never replaced, so later records are written under the
   * first schema even if their own schema differs.
   */
  private Schema schema = null;
  private ParquetWriter<GenericRecord> writer = null;

  ParquetRecordWriter(
          String filename,
          OutputFile ftpsParquetOutputFile,
          AvroData avroData,
          FtpsOutputStream ftpsOutputStream
  ) {
    this.filename = filename;
    this.ftpsParquetOutputFile = ftpsParquetOutputFile;
    this.avroData = avroData;
    this.ftpsOutputStream = ftpsOutputStream;
  }

  @Override
  public void write(SinkRecord record) {
    if (schema == null) {
      schema = record.valueSchema();
    }

    // Building here rather than in the constructor lets the Avro schema come from the first
    // record; a failed build leaves writer null, so the next write tries again.
    if (writer == null) {
      try {
        log.info("Opening record writer for: {}", filename);
        org.apache.avro.Schema avroSchema = avroData.fromConnectSchema(schema);
        writer = AvroParquetWriter.<GenericRecord>builder(ftpsParquetOutputFile)
            .withSchema(avroSchema)
            .withCompressionCodec(compressionCodecName)
            .withPageSize(PAGE_SIZE)
            .withDictionaryEncoding(true)
            .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
            .build();
      } catch (IOException e) {
        String message = String.format(
            "Error creating %s for file '%s', %s, and schema %s: ",
            AvroParquetWriter.class.getSimpleName(),
            filename,
            compressionCodecName,
            schema
        );
        throw new ConnectException(message, e);
      }
    }
    // Each record is converted with its own value schema; the cast below throws ClassCastException
    // unless the value converts to a GenericRecord.
    Object value = avroData.fromConnectData(record.valueSchema(), record.value());

    try {
      writer.write((GenericRecord) value);
    } catch (IOException e) {
      throw new ConnectException(e);
    }
  }

  @Override
  public void close() {
    // Does nothing when no writer was opened or it was already closed; writer is cleared only
    // after a successful close, so a failed close leaves it set.
    if (writer != null) {
      try {
        writer.close();
        writer = null;
      } catch (IOException e) {
        throw new ConnectException(e);
      }
    }
  }

  @Override
  public void commit() {
    // The footer is written by closing the Parquet writer, through the same FTPS stream that
    // commit shuts.
    close();
    ftpsOutputStream.commit();
  }
}
