package io.confluent.connect.http.writer;

import java.io.IOException;
import java.util.List;

import org.apache.kafka.connect.sink.SinkRecord;

/**
 * Turns a batch of sink records into one request body string.
 */
public interface BodyFormatter {

  String formatBody(List<SinkRecord> records) throws IOException;
}
