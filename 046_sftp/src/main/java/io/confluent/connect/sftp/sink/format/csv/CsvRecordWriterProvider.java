/*
 * Creates CSV record writers for the SFTP sink, and files take the .csv extension. Each writer
 * gets the shared storage, the requested file name, a comma separator and the config's choice of
 * whether to extract column names.
 */
package io.confluent.connect.sftp.sink.format.csv;

import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;

public class CsvRecordWriterProvider implements RecordWriterProvider<SftpSinkConnectorConfig> {

    private static final String EXTENSION = ".csv";
    private final SftpSinkStorage storage;

    public CsvRecordWriterProvider(SftpSinkStorage storage) {
        this.storage = storage;
    }

    @Override
    public String getExtension() {
        return EXTENSION;
    }

    @Override
    public RecordWriter getRecordWriter(SftpSinkConnectorConfig conf, String filename) {
        // Each call creates a new remote file, because the writer opens its file in its
        // constructor.
        return new CsvRecordWriter(
                this.storage,
				',',
                filename,
				conf.shouldExtractColumnNamesForCsv()
        );
    }
}
