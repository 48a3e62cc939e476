/*
 * Standalone consumer that reads a fixed number of messages from a named queue through
 * SolaceClient's execute callback. It tallies each message in the shared metrics singleton and
 * logs the message id of every tenth one. A RecordConverter built from a hand-made connector
 * config is used only to extract those message ids.
 */
package io.confluent.connect.jms.solace;

import io.confluent.connect.jms.JmsSourceConnectorConfig;
import io.confluent.connect.jms.core.source.RecordConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolaceConsumer extends SolaceClient {

    /**
     * Wait per receive call. On a timeout receive returns null and the loop simply retries, so
     * consume blocks until count messages have arrived.
     */
    private static final int TIMEOUT_MS = 1000;
    private static final Logger log = LoggerFactory.getLogger(SolaceConsumer.class);
    private final RecordConverter converter;

    public SolaceConsumer() {
        // These settings only build the config the RecordConverter needs. The connection itself
        // comes from SolaceClient's factory, not from these values.
        Map<String,String> props = new HashMap<>();
        props.put("java.naming.provider.url", "some_val");
        props.put("java.naming.factory.initial", "some_factory");
        props.put("jms.destination.name", "some_jms_queue");
        props.put("kafka.topic","some_kafka_topic");
        props.put("confluent.topic.bootstrap.servers", "boots-on!");

        converter = new RecordConverter(new JmsSourceConnectorConfig(props));
    }

    public void consume(int count) throws JMSException {
        SolaceMetrics metrics = SolaceMetrics.INSTANCE;
        execute((session) -> {
            Destination destination = session.createQueue("producer-test-queue");
            MessageConsumer consumer = session.createConsumer(destination);

            // Begins logging every 15 seconds unless the singleton's reporter is already running.
            metrics.start(15, TimeUnit.SECONDS);
            Message m = null;
            int i = 0;
            while (i < count) {
                m = consumer.receive(TIMEOUT_MS);
                // A timeout does not advance i, so only messages actually received count toward
                // count.
                if( m == null ) continue;

                // Logs received messages 0, 10, 20 and so on. For count 10000 that gives 1000 log
                // lines.
                if( i % 10 == 0 ) {
                    log.info("Got message {}", converter.record(m).messageId);
                }

                metrics.getJmsWriteCounter().inc();
                metrics.getJmsWriteThroughput().mark();
                i++;
            }

            // Acknowledging the last message acknowledges all messages received in this session
            if (m != null) m.acknowledge();
            // Logs one final snapshot after the loop, separate from the periodic schedule.
            metrics.report();
        });
    }

    public static void main(String[] args) throws JMSException {
        SolaceConsumer consumer = new SolaceConsumer();

        consumer.consume(10000);
    }
}
