/*
 * Lists every Zendesk entity the connector can read. The lower-cased constant name is the form
 * used by names() and by ZDEntityHandler.name(), which SupportLoader places in the request path.
 */
package io.confluent.connect.zendesk.internal.entities;

import java.util.Arrays;

public enum ZDEntity {
  CUSTOM_ROLES,
  GROUPS,
  GROUP_MEMBERSHIPS,
  ORGANIZATIONS,
  ORGANIZATION_SUBSCRIPTIONS,
  ORGANIZATION_MEMBERSHIPS,
  SATISFACTION_RATINGS,
  TICKETS,
  TICKET_AUDITS,
  TICKET_FIELDS,
  TICKET_METRICS,
  USERS,
  TARGETS,
  TARGET_FAILURES,
  APPS,
  SATISFACTION_REASONS,
  RESOURCE_COLLECTIONS,
  WORKSPACES,
  BOOKMARKS,
  RECIPIENT_ADDRESSES,
  BRANDS,
  LOCALES,
  AUDIT_LOGS,
  SHARING_AGREEMENTS,
  VIEWS,
  TRIGGERS,
  TRIGGER_CATEGORIES,
  MACROS,
  AUTOMATIONS,
  ORGANIZATION_FIELDS,
  USER_FIELDS,
  TICKET_FORMS,
  REQUESTS,
  ACTIVITIES,
  SUSPENDED_TICKETS;

  /**
   *
   * @return array of entity names this connector currently supports.
   */
  public static String[] names() {
    // E.g. TICKET_AUDITS maps to ticket_audits, and the order follows declaration order.
    return Arrays.stream(ZDEntity.values())
      .map(ZDEntity::toString)
      .map(String::toLowerCase)
      .toArray(String[]::new);
  }
}
