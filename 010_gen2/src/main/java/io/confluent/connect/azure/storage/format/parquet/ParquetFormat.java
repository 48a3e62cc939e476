/*
 * Writes Parquet files through the shared ParquetRecordWriter, which is given this format's
 * AvroData and two hooks. open creates the storage file, and commit commits the stream the writer
 * has written to. The file extension is fixed whatever the compression setting is.
 */
package io.confluent.connect.azure.storage.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.azure.storage.AzureStorage;
import io.confluent.connect.azure.storage.AzureStorageOutputStream;
import io.confluent.connect.azure.storage.AzureStorageSinkConnectorConfig;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.ParquetRecordWriter;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

import java.io.IOException;

/**
 * Writes records of a struct value schema as snappy Parquet files.
 */
public class ParquetFormat implements Format<AzureStorageSinkConnectorConfig, String> {
  private final AzureStorage<?, ?> storage;
  private final AvroData avroData;

  public ParquetFormat(AzureStorage<?, ?> storage) {
    this.storage = storage;
    // The cache size comes from schema.cache.size of the storage's config, and this converter is
    // shared by every writer of this format.
    this.avroData = new AvroData(
        storage.conf().getInt(AzureStorageSinkConnectorConfig.SCHEMA_CACHE_SIZE_CONFIG));
  }

  @Override
  public RecordWriterProvider<AzureStorageSinkConnectorConfig> getRecordWriterProvider() {
    return new RecordWriterProvider<AzureStorageSinkConnectorConfig>() {
      @Override
      public String getExtension() {
        // Fixed, so az.compression.type does not change Parquet file names.
        return ".snappy.parquet";
      }

      @Override
      public RecordWriter getRecordWriter(AzureStorageSinkConnectorConfig conf, String filename) {
        // A new anonymous writer is made per file; filename is captured, so open creates exactly
        // that file.
        return new ParquetRecordWriter<AzureStorageOutputStream>(avroData) {
          @Override
          protected AzureStorageOutputStream open() {
            return storage.create(filename, true);
          }

          @Override
          protected void commit(AzureStorageOutputStream out) throws IOException {
            out.commit();
          }
        };
      }
    };
  }

  @Override
  public SchemaFileReader<AzureStorageSinkConnectorConfig, String> getSchemaFileReader() {
    throw new UnsupportedOperationException("Reading schemas is not supported");
  }

  @Override
  public Object getHiveFactory() {
    throw new UnsupportedOperationException("Hive integration is not supported");
  }
}
