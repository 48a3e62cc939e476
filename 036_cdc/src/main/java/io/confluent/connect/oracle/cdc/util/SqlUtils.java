package io.confluent.connect.oracle.cdc.util;

/**
 * Builds SQL text for listing redo and archived log files. Placeholders left in the returned
 * strings are filled later by the caller with String.format.
 */
public class SqlUtils {

  /*
  Fetch information about archived logs that may be mined from. If destination is not null it
  selects only the entries with DEST_NAME column matching destination. Otherwise it selects all
  possible entries.
   */
  public static String getListArchivedLogFilesQuery(String destinationName) {
    // The %d is left for the caller to fill with an SCN, so only archived logs whose NEXT_CHANGE#
    // is above it are listed. LOG_FILE_SIZE is in megabytes: 204800 blocks of 512 bytes give 100.
    String listArchivedLogFilesQuery =
      "SELECT NAME, FIRST_CHANGE#, NEXT_CHANGE#, DICTIONARY_BEGIN, SEQUENCE#, THREAD#, STATUS, "
        + String.format("BLOCKS * BLOCK_SIZE / 1024 / 1024 AS %s ", "LOG_FILE_SIZE")
        + "FROM V$ARCHIVED_LOG "
        + "WHERE NAME IS NOT NULL "
        + "AND ARCHIVED = 'YES' "
        + "AND STATUS = 'A' "
        + "AND NEXT_CHANGE# > %d "
        + "AND STANDBY_DEST = 'NO' ";

    // use specified destination or all options, when specified destination is null
    if (destinationName != null) {
      // Limits rows to the destination IDs that are VALID and LOCAL under this name. With null,
      // every destination qualifies, so a log archived to several destinations can appear once per
      // destination.
      listArchivedLogFilesQuery += "AND DEST_ID IN ( " + getArchivedLogDestinationIdQuery(destinationName) + " ) ";
    }
    // Column 2 is FIRST_CHANGE#, so rows come in ascending start SCN.
    listArchivedLogFilesQuery += "ORDER BY 2";
    return listArchivedLogFilesQuery;
  }

  /*
  if destination is not null, it selects entry with DEST_NAME that equals to destination
   */
  public static String getLastArchivedLogFileWithDictionaryQuery(String destinationName) {
    // The %s is filled later with an SCN. The query returns the newest dictionary-begin log that
    // starts at or before it.
    String getLastArchivedLogFileWithDictionaryQuery =
      "SELECT NAME, FIRST_CHANGE#, NEXT_CHANGE#, DICTIONARY_BEGIN, SEQUENCE#, THREAD#, STATUS, "
        + String.format("BLOCKS * BLOCK_SIZE / 1024 / 1024 AS %s ", "LOG_FILE_SIZE")
        + "FROM V$ARCHIVED_LOG "
        + "WHERE DICTIONARY_BEGIN='YES' "
        + "AND NAME IS NOT NULL "
        + "AND ARCHIVED = 'YES' "
        + "AND STATUS = 'A' "
        + "AND FIRST_CHANGE# <= %s "
        + "AND STANDBY_DEST = 'NO' ";

    // use specified destination or all options, when specified destination is null
    // take most recent
    if (destinationName != null) {
      getLastArchivedLogFileWithDictionaryQuery += "AND DEST_ID IN ( " + getArchivedLogDestinationIdQuery(destinationName) + " ) ";
    }
    getLastArchivedLogFileWithDictionaryQuery += "ORDER BY FIRST_CHANGE# DESC FETCH FIRST 1 ROW ONLY";
    return getLastArchivedLogFileWithDictionaryQuery;
  }

  public static String getListOnlineLogFilesQuery() {
    // V$LOGFILE has one row per member of a group. Grouping with MIN(MEMBER) yields one path per
    // group, and ORDER BY 3 sorts by GROUP#.
    return "SELECT "
        + String.format("MIN(LOGFILE.MEMBER) AS %s, ", "NAME")
        + "LOG.NEXT_CHANGE#, LOGFILE.GROUP#, LOG.FIRST_CHANGE#, LOG.STATUS, LOG.SEQUENCE#, LOG.THREAD#, "
        + String.format("LOG.BYTES / 1024 / 1024 AS %s ", "LOG_FILE_SIZE")
      + "FROM V$LOG LOG, V$LOGFILE LOGFILE "
      + "WHERE LOGFILE.GROUP# = LOG.GROUP# "
      + "AND LOG.NEXT_CHANGE# > 0 "
      + "GROUP BY LOGFILE.GROUP#, LOG.NEXT_CHANGE#, LOG.FIRST_CHANGE#, LOG.STATUS, LOG.SEQUENCE#, LOG.THREAD#, LOG.BYTES "
      + "ORDER BY 3";
  }

