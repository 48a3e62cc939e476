/*
 * Describes one entry of the manifest's licenses list through chained setters; Jackson writes all
 * three fields through field visibility, and only logo can be read back.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A licence of the component; Maven fills it from a {@code <license>} of the goal's
 * {@code <licenses>}, else it is taken from the project's licences.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PluginLicense {
  private String name;
  private String url;
  private String logo;

  public PluginLicense setName(String name) {
    this.name = name;
    return this;
  }

  public PluginLicense setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getLogo() {
    return logo;
  }

  public PluginLicense setLogo(String logo) {
    this.logo = logo;
    return this;
  }
}
