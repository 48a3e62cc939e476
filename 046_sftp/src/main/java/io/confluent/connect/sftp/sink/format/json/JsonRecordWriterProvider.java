/*
 * Creates JSON record writers that share the format's converter and storage. Output files get a
 * .json suffix followed by the configured compression suffix.
 */
package io.confluent.connect.sftp.sink.format.json;

import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

import java.io.IOException;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;

public class JsonRecordWriterProvider implements RecordWriterProvider<SftpSinkConnectorConfig> {
	private static final String EXTENSION = ".json";
	private final SftpSinkStorage storage;
	private final JsonConverter converter;

	JsonRecordWriterProvider(SftpSinkStorage storage, JsonConverter converter) {
		this.storage = storage;
		this.converter = converter;
	}

	public String getExtension() {
		// The compression type's extension is appended after .json, so a compressed file carries
		// both suffixes.
		return EXTENSION + storage.conf().compressionType().extension;
	}

	@Override
	public RecordWriter getRecordWriter(SftpSinkConnectorConfig conf, String filename) {
		// The conf argument is not used. An IOException from opening the writer is rethrown as a
		// ConnectException, so the task fails with Connect's error type.
		try {
			return new JsonRecordWriter(storage, converter, filename);
		} catch (IOException e) {
			throw new ConnectException("Writing records failed", e);
		}
	}
}
