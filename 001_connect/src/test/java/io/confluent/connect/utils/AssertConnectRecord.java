/*
 * Assertion helpers that compare two Connect records part by part. assertRecord checks the
 * record's metadata, then hands schemas to assertSchema and keys and values to assertValue. Both
 * recurse into structs, maps and lists and extend a path string at each level, so a failure
 * message names where the records differ, for example "value.items[0].id".
 */
package io.confluent.connect.utils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Compares Connect records part by part, so a failure names the field that differs. Schema docs
 * are descriptive text and are not compared.
 */
public class AssertConnectRecord {

  public static void assertRecord(ConnectRecord<?> expected, ConnectRecord<?> actual) {
    // Null records fail here with a labelled message instead of a NullPointerException further
    // down.
    assertNotNull("expected record", expected);
    assertNotNull("actual record", actual);
    assertEquals("topic", expected.topic(), actual.topic());
    assertEquals("kafkaPartition", expected.kafkaPartition(), actual.kafkaPartition());
    assertEquals("timestamp", expected.timestamp(), actual.timestamp());
    assertSchema("keySchema", expected.keySchema(), actual.keySchema());
    assertValue("key", expected.key(), actual.key());
    assertSchema("valueSchema", expected.valueSchema(), actual.valueSchema());
    assertValue("value", expected.value(), actual.value());
    // Headers are compared as a whole with equals.
    assertEquals("headers", expected.headers(), actual.headers());
    // Source partition and offset are checked only when the expected record is a SourceRecord, and
    // the actual record must then be one too.
    if (expected instanceof SourceRecord) {
      assertTrue("a SourceRecord", actual instanceof SourceRecord);
      assertEquals("sourcePartition", ((SourceRecord) expected).sourcePartition(),
          ((SourceRecord) actual).sourcePartition());
      assertEquals("sourceOffset", ((SourceRecord) expected).sourceOffset(),
          ((SourceRecord) actual).sourceOffset());
    }
  }

  public static void assertSchema(String path, Schema expected, Schema actual) {
    // A null expected schema requires a null actual one; otherwise actual must be non-null before
    // its parts are read.
    if (expected == null) {
      assertNull(path, actual);
      return;
    }
    assertNotNull(path, actual);
    assertEquals(path + " type", expected.type(), actual.type());
    assertEquals(path + " name", expected.name(), actual.name());
    assertEquals(path + " optional", expected.isOptional(), actual.isOptional());
    assertEquals(path + " version", expected.version(), actual.version());
    assertEquals(path + " parameters", expected.parameters(), actual.parameters());
    switch (expected.type()) {
      case STRUCT:
        // Comparing the ordered name lists first guarantees that actual.field finds each name in
        // the loop below.
        assertEquals(path + " fields", fieldNames(expected), fieldNames(actual));
        for (Field field : expected.fields()) {
          assertSchema(path + "." + field.name(), field.schema(), actual.field(field.name()).schema());
        }
        break;
      // Map schemas recurse into their key and value schemas and array schemas into their element
      // schema; other types have no nested schema.
      case MAP:
        assertSchema(path + " key", expected.keySchema(), actual.keySchema());
        assertSchema(path + " value", expected.valueSchema(), actual.valueSchema());
        break;
      case ARRAY:
        assertSchema(path + " element", expected.valueSchema(), actual.valueSchema());
        break;
      default:
        break;
    }
  }

  public static void assertValue(String path, Object expected, Object actual) {
    // Struct fields are taken from the expected schema and looked up in actual by name, while the
    // schemas themselves are compared by assertSchema.
    if (expected instanceof Struct) {
      assertTrue(path + " is a Struct", actual instanceof Struct);
      for (Field field : ((Struct) expected).schema().fields()) {
        assertValue(path + "." + field.name(), ((Struct) expected).get(field),
            ((Struct) actual).get(field.name()));
      }
    } else if (expected instanceof byte[]) {
      assertTrue(path + " is a byte[]", actual instanceof byte[]);
      assertArrayEquals(path, (byte[]) expected, (byte[]) actual);
    } else if (expected instanceof Map) {
      assertTrue(path + " is a Map", actual instanceof Map);
      Map<?, ?> expectedMap = (Map<?, ?>) expected;
      Map<?, ?> actualMap = (Map<?, ?>) actual;
      // Key sets must match before values are compared entry by entry, with the path extended by
      // the key, as in "value.tags[color]".
      assertEquals(path + " keys", expectedMap.keySet(), actualMap.keySet());
      for (Map.Entry<?, ?> entry : expectedMap.entrySet()) {
        assertValue(path + "[" + entry.getKey() + "]", entry.getValue(), actualMap.get(entry.getKey()));
      }
    } else if (expected instanceof List) {
      assertTrue(path + " is a List", actual instanceof List);
      List<?> expectedList = (List<?>) expected;
      List<?> actualList = (List<?>) actual;
      // Sizes must match before elements are compared by index.
      assertEquals(path + " size", expectedList.size(), actualList.size());
      for (int i = 0; i < expectedList.size(); i++) {
        assertValue(path + "[" + i + "]", expectedList.get(i), actualList.get(i));
      }
    } else {
      assertEquals(path, expected, actual);
    }
  }

  private static List<String> fieldNames(Schema schema) {
    return schema.fields().stream().map(Field::name).collect(Collectors.toList());
  }
}
