package io.confluent.connect.oracle.cdc.record;

import io.confluent.connect.oracle.cdc.parser.dml.LogMinerDmlEntry;
import io.confluent.connect.oracle.cdc.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility for extracting before and after mapping of column values in a row change event or a row.
 */
public class ChangeEventUtils {
  public static Map<String,String> createMappingBeforeUpdate(LogMinerDmlEntry parsedUpdate) {
    return createMapping(parsedUpdate.getOldValues());
  }

  public static Map<String, String> createMappingAfterUpdate(LogMinerDmlEntry parsedUpdate) {
    return createMapping(parsedUpdate.getNewValues());
  }

  /**
   * Null column values are kept as null-valued entries, so the column name stays present. Keys are
   * sanitized column names.
   */
  public static Map<String, String> createMapping(Map<String, Object> values) {
    Map<String, String> mapping = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String sanitizedColumnName = StringUtils.sanitizeColumnName(entry.getKey());
      // Convert to a string, supporting null values
      Object columnValue = entry.getValue();
      String columnValueStr = columnValue != null ?
              columnValue.toString() : null;
      // If two raw names sanitize to the same key, the later entry in iteration order replaces the
      // earlier one.
      mapping.put(sanitizedColumnName, columnValueStr);
    }
    return mapping;
  }
}
