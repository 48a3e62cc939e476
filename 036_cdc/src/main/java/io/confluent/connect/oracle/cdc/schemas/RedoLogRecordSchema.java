/*
 * Builds the Kafka Connect struct schema for one redo log record, plus a smaller error schema,
 * each created once at class load and handed out as a shared instance. The string constants serve
 * as struct field names. Names ending in '#' go through toConnectFieldName first, so the struct
 * uses a "_NUM" suffix instead. The byte constants are the numeric operation codes that fit the
 * INT8 OPERATION_CODE field. The string constants are compile-time constants, so they are already
 * set when the static schema initializers call makeSchema and makeErrorSchema.
 */
package io.confluent.connect.oracle.cdc.schemas;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;

import static org.apache.kafka.connect.data.Schema.INT64_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_BOOLEAN_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_BYTES_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT32_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT64_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_INT8_SCHEMA;
import static org.apache.kafka.connect.data.Schema.OPTIONAL_STRING_SCHEMA;
import static org.apache.kafka.connect.data.Schema.STRING_SCHEMA;

public class RedoLogRecordSchema {
  /**
   * Operation codes are bytes so they can fill the OPERATION_CODE field, which is declared
   * OPTIONAL_INT8; every value from here through XML_DOC_END is within the byte range of -128 to
   * 127.
   */
  public static final byte INTERNAL_OP_CODE = 0;
  public static final byte INSERT_OP_CODE = 1;
  public static final byte DELETE_OP_CODE = 2;
  public static final byte UPDATE_OP_CODE = 3;
  public static final byte DDL_OP_CODE = 5;
  public static final byte START_OP_CODE = 6;
  public static final byte COMMIT_OP_CODE = 7;
  public static final byte SELECT_LOB_LOCATOR_OP_CODE = 9;
  public static final byte LOB_WRITE_OP_CODE = 10;
  public static final byte LOB_TRIM_OP_CODE = 11;
  public static final byte SELECT_FOR_UPDATE_OP_CODE = 25;
  public static final byte LOB_ERASE_OP_CODE = 28;
  public static final byte MISSING_SCN_OP_CODE = 34;
  public static final byte ROLLBACK_OP_CODE = 36;
  public static final byte XML_DOC_BEGIN = 68;
  public static final byte XML_DOC_WRITE = 70;
  public static final byte XML_DOC_END = 71;
  /**
   * This one is a short because 255 does not fit in a signed byte: cast to byte it would become
   * -1. It cannot be written straight into the INT8 OPERATION_CODE field without such a narrowing.
   */
  public static final short UNSUPPORTED_OP_CODE = 255;

  /**
   * These match source column names. The '#'-suffixed ones (SESSION_NUM, SERIAL_NUM, THREAD_NUM,
   * SEQUENCE_NUM and the file, block and object numbers) hold the raw name with '#'. Code reading
   * struct fields must convert them with toConnectFieldName, since the struct stores "SESSION_NUM"
   * and not "SESSION#".
   */
  public static final String SCN = "SCN";
  public static final String START_SCN = "START_SCN";
  public static final String COMMIT_SCN = "COMMIT_SCN";
  public static final String TIMESTAMP = "TIMESTAMP";
  public static final String START_TIMESTAMP = "START_TIMESTAMP";
  public static final String COMMIT_TIMESTAMP = "COMMIT_TIMESTAMP";
  public static final String XIDUSN = "XIDUSN";
  public static final String XIDSLT = "XIDSLT";
  public static final String XIDSQN = "XIDSQN";
  public static final String XID = "XID";
  public static final String PXIDUSN = "PXIDUSN";
  public static final String PXIDSLT = "PXIDSLT";
  public static final String PXIDSQN = "PXIDSQN";
  public static final String PXID = "PXID";
  public static final String TX_NAME = "TX_NAME";
  public static final String OPERATION = "OPERATION";
  public static final String OPERATION_CODE = "OPERATION_CODE";
  public static final String ROLLBACK = "ROLLBACK";
  public static final String SEG_OWNER = "SEG_OWNER";
  public static final String SEG_NAME = "SEG_NAME";
  public static final String TABLE_NAME = "TABLE_NAME";
  public static final String SEG_TYPE = "SEG_TYPE";
  public static final String SEG_TYPE_NAME = "SEG_TYPE_NAME";
  public static final String TABLE_SPACE = "TABLE_SPACE";
  public static final String ROW_ID = "ROW_ID";
  public static final String USERNAME = "USERNAME";
  public static final String OS_USERNAME = "OS_USERNAME";
  public static final String MACHINE_NAME = "MACHINE_NAME";
  public static final String AUDIT_SESSIONID = "AUDIT_SESSIONID";
  public static final String SESSION_NUM = "SESSION#";
  public static final String SERIAL_NUM = "SERIAL#";
  public static final String SESSION_INFO = "SESSION_INFO";
  public static final String THREAD_NUM = "THREAD#";
  public static final String SEQUENCE_NUM = "SEQUENCE#";
  public static final String RBASQN = "RBASQN";
  public static final String RBABLK = "RBABLK";
  public static final String RBABYTE = "RBABYTE";
  public static final String UBAFIL = "UBAFIL";
  public static final String UBABLK = "UBABLK";
  public static final String UBAREC = "UBAREC";
  public static final String UBASQN = "UBASQN";
  public static final String ABS_FILE_NUM = "ABS_FILE#";
  public static final String REL_FILE_NUM = "REL_FILE#";
  public static final String DATA_BLK_NUM = "DATA_BLK#";
  public static final String DATA_OBJ_NUM = "DATA_OBJ#";
  public static final String DATA_OBJV_NUM = "DATA_OBJV#";
  public static final String DATA_OBJD_NUM = "DATA_OBJD#";
  public static final String SQL_REDO = "SQL_REDO";
  public static final String SQL_UNDO = "SQL_UNDO";
  public static final String RS_ID = "RS_ID";
  public static final String SSN = "SSN";
  public static final String CSF = "CSF";
  public static final String INFO = "INFO";
  public static final String STATUS = "STATUS";
  public static final String REDO_VALUE = "REDO_VALUE";
  public static final String UNDO_VALUE = "UNDO_VALUE";
  public static final String SAFE_RESUME_SCN = "SAFE_RESUME_SCN";
  public static final String OBJECT_ID = "OBJECT_ID";
  public static final String EDITION_NAME = "EDITION_NAME";
  public static final String CLIENT_ID = "CLIENT_ID";
  public static final String SRC_CON_NAME = "SRC_CON_NAME";
  public static final String SRC_CON_ID = "SRC_CON_ID";
  public static final String SRC_CON_UID = "SRC_CON_UID";
  public static final String SRC_CON_DBID = "SRC_CON_DBID";
  public static final String SRC_CON_GUID = "SRC_CON_GUID";
  public static final String CON_ID = "CON_ID";

