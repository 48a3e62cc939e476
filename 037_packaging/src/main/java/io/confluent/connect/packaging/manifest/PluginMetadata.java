/*
 * Gathers everything written to manifest.json in one object: the descriptive strings, the nested
 * Owner, Support, DockerImage and PluginFeatures, and the licence, type, tag and requirement
 * collections. Every setter returns this so the whole manifest can be assembled in one chain.
 * Jackson serialises each private field through field visibility ANY, so nested objects without
 * getters still appear in the output. Getters exist only for values other code reads back, such as
 * name, version, the logo, owner, support, licences and plugin types. Collections are stored as
 * passed, so a caller that later changes its list or set also changes what is exported.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;
import java.util.Set;

/**
 * The component's manifest, written as manifest.json at the top of the archive.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PluginMetadata {
  /**
   * Written as the manifest's name, for example mqtt-connector in the mojo test.
   */
  private String name;
  private String version;
  private String title;
  private String description;
  private String logo;
  private String documentationUrl;
  private String sourceUrl;
  private Owner owner;
  private Support support;
  private DockerImage dockerImage;
  /**
   * In the mojo test this list comes from the Maven project's licences when the goal sets none.
   */
  private List<PluginLicense> licenses;
  private Set<PluginType> pluginTypes;
  private Set<String> tags;
  private Set<String> requirements;
  /**
   * Held as text; the mojo test expects a four-digit year, a two-digit month and a two-digit day
   * joined by dashes.
   */
  private String releaseDate;
  private PluginFeatures features;

  public String getName() {
    return name;
  }

  public PluginMetadata setName(String name) {
    this.name = name;
    return this;
  }

  public String getVersion() {
    return version;
  }

  public PluginMetadata setVersion(String version) {
    this.version = version;
    return this;
  }

  public PluginMetadata setTitle(String title) {
    this.title = title;
    return this;
  }

  public PluginMetadata setDescription(String description) {
    this.description = description;
    return this;
  }

  public String getLogo() {
    return logo;
  }

  public PluginMetadata setLogo(String logo) {
    this.logo = logo;
    return this;
  }

  public PluginMetadata setDocumentationUrl(String documentationUrl) {
    this.documentationUrl = documentationUrl;
    return this;
  }

  public PluginMetadata setSourceUrl(String sourceUrl) {
    this.sourceUrl = sourceUrl;
    return this;
  }

  public Owner getOwner() {
    return owner;
  }

  public PluginMetadata setOwner(Owner owner) {
    this.owner = owner;
    return this;
  }

  public Support getSupport() {
    return support;
  }

  public PluginMetadata setSupport(Support support) {
    this.support = support;
    return this;
  }

  public PluginMetadata setDockerImage(DockerImage dockerImage) {
    this.dockerImage = dockerImage;
    return this;
  }

  public List<PluginLicense> getLicenses() {
    return licenses;
  }

  public PluginMetadata setLicenses(List<PluginLicense> licenses) {
    this.licenses = licenses;
    return this;
  }

  public Set<PluginType> getPluginTypes() {
    return pluginTypes;
  }

  public PluginMetadata setPluginTypes(Set<PluginType> pluginTypes) {
    this.pluginTypes = pluginTypes;
    return this;
  }

  public PluginMetadata setTags(Set<String> tags) {
    this.tags = tags;
    return this;
  }

  public PluginMetadata setRequirements(Set<String> requirements) {
    this.requirements = requirements;
    return this;
  }

  public PluginMetadata setReleaseDate(String releaseDate) {
    this.releaseDate = releaseDate;
    return this;
  }

  public PluginMetadata setFeatures(PluginFeatures features) {
    this.features = features;
    return this;
  }
}
