/*
 * Checks that the host of the URL stored under fieldKey does not resolve to a blocked address. It
 * runs only if at least one of the local, private or class E flags is on, and the CIDR deny and
 * allow lists are passed to the resolver along with those flags. The resolver reports a blocked
 * address by throwing ConnectException, and that message becomes the validation error.
 */
package io.confluent.connect.http;

import io.confluent.connect.utils.network.FilteringDnsResolver;
import io.confluent.connect.utils.validators.all.ConfigValidation;
import io.confluent.connect.utils.validators.all.ConfigValidationResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlIpValidator implements ConfigValidation.ConfigValidator {
  private static final Logger log = LoggerFactory.getLogger(UrlIpValidator.class);
  /**
   * The config key of the URL to check, so one class can validate different URL settings.
   */
  private final String fieldKey;

  public UrlIpValidator(String fieldKey) {
    this.fieldKey = fieldKey;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void ensureValid(Map<String, Object> parsedConfig, ConfigValidationResult result) {
    final boolean disallowLocalIps = (Boolean) parsedConfig.get("connection.disallow.local.ips");
    final boolean disallowPrivateIps =
        (Boolean) parsedConfig.get("connection.disallow.private.ips");
    final boolean disallowClassEIps =
        (Boolean) parsedConfig.get("connection.disallow.class.e.ips");
    final List<String> disallowCidrRanges =
        (List<String>) parsedConfig.get("connection.disallow.cidr.ranges");
    final List<String> allowCidrRanges =
        (List<String>) parsedConfig.get("connection.allow.cidr.ranges");
    final String url = (String) parsedConfig.get(fieldKey);

    // With all three flags off, nothing is resolved, even if CIDR lists are set.
    if (disallowLocalIps || disallowPrivateIps || disallowClassEIps) {
      final FilteringDnsResolver filteringDnsResolver = new FilteringDnsResolver(
          disallowLocalIps,
          disallowPrivateIps,
          disallowClassEIps,
          disallowCidrRanges,
          allowCidrRanges
      );
      final String host;
      try {
        final URL parsedUrl = new URL(url);
        host = parsedUrl.getHost();
        // The resolved addresses are ignored. Only a ConnectException thrown by the resolver
        // counts as a failure.
        filteringDnsResolver.resolve(host);
      } catch (UnknownHostException | MalformedURLException e) {
        // Unresolvable or malformed urls are not rejected here; validation is deferred
        log.debug("Could not resolve host for url " + url + ", delaying validation");
      } catch (ConnectException e) {
        // The resolver's message is recorded against the URL field, so the user sees why the
        // address was blocked.
        result.recordError(e.getMessage(), fieldKey);
      }
    }
  }
}
