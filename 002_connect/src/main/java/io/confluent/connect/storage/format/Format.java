/*
 * Bundles, for one file format, the provider of record writers, a schema reader and a Hive factory
 * returned untyped.
 */
package io.confluent.connect.storage.format;

/**
 * A file format of a storage sink, loaded from {@code format.class}.
 */
public interface Format<C, T> {

  RecordWriterProvider<C> getRecordWriterProvider();

  SchemaFileReader<C, T> getSchemaFileReader();

  Object getHiveFactory();
}
