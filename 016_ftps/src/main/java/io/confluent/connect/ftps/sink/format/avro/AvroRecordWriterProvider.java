/*
 * Creates an AvroRecordWriter for each file name, passing on the stream provider and AvroData
 * given at construction plus the config from the caller. Output files get the ".avro" extension.
 */
package io.confluent.connect.ftps.sink.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

/**
 * This class is used to provide AvroRecordWriter instances.
 */
public class AvroRecordWriterProvider implements RecordWriterProvider<FtpsSinkConnectorConfig> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private final AvroData avroData;

  public AvroRecordWriterProvider(
      FtpsOutputStreamProvider ftpsOutputStreamProvider,
      AvroData avroData
  ) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    this.avroData = avroData;
  }

  @Override
  public String getExtension() {
    return ".avro";
  }

  @Override
  public RecordWriter getRecordWriter(final FtpsSinkConnectorConfig config, final String filename) {
    // Each call builds a fresh writer, which asks the stream provider for a new output stream for
    // that file name.
    return new AvroRecordWriter(
        ftpsOutputStreamProvider, avroData, config, filename
    );
  }
}
