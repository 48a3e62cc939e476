/*
 * Turns Connect keys and values into Avro bytes for a given topic. The constructor picks the
 * serialization path once. With a blank schema registry URL, one ContainerSerializer built from
 * the config's AvroData settings serves both keys and values. Otherwise each side gets its own
 * AvroConverter, configured as key or value and wrapped in a RecordSerializer. formatKey and
 * formatValue return null for a null input, reject a schemaless input whose schema cannot be
 * inferred, and then delegate to the chosen serializer.
 */
package io.confluent.connect.formatter.avro;

import io.confluent.connect.avro.AvroConverter;
import io.confluent.connect.avro.AvroData;
import io.confluent.connect.avro.AvroDataConfig;
import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.utils.Strings;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A formatter that serializes records using the Avro serializer.
 */
public class AvroFormatter implements Formatter {

  public static final String NAME = "avro";
  private static final Logger log = LoggerFactory.getLogger(AvroFormatter.class);

  private final AvroFormatterConfig config;
  final AvroSerializer keySerializer;
  final AvroSerializer valueSerializer;

  public AvroFormatter(AvroFormatterConfig config) {
    this.config = config;

    if (Strings.isNullOrBlank(config.schemaRegistryUrl())) {
      // no schema registry configured: write plain Avro binary for keys and values
      AvroDataConfig avroDataConfig = new AvroDataConfig(config.values());
      AvroData avroData = new AvroData(avroDataConfig);
      // Both fields point to the same ContainerSerializer, so key and value output share one set
      // of AvroData settings.
      keySerializer = valueSerializer = new ContainerSerializer(avroData);
    } else {
      // schema registry configured: serialize through Avro converters
      AvroConverter keyConverter = new AvroConverter();
      // The second argument marks this converter as the key converter; the value converter below
      // passes false.
      keyConverter.configure(config.values(), true);
      keySerializer = new RecordSerializer(keyConverter);

      AvroConverter valueConverter = new AvroConverter();
      valueConverter.configure(config.values(), false);
      valueSerializer = new RecordSerializer(valueConverter);
    }

    log.info("{} is configured. Record values will be formatted using the record's Avro schema or "
        + "an inferred Avro schema.", NAME);
  }

  /**
   * Wraps the caller-supplied converters directly and skips the registry URL check, so both sides
   * use RecordSerializer whatever the config holds.
   */
  AvroFormatter(AvroFormatterConfig config, AvroConverter keyConverter, AvroConverter valueConverter) {
    this.config = config;

    keySerializer = new RecordSerializer(keyConverter);
    valueSerializer = new RecordSerializer(valueConverter);
  }

  @Override
  public byte[] formatKey(String topic, Schema schema, Object k) throws ConnectException {
    if (k == null) {
      return null;
    }

    // When no schema is given, this fails fast with a DataException if Values cannot infer one
    // from the object; the schema argument handed to the serializer is left unchanged.
    if (schema == null) {
      inferSchema(k);
    }

    return keySerializer.format(topic, schema, k);
  }

  @Override
  public byte[] formatValue(String topic, Schema schema, Object v) throws ConnectException {
    if (v == null) {
      return null;
    }

    if (schema == null) {
      inferSchema(v);
    }

    return valueSerializer.format(topic, schema, v);
  }

  private void inferSchema(Object object) {
    if (Values.inferSchema(object) == null) {
      throw new DataException("The record schema is null and could not be inferred. If "
          + "this data does not have a schema, use a different formatter.");
    }
  }

  @Override
  public AvroFormatterConfig config() {
    return config;
  }
}
