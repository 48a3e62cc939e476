/*
 * Streams sink record values as line-delimited JSON into an FTPS output stream for one file name,
 * which may be wrapped for compression. Struct values go through the shared JsonConverter and are
 * written as raw bytes, while other values are serialized by a Jackson generator over the same
 * wrapped stream. Each value is followed by the platform line separator. commit() flushes the
 * generator and commits the FTPS stream, and close() closes the generator and then the stream.
 */
package io.confluent.connect.ftps.sink.format.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.ftps.sink.storage.FtpsOutputStream;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JsonRecordWriter is implementation of the interface RecordWriter.
 * It provides ability to write json records in a streamed format to
 * the ftps.
 *
 */
public class JsonRecordWriter implements RecordWriter {

  private static final Logger log = LoggerFactory.getLogger(JsonRecordWriter.class);
  private static final String LINE_SEPARATOR = System.lineSeparator();
  private static final byte[] LINE_SEPARATOR_BYTES
      = LINE_SEPARATOR.getBytes(StandardCharsets.UTF_8);

  private final JsonConverter converter;
  private final JsonGenerator writer;
  private final FtpsOutputStream ftpsOutputStream;
  private final OutputStream wrappedOutputStream;

  JsonRecordWriter(
      FtpsOutputStreamProvider ftpsOutputStreamProvider,
      JsonConverter converter,
      String filename
  ) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    this.converter = converter;
    this.ftpsOutputStream = ftpsOutputStreamProvider.createOutputStream(filename);
    // All output goes through this wrapped stream, so whatever wrapForCompression sets up covers
    // both write paths.
    this.wrappedOutputStream = ftpsOutputStream.wrapForCompression();
    // A null root value separator stops Jackson from inserting its own separator between top-level
    // values, leaving the explicit line separator to do that job.
    this.writer = mapper.getFactory().createGenerator(wrappedOutputStream)
        .setRootValueSeparator(null);
  }

  @Override
  public void write(SinkRecord record) {
    try {
      Object value = record.value();
      if (value instanceof Struct) {
        byte[] rawJson = converter.fromConnectData(
            record.topic(), record.valueSchema(), value
        );
        wrappedOutputStream.write(rawJson);
        wrappedOutputStream.write(LINE_SEPARATOR_BYTES);
      } else {
        writer.writeObject(value);
        writer.writeRaw(LINE_SEPARATOR);
      }
    } catch (IOException e) {
      throw new ConnectException("Writing records failed", e);
    }
  }

  @Override
  public void commit() {
    try {
      // Flushing the generator pushes its buffered text into the wrapped stream before the FTPS
      // commit.
      writer.flush();
      ftpsOutputStream.commit();
    } catch (IOException e) {
      throw new ConnectException("Record commit failed", e);
    }
  }

  @Override
  public void close() {
    if (writer != null) {
      try {
        writer.close();
        ftpsOutputStream.close();
        log.info("Ftps record writer closed");
      } catch (IOException e) {
        throw new ConnectException("Failed while closing writer", e);
      }
    }
  }
}
