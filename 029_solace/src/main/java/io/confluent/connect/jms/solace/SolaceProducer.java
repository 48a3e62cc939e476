/*
 * Standalone producer that sends a given number of numbered text messages to a named queue through
 * SolaceClient's execute callback. When run from main, it uses the client's default connection
 * settings. Each send is tallied in the shared metrics, which begin periodic logging and log a
 * final snapshot when the loop ends.
 */
package io.confluent.connect.jms.solace;

import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolaceProducer extends SolaceClient {

    private static final Logger log = LoggerFactory.getLogger(SolaceProducer.class);

    public void produce(String queue, int count) throws JMSException {
        // Host, port and user are read from the inherited factory, so they reflect any setter
        // called before produce.
        log.info("Starting connection with Solace at {}:{} with user '{}'",
                hostname(), port(), username());
        execute((session) -> {
            log.info("Creating JMS MessageProducer");
            MessageProducer producer = session.createProducer(session.createQueue(queue));
            log.info("Created JMS MessageProducer");

            SolaceMetrics metrics = SolaceMetrics.INSTANCE;
            metrics.start(15, TimeUnit.SECONDS);
            // Each body carries its index: the first is "Hello world message - 0", and for count
            // 10000 the last ends in 9999.
            for (int i = 0; i < count; i++) {
                TextMessage message = session.createTextMessage("Hello world message - " + i);
                // The session is non-transacted, so each send needs no commit.
                producer.send(message);
                metrics.getJmsWriteCounter().inc();
                metrics.getJmsWriteThroughput().mark();
            }
            metrics.report();
        });
    }

    public static void main(String[] args) throws Exception {
        SolaceProducer producer = new SolaceProducer();
        producer.produce("producer-test-queue",10000);
    }
}
