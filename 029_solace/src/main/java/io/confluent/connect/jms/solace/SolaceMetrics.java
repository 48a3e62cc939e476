/*
 * Process-wide metric holder shared through INSTANCE by the producer, consumer, connector and
 * source task. It is backed by one Dropwizard registry and an Slf4j reporter that logs rates per
 * second and durations in milliseconds. Each counter and meter is created on its first getter call
 * and cached in a field, and the registry returns the existing metric for a name already
 * registered. start, stop and report are synchronized, and the running flag lets the periodic
 * schedule start at most once.
 */
package io.confluent.connect.jms.solace;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Slf4jReporter;

import java.util.concurrent.TimeUnit;

public class SolaceMetrics {
    public static final SolaceMetrics INSTANCE = new SolaceMetrics();

    /**
     * Period used by the no-argument start unless period() has changed it. Ten seconds is stored
     * as 10000 ms.
     */
    public static final long DEFAULT_PERIOD_MILLIS = TimeUnit.SECONDS.toMillis(10);

    private final MetricRegistry registry = new MetricRegistry();
    /**
     * Set by the first start call and not cleared anywhere here, so every later start call does
     * nothing.
     */
    private boolean running;
    private final Slf4jReporter reporter;
    private long periodInMillis = DEFAULT_PERIOD_MILLIS;
    private Counter taskProduced;
    private Meter taskThroughput;
    private Counter jmsWriteCounter;
    private Meter jmsWriteThroughput;
    private Counter jmsReadCounter;
    private Meter jmsReadThroughput;

    public SolaceMetrics() {
        this.reporter = Slf4jReporter.forRegistry(this.registry)
                .convertRatesTo(TimeUnit.SECONDS)
                .convertDurationsTo(TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * The first call registers "task-write-count" in the registry and later calls return the
     * cached counter. The other getters follow the same pattern with their own names.
     */
    public Counter getTaskProduced() {
        if(taskProduced == null) {
            taskProduced = registry.counter("task-write-count");
        }

        return taskProduced;
    }

    public Meter getTaskThroughput() {
        if(taskThroughput == null) {
            taskThroughput = registry.meter("task-write-throughput");
        }

        return taskThroughput;
    }

    public Counter getJmsWriteCounter() {
        if (jmsWriteCounter == null) {
            jmsWriteCounter = registry.counter("jms-write-count");
        }

        return jmsWriteCounter;
    }

    public Meter getJmsWriteThroughput() {
        if (jmsWriteThroughput == null) {
            jmsWriteThroughput = registry.meter("jms-write-throughput");
        }

        return jmsWriteThroughput;
    }

    public Counter getJmsReadCounter() {
        if (jmsReadCounter == null) {
            jmsReadCounter = registry.counter("jms-read-count");
        }

        return jmsReadCounter;
    }

    public Meter getJmsReadThroughput() {
        if (jmsReadThroughput == null) {
            jmsReadThroughput = registry.meter("jms-read-throughput");
        }

        return jmsReadThroughput;
    }

    /**
     * Stores the period in milliseconds; for example, period(2, MINUTES) stores 120000. It only
     * affects the no-argument start, and only before the reporter is running.
     */
    public SolaceMetrics period(long period, TimeUnit unit) {
        periodInMillis = unit.toMillis(period);
        return this;
    }

    public MetricRegistry registry() {
        return registry;
    }

    public synchronized void start() {
        start(periodInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * The given period overrides periodInMillis. Once running, a call with a different period is
     * ignored.
     */
    public synchronized void start(long period, TimeUnit unit) {
        if ( !running ) {
            reporter.start(period,unit);
            running = true;
        }
    }

    /**
     * Logs one snapshot of every registered metric immediately, whether or not the periodic
     * schedule is running.
     */
    public synchronized SolaceMetrics report() {
        this.reporter.report();
        return this;
    }

    /**
     * Stops the periodic schedule only if a start call began it.
     */
    public synchronized SolaceMetrics stop() {
        if ( running ) {
            this.reporter.stop();
        }
        return this;
    }

    public synchronized SolaceMetrics stopAndReport() {
        // Stops the schedule first, then logs one final snapshot.
        return stop().report();
    }
}
