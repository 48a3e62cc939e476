/*
 * Wraps one JSON row from a ServiceNow table and exposes its id, its update time parsed with the
 * connector's date-time format, and the text of its fields.
 */
package io.confluent.connect.servicenow.rest.model;

import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.connect.servicenow.ServiceNowSourceConnectorConfig;

import java.time.LocalDateTime;

public class ServiceNowRecord {

  // name of the field used for the sysID in the table
  private final String idColumn;
  /**
   * Stays null when the row has no timestamp column; ServiceNowTableResponse skips such rows.
   */
  private LocalDateTime updatedTimestamp;
  private final JsonNode contents;

  public ServiceNowRecord(JsonNode jsonNode, String timestampColumn, String idColumn) {
    this.idColumn = idColumn;
    if (jsonNode.get(timestampColumn) != null) {
      this.updatedTimestamp = LocalDateTime.parse(
          jsonNode.get(timestampColumn).textValue(),
          ServiceNowSourceConnectorConfig.DATE_TIME_FORMATTER
      );
    }
    this.contents = jsonNode;
  }

  public String getID() {
    return contents.get(idColumn).textValue();
  }

  public LocalDateTime getTimestamp() {
    return updatedTimestamp;
  }

  public JsonNode getContents() {
    return this.contents;
  }

  public String getField(String fieldName) {
    // all supported fields should be of type textValue
    JsonNode field = contents.get(fieldName);
    // A missing field gives null, and Jackson's textValue also gives null for a node that is not
    // text.
    return field != null ? field.textValue() : null;
  }
}
