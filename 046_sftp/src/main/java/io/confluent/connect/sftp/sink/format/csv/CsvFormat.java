/*
 * Supplies the CSV output format for the SFTP sink by handing its storage to a fresh
 * CsvRecordWriterProvider on each request. Reading schemas and Hive integration are not available
 * and throw UnsupportedOperationException.
 */
package io.confluent.connect.sftp.sink.format.csv;

import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

public class CsvFormat implements Format<SftpSinkConnectorConfig, String> {

	private final SftpSinkStorage storage;

	public CsvFormat(SftpSinkStorage storage) {
		this.storage = storage;
	}

	@Override
	public RecordWriterProvider<SftpSinkConnectorConfig> getRecordWriterProvider() {
		// Providers made here all share this one storage.
		return new CsvRecordWriterProvider(this.storage);
	}

	@Override
	public SchemaFileReader<SftpSinkConnectorConfig, String> getSchemaFileReader() {
		throw new UnsupportedOperationException("Reading schemas from sftp is currently not supported");
	}

	@Override
	public Object getHiveFactory() {
		throw new UnsupportedOperationException(
			"Hive integration is currently not supported in sftp Connector"
		);
	}
}
