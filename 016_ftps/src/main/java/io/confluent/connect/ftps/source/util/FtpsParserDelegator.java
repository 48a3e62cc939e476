package io.confluent.connect.ftps.source.util;

import io.confluent.connect.ftps.FtpsSourceConnectorConfig;

import java.util.List;

import org.apache.kafka.connect.source.SourceRecord;
import org.jetbrains.annotations.NotNull;

/**
 * Parser delegator that delegates the parsing method based on file extension
 * or on the configured parser type.
 */
public class FtpsParserDelegator{
  private String fileToParse;
  private AbstractFtpsParser parser;
  private final FtpsSourceConnectorConfig config;

  /**
   * Constructor of FtpsParserDelegator.
   * @param configuration FtpsSourceConnectorConfig
   */
  public FtpsParserDelegator(FtpsSourceConnectorConfig configuration) {
    this.config = configuration;
  }

  /**
   * Returns the current record offset of the parser
   * @return Record offset, or null if no parser is configured
   */
  public Long getRecordsRead() {
    // Stays null until configure() has been called for a file.
    if (parser == null) {
      return null;
    }
    return parser.getRecordOffset();
  }

  /**
   * Configures the parser delegator for some filepath
   * @param fileToParse file path of file to parse.
   */
  public void configure(String fileToParse) {
    this.fileToParse = fileToParse;
    String fileType = getFileType();

    // process() and skipRecords() depend on this parser, so configure() must be called first.
    parser = AbstractFtpsParser.getParser(fileType, config, fileToParse);
  }

  /**
   * Skips records using parser.
   * @param lastOffset Null if no previous offset
   */
  public void skipRecords(Long lastOffset) {
    if (lastOffset != null) {
      // lastOffset is the offset of the last record already emitted. Example: lastOffset 4 skips
      // records 0 to 4, and parsing resumes at record 5.
      parser.skipRecords(lastOffset + 1L);
    }
  }

  /**
   * Processes records using parser
   * @return List of SourceRecords
   */
  public List<SourceRecord> process() {
    return parser.process();
  }

  /**
   * Finishes parsing the current file, if a parser is configured.
   */
  public void finishParsing() {
    if (parser != null) {
      // Finished once: a second finish would wait for a reply to a transfer already completed.
      AbstractFtpsParser finished = parser;
      parser = null;
      finished.finishParsing();
    }
  }

  @NotNull
  private String getFileType() {
    String fileType;
    if (!config.getBoolean("ftps.ignore.file.extension")) {
      // With no '.' in the name, lastIndexOf gives -1 and the whole name becomes the type.
      // Lowercasing makes "CSV" and "csv" equivalent.
      fileType = fileToParse.substring(fileToParse.lastIndexOf('.') + 1).toLowerCase();
    } else {
      fileType = config.getString("ftps.parser.type").toLowerCase();
    }
    return fileType;
  }

}
