/*
 * Turns each line passed in by CloudStorageStringFormat into Connect data with a JsonConverter.
 * The converter is configured once in the constructor from the schema-embedding setting. Parse
 * failures become MalformedDataException, so the task reports them and skips the rest of the
 * object.
 */
package io.confluent.connect.cloud.storage.source.format;

import io.confluent.connect.cloud.storage.errorhandler.MalformedDataException;
import io.confluent.connect.cloud.storage.source.StorageSourceConnectorConfig;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.json.JsonConverterConfig;

/**
 * Reads one JSON value per line. With {@code format.json.schema.enable} each line is a
 * schema/payload envelope; else the values are schemaless.
 */
public class CloudStorageJsonFormat extends CloudStorageStringFormat {

  private static final String EXTENSION = ".json";
  private final JsonConverter converter = new JsonConverter();

  public CloudStorageJsonFormat(StorageSourceConnectorConfig config) {
    super(config);
    // The second argument, false, configures the converter for values rather than keys.
    converter.configure(Collections.singletonMap(JsonConverterConfig.SCHEMAS_ENABLE_CONFIG,
        String.valueOf(config.isJsonSchemaEmbedded())), false);
  }

  @Override
  protected SchemaAndValue toValue(String line) {
    try {
      return converter.toConnectData("", line.getBytes(StandardCharsets.UTF_8));
    } catch (DataException e) {
      // Only DataException is translated here, and the original is kept as the cause.
      throw new MalformedDataException("Malformed JSON record", e);
    }
  }

  @Override
  public String getExtension() {
    return EXTENSION;
  }
}
