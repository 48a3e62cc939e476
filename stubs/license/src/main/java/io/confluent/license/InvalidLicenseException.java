/*
 * Stand-in for the licence library's InvalidLicenseException (that library is not served by any
 * registry reachable here). See README.md, "Stand-ins".
 */
package io.confluent.license;

public class InvalidLicenseException extends Exception {

  public InvalidLicenseException(String message) {
    super(message);
  }
}
