/*
 * A recursive-descent parser over the trimmed text, with one Scanner per call holding the text and
 * a cursor. statement picks insert, update or delete by the leading keywords. Each branch reads
 * the table name and then its columns, values or WHERE pairs. Finally one optional semicolon is
 * allowed and nothing after it. Helpers skip leading whitespace, and errors go through fail, which
 * records the cursor position in the trimmed text.
 */
package io.confluent.connect.oracle.cdc.parser.dml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A fast parser for the SQL that LogMiner writes into SQL_REDO for row changes:
 * <pre>
 * insert into "S"."T"("A","B") values ('1',NULL);
 * update "S"."T" set "B" = '2' where "A" = '1' and "B" IS NULL;
 * delete from "S"."T" where "A" = '1' and "B" = '2';
 * </pre>
 * A quoted literal gives its text (with {@code ''} unescaped), {@code NULL} gives null, and any
 * other value (a number, or a call such as {@code TO_DATE('..', '..')}) gives its SQL text. The
 * new values of an update are its old values with the SET columns replaced. Any other input
 * throws {@link DmlParserException}, and the caller falls back to JSqlParser.
 */
public class LogMinerDmlParser implements DmlParser {

  @Override
  public LogMinerDmlEntry parse(String dml) {
    if (dml == null) {
      throw new DmlParserException("No DML to parse");
    }
    // value reads charAt without a bound check, so text that ends where a value should start, such
    // as insert into T(A) values (, throws StringIndexOutOfBoundsException, which becomes a
    // DmlParserException here.
    try {
      return new Scanner(dml).statement();
    } catch (StringIndexOutOfBoundsException e) {
      throw new DmlParserException("Unexpected end of DML: " + dml, e);
    }
  }

  private static final class Scanner {
    private final String sql;
    private int pos;

    Scanner(String sql) {
      this.sql = sql.trim();
    }

    LogMinerDmlEntry statement() {
      final LogMinerDmlEntry entry;
      // A failed keyword consumes only whitespace, so each alternative starts at the same word. A
      // matched insert without into falls through to the final failure.
      if (keyword("insert") && keyword("into")) {
        entry = insert();
      } else if (keyword("update")) {
        entry = update();
      } else if (keyword("delete") && keyword("from")) {
        entry = delete();
      } else {
        throw fail("not an insert, update or delete");
      }
      skipWhitespace();
      // Anything left after the optional semicolon, such as a second statement, fails.
      if (pos < sql.length() && sql.charAt(pos) == ';') {
        pos++;
      }
      skipWhitespace();
      if (pos != sql.length()) {
        throw fail("unexpected text after the statement");
      }
      return entry;
    }

    private LogMinerDmlEntry insert() {
      String[] table = tableName();
      List<String> columns = new ArrayList<>();
      expect('(');
      do {
        columns.add(identifier());
      } while (accept(','));
      expect(')');
      if (!keyword("values")) {
        throw fail("VALUES expected");
      }
      expect('(');
      List<Object> values = new ArrayList<>();
      do {
        values.add(value());
      } while (accept(','));
      expect(')');
      // For example, insert into "S"."T"("A","B") values ('1',NULL) gives owner S, name T, no old
      // values, and new values A='1' and B=null. A repeated column keeps its last value.
      if (columns.size() != values.size()) {
        throw fail(columns.size() + " columns but " + values.size() + " values");
      }
      Map<String, Object> newValues = new LinkedHashMap<>();
      for (int i = 0; i < columns.size(); i++) {
        newValues.put(columns.get(i), values.get(i));
      }
      return new LogMinerDmlEntryImpl(
          EventType.INSERT, table[0], table[1], new LinkedHashMap<>(), newValues);
    }

    private LogMinerDmlEntry update() {
      String[] table = tableName();
      if (!keyword("set")) {
        throw fail("SET expected");
      }
      Map<String, Object> assignments = new LinkedHashMap<>();
      do {
        String column = identifier();
        expect('=');
        assignments.put(column, value());
      } while (accept(','));
      // For update "S"."T" set "B" = '2' where "A" = '1' and "B" IS NULL, the old values are
      // A='1', B=null and the new ones are A='1', B='2'. A SET column missing from WHERE is
      // appended to the new map.
      Map<String, Object> oldValues = where();
      Map<String, Object> newValues = new LinkedHashMap<>(oldValues);
      newValues.putAll(assignments);
      return new LogMinerDmlEntryImpl(EventType.UPDATE, table[0], table[1], oldValues, newValues);
    }

