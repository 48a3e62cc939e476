/*
 * Stand-in for the licence library's LicenseManager (that library is not served by any registry
 * reachable here). It always refuses: no licence is accepted, no trial is granted, and it makes
 * no network traffic. See README.md, "Stand-ins".
 */
package io.confluent.license;

import java.util.Map;

public class LicenseManager {

  private final String topic;

  /**
   * The client configs are ignored; no licence topic is read or written.
   */
  public LicenseManager(String topic, Map<String, Object> producerConfig,
                        Map<String, Object> consumerConfig, Map<String, Object> adminConfig) {
    this.topic = topic;
  }

  public License registerOrValidateLicense(String license) throws InvalidLicenseException {
    throw new InvalidLicenseException(
        "License validation refused: this build's licence manager (topic '" + topic
        + "') is a stand-in that accepts no licence");
  }

  public void stop() {
  }
}
