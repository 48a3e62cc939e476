package io.confluent.connect.sftp.sink.format.tsv;

import com.csvreader.CsvWriter;

import io.confluent.connect.sftp.sink.storage.SftpOutputStream;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Writes tsv-lines to a stream. */
public class TsvRecordWriter implements RecordWriter {
  private static final Logger log = LoggerFactory.getLogger(TsvRecordWriter.class);

  /** Csv writer */
  private CsvWriter writer;

  /** Sftp output stream. Uses SFtpOutputStreams commit functionality */
  private SftpOutputStream sftpOut;

  /**
   * Creates Tsv writer for the given file name
   *
   * @param storage SftpSinkStorage
   * @param filename file name
   */
  TsvRecordWriter(SftpSinkStorage storage, String filename) {
    sftpOut = storage.create(filename, true);
    // Output encoding follows the JVM default charset, so it can differ between hosts.
    writer = new CsvWriter(sftpOut, '\t', Charset.defaultCharset());
  }

  /**
   * Writes sinkRecord to tsv
   *
   * @param record sinkRecord to be written
   */
  @Override
  public void write(SinkRecord record) {
    try {
      // Each tab-separated part of the value's string form becomes one column. String.split drops
      // trailing empty parts, so "a\tb\t\t" is written as two columns.
      writer.writeRecord(record.value().toString().split("\t"));
    } catch (IOException e) {
      throw new ConnectException("Writing records failed", e);
    }
  }

  /**
   * Commit writing records
   */
  @Override
  public void commit() {
    try {
      // Flush first so lines buffered in the CsvWriter reach sftpOut before it commits; otherwise
      // the commit would miss the latest records.
      writer.flush();
      sftpOut.commit();
    } catch (IOException e) {
      throw new ConnectException("Record commit failed", e);
    }
  }

  /**
   * Close record writer
   */
  @Override
  public void close() {
    if (writer != null) {
      writer.close();
      log.info("Sftp record writer closed");
    }
  }
}
