/*
 * Exposes a TSV output format for the FTPS sink by reusing the CSV record writer provider with a
 * .tsv extension. Reading schemas back and Hive integration are refused with
 * UnsupportedOperationException, so only writing is available.
 */
package io.confluent.connect.ftps.sink.format.tsv;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.format.csv.CsvRecordWriterProvider;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

public class TsvFormat implements Format<FtpsSinkConnectorConfig, String> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;

  public TsvFormat(FtpsOutputStreamProvider ftpsOutputStreamProvider) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
  }

  @Override
  public RecordWriterProvider<FtpsSinkConnectorConfig> getRecordWriterProvider() {
    // A new provider is built on each call, and all of them share the one FTPS stream provider
    // given to the constructor.
    return new CsvRecordWriterProvider(ftpsOutputStreamProvider, ".tsv");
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
