/*
 * Writes each record value as one line of schemaless JSON. A record writer opens its storage file
 * as soon as it is created and writes through the stream that the storage output wraps for
 * compression. On commit it hands the file to the storage output. The file extension follows the
 * configured compression.
 */
package io.confluent.connect.azure.storage.format.json;

import io.confluent.connect.azure.storage.AzureStorage;
import io.confluent.connect.azure.storage.AzureStorageOutputStream;
import io.confluent.connect.azure.storage.AzureStorageSinkConnectorConfig;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriter;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Writes one JSON value a line (without schema), through the compression of the config.
 */
public class JsonFormat implements Format<AzureStorageSinkConnectorConfig, String> {
  /**
   * Written after every value, so each value ends its own line: two records give two lines, as the
   * test reads them back.
   */
  private static final byte[] LINE_SEPARATOR = {'\n'};
  private final AzureStorage<?, ?> storage;
  private final JsonConverter converter = new JsonConverter();

  public JsonFormat(AzureStorage<?, ?> storage) {
    this.storage = storage;
    Map<String, Object> converterConfig = new HashMap<>();
    // With schemas.enable set to false, only the value is written, without the schema envelope
    // JsonConverter adds otherwise.
    converterConfig.put("schemas.enable", "false");
    // Read through the config's get, so a value merged in by addToGlobal wins; String.valueOf
    // turns the number into string form.
    converterConfig.put("schemas.cache.size", String.valueOf(((AzureStorageSinkConnectorConfig)
        storage.conf()).get(AzureStorageSinkConnectorConfig.SCHEMA_CACHE_SIZE_CONFIG)));
    // The false argument configures it as a value converter, not a key converter.
    converter.configure(converterConfig, false);
  }

  @Override
  public RecordWriterProvider<AzureStorageSinkConnectorConfig> getRecordWriterProvider() {
    return new RecordWriterProvider<AzureStorageSinkConnectorConfig>() {
      @Override
      public String getExtension() {
        // Read from the storage's config on each call: ".json" with NONE, ".json.gz" with GZIP.
        return ".json"
            + ((AzureStorageSinkConnectorConfig) storage.conf()).compressionType().extension;
      }

      @Override
      public RecordWriter getRecordWriter(AzureStorageSinkConnectorConfig conf, String filename) {
        // The file is opened here, before any record arrives, unlike the Avro writer, which opens
        // on its first record.
        return new JsonRecordWriter(storage.create(filename, true));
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

  private class JsonRecordWriter implements RecordWriter {
    private final AzureStorageOutputStream azureOut;
    private final OutputStream out;

    JsonRecordWriter(AzureStorageOutputStream azureOut) {
      this.azureOut = azureOut;
      // All writes go to the wrapped stream, while the unwrapped azureOut is kept for commit and
      // close.
      this.out = azureOut.wrapForCompression();
    }

    @Override
    public void write(SinkRecord record) {
      try {
        // With schemas disabled the output is the value alone, for example
        // {"id":0,"item":"item-0"} for the test's first record.
        out.write(converter.fromConnectData(record.topic(), record.valueSchema(), record.value()));
        out.write(LINE_SEPARATOR);
      } catch (IOException e) {
        throw new ConnectException("Writing records failed", e);
      }
    }

    @Override
    public void commit() {
      try {
        azureOut.commit();
      } catch (IOException e) {
        throw new ConnectException("Record commit failed", e);
      }
    }

    @Override
    public void close() {
      try {
        azureOut.close();
      } catch (IOException e) {
        throw new ConnectException("Failed while closing writer", e);
      }
    }
  }
}
