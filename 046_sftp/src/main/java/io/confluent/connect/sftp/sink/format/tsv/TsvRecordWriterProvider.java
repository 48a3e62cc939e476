/*
 * Produces tab-separated files by reusing the CSV record writer with a tab delimiter. Files are
 * named with a .tsv suffix and no compression extension.
 */
package io.confluent.connect.sftp.sink.format.tsv;

import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.format.csv.CsvRecordWriter;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

public class TsvRecordWriterProvider implements RecordWriterProvider<SftpSinkConnectorConfig> {

  private static final String EXTENSION = ".tsv";
  private final SftpSinkStorage storage;

  public TsvRecordWriterProvider(final SftpSinkStorage storage) {
    this.storage = storage;
  }

  @Override
  public String getExtension() {
    return EXTENSION;
  }

  @Override
  public RecordWriter getRecordWriter(
      final SftpSinkConnectorConfig sftpSinkConnectorConfig,
      final String filename
  ) {
    // Whether to write column names is read from the config passed on each call, not from the
    // storage's config.
    return new CsvRecordWriter(
        this.storage,
        '\t',
        filename,
        sftpSinkConnectorConfig.shouldExtractColumnNamesForCsv()
    );
  }
}
