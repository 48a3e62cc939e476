/*
 * Kinds of row change a record context can report as opType.
 */
package io.confluent.connect.oracle.cdc.template;

public enum OpType {
  READ,
  INSERT,
  UPDATE,
  DELETE,
  TRUNCATE,
  SEL_LOB_LOCATOR,
  UNKNOWN;
}
