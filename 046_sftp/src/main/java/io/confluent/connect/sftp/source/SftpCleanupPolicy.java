/*
 * Decides what happens to an input file after processing. On success, the variant chosen by create
 * moves it to finishedPath, deletes it, or leaves it in place; on error, all three variants move
 * it to errorPath. A base instance works as a factory: create reads the configured policy and
 * builds a Move, Delete or None for one file, copying this instance's error path, finished path
 * and channel. Moving renames the file into the target directory under its own name; a failed
 * rename is only logged, while a failed delete raises ConnectException.
 */
package io.confluent.connect.sftp.source;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.nio.file.Paths;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpCleanupPolicy implements FileCleanable {
  private static final Logger log = LoggerFactory.getLogger(SftpCleanupPolicy.class);
  protected final String inputFile;
  protected final String errorPath;
  protected final String finishedPath;
  /**
   * Not final so setSftpChannel can swap it, but instances built by create copy the reference at
   * creation and do not see later swaps.
   */
  protected ChannelSftp channel;

  protected SftpCleanupPolicy(String inputFile, String errorPath, String finishedPath, ChannelSftp channel) {
    this.inputFile = inputFile;
    this.errorPath = errorPath;
    this.finishedPath = finishedPath;
    this.channel = channel;
  }

  public void setSftpChannel(ChannelSftp channel) {
      this.channel = channel;
  }

  public FileCleanable create(AbstractSftpSourceConnectorConfig config, FileReadable inputFile) {
    // The argument must be an SftpInputFile; any other FileReadable fails this cast with
    // ClassCastException.
    SftpInputFile in = (SftpInputFile) inputFile;
    String file = in.getInputPath();
    SftpCleanupPolicy result;
    switch (config.cleanupPolicy()) {
      case MOVE:
        result = new SftpCleanupPolicy.Move(file, errorPath, finishedPath, channel);
        break;
      case DELETE:
        result = new SftpCleanupPolicy.Delete(file, errorPath, finishedPath, channel);
        break;
      case NONE:
        result = new SftpCleanupPolicy.None(file, errorPath, finishedPath, channel);
        break;
      default:
        // Reached only if the policy has a value not handled by the cases above.
        throw new UnsupportedOperationException(String.format("%s is not supported", config.cleanupPolicy()));
    }
    return result;
  }
  /**
   * The base does nothing on success; Move, Delete and None override this.
   */
  public void performSuccessTasks() {
  }

  protected void removeFile(String file) throws SftpException {
    channel.rm(file);
  }

  protected void moveToDirectory(String outputDirectory) {
    log.trace("Moving input file {} to output directory {}.", inputFile, outputDirectory);

    SftpDirectoryPermission sftpDirectoryPermission = new SftpDirectoryPermission(channel);
    // For example, inputFile "/in/a.csv" and outputDirectory "/done" give the destination
    // "/done/a.csv".
    String fileName = Paths.get(inputFile).getFileName().toString();
    String prependedOutputDir = Paths.get(outputDirectory).resolve(fileName).toString();

      try {
        // If the rename fails, the file stays where it is and no exception escapes. Checking
        // whether a file with the same name already exists in the output directory only decides
        // which message gets logged.
        channel.rename(inputFile, prependedOutputDir);
      } catch (SftpException e) {
          if (!sftpDirectoryPermission.isFileExist(outputDirectory, fileName)) {
            // Full paths and the exception appear only at debug level; otherwise a generic message
            // without paths is logged.
            if (log.isDebugEnabled()) {
              log.warn(
                      "Error occurred while moving file from {} to {}: {}",
                      inputFile,
                      prependedOutputDir,
                      e
              );
            } else {
              log.warn(
                      "Error occurred while moving file from source to destination"
              );
            }
          } else {
            if (log.isDebugEnabled()) {
              log.info(
                      "{} file already exists in destination {}, please make sure to clear the {} directory "
                              + " of files that should be reprocessed. Cannot overwrite destination file, {} will not be moved.",
                      inputFile,
                      prependedOutputDir,
                      outputDirectory,
                      inputFile
              );
            } else {
              log.info(
                      "Input file already exists in destination directory. Cannot overwrite destination file, will not be moved"
              );
            }
          }
        }
      }

  /**
   * Nothing to close, because the channel is supplied from outside and is not closed by this
   * class.
   */
  public void close() {
  }

  public void performErrorTasks() {
    if (log.isDebugEnabled()) {
      log.error(
              "Error during processing, moving {} to {}.",
              inputFile,
              errorPath);
    } else {
      // Without debug logging, the config key names are printed in place of the actual paths.
      log.error(
              "Error during processing, moving {} to {}.",
              "input.path",
              "error.path"
      );
    }
    moveToDirectory(errorPath);
  }

  class Move extends SftpCleanupPolicy {
    protected Move(String inputFile, String errorPath, String finishedPath, ChannelSftp channel) {
      super(inputFile, errorPath, finishedPath, channel);
    }

    @Override
    public void performSuccessTasks() {
      if (log.isDebugEnabled()) {
        log.debug("Moving file {}", inputFile);
      }

      moveToDirectory(finishedPath);

      if (log.isDebugEnabled()) {
        log.debug("Moved file {} to {}", inputFile, finishedPath);
      }
    }
  }

  class Delete extends SftpCleanupPolicy {
    protected Delete(String inputFile, String errorPath, String finishedPath, ChannelSftp channel) {
      super(inputFile, errorPath, finishedPath, channel);
    }

    @Override
    public void performSuccessTasks() {
      try {
        if (log.isDebugEnabled()) {
          log.debug("Deleting file {}", inputFile);
        }
        // Unlike a failed move, a failed delete is raised as ConnectException so the caller sees
        // it.
        removeFile(inputFile);
        if (log.isDebugEnabled()) {
          log.debug("Deleted file {}", inputFile);
        }
      } catch (SftpException e) {
        throw new ConnectException("Can not remove file: " + inputFile, e);
      }
    }
  }

  class None extends SftpCleanupPolicy {
    protected None(String inputFile, String errorPath, String finishedPath, ChannelSftp channel) {
      super(inputFile, errorPath, finishedPath, channel);
    }

    @Override
    public void performSuccessTasks() {
      log.trace("Leaving {}", inputFile);
    }
  }
}
