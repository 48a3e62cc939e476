/*
 * Percent-encodes a value for use as a single URL path segment.
 */
package io.confluent.connect.http.writer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Percent-encodes values put into a URL path.
 */
class UriUtils {

  /**
   * Encodes one path segment: "a b/c" gives "a%20b%2Fc".
   */
  static String encodePathComponent(String value) throws UnsupportedEncodingException {
    // A literal plus is already %2B at this point, so only the pluses that URLEncoder made from
    // spaces become %20.
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
  }
}
