/*
 * Contract for checking that a path is readable for a file type.
 */
package io.confluent.connect.sftp.source;

public interface DirectoryPermission {
  void ensureReadable(String path, String fileType);
}
