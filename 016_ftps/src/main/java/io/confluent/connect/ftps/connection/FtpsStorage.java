/*
 * Wraps the FTPS connection with the file operations the connector needs. These cover recursive
 * listing of files whose names match a pattern, lookup of one file's metadata, delete, move by
 * rename, existence and writability checks, directory creation, and read and write streams. Every
 * operation fetches the client through getFtpsClient, so a dropped connection is reopened before
 * the command is sent. The listing walks subdirectories depth first into one shared list and skips
 * the configured error and finished directories. Only one upload stream is kept: starting a new
 * one closes the previous stream and completes its transfer.
 */
package io.confluent.connect.ftps.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.errors.ConnectException;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsStorage {

  private static final Logger log =
      LoggerFactory.getLogger(FtpsStorage.class);
  private final FtpsConnection connection;
  /**
   * Filled by the recursive listing. It is cleared at the start of each getFileList call, and a
   * copy is returned.
   */
  private final List<String> filenames;
  private final String fileNameDelimiter = "/";
  private final AbstractConfig config;
  private final boolean withTimeZone;
  /**
   * The upload stream last opened by createFile, kept so the next createFile can close it and
   * finish its transfer first.
   */
  private OutputStream outputStream;


  public FtpsStorage(AbstractConfig config, boolean withTimeZone) {
    this.connection = new FtpsConnection(config);
    this.config = config;
    this.withTimeZone = withTimeZone;
    filenames = new ArrayList<>();
  }

  /**
   * Normalizes using the local file system's path rules. On a "/"-separated system, "/data/./in/"
   * becomes "/data/in": "." segments and the trailing slash are dropped, so paths compare equal to
   * the normalized error and finished paths.
   */
  private String cleanupPath(String path) {
    Path normalized = Paths.get(path).normalize();
    return normalized.toString();
  }

  /**
   * Gets the list of files under the provided path.
   *
   * @param path The path from which the files should be retrieved.
   * @return The list of ftpFiles.
   */
  public List<String> getFileList(String path) {
    String pattern = config.getString("ftps.input.file.pattern");
    log.trace("Getting file list from : {} with pattern : {}", path, pattern);
    path = cleanupPath(path);
    FTPFile[] fileList;
    try {
      // A listing failure yields an empty list instead of an error. In recursion a failure skips
      // only that subdirectory.
      fileList = connection.getFtpsClient(withTimeZone).listFiles(path);
    } catch (IOException e) {
      log.warn("Unable to list the files in path: {}. {}", path, e.getMessage());
      return new ArrayList<>();
    }
    // The list is cleared only after the listing succeeds, then refilled by parseFileList and its
    // recursion into subdirectories.
    filenames.clear();
    parseFileList(fileList, path);
    // A copy is returned so that the next call's clear does not empty a list the caller still
    // holds.
    return new ArrayList<>(filenames);
  }

  private void listSubdirectory(String path) {
    path = cleanupPath(path);
    try {
      parseFileList(connection.getFtpsClient(withTimeZone).listFiles(path), path);
    } catch (IOException e) {
      log.warn("Unable to list the files in path: {}. {}", path, e.getMessage());
    }
  }

  private void parseFileList(FTPFile[] fileList, String path) {
    String errorPath = cleanupPath(config.getString("ftps.error.path"));
    String finishedPath = cleanupPath(config.getString("ftps.finished.path"));
    String pattern = config.getString("ftps.input.file.pattern");
    // Skipping the error and finished directories keeps files already handled from being listed
    // again when they sit under the scanned path.
    if (errorPath.equals(path) || finishedPath.equals(path)) {
      return;
    }
    for (FTPFile file : fileList) {
      String fileName = file.getName();
      if (file.isDirectory()) {
        // The "." and ".." entries some servers return would otherwise recurse into the same
        // directory or its parent.
        if (!fileName.equals(".") && !fileName.equals("..")) {
          listSubdirectory(path + "/" + fileName);
        }
      } else if (fileName.matches(pattern)) {
        // At the root, "/" + "a.csv" gives "/a.csv". Elsewhere the delimiter is inserted, so "/in"
        // gives "/in/a.csv" rather than "/ina.csv".
        if (path.equals(fileNameDelimiter)) {
          filenames.add(path + fileName);
        } else {
          filenames.add(path + fileNameDelimiter + fileName);
        }
      }
    }
  }

  public boolean deleteFile(String filePath) {
    try {
      // A server refusal comes back as false, and only I/O failures throw.
      return connection.getFtpsClient(withTimeZone).deleteFile(filePath);
    } catch (IOException e) {
      log.error("Error when trying to delete file {}", filePath, e);
      throw new ConnectException(String.format("Error when trying to delete file %s", filePath), e);
    }
  }

  public FTPFile getFileFromPath(String filePath) {
    FTPFile[] ftpFile;
    try {
      ftpFile = connection.getFtpsClient(withTimeZone).listFiles(filePath);
    } catch (IOException e) {
      log.error("Unable to list the file corresponding to: {}. {}", filePath, e);
      throw new ConnectException(
          String.format("Error when trying to get file corresponding to %s", filePath), e);
    }
    return ftpFile[0];
  }

  /**
   * Same lookup as the method above, but it goes through the given connection instead of this
   * storage's own one.
   */
  public FTPFile getFileFromPath(String filePath, FtpsConnection connection) {
    FTPFile[] ftpFile;
    try {
      ftpFile = connection.getFtpsClient(withTimeZone).listFiles(filePath);
    } catch (IOException e) {
      log.error("Unable to list the file corresponding to: {}. {}", filePath, e);
      throw new ConnectException(
          String.format("Error when trying to get file corresponding to %s", filePath), e);
    }
    return ftpFile[0];
  }

  public boolean renameFile(String fromFileName, String toFileName) throws IOException {
    return connection.getFtpsClient(withTimeZone).rename(fromFileName, toFileName);
  }

  public boolean moveFile(String filePath, String destinationDirectory) {
    try {
      // The substring keeps the leading slash. "/in/a.csv" yields "/a.csv", so a destination of
      // "/done" becomes "/done/a.csv".
      String fileName = filePath.substring(filePath.lastIndexOf("/"));
      return renameFile(filePath, destinationDirectory + fileName);
    } catch (IOException e) {
      log.error("Error when trying to move file {}", filePath, e);
      throw new ConnectException(String.format("Error when trying to move file %s", filePath), e);
    }
  }

  public InputStream getInputStream(String path) {
    try {
      // Opens a download whose data is read from the returned stream. After that stream is closed,
      // completePendingCommand must be called before the client can send another command.
      return connection.getFtpsClient(withTimeZone).retrieveFileStream(path);
    } catch (IOException e) {
      log.error("Error when trying to retrieve file stream for {}", path, e);
      throw new ConnectException(
          String.format("Error when trying to retrieve file stream for %s", path), e);
    }
  }

  public boolean completePendingCommand() {
    try {
      return connection.getFtpsClient(withTimeZone).completePendingCommand();
    } catch (FTPConnectionClosedException e) {
      log.warn("Connection already closed");
      return false;
    } catch (IOException e) {
      log.error("Error when trying to complete pending command", e);
      throw new ConnectException("Error when trying to complete pending command", e);
    }
  }

  public void closeConnection() {
    connection.close();
  }

  public boolean checkExistence(String path) {
    try {
      // changeWorkingDirectory succeeds only for an existing directory the client can enter, so a
      // plain file gives false. It also leaves the shared client in that directory.
      return connection.getFtpsClient(withTimeZone).changeWorkingDirectory(path);
    } catch (IOException e) {
      log.error("Unable to check for the existence of: {}. {}", path, e);
      throw new ConnectException(String.format("Unable to check for the existence of: %s", path), e);
    }
  }

  public boolean checkExistenceAndWritablility(String path) {
    path = cleanupPath(path);
    boolean result = false;
    if (checkExistence(path)) {
      try {
        // Writability is probed by creating a subdirectory named tempDirectory, and the
        // makeDirectory result decides the answer. The result of the removal that follows is not
        // checked. A path that does not exist gives false without any probe.
        result =
            connection
                .getFtpsClient(withTimeZone)
                .makeDirectory(path + fileNameDelimiter + "tempDirectory");
        connection
            .getFtpsClient(withTimeZone)
            .removeDirectory(path + fileNameDelimiter + "tempDirectory");
      } catch (IOException e) {
        log.error("Error when trying to create temporary directory", e);
        throw new ConnectException("Error when trying to create temporary directory", e);
      }
    }
    return result;
  }

  public boolean createDirectory(String directoryPath) {
    try {
      // The makeDirectory result is not used and the existence check decides, so a directory that
      // was already there also yields true.
      connection.getFtpsClient(withTimeZone).makeDirectory(directoryPath);
      return checkExistence(directoryPath);
    } catch (IOException e) {
      log.error("Error when trying to create directory {}", directoryPath, e);
      throw new ConnectException(
          String.format("Error when trying to create directory %s", directoryPath), e);
    }
  }

  @NotNull
  public OutputStream createFile(String filePath) {
    try {
      // The previous upload must be closed and its transfer completed before a new store command
      // can go out on the same client.
      if (outputStream != null) {
        outputStream.close();
        completePendingCommand();
      }
      outputStream = connection.getFtpsClient(withTimeZone).storeFileStream(filePath);
      return outputStream;
    } catch (IOException e) {
      log.error("Error when trying to create file {}", filePath, e);
      throw new ConnectException(String.format("Error when trying to create file %s", filePath), e);
    }
  }
}
