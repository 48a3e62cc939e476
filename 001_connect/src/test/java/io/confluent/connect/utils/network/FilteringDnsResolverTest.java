/*
 * Checks that the resolver rejects with ConnectException hosts in blocked address classes or
 * configured ranges. Every other host must resolve to exactly one address, and an invalid range
 * must fail at construction.
 */
package io.confluent.connect.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.Collections;

import org.apache.kafka.connect.errors.ConnectException;
import org.junit.Test;

public class FilteringDnsResolverTest {

  @Test
  public void rejectsDisallowedAddressesUnlessAllowed() throws Exception {
    FilteringDnsResolver resolver = new FilteringDnsResolver(true, false, true,
        Arrays.asList("203.0.113.0/24", "2001:db8::/32"), Collections.singletonList("127.0.0.2"));
    // Loopback, link-local and reserved addresses and addresses in the listed ranges, IPv4 and
    // IPv6 alike, must all fail.
    for (String host : new String[] {"127.0.0.1", "::1", "169.254.1.1", "240.0.0.1",
        "203.0.113.7", "2001:db8::5"}) {
      assertThrows(host, ConnectException.class, () -> resolver.resolve(host));
    }
    // The host given in the last constructor argument resolves although other loopback addresses
    // fail, and an address just outside a listed range resolves too.
    for (String host : new String[] {"127.0.0.2", "10.1.2.3", "203.0.114.1", "8.8.8.8"}) {
      assertEquals(host, 1, resolver.resolve(host).length);
    }

    FilteringDnsResolver privateOnly = new FilteringDnsResolver(false, true, false, null, null);
    for (String host : new String[] {"10.0.0.1", "172.16.5.5", "192.168.1.1", "fd00::1"}) {
      assertThrows(host, ConnectException.class, () -> privateOnly.resolve(host));
    }
    assertEquals(1, privateOnly.resolve("172.32.0.1").length);

    // A 33-bit prefix is longer than an IPv4 address, so construction fails.
    assertThrows(ConnectException.class, () -> new FilteringDnsResolver(
        false, false, false, Collections.singletonList("10.0.0.0/33"), null));
  }
}
