/*
 * Checks that LogMinerDmlParser turns the SQL_REDO text LogMiner writes for inserts, updates and
 * deletes into a LogMinerDmlEntry holding the owner, the table and maps of old and new column
 * values. It also checks that anything the parser cannot read in full throws DmlParserException.
 * In the update case the old values come from the where clause, and the new values are those same
 * values with the set clause laid over them, so an unchanged ID still appears in both maps.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LogMinerDmlParserTest {

  private final LogMinerDmlParser parser = new LogMinerDmlParser();

  /**
   * Builds an expected column map from alternating name and value arguments, so it needs an even
   * number of them. A null value stands for a SQL NULL column.
   */
  private static Map<String, Object> values(Object... pairs) {
    Map<String, Object> map = new HashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }

  @Test
  public void parsesInsertUpdateAndDeleteAsLogMinerWritesThem() {
    LogMinerDmlEntry insert = parser.parse("insert into \"HR\".\"EMP\"(\"ID\",\"NAME\",\"HIRED\",\"BONUS\")"
        + " values ('1','O''Brien',TO_DATE('2024-03-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS'),NULL);");
    assertEquals(EventType.INSERT, insert.getEventType());
    assertEquals("HR", insert.getObjectOwner());
    assertEquals("EMP", insert.getObjectName());
    assertEquals(values("ID", "1", "NAME", "O'Brien",
        "HIRED", "TO_DATE('2024-03-01 00:00:00', 'YYYY-MM-DD HH24:MI:SS')", "BONUS", null),
        insert.getNewValues());
    // An insert has no before-image, so its old values are an empty map, not null.
    assertEquals(values(), insert.getOldValues());

    // 'Bob, Jr.' holds a comma inside quotes, so the assignments may only be split outside string
    // literals. IS NULL in the where clause yields a null old value for BONUS.
    LogMinerDmlEntry update = parser.parse("update \"HR\".\"EMP\" set \"NAME\" = 'Bob, Jr.',"
        + " \"BONUS\" = '5' where \"ID\" = '1' and \"NAME\" = 'Bob' and \"BONUS\" IS NULL;");
    assertEquals(EventType.UPDATE, update.getEventType());
    assertEquals(values("ID", "1", "NAME", "Bob", "BONUS", null), update.getOldValues());
    assertEquals(values("ID", "1", "NAME", "Bob, Jr.", "BONUS", "5"), update.getNewValues());

    LogMinerDmlEntry delete = parser.parse(
        "delete from \"HR\".\"EMP\" where \"ID\" = '1' and \"NAME\" IS NULL");
    assertEquals(EventType.DELETE, delete.getEventType());
    assertEquals(values("ID", "1", "NAME", null), delete.getOldValues());
    assertEquals(values(), delete.getNewValues());
  }

  @Test
  public void rejectsWhatItCannotParseSoThatTheCallerFallsBack() {
    // Each input must be refused whole: a DDL statement, more columns than values, an unterminated
    // literal, IS NOT NULL, an OR condition, and null input.
    for (String sql : new String[] {
        "alter table \"HR\".\"EMP\" add (\"X\" NUMBER)",
        "insert into \"HR\".\"EMP\"(\"ID\",\"NAME\") values ('1')",
        "insert into \"HR\".\"EMP\"(\"ID\") values ('1",
        "update \"HR\".\"EMP\" set \"ID\" = '2' where \"ID\" IS NOT NULL",
        "delete from \"HR\".\"EMP\" where \"ID\" = '1' or \"ID\" = '2'",
        null}) {
      // Passing sql as the message shows which input was not refused.
      assertThrows(sql, DmlParserException.class, () -> parser.parse(sql));
    }
  }
}
