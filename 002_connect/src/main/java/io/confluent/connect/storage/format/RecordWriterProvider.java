/*
 * A factory of per-file writers; the extension ends each file name.
 */
package io.confluent.connect.storage.format;

/**
 * Opens record writers of one file format.
 */
public interface RecordWriterProvider<C> {

  String getExtension();

  RecordWriter getRecordWriter(C conf, String filename);
}
