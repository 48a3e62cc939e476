/*
 * Declares the single operation that writes a batch of sink records.
 */
package io.confluent.connect.http.writer;

import java.util.Collection;

import org.apache.kafka.connect.sink.SinkRecord;

public interface HttpWriter {
  void write(Collection<SinkRecord> records);
}
