/*
 * Describes one format: its name, formatter class and settings, plus a factory that builds a
 * configured formatter from the properties meant for it.
 */
package io.confluent.connect.formatter.api;

import io.confluent.connect.utils.ConfigKeys;

import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;

/**
 * A formatter plug-in, found by {@link Formatters} through {@link java.util.ServiceLoader}: each
 * implementation is listed in META-INF/services/io.confluent.connect.formatter.api.FormatterProvider
 * of its jar.
 */
public interface FormatterProvider {

  /**
   * The name users set as the format, e.g. "json".
   */
  String name();

  Class<? extends Formatter> formatterClass();

  ConfigKeys configs();

  /**
   * Can throw ConfigException when the properties do not satisfy the formatter's definition.
   */
  Formatter create(Map<String, ?> properties) throws ConnectException, ConfigException;
}
