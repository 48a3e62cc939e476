/*
 * Lists the component kinds and gives each one spelling, the lower-case constant name, used by
 * toString, by names() and, through @JsonValue, in the manifest JSON.
 */
package io.confluent.connect.packaging.manifest;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of component, as given in {@code componentTypes} and written in lower case.
 */
public enum PluginType {
  SOURCE,
  SINK,
  TRANSFORM,
  CONVERTER;

  /**
   * @return the type named so, in any case, else null
   */
  public static PluginType parse(String name) {
    // The match ignores case, so Source gives SOURCE, while sauce or null gives null.
    for (PluginType type : values()) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Yields source, sink, transform and converter in declaration order; the mojo test expects
   * exactly this list in its error text.
   */
  public static List<String> names() {
    List<String> names = new ArrayList<>();
    for (PluginType type : values()) {
      names.add(type.toString());
    }
    return names;
  }

  @JsonValue
  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
