/*
 * Wraps a CSVReader and counts the rows consumed, so a task can record a row offset and resume
 * from it. Only readNext advances the counter, and only for a non-null row; peek and
 * readNextQuietly leave it unchanged. fastForward calls readNext until the counter reaches the
 * target or the file ends.
 */
package io.confluent.connect.sftp.source;

import com.opencsv.CSVReader;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpCsvReaderWrapper {
  private static final Logger log = LoggerFactory.getLogger(SftpCsvReaderWrapper.class);
  private final CSVReader csvReader;
  /**
   * Number of rows returned by readNext; 0 for a fresh reader.
   */
  private long internalOffsetCounter = 0;


  SftpCsvReaderWrapper(CSVReader csvReader) {
    this.csvReader = csvReader;
  }

  synchronized String[] peek() throws IOException {
    return this.csvReader.peek();
  }

  synchronized String[] readNextQuietly() throws IOException {
    return this.csvReader.readNext();
  }

  String[] readNext() throws IOException {
    String[] result = readNextQuietly();
    if (result != null) {
      internalOffsetCounter++;
    }
    return result;
  }

  Long getOffset() {
    return internalOffsetCounter;
  }

  boolean isEof() throws IOException {
    return peek() == null;
  }
  void fastForward(Long destinationOffset) throws IOException {
    if (destinationOffset != null) {
      // A target behind the current offset only triggers a warning; the loop below then does not
      // run, and the reader is not rewound.
      if (destinationOffset < getOffset()) {
        log.warn(
                "Attempt to fast-forward a csv reader to an offset of {} which is " +
                        "behind the reader's current offset of {}",
                destinationOffset.intValue(),
                getOffset()
        );
      }
      log.trace("Found previous offset {}. Skipping {} line(s).", getOffset(),
          destinationOffset.intValue() - getOffset());
      // Fast forward past previously-seen lines
      while (getOffset() < destinationOffset && readNext() != null) {
        log.trace("Skipped row at offset {}", getOffset() - 1);
      }
    }
  }
}
