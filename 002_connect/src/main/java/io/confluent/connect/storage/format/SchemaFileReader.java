package io.confluent.connect.storage.format;

/**
 * Reads the schema of a file written in a format. No connector of this build reads schemas back.
 */
public interface SchemaFileReader<C, T> {
}
