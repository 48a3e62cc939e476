/*
 * Integration test that runs an IBM MQ queue manager in a container, puts text messages on a queue
 * through JMS and checks that the source connector copies them to a Kafka topic in send order.
 * Setup starts the embedded Connect cluster, builds the connector settings, starts a task only to
 * borrow its connection factory, and then opens a transacted JMS session once the broker accepts a
 * login. The tests share that session and the sentMessages list: sendMessages appends each message
 * it commits, and verifyRecords matches consumed record keys against that list by position. The
 * reconnection test restarts the container twice and reopens the session after each restart.
 */
package io.confluent.connect.ibm.mq;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.connect.jms.core.source.BaseConnectorIT;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.test.IntegrationTest;
import org.apache.kafka.test.TestUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testcontainers.containers.FixedHostPortGenericContainer;
import org.testcontainers.containers.GenericContainer;

@Category(IntegrationTest.class)
public class IbmMQSourceConnectorIT extends BaseConnectorIT {
    private static final int TASKS_MAX = 1;
    private static final String KAFKA_TOPIC = "jms.test";
    private static final Logger log = LoggerFactory.getLogger(IbmMQSourceConnectorIT.class);
    private static final int NUM_RECORDS = 10;
    private static final long BROKER_AVAILABILITY_TIMEOUT_MS = 30000;
    /**
     * Pause after each container restart that gives the running connector time to reconnect before
     * records are consumed again.
     */
    private static final int CONNECTOR_RETRY_DELAY_MS = 8_000;
    private static final String CONNECTOR_NAME = "ibm-mq-source-connector";

    private Map<String, String> settings;
    private IbmMQSourceConnectorConfig config;
    private IbmMQSourceTask task;
    private ConnectionFactory factory;
    private Connection connection;
    private Session session;
    private ObjectMapper objectMapper;
    /**
     * Messages committed by sendMessages, in send order; the list only grows within a test, so
     * index 0 is the first message that test sent.
     */
    private final List<TextMessage> sentMessages = new ArrayList<>();

    /**
     * The fixed host port 1414 keeps the broker at the address given by mq.hostname and mq.port,
     * even after restartContainer stops and starts it; MQ_QMGR_NAME must match mq.queue.manager.
     */
    @Rule
    public GenericContainer ibmMq = new FixedHostPortGenericContainer("ibmcom/mq")
            .withFixedExposedPort(1414, 1414)
            .withEnv("LICENSE", "accept")
            .withEnv("MQ_QMGR_NAME", "QM1");

    @Before
    public void setup() throws Exception {
        startConnect();
        // setupConfigs reads the embedded Kafka bootstrap servers, so startConnect must run first.
        this.settings = setupConfigs();
        this.config = new IbmMQSourceConnectorConfig(settings);
        // The task is started only so its connection factory can be reused by the test producer;
        // start must come before connectionFactory, and factory must be set before
        // setupConnection, which calls createConnection on it.
        task = new IbmMQSourceTask();
        task.start(settings);
        factory = task.connectionFactory();
        setupConnection();
        this.objectMapper = new ObjectMapper();
    }

    @After
    public void close() {
        stopConnect();
    }

    @Test
    public void testSource() throws Throwable {
        // create topics in advance
        connect.kafka().createTopic(KAFKA_TOPIC, 1);
        sendMessages(NUM_RECORDS);

        // start source connector
        connect.configureConnector(CONNECTOR_NAME, settings);
        waitForConnectorToStart(CONNECTOR_NAME, TASKS_MAX);

        verifyRecords(NUM_RECORDS);
    }

    @Test
    public void testReconnectionRetry() throws Throwable {
        sendMessages(NUM_RECORDS);

        // create topics in advance
        connect.kafka().createTopic(KAFKA_TOPIC, 1);

        // start source connector
        connect.configureConnector(CONNECTOR_NAME, settings);
        waitForConnectorToStart(CONNECTOR_NAME, TASKS_MAX);
        // Two rounds, each restarting the broker, waiting for the connector to reconnect, checking
        // records, then sending another batch of NUM_RECORDS.
        for (int i = 0; i < 2; i++) {
            restartContainer();
            Thread.sleep(CONNECTOR_RETRY_DELAY_MS);
            // Broker is back online, we should be able to send and get records
            verifyRecords(NUM_RECORDS);
            sendMessages(NUM_RECORDS);
        }
        verifyRecords(NUM_RECORDS);
    }

