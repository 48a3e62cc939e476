/*
 * Runs the Reporter against the in-process broker. One test writes a result and an error and reads
 * each back from its topic with its headers. The other shows that a Reporter configured with no
 * brokers still answers every report.
 */
package io.confluent.connect.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.sink.SinkRecord;
import org.junit.ClassRule;
import org.junit.Test;

public class ReporterTest {

  /**
   * One cluster is started for the whole class and shared by both tests.
   */
  @ClassRule
  public static final LocalKafkaBroker KAFKA = new LocalKafkaBroker();

  private final SinkRecord record =
      new SinkRecord("orders", 2, Schema.STRING_SCHEMA, "k1", Schema.STRING_SCHEMA, "v1", 41L);

  @Test
  public void reportsResultsAndErrorsToTheirTopics() throws Exception {
    Map<String, Object> props = new HashMap<>();
    props.put("bootstrap.servers", KAFKA.bootstrapServers());
    props.put("error.topic.value.format", "string");
    Reporter reporter = new Reporter();
    // Results go to "sink-success" and errors to "failures", as the reads below show.
    reporter.configure(new ReporterConfig("sink", null, "failures", props));
    // Waiting on each future before close means the records are written before the topics are
    // read.
    reporter.reportResult(record, Schema.STRING_SCHEMA, "sent").get();
    reporter.reportError(record, Collections.singletonMap("status_code", "500"),
        Schema.STRING_SCHEMA, "refused").get();
    reporter.close();

    ConsumerRecord<byte[], byte[]> result = single(KAFKA.consume("sink-success", 1));
    // The key and the result value are JSON strings with their quotes, while the error value below
    // is plain text because of error.topic.value.format.
    assertEquals("\"k1\"", text(result.key()));
    assertEquals("\"sent\"", text(result.value()));
    // These headers point back at the input record: topic orders, partition 2, offset 41.
    assertEquals("orders", text(result.headers().lastHeader("input_record_topic").value()));
    assertEquals("2", text(result.headers().lastHeader("input_record_partition").value()));
    assertEquals("41", text(result.headers().lastHeader("input_record_offset").value()));

    ConsumerRecord<byte[], byte[]> error = single(KAFKA.consume("failures", 1));
    assertEquals("\"k1\"", text(error.key()));
    assertEquals("refused", text(error.value()));
    // Entries of the map given to reportError become headers of the error record.
    assertEquals("500", text(error.headers().lastHeader("status_code").value()));
  }

  @Test
  public void dropsReportsWithoutBrokers() throws Exception {
    Reporter reporter = new Reporter();
    reporter.configure(new ReporterConfig("sink", null, null, Collections.emptyMap()));
    // Without bootstrap.servers, each report's future completes with null.
    assertNull(reporter.reportResult(record, Schema.STRING_SCHEMA, "sent").get());
    assertNull(reporter.reportError(record, Schema.STRING_SCHEMA, "refused").get());
    reporter.close();
  }

  private static ConsumerRecord<byte[], byte[]> single(List<ConsumerRecord<byte[], byte[]>> list) {
    assertEquals(1, list.size());
    return list.get(0);
  }

  private static String text(byte[] bytes) {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
