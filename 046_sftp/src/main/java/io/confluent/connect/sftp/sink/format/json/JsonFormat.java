/*
 * Supplies the JSON output format for the sftp sink. It builds one schemaless JsonConverter when
 * constructed and passes it, with the storage, to every record writer provider it creates, so all
 * writers share that converter. Schema reading and Hive integration throw
 * UnsupportedOperationException.
 */
package io.confluent.connect.sftp.sink.format.json;

import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.json.JsonConverter;

public class JsonFormat implements Format<SftpSinkConnectorConfig, String> {
	private final SftpSinkStorage storage;
	private final JsonConverter converter;

	public JsonFormat(SftpSinkStorage storage) {
		this.storage = storage;
		this.converter = new JsonConverter();
		Map<String, Object> converterConfig = new HashMap<>();
		// With schemas disabled, each value is serialized as plain JSON, without the
		// schema-and-payload envelope the converter otherwise adds.
		converterConfig.put("schemas.enable", "false");
		converterConfig.put("schemas.cache.size", String.valueOf(storage.conf().get("schemas.cache.config")));
		// The false flag configures the converter for record values, not keys.
		converter.configure(converterConfig, false);
	}
	
	public RecordWriterProvider<SftpSinkConnectorConfig> getRecordWriterProvider() {
		return new JsonRecordWriterProvider(storage, converter);
	}

	public SchemaFileReader<SftpSinkConnectorConfig, String> getSchemaFileReader() {
		throw new UnsupportedOperationException("Reading schemas from sftp is currently not supported");
	}

	public Object getHiveFactory() {
		throw new UnsupportedOperationException("Hive integration is currently not supported in sftp Connector");
	}
}
