/*
 * Publishes Kafka sink records to an MQTT broker through a single Paho client per task. start
 * builds the client and sets its publish timeout, then doStart creates the converter and retry
 * policy and connects, so these must run before put. Each non-null record value becomes an
 * MqttMessage via SinkConverter and is published to the MQTT topic named after the record's Kafka
 * topic. Publish failures are retried with backoff, reconnecting first when needed. stop
 * disconnects forcibly and then closes the client.
 */
package io.confluent.connect.mqtt;

import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.retry.BackoffPolicies;
import io.confluent.connect.utils.retry.RetryCondition;
import io.confluent.connect.utils.retry.RetryPolicy;

import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttSinkTask extends SinkTask {

    private static final Logger log = LoggerFactory.getLogger(MqttSinkTask.class);
    /**
     * Lower and upper bounds, 1 s and 100 s, of the exponential-with-jitter backoff between
     * retried publishes.
     */
    private static final long INITIAL_BACKOFF_TIME_MS = TimeUnit.SECONDS.toMillis(1);
    private static final long MAX_BACKOFF_TIME_MS = TimeUnit.SECONDS.toMillis(100);

    public static final String TASK_ID_CONFIG = "task.id";

    protected RetryPolicy retryPolicy;
    protected RetryCondition retryCondition;

    MqttSinkConnectorConfig config;
    IMqttClient client;
    SinkConverter converter;

    @Override
    public String version() {
        return Version.forClass(this.getClass());
    }

    @Override
    public void start(Map<String, String> settings) {
        this.config = new MqttSinkConnectorConfig(settings);
        try {
            // Only the first configured server URI is given to the client. In-memory persistence
            // means in-flight message state does not survive a restart of the task.
            this.client = new MqttClient(this.config.serverUri.get(0), clientId(config, settings), new MemoryPersistence());

            // This must follow client creation, because setPublishTimeout acts on this.client and
            // does nothing while it is null.
            setPublishTimeout(config.publishTimeoutMs);
        } catch (MqttException e) {
            throw new ConnectException(e);
        }

        doStart();
    }

    /**
     * With clean sessions enabled a random client id is generated each start. Otherwise the id is
     * "<connector name>-<task id>", for example "mqtt-sink-0", so it stays the same across
     * restarts of the same task.
     */
    private String clientId(MqttSinkConnectorConfig config, Map<String, String> settings) {
        return config.getBoolean("mqtt.clean.session.enabled")
                ? MqttClient.generateClientId() : String.format("%s-%s", settings.get("name"), settings.get(TASK_ID_CONFIG));
    }

    void doStart() {

        this.converter = new SinkConverter(this.config);

        // Only MqttException triggers a retry. Other exceptions from the publish lambda pass
        // straight through.
        this.retryCondition = RetryCondition.retryOn(MqttException.class);
        this.retryPolicy = RetryPolicy.builder()
                .maxAttempts(Integer.MAX_VALUE)
                .maxRetryTimeout(Duration.ofMillis(this.config.maxRetryTime()))
                .backoffPolicy(BackoffPolicies.exponentialJitter(Duration.ofMillis(INITIAL_BACKOFF_TIME_MS),
                        Duration.ofMillis(MAX_BACKOFF_TIME_MS)))
                .when(this.retryCondition)
                .build();

        log.info("Connecting to MQTT server.");
        try {
            // An initial connection failure fails the task start. Later disconnections are handled
            // inside put.
            this.client.connect(this.config.connectOptions());
            log.info("Connected!");
        } catch (MqttException e) {
            throw new ConnectException("Could not connect to URIs: " + this.config.serverUri, e);
        }
    }

    @Override
    public void put(Collection<SinkRecord> records) {
        for (SinkRecord record : records) {
            // Records with a null value are skipped and nothing is published for them.
            if (null != record.value()) {
                // Conversion runs outside the retry, so an unsupported value type throws at once
                // instead of being retried.
                final MqttMessage message = this.converter.convert(
                        record.valueSchema(),
                        record.value()
                );
                // Records are published one at a time in batch order. Each publish blocks until it
                // succeeds or the retry policy gives up, so one failing record stalls the rest of
                // the batch.
                this.retryPolicy.call("Writing message to mqtt", () -> {
                        // Reconnects inside the retried call, so a broker drop between records is
                        // repaired on the next attempt.
                        if (!this.client.isConnected()) {
                            client.connect(this.config.connectOptions());
                        }

                        client.publish(record.topic(), message);
                        return null;
                });
            }
        }
    }

    private void setPublishTimeout(long timeOutMs) {
        // The timeout can only be set on the concrete Paho MqttClient. Any other IMqttClient keeps
        // its own default.
        if (this.client instanceof MqttClient) {
            ((MqttClient) this.client).setTimeToWait(timeOutMs);
        }
    }

    @Override
    public void stop() {
        try {
            if (null != this.client && client.isConnected()) {
                log.warn("Forcibly disconnecting from Mqtt server");
                // Quiesce time 0 ms and disconnect timeout 1000 ms, so in-flight work is not
                // waited for.
                this.client.disconnectForcibly(0, 1000);
            }
        } catch (MqttException ex) {
            log.warn("Exception thrown while disconnecting the client.", ex);
        } finally {
            // Close runs in finally, so the client is released even when the disconnect throws.
            if (null != this.client) {
                try {
                    log.warn("Closing the client");
                    this.client.close();
                } catch (MqttException ex) {
                    log.warn("Exception thrown while closing the client.", ex);
                }
            }
        }
    }
}
