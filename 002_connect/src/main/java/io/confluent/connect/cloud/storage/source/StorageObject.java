/*
 * Handle to one opened storage object: key, content stream, length, metadata.
 */
package io.confluent.connect.cloud.storage.source;

import java.io.InputStream;

public interface StorageObject {
  String getKey();

  InputStream getObjectContent();

  long getContentLength();

  Object getObjectMetadata();

  void close();
}
