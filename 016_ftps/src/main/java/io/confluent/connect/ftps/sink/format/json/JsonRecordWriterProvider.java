/*
 * Hands out a JsonRecordWriter for each file name, sharing the stream provider and converter it
 * was built with. Files are named ".json" plus the extension of the configured compression type.
 */
package io.confluent.connect.ftps.sink.format.json;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.Compressor;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

import java.io.IOException;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;

/**
 * This class is used to provide JsonRecordWriter instances.
 */
public class JsonRecordWriterProvider implements RecordWriterProvider<FtpsSinkConnectorConfig> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private final JsonConverter converter;

  JsonRecordWriterProvider(
      FtpsOutputStreamProvider ftpsOutputStreamProvider,
      JsonConverter converter
  ) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    this.converter = converter;
  }

  @Override
  public String getExtension() {
    // The suffix comes from the Compressor constant whose name equals the "ftps.compression.type"
    // setting, and valueOf throws IllegalArgumentException if no constant matches.
    return ".json" + Compressor
        .valueOf(ftpsOutputStreamProvider.conf()
            .getString("ftps.compression.type")).extension;
  }

  @Override
  public RecordWriter getRecordWriter(
      final FtpsSinkConnectorConfig conf,
      final String filename
  ) {
    try {
      return new JsonRecordWriter(ftpsOutputStreamProvider, converter, filename);
    } catch (IOException e) {
      // An IOException from building the writer is rethrown as an unchecked ConnectException, so
      // the interface method needs no throws clause.
      throw new ConnectException("Writing records failed", e);
    }
  }
}
