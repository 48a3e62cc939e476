/*
 * Subscribes to MQTT topics and turns each arriving message into a Kafka source record,
 * acknowledging it to the broker only after Kafka has accepted it. start creates the client with
 * manual acks, and doStart builds the retry policy, converter and bounded record buffer, then
 * connects and subscribes. Paho calls messageArrived, which converts each message and adds it to
 * the shared buffer. poll drains the buffer in batches. commitRecord reads the message id and QoS
 * headers back from each committed record and completes the MQTT acknowledgement. When the
 * connection is lost, poll and commitRecord both reconnect through connectWithMqttServer.
 */
package io.confluent.connect.mqtt;

import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordDeque;
import com.github.jcustenborder.kafka.connect.utils.data.SourceRecordDeques;
import com.google.common.base.Joiner;

import io.confluent.connect.ak.util.Time;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.header.Header;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSourceTask extends SourceTask implements IMqttMessageListener {

    private static final Logger log = LoggerFactory.getLogger(MqttSourceTask.class);

    private static final long INITIAL_BACKOFF_TIME_MS = TimeUnit.SECONDS.toMillis(1);
    private static final long MAX_BACKOFF_TIME_MS = TimeUnit.SECONDS.toMillis(100);

    public static final String TASK_ID_CONFIG = "task.id";
    /**
     * Clock passed to SourceConverter. It is a field so another Time can be set before start.
     */
    Time time = Time.SYSTEM;

    protected RetryPolicy retryPolicy;
    protected RetryCondition retryCondition;

    MqttSourceConnectorConfig config;
    IMqttClient client;
    SourceRecordDeque records;
    SourceConverter sourceConverter;
    /**
     * These three arrays run in parallel: each topic index gets the same QoS and the same
     * listener.
     */
    String[] topicSubscriptions;
    int[] qosLevels;
    IMqttMessageListener[] listeners;

    @Override
    public String version() {
        return Version.forClass(this.getClass());
    }

    @Override
    public void start(Map<String, String> settings) {
        this.config = new MqttSourceConnectorConfig(settings);
        try {
            // Only the first configured server URI is used.
            this.client = new MqttClient(this.config.serverUri.get(0), clientId(config, settings), new MemoryPersistence());

            // To have a better control in message acknowledgement and deal with unexpected mqtt failures we
            // are enabling manual message acknowledgement. We will be sending ack to mqtt only after receiving
            // success from kafka
            this.client.setManualAcks(true);

            doStart();
        } catch (MqttException e) {
            throw new ConnectException(e);
        }

    }

    /**
     * With clean sessions enabled a random id is generated each start. Otherwise the id is
     * "<connector name>-<task id>", matching the task id assigned by the connector.
     */
    private String clientId(MqttSourceConnectorConfig config, Map<String, String> settings) {
        return config.getBoolean("mqtt.clean.session.enabled")
                ? MqttClient.generateClientId() : String.format("%s-%s", settings.get("name"), settings.get(TASK_ID_CONFIG));
    }

    void doStart() {

        this.retryCondition = RetryCondition.retryOn(MqttException.class);
        this.retryPolicy = RetryPolicy.builder()
                .maxAttempts(Integer.MAX_VALUE)
                .maxRetryTimeout(Duration.ofMillis(this.config.maxRetryTime()))
                .backoffPolicy(BackoffPolicies.exponentialJitter(Duration.ofMillis(INITIAL_BACKOFF_TIME_MS),
                        Duration.ofMillis(MAX_BACKOFF_TIME_MS)))
                .when(this.retryCondition)
                .build();

        // Created before connecting, because messages may start arriving as soon as the
        // subscription is made.
        this.sourceConverter = new SourceConverter(this.config, time);

        // The buffer shared between Paho's callback thread, which adds, and the poll thread, which
        // drains. Its batch size, waits and capacity all come from the validated config ranges.
        this.records = SourceRecordDeques.of()
                .batchSize(config.bufferQueueMaxBatchSize)
                .emptyWaitMs(config.bufferQueueEmptyTimeout)
                .maximumCapacityTimeoutMs(config.bufferQueueFullTimeout)
                .maximumCapacity(config.bufferQueueSize)
                .build();

        // For example, topics [a, b] with QoS 1 give qosLevels [1, 1] and listeners [this, this].
        this.topicSubscriptions = config.mqttTopics.toArray(new String[0]);

        this.qosLevels = new int[topicSubscriptions.length];
        this.listeners = new IMqttMessageListener[topicSubscriptions.length];

        Arrays.fill(this.qosLevels, config.mqttQos);
        Arrays.fill(this.listeners, this);

        // The callback gets the same topics and listeners used in the subscription.
        this.client.setCallback(new MqttClientCallback(topicSubscriptions, listeners));

        try {
            log.info("Connecting to MQTT server.");
            connectWithMqttServer();
        } catch (MqttException e) {
            throw new ConnectException(e);
        }
    }

    @Override
    public List<SourceRecord> poll() {
        // wait for and return a batch of new records sent from MQTT or
        // null if no new records have been sent from MQTT in the elapsed batch configuration time
        final List<SourceRecord> batch = this.records.getBatch();
        log.debug("Records batch {}, buffer size {}, client connected: {}",
                batch == null ? 0 : batch.size(),
                records.size(),
                this.client.isConnected()
        );

        // Failure cases while polling:
        //   - In case of no active connection with the MQTT Broker, the connection is re-established.
        if (null == batch && !this.client.isConnected()) {
            // Reconnects only when nothing was buffered and the client is down. A non-null batch
            // is returned first, and the reconnect is left to a later poll.
            retryPolicy.call("No active connection with MQTT broker, trying to re-establish the connection...",
                    this::connectWithMqttServer);
        }

        return batch;
    }

    /**
     * Returns Object, always null, so it can be passed as the callable for retryPolicy.call. Every
     * reconnect subscribes again to all topics.
     */
    private Object connectWithMqttServer() throws MqttException {
        try {
            this.client.connect(this.config.connectOptions());
            log.info("Subscribing to {} with QOS of {}", Joiner.on(',').join(this.topicSubscriptions), this.config.mqttQos);
            this.client.subscribe(this.topicSubscriptions, this.qosLevels, this.listeners);
        } catch (MqttException mqttException) {
            // Capture case when calling "connect" on an instance that is already connected.
            if (mqttException.getReasonCode() == MqttException.REASON_CODE_CLIENT_CONNECTED) {
                log.debug("MQTT client is already connected.");
            } else {
                throw mqttException;
            }
        }
        return null;
    }

    @Override
    public void stop() {
        try {
            if (null != this.client) {
                log.info("Forcibly disconnecting from Mqtt server.");
                // Quiesce time 0 ms and disconnect timeout 1000 ms. Unlike the sink task, this
                // does not first check isConnected.
                this.client.disconnectForcibly(0, 1000);
            }
        } catch (MqttException ex) {
            log.warn("Exception thrown while disconnecting the client.", ex);
        } finally {
            // Close runs in finally, so the client is released even when the disconnect throws.
            if (null != this.client) {
                try {
                    log.info("Closing the client");
                    this.client.close();
                } catch (MqttException ex) {
                    log.warn("Exception thrown while closing the client.", ex);
                }
            }
        }
    }

    @Override
    public void commitRecord(SourceRecord record, RecordMetadata metadata) {
        // lastWithName returns the last header with that name, so a duplicated header resolves to
        // its latest value.
        Header messageIdHeader = record.headers().lastWithName("mqtt.message.id");
        Header messageQOS = record.headers().lastWithName("mqtt.qos");

        // A missing id cannot be acknowledged, so the record fails the commit instead of being
        // skipped.
        if (messageIdHeader == null) {
            throw new ConnectException("Could not find messageId in the record header");
        }

        try {
            // Reconnects before acknowledging. A failure that is not retried, or that outlasts the
            // retry limit, surfaces from retryPolicy.call.
            if (!this.client.isConnected()) {
                retryPolicy.call("No active connection with MQTT broker, trying to re-establish the connection...",
                        this::connectWithMqttServer);
            }
            log.trace("Acknowledge for messageArrived() - messageId = '{}'", messageIdHeader.value());
            // this class sets manualAck to true hence, paho MQTT client auto ack on message received callback is disabled.
            // So the messageArrivedComplete() needs to be called otherwise MQTT server will keep sending the same message.
            this.client.messageArrivedComplete((Integer) messageIdHeader.value(), (Integer) messageQOS.value());
            log.trace("Message acknowledgement done {}", messageIdHeader.value());
        } catch (MqttException e) {
            log.error("Error while acknowledging messageArrived() - messageId = '{}'", messageIdHeader.value(), e);
            throw new ConnectException("Error while acknowledging messageArrived()", e);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        log.trace("messageArrived() - topic = '{}' messageId = '{}'", topic, message.getId());
        final SourceRecord record = this.sourceConverter.convert(topic, message);
        // Informational only. For example, subscribing at QoS 2 and receiving a QoS 1 message
        // gives an effective QoS of 1.
        if (this.config.mqttQos > message.getQos()) {
            log.debug("Message was published with QOS {} and the connector is subscribed with QOS {}. The overall QOS is {}",
                    message.getQos(),
                    this.config.mqttQos,
                    Math.min(message.getQos(), this.config.mqttQos)
            );
        }

        // Runs on the MQTT callback thread. The buffer was built with the configured full-queue
        // timeout for inserts into a full buffer.
        this.records.add(record);
    }
}
