/*
 * Tests the avro formatter created through Formatters from config keys under the prefix format.
 * Without a registry URL each key and value becomes plain Avro binary. With one, the test checks
 * the schema-registry framing: a zero magic byte, a 4-byte big-endian schema id, then the Avro
 * body, and the id resolves at the registry to the expected schema. The read helper decodes one
 * datum and checks that no bytes are left after it.
 */
package io.confluent.connect.formatter.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.Formatters;
import io.confluent.connect.stubs.registry.SchemaRegistryServer;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.util.Utf8;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.junit.Test;

public class AvroFormatterTest {

  private static final Schema SCHEMA = SchemaBuilder.struct().name("test.Person")
      .field("name", Schema.STRING_SCHEMA)
      .field("age", Schema.INT32_SCHEMA)
      .field("nick", Schema.OPTIONAL_STRING_SCHEMA)
      .build();
  private static final org.apache.avro.Schema AVRO_SCHEMA = new org.apache.avro.Schema.Parser()
      .parse("{\"type\":\"record\",\"name\":\"Person\",\"namespace\":\"test\",\"fields\":["
          + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"},"
          + "{\"name\":\"nick\",\"type\":[\"null\",\"string\"],\"default\":null}]}");
  /**
   * nick is left unset, so it is null and takes the null branch of the union.
   */
  private static final Struct PERSON = new Struct(SCHEMA).put("name", "ann").put("age", 42);

  @Test
  public void writesBareAvroBinaryWithoutRegistry() throws IOException {
    // With no registry URL set, the formatter writes plain Avro with no prefix, so decoding starts
    // at offset 0.
    Formatter formatter = avro(Map.of("format", "avro"));

    GenericRecord record =
        (GenericRecord) read(AVRO_SCHEMA, formatter.formatValue("people", SCHEMA, PERSON), 0);
    assertEquals(new Utf8("ann"), record.get("name"));
    assertEquals(42, record.get("age"));
    // Avro's string type decodes as Utf8 and int as Integer, which is why the expected values use
    // those types.
    assertNull(record.get("nick"));
    org.apache.avro.Schema string = org.apache.avro.Schema.create(org.apache.avro.Schema.Type.STRING);
    assertEquals(new Utf8("k1"),
        read(string, formatter.formatKey("people", Schema.STRING_SCHEMA, "k1"), 0));
    // A null value gives null output rather than an encoded null.
    assertNull(formatter.formatValue("people", SCHEMA, null));
    // A non-null value without a schema cannot be converted and raises DataException.
    assertThrows(DataException.class, () -> formatter.formatValue("people", null, new Object()));
  }

  @Test
  public void prefixesTheRegisteredSchemaId() throws IOException {
    // Port 0 lets the stub registry choose a free port; try-with-resources stops it after the
    // test.
    try (SchemaRegistryServer registry = new SchemaRegistryServer("127.0.0.1", 0)) {
      Formatter formatter =
          avro(Map.of("format", "avro", "format.schema.registry.url", registry.url()));

      byte[] value = formatter.formatValue("people", SCHEMA, PERSON);
      // The first byte is the magic byte 0.
      assertEquals(0, value[0]);
      // Bytes 1 to 4 are read as a big-endian int, ByteBuffer's default order, to get the schema
      // id.
      int id = ByteBuffer.wrap(value, 1, 4).getInt();
      org.apache.avro.Schema registered = new org.apache.avro.Schema.Parser().parse(
          new ObjectMapper().readTree(new URL(registry.url() + "/schemas/ids/" + id))
              .get("schema").asText());
      // The schema registered from the Connect struct matches the hand-written one: record
      // test.Person with nick as an optional union defaulting to null.
      assertEquals(AVRO_SCHEMA, registered);
      // The body starts after the 1-byte magic and 4-byte id, at offset 5.
      GenericRecord record = (GenericRecord) read(registered, value, 5);
      assertEquals(new Utf8("ann"), record.get("name"));
      assertEquals(42, record.get("age"));

      byte[] key = formatter.formatKey("people", Schema.STRING_SCHEMA, "k1");
      assertEquals(0, key[0]);
      // The key uses a string schema, so it gets its own id, different from the value schema's id.
      assertNotEquals(id, ByteBuffer.wrap(key, 1, 4).getInt());
    }
  }

  private static Formatter avro(Map<String, String> props) {
    // Defines the key format under the name format, so the formatter's own settings are read from
    // keys that start with format.
    ConfigDef definition = Formatters.ConfigKeyBuilder.withName("format").build(new ConfigDef());
    return Formatters.createFormatter(new AbstractConfig(definition, props), "format");
  }

  /**
   * Reads one Avro datum from offset on and checks that it fills the rest of the bytes.
   */
  private static Object read(org.apache.avro.Schema schema, byte[] bytes, int offset)
      throws IOException {
    BinaryDecoder decoder =
        DecoderFactory.get().binaryDecoder(bytes, offset, bytes.length - offset, null);
    Object datum = new GenericDatumReader<>(schema).read(null, decoder);
    // Fails if bytes remain after one datum, which would mean extra output or wrong framing.
    assertTrue(decoder.isEnd());
    return datum;
  }
}