    private LogMinerDmlEntry delete() {
      String[] table = tableName();
      return new LogMinerDmlEntryImpl(
          EventType.DELETE, table[0], table[1], where(), new LinkedHashMap<>());
    }

    /**
     * {@code where "A" = '1' and "B" IS NULL}; no WHERE gives no values.
     */
    private Map<String, Object> where() {
      Map<String, Object> values = new LinkedHashMap<>();
      if (!keyword("where")) {
        return values;
      }
      do {
        String column = identifier();
        // Only IS NULL and = are accepted. A pair joined by OR is left unread, and statement then
        // rejects it as text after the statement.
        if (keyword("is")) {
          if (!keyword("null")) {
            throw fail("IS NULL expected");
          }
          values.put(column, null);
        } else {
          expect('=');
          values.put(column, value());
        }
      } while (keyword("and"));
      return values;
    }

    /**
     * @return owner and name; the owner is null when the name is not qualified
     */
    private String[] tableName() {
      String first = identifier();
      // The dot must follow the name directly. With "S" . "T", the name becomes an unqualified S,
      // and the stray dot then fails the next expectation.
      if (pos < sql.length() && sql.charAt(pos) == '.') {
        pos++;
        return new String[] {first, identifier()};
      }
      return new String[] {null, first};
    }

    private String identifier() {
      skipWhitespace();
      if (pos < sql.length() && sql.charAt(pos) == '"') {
        // A quoted name runs to the next double quote and comes back without quotes and with its
        // case kept; no escaped quote is recognized inside it.
        int end = sql.indexOf('"', pos + 1);
        if (end < 0) {
          throw fail("unterminated quoted name");
        }
        String name = sql.substring(pos + 1, end);
        pos = end + 1;
        return name;
      }
      int start = pos;
      // An unquoted name is the run of letters, digits, _, $ and #, returned as written.
      while (pos < sql.length()
          && (Character.isLetterOrDigit(sql.charAt(pos)) || "_$#".indexOf(sql.charAt(pos)) >= 0)) {
        pos++;
      }
      if (start == pos) {
        throw fail("name expected");
      }
      return sql.substring(start, pos);
    }

    private Object value() {
      skipWhitespace();
      char c = sql.charAt(pos);
      if (c == '\'') {
        return quoted();
      }
      int start = pos;
      int depth = 0;
      while (pos < sql.length()) {
        c = sql.charAt(pos);
        if (c == '\'') {
          // quoted moves past the whole literal, so commas, parentheses or spaces inside it never
          // end the value; continue skips the pos++ below.
          quoted();
          continue;
        } else if (c == '(') {
          depth++;
        } else if (c == ')') {
          // A closing parenthesis at depth zero belongs to the enclosing list, so it ends the
          // value and is left unconsumed.
          if (depth == 0) {
            break;
          }
          depth--;
        } else if (depth == 0 && (c == ',' || c == ';' || Character.isWhitespace(c))) {
          break;
        }
        pos++;
      }
      if (depth != 0 || start == pos) {
        throw fail("value expected");
      }
      String text = sql.substring(start, pos);
      // Unquoted text comes back as written, so 12.5 becomes the string "12.5". Only an unquoted
      // NULL, in any case, maps to null; a quoted 'NULL' stays text.
      return "NULL".equalsIgnoreCase(text) ? null : text;
    }

    private String quoted() {
      StringBuilder text = new StringBuilder();
      pos++;
      while (true) {
        int end = sql.indexOf('\'', pos);
        if (end < 0) {
          throw fail("unterminated string literal");
        }
        text.append(sql, pos, end);
        pos = end + 1;
        // A doubled quote is an escaped quote: 'it''s' yields it's, and scanning resumes after the
        // pair.
        if (pos < sql.length() && sql.charAt(pos) == '\'') {
          text.append('\'');
          pos++;
        } else {
          return text.toString();
        }
      }
    }

    /**
     * Consumes the keyword (any case) if it comes next as a whole word.
     */
    private boolean keyword(String word) {
      skipWhitespace();
      int end = pos + word.length();
      if (sql.regionMatches(true, pos, word, 0, word.length())
          && (end == sql.length() || !Character.isLetterOrDigit(sql.charAt(end)))) {
        pos = end;
        return true;
      }
      return false;
    }

    private boolean accept(char c) {
      skipWhitespace();
      if (pos < sql.length() && sql.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!accept(c)) {
        throw fail("'" + c + "' expected");
      }
    }

    private void skipWhitespace() {
      while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
        pos++;
      }
    }

    private DmlParserException fail(String reason) {
      return new DmlParserException("Cannot parse DML at position " + pos + " (" + reason + "): "
          + sql);
    }
  }
}
