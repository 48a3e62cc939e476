/*
 * Supplies the Parquet output format. It builds one AvroData converter and passes it, with the
 * storage, to each record writer provider, so schema conversions are cached across every writer it
 * produces. Reading schemas and Hive integration throw UnsupportedOperationException.
 */
package io.confluent.connect.sftp.sink.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

import org.apache.hadoop.fs.Path;

public class ParquetFormat implements Format<SftpSinkConnectorConfig, Path> {
	private final AvroData avroData;
    SftpSinkStorage storage;

	public ParquetFormat(SftpSinkStorage storage) {
        this.storage = storage;
		// The schemas.cache.config value sets how many schema conversions this AvroData instance
		// keeps cached.
		this.avroData = new AvroData(storage.conf().getInt("schemas.cache.config"));
	}

	public RecordWriterProvider<SftpSinkConnectorConfig> getRecordWriterProvider() {
		return new ParquetRecordWriterProvider(this.storage, this.avroData);
	}

	public SchemaFileReader<SftpSinkConnectorConfig, Path> getSchemaFileReader() {
		throw new UnsupportedOperationException("Reading schemas from sftp is not currently supported");
	}

	public Object getHiveFactory() {
		throw new UnsupportedOperationException("Hive integration is not currently supported in sftp sink Connector");
	}
}
