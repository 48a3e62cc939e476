/*
 * Supplies the Avro output format for the SFTP sink. It builds one AvroData converter from the
 * storage's configuration and hands that converter, with the storage, to each record writer
 * provider it returns. Reading schemas and Hive integration are refused with
 * UnsupportedOperationException.
 */
package io.confluent.connect.sftp.sink.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.sftp.sink.SftpSinkConnectorConfig;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

public class AvroFormat implements Format<SftpSinkConnectorConfig, String> {

    private final SftpSinkStorage storage;
    private final AvroData avroData;

    public AvroFormat(SftpSinkStorage storage) {
        this.storage = storage;
        // The converter is built once here, so every provider and writer made from this format
        // shares it and its settings.
        avroData = new AvroData(this.storage.conf().avroDataConfig());
    }


    @Override
    public RecordWriterProvider<SftpSinkConnectorConfig> getRecordWriterProvider() {
        return new AvroRecordWriterProvider(storage, avroData);
    }

    @Override
    public SchemaFileReader<SftpSinkConnectorConfig, String> getSchemaFileReader() {
        throw new UnsupportedOperationException("Reading schemas from Sftp is currently not supported");
    }

    @Override
    public Object getHiveFactory() {
        throw new UnsupportedOperationException(
                "Hive integration is currently not supported in sftp Connector"
        );
    }
}
