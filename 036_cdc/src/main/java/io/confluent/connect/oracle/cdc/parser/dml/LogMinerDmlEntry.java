/*
 * One parsed DML change: its event type, its owner and object name, which can be set after
 * parsing, and its old and new values keyed by string.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

import java.util.Map;

public interface LogMinerDmlEntry {
  Map<String, Object> getOldValues();
  Map<String, Object> getNewValues();
  EventType getEventType();
  String getObjectOwner();
  String getObjectName();
  void setObjectName(String objectName);
  void setObjectOwner(String objectOwner);
}
