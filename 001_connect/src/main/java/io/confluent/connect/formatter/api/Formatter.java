/*
 * Declares the formatter contract: the one abstract formatValue does the work, and the key and
 * record overloads route to it, so an implementation only has to supply that method and its
 * config.
 */
package io.confluent.connect.formatter.api;

import org.apache.kafka.connect.connector.ConnectRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * Turns a Connect key or value, with its schema (null when schemaless), into bytes.
 */
public interface Formatter {

  /**
   * Formats a record key; formatters that treat keys and values alike need not override it.
   */
  default byte[] formatKey(String topic, Schema schema, Object key) throws ConnectException {
    return formatValue(topic, schema, key);
  }

  byte[] formatValue(String topic, Schema schema, Object value) throws ConnectException;

  /**
   * Formats the record's value with the record's value schema.
   */
  default byte[] formatValue(ConnectRecord<?> record) throws ConnectException {
    // The record's key and key schema play no part here.
    return formatValue(record.topic(), record.valueSchema(), record.value());
  }

  FormatterConfig config();
}
