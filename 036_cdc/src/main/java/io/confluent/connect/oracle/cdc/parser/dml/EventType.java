/*
 * Maps each LogMiner operation code to a constant, and from does the reverse lookup by a linear
 * scan.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

/**
 * LogMiner operation codes (V$LOGMNR_CONTENTS.OPERATION_CODE).
 */
public enum EventType {
  INTERNAL(0),
  INSERT(1),
  DELETE(2),
  UPDATE(3),
  DDL(5),
  START(6),
  COMMIT(7),
  SEL_LOB_LOCATOR(9),
  LOB_WRITE(10),
  LOB_TRIM(11),
  LOB_ERASE(28),
  ROLLBACK(36),
  XML_DOC_BEGIN(68),
  XML_DOC_WRITE(70),
  XML_DOC_END(71),
  UNSUPPORTED(255);

  /**
   * Built once; dmlValues hands out clones, so callers cannot alter this array.
   */
  private static final int[] DML_VALUES = {INSERT.value, DELETE.value, UPDATE.value};

  private final int value;

  EventType(int value) {
    this.value = value;
  }

  public int value() {
    return value;
  }

  /**
   * @return the codes of the row changes: insert, delete and update
   */
  public static int[] dmlValues() {
    return DML_VALUES.clone();
  }

  /**
   * @return the type of the code; UNSUPPORTED for a code not listed here
   */
  public static EventType from(int value) {
    // Any unlisted code returns UNSUPPORTED, just as 255 does, so an unknown code never throws.
    for (EventType type : values()) {
      if (type.value == value) {
        return type;
      }
    }
    return UNSUPPORTED;
  }
}
