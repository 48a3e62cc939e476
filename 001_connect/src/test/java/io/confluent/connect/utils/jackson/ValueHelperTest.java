/*
 * Feeds values through ValueHelper.value with a schema and checks that the result equals an
 * expected value. The cases cover integer and floating-point extremes, strings, decimals over a
 * range of scales, and struct schemas fed either a Map or a Struct. Every case goes through
 * assertConvertValue.
 */
package io.confluent.connect.utils.jackson;

import com.google.common.collect.ImmutableMap;

import io.confluent.connect.utils.Assert;

import java.math.BigDecimal;

import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.junit.Test;

public class ValueHelperTest {

  @Test
  public void shouldConvertValueForFloat64() {
    assertConvertValue(Schema.FLOAT64_SCHEMA, new Double(Double.MAX_VALUE), new Double(Double.MAX_VALUE));
    // Double.MIN_VALUE is the smallest positive double, not the most negative one, so this case
    // checks a tiny positive value.
    assertConvertValue(Schema.FLOAT64_SCHEMA, new Double(Double.MIN_VALUE), new Double(Double.MIN_VALUE));
  }

  @Test
  public void shouldConvertValueForInt8() {
    assertConvertValue(Schema.INT8_SCHEMA, new Byte((byte) 127), new Byte((byte) 127));
    assertConvertValue(Schema.INT8_SCHEMA, new Byte((byte) -128), new Byte((byte) -128));
  }

  @Test
  public void shouldConvertValueForInt16() {
    assertConvertValue(Schema.INT16_SCHEMA, new Short((short) 32767), new Short((short) 32767));
    assertConvertValue(Schema.INT16_SCHEMA, new Short((short) -32768), new Short((short) -32768));
  }

  @Test
  public void shouldConvertValueForInt32() {
    assertConvertValue(Schema.INT32_SCHEMA, new Integer(Integer.MAX_VALUE), new Integer(Integer.MAX_VALUE));
    assertConvertValue(Schema.INT32_SCHEMA, new Integer(Integer.MIN_VALUE), new Integer(Integer.MIN_VALUE));
  }

  @Test
  public void shouldConvertValueForInt64() {
    assertConvertValue(Schema.INT64_SCHEMA, new Long(Long.MAX_VALUE), new Long(Long.MAX_VALUE));
    assertConvertValue(Schema.INT64_SCHEMA, new Long(Long.MIN_VALUE), new Long(Long.MIN_VALUE));
  }

  @Test
  public void shouldConvertValueForString() {
    // The empty string and plain text are both expected back unchanged.
    assertConvertValue(Schema.STRING_SCHEMA, "", "");
    assertConvertValue(Schema.STRING_SCHEMA, "mirror", "mirror");
  }

  @Test
  public void shouldConvertValueForDecimal() {
     // Covers scales 3 through 29, giving 27 decimal schemas. The loop starts at 3 because
     // -12345.001 already has scale 3, so setScale only pads zeros and never needs rounding, which
     // would throw without a rounding mode.
     for ( int scale = 3; scale < 30; ++scale ) {
       Schema schema = Decimal.schema(scale);
       // BigDecimal.equals also compares scale, so the expected value gets the same scale as the
       // input. At scale 5, for example, 12345 becomes 12345.00000.
       assertConvertValue(schema, new BigDecimal("12345").setScale(scale), new BigDecimal("12345").setScale(scale));
       assertConvertValue(schema, new BigDecimal("0").setScale(scale), new BigDecimal("0").setScale(scale));
       assertConvertValue(schema, new BigDecimal("-12345.001").setScale(scale), new BigDecimal("-12345.001").setScale(scale));
     }
  }

  @Test
  public void shouldConvertMapToStruct() {
    Schema structSchema = SchemaBuilder.struct()
                                       .field("firstName", Schema.STRING_SCHEMA)
                                       .field("lastName", Schema.STRING_SCHEMA)
                                       .build();
    // A Map keyed by field name is expected to come back as a Struct of the same schema with the
    // same field values.
    assertConvertValue(structSchema,
                       ImmutableMap.of("firstName", "example", "lastName", "user"),
                       new Struct(structSchema)
                         .put("firstName", "example")
                         .put("lastName", "user"));
  }

  @Test
  public void shouldConvertStructToStruct() {
    Schema structSchema = SchemaBuilder.struct()
                                       .field("firstName", Schema.STRING_SCHEMA)
                                       .field("lastName", Schema.STRING_SCHEMA)
                                       .build();
    // A Struct that already matches the schema is expected to come back equal to an identical
    // Struct.
    assertConvertValue(structSchema,
                       new Struct(structSchema)
                         .put("firstName", "example")
                         .put("lastName", "user"),
                       new Struct(structSchema)
                         .put("firstName", "example")
                         .put("lastName", "user"));
  }

  /**
   * The expected value is passed as the first argument and the converted result as the second.
   */
  protected void assertConvertValue(Schema schema, Object input, Object expected) {
    Object actual = ValueHelper.value(schema, input);
    Assert.assertEquals(expected, actual);
  }

}
