/*
 * Parquet format for the S3 sink. Each record writer from its provider writes into an in-memory
 * S3OutputStream and puts the object on commit, converting records with an AvroData whose schema
 * cache size comes from the storage's config. The format can neither read schemas back nor produce
 * a Hive factory.
 */
package io.confluent.connect.s3.format.parquet;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.s3.S3SinkConnectorConfig;
import io.confluent.connect.s3.storage.S3Storage;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.ParquetRecordWriter;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

/**
 * Writes records of a struct value schema as snappy Parquet objects.
 */
public class ParquetFormat implements Format<S3SinkConnectorConfig, String> {
  private final S3Storage storage;
  private final AvroData avroData;

  public ParquetFormat(S3Storage storage) {
    this.storage = storage;
    // One AvroData is shared by every writer this format creates, so its schema cache serves all
    // partitions.
    this.avroData = new AvroData(
        storage.conf().getInt(S3SinkConnectorConfig.SCHEMA_CACHE_SIZE_CONFIG));
  }

  @Override
  public RecordWriterProvider<S3SinkConnectorConfig> getRecordWriterProvider() {
    return new RecordWriterProvider<S3SinkConnectorConfig>() {
      @Override
      public String getExtension() {
        // Added after the partitioned name, which gives keys such as
        // orders+0+0000000000.snappy.parquet.
        return ".snappy.parquet";
      }

      @Override
      public RecordWriter getRecordWriter(S3SinkConnectorConfig conf, String filename) {
        // Each call returns a new writer bound to one filename; the writer decides when open and
        // commit are called.
        return new ParquetRecordWriter<S3Storage.S3OutputStream>(avroData) {
          @Override
          protected S3Storage.S3OutputStream open() {
            // overwrite must be true, because S3Storage.create throws for false.
            return storage.create(filename, conf, true);
          }

          @Override
          protected void commit(S3Storage.S3OutputStream out) {
            // The object becomes visible in the bucket only here, when the buffered bytes are put
            // in one request.
            out.commit();
          }
        };
      }
    };
  }

  @Override
  public SchemaFileReader<S3SinkConnectorConfig, String> getSchemaFileReader() {
    // Also thrown for getHiveFactory: the format only writes.
    throw new UnsupportedOperationException("Reading schemas is not supported");
  }

  @Override
  public Object getHiveFactory() {
    throw new UnsupportedOperationException("Hive integration is not supported");
  }
}
