/*
 * Writes each file as one Avro container. The record writer opens the storage file on its first
 * record, takes that record's value schema as the file schema, then converts every value with
 * AvroData and appends it. commit flushes the container into the storage stream, commits the
 * stream and closes the writer. One AvroData converter and its schema cache are shared by all
 * writers of a format instance.
 */
package io.confluent.connect.azure.storage.format.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.connect.azure.storage.AzureStorage;
import io.confluent.connect.azure.storage.AzureStorageOutputStream;
import io.confluent.connect.azure.storage.AzureStorageSinkConnectorConfig;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.io.IOException;

import org.apache.avro.file.CodecFactory;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes records as Avro container files with the codec of {@code avro.codec}; the first record's
 * value schema is the file's schema.
 */
public class AvroFormat implements Format<AzureStorageSinkConnectorConfig, String> {
  private final AzureStorage<?, ?> storage;
  private final AvroData avroData;

  public AvroFormat(AzureStorage<?, ?> storage) {
    this.storage = storage;
    // The cache size comes from the storage's config, cast to the Azure sink config, so
    // storage.conf() must return one.
    this.avroData = new AvroData(((AzureStorageSinkConnectorConfig) storage.conf())
        .getInt(AzureStorageSinkConnectorConfig.SCHEMA_CACHE_SIZE_CONFIG));
  }

  @Override
  public RecordWriterProvider<AzureStorageSinkConnectorConfig> getRecordWriterProvider() {
    return new RecordWriterProvider<AzureStorageSinkConnectorConfig>() {
      @Override
      public String getExtension() {
        return ".avro";
      }

      @Override
      public RecordWriter getRecordWriter(AzureStorageSinkConnectorConfig conf, String filename) {
        return new AvroRecordWriter(conf, filename);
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

  private class AvroRecordWriter implements RecordWriter {
    /**
     * One container writer per file; it is created with the record writer but not opened until the
     * first write.
     */
    private final DataFileWriter<Object> writer = new DataFileWriter<>(new GenericDatumWriter<>());
    private final AzureStorageSinkConnectorConfig conf;
    private final String filename;
    private AzureStorageOutputStream out;
    private Schema schema;

    AvroRecordWriter(AzureStorageSinkConnectorConfig conf, String filename) {
      this.conf = conf;
      this.filename = filename;
    }

    @Override
    public void write(SinkRecord record) {
      try {
        if (schema == null) {
          schema = record.valueSchema();
          // Opening happens inside the first write, so a writer that never receives a record never
          // calls create.
          out = storage.create(filename, true);
          // The codec must be set before create opens the container; its name comes from the
          // avro.codec setting.
          writer.setCodec(CodecFactory.fromString(conf.getAvroCodec()));
          writer.create(avroData.fromConnectSchema(schema), out);
        }
        // Every record is converted with the first record's schema, not with its own valueSchema.
        Object value = avroData.fromConnectData(schema, record.value());
        // Values of non-struct schemas come back wrapped in NonRecordContainer, so the raw value
        // is appended to keep the container holding plain values.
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
      try {
        // flush pushes the buffered Avro block into out before out.commit, so the committed file
        // holds the last records; close then ends the container.
        writer.flush();
        out.commit();
        writer.close();
      } catch (IOException e) {
        throw new ConnectException("Record commit failed", e);
      }
    }

    @Override
    public void close() {
      try {
        writer.close();
      } catch (IOException e) {
        throw new ConnectException("Failed while closing writer", e);
      }
    }
  }
}
