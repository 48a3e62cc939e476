/*
 * Contract for a file opened over an SFTP channel, streamed, named and described by metadata;
 * close declares no checked exception.
 */
package io.confluent.connect.sftp.source;

import com.jcraft.jsch.ChannelSftp;

import java.io.Closeable;
import java.io.InputStream;

public interface FileReadable extends Closeable {
  InputStream openStream();
  long lastModified();
  @Override
  void close();
  Metadata metadata();
  String getName();

  void setSftpChannel(ChannelSftp channelSftp);

  InputStream getInputStream();
}