  /**
   * CSCN sits apart from the other names, but it is still a struct field, placed between
   * SAFE_RESUME_SCN and OBJECT_ID.
   */
  public static final String CSCN = "CSCN";

  /**
   * Built once during class initialization. Every caller of getSchema gets this same instance, so
   * records built against it share one schema.
   */
  private static final Schema schema = makeSchema();
  /**
   * Built once like schema and returned by getErrorSchema.
   */
  private static final Schema errorSchema = makeErrorSchema();

  // LogMiner column names ending in '#' get a "_NUM" suffix instead
  public static String toConnectFieldName(String logMinerColumnName) {
    // A lone "#" would become "_NUM" with an empty prefix. This check runs only when assertions
    // are enabled. A null name passes it and then throws NullPointerException at endsWith.
    assert(!"#".equals(logMinerColumnName));
    // Only the one trailing '#' is replaced. For example, "ABS_FILE#" drops its last character to
    // give "ABS_FILE", then becomes "ABS_FILE_NUM", while "A##" becomes "A#_NUM".
    if (logMinerColumnName.endsWith("#"))
      return logMinerColumnName.substring(0, logMinerColumnName.length()-1) + "_NUM";
    // Names without a trailing '#', such as "SCN", are returned unchanged.
    return logMinerColumnName;
  }

  /**
   * Returns the same prebuilt instance on every call; it never builds a new schema.
   */
  public static Schema getSchema() {
    return schema;
  }

  /**
   * Returns the prebuilt error schema, also a single shared instance.
   */
  public static Schema getErrorSchema() {
    return errorSchema;
  }

