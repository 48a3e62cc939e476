/*
 * Shared constants, implicitly public, static and final because they sit in an interface: SQL
 * statements and String.format templates for LogMiner procedures and catalog queries, result
 * column names, Oracle error codes and message templates, and session settings. It also holds the
 * regex patterns and the formatter that parse timestamp and date literals in redo SQL. The start,
 * end and option fragments end with ", " or "=> " so that they can be chained into the argument
 * slots of START_LOG_MINER_SESSION_FORMAT.
 */
package io.confluent.connect.oracle.cdc.util;

import io.confluent.connect.utils.collect.ImmutableList;
import io.confluent.connect.utils.collect.ImmutableMap;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public interface Constants {
  /**
   * The start time is wrapped in quotes and passed as a string literal, while STARTSCN and ENDSCN
   * insert their number unquoted.
   */
  String STARTTIME = "STARTTIME => '%s', ";
  String STARTSCN = "STARTSCN => %s, ";
  String ENDSCN = "ENDSCN => %s, ";
  String OPTIONS_PREFIX = "OPTIONS => ";
  String OPTIONS_CONTINUOUS_MINE = "DBMS_LOGMNR.CONTINUOUS_MINE";
  String OPTIONS_COMMITTED_DATA_ONLY = "DBMS_LOGMNR.COMMITTED_DATA_ONLY";
  List<String> DICTIONARY_OPTIONS_ONLINE_CATALOG = ImmutableList.of(
      "DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG"
  );
  /**
   * This is the alternative to DICTIONARY_OPTIONS_ONLINE_CATALOG; it reads the dictionary from the
   * redo logs and adds DDL tracking.
   */
  List<String> DICTIONARY_OPTIONS_IN_REDO_LOG = ImmutableList.of(
      "DBMS_LOGMNR.DICT_FROM_REDO_LOGS",
      "DBMS_LOGMNR.DDL_DICT_TRACKING"
  );
  List<String> OPTIONS_WITHOUT_CONTINUOUS_MINE = ImmutableList.of(
      "DBMS_LOGMNR.SKIP_CORRUPTION"
  );
  /**
   * This writes the dictionary into the redo logs, where the DICTIONARY_OPTIONS_IN_REDO_LOG
   * options can read it.
   */
  String REBUILD_DICTIONARY_QUERY = "DBMS_LOGMNR_D.BUILD(OPTIONS=>DBMS_LOGMNR_D.STORE_IN_REDO_LOGS)";
  /**
   * JDBC escape syntax for calling a stored procedure, so any procedure text here can run as a
   * callable statement.
   */
  String ESCAPE_SYNTAX_FORMAT = "{CALL %s}";
  /**
   * The three slots are filled in order; for example "STARTSCN => 100, ", "ENDSCN => 200, " and
   * "OPTIONS => X" give DBMS_LOGMNR.START_LOGMNR(STARTSCN => 100, ENDSCN => 200, OPTIONS => X).
   */
  String START_LOG_MINER_SESSION_FORMAT = "DBMS_LOGMNR.START_LOGMNR(%s%s%s)";
  String END_LOG_MINER_SESSION_PROCEDURE = "DBMS_LOGMNR.END_LOGMNR";
  /**
   * The file name is quoted, and the OPTIONS slot takes OPTION_NEW_LIST or OPTION_ADD_FILE
   * unquoted.
   */
  String ADD_LOG_FILE_PROCEDURE = "DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => '%s', OPTIONS => %s)";
  String OPTION_NEW_LIST = "DBMS_LOGMNR.NEW";
  String OPTION_ADD_FILE = "DBMS_LOGMNR.ADDFILE";
  /**
   * The query has no WHERE or ORDER BY clause, and V$LOGMNR_CONTENTS returns rows only inside an
   * active LogMiner session.
   */
  String POLL_LOGMINER =
      "SELECT TABLE_NAME, SEG_NAME, CSCN, SQL_REDO, XIDSLT, SRC_CON_NAME, RBABYTE, INFO, "
          + "ROLLBACK, SEG_OWNER, RBASQN, STATUS, XIDUSN, XIDSQN, TIMESTAMP, CSF, "
          + "COMMIT_SCN, REL_FILE#, SSN, ROW_ID, RS_ID, OPERATION_CODE, OPERATION, RBABLK, "
          + "SCN "
          + "FROM V$LOGMNR_CONTENTS";
  String GET_CURRENT_SCN_SQL = "SELECT current_scn FROM V$DATABASE";
  String GET_EARLIEST_SCN_SQL = "SELECT OLDEST_FLASHBACK_SCN FROM V$FLASHBACK_DATABASE_LOG";
  /**
   * The quoted text is converted to a timestamp implicitly, so it has to match the session's
   * NLS_TIMESTAMP_FORMAT.
   */
  String TIMESTAMP_TO_SCN_FORMAT = "SELECT TIMESTAMP_TO_SCN('%s') FROM V$DATABASE";
  /**
   * A flashback query that reads the table as of an SCN; %s is the table name and %d needs an
   * integral SCN value.
   */
  String SNAPSHOT_TABLE_FORMAT = "SELECT * FROM %s AS OF SCN %d";
  String SNAPSHOT_TABLE_PARTITION_FORMAT = "SELECT * FROM %s PARTITION (%s) AS OF SCN %d";
  /**
   * ROWNUM = 1 stops after the first row, so any returned row means the table is non-empty at that
   * SCN, without a full scan.
   */
  String TABLE_EMPTY_FORMAT = "SELECT 1 FROM %s AS OF SCN %d WHERE ROWNUM = 1";
  String TABLE_PARTITION_EMPTY_FORMAT = "SELECT 1 FROM %s PARTITION (%s) AS OF SCN %d WHERE ROWNUM = 1";
  String ALTER_SESSION = "ALTER SESSION SET";
  String TIME_ZONE = "TIME_ZONE";
  /**
   * These fix how the session renders values so that text parsing matches: FF3 gives three
   * fractional digits, as TO_TIMESTAMP_FUNC_PATTERN expects, and ".," makes '.' the decimal mark
   * and ',' the group separator.
   */
  Map<String, String> SESSION_PARAMETERS = ImmutableMap.of(
      "NLS_TIMESTAMP_FORMAT", "YYYY-MM-DD HH24:MI:SS.FF3",
      "NLS_TIMESTAMP_TZ_FORMAT", "YYYY-MM-DD HH24:MI:SS.FF3 TZH:TZM",
      "NLS_DATE_FORMAT", "YYYY-MM-DD HH24:MI:SS",
      "NLS_NUMERIC_CHARACTERS", ".,"
  );
  /**
   * The container name is appended directly after '=' with no quoting.
   */
  String SWITCH_CONTAINER_SQL_PREFIX = "ALTER SESSION SET CONTAINER=";
  /**
   * This is the Java equivalent of NLS_DATE_FORMAT and has the same pattern as DATE_FORMAT.
   */
  String TS_FORMAT_NO_MILLIS = "yyyy-MM-dd HH:mm:ss";
  String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * The IS NULL branch is needed because NOT IN against a NULL tablespace evaluates to unknown,
   * which would drop tables that have no tablespace.
   */
  String LIST_TABLES_FILTER = "(TABLESPACE_NAME NOT IN ('SYSAUX', 'UNDOTBS1', 'TEMP') OR TABLESPACE_NAME IS NULL) AND NESTED = 'NO'";
  String LIST_CDB_TABLES_QUERY = "SELECT table_name, owner FROM all_tables WHERE " + LIST_TABLES_FILTER + " ORDER BY owner, table_name";
  /**
   * %s is inserted as a quoted PDB name literal; unlike the CDB query, this one has no ordering.
   */
  String LIST_PDB_TABLES_QUERY = "SELECT c.TABLE_NAME, c.OWNER FROM DBA_PDBS p, CDB_TABLES c WHERE p.PDB_ID > 2 AND p.PDB_ID = c.CON_ID AND p.PDB_NAME = '%s' AND " + LIST_TABLES_FILTER;

  String GET_NLS_CHARSET = "SELECT VALUE FROM nls_database_parameters WHERE PARAMETER='NLS_CHARACTERSET'";
  String GET_NLS_NCHAR_CHARSET = "SELECT VALUE FROM nls_database_parameters WHERE PARAMETER='NLS_NCHAR_CHARACTERSET'";
  String GET_DB_VERSION = "SELECT VERSION FROM V$INSTANCE";
  String GET_DB_INSTANCE_COUNT = "SELECT COUNT(*) FROM V$THREAD WHERE STATUS = 'OPEN'";
  /**
   * Returns one row per thread, ordered by thread number.
   */
  String GET_CURRENT_FILE_SEQ = "SELECT SEQUENCE# FROM V$LOG WHERE STATUS = 'CURRENT' ORDER BY THREAD#";
  String READ_DB_SUPPLEMENTAL_LOG_LEVEL_QUERY = 
        "SELECT SUPPLEMENTAL_LOG_DATA_MIN,SUPPLEMENTAL_LOG_DATA_PK,SUPPLEMENTAL_LOG_DATA_ALL,"
      + "SUPPLEMENTAL_LOG_DATA_FK,SUPPLEMENTAL_LOG_DATA_UI FROM V$DATABASE";
  /**
   * Its flag columns follow the same order as READ_DB_SUPPLEMENTAL_LOG_LEVEL_QUERY: minimal,
   * primary key, all, foreign key, unique.
   */
  String READ_PDB_SUPPLEMENTAL_LOG_LEVEL_QUERY =
        "SELECT MINIMAL,PRIMARY_KEY,ALL_COLUMN,FOREIGN_KEY,UNIQUE_INDEX FROM DBA_SUPPLEMENTAL_LOGGING";
  String READ_TABLE_FULL_SUPPLEMENTAL_LOGGING_QUERY =
        "SELECT OWNER,TABLE_NAME FROM ALL_LOG_GROUPS WHERE LOG_GROUP_TYPE='ALL COLUMN LOGGING' AND ALWAYS='ALWAYS'";

  String LIST_CDB_TABLE_PARTITIONS_QUERY = "SELECT TABLE_OWNER,TABLE_NAME,PARTITION_NAME,PARTITION_POSITION FROM ALL_TAB_PARTITIONS ORDER BY TABLE_OWNER, TABLE_NAME";
  String LIST_PDB_TABLE_PARTITIONS_QUERY = "SELECT p.PDB_ID, p.PDB_NAME, t.TABLE_NAME, t.TABLE_OWNER, t.PARTITION_NAME, t.PARTITION_POSITION FROM DBA_PDBS p, CDB_TAB_PARTITIONS t WHERE p.PDB_ID > 2 AND p.PDB_ID = t.CON_ID";

  /**
   * Several of these names share the same text, for example NAME and FIRST_CHANGE#.
   */
  String ARCHIVED_LOG_FILENAME_COL = "NAME";
  String LOG_FILENAME_COL = "NAME";
  String FIRST_CHANGE_NUM_COL = "FIRST_CHANGE#";
  String NEXT_CHANGE_NUM_COL = "NEXT_CHANGE#";
  String DICTIONARY_BEGIN_COL = "DICTIONARY_BEGIN";
  String LOG_FILE_SIZE_COL = "LOG_FILE_SIZE";
  String ARCHIVE_DESTINATION_ID_COLUMN = "DEST_ID";
  String LOGFILE_MEMBER_COL = "MEMBER";
  String ONLINE_LOGFILE_NAME_COL_ALIAS = "NAME";
  String LOG_NEXT_CHANGE_NUM_COL = "NEXT_CHANGE#";
  String LOGFILE_GROUP_NUM_COL = "GROUP#";
  String LOG_THREAD_NUM_COL = "THREAD#";
  String LOG_FIRST_CHANGE_NUM_COL = "FIRST_CHANGE#";
  String LOG_STATUS_COL = "STATUS";
  String LOG_SEQUENCE_NUM_COL = "SEQUENCE#";

  String DICTIONARY_MISMATCH = "Dictionary Mismatch";
  String INTERNAL_DML = "Internal DML";

  /**
   * Oracle date arithmetic counts in days, so the millisecond value is divided by 86400000; for
   * example, 3600000 gives 1/24 of a day, which yields the SCN about one hour before the given
   * SCN.
   */
  String SCN_WITH_DEVIATION_QUERY_FORMAT =
      "SELECT timestamp_to_scn(scn_to_timestamp(%d) - (%d / 86400000)) FROM DUAL";
  String GET_SYSTIMESTAMP_QUERY = "SELECT SYSTIMESTAMP FROM DUAL";

  /**
   * Group 1 captures "_TZ" when present. Group 2 captures the date-time with an optional
   * three-digit fraction. Group 3 captures an optional zone, either a signed HH:MM offset with
   * hours 00 to 23 or a region name that starts with a letter.
   */
  Pattern TO_TIMESTAMP_FUNC_PATTERN = Pattern.compile(
      "TO_TIMESTAMP(_TZ)?[(]" +
          "'([0-9]{4}-[0-9]{2}-[0-9]{2}[ ][0-9]{2}:[0-9]{2}:[0-9]{2}(?:[.][0-9]{3})?)" + //2
          "(?:[ ]([+|-](?:[01][0-9]|[2][0-3]):[0-5][0-9]|[a-zA-Z][a-zA-Z0-9_+-]+/*[a-zA-Z0-9_+-]*))?" + //3
          "'[)]"
  );

  /**
   * Group 1 captures the date-time. Group 2 captures an optional ", 'format'" suffix, and group 3
   * captures the format text, matched greedily up to the last quote before ')'.
   */
  Pattern TO_DATE_FUNC_PATTERN = Pattern.compile(
      "TO_DATE[(]" +
          "'([0-9]{4}-[0-9]{2}-[0-9]{2}[ ][0-9]{2}:[0-9]{2}:[0-9]{2})'" +
          "(,[ ]?'(.*)')?" +
          "[)]"
  );

  /**
   * The fraction part is optional and takes 0 to 9 digits after a literal dot; decimalPoint is
   * false because the dot already comes from the pattern, so "...ss" alone also parses.
   */
  DateTimeFormatter DATE_TIME_FORMATTER_TIMESTAMP = new DateTimeFormatterBuilder()
      .appendPattern("yyyy-MM-dd HH:mm:ss")
      .optionalStart()
      .appendPattern(".")
      .appendFraction(ChronoField.MICRO_OF_SECOND,0, 9, false)
      .optionalEnd()
      .toFormatter();

  int NO_LOGMINER_SESSION = 1307;
  int CORRUPTED_LOG = 1343;
  int FIRST_TASK = 0;
  String ROOT_CONTAINER = "CDB$ROOT";
  String EMPTY_BLOB = "EMPTY_BLOB()";
  String EMPTY_CLOB = "EMPTY_CLOB()";
  String PRIMARY_KEY_SEPARATOR = "_";

  Integer ORA_00942_ERROR_CODE = 942;
  Integer ORA_01284_ERROR_CODE = 1284;
  Integer ORA_01291_ERROR_CODE = 1291;
  Integer ORA_01466_ERROR_CODE = 1466;
  Integer ORA_8181_ERROR_CODE = 8181;
  Integer ORA_8180_ERROR_CODE = 8180;
  Integer ORA_8186_ERROR_CODE = 8186;

  String HEADER_PREFIX = "header:";

  String SOCKET_READ_TIMEOUT_MSG = "Socket read timed out";
  String CLOSED_CONNECTION_MSG = "Closed Connection";
  String CONNECTION_CLOSED_MSG = "The connection is closed";

  String ORACLE_NET_LDAP_SECURITY_AUTHENTICATION = "oracle.net.ldap.security.authentication";
  String ORACLE_NET_LDAP_SECURITY_PRINCIPAL = "oracle.net.ldap.security.principal";
  String ORACLE_NET_LDAP_SECURITY_CREDENTIALS = "oracle.net.ldap.security.credentials";

  String PLACEHOLDER_ROW_ID = "AAAAAAAAAAAAAAAAAA";

  /**
   * %s is the log file name.
   */
  String ORA_01284_ERROR_MSG =
      "The connector failed with: \"ORA-01284: file %s cannot be opened\"."
          + " This issue may arise if the log file has been deleted or is currently locked by"
          + " another process. If it is the latter scenario, please take necessary steps to"
          + " disable the conflicting process, allowing the connector to access the file.";

  /**
   * The two %s slots are the start and end of the SCN range.
   */
  String ORA_01291_ERROR_MSG =
      "The connector failed with \"ORA-01291: missing log file\". Not all log files corresponding to"
          + " the SCN range [%s - %s] specified had been added to the LogMiner session. Please ensure"
          + " that all relevant log files are present in the database.";

  Integer LOGMINER_TABLE_COL_NAMES_MAX_LENGTH = 30;
  String LOGFILE_STATUS_CURRENT = "CURRENT";

  String REMOVE_TRANSACTION_TOKEN = "removeTransaction";
  String TRANSACTION_ID_TOKEN = "transactionId";

  String PROTOBUF_CONVERTER_CLASS_NAME = "io.confluent.connect.protobuf.ProtobufConverter";
  
}
