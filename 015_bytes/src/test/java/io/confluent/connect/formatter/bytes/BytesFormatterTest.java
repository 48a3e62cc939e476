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
    assertSame(bytes, formatter.formatValue("topic", Schema.BYTES_SCHEMA, bytes));
    assertSame(bytes, formatter.formatKey("topic", null, bytes));
    assertArrayEquals(bytes, formatter.formatValue("topic", null, ByteBuffer.wrap(bytes)));
    ByteBuffer direct = ByteBuffer.allocateDirect(4).put(new byte[] {9, 8, 7, 6});
    direct.flip().position(1);
    assertArrayEquals(new byte[] {8, 7, 6}, formatter.formatValue("topic", null, direct));
    assertNull(formatter.formatValue("topic", Schema.OPTIONAL_BYTES_SCHEMA, null));
    assertThrows(ConnectException.class,
        () -> formatter.formatValue("topic", Schema.STRING_SCHEMA, "text"));
  }
}
