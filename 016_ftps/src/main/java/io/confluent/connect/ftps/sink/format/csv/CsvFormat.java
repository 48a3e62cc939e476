/*
 * Supplies the CSV output path for the FTPS sink by handing out CsvRecordWriterProvider instances
 * built on the stored stream provider. Schema reading and Hive integration are not offered and
 * throw UnsupportedOperationException.
 */
package io.confluent.connect.ftps.sink.format.csv;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

public class CsvFormat implements Format<FtpsSinkConnectorConfig, String> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;

  public CsvFormat(FtpsOutputStreamProvider ftpsOutputStreamProvider) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
  }

  @Override
  public RecordWriterProvider<FtpsSinkConnectorConfig> getRecordWriterProvider() {
    // Passing ".csv" here is what makes the provider choose a comma separator, since any other
    // extension gives tab-separated output.
    return new CsvRecordWriterProvider(ftpsOutputStreamProvider, ".csv");
  }

  @Override
  public SchemaFileReader<FtpsSinkConnectorConfig, String> getSchemaFileReader() {
    throw new UnsupportedOperationException(
        "Reading schemas is currently not supported");
  }

  @Override
  public Object getHiveFactory() {
    throw new UnsupportedOperationException(
        "Hive integration is currently not supported in Ftps Connector"
    );
  }
}
