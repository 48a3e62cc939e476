/*
 * Serializes a MockTime to JSON with the shared ObjectMapperFactory.INSTANCE, reads it back as the
 * Time interface, and requires the millisecond and nanosecond readings to match.
 */
package io.confluent.connect.utils.jackson;

import io.confluent.connect.utils.Assert;

import java.io.IOException;

import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeSerializationModuleTest {

  private static final Logger log = LoggerFactory.getLogger(TimeSerializationModuleTest.class);

  @Test
  public void roundtrip() throws IOException {
    // The zero first argument is the auto-tick, so reading the mock clock does not advance it and
    // both readings stay fixed for the comparison.
    Time expected = new MockTime(0L, 1485910473123L, 1485910473123123L);
    String temp = ObjectMapperFactory.INSTANCE.writeValueAsString(expected);
    log.trace(temp);

    // Jackson cannot build an interface by itself, so the mapper must resolve Time to a concrete
    // type.
    Time actual = ObjectMapperFactory.INSTANCE.readValue(temp, Time.class);
    Assert.assertNotNull(actual);
    Assert.assertEquals(expected.milliseconds(), actual.milliseconds(), "milliseconds() does not match.");
    Assert.assertEquals(expected.nanoseconds(), actual.nanoseconds(), "nanoseconds() does not match.");
  }
}
