/*
 * Maps one version entry from JSON; compareTo parses both version texts as BigDecimal, so a text
 * that isn't a number throws NumberFormatException.
 */
package io.confluent.salesforce.rest.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.math.BigDecimal;

/**
 * One entry of /services/data/; versions order by their number, so "9.0" comes before "52.0".
 */
public class ApiVersion extends GenericJson implements Comparable<ApiVersion> {
  @Key
  private String label;
  @Key
  private String url;
  @Key
  private String version;

  public String version() {
    return version;
  }

  @Override
  public int compareTo(ApiVersion other) {
    return new BigDecimal(version).compareTo(new BigDecimal(other.version));
  }
}
