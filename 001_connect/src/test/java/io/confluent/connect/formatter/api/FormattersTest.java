/*
 * Checks that Formatters builds a formatter from a config key defined with its ConfigKeyBuilder.
 * The format name picks the implementation, settings prefixed with the key's name configure it,
 * and an unknown name is refused. Each test builds a fresh AbstractConfig over the shared
 * definition and formats one record with a string key and a two-field struct value.
 */
package io.confluent.connect.formatter.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.formatter.json.JsonFormatter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.Test;

public class FormattersTest {

  private static final String FORMAT = "out.format";
  /**
   * Defines the "out.format" key with "string" as its default format.
   */
  private static final ConfigDef DEF =
      Formatters.ConfigKeyBuilder.withName(FORMAT).defaultFormat("string").build(new ConfigDef());

  private static final Schema VALUE_SCHEMA = SchemaBuilder.struct().name("order")
      .field("id", Schema.INT32_SCHEMA)
      .field("item", Schema.STRING_SCHEMA)
      .build();
  private static final Struct VALUE = new Struct(VALUE_SCHEMA).put("id", 7).put("item", "pen");
  private static final SinkRecord RECORD =
      new SinkRecord("orders", 0, Schema.STRING_SCHEMA, "k1", VALUE_SCHEMA, VALUE, 3L);

  /**
   * Constructing the AbstractConfig validates props against DEF before the formatter is created.
   */
  private static Formatter formatter(Map<String, String> props) {
    return Formatters.createFormatter(new AbstractConfig(DEF, props), FORMAT);
  }

  @Test
  public void jsonFormatterFoundByNameWritesPlainJson() throws Exception {
    // Upper-case "JSON" resolves here and lower-case "json" resolves in the next test, so name
    // lookup ignores case.
    Formatter formatter = formatter(Collections.singletonMap(FORMAT, "JSON"));
    assertTrue(formatter instanceof JsonFormatter);

    ObjectMapper mapper = new ObjectMapper();
    JsonNode value = mapper.readTree(formatter.formatValue(RECORD));
    assertEquals(7, value.get("id").asInt());
    assertEquals("pen", value.get("item").asText());
    // Exactly two fields shows that, with this configuration, the value carries no schema
    // envelope.
    assertEquals(2, value.size());
    assertEquals("k1", mapper.readTree(
        formatter.formatKey(RECORD.topic(), RECORD.keySchema(), RECORD.key())).asText());
    // A null schema and null value format to null.
    assertNull(formatter.formatValue("orders", null, null));
  }

  @Test
  public void prefixedSettingsReachTheFormatter() {
    Map<String, String> props = new HashMap<>();
    props.put(FORMAT, "json");
    // The part after "out.format." reaches the JSON formatter as "schemas.enable", so the output
    // now carries its schema and a converter configured the same way reads the original struct
    // back.
    props.put(FORMAT + ".schemas.enable", "true");
    byte[] json = formatter(props).formatValue(RECORD);

    JsonConverter reader = new JsonConverter();
    reader.configure(Collections.singletonMap("schemas.enable", "true"), false);
    assertEquals(VALUE, reader.toConnectData("orders", json).value());
  }

  @Test
  public void unknownFormatIsRejected() {
    assertThrows(ConfigException.class,
        () -> formatter(Collections.singletonMap(FORMAT, "nope")));
  }
}
