package io.confluent.connect.sftp.sink.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpOutputStream;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.io.IOException;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Control how the Avro records will be written to sftp
 */
public class AvroRecordWriter implements RecordWriter {
	/**
	 * The first record fixes the schema and opens the remote file. Later records are converted
	 * with that schema, even when their own value schema differs.
	 */
	private static final Logger log = LoggerFactory.getLogger(AvroRecordWriter.class);

	final DataFileWriter<Object> writer = new DataFileWriter<>(new GenericDatumWriter<>());
	private Schema schema = null;
	private SftpOutputStream sftpOut;
	private final SftpSinkStorage storage;
	private final AvroData avroData;
	private final String filename;
	private final SftpSinkConnectorConfig conf;

	AvroRecordWriter(SftpSinkStorage storage, AvroData avroData, SftpSinkConnectorConfig conf, String filename) {
		this.storage = storage;
		this.avroData = avroData;
		this.filename = filename;
		this.conf = conf;
	}

	@Override
	public void write(SinkRecord record) {
		if (schema == null) {
			schema = record.valueSchema();
			try {
				log.debug("Opening record writer for: {}", filename);
				sftpOut = storage.create(filename, true);
				org.apache.avro.Schema avroSchema = avroData.fromConnectSchema(schema);
				// The codec has to be set before create(), because DataFileWriter rejects codec
				// changes once the file header is written.
				writer.setCodec(CodecFactory.fromString(conf.getAvroCodec()));
				writer.create(avroSchema, sftpOut);
			} catch (IOException e) {
				throw new ConnectException("Writing records failed", e);
			}
		}

		// write actual file contents
		Object value = avroData.fromConnectData(schema, record.value());
		try {
			// AvroData wraps primitive values in map.$field and array list item.$field structures.
			// Recent version of Avrodata has a NonRecordContainer to hold such values.
			// Unwrap it during write:
			if (value instanceof NonRecordContainer) {
				value = ((NonRecordContainer) value).getValue();
			}
			writer.append(value);
			
		} catch (IOException e) {
			throw new ConnectException("Writing records failed", e);
		}
	}

	@Override
	public void commit() {
		// close the file and commit to the sftp server
		try {
			// Avro buffers blocks, so it flushes into the sftp stream before the commit. Otherwise
			// the committed file would lack the last records.
			writer.flush();
			sftpOut.commit();
			writer.close();
		} catch (IOException e) {
			// Commit failures are retriable, unlike write failures.
			throw new RetriableException("Record commit failed", e);
		}
	}

	@Override
	public void close() {
		// just close the file, the file may or may not have been committed
		try {
			if (writer != null) {
				writer.close();
				log.info("Sftp record writer closed");
			}
		} catch (IOException e) {
			throw new ConnectException("Failed while closing writer", e);
		}
	}
}
