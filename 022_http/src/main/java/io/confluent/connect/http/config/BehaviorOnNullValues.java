/*
 * Enumerates four ways a record with a null value may be handled.
 */
package io.confluent.connect.http.config;

public enum BehaviorOnNullValues {
  IGNORE, DELETE, LOG, FAIL
}
