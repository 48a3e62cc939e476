/*
 * Parquet format for the FTPS sink. It builds its AvroData once from the connector config that the
 * stream provider holds and shares it with every ParquetRecordWriterProvider it returns. Reading
 * schemas and creating a Hive factory both throw UnsupportedOperationException.
 */
package io.confluent.connect.ftps.sink.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

/**
 * Writes struct records as Parquet files (Snappy), through the Avro schema of the records.
 */
public class ParquetFormat implements Format<FtpsSinkConnectorConfig, String> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private final AvroData avroData;

  public ParquetFormat(FtpsOutputStreamProvider ftpsOutputStreamProvider) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    // The AvroData settings come from the connector config's avroDataConfig.
    this.avroData = new AvroData(ftpsOutputStreamProvider.conf().avroDataConfig());
  }

  @Override
  public RecordWriterProvider<FtpsSinkConnectorConfig> getRecordWriterProvider() {
    // A new provider is created on each call, but every provider gets the same stream provider and
    // AvroData.
    return new ParquetRecordWriterProvider(ftpsOutputStreamProvider, avroData);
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