    private Map<String, String> setupConfigs() {
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", "IbmMQSourceConnector");
        props.put("tasks.max", Integer.toString(TASKS_MAX));
        // JSON keys let verifyRecords parse the record key with Jackson and read its messageID
        // field.
        props.put("key.converter", JsonConverter.class.getName());
        props.put("value.converter", JsonConverter.class.getName());
        props.put("confluent.topic.replication.factor", "1");
        props.put("confluent.topic.bootstrap.servers", connect.kafka().bootstrapServers());
        props.put("kafka.topic", KAFKA_TOPIC);
        props.put("mq.hostname", "localhost");
        props.put("mq.queue.manager", "QM1");
        props.put("mq.channel", "DEV.APP.SVRCONN");
		props.put("mq.port", Integer.toString(1414));
        props.put("mq.username", "app");
        props.put("mq.password","");
        props.put("jms.destination.name","DEV.QUEUE.1");
        return props;
    }

    private void sendMessages(int numMessages) throws JMSException {
        String queueName = settings.get("jms.destination.name");

        Destination destination = session.createQueue(queueName);
        MessageProducer producer = session.createProducer(destination);
        try {
            for (int i = 0; i < numMessages; i++) {
                TextMessage message = session.createTextMessage("This is a test");
                // send replaces this value with the ID the queue manager assigns; the connector
                // exposes that ID as the messageID field of the record key, which verifyRecords reads.
                message.setJMSMessageID(Integer.toString(i));
                try {
                    producer.send(message);
                    // The session is transacted, so each send only reaches the queue once it is
                    // committed here.
                    session.commit();
                } catch (JMSException e) {
                    throw e;
                }
                sentMessages.add(message);
            }
        } catch (Exception e) {
        }
    }

    private void verifyRecords(int numRecords) throws IOException, JMSException {
        // Waits up to CONSUME_MAX_DURATION_MS for numRecords records; record i is then checked
        // against sentMessages.get(i), so the single partition must preserve send order.
        ConsumerRecords<byte[], byte[]> records = connect.kafka().consume(numRecords, CONSUME_MAX_DURATION_MS,  KAFKA_TOPIC);
        int i = 0;
        for (ConsumerRecord<byte[], byte[]> record: records) {
            JsonNode key = objectMapper.readTree(record.key());
            // findValue searches the whole key tree for the first messageID field, so this works
            // whether the field is top level or nested.
            Assert.assertEquals(sentMessages.get(i).getJMSMessageID(), key.findValue("messageID").asText());
            i++;
        }
    }

    private void restartContainer() throws Exception {
        ibmMq.stop();
        ibmMq.start();
        // The connection and session opened before the restart belong to the stopped broker, so
        // new ones are created here before sendMessages runs again.
        setupConnection();
    }

    private void setupConnection() throws Exception {
        // Wraps the availability check in TestUtils.waitForCondition with the
        // BROKER_AVAILABILITY_TIMEOUT_MS limit and a failure message naming the container.
        TestUtils.waitForCondition(() -> assertBrokerIsAvailable().orElse(false),
                BROKER_AVAILABILITY_TIMEOUT_MS,
                "Container did not start in time");
    }

    private Optional<Boolean> assertBrokerIsAvailable() {
        // keeps retrying until a session can be opened
        while (true) {
            try {
                // Uses the username and password parsed from the same settings the connector
                // receives; on success the connection and session fields are replaced, and any
                // exception leads straight to another attempt with no pause.
                connection = factory.createConnection(config.username(), config.password());
                // A transacted session, which is why sendMessages commits after each send.
                session = connection.createSession(true, 2);
                return Optional.of(true);
            } catch (Exception e) {
                // fall through
            }
        }
    }
}
