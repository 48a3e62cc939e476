/*
 * Tests that the bytes formatter returns a byte[] unchanged as the same instance, copies only the
 * remaining bytes of a ByteBuffer whether the buffer is heap or direct, returns null for null, and
 * rejects a string value with a ConnectException.
 */
package io.confluent.connect.formatter.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import io.confluent.connect.formatter.api.Formatter;
import io.confluent.connect.formatter.api.Formatters;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.junit.Test;

public class BytesFormatterTest {

  @Test
  public void passesBytesThroughAndRejectsOtherValues() {
    ConfigDef definition = Formatters.ConfigKeyBuilder.withName("format").build(new ConfigDef());
    Formatter formatter = Formatters.createFormatter(
        new AbstractConfig(definition, Map.of("format", "bytes")), "format");

    byte[] bytes = {1, 2, 3};
    // assertSame shows a byte[] is returned with no copy, for keys as well as values.
    assertSame(bytes, formatter.formatValue("topic", Schema.BYTES_SCHEMA, bytes));
    assertSame(bytes, formatter.formatKey("topic", null, bytes));
    assertArrayEquals(bytes, formatter.formatValue("topic", null, ByteBuffer.wrap(bytes)));
    ByteBuffer direct = ByteBuffer.allocateDirect(4).put(new byte[] {9, 8, 7, 6});
    // After flip the limit is 4; position 1 leaves bytes 8, 7 and 6 remaining, and only those come
    // out.
    direct.flip().position(1);
    assertArrayEquals(new byte[] {8, 7, 6}, formatter.formatValue("topic", null, direct));
    assertNull(formatter.formatValue("topic", Schema.OPTIONAL_BYTES_SCHEMA, null));
    assertThrows(ConnectException.class,
        () -> formatter.formatValue("topic", Schema.STRING_SCHEMA, "text"));
  }

  @Test
  public void aPartlyReadHeapBufferGivesOnlyItsRemainingBytes() {
    Formatter formatter = new BytesFormatterProvider().create(Map.of());
    // The slice starts at array offset 1 with three bytes, so the output must respect the array
    // offset and give 2, 3 and 4, not the start of the backing array.
    ByteBuffer slice = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5}, 1, 3).slice();
    ByteBuffer read = ByteBuffer.wrap(new byte[] {6, 7, 8});
    // Reading one byte moves the position to 1, so only 7 and 8 remain.
    read.get();
    assertArrayEquals(new byte[] {2, 3, 4}, formatter.formatValue("topic", null, slice));
    assertArrayEquals(new byte[] {7, 8}, formatter.formatValue("topic", null, read));
  }
}
