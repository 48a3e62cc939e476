/*
 * Source task for REST connectors. start builds an operation executor from the task config and
 * starts a shared async HTTP client. It then submits one initial operation per entity, seeded with
 * that entity's stored offset and with a context wired to the executor's destination and the
 * client. poll drains the records the executor has collected, and stop shuts down the executor and
 * then the client. Subclasses supply the config, context and operation types through the abstract
 * factory methods. start must run before poll or isRunning have an executor to act on.
 */
package io.confluent.connect.operations.rest;

import io.confluent.connect.operations.OperationExecutor;
import io.confluent.connect.operations.SimpleOperationExecutorListener;
import io.confluent.connect.operations.http.client.HttpClientFactory;
import io.confluent.connect.operations.http.operation.HttpOperation;
import io.confluent.connect.operations.http.operation.HttpOperationContext;
import io.confluent.connect.utils.collect.Destination;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A nonblocking source task that uses an underlying {@link CloseableHttpAsyncClient client} to
 * issue asynchronous HTTP requests.
 *
 * @param <OperationT> the type of operation to perform on the service
 * @param <ConfigT> the configuration type
 */
public abstract class
RestServiceSourceTask<ConfigT extends RestServiceSourceConnectorConfig,
    ContextT extends HttpOperationContext<ConfigT>, OperationT extends HttpOperation<ContextT>
> extends SourceTask {

  private static final Logger log =
      LoggerFactory.getLogger(RestServiceSourceTask.class);

  /**
   * This is the key of the source partition map under which offsets are stored per entity;
   * changing it would stop existing stored offsets from being found.
   */
  private static final String ENTITY_PARTITION_KEY = "name";

  private ConfigT config;
  protected OperationExecutor<OperationT> executor;
  private List<String> entityNames;
  protected CloseableHttpAsyncClient client;
  private final Time  clock = Time.SYSTEM;
  private SimpleOperationExecutorListener<OperationT> executorListener;

  @Override
  public void start(Map<String, String> settings) {
    config = createTaskConfig(settings);
    entityNames = config.entityNames();
    executorListener = new SimpleOperationExecutorListener<>();

    OffsetStorageReader offsetReader = context.offsetStorageReader();
    executor =
        OperationExecutor.<OperationT>create().withMaxBatchSize(config.maxBatchSize())
                         .withMaxInFlightOperations(config.maxInflightOperations())
                         .withMaxPollInterval(config.maxPollInterval())
                         .withListener(executorListener)
                         .withPriorityFunction(config.operationPrioritization())
                         .withOffsetStorageReader(offsetReader)
                         .build();
    client = new HttpClientFactory(this.config).createClient();
    // The client is started before any operation is submitted, since each operation's context
    // carries it.
    client.start();

    // Start the batches for each entity
    for (String entityName : entityNames) {
      Map<String, ?> entityPartition = createPartitionFor(entityName);
      // This is null when no offset has been stored for the entity, such as on a first run, and it
      // is passed to createOperation as is.
      Map<String, ?> entityOffset = offsetReader.offset(entityPartition);
      ContextT operationContext =
          createOperationContext(config, entityName, entityPartition, executor.destination(),
              client, clock());
      OperationT initialOperation = createOperation(entityName, entityOffset, operationContext);
      executor.submitOperation(initialOperation);
    }
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    List<SourceRecord> result = executor.pollForRecords();
    if (Objects.isNull(result) || result.isEmpty()) {
      log.debug("Returning null records");
      // Returning null rather than an empty list tells the Connect framework that no records are
      // available this time.
      return null;
    }
    log.debug("Returning {} records", result.size());
    return result;
  }

  @Override
  public void stop() {
    log.debug("Stopping task and cancelling any currently running operations");
    try {
      // executor is null if start never reached this point or stop already ran.
      if (executor != null) {
        executor.stop();
      }
    } catch (Throwable e) {
      executor = null;
      if (client != null) {
        try {
          client.close();
        } catch (IOException e1) {
          log.error("Unable to close the HTTP async client when this task was stopped: {}",
              e1.getMessage(), e1);
        } finally {
          client = null;
        }
      }
      throw e;
    }
    // Clearing both fields makes a repeated stop skip the executor and the client.
    executor = null;
    if (client != null) {
      try {
        client.close();
      } catch (IOException e) {
        log.error("Unable to close the HTTP async client when this task was stopped: {}",
            e.getMessage(), e);
      } finally {
        client = null;
      }
    }
  }

  protected Time clock() {
    return clock;
  }

  protected boolean isRunning() {
    // This is only valid between start and stop, because executor is null outside that window.
    return executor.isRunning();
  }

  protected ConfigT taskConfig() {
    return this.config;
  }

  protected List<String> entityNames() {
    return entityNames;
  }

  protected abstract ConfigT createTaskConfig(Map<String, String> map);

  protected abstract OperationT createOperation(
      String entityName,
      Map<String, ?> entityOffset,
      ContextT operationContext
  );

  protected abstract ContextT createOperationContext(
      ConfigT config,
      String entityName,
      Map<String, ?> entityPartition,
      Destination<SourceRecord> destination,
      HttpAsyncClient client,
      Time clock
  );

  protected SimpleOperationExecutorListener<OperationT> executorListener() {
    return executorListener;
  }

  private Map<String, ?> createPartitionFor(String entityName) {
    // Returns an immutable single-entry map {name=entityName}; the same map serves as the offset
    // lookup key and as the partition in the operation context.
    return Collections.singletonMap(ENTITY_PARTITION_KEY, entityName);
  }
}
