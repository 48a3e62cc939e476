/*
 * Turns a batch of sink records into one HTTP request body, picking a formatter by the configured
 * body format. JSON bodies run each record value through a JsonFormatter and write the results as
 * raw JSON, wrapped in an array unless there is exactly one record and array wrapping is off. Any
 * other format uses each record value's toString, applies the configured regex replacements in
 * turn, and joins the results with the batch separator. Both paths add the batch prefix and suffix
 * around the whole body.
 */
package io.confluent.connect.http.writer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.json.JsonFormatter;
import io.confluent.connect.http.config.HttpSinkConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.kafka.connect.sink.SinkRecord;

public class BodyFormatterFactory {
  /**
   * Any format other than JSON falls through to the string formatter.
   */
  public static BodyFormatter create(HttpSinkConfig config) {
    if (config.getRequestBodyFormat().equals(HttpSinkConfig.RecordFormat.JSON)) {
      return new JsonBodyFormatter(config);
    }
    return new StringBodyFormatter(config);
  }

  static class StringBodyFormatter implements BodyFormatter {

    private final HttpSinkConfig config;

    public StringBodyFormatter(HttpSinkConfig config) {
      this.config = config;
    }

    @Override
    public String formatBody(List<SinkRecord> records) {
      // Example: values a and b with separator ",", prefix "[" and suffix "]" give "[a,b]"; an
      // empty batch gives just "[]".
      return records.stream()
          .map(record -> buildRecord(config.getRegexReplacements(), record))
          .collect(Collectors.joining(config.getBatchSeparator(),
              config.getBatchPrefix(), config.getBatchSuffix()));
    }

    private String buildRecord(Map<Pattern, String> replacements, SinkRecord record) {
      // A null value stops the whole batch with a NullPointerException carrying this message.
      Objects.requireNonNull(record.value(), "Record value should not be null");
      // A null key becomes an empty string, so ${key} expands to nothing.
      final var key = Objects.toString(record.key(), "");
      var value = record.value().toString();
      value = getRegexReplacement(replacements, record, key, value);
      return value;
    }

    private String getRegexReplacement(Map<Pattern, String> replacements,
        SinkRecord record,
        String key,
        String value) {
      // Replacements run in the map's iteration order, each on the previous result. For example,
      // pattern "id" with replacement "${topic}-id" on topic "orders" turns "id=5" into
      // "orders-id=5".
      for (Map.Entry<Pattern, String> replacement : replacements.entrySet()) {
        // The key is passed through quoteReplacement so any $ or \ in it stays literal; the topic
        // is inserted as it is.
        value = replacement.getKey().matcher(value).replaceAll(
            replacement.getValue()
                .replace("${key}", Matcher.quoteReplacement(key))
                .replace("${topic}", record.topic())
        );
      }
      return value;
    }
  }


  static class JsonBodyFormatter implements BodyFormatter {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final HttpSinkConfig config;

    private final Formatter jsonFormatter;

    public JsonBodyFormatter(HttpSinkConfig config) {
      this.config = config;
      this.jsonFormatter = new JsonFormatter(config.jsonFormatterConfig());
    }

    @Override
    public String formatBody(List<SinkRecord> records) throws IOException {
      final StringWriter writer = new StringWriter();
      final JsonGenerator generator = OBJECT_MAPPER.writer().getFactory().createGenerator(writer);

      // Example: three records give "[r1,r2,r3]", zero give "[]", and one record gives a bare "r1"
      // unless array batching is forced.
      final boolean useJsonArray =
          config.isBatchJsonAsArray() || records.size() != 1;
      if (useJsonArray) {
        generator.writeStartArray();
      }
      for (SinkRecord record : records) {
        // The raw value is copied as-is, and the generator still places commas between array
        // elements.
        generator.writeRawValue(new String(jsonFormatter.formatValue(record), StandardCharsets.UTF_8));
      }
      if (useJsonArray) {
        generator.writeEndArray();
      }
      generator.flush();
      // Flushing first ensures the generator's buffered output is in the writer before it is
      // concatenated.
      return config.getBatchPrefix() + writer + config.getBatchSuffix();
    }
  }
}
