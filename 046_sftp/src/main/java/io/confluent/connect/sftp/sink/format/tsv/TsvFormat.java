/*
 * Supplies the tab-separated output format. It holds only the storage and returns a fresh
 * TsvRecordWriterProvider on each call. Schema reading and Hive integration throw
 * UnsupportedOperationException.
 */
package io.confluent.connect.sftp.sink.format.tsv;

import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

public class TsvFormat implements Format<SftpSinkConnectorConfig, String> {
  private final SftpSinkStorage storage;

  public TsvFormat(SftpSinkStorage storage) {
    this.storage = storage;
  }

  @Override
  public RecordWriterProvider<SftpSinkConnectorConfig> getRecordWriterProvider() {
    // Each call returns a new provider that carries no state beyond the shared storage.
    return new TsvRecordWriterProvider(storage);
  }

  public SchemaFileReader<SftpSinkConnectorConfig, String> getSchemaFileReader() {
    throw new UnsupportedOperationException(
        "Reading schemas from sftp is currently not supported"
    );
  }

  public Object getHiveFactory() {
    throw new UnsupportedOperationException(
        "Hive integration is currently not supported in sftp Connector"
    );
  }
}
