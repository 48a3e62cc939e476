/*
 * Supplies the JSON output path for the FTPS sink. It configures one JsonConverter with schemas
 * turned off and shares it, together with the stream provider, with every JsonRecordWriterProvider
 * it returns. Schema reading and Hive integration throw UnsupportedOperationException.
 */
package io.confluent.connect.ftps.sink.format.json;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.sink.storage.FtpsOutputStreamProvider;
import io.confluent.connect.storage.format.Format;
import io.confluent.connect.storage.format.RecordWriterProvider;
import io.confluent.connect.storage.format.SchemaFileReader;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.json.JsonConverter;

/**
 * This class is used to provide implementation of Format interface.
 */
public class JsonFormat implements Format<FtpsSinkConnectorConfig, String> {

  private final FtpsOutputStreamProvider ftpsOutputStreamProvider;
  private final JsonConverter converter;

  public JsonFormat(FtpsOutputStreamProvider ftpsOutputStreamProvider) {
    this.ftpsOutputStreamProvider = ftpsOutputStreamProvider;
    this.converter = new JsonConverter();
    Map<String, Object> converterConfig = new HashMap<>();
    // With schemas.enable off, the converter emits only the payload, without a schema-and-payload
    // envelope.
    converterConfig.put("schemas.enable", "false");
    // The cache size is taken from the connector setting "schemas.cache.config", and
    // String.valueOf turns that value, whatever its type, into the string form the converter
    // config takes.
    converterConfig.put(
        "schemas.cache.size",
        String.valueOf(ftpsOutputStreamProvider.conf().get("schemas.cache.config"))
    );
    // The false argument configures the converter for record values, not keys.
    converter.configure(converterConfig, false);
  }

  @Override
  public RecordWriterProvider<FtpsSinkConnectorConfig> getRecordWriterProvider() {
    return new JsonRecordWriterProvider(ftpsOutputStreamProvider, converter);
  }

  @Override
  public SchemaFileReader<FtpsSinkConnectorConfig, String> getSchemaFileReader() {
    throw new UnsupportedOperationException(
        "Reading schemas from ftps is currently not supported"
    );
  }

  @Override
  public Object getHiveFactory() {
    throw new UnsupportedOperationException(
        "Hive integration is currently not supported in ftps Connector"
    );
  }
}
