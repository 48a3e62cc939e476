/*
 * Gives integration tests one running embedded Connect cluster, made of a single worker and a
 * single Kafka broker. Subclasses call startConnect before they use the connect field and
 * stopConnect afterwards, and they wait on waitForConnectorToStart before they produce or consume
 * data.
 */
package io.confluent.connect.jms.core.source;

import java.util.concurrent.TimeUnit;

import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;

/**
 * Base of integration tests that run a connector on an embedded Connect cluster: one worker and
 * one Kafka broker in the test JVM.
 */
public abstract class BaseConnectorIT {

  /**
   * Upper bound, two minutes in milliseconds, that subclasses can give their consumers for the
   * records they expect.
   */
  protected static final long CONSUME_MAX_DURATION_MS = TimeUnit.MINUTES.toMillis(2);

  /**
   * Stays null until startConnect runs; stopConnect relies on this.
   */
  protected EmbeddedConnectCluster connect;

  protected void startConnect() {
    connect = new EmbeddedConnectCluster.Builder()
        .name("connect-cluster")
        .numWorkers(1)
        .numBrokers(1)
        .build();
    connect.start();
  }

  protected void stopConnect() {
    // Guards against a failed or skipped startConnect, so teardown never throws a
    // NullPointerException of its own.
    if (connect != null) {
      connect.stop();
    }
  }

  /**
   * Waits until the connector and at least that many of its tasks are running.
   */
  protected void waitForConnectorToStart(String name, int numTasks) throws InterruptedException {
    // The assertion polls the cluster and fails with the given message if the connector and
    // numTasks tasks are not running in time.
    connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning(name, numTasks,
        "Connector tasks did not start in time.");
  }
}
