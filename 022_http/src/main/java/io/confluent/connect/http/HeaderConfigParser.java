/*
 * Turns one header setting into HTTP headers through a single shared parser instance.
 */
package io.confluent.connect.http;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.kafka.common.config.ConfigException;

/**
 * Parses a headers setting such as {@code Accept:application/json|X-Id:7}: entries are split on
 * the literal separator, and each entry into name and value at its first colon.
 */
public class HeaderConfigParser {

  private static final HeaderConfigParser INSTANCE = new HeaderConfigParser();

  public static HeaderConfigParser getInstance() {
    return INSTANCE;
  }

  public List<Header> parseHeadersConfig(String configName, String value, String separator) {
    List<Header> headers = new ArrayList<>();
    // A null or blank value yields an empty list instead of an error.
    if (value == null || value.trim().isEmpty()) {
      return headers;
    }
    // The separator is quoted so that a regex character such as | is split on literally; split
    // also drops trailing empty entries.
    for (String entry : value.split(Pattern.quote(separator))) {
      int colon = entry.indexOf(':');
      // -1 means no colon and 0 means an empty name; either one fails the whole setting.
      if (colon < 1) {
        throw new ConfigException(configName, value,
            "Each header must be given as name:value, separated by '" + separator + "'");
      }
      // Splitting at the first colon keeps later colons in the value, e.g. X-Url:h:80 gives name
      // X-Url and value h:80.
      headers.add(new BasicHeader(entry.substring(0, colon).trim(),
          entry.substring(colon + 1).trim()));
    }
    return headers;
  }
}
