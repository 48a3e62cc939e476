/*
 * Writes each record's value as one JSON line into a file created on SFTP storage, through the
 * compression stream of that file. Struct values go through the Connect JsonConverter, and all
 * other values through Jackson. commit flushes and then commits the file; close only closes the
 * SFTP stream.
 */
package io.confluent.connect.sftp.sink.format.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.sftp.sink.storage.SftpOutputStream;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes one JSON value a line into a file on the SFTP server, through the file's compression.
 */
class JsonRecordWriter implements RecordWriter {
  private static final byte[] LINE_SEPARATOR = "\n".getBytes(StandardCharsets.UTF_8);
  private final JsonConverter converter;
  private final SftpOutputStream sftpOut;
  private final OutputStream out;
  private final JsonGenerator writer;

  JsonRecordWriter(SftpSinkStorage storage, JsonConverter converter, String filename) throws IOException {
    this.converter = converter;
    this.sftpOut = storage.create(filename, true);
    this.out = sftpOut.wrapForCompression();
    // A null root separator stops Jackson writing its own separator between root values, so only
    // LINE_SEPARATOR divides the records.
    this.writer = new ObjectMapper().getFactory().createGenerator(out).setRootValueSeparator(null);
  }

  @Override
  public void write(SinkRecord record) {
    try {
      if (record.value() instanceof Struct) {
        // Flushes the generator before the converter's bytes go straight to out, so any buffered
        // generator output stays ahead of them.
        writer.flush();
        out.write(converter.fromConnectData(record.topic(), record.valueSchema(), record.value()));
      } else {
        // Maps, strings and other non-Struct values are serialized by Jackson, and a null value is
        // written as null.
        writer.writeObject(record.value());
        writer.flush();
      }
      // A newline follows every value, Struct or not, so two records give two lines.
      out.write(LINE_SEPARATOR);
    } catch (IOException e) {
      throw new ConnectException("Writing records failed", e);
    }
  }

  @Override
  public void commit() {
    try {
      // Flushing first moves any bytes the generator still holds into out before the file is
      // committed.
      writer.flush();
      sftpOut.commit();
    } catch (IOException e) {
      throw new ConnectException("Record commit failed", e);
    }
  }

  @Override
  public void close() {
    try {
      sftpOut.close();
    } catch (IOException e) {
      throw new ConnectException("Failed while closing writer", e);
    }
  }
}
