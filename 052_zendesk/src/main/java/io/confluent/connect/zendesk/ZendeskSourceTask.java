/*
 * Source task that turns each assigned Zendesk entity into a chain of operations. The parent task
 * creates a ZDContext per entity through createOperationContext and then calls createOperation.
 * That method builds the entity's accessor, takes the start offset from the stored offset or from
 * zendesk.since, and asks a ZDEntityHandler for the first operation. poll waits one second after
 * an empty batch.
 */
package io.confluent.connect.zendesk;

import io.confluent.connect.operations.rest.RestServiceSourceTask;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.collect.Destination;
import io.confluent.connect.zendesk.internal.ZDContext;
import io.confluent.connect.zendesk.internal.ZDEntityHandler;
import io.confluent.connect.zendesk.internal.dataloaders.SupportLoader;
import io.confluent.connect.zendesk.internal.entities.ZDEntity;
import io.confluent.connect.zendesk.internal.entities.ZDEntityAccessor;
import io.confluent.connect.zendesk.internal.entities.ZDEntityAccessorFactory;
import io.confluent.connect.zendesk.internal.operations.ZDOperation;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskSourceTask extends
    RestServiceSourceTask<ZendeskSourceConnectorConfig, ZDContext, ZDOperation> {

  private static final Logger log = LoggerFactory.getLogger(ZendeskSourceTask.class);

  /**
   * Pause in milliseconds after a poll that returns no records.
   */
  private static final int SLEEP_MS = 1000;

  /**
   * Accessors are created through zdEntityAccessorFactory(), not by reading this field directly.
   */
  private ZDEntityAccessorFactory zdEntityAccessorFactory
      = new ZDEntityAccessorFactory();

  protected ZDEntityAccessorFactory zdEntityAccessorFactory() {
    return zdEntityAccessorFactory;
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  @Override
  protected ZendeskSourceConnectorConfig createTaskConfig(
      Map<String, String> settings
  ) {
    return new ZendeskSourceConnectorConfig(settings);
  }

  @Override
  protected ZDOperation createOperation(
      String entity, Map<String, ?> offset, ZDContext cxt
  ) {
    log.info("Starting create operation for {}", entity);

    // Uppercasing with Locale.ROOT maps "tickets" to TICKETS whatever the default locale is; a
    // name with no matching constant makes valueOf throw IllegalArgumentException.
    ZDEntity entityObj = ZDEntity.valueOf(entity.toUpperCase(Locale.ROOT));
    log.debug("Initializer set to {}", entityObj);

    ZDEntityAccessor accessor = createAccessorObject(entityObj);
    // zendesk.since is used only when no stored offset map exists.
    // zendesk.since is in epoch seconds, while the paged tables keep their offsets in
    // milliseconds.
    Long since = taskConfig().zendeskSince();
    // For a SupportLoader a since of 1000 seconds becomes an offset of 1000000; other loaders get
    // the seconds unchanged.
    Object offsetValue = accessor.initLoader() instanceof SupportLoader ? since * 1000 : since;
    if (Objects.nonNull(offset)) {
      // The stored offset is read under the accessor's offsetField(); if the map lacks that key,
      // the offset becomes null.
      offsetValue = offset.get(accessor.offsetField());
    }
    log.debug("Creating entity handler for {}", entity);
    // Only the first operation is returned here; a handler is built for each call of
    // createOperation.
    return ZDEntityHandler.builder()
                          .context(cxt)
                          .entity(accessor)
                          .offset(offsetValue)
                          .build()
                          .createNextOperation();
  }

  @Override
  protected ZDContext createOperationContext(
      ZendeskSourceConnectorConfig zendeskSourceConnectorConfig,
      String entity,
      Map<String, ?> entityPartition,
      Destination<SourceRecord> destination,
      HttpAsyncClient client,
      Time clock
  ) {
    // The topic comes from taskConfig().topicName(entity), so each entity writes to its own
    // resolved topic.
    return new ZDContext(
        zendeskSourceConnectorConfig,
        entity,
        taskConfig().topicName(entity),
        entityPartition,
        destination,
        client,
        clock
    );
  }

  private ZDEntityAccessor createAccessorObject(ZDEntity entity) {
    return zdEntityAccessorFactory().create(entity);
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    // Records from the parent are returned unchanged, null included; only null or empty results
    // cause the sleep.
    List<SourceRecord> records = super.poll();
    if (Objects.isNull(records) || records.size() == 0) {
      log.trace("No new records in Zendesk. Sleeping {} ms.",
          SLEEP_MS
      );
      Thread.sleep(SLEEP_MS);
    }
    return records;
  }

}
