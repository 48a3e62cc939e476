/*
 * Creates Parquet record writers that stream to sftp. Each call opens a new remote file, wraps it
 * in a Parquet OutputFile, and gives the writer both that OutputFile and the raw stream. Files get
 * a plain .parquet suffix with no compression extension.
 */
package io.confluent.connect.sftp.sink.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpOutputStream;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

import org.apache.parquet.io.OutputFile;

public class ParquetRecordWriterProvider implements RecordWriterProvider<SftpSinkConnectorConfig> {
	private static final String EXTENSION = ".parquet";
	private final AvroData avroData;
	private SftpSinkStorage sftpSinkStorage;

	ParquetRecordWriterProvider(SftpSinkStorage storage, AvroData avroData) {
		this.sftpSinkStorage = storage;
		this.avroData = avroData;
	}

	public String getExtension() {
		return EXTENSION;
	}

    @Override
    public RecordWriter getRecordWriter(SftpSinkConnectorConfig conf, String filename) {

        // Overwrite must be true because SftpSinkStorage rejects false. The remote file and its
        // directories are created here, before any record is written.
        SftpOutputStream sftpOut = this.sftpSinkStorage.create(filename, true) ;

        // Parquet writes through an OutputFile backed by the sftp stream
        final OutputFile outputFile = new ParquetOutputFile(sftpOut).getOutputFile();

       return new ParquetRecordWriter(filename, outputFile, avroData, sftpOut);
    }
}
