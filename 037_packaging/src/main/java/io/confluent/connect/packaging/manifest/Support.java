/*
 * Holds the support provider's details for the manifest through chained setters. Jackson writes
 * all four fields through field visibility ANY, and only logo can be read back.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Who supports the component.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Support {
  private String providerName;
  private String summary;
  private String url;
  private String logo;

  public Support setProviderName(String providerName) {
    this.providerName = providerName;
    return this;
  }

  public Support setSummary(String summary) {
    this.summary = summary;
    return this;
  }

  public Support setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getLogo() {
    return logo;
  }

  public Support setLogo(String logo) {
    this.logo = logo;
    return this;
  }
}
