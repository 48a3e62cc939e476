/*
 * Carries the container image coordinates for the manifest. Field visibility ANY lets Jackson
 * serialise the private fields even though the class has no getters, and each setter returns this
 * so an image can be built in one chained expression.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

/**
 * The Docker image that ships the component.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DockerImage {
  private String namespace;
  private String name;
  private String tag;
  /**
   * Stores the list it is given without copying it.
   */
  private List<String> registries;

  public DockerImage setNamespace(String namespace) {
    this.namespace = namespace;
    return this;
  }

  public DockerImage setName(String name) {
    this.name = name;
    return this;
  }

  public DockerImage setTag(String tag) {
    this.tag = tag;
    return this;
  }

  public DockerImage setRegistries(List<String> registries) {
    this.registries = registries;
    return this;
  }
}
