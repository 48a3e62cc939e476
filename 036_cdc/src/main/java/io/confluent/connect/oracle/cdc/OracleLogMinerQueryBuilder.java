/*
 * Assembles the text of a SELECT over V$LOGMNR_CONTENTS from state set through fluent setters.
 * Unless forcedSql is set, build() first computes the mandatory columns. These are the base list,
 * SRC_CON_NAME when the view has it, and columns for the configured optional output fields. It
 * then checks each of them against availableFields, chooses the select list from the include or
 * exclude settings, and appends a WHERE clause. The WHERE clause combines container, username,
 * table, filter and transaction-control predicates. availableFields must be set before build(), or
 * an IllegalStateException follows.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.database.TableId;
import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.TableSet;
import io.confluent.connect.utils.Strings;
import io.confluent.connect.utils.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Builder for queries over V$LOGMNR_CONTENTS.
 */
public class OracleLogMinerQueryBuilder {

  /**
   * These fields are required.
   */
  private static final Set<String> MANDATORY_FIELDS =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
      "SCN", "RS_ID", "SSN", "CSCN",
      "TIMESTAMP", "INFO", "SQL_REDO", "CSF", "COMMIT_SCN", "OPERATION",
      "OPERATION_CODE", "SEG_OWNER", "SEG_NAME", "TABLE_NAME", "STATUS",
      "REL_FILE#", "XIDUSN", "XIDSLT", "XIDSQN", "ROW_ID", "ROLLBACK",
      "RBASQN", "RBABLK", "RBABYTE")));

  /**
   * Some fields are optional and configurable. Make sure they are included into the query.
   */

  private static final Map<String, String> OPTIONAL_FIELDS_CONFIG = new HashMap<String, String>() {{
      // Keys are config names and values are view columns. Only whether a key is present in the
      // map given to additionalChangeRecordFields matters.
      put("output.username.field",
          "USERNAME"
      );
      put("output.undo.field",
          "SQL_UNDO"
      );
    }};

  /**
   * Added to the mandatory set only when availableFields lists it, so a view without this column
   * still passes the check.
   */
  private static final Set<String> MANDATORY_FIELDS_SINCE_12C =
      Collections.unmodifiableSet(new HashSet<>(
      Collections.singletonList(
      /**
      * This column is only present in Oracle DB 12c or newer.
      */
      "SRC_CON_NAME")));

  /**
   * Rows with this username always pass the username filter. The name is added to an include list
   * and removed from an exclude list.
   */
  private static final String UNKNOWN_USER = "UNKNOWN";

  // When set, build() returns this SQL as is.
  private String forcedSql = null;

  /**
   * Needed before build(). Its iteration order sets the column order whenever include or exclude
   * lists are used.
   */
  private Collection<String> availableFields = null;
  private Collection<String> includeFields = null;
  private Collection<String> excludeFields = null;

  /**
   * When both are set, the exclude list takes priority and the include list is ignored.
   */
  private Collection<String> includeUsernames = null;
  private Collection<String> excludeUsernames = null;

  /**
   * Raw SQL text that is OR-ed with the table predicates.
   */
  private String filter = null;

  /**
   * With no tables and no filter, the query has no WHERE clause.
   */
  private TableSet tableSet = TableSet.empty();

  private String pdbName = null;

  /**
   * Adds START rows to the transaction-control predicate.
   */
  private boolean includeStartOpcode = false;

  private boolean fetchInternalRecords = false;
  private Set<String> additionalChangeRecordFields = null;

  /**
   * Recomputed by every build() call, so changes made through the setters take effect on the next
   * build.
   */
  protected Set<String> mandatoryFields = null;

  /**
   * The order of calls matters: mandatory fields are built first, field selection then checks
   * them, and predicates come last. A typical result is "SELECT SCN, ... FROM V$LOGMNR_CONTENTS
   * WHERE ((...) OR (...))". A forcedSql value skips every check.
   */
  public String build() {

    if (forcedSql != null) {
      return forcedSql;
    }
    // Throws if availableFields is not set
    buildMandatoryFields();

    StringBuilder b = new StringBuilder();

    b.append("SELECT ");
    b.append(buildSelectedFieldsStr());
    b.append(" FROM V$LOGMNR_CONTENTS");
    b.append(buildRequiredPredicatesStr());

    return b.toString();
  }

  /**
   * Uses an exact, case-sensitive contains, so availableFields must list each mandatory column in
   * upper case.
   */
  private void checkMandatoryFields() {
    if (availableFields == null) {
      throw new IllegalStateException("Property 'availableFields' must be set");
    }
    if (mandatoryFields == null) {
      throw new IllegalStateException("Property 'mandatoryFields' must be set");
    }
    for (String field : mandatoryFields) {
      if (!availableFields.contains(field)) {
        throw new IllegalStateException("Mandatory field missing: " + field);
      }
    }
  }

  private void buildMandatoryFields() {
    if (availableFields == null) {
      throw new IllegalStateException("Property 'availableFields' must be set");
    }
    mandatoryFields = new HashSet<>(MANDATORY_FIELDS);
    for (String field : MANDATORY_FIELDS_SINCE_12C) {
      // Only require version-dependent columns the database provides
      if (availableFields.contains(field)) {
        mandatoryFields.add(field);
      }
    }
    // Configured optional columns become mandatory, so a USERNAME or SQL_UNDO column that the view
    // lacks fails the check.
    if (additionalChangeRecordFields != null) {
      mandatoryFields.addAll(additionalChangeRecordFields);
    }
  }

  private String buildSelectedFieldsStr() {
    Set<String> columns = buildSelectedFields();

    StringBuilder b = new StringBuilder();

    boolean first = true;
    for (String column : columns) {
      if (! first) {
        b.append(", ");
      } else {
        first = false;
      }

      b.append(column);
    }

    return b.toString();
  }

  private Set<String> buildSelectedFields() {
    checkMandatoryFields(); // throws if missing.

    // The include list takes priority over the exclude list. Names are compared upper-cased,
    // mandatory columns are always kept, and the output keeps the spelling and order of
    // availableFields. For example, ["info"] selects INFO plus the mandatory columns, and included
    // names that the view lacks are dropped.
    if (includeFields != null) {
      Set<String> fields = new LinkedHashSet<>();

      // Fold case.
      Set<String> included = new HashSet<>();

      for (String field : includeFields) {
        included.add(field.toUpperCase(Locale.ROOT));
      }

      included.addAll(mandatoryFields);

      for (String field : availableFields) {
        if (included.contains(field.toUpperCase(Locale.ROOT))) {
          fields.add(field);
        }
      }

      return fields;
    } else if (excludeFields != null) {
      Set<String> fields = new LinkedHashSet<>();

      Set<String> excluded = new HashSet<>();

      for (String field : excludeFields) {
        excluded.add(field.toUpperCase(Locale.ROOT));
      }

      // Mandatory columns cannot be excluded. Every other available column stays unless its
      // upper-cased name is in the exclude list.
      excluded.removeAll(mandatoryFields);

      for (String field : availableFields) {
        if (!excluded.contains(field.toUpperCase(Locale.ROOT))) {
          fields.add(field);
        }
      }

      return fields;
    } else {
      // With no lists set, only the mandatory columns are selected, in the unspecified order of a
      // HashSet.
      return mandatoryFields;
    }
  }

  private String buildRequiredPredicatesStr() {
    Set<String> predicates = buildRequiredPredicates();

    // With no predicates, the container and username filters are also left out.
    if (predicates.isEmpty()) {
      return "";
    } else {

      StringBuilder b = new StringBuilder();

      // The parentheses nest as follows. With both the container and username filters: " WHERE
      // ((pdb) AND (USERNAME IN (...)) AND ((p1) OR (p2)))". With neither: " WHERE ((p1) OR
      // (p2))". Each helper's trailing " AND (" is closed by the next helper or by the final ")"
      // calls.
      b.append(" WHERE (");

      if (Strings.isNotBlank(pdbName)) {
        buildPdbPredicate(b);
      }

      if (includeUsernames != null || excludeUsernames != null) {
        buildUsernamePredicate(b);
      }

      boolean first = true;
      for (String predicate : predicates) {
        if (!first) {
          b.append(" OR ");
        } else {
          first = false;
        }

        b.append("(").append(predicate).append(")");
      }

      b.append(")");

      if (Strings.isNotBlank(pdbName)) {
        // Close pdb predicate opened in buildPdbPredicate
        b.append(")");
      }

      return b.toString();
    }
  }

  private void buildPdbPredicate(StringBuilder b) {
    String pdb = Strings.toUpperCase(pdbName);
    b
        .append("(")
        .append(String.format(
        "%s IS NULL OR %s IN ('%s', '%s')",
        "SRC_CON_NAME",
        "SRC_CON_NAME",
        "CDB$ROOT",
        pdb
    ))
        .append(")")
        .append(" AND (");
  }

  private void buildUsernamePredicate(StringBuilder predicate) {
    Set<String> usernames = new HashSet<>();

    predicate.append("USERNAME");

    // The exclude list is checked first, so it takes priority over the include list.
    if (excludeUsernames != null) {
      predicate.append(" NOT");

      usernames.addAll(excludeUsernames);

      usernames.remove(UNKNOWN_USER);
    } else {
      usernames.addAll(includeUsernames);

      // Always keep records whose user is reported as UNKNOWN.
      usernames.add(UNKNOWN_USER);
    }

    // Names are wrapped in single quotes as given and joined with commas. For example, include
    // ["APP"] gives "USERNAME IN ('APP','UNKNOWN')" in either order.
    predicate
        .append(" IN (")
        .append(commaSeparatedList(usernames))
        .append(")")
        .append(") AND (");
  }

  private Set<String> buildTablePredicates() {
    Set<String> predicates = new LinkedHashSet<>();

    for (TableId table : tableSet) {
      // Each table gives one predicate, such as "SEG_OWNER = 'HR' AND TABLE_NAME = 'EMP'", and the
      // tables are OR-ed together.
      predicates.add(String.format(
          "%s = '%s' AND %s = '%s'",
          "SEG_OWNER",
          table.schemaName(),
          "TABLE_NAME",
          table.tableName()
      ));
    }

    return predicates;
  }

  /**
   * Matches rows that have neither an owner nor a table, so transaction-control rows come back
   * together with the table rows they surround.
   */
  private Set<String> buildNullPredicates() {
    // LogMiner operation codes: 6 = START, 7 = COMMIT, 36 = ROLLBACK
    if (includeStartOpcode) {
      // The op codes format as 6, 7 and 36. The appended suffix closes the parenthesis
      // opened after AND, with or without the internal-record clause.
      return ImmutableSet.of(
          String.format(
              "%s IS NULL AND %s IS NULL AND ("
                  + " %s IN (%s, %s, %s)"
                  + " OR INFO IS NOT NULL",
              "SEG_OWNER",
              "TABLE_NAME",
              "OPERATION_CODE",
              RedoLogRecordSchema.START_OP_CODE,
              RedoLogRecordSchema.COMMIT_OP_CODE,
              RedoLogRecordSchema.ROLLBACK_OP_CODE
          ) + (fetchInternalRecords ? " OR (OPERATION_CODE = 0 AND REL_FILE# != 0))" : ")")
      );
    } else {
      // Without START rows, the predicate keeps commits, rollbacks and rows whose INFO is set.
      return ImmutableSet.of(
          String.format(
              "%s IS NULL AND %s IS NULL AND ("
                  + " OPERATION_CODE=%s"
                  + " OR OPERATION_CODE=%s"
                  + " OR INFO IS NOT NULL)",
              "SEG_OWNER",
              "TABLE_NAME",
              RedoLogRecordSchema.COMMIT_OP_CODE,
              RedoLogRecordSchema.ROLLBACK_OP_CODE
          )
      );
    }
  }

  /**
   * Predicates run in order: the filter first, then tables, then the null-owner predicate. The
   * LinkedHashSet drops exact duplicates.
   */
  private Set<String> buildRequiredPredicates() {
    Set<String> predicates = new LinkedHashSet<>();

    if (filter != null) {
      predicates.add(filter);
    }

    predicates.addAll(buildTablePredicates());

    // The transaction-control predicate is added only when a filter or table predicate exists, so
    // it never becomes the sole condition.
    if (!predicates.isEmpty()) {
      predicates.addAll(buildNullPredicates());
    }

    return predicates;
  }

  private String commaSeparatedList(Collection<String> values) {
    return values.stream()
        .map(value -> "'" + value + "'")
        .collect(Collectors.joining(","));
  }

  public OracleLogMinerQueryBuilder fetchInternalRecords(boolean isEnabled) {
    this.fetchInternalRecords = isEnabled;
    return this;
  }

  public OracleLogMinerQueryBuilder forcedSql(String forcedSql) {
    this.forcedSql = forcedSql;
    return this;
  }

  public OracleLogMinerQueryBuilder availableFields(Collection<String> availableFields) {
    this.availableFields = availableFields;
    return this;
  }

  public OracleLogMinerQueryBuilder includeFields(Collection<String> includeFields) {
    this.includeFields = includeFields;
    return this;
  }

  public OracleLogMinerQueryBuilder excludeFields(Collection<String> excludeFields) {
    this.excludeFields = excludeFields;
    return this;
  }

  public OracleLogMinerQueryBuilder includeUsernames(Collection<String> includeUsernames) {
    this.includeUsernames = includeUsernames;
    return this;
  }

  public OracleLogMinerQueryBuilder excludeUsernames(Collection<String> excludeUsernames) {
    this.excludeUsernames = excludeUsernames;
    return this;
  }

  public OracleLogMinerQueryBuilder additionalChangeRecordFields(
      Map<String, String> additionalChangeRecordFields) {
    // For example, a map containing "output.undo.field" produces {"SQL_UNDO"}. A map with neither
    // key produces an empty set.
    this.additionalChangeRecordFields = OPTIONAL_FIELDS_CONFIG
        .keySet()
        .stream()
        .filter(additionalChangeRecordFields::containsKey)
        .map(OPTIONAL_FIELDS_CONFIG::get)
        .collect(Collectors.toSet());
    return this;
  }

  public OracleLogMinerQueryBuilder filter(String filter) {
    this.filter = filter;
    return this;
  }

  public OracleLogMinerQueryBuilder forTables(TableSet tableSet) {
    this.tableSet = tableSet;
    return this;
  }

  public OracleLogMinerQueryBuilder forPdb(String pdbName) {
    this.pdbName = pdbName;
    return this;
  }

  public OracleLogMinerQueryBuilder includeStartOpcode(boolean includeStartOpcode) {
    this.includeStartOpcode = includeStartOpcode;
    return this;
  }
}
