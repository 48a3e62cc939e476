/*
 * Wraps one remote file path on an SFTP channel as a readable source file: openStream fetches the
 * content through the channel and keeps the stream, close closes that kept stream, and
 * lastModified and getLength ask the server through lstat on each call. setSftpChannel can swap
 * the channel, and later calls then use the new one. getInputStream returns null until openStream
 * has succeeded. Failures from the SFTP library are rethrown as ConnectException.
 */
package io.confluent.connect.sftp.source;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.nio.file.Paths;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpInputFile implements FileReadable {
  private static final Logger log = LoggerFactory.getLogger(SftpInputFile.class);
  private ChannelSftp channelSftp;
  private InputStream inputStream;
  private String inputPath;

  private final Metadata metadata;

  public SftpInputFile(String path, ChannelSftp sftpChannel) {
    this.inputPath = path;
    this.channelSftp = sftpChannel;
    // Metadata is given this object, so it is built only after the path and channel fields are
    // assigned.
    this.metadata = new Metadata(this);
  }

  @Override
  public Metadata metadata() {
    return metadata;
  }

  @Override
  public void setSftpChannel(ChannelSftp sftpChannel) {
    this.channelSftp = sftpChannel;
  }

  @Override
  public InputStream openStream() {
    log.debug("Opening input stream for file {}", getName());
    try {
      // The stream is kept in the field so that close and getInputStream act on the most recently
      // opened one.
      inputStream = this.channelSftp.get(this.inputPath);
    } catch (SftpException e) {
      throw new ConnectException("Can not get input stream from sftp path: " + this.inputPath, e);
    }
    return inputStream;
  }

  @Override
  public void close() {
    // A null stream means openStream was never called or failed, and it is skipped; any error on
    // closing is logged, not thrown.
    try {
      log.debug("Closing input stream for file {}", this.inputPath);
      if (inputStream != null) {
        inputStream.close();
      }
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.warn("Error closing input stream for file: {}", inputPath, e);
      } else {
        log.warn("Error closing input stream for a file", e);
      }
    }
  }

  @Override
  public long lastModified() {
    try {
      // lstat describes a symbolic link itself rather than its target; getMTime gives the
      // modification time as the SFTP attributes carry it.
      return this.channelSftp.lstat(this.inputPath).getMTime();
    } catch (SftpException e) {
      throw new ConnectException("Exception occurred while getting lastModified time of file: "
              + this.inputPath + ":" + e.getMessage(), e);
    }
  }

  public long getLength() {
    try {
      return this.channelSftp.lstat(this.inputPath).getSize();
    } catch (SftpException e) {
      throw new ConnectException("Exception occurred while getting lastModified time of file: "
              + this.inputPath + ":" + e.getMessage(), e);
    }
  }

  @Override
  public String getName() {
    // Returns only the last path element, e.g. "/data/in/orders.json" gives "orders.json".
    return Paths.get(this.inputPath).getFileName().toString();
  }

  @Override
  public InputStream getInputStream() {
    return this.inputStream;
  }

  public String getInputPath() {
    return inputPath;
  }
}
