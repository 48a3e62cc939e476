/*
 * Stand-in for the JUnit category marker of Kafka's test kit (org.apache.kafka.test), which the
 * Kafka 3.9 test jars no longer hold. See README.md, "Stand-ins".
 */
package org.apache.kafka.test;

public interface IntegrationTest {
}
