package io.confluent.connect.ftps.sink.format.csv;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

/**
 * CsvRecordWriterProvider is implementation of the interface RecordWriterProvider.
 * It creates CSV record writers, separating values with a comma for the ".csv"
 * extension and with a tab otherwise.
 *
 */
public class CsvRecordWriterProvider implements RecordWriterProvider<FtpsSinkConnectorConfig> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private final String extension;

  public CsvRecordWriterProvider(
      FtpsOutputStreamProvider ftpsOutputStreamProvider,
      String extension
  ) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    this.extension = extension;
  }

  @Override
  public String getExtension() {
    // This returns the extension exactly as the provider was given it.
    return extension;
  }

  @Override
  public RecordWriter getRecordWriter(
      FtpsSinkConnectorConfig ftpsSinkConnectorConfig,
      String filename
  ) {
    // The match is exact and case-sensitive. ".CSV" or ".csv.gz" would produce tab-separated
    // files.
    if (extension.equals(".csv")) {
      return new CsvRecordWriter(ftpsOutputStreamProvider, filename, ',');
    } else {
      return new CsvRecordWriter(ftpsOutputStreamProvider, filename, '\t');
    }
  }
}