  private static Schema makeSchema() {
    // One optional Timestamp logical schema is reused for TIMESTAMP, START_TIMESTAMP and
    // COMMIT_TIMESTAMP. Values stored in those fields are java.util.Date objects carried as INT64
    // milliseconds.
    Schema optionalTimestamp = Timestamp.builder().optional().build();
    // Every field is optional, so a record may leave any column null. Fields keep the order in
    // which they are added here. SchemaBuilder rejects a name added twice, so a new field must not
    // collide with an existing name, including one produced by toConnectFieldName. The struct has
    // no schema name.
    return SchemaBuilder.struct()
        .field(SCN, OPTIONAL_INT64_SCHEMA)
        .field(START_SCN, OPTIONAL_INT64_SCHEMA)
        .field(COMMIT_SCN, OPTIONAL_INT64_SCHEMA)
        .field(TIMESTAMP, optionalTimestamp)
        .field(START_TIMESTAMP, optionalTimestamp)
        .field(COMMIT_TIMESTAMP, optionalTimestamp)
        .field(XIDUSN, OPTIONAL_INT64_SCHEMA)
        .field(XIDSLT, OPTIONAL_INT64_SCHEMA)
        .field(XIDSQN, OPTIONAL_INT64_SCHEMA)
        .field(XID, OPTIONAL_BYTES_SCHEMA)
        .field(PXIDUSN, OPTIONAL_INT64_SCHEMA)
        .field(PXIDSLT, OPTIONAL_INT64_SCHEMA)
        .field(PXIDSQN, OPTIONAL_INT64_SCHEMA)
        .field(PXID, OPTIONAL_BYTES_SCHEMA)
        .field(TX_NAME, OPTIONAL_STRING_SCHEMA)
        .field(OPERATION, OPTIONAL_STRING_SCHEMA)
        .field(OPERATION_CODE, OPTIONAL_INT8_SCHEMA)
        .field(ROLLBACK, OPTIONAL_BOOLEAN_SCHEMA)
        .field(SEG_OWNER, OPTIONAL_STRING_SCHEMA)
        .field(SEG_NAME, OPTIONAL_STRING_SCHEMA)
        .field(TABLE_NAME, OPTIONAL_STRING_SCHEMA)
        .field(SEG_TYPE, OPTIONAL_INT8_SCHEMA)
        .field(SEG_TYPE_NAME, OPTIONAL_STRING_SCHEMA)
        .field(TABLE_SPACE, OPTIONAL_STRING_SCHEMA)
        .field(ROW_ID, OPTIONAL_STRING_SCHEMA)
        .field(USERNAME, OPTIONAL_STRING_SCHEMA)
        .field(OS_USERNAME, OPTIONAL_STRING_SCHEMA)
        .field(MACHINE_NAME, OPTIONAL_STRING_SCHEMA)
        .field(AUDIT_SESSIONID, OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(SESSION_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(SERIAL_NUM), OPTIONAL_INT64_SCHEMA)
        .field(SESSION_INFO, OPTIONAL_STRING_SCHEMA)
        .field(toConnectFieldName(THREAD_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(SEQUENCE_NUM), OPTIONAL_INT64_SCHEMA)
        .field(RBASQN, OPTIONAL_INT64_SCHEMA)
        .field(RBABLK, OPTIONAL_INT64_SCHEMA)
        .field(RBABYTE, OPTIONAL_INT64_SCHEMA)
        .field(UBAFIL, OPTIONAL_INT64_SCHEMA)
        .field(UBABLK, OPTIONAL_INT64_SCHEMA)
        .field(UBAREC, OPTIONAL_INT64_SCHEMA)
        .field(UBASQN, OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(ABS_FILE_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(REL_FILE_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(DATA_BLK_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(DATA_OBJ_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(DATA_OBJV_NUM), OPTIONAL_INT64_SCHEMA)
        .field(toConnectFieldName(DATA_OBJD_NUM), OPTIONAL_INT64_SCHEMA)
        .field(SQL_REDO, OPTIONAL_STRING_SCHEMA)
        .field(SQL_UNDO, OPTIONAL_STRING_SCHEMA)
        .field(RS_ID, OPTIONAL_STRING_SCHEMA)
        .field(SSN, OPTIONAL_INT64_SCHEMA)
        .field(CSF, OPTIONAL_BOOLEAN_SCHEMA)
        .field(INFO, OPTIONAL_STRING_SCHEMA)
        .field(STATUS, OPTIONAL_INT32_SCHEMA)
        .field(REDO_VALUE, OPTIONAL_INT64_SCHEMA)
        .field(UNDO_VALUE, OPTIONAL_INT64_SCHEMA)
        .field(SAFE_RESUME_SCN, OPTIONAL_INT64_SCHEMA)
        .field(CSCN, OPTIONAL_INT64_SCHEMA)
        .field(OBJECT_ID, OPTIONAL_BYTES_SCHEMA)
        .field(EDITION_NAME, OPTIONAL_STRING_SCHEMA)
        .field(CLIENT_ID, OPTIONAL_STRING_SCHEMA)
        .field(SRC_CON_NAME, OPTIONAL_STRING_SCHEMA)
        .field(SRC_CON_ID, OPTIONAL_INT64_SCHEMA)
        .field(SRC_CON_UID, OPTIONAL_INT64_SCHEMA)
        .field(SRC_CON_DBID, OPTIONAL_INT64_SCHEMA)
        .field(SRC_CON_GUID, OPTIONAL_BYTES_SCHEMA)
        .field(CON_ID, OPTIONAL_BOOLEAN_SCHEMA)
        .build();
  }

  /**
   * Holds only the redo position (RBASQN, RBABLK, RBABYTE), the INFO text and the SQL_REDO text.
   * The first four use required schemas, so a Struct built on this schema fails validation unless
   * all four are set. SQL_REDO may be left null.
   */
  private static Schema makeErrorSchema() {
    return SchemaBuilder.struct()
        .field(RBASQN, INT64_SCHEMA)
        .field(RBABLK, INT64_SCHEMA)
        .field(RBABYTE, INT64_SCHEMA)
        .field(INFO, STRING_SCHEMA)
        .field(SQL_REDO, OPTIONAL_STRING_SCHEMA)
        .build();
  }
}
