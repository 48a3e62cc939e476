/*
 * Gives each delivery guarantee one spelling, which is used both to parse the goal's settings and,
 * through @JsonValue, as its form in the manifest JSON.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The delivery guarantees a component can give, as spelled in the goal's configuration
 * ({@code atLeastOnce}, {@code exactlyOnce}).
 */
public enum DeliveryGuarantee {
  AT_LEAST_ONCE("atLeastOnce"),
  EXACTLY_ONCE("exactlyOnce");

  private final String xmlName;

  DeliveryGuarantee(String xmlName) {
    this.xmlName = xmlName;
  }

  /**
   * @return the guarantee spelled so in the configuration (any case), else null
   */
  public static DeliveryGuarantee parseXml(String name) {
    // The match ignores case, so ATLEASTONCE gives AT_LEAST_ONCE, while an unknown word or null
    // gives null and leaves rejection to the caller.
    for (DeliveryGuarantee guarantee : values()) {
      if (guarantee.xmlName.equalsIgnoreCase(name)) {
        return guarantee;
      }
    }
    return null;
  }

  /**
   * Returns the spellings in declaration order: atLeastOnce, then exactlyOnce.
   */
  public static List<String> names() {
    List<String> names = new ArrayList<>();
    for (DeliveryGuarantee guarantee : values()) {
      names.add(guarantee.xmlName);
    }
    return names;
  }

  @JsonValue
  @Override
  public String toString() {
    return xmlName;
  }
}
