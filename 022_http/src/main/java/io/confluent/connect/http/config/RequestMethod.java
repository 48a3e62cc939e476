/*
 * HTTP methods allowed for sink requests; getValidMethods lists their names, PUT, POST, PATCH, in
 * declaration order.
 */
package io.confluent.connect.http.config;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum RequestMethod {
  PUT, POST, PATCH;

  static List<String> getValidMethods() {
    return Arrays.stream(RequestMethod.values())
        .map(Enum::name)
        .collect(Collectors.toList());
  }
}