  /*
  Fetch information about logs that may be mined from. The result includes all archived logs and
  online logs that are not yet archived.
   */
  public static String getListArchivedAndOnlineLogFilesQuery(String destinationName) {
      // Both UNION branches must keep the same column count and order. The online branch keeps
      // only logs with no archived row whose STATUS is 'A', so a log already archived is reported
      // from the archive branch. The %d is filled later with an SCN.
      String combinedQuery =
        "SELECT "
        + String.format("MIN(LOGFILE.MEMBER) AS %s, ", "NAME")
        + "LOG.THREAD#, LOG.SEQUENCE# SEQUENCE#, LOG.FIRST_CHANGE# FIRST_CHANGE#, "
                + "LOG.NEXT_CHANGE# NEXT_CHANGE#, LOG.STATUS STATUS, "
                + "'NO' AS DICTIONARY_BEGIN, 'ONLINE' AS TYPE, LOGFILE.GROUP# AS "
                + "GROUP#, "
                + String.format("LOG.BYTES / 1024 / 1024 %s ", "LOG_FILE_SIZE")
        + "FROM V$LOG LOG INNER JOIN V$LOGFILE LOGFILE ON "
                + "(LOG.GROUP# = LOGFILE.GROUP#) "
        + "LEFT OUTER JOIN V$ARCHIVED_LOG ARCHIVED_LOG ON "
                + "(LOG.THREAD# = ARCHIVED_LOG.THREAD# AND LOG.SEQUENCE# = ARCHIVED_LOG.SEQUENCE# AND ARCHIVED_LOG.STANDBY_DEST = 'NO') "
        + "WHERE LOG.NEXT_CHANGE# > 0 "
        + "AND (ARCHIVED_LOG.STATUS IS NULL OR ARCHIVED_LOG.STATUS <> 'A') "
        + "GROUP BY LOG.THREAD#, LOG.SEQUENCE#, LOG.FIRST_CHANGE#, LOG.NEXT_CHANGE#, LOG.STATUS, LOGFILE.GROUP#, LOG.BYTES "
        + "UNION "
        + "SELECT A.NAME, A.THREAD#, A.SEQUENCE#, A.FIRST_CHANGE#, A.NEXT_CHANGE#, A.STATUS, A.DICTIONARY_BEGIN, "
                + "'ARCHIVE' AS TYPE, NULL AS GROUP#, "
                + "A.BLOCKS * A.BLOCK_SIZE / 1024 / 1024 AS LOG_FILE_SIZE "
                + "FROM V$ARCHIVED_LOG A "
                + "WHERE A.NAME IS NOT NULL "
                + "AND A.ARCHIVED = 'YES' "
                + "AND A.STATUS = 'A' "
                + "AND A.NEXT_CHANGE# > %d "
                + "AND A.STANDBY_DEST = 'NO' ";

      if (destinationName != null) {
        combinedQuery += "AND A.DEST_ID IN ( " + getArchivedLogDestinationIdQuery(destinationName) + " ) ";
      }
      // This ORDER BY applies to the whole UNION; column 3 is SEQUENCE#.
      combinedQuery += "ORDER BY 3";
    return combinedQuery;
  }


  /**
   * Quotes are doubled, so O'X becomes 'O''X'. A null name is formatted as the text null.
   */
  public static String getArchivedLogDestinationIdQuery(String destinationName) {
    // single quotes are doubled so the name stays inside the string literal
    return String.format(
        "SELECT DEST_ID "
      + "FROM V$ARCHIVE_DEST_STATUS "
      + "WHERE STATUS = 'VALID' "
      + "AND TYPE = 'LOCAL' "
      + "AND DEST_NAME = '%s'",
      destinationName == null ? null : destinationName.replace("'", "''"));
  }
}
