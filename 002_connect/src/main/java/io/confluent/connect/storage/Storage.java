/*
 * Operations on a store addressed by string paths: files are written as output streams and read
 * back as Avro seekable input, with C passed to the calls that need the config.
 */
package io.confluent.connect.storage;

import java.io.OutputStream;

import org.apache.avro.file.SeekableInput;

/**
 * A store that a storage sink writes its files to.
 *
 * @param <C> the connector config type
 * @param <L> what a listing returns
 */
public interface Storage<C, L> {

  boolean exists(String path);

  boolean create(String path);

  OutputStream create(String path, C conf, boolean overwrite);

  SeekableInput open(String path, C conf);

  OutputStream append(String path);

  void delete(String path);

  L list(String path);

  void close();

  String url();

  C conf();
}
