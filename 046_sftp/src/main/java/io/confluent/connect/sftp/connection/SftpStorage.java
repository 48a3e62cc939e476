/*
 * Wraps one SFTP channel for listing, reading, writing and deleting remote files. Listing walks a
 * directory tree depth-first and skips hidden, error and finished directories. It collects the
 * normalized paths of files whose name matches a regular expression. setChannelSftp swaps the
 * channel that all later calls use.
 */
package io.confluent.connect.sftp.connection;

import com.google.re2j.Pattern;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpStorage {

  private static final Logger log = LoggerFactory.getLogger(SftpStorage.class);

  private ChannelSftp channelSftp;

  public SftpStorage(ChannelSftp sftpChannel) {
    this.channelSftp = sftpChannel;
  }

  public void setChannelSftp(ChannelSftp channelSftp) {
    this.channelSftp = channelSftp;
  }


  /**
   * Results keep discovery order, with duplicates removed; an unlistable root gives an empty list,
   * not an error.
   */
  public List<String> getFileList(String path, String errorPath, String finishedPath,
                                  String pattern) {
    log.trace("Getting file list from : {} with pattern : {}", path, pattern);
    LinkedHashSet<String> filenames = new LinkedHashSet<>();
    getFileListHelper(path, errorPath, finishedPath, pattern, filenames);
    log.trace("Got file list with {} items.", filenames.size());
    return new ArrayList<>(filenames);
  }

  /**
   * Only SftpException from ls is caught, so an unlistable directory is skipped while its siblings
   * continue; a disconnected channel throws ConnectException, which aborts the whole walk.
   */
  private void getFileListHelper(
      String path,
      String errorPath,
      String finishedPath,
      String pattern,
      LinkedHashSet<String> filenames
  ) {
    Vector<ChannelSftp.LsEntry> filelist;
    try {
      if (!this.channelSftp.isConnected()) {
        throw new ConnectException("Sftp channel not established");
      }
      filelist = this.channelSftp.ls(path);
    } catch (SftpException e) {
      if (log.isDebugEnabled()) {
        log.warn("Unable to list the files in path: {}. {}", path, e.getMessage());
      } else {
        log.warn("Unable to list the files in path with exception: {}", e.getMessage());
      }
      return;
    }
    for (ChannelSftp.LsEntry entry : filelist) {
      // The `ls` method can return paths with multiple slashes if `path` includes multiple slashes,
      // which may lead to incorrectly resolved paths.
      // Therefore, we normalize the absolute path before appending it to our filenames list.
      String currentAbsolutePath = Paths.get(path).resolve(entry.getFilename()).toString();
      // For example, path /data//in and entry a.csv give /data/in/a.csv; errorPath and
      // finishedPath must be in this form to be excluded.
      String normalizedPath = cleanupPath(currentAbsolutePath);
      if (entry.getAttrs().isDir()) {
        // Ignore hidden folders
        if (!entry.getFilename().startsWith(".")
            && !errorPath.equals(normalizedPath)
            && !finishedPath.equals(normalizedPath)) {
          getFileListHelper(normalizedPath, errorPath, finishedPath, pattern, filenames);
        }
      } else {
        // The pattern must match the whole bare filename, not the path: .*\.csv accepts a.csv but
        // not a.csv.bak.
        if (patternIsTrue(entry.getFilename(), pattern)) {
          filenames.add(normalizedPath);
        }
      }
    }
  }

  private boolean patternIsTrue(String filename, String pattern) {
    // Compiled again for every file; an invalid expression throws during the walk.
    Pattern regex = Pattern.compile(pattern);
    return regex.matcher(filename).matches();
  }

  public InputStream get(String path) throws SftpException {
    return this.channelSftp.get(path);
  }

  public OutputStream put(String path) throws SftpException {
    return this.channelSftp.put(path);
  }

  public void removeFile(String path) throws SftpException {
    this.channelSftp.rm(path);
  }

  public void removeDir(String path) throws SftpException {
    this.channelSftp.rmdir(path);
  }

  public String getAbsolutePath(String path) throws SftpException {
    return channelSftp.realpath(path);
  }

  /**
   * Uses local file system rules, for example /a//b/../c becomes /a/c.
   */
  public static String cleanupPath(String path) {
    Path p = Paths.get(path).normalize();
    return p.toString();
  }
}
