/*
 * Captures an SFTP input file's path, name, name without extension, length and modification time
 * once, then renders them as Connect headers for each record together with that record's offset.
 * lastModified is taken as epoch seconds, matching the task's seconds-to-millis conversion.
 */
package io.confluent.connect.sftp.source;

import java.time.Instant;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Headers;

public class Metadata {
  static final String HEADER_PATH = "file.path";
  static final String HEADER_NAME = "file.name";
  static final String HEADER_NAME_WITHOUT_EXTENSION = "file.name.without.extension";
  static final String HEADER_LAST_MODIFIED = "file.last.modified";
  static final String HEADER_LENGTH = "file.length";
  static final String HEADER_OFFSET = "file.offset";


  final String path;
  final String name;
  final String nameWithoutExtension;
  final long length;
  final Instant lastModified;

  public Metadata(final SftpInputFile inputFile) {
    this.path = inputFile.getInputPath();
    this.name = inputFile.getName();
    // Removes only the last extension; for example, "data.tar.gz" gives "data.tar".
    this.nameWithoutExtension = FilenameUtils.removeExtension(this.name);
    this.length = inputFile.getLength();
    this.lastModified = Instant.ofEpochSecond(inputFile.lastModified());
  }

  public Headers headers(long offset) {
    Headers headers = new ConnectHeaders();
    headers.addString(HEADER_PATH, this.path);
    headers.addString(HEADER_NAME, this.name);
    headers.addString(HEADER_NAME_WITHOUT_EXTENSION, this.nameWithoutExtension);
    headers.addLong(HEADER_LENGTH, this.length);
    headers.addLong(HEADER_OFFSET, offset);
    // The timestamp header is built from the second-precision instant, so its milliseconds are
    // always zero.
    headers.addTimestamp(HEADER_LAST_MODIFIED, Date.from(this.lastModified));
    return headers;
  }
}
