/*
 * start builds the config, gets a connection from the subclass's provider (applying proxy settings
 * first when proxy.url is set), and wraps it in a BigtableClient that carries the error mode and
 * retry timeout. It then picks an InsertWriter or UpsertWriter factory from insert.mode. put sends
 * each record to its topic's writer, which is tied to the table named from table.name.format. stop
 * closes the writers, then the connection, then the client. start must run before put or stop,
 * since both read fields that start sets.
 */
package io.confluent.connect.bigtable;

import io.confluent.connect.bigtable.client.BaseConnectionProvider;
import io.confluent.connect.bigtable.client.BigtableClient;
import io.confluent.connect.bigtable.client.BufferedWriter;
import io.confluent.connect.bigtable.client.InsertWriter;
import io.confluent.connect.bigtable.client.UpsertWriter;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base sink task that writes records to Bigtable, using one buffered writer per topic. The
 * writers are flushed at the end of each call to put.
 */
public abstract class BaseBigtableSinkTask<C extends BaseBigtableSinkConnectorConfig> extends
    SinkTask {

  private static Logger logger = LoggerFactory.getLogger(BaseBigtableSinkTask.class);
  protected BigtableClient client;
  protected BaseConnectionProvider<C> connectionProvider;
  protected C config;
  protected Connection connection;
  protected Map<String, BufferedWriter> writerByTopic = new HashMap<>();

  private Function<String, BufferedWriter> getWriter;

  protected abstract C config(Map<String, String> settings);

  protected abstract BaseConnectionProvider<C> connectionProvider();

  @Override
  public void start(Map<String, String> settings) {
    config = config(settings);
    connectionProvider = connectionProvider();
    connection = setupConnection();
    client = new BigtableClient(connection, config.errorMode(), config.retryTimeoutMs());
    // The writer class is chosen once per task. getWriter only stores a factory, and writers are
    // built lazily per topic in put.
    switch (config.insertMode()) {
      case INSERT:
        getWriter = topic -> new InsertWriter(
                config, client, destinationTable(topic), topic);
        break;
      case UPSERT:
        getWriter = topic -> new UpsertWriter(
                config, client, destinationTable(topic), topic);
        break;
      default:
        throw new ConnectException(
                String.format("Incorrect Insertion Mode %s", config.insertMode())
        );
    }
  }

  @Override
  public void put(Collection<SinkRecord> records) {
    // An empty batch returns early, so no writer is flushed.
    if (records.isEmpty()) {
      return;
    }
    final SinkRecord first = records.iterator().next();
    logger.debug("Received {} records. Starting kafka coordinates:({}-{}-{}). Writing to database...",
        records.size(), first.topic(), first.kafkaPartition(), first.kafkaOffset());

    for (SinkRecord record : records) {
      // The first record seen for a topic creates that topic's writer; every later record, in this
      // batch or later ones, reuses it.
      writerByTopic.computeIfAbsent(record.topic(), getWriter).write(record);
    }

    // Every writer created so far is flushed, including those for topics that are missing from
    // this batch.
    writerByTopic.forEach((topicName, client) -> client.flush());
  }

  @Override
  public void stop() {
    logger.info("Stopping Task.");
    writerByTopic.forEach((topicName, client) -> client.close());
    try {
      connection.close();
    } catch (IOException e) {
      throw new ConnectException("Error closing task: could not close connection:", e);
    } finally {
      // In finally, so the client is closed even when closing the connection throws.
      client.close();
    }
  }

  protected String destinationTable(String topic) {
    // For example, with format "user_${topic}" and topic "stats" this returns "user_stats".
    return config.tableNameFormat().replace("${topic}", topic);
  }

  protected Connection setupConnection() {
    // The proxy must be set on the provider before newConnection, so that the new connection uses
    // it.
    if (config.isProxyConfigured()) {
      URL proxyUrl = config.proxyUrl();
      String proxyUser = config.proxyUser();
      String proxyPassword = config.proxyPassword();
      logger.info("Setting up a proxy with proxy url: {}", proxyUrl);
      connectionProvider.setProxy(proxyUrl, proxyUser, proxyPassword);
    }
    return connectionProvider.newConnection(config);
  }
}
