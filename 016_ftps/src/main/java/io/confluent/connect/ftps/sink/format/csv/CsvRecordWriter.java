/*
 * Writes sink record values as delimited text lines into an FTPS output stream opened for one file
 * name at construction. A Struct value becomes one column per schema field, and any other value is
 * turned into text and split on commas. commit() flushes the CSV writer and commits the stream,
 * and close() closes the CSV writer and then the stream.
 */
package io.confluent.connect.ftps.sink.format.csv;

import com.opencsv.CSVWriter;

import io.confluent.connect.ftps.sink.storage.FtpsOutputStream;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvRecordWriter implements RecordWriter {

  private static final Logger log = LoggerFactory.getLogger(CsvRecordWriter.class);

  private final CSVWriter writer;
  private final FtpsOutputStream ftpsOutputStream;

  CsvRecordWriter(
      FtpsOutputStreamProvider ftpsOutputStreamProvider,
      String filename,
      char separator
  ) {
    // The stream has to exist before the CSV writer is built around it, and text reaches it as
    // UTF-8 through the OutputStreamWriter.
    this.ftpsOutputStream = ftpsOutputStreamProvider.createOutputStream(filename);
    // '\0' quote and escape characters: values are written without quoting or escaping
    this.writer = new CSVWriter(
        new OutputStreamWriter(ftpsOutputStream, StandardCharsets.UTF_8),
        separator, '\0', '\0', "\n"
    );
  }

  @Override
  public void write(SinkRecord record) {
    Object value = record.value();
    // A Struct gives one column per schema field, in schema order. A null field value is written
    // as an empty column.
    if (value instanceof Struct) {
      Struct valueStruct = (Struct) value;
      Schema schema = valueStruct.schema();
      ArrayList<String> values = new ArrayList<>();
      for (Field field : schema.fields()) {
        values.add(Objects.toString(valueStruct.get(field), ""));
      }
      String []stringValues = new String[values.size()];
      stringValues = values.toArray(stringValues);
      writer.writeNext(stringValues);
    } else {
      // Non-Struct values are split on commas whatever the separator is, so "a,b" becomes the
      // columns a and b, joined by a tab when the extension is not ".csv". A null value throws
      // NullPointerException at toString().
      writer.writeNext(record.value().toString().split(","));
    }
  }

  @Override
  public void commit() {
    try {
      // Flushing moves the buffered text through the OutputStreamWriter into the FTPS stream, so
      // the commit covers every written line.
      writer.flush();
      ftpsOutputStream.commit();
    } catch (IOException e) {
      log.error("Record commit failed", e);
      throw new ConnectException("Record commit failed", e);
    }
  }

  @Override
  public void close() {
    try {
      // If closing the CSV writer throws, the stream close below is skipped.
      writer.close();
      ftpsOutputStream.close();
    } catch (IOException e) {
      log.error("Error when trying to close the CSV writer", e);
      throw new ConnectException("Error when trying to close the CSV writer", e);
    }
    log.info("CSV record writer closed");
  }
}
