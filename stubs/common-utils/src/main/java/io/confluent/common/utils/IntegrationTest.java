/*
 * Stand-in for the maker's common utilities library (not served by any registry reachable here):
 * the JUnit category that marks integration tests. See README.md, "Stand-ins".
 */
package io.confluent.common.utils;

public interface IntegrationTest {
}
