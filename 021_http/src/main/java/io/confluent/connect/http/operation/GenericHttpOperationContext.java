package io.confluent.connect.http.operation;

import io.confluent.connect.http.config.HttpSourceConnectorConfig;
import io.confluent.connect.operations.http.operation.HttpOperationContext;
import io.confluent.connect.utils.collect.Destination;

import java.util.Map;

import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Context for an {@link GenericHttpOperation}.
 */
public class GenericHttpOperationContext
    extends HttpOperationContext<HttpSourceConnectorConfig> {

  /**
   * Create a new {@code GenericHttpOperationContext}.
   *
   * @param config the HTTP source connector config
   * @param entityName entity name of this operation
   * @param entityPartition entity partition
   * @param recordQueue queue for all records
   * @param client HTTP client to use
   * @param clock clock time utility
   */
  public GenericHttpOperationContext(
      HttpSourceConnectorConfig config,
      String entityName,
      Map<String, ?> entityPartition,
      Destination<SourceRecord> recordQueue,
      HttpAsyncClient client,
      Time clock
  ) {
    // The topic is derived from the entity name through the config.
    super(
        config,
        entityName,
        config.topicName(entityName),
        entityPartition,
        recordQueue,
        client,
        clock
    );
  }
}
