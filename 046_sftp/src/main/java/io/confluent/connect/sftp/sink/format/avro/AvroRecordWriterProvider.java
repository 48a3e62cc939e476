/*
 * Creates Avro record writers for the SFTP sink and reports the .avro extension. Each writer gets
 * the shared storage and AvroData converter, plus the config and file name passed to that call.
 */
package io.confluent.connect.sftp.sink.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

public class AvroRecordWriterProvider implements RecordWriterProvider<SftpSinkConnectorConfig> {

	private static final String EXTENSION = ".avro";
	private final SftpSinkStorage storage;
	private final AvroData avroData;


	AvroRecordWriterProvider(SftpSinkStorage storage, AvroData avroData) {
		this.storage = storage;
		this.avroData = avroData;
	}

	@Override
	public String getExtension() {
		return EXTENSION;
	}

	@Override
	public RecordWriter getRecordWriter(SftpSinkConnectorConfig conf, String filename) {
		// A new writer is made on each call, and it opens no remote file until its first record is
		// written.
		return new AvroRecordWriter(storage, avroData, conf, filename);
	}
}
