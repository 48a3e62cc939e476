/*
 * Checks HostAndPort.fromString on IPv6 input. Malformed bracketed forms must throw
 * IllegalArgumentException. Bare, bracketed and bracketed-with-port forms must yield the host
 * without brackets and the expected port.
 */
package io.confluent.connect.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class HostAndPortTest {

  @Test(expected = IllegalArgumentException.class)
  public void shouldNotParseWhenMissingClosingBracket() {
    // An opening bracket with no closing bracket is rejected.
    HostAndPort.fromString("[::1:1234");
  }

  @Test(expected = IllegalArgumentException.class)
  public void shouldNotParseWhenColonAfterAddressButNoPort() {
    // A colon after the closing bracket must be followed by a port.
    HostAndPort.fromString("[::1]:");
  }

  @Test
  public void shouldParseIpv6AddressWithNoBracketOrPort() {
    assertValid("::1", "::1", null);
    String host = "2001:0db8:85a3:0000:0000:8a2e:0370:7334";
    assertValid(host, host, null);
  }

  @Test
  public void shouldParseIpv6AddressWithBracketOrPort() {
    // Brackets are stripped from the host, e.g. "[::1]" gives host "::1" and no port.
    assertValid("[::1]", "::1", null);
    String host = "2001:0db8:85a3:0000:0000:8a2e:0370:7334";
    assertValid("[" + host + "]", host, null);
  }

  @Test
  public void shouldParseIpv6AddressWithBracketAndPort() {
    assertValid("[::1]:1234", "::1", 1234);
  }

  /**
   * A null port means none was given; then hasPort must be false and getPort must return -1.
   */
  protected void assertValid(String hostAndPort, String expectedHost, Integer port) {
    HostAndPort actual = HostAndPort.fromString(hostAndPort);
    assertNotNull(actual);
    assertEquals(expectedHost, actual.getHost());
    if (port != null) {
      assertTrue(actual.hasPort());
      assertEquals(port.intValue(), actual.getPort());
    } else {
      assertFalse(actual.hasPort());
      assertEquals(-1, actual.getPort());
    }
  }
}
