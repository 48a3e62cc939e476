/*
 * Turns a record value into raw bytes: null passes through as null, a byte[] is returned
 * unchanged, a ByteBuffer's bytes become an array, and any other type raises a ConnectException.
 * The topic and schema arguments are not used, and the config is only stored and handed back by
 * config().
 */
package io.confluent.connect.formatter.bytes;

import io.confluent.connect.formatter.api.Formatter;

import java.nio.ByteBuffer;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BytesFormatter implements Formatter {
  public static final String NAME = "bytes";

  private static final Logger log = LoggerFactory.getLogger(BytesFormatter.class);

  private final BytesFormatterConfig config;

  public BytesFormatter(BytesFormatterConfig config) {
    this.config = config;
    log.info("Record values will be forwarded as a byte[]. The BytesConverter "
        + "should be used in conjunction with this format.");
  }

  @Override
  public byte[] formatValue(String topic, Schema schema, Object value)
      throws ConnectException {
    if (value == null) {
      return null;
    } else if (value instanceof byte[]) {
      // The caller's own array instance is returned, so later changes to it show in the result.
      return (byte[]) value;
    } else if (value instanceof ByteBuffer) {
      ByteBuffer buffer = ((ByteBuffer) value);
      // Heap buffers spanning their whole backing array hand it back without copying; other buffers
      // get a new array.
      if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.position() == 0
          && buffer.limit() == buffer.array().length) {
        // This path leaves the buffer's position where it was.
        return buffer.array();
      } else {
        // Sized to the bytes between position and limit, e.g. position 2 and limit 10 give an
        // 8-byte array.
        byte[] dest = new byte[buffer.remaining()];
        // The relative get moves the buffer's position up to its limit, so the passed buffer has
        // no bytes remaining afterwards.
        buffer.get(dest);
        return dest;
      }
    } else {
      throw new ConnectException("The value is not a byte array. This "
          + "formatter requires byte array or ByteBuffer values.");
    }
  }

  @Override
  public BytesFormatterConfig config() {
    return config;
  }
}
