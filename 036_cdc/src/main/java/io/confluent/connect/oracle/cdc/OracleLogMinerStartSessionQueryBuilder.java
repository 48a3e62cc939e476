/*
 * Builds the text of a DBMS_LOGMNR.START_LOGMNR call. The start position and the dictionary and
 * buffering modes are fixed in the constructor, while endScn and sessionMode are optional setters.
 * build() emits STARTTIME or STARTSCN, then an optional ENDSCN, then the option constants joined
 * with " + " so that LogMiner receives their sum.
 */
package io.confluent.connect.oracle.cdc;

import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.DictionaryMode;
import io.confluent.connect.oracle.cdc.OracleCdcSourceConnectorConfig.RecordBufferMode;
import io.confluent.connect.oracle.cdc.OracleDatabase.LogMinerSessionMode;
import io.confluent.connect.oracle.cdc.util.Constants;
import io.confluent.connect.oracle.cdc.util.Scn;
import io.confluent.connect.oracle.cdc.util.StartFrom;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a DBMS_LOGMNR.START_LOGMNR call with the appropriate options set.
 */
public class OracleLogMinerStartSessionQueryBuilder {

  private final Scn startScn;
  private final DictionaryMode dictionaryMode;
  private final RecordBufferMode recordBufferMode;

  private Scn endScn;
  private LogMinerSessionMode sessionMode;

  /**
   * Starts a builder.
   *
   * <p>Note: initial SCN must be provided.
   */
  public OracleLogMinerStartSessionQueryBuilder(Scn startScn,
                                                DictionaryMode dictionaryMode,
                                                RecordBufferMode recordBufferMode) {
    this.startScn = startScn;
    this.dictionaryMode = dictionaryMode;
    this.recordBufferMode = recordBufferMode;
  }

  public OracleLogMinerStartSessionQueryBuilder endScn(Scn endScn) {
    this.endScn = endScn;
    return this;
  }

  public OracleLogMinerStartSessionQueryBuilder sessionMode(LogMinerSessionMode sessionMode) {
    this.sessionMode = sessionMode;
    return this;
  }

  /**
   * Options are added in this order: the dictionary options, then CONTINUOUS_MINE, then the common
   * options, then COMMITTED_DATA_ONLY. A dictionary mode other than ONLINE or REDO_LOG adds no
   * dictionary option, and a null sessionMode adds no CONTINUOUS_MINE.
   */
  private String buildOptions() {
    List<String> options = new ArrayList<>();

    // Provided by config
    if (dictionaryMode == DictionaryMode.ONLINE) {
      options.addAll(Constants.DICTIONARY_OPTIONS_ONLINE_CATALOG);
    } else if (dictionaryMode == DictionaryMode.REDO_LOG) {
      options.addAll(Constants.DICTIONARY_OPTIONS_IN_REDO_LOG);
    }

    // Only added in continuous mine mode
    if (sessionMode == LogMinerSessionMode.CONTINUOUS_MINE) {
      options.add("DBMS_LOGMNR.CONTINUOUS_MINE");
    }

    // Add the remaining options.
    options.addAll(Constants.OPTIONS_WITHOUT_CONTINUOUS_MINE);

    // When the database buffers records, only committed data is returned.
    if (recordBufferMode == RecordBufferMode.DATABASE) {
        options.add("DBMS_LOGMNR.COMMITTED_DATA_ONLY");
    }

    return "OPTIONS => " + String.join(" + ", options);
  }

  public String build() {
    StartFrom startFrom = StartFrom.parse(startScn);

    // A start that StartFrom reports as a timestamp is quoted and sent as STARTTIME. Otherwise the
    // parsed value is sent unquoted as STARTSCN.
    String startParam = startFrom.isTimestamp()
                        ? String.format("STARTTIME => '%s', ", startFrom)
                        : String.format("STARTSCN => %s, ", startFrom);

    // Without an end SCN the parameter is omitted. A typical result is
    // "DBMS_LOGMNR.START_LOGMNR(STARTSCN => 100, OPTIONS => ...)".
    String endParam = endScn == null
                      ? ""
                      : String.format("ENDSCN => %s, ", StartFrom.parse(endScn));

    return String.format("DBMS_LOGMNR.START_LOGMNR(%s%s%s)", startParam, endParam, buildOptions());
  }

}
