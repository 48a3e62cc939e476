/*
 * Tests schema inference by feeding sample rows, as maps, to a small detector subclass and
 * checking the merged schema. The tests cover type widening across samples, optional fields,
 * validators that reject or undo changes, Avro-style name formatting, and saving and restoring
 * state. MapDetector shows what a subclass supplies: a nested detector carrying the same settings,
 * a copy of itself, and a way to turn its own value type into struct fields.
 */
package io.confluent.connect.utils.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.DataException;
import org.junit.Test;

public class SchemaDetectorTest {

  /**
   * Examines maps as structs, the way the JSON detector examines objects.
   */
  static class MapDetector extends SchemaDetector {
    /**
     * self() returns this Builder, so the inherited with-methods keep the Builder type while
     * chaining.
     */
    static class Builder extends SchemaDetector.GenericBuilder<Builder, MapDetector> {
      @Override
      public MapDetector build() {
        return new MapDetector(this);
      }

      @Override
      protected Builder self() {
        return this;
      }
    }

    MapDetector(Builder builder) {
      super(builder);
    }

    MapDetector(MapDetector original) {
      super(original);
    }

    @Override
    protected SchemaDetector nestedDetector(String fieldName) {
      // Nested detectors copy every setting and extend the path with the field name, so nested
      // struct names such as my_app.value.user_info follow the nesting.
      return new Builder().withName(name).withPath(path).withChildPath(fieldName)
          .withOptionalFields(optionalFields()).withCommonTypeValidator(commonTypeValidator)
          .withNameFormatter(nameFormatter).withExamineNullFields(examineNullFields).build();
    }

    @Override
    protected SchemaDetector nestedDetector() {
      // Array elements and map values share one child named element.
      return nestedDetector("element");
    }

    @Override
    protected MapDetector clone() {
      // Copies through the copy constructor, so the copy keeps the MapDetector type.
      return new MapDetector(this);
    }

    @Override
    public void examine(Object value) {
      // A map becomes struct fields only when setType accepts STRUCT; a map refused there is
      // skipped, and only non-map values go to the base class.
      if (value instanceof Map && setType(Schema.Type.STRUCT)) {
        examineFields(((Map<?, ?>) value).entrySet().iterator(), e -> (String) e.getKey(),
            Map.Entry::getValue);
      } else if (!(value instanceof Map)) {
        super.examine(value);
      }
    }
  }

  /**
   * Builds an ordered map from alternating keys and values, so first-seen field order is
   * predictable; a null value still keeps its key.
   */
  private static Map<String, Object> row(Object... keysAndValues) {
    Map<String, Object> row = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      row.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return row;
  }

  @Test
  public void shouldInferAndMergeTypesAcrossSamples() {
    MapDetector detector = new MapDetector.Builder().build();
    // Across the two samples, id goes from 1 to 2.5 and becomes FLOAT64, and two timestamp text
    // formats become Timestamp. A boolean and a number fall back to STRING, and 1 with 1.25
    // becomes a decimal of scale 2.
    detector.examine(row("id", 1, "at", "2020-01-02T03:04:05Z", "flag", true, "gone", "x",
        "amount", 1, "none", null));
    detector.examine(row("id", 2.5, "at", "2020-01-02 03:04:05", "flag", 3, "added", "y",
        "amount", new BigDecimal("1.25"), "none", null));
    Schema schema = detector.schema();
    // Fields keep first-seen order, so added, seen only in the second sample, comes last.
    assertEquals(Arrays.asList("id", "at", "flag", "gone", "amount", "none", "added"),
        Arrays.asList(schema.fields().stream().map(f -> f.name()).toArray()));
    assertEquals(Schema.FLOAT64_SCHEMA, schema.field("id").schema());
    assertEquals(Timestamp.SCHEMA, schema.field("at").schema());
    assertEquals(Schema.STRING_SCHEMA, schema.field("flag").schema());
    // A field missing from either sample becomes optional.
    assertEquals(Schema.OPTIONAL_STRING_SCHEMA, schema.field("gone").schema());
    assertEquals(Schema.OPTIONAL_STRING_SCHEMA, schema.field("added").schema());
    assertEquals(Decimal.schema(2), schema.field("amount").schema());
    // A field that was only ever null is typed as an optional string.
    assertEquals(Schema.OPTIONAL_STRING_SCHEMA, schema.field("none").schema());

    // without examining null fields, a null gives no type but makes a known field optional
    detector = new MapDetector.Builder().withExamineNullFields(false).build();
    detector.examine(row("a", "x", "b", null));
    detector.examine(row("a", null, "b", null));
    // Only a remains, because b never had a non-null value.
    assertEquals(1, detector.schema().fields().size());
    assertEquals(Schema.OPTIONAL_STRING_SCHEMA, detector.schema().field("a").schema());

    // a struct where a string was: no common type
    MapDetector conflicting = new MapDetector.Builder().build();
    conflicting.examine(row("a", "x"));
    // The conflict surfaces at examine, not later at schema().
    assertThrows(IllegalArgumentException.class, () -> conflicting.examine(row("a", row())));
  }

