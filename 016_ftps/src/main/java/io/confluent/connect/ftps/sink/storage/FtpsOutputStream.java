/*
 * Streams the bytes of one file to an FTPS server and finishes the transfer. The path-based
 * constructor creates its own FtpsStorage, makes each missing directory under the configured
 * working directory, and opens the remote file stream; the other constructor takes an already open
 * stream and storage. Writes go straight to that stream. commit finalizes the compressor, closes
 * the stream, confirms the transfer with the server, and throws any failure that close recorded.
 */
package io.confluent.connect.ftps.sink.storage;

import io.confluent.connect.ftps.FtpsSinkConnectorConfig;
import io.confluent.connect.ftps.connection.FtpsStorage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpsOutputStream extends OutputStream {

  private static final Logger log = LoggerFactory.getLogger(FtpsOutputStream.class);
  private final Compressor compressor;
  private String filePath;
  private FtpsSinkConnectorConfig config;
  private final FtpsStorage storage;

  /**
   * Set by wrapForCompression and handed to the compressor when commit finalizes it.
   */
  private volatile OutputStream compressedOutputStream;
  private OutputStream outputStream;
  private boolean closed;
  /**
   * Holds the exception that close caught, so that commit can rethrow it wrapped; close itself
   * never throws.
   */
  private Exception closeFailure;

  public FtpsOutputStream(String filePath, FtpsSinkConnectorConfig config) {
    this.filePath = filePath;
    this.compressor = Compressor.valueOf(config.getString("ftps.compression.type"));
    this.config = config;
    this.storage = new FtpsStorage(config, false);
    createPath();
  }

  public FtpsOutputStream(OutputStream outputStream,
                          FtpsSinkConnectorConfig config,
                          FtpsStorage storage) {
    this.outputStream = outputStream;
    this.compressor = Compressor.valueOf(config.getString("ftps.compression.type"));
    this.storage = storage;
  }

  @Override
  public void write(int bytes) {
    try {
      outputStream.write(bytes);
      log.trace("Writing to {}", filePath);
    } catch (IOException e) {
      throw new ConnectException("Failed to write FTPS file", e);
    }
  }

  /**
   * Finalizing comes before close because after close the remote stream is shut.
   */
  public void commit() {
    compressor.finalize(compressedOutputStream);
    this.close();
    if (closeFailure != null) {
      throw new ConnectException("Failed to commit FTPS file " + filePath, closeFailure);
    }
  }

  public OutputStream wrapForCompression() {
    compressedOutputStream = compressor.wrapForOutput(this);
    return compressedOutputStream;
  }

  @Override
  public void close() {
    // Closing again would wait for a second reply to the finished transfer.
    if (closed) {
      return;
    }
    // The flag is set before the attempt, so a failed close is not retried and later calls,
    // including the one from commit, return at once.
    closed = true;
    try {
      outputStream.close();
      // Closing the data stream is not enough: the server's reply must confirm the transfer, and a
      // false result becomes a recorded failure.
      if (!storage.completePendingCommand()) {
        throw new IOException("The server did not complete the transfer of " + filePath);
      }
      storage.closeConnection();
      log.debug("Output stream closed");
    } catch (Exception e) {
      closeFailure = e;
      log.warn("Error when closing the output stream ", e);
    }
  }

  private void createPath() {
    // Create directories and move within each directory
    createPath(config.getString("ftps.working.dir"), filePath);
  }

  /**
   * Walks the path one segment at a time: for basePath /data and filePath topic/p=0/f.csv it
   * ensures /data/topic exists, then /data/topic/p=0, and finally opens /data/topic/p=0/f.csv for
   * writing.
   */
  private void createPath(String basePath, String filePath) {
    basePath = cleanupPath(basePath);
    filePath = cleanupPath(filePath);
    int directoryDelimiterIndex = filePath.indexOf("/");

    if (directoryDelimiterIndex != -1) {
      String directoryName = filePath.substring(0, directoryDelimiterIndex);
      String directoryToCreate = cleanupPath(basePath + "/" + directoryName);

      if (!storage.checkExistence(directoryToCreate)) {
        if (!storage.createDirectory(directoryToCreate)) {
          log.error("Failed to create directory {}", cleanupPath(basePath + "/" + directoryName));
          throw new ConnectException(
              String.format(
                  "Failed to create directory %s",
                  cleanupPath(basePath + "/" + directoryName)
              )
          );
        }
      }
      log.debug("Created directory: {}", cleanupPath(basePath + "/" + directoryName));
      createPath(
          basePath + "/" + directoryName,
          filePath.substring(directoryDelimiterIndex + 1)
      );

    } else {
      outputStream = storage.createFile(cleanupPath(basePath + "/" + filePath));
    }
  }

  private String cleanupPath(String path) {
    // Normalizing removes repeated separators and resolves . and .. segments, so a/./b//c becomes
    // a/b/c.
    Path normalized = Paths.get(path).normalize();
    return normalized.toString();
  }


}
