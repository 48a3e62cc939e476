/*
 * Holds the publisher's details for the manifest through chained setters. Jackson serialises all
 * five fields through field visibility ANY, and only username and logo have getters for other code
 * to read.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Who publishes the component; its username starts the archive's name.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Owner {
  /**
   * Written as owner.username in manifest.json; the mojo test expects a username starting with '-'
   * to fail the build.
   */
  private String username;
  private String type;
  private String name;
  private String url;
  private String logo;

  public String getUsername() {
    return username;
  }

  public Owner setUsername(String username) {
    this.username = username;
    return this;
  }

  public Owner setType(String type) {
    this.type = type;
    return this;
  }

  public Owner setName(String name) {
    this.name = name;
    return this;
  }

  public Owner setUrl(String url) {
    this.url = url;
    return this;
  }

  public String getLogo() {
    return logo;
  }

  public Owner setLogo(String logo) {
    this.logo = logo;
    return this;
  }
}
