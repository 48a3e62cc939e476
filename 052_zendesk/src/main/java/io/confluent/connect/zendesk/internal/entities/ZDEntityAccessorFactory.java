/*
 * Maps each ZDEntity to its accessor settings. A shared default of SupportLoader paging, a
 * one-minute delay, 100 per page and the updated_at offset is applied first. Per-entity sets then
 * override the offset field, the loaders, the URL filter and the delay. create returns the
 * finished accessor.
 */
package io.confluent.connect.zendesk.internal.entities;

import static io.confluent.connect.zendesk.internal.entities.ZDEntity.*;

import io.confluent.connect.zendesk.internal.BasicDelayHandler;
import io.confluent.connect.zendesk.internal.dataloaders.DataLoader;
import io.confluent.connect.zendesk.internal.dataloaders.IncrementalLoader;
import io.confluent.connect.zendesk.internal.dataloaders.SupportLoader;
import io.confluent.connect.zendesk.internal.entities.ZDEntityAccessor.Builder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class ZDEntityAccessorFactory {

  public static final String UPDATED_AT_OFFSET = "updated_at";

  public static final String CREATED_AT_OFFSET = "created_at";

  public static final String START_TIME_URL_SUFFIX = "start_time";

  /**
   * Entities polled every two hours, i.e. 7,200,000 ms.
   */
  private static final HashSet<ZDEntity> PSEUDO_STATIC_ENTITIES = new HashSet<>(Arrays.asList(
    TARGETS,
    TARGET_FAILURES,
    APPS,
    RESOURCE_COLLECTIONS,
    WORKSPACES,
    BOOKMARKS,
    RECIPIENT_ADDRESSES,
    BRANDS,
    LOCALES,
    SHARING_AGREEMENTS,
    VIEWS,
    TRIGGERS,
    TRIGGER_CATEGORIES,
    MACROS,
    AUTOMATIONS,
    ORGANIZATION_FIELDS,
    USER_FIELDS,
    TICKET_FORMS,
    SUSPENDED_TICKETS
  ));

  /**
   * Entities polled every second, i.e. 1000 ms.
   */
  private static final HashSet<ZDEntity> VERY_FAST_ENTITIES = new HashSet<>(Arrays.asList(
    AUDIT_LOGS,
    ACTIVITIES
  ));

  /**
   * Tickets and users switch both loaders to IncrementalLoader and skip the start_time check.
   */
  private static final HashSet<ZDEntity> ENTITIES_WITH_INCREMENTAL_APIS = new HashSet<>(Arrays.asList(
    TICKETS,
    USERS
  ));

  private static final HashSet<ZDEntity> ENTITIES_WITH_START_TIME_FILTER = new HashSet<>(Arrays.asList(
    SATISFACTION_RATINGS
  ));

  /**
   * These use created_at instead of the default updated_at offset field.
   */
  private static final HashSet<ZDEntity> ENTITIES_WITH_CREATE_TIME_OFFSET = new HashSet<>(Arrays.asList(
    TARGETS,
    TARGET_FAILURES,
    AUDIT_LOGS,
    BOOKMARKS,
    SHARING_AGREEMENTS
  ));

  public ZDEntityAccessor create(ZDEntity entity) {
    return createBuilder(entity).build();
  }

  /**
   * Order matters. Defaults come first so that later steps override them. The created_at check
   * runs before the incremental early return, so it applies to every entity. E.g.
   * SATISFACTION_RATINGS keeps SupportLoader, gains start_time and gets a one-minute delay;
   * AUDIT_LOGS gets created_at and a one-second delay; TICKETS gets IncrementalLoader and
   * updated_at.
   */
  protected ZDEntityAccessor.Builder createBuilder(ZDEntity entity) {
    Builder builder = ZDEntityAccessor.builder();

    builder = builder.name(entity);
    builder = applyDefaults(builder);

    if (ENTITIES_WITH_CREATE_TIME_OFFSET.contains(entity)) {
      builder = builder.offsetField(CREATED_AT_OFFSET);
    }

    if (ENTITIES_WITH_INCREMENTAL_APIS.contains(entity)) {
      return updateBuilderForEntityWithIncAPIs(builder, entity);
    }

    if (ENTITIES_WITH_START_TIME_FILTER.contains(entity)) {
      builder = builder.urlSuffix(START_TIME_URL_SUFFIX);
    }

    return updateBuilderForEntity(builder, entity);
  }

  protected ZDEntityAccessor.Builder applyDefaults(ZDEntityAccessor.Builder builder) {
    // One SupportLoader instance serves as both the init and the recurrent loader, and
    // SupportLoader has no fields of its own.
    DataLoader loader = new SupportLoader();

    return builder.initLoader(loader)
            .recurrentLoader(loader)
            .delayer(new BasicDelayHandler(TimeUnit.MINUTES.toMillis(1L)))
            .incremental()
            .perPage(100L)
            .offsetField(UPDATED_AT_OFFSET);
  }

  /**
   * Every path through createBuilder ends here, so the delay from applyDefaults is always
   * replaced; entities in neither set get the same one-minute value again.
   */
  private Builder setDelayForEntity(Builder builder, ZDEntity entity) {
    if (PSEUDO_STATIC_ENTITIES.contains(entity)) {
      return builder.delayer(
        new BasicDelayHandler(TimeUnit.HOURS.toMillis(2L))
      );
    } else if (VERY_FAST_ENTITIES.contains(entity)) {
      return builder.delayer(
        new BasicDelayHandler(TimeUnit.SECONDS.toMillis(1L))
      );
    }
    return builder.delayer(
      new BasicDelayHandler(TimeUnit.MINUTES.toMillis(1L))
    );
  }

  private Builder updateBuilderForEntityWithIncAPIs(Builder builder, ZDEntity entity) {
    DataLoader loader = new IncrementalLoader();
    // Builder setters mutate and return the same builder, so ignoring the returned value loses
    // nothing.
    builder.initLoader(loader)
            .recurrentLoader(loader);

    return setDelayForEntity(builder, entity);
  }

  private Builder updateBuilderForEntity(Builder builder, ZDEntity entity) {
    return setDelayForEntity(builder, entity);
  }
}
