package io.confluent.connect.sftp.source;

import com.jcraft.jsch.ChannelSftp;

import java.io.Closeable;

public interface FileCleanable extends Closeable {
  /**
   * Returns a policy bound to a single input file; the task calls this once for each file it
   * starts reading.
   */
  FileCleanable create(AbstractSftpSourceConnectorConfig config, FileReadable inputFile);

  void setSftpChannel(ChannelSftp channelSftp);
  /**
   * Tasks to perform when a file is successfully processed.
   * This may include just closing the file, archiving or
   * deleting the source file.
   */
  void performSuccessTasks();

  /**
   * Any tasks to perform if an error occurs while processing
   * the input file.
   */
  void performErrorTasks();
}
