/*
 * Builds the HTTP operation context for one Zendesk entity. It passes the connector config, entity
 * and topic names, source partition, record destination, async HTTP client and clock straight to
 * the generic HttpOperationContext, and adds no state or behaviour of its own.
 */
package io.confluent.connect.zendesk.internal;

import io.confluent.connect.operations.http.operation.HttpOperationContext;
import io.confluent.connect.utils.collect.Destination;
import io.confluent.connect.zendesk.ZendeskSourceConnectorConfig;

import java.util.Map;

import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;

public class ZDContext extends HttpOperationContext<ZendeskSourceConnectorConfig> {

  public ZDContext(ZendeskSourceConnectorConfig config,
                   String entityName,
                   String topicName,
                   Map<String, ?> entityPartition,
                   Destination<SourceRecord> recordQueue,
                   HttpAsyncClient client,
                   Time clock) {
    super(config, entityName, topicName, (Map) entityPartition, recordQueue, client, clock);
  }
}
