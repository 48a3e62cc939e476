/*
 * Supplies the Avro output path for the FTPS sink. It builds one AvroData converter from the
 * stream provider's Avro data config and passes that converter, with the provider, to each
 * AvroRecordWriterProvider it creates. Schema reading and Hive integration throw
 * UnsupportedOperationException, so callers may only ask it for record writer providers.
 */
package io.confluent.connect.ftps.sink.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

/**
 * This class is used to provide implementation of Format interface to be used with AVRO
 * records.
 */
public class AvroFormat implements Format<FtpsSinkConnectorConfig, String> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private final AvroData avroData;

  public AvroFormat(FtpsOutputStreamProvider ftpsOutputStreamProvider) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    this.avroData = new AvroData(ftpsOutputStreamProvider.conf().avroDataConfig());
  }

  @Override
  public RecordWriterProvider<FtpsSinkConnectorConfig> getRecordWriterProvider() {
    // Each call returns a new provider, but every provider shares the single AvroData instance
    // built in the constructor.
    return new AvroRecordWriterProvider(ftpsOutputStreamProvider, avroData);
  }

  @Override
  public SchemaFileReader<FtpsSinkConnectorConfig, String> getSchemaFileReader() {
    throw new UnsupportedOperationException("Reading schemas is currently not supported");
  }

  @Override
  public Object getHiveFactory() {
    throw new UnsupportedOperationException(
        "Hive integration is currently not supported in Ftps Connector"
    );
  }
}
