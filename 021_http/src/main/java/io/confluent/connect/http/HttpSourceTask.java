/*
 * Runs the source task: start builds the config, builds an operation executor unless one was
 * injected, starts an async HTTP client and submits one initial operation per configured entity
 * name. When no entities are configured it submits a single operation under the empty name. Each
 * initial operation looks up its committed offset by the entity's source partition and falls back
 * to the configured initial offset. createOperation then picks the operation class from the offset
 * mode and the offset's contents. The config, executor and client must all be set in start before
 * createInitialOperation runs, because it reads every one of them.
 */
package io.confluent.connect.http;

import com.google.common.annotations.VisibleForTesting;

import io.confluent.connect.http.config.HttpOffsetMode;
import io.confluent.connect.http.config.HttpSourceConnectorConfig;
import io.confluent.connect.http.operation.GenericHttpOperation;
import io.confluent.connect.http.operation.GenericHttpOperationContext;
import io.confluent.connect.http.operation.GenericJsonResponseParser;
import io.confluent.connect.http.operation.LastPageHttpOperation;
import io.confluent.connect.http.operation.LastPageJsonResponseParser;
import io.confluent.connect.http.operation.PaginationHttpOperation;
import io.confluent.connect.http.operation.PaginationJsonResponseParser;
import io.confluent.connect.operations.OperationExecutor;
import io.confluent.connect.operations.http.client.HttpClientFactory;
import io.confluent.connect.operations.rest.RestServiceSourceTask;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.collect.Destination;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task is responsible for generating records for a service endpoint. It submits one
 * operation per configured entity, or a single operation when no entities are configured.
 */
public class HttpSourceTask
        extends RestServiceSourceTask<HttpSourceConnectorConfig, GenericHttpOperationContext, GenericHttpOperation> {

    private static final Logger log = LoggerFactory.getLogger(HttpSourceTask.class);

    /**
     * Offset entry for the next request; an offset map with nothing committed is seeded here with
     * the configured initial offset.
     */
    public static final String OFFSET_KEY = "offset";
    /**
     * In cursor pagination mode, an offset carrying this entry resumes with LastPageHttpOperation
     * instead of PaginationHttpOperation.
     */
    public static final String OFFSET_LAST_PAGE_RECORD_COUNT = "last_page_record_count";
    /**
     * Source partition key; its value is the entity name, so each entity keeps a separate
     * committed offset.
     */
    public static final String PARTITION_KEY = "entity";

    private HttpSourceConnectorConfig config;
    /**
     * System time handed to every operation context this task creates.
     */
    private final Time clock = Time.SYSTEM;

    @Override
    public String version() {
        return Version.forClass(getClass());
    }

    @VisibleForTesting
    public HttpSourceTask() {
    }

    /**
     * Injects an executor; start keeps it and skips building its own, so one task can reuse a
     * supplied executor.
     */
    @VisibleForTesting
    HttpSourceTask(final OperationExecutor<GenericHttpOperation> executor) {
        this.executor = executor;
    }

    @Override
    public void start(Map<String, String> settings) {

        config = createTaskConfig(settings);

        // The built executor reads offsets through the task context, so this needs the framework
        // to have initialized the task before start.
        if (executor == null) {
            executor = OperationExecutor.create()
                    .withMaxInFlightOperations(config.maxInflightOperations())
                    .withOffsetStorageReader(context.offsetStorageReader())
                    .build();
        }

        // The client is created and started before any operation is submitted, since every
        // operation context holds this client.
        client = new HttpClientFactory(config).createClient();
        client.start();

        // This matches HttpSourceConnector.taskConfigs, which gives the whole configuration to a
        // single task when no entities exist.
        if (config.entityNames().isEmpty()) {
            // no entity names, so use a single operation with no entity path or name
            GenericHttpOperation operation = createInitialOperation("");
            executor.submitOperation(operation);
        } else {
            // use the entities from the configuration
            for (String entity : config.entityNames()) {
                // Every entity gets its own partition map, offset lookup and operation, all fed
                // into the same executor.
                GenericHttpOperation operation = createInitialOperation(entity);
                executor.submitOperation(operation);
            }
        }
    }

    @Override
    protected HttpSourceConnectorConfig createTaskConfig(Map<String, String> settings) {
        return new HttpSourceConnectorConfig(settings);
    }

    @Override
    protected GenericHttpOperation createOperation(
            String entityName, Map<String, ?> entityOffset, GenericHttpOperationContext context) {
        // Only cursor pagination branches further; SIMPLE_INCREMENTING and CHAINING both use
        // GenericHttpOperation. The parsers take the task's config field, which is the same config
        // placed in the context by createInitialOperation.
        if (context.config().getHttpOffsetMode().equals(HttpOffsetMode.CURSOR_PAGINATION)) {
            // A seeded offset only holds the offset entry, so with nothing committed this is null
            // and PaginationHttpOperation is chosen; a committed offset containing the count
            // selects LastPageHttpOperation.
            if (entityOffset.get(OFFSET_LAST_PAGE_RECORD_COUNT) != null) {
                log.info("Creating initial operation of type {} for entity {}, with offset {}",
                    LastPageHttpOperation.class.getSimpleName(), entityName, entityOffset);
                return new LastPageHttpOperation(context, entityName, entityOffset,
                    new PaginationJsonResponseParser(config), new LastPageJsonResponseParser(config));
            }
            log.info("Creating initial operation of type {} for entity {}, with offset {}",
                PaginationHttpOperation.class.getSimpleName(), entityName, entityOffset);
            return new PaginationHttpOperation(context, entityName, entityOffset,
                new PaginationJsonResponseParser(config), new LastPageJsonResponseParser(config));
        } else {
            log.info("Creating initial operation of type {} for entity {}, with offset {}",
                    GenericHttpOperation.class.getSimpleName(), entityName, entityOffset);
            return new GenericHttpOperation(context, entityName, entityOffset,
                new GenericJsonResponseParser(config));
        }
    }

    @Override
    protected GenericHttpOperationContext createOperationContext(
            HttpSourceConnectorConfig config,
            String entityName,
            Map<String, ?> entityPartition,
            Destination<SourceRecord> destination,
            HttpAsyncClient client, Time clock) {
        return new GenericHttpOperationContext(
                config, entityName, entityPartition, destination, client, clock
        );
    }

    private GenericHttpOperation createInitialOperation(String entityName) {
        // For entity orders the partition is {entity=orders}; the same map serves as the context's
        // partition and as the offset lookup key.
        Map<String, String> sourcePartition = Collections.singletonMap(PARTITION_KEY, entityName);

        // operation context is the same regardless of the operation implementation or state
        GenericHttpOperationContext operationContext = createOperationContext(
                config,
                entityName,
                sourcePartition,
                executor.destination(),
                client,
                clock
        );

        // A null result means nothing has been committed yet for this partition.
        Map<String, Object> offset = context.offsetStorageReader().offset(sourcePartition);
        if (offset == null) {
            offset = new HashMap<>();
            // Only the offset entry is seeded, which steers cursor pagination toward
            // PaginationHttpOperation in createOperation.
            offset.put(OFFSET_KEY, operationContext.config().getHttpInitialOffset());
        }
        // create the initial operation
        return createOperation(entityName, offset, operationContext);
    }

}