  @Test
  public void shouldApplyValidators() {
    Schema bootstrap = SchemaBuilder.struct().field("id", Schema.STRING_SCHEMA)
        .field("n", Schema.INT64_SCHEMA).build();
    MapDetector detector = new MapDetector.Builder()
        .withCommonTypeValidator(SchemaValidators.requireSameOptionality())
        .withEvolutionValidator(SchemaValidators.allowNumericExpansionWithDecimal())
        .build();
    // Passing a Schema to examine seeds the detector with its fields, both required here.
    detector.examine(bootstrap);
    detector.examine(row("id", "a", "n", 1));
    Schema first = detector.schema();
    // a required field goes missing: the optionality may not change
    assertThrows(IllegalArgumentException.class, () -> detector.examine(row("n", 2)));

    // 1.5 after 1 widens n from INT64 to FLOAT64, which the evolution validator accepts as numeric
    // expansion.
    detector.examine(row("id", "b", "n", 1.5));
    Schema widened = detector.schema();
    assertEquals(Schema.FLOAT64_SCHEMA, widened.field("n").schema());
    assertTrue(SchemaValidators.allowNumericExpansionWithDecimal().isValid(first, widened));
    // number to string is no expansion: rejected and undone
    detector.examine(row("id", "c", "n", "text"));
    // The rejected change surfaces when the schema is requested, after which the detector is back
    // at the last valid schema.
    assertThrows(DataException.class, detector::schema);
    assertSame(widened, detector.schema());

    SchemaValidators.SchemaValidator expansion = SchemaValidators.allowNumericExpansionWithDecimal();
    // Expansion is accepted from an integer to a decimal and from a smaller to a larger decimal
    // scale. A smaller scale, a decimal to a float, a float to an integer and a struct losing a
    // field are refused.
    assertTrue(expansion.isValid(Schema.INT64_SCHEMA, Decimal.schema(2)));
    assertTrue(expansion.isValid(Decimal.schema(1), Decimal.schema(2)));
    assertFalse(expansion.isValid(Decimal.schema(2), Decimal.schema(1)));
    assertFalse(expansion.isValid(Decimal.schema(2), Schema.FLOAT64_SCHEMA));
    assertFalse(expansion.isValid(Schema.FLOAT64_SCHEMA, Schema.INT64_SCHEMA));
    assertFalse(expansion.isValid(first, SchemaBuilder.struct().field("id", Schema.STRING_SCHEMA)
        .build()));
  }

  @Test
  public void shouldFormatNamesAndRestoreSavedState() {
    SchemaNameFormatters.SchemaNameFormatter avro = SchemaNameFormatters.avroCompatibleFormatter();
    // Characters such as +, - and . become underscores, and a name starting with a digit gets a
    // leading underscore.
    assertEquals("_1", avro.format("+1"));
    assertEquals("_2fa", avro.format("2fa"));
    assertEquals("a_b_c", avro.format("a-b.c"));

    MapDetector detector = new MapDetector.Builder().withName("my-app.value")
        .withNameFormatter(avro).withOptionalFields(PathMatcher.matchAll()).build();
    detector.examine(row("+1", 1, "user-info", row("login", "x")));
    Schema schema = detector.schema();
    // The dots of the schema name are kept, while the dash becomes an underscore.
    assertEquals("my_app.value", schema.name());
    assertTrue(schema.field("_1").schema().isOptional());
    assertEquals("my_app.value.user_info", schema.field("user_info").schema().name());

    // Two saves with no examine between them return the same object.
    assertSame(detector.save(), detector.save());
    MapDetector restored = new MapDetector.Builder().withName("my-app.value")
        .withNameFormatter(avro).build();
    // The restored detector has no optional-field matcher, yet the restored fields keep their
    // optional flags, so the schemas are equal.
    restored.restore(detector.save());
    assertEquals(schema, restored.schema());
    // fields first seen after the restored state are optional
    restored.examine(row("_1", 2, "user_info", row("login", "y"), "later", "z"));
    assertTrue(restored.schema().field("later").schema().isOptional());
    // Fields are stored under their formatted names, so the raw key +1 is not a field.
    assertNull(restored.schema().field("+1"));
  }

  @Test
  public void shouldTypeNullOnlyFieldAfterRestore() {
    MapDetector detector = new MapDetector.Builder().build();
    detector.examine(row("id", "a", "none", null));
    MapDetector restored = new MapDetector.Builder().build();
    restored.restore(detector.save());
    // A field that was only null before the save takes its type from the first real value: 1 gives
    // an optional INT64 instead of the string a null-only field reports.
    restored.examine(row("id", "b", "none", 1));
    assertEquals(Schema.OPTIONAL_INT64_SCHEMA, restored.schema().field("none").schema());
  }
}
