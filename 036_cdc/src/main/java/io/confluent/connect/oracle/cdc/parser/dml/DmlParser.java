/*
 * Turns one DML statement string into a LogMinerDmlEntry.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

public interface DmlParser {
  LogMinerDmlEntry parse(String dml);
}
