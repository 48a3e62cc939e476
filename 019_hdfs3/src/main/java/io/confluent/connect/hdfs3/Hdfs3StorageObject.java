/*
 * Wraps one HDFS file as a StorageObject. The constructor opens an input stream right away,
 * getObjectContent returns that same stream, and close closes it. getContentLength and
 * getObjectMetadata ask the file system for the file's length by key on each call.
 */
package io.confluent.connect.hdfs3;

import io.confluent.connect.cloud.storage.source.StorageObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hdfs3StorageObject implements StorageObject {
  private static final Logger log = LoggerFactory.getLogger(Hdfs3SourceTask.class);
  private static final long LENGTH_ZERO = 0L;

  private FileSystem fileSystem;
  private String key;
  private InputStream stream;

  public Hdfs3StorageObject(FileSystem fileSystem, String fileName) {
    this.fileSystem = fileSystem;
    this.key = fileName;

    try {
      // Opening at construction means a missing or unreadable file fails here with a
      // ConnectException, not at the first read.
      this.stream = fileSystem.open(new Path(fileName));
    } catch (IOException e) {
      throw new ConnectException("Error configuring the Hdfs3 storage object", e);
    }
  }

  public String getKey() {
    return key;
  }

  public InputStream getObjectContent() {
    return stream;
  }

  public long getContentLength() {
    try {
      if (fileSystem == null) {
        log.info("Failed to get file from HDFS");
        return LENGTH_ZERO;
      }
      return fileSystem.getLength(new Path(key));
    } catch (IOException e) {
      throw new ConnectException(MessageFormat.format("Error getting content length for {0}", key),
          e);
    }
  }

  public void close() {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException e) {
      // The log names the file system, not the key of the file.
      log.error("Error closing the input stream for blob object {}:", fileSystem.getName(), e);
    }
  }

  public Object getObjectMetadata() {
    try {
      if (fileSystem == null) {
        log.info("Failed to get file from HDFS");
        return 0;
      }
      // Returns the file length as a boxed Long, the same value as getContentLength, not a
      // metadata object.
      return fileSystem.getLength(new Path(key));
    } catch (Exception e) {
      throw new ConnectException("error to get status", e);
    }
  }
}
