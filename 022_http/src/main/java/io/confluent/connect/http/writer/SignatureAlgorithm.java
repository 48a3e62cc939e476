/*
 * Lists the algorithms a JWT may be signed with; getValidValues returns their names, which here is
 * only RS256.
 */
package io.confluent.connect.http.writer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum SignatureAlgorithm {
  RS256;

  public static List<String> getValidValues() {
    return Arrays.stream(SignatureAlgorithm.values()).map(SignatureAlgorithm::name).collect(
            Collectors.toList());
  }
}
