/*
 * Holds one parsed row change: a fixed event type and the maps of old and new column values, plus
 * an owner and a name that setters may replace after parsing. The maps are stored and returned as
 * given, so changes made through a getter are seen by every holder of the entry.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

import java.util.Map;

/**
 * One parsed row change.
 */
public class LogMinerDmlEntryImpl implements LogMinerDmlEntry {

  private final EventType eventType;
  private final Map<String, Object> oldValues;
  private final Map<String, Object> newValues;
  /**
   * These two fields are not final because setObjectOwner and setObjectName can replace them. The
   * owner is null when LogMinerDmlParser meets an unqualified table name.
   */
  private String objectOwner;
  private String objectName;

  public LogMinerDmlEntryImpl(
      EventType eventType,
      String objectOwner,
      String objectName,
      Map<String, Object> oldValues,
      Map<String, Object> newValues
  ) {
    this.eventType = eventType;
    this.objectOwner = objectOwner;
    this.objectName = objectName;
    this.oldValues = oldValues;
    this.newValues = newValues;
  }

  @Override
  public Map<String, Object> getOldValues() {
    return oldValues;
  }

  @Override
  public Map<String, Object> getNewValues() {
    return newValues;
  }

  @Override
  public EventType getEventType() {
    return eventType;
  }

  @Override
  public String getObjectOwner() {
    return objectOwner;
  }

  @Override
  public String getObjectName() {
    return objectName;
  }

  @Override
  public void setObjectName(String objectName) {
    this.objectName = objectName;
  }

  @Override
  public void setObjectOwner(String objectOwner) {
    this.objectOwner = objectOwner;
  }

  @Override
  public String toString() {
    return eventType + " " + objectOwner + "." + objectName + " old=" + oldValues
        + " new=" + newValues;
  }
}
