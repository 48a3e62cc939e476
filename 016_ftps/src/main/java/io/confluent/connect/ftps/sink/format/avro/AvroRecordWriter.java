/*
 * Writes Kafka Connect sink records into one Avro container file on an FTPS output stream, which
 * is obtained for the given filename at construction. The first write fixes the schema from that
 * record's value schema, sets the codec from config and writes the container header. Each later
 * write converts its value with that same schema and appends it. commit() flushes the Avro writer
 * and then commits the FTPS stream, and close() closes both in that order.
 */
package io.confluent.connect.ftps.sink.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStream;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.io.IOException;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to write avro records.
 */
public class AvroRecordWriter implements RecordWriter {

  private static final Logger log = LoggerFactory.getLogger(AvroRecordWriter.class);

  /**
   * Built unopened; it can only append after create() runs during the first write.
   */
  private final DataFileWriter<Object> writer;
  private final AvroData avroData;
  private final FtpsSinkConnectorConfig config;
  private final String filename;
  private final FtpsOutputStream ftpsOutputStream;

  // schema field is lazily initialized when writer is opened for the first time
  private Schema schema;

  public AvroRecordWriter(
      FtpsOutputStreamProvider ftpsOutputStreamProvider,
      AvroData avroData,
      FtpsSinkConnectorConfig config,
      String filename
  ) {
    this.avroData = avroData;
    this.config = config;
    this.filename = filename;
    this.writer = new DataFileWriter<>(
        new GenericDatumWriter<>()
    );
    // The stream is requested when the writer is built, before any record arrives, so every writer
    // owns a stream even if it never writes.
    this.ftpsOutputStream = ftpsOutputStreamProvider.createOutputStream(filename);
  }

  @Override
  public void write(SinkRecord sinkRecord) {
    // Only the first record's value schema is kept, and every later record is converted with it
    // rather than with its own schema.
    if (schema == null) {
      schema = sinkRecord.valueSchema();
      try {
        log.info("Opening record writer for: {}", filename);
        org.apache.avro.Schema avroSchema = avroData.fromConnectSchema(schema);
        // setCodec has to come before create(), because create() opens the writer and writes the
        // file header.
        writer.setCodec(CodecFactory.fromString(config.getAvroCodec()));
        writer.create(avroSchema, ftpsOutputStream);
      } catch (IOException e) {
        log.error("Error when creating the avro writer", e);
        throw new ConnectException("Error when creating the avro writer", e);
      }
    }
    // Turns the Connect value into its Avro form using the stored schema, not the record's own
    // value schema.
    Object value = avroData.fromConnectData(schema, sinkRecord.value());

    try {
      // AvroData wraps primitive types so their schema can be included. We need to unwrap NonRecordContainers to just
      // their value to properly handle these types
      if (value instanceof NonRecordContainer) {
        value = ((NonRecordContainer) value).getValue();
      }
      writer.append(value);
    } catch (IOException e) {
      log.error("Writing records failed", e);
      throw new ConnectException("Writing records failed", e);
    }
  }

  @Override
  public void close() {
    // Data reaches the stream only through commit(). Closing releases the writer and the stream.
    try {
      // Both closes share one try, so if closing the Avro writer throws, the FTPS stream is not
      // closed here.
      writer.close();
      ftpsOutputStream.close();
    } catch (IOException e) {
      log.error("Closing the record writer failed", e);
      throw new ConnectException("Closing the record writer failed", e);
    }
    log.info("Ftps record writer closed");
  }

  @Override
  public void commit() {
    try {
      // Flushing pushes the buffered Avro blocks into the FTPS stream first, so the commit covers
      // every appended record.
      writer.flush();
      ftpsOutputStream.commit();
    } catch (IOException e) {
      log.error("Record commit failed", e);
      throw new ConnectException("Record commit failed", e);
    }
  }
}
