/*
 * Kafka Connect source task that leaves polling to the generic JMS base task and supplies a Solace
 * connection factory built from the connector settings. Each polled batch is counted in the shared
 * metrics. start begins the metrics schedule after the base task starts, and stop logs a snapshot
 * after the base task stops.
 */
package io.confluent.connect.jms.solace;

import com.solacesystems.jms.SolConnectionFactory;
import com.solacesystems.jms.SolConnectionFactoryImpl;

import io.confluent.connect.jms.JmsSourceConnectorConfig;
import io.confluent.connect.jms.core.source.BaseJmsSourceTask;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;

import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolaceSourceTask extends BaseJmsSourceTask<JmsSourceConnectorConfig> {
    private static final Logger log = LoggerFactory.getLogger(SolaceSourceTask.class);

    /**
     * Points at the shared singleton, so counts from every task in a process, along with the
     * connector's shutdown report, land in one registry.
     */
    static SolaceMetrics metrics = SolaceMetrics.INSTANCE;

    /**
     * Connects to the broker that the connector's provider URL names (e.g. tcp://host:55555), as
     * the JNDI security principal with its credentials.
     */
    @Override
    protected ConnectionFactory connectionFactory() {
        final SolConnectionFactory cf = new SolConnectionFactoryImpl();

        String url = config.getString(JmsSourceConnectorConfig.PROVIDER_URL_CONFIG);
        // The whole provider URL string is passed to the factory as the host, without being split
        // into host and port.
        cf.setHost(url);
        cf.setUsername(config.getString(JmsSourceConnectorConfig.USERNAME_CONFIG));
        // getPassword returns a Kafka Password wrapper, and value() extracts the plain string the
        // factory needs.
        cf.setPassword(config.getPassword(JmsSourceConnectorConfig.PASSWORD_CONFIG).value());

        log.info("Starting connection with Solace at {}", url);

        return (ConnectionFactory) cf;
    }

    @Override
    protected JmsSourceConnectorConfig config(Map<String, String> settings) {
        return new JmsSourceConnectorConfig(settings);
    }

    @Override
    public void start(Map<String, String> settings) {
        super.start(settings);
        // The 10-second period applies only if no earlier start in the process has already begun
        // the shared reporter.
        metrics.start(10, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        super.stop();
        // Logs a snapshot without stopping the shared schedule; the connector's stop is what ends
        // it.
        metrics.report();
    }

    @Override
    public String version() {
        return "unknown";
    }

    @Override
    public List<SourceRecord> poll() throws InterruptedException {
        List<SourceRecord> recs = super.poll();
        // A null result is returned unchanged and leaves the metrics untouched. A batch of 5 adds
        // 5 to the count and marks 5 events on the meter.
        if( recs != null ) {
            metrics.getTaskProduced().inc(recs.size());
            metrics.getTaskThroughput().mark(recs.size());
        }

        return recs;
    }
}
