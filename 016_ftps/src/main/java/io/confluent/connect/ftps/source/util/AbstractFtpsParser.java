/*
 * Holds what every file parser shares. The constructor opens a dedicated storage connection and an
 * input stream on one file, and the static factory picks the subclass by file type. Subclasses
 * read that stream and turn entries into records with createRecord, which tags each record with
 * the file name as partition and a numeric offset. Timestamps come from the file's modification
 * time, the processing time, or a Date field of the value. finishParsing must be called after
 * reading to close the stream and then the connection.
 */
package io.confluent.connect.ftps.source.util;

import com.google.common.collect.ImmutableMap;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;
import io.confluent.connect.ftps.connection.FtpsConnection;
import io.confluent.connect.ftps.connection.FtpsStorage;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;

abstract class AbstractFtpsParser {

  protected FtpsSourceConnectorConfig config;
  protected String fileToParse;
  protected FtpsStorage storage;
  protected Long recordOffset;
  protected InputStream inputStream;

  /**
   * recordOffset starts at 0. The stream and connection opened here stay open until finishParsing
   * runs.
   */
  public AbstractFtpsParser(FtpsSourceConnectorConfig config, String fileToParse) {
    this.config = config;
    this.fileToParse = fileToParse;
    this.recordOffset = 0L;
    this.storage = new FtpsStorage(config, true);
    inputStream = storage.getInputStream(fileToParse);
  }

  /**
   * Static factory method to get a parser for a file based on the file type.
   *
   * @param fileType     type of file to parse
   * @param config       config of the FTPSSourceConnector
   * @param fileToParse  path of the file to parse
   * @return parser for the configured file type
   */
  public static AbstractFtpsParser getParser(
      String fileType,
      FtpsSourceConnectorConfig config,
      String fileToParse
  ) {
    // The switch matches only the exact lowercase strings csv, txt and json. Any other type throws
    // a ConnectException, and a null type makes the String switch throw a NullPointerException.
    switch(fileType) {
      case "csv":
        return new FtpsCsvParser(config, fileToParse);
      case "txt":
        return new FtpsTxtParser(config, fileToParse);
      case "json":
        return new FtpsJsonParser(config, fileToParse);
      default:
        throw new ConnectException(String.format("Unable to determine parser for %s", fileToParse));
    }
  }

  public Long getRecordOffset() {
    return recordOffset;
  }

  abstract List<SourceRecord> process();

  abstract void skipRecords(Long lastOffset);

  protected abstract Logger getLogger();

  protected SourceRecord createRecord(
      SchemaAndValue key,
      SchemaAndValue value,
      Long timestamp,
      Long recordOffset
  ) {
    // The fileName partition and the offset key are what FtpsSourceTask reads back from offset
    // storage on restart.
    final Map<String, ?> sourceOffset = ImmutableMap.of("offset", recordOffset);
    final Map<String, ?> sourcePartition = ImmutableMap.of("fileName", fileToParse);
    // A null key gives a record with a null key schema and key value. The value must not be null,
    // since its schema and value are read unconditionally.
    return new SourceRecord(
        sourcePartition,
        sourceOffset,
        config.getString("kafka.topic"),
        null, // partition will be inferred by the framework
        null != key ? key.schema() : null,
        null != key ? key.value() : null,
        value.schema(),
        value.value(),
        timestamp
    );
  }

  /**
   * The timestamp to use based on the configuration option ftps.timestamp.mode.
   *
   * @return timestamp in milliseconds
   */
  protected Long getTimestamp() {
    // FILE_TIME opens and closes a fresh connection on every call to read the file's modification
    // time, and PROCESS_TIME uses the current wall clock. Any other mode throws
    // UnsupportedOperationException, which the Struct overload catches.
    final String timestampMode = config.getString("ftps.timestamp.mode");
    if (timestampMode.equals(FtpsSourceConnectorConfig.TimestampMode.FILE_TIME.toString())) {
      FtpsConnection connection = new FtpsConnection(config);
      FTPFile ftpFile = storage.getFileFromPath(fileToParse, connection);
      connection.close();
      return ftpFile.getTimestamp().getTimeInMillis();
    } else if (timestampMode.equals(FtpsSourceConnectorConfig.TimestampMode.PROCESS_TIME.toString())) {
      return Instant.now().toEpochMilli();
    } else {
      throw new UnsupportedOperationException(
          String.format(
              "Unsupported timestamp mode. %s",
              config.getString("ftps.timestamp.mode")
          )
      );
    }
  }

  protected Long getTimestamp(Struct valueStruct) {
    // The file-time and process-time modes are tried first. Only FIELD reads the configured field,
    // which must hold a java.util.Date, such as a Timestamp-typed schema field. Any other mode
    // rethrows the exception.
    try {
      return getTimestamp();
    } catch (UnsupportedOperationException e) {
      String timestampMode = config.getString("ftps.timestamp.mode");
      if (timestampMode.equals(FtpsSourceConnectorConfig.TimestampMode.FIELD.toString())) {
        String timestampField = config.getString("ftps.timestamp.field");
        getLogger().trace("Creating new record. Reading date from timestamp field '{}'",
            timestampField
        );
        Date date = (Date) valueStruct.get(timestampField);
        return date.getTime();
      } else {
        throw e;
      }
    }
  }

  public void finishParsing()
  {
    try {
      // The stream is closed before the pending command is completed, and the connection is closed
      // last. An IOException in these steps is logged and rethrown as a ConnectException.
      inputStream.close();
      this.storage.completePendingCommand();
      // Each parser logs in on its own connection; it ends with the file.
      this.storage.closeConnection();
    } catch (IOException e) {
      getLogger().error(
          "Error when trying to close the file stream for {}", fileToParse, e
      );
      throw new ConnectException(
          String.format("Error when trying to close the file stream for %s", fileToParse), e
      );
    }

  }
}
