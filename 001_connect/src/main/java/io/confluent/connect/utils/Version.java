/*
 * Reads the version through Package.getImplementationVersion of the given class, so a class
 * without a package or without that manifest entry reports unknown.
 */
package io.confluent.connect.utils;

/**
 * Version of a plug-in, as the Implementation-Version entry of the manifest of the jar that holds
 * the class.
 */
public class Version {

  private static final String UNKNOWN = "unknown";

  /**
   * @return the version, or "unknown" when the class is not loaded from a jar with that entry
   */
  public static String forClass(Class<?> cls) {
    Package pkg = cls.getPackage();
    String version = pkg != null ? pkg.getImplementationVersion() : null;
    return version != null ? version : UNKNOWN;
  }
}
