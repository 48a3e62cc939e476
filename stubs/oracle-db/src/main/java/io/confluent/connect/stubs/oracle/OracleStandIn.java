/*
 * Stand-in for an Oracle database, which no registry serves and which cannot run here. See
 * README.md, "Stand-ins". A JDBC DataSource whose connections hand every statement on to an
 * in-memory H2 database in Oracle mode (Maven Central), named after the SID so that the
 * connector's catalog-qualified names ("SID"."OWNER"."TABLE") resolve. A connection pool creates
 * it by class name and gives it the connector's URL (setURL), whose SID names the database.
 *
 * The Oracle-only parts of the statements the connector sends are turned into H2's first: ALTER
 * SESSION is accepted and changes nothing, and a flashback read "AS OF SCN n" reads the rows as
 * they are (no history is kept, so a snapshot must be read before the rows change). The views the
 * connector reads are plain H2 views: V$DATABASE (current SCN, supplemental logging all columns),
 * V$INSTANCE (a version before 19c, so the connector mines with CONTINUOUS_MINE, the one mode that
 * needs no redo log file lists), V$THREAD, NLS_DATABASE_PARAMETERS and ALL_TABLES.
 *
 * The redo log is the table SYS.V_$LOGMNR_CONTENTS. A trigger on every user table writes a row
 * for each row that a statement run through createStatement() inserts, updates or deletes, with
 * LogMiner's SQL_REDO text ('quoted' values, NULL); its transaction gets a start row (operation
 * code 6) before it and a commit (7) or rollback (36) row when the connection commits or rolls
 * back (after each statement with auto-commit). These rows are written on a connection of their
 * own, so rolled-back changes stay in the log. Each row takes the next system change number (SCN);
 * the current SCN is the last one taken. DBMS_LOGMNR.START_LOGMNR(STARTSCN => n[, ENDSCN => m])
 * opens a session on the connection, and V$LOGMNR_CONTENTS then reads the log rows from n (to m)
 * in SCN order; without an end it waits for new rows, as CONTINUOUS_MINE does, until none has
 * come for a second. DBMS_LOGMNR.END_LOGMNR closes the session. Redo log file lists, undo rows
 * (ROLLBACK = 1) before a rollback row, DDL and LOB rows are not modelled; anything else H2 cannot
 * answer fails with H2's own SQLException.
 */
package io.confluent.connect.stubs.oracle;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.h2.api.Trigger;

public class OracleStandIn implements DataSource {

  private static final Pattern ALTER_SESSION =
      Pattern.compile("^\\s*ALTER\\s+SESSION\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern AS_OF_SCN =
      Pattern.compile("\\s+AS\\s+OF\\s+SCN\\s+\\d+", Pattern.CASE_INSENSITIVE);
  private static final Pattern QUERY = Pattern.compile("^\\s*SELECT\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern CREATE_TABLE =
      Pattern.compile("^\\s*CREATE\\s+TABLE\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern START_LOGMNR = Pattern.compile(
      "DBMS_LOGMNR\\.START_LOGMNR\\(\\s*STARTSCN\\s*=>\\s*(\\d+)"
          + "(?:\\s*,\\s*ENDSCN\\s*=>\\s*(\\d+))?",
      Pattern.CASE_INSENSITIVE);
  private static final Pattern END_LOGMNR =
      Pattern.compile("DBMS_LOGMNR\\.END_LOGMNR", Pattern.CASE_INSENSITIVE);
  private static final Pattern LOGMNR_CONTENTS =
      Pattern.compile("\\bFROM\\s+V\\$LOGMNR_CONTENTS\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern SID_IN_URL =
      Pattern.compile("\\((?:SID|SERVICE_NAME)=([^)]+)\\)", Pattern.CASE_INSENSITIVE);
  private static final long MINING_WAIT_MILLIS = 1000;

  private static final String[] SETUP = {
      "CREATE SCHEMA IF NOT EXISTS SYS",
      "CREATE TABLE IF NOT EXISTS SYS.V_$LOGMNR_CONTENTS (SCN NUMBER(20) PRIMARY KEY,"
          + " RS_ID VARCHAR2(32), SSN NUMBER, CSCN NUMBER, COMMIT_SCN NUMBER,"
          + " TIMESTAMP TIMESTAMP, INFO VARCHAR2(32), SQL_REDO VARCHAR2(4000), CSF NUMBER,"
          + " OPERATION VARCHAR2(32), OPERATION_CODE NUMBER, SEG_OWNER VARCHAR2(128),"
          + " SEG_NAME VARCHAR2(256), TABLE_NAME VARCHAR2(128), STATUS NUMBER,"
          + " ROW_ID VARCHAR2(128), XIDUSN NUMBER, XIDSLT NUMBER, XIDSQN NUMBER, RBASQN NUMBER,"
          + " RBABLK NUMBER, RBABYTE NUMBER, ROLLBACK NUMBER, SRC_CON_NAME VARCHAR2(128),"
          + " REL_FILE# NUMBER, USERNAME VARCHAR2(128))",
      "CREATE VIEW IF NOT EXISTS V$DATABASE AS SELECT COALESCE(MAX(SCN), 0) AS CURRENT_SCN,"
          + " 'YES' AS SUPPLEMENTAL_LOG_DATA_MIN, 'NO' AS SUPPLEMENTAL_LOG_DATA_PK,"
          + " 'YES' AS SUPPLEMENTAL_LOG_DATA_ALL, 'NO' AS SUPPLEMENTAL_LOG_DATA_FK,"
          + " 'NO' AS SUPPLEMENTAL_LOG_DATA_UI FROM SYS.V_$LOGMNR_CONTENTS",
      "CREATE VIEW IF NOT EXISTS V$INSTANCE AS SELECT '12.2.0.1.0' AS VERSION FROM DUAL",
      "CREATE VIEW IF NOT EXISTS V$THREAD AS SELECT 1 AS THREAD#, 'OPEN' AS STATUS FROM DUAL",
      "CREATE VIEW IF NOT EXISTS NLS_DATABASE_PARAMETERS AS SELECT * FROM (VALUES"
          + " ('NLS_CHARACTERSET', 'AL32UTF8'), ('NLS_NCHAR_CHARACTERSET', 'AL16UTF16'))"
          + " P(PARAMETER, VALUE)",
      "CREATE VIEW IF NOT EXISTS ALL_TABLES AS SELECT TABLE_NAME, TABLE_SCHEMA AS OWNER,"
          + " CAST(NULL AS VARCHAR2(30)) AS TABLESPACE_NAME, 'NO' AS NESTED"
          + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE'"
          + " AND TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYS')"
  };

  /**
   * The redo log of each database, by SID; the in-memory databases live as long as the JVM.
   */
  private static final Map<String, RedoLog> REDO_LOGS = new ConcurrentHashMap<>();
  /**
   * The connection whose statement is running on this thread, for the tables' triggers.
   */
  private static final ThreadLocal<Session> RUNNING = new ThreadLocal<>();

  private String sid;

  /**
   * For a connection pool, which sets the URL.
   */
  public OracleStandIn() {
  }

  /**
   * @param sid the database's SID
   */
  public OracleStandIn(String sid) {
    this.sid = sid;
  }

  /**
   * @param url an Oracle URL naming the database's SID or service name
   */
  public void setURL(String url) {
    // Only a descriptor with (SID=...) or (SERVICE_NAME=...) is read; a thin URL such as
    // @host:port:sid or @host:port/service throws here, while OracleDataSource accepts it.
    Matcher matcher = SID_IN_URL.matcher(url);
    if (!matcher.find()) {
      throw new IllegalArgumentException("No SID or SERVICE_NAME in " + url);
    }
    sid = matcher.group(1);
  }

  /**
   * User, password and driver type are ignored: every connection opens the same H2 database with
   * no login, where OracleDataSource would authenticate.
   */
  public void setUser(String user) {
  }

  public void setPassword(String password) {
  }

  public void setDriverType(String driverType) {
  }

  @Override
  public Connection getConnection() throws SQLException {
    RedoLog redoLog = REDO_LOGS.computeIfAbsent(sid, RedoLog::new);
    Connection h2 = DriverManager.getConnection(url(sid));
    Session session = new Session(redoLog, h2);
    return proxy(Connection.class, h2, (method, args) -> {
      switch (method.getName()) {
        case "createStatement":
          return statement(session, (Statement) method.invoke(h2, args));
        // Prepared statements run with no session on RUNNING, so their changes write no redo rows;
        // Oracle logs a change however it is made.
        case "prepareStatement":
          if (args[0] instanceof String) {
            args[0] = AS_OF_SCN.matcher((String) args[0]).replaceAll("");
          }
          return method.invoke(h2, args);
        case "commit":
        case "rollback":
          Object result = method.invoke(h2, args);
          if (args == null) {
            session.end(method.getName().equals("commit"));
          }
          return result;
        default:
          return method.invoke(h2, args);
      }
    });
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException {
    return getConnection();
  }

  /**
   * @return the current system change number
   */
  public long currentScn() {
    return REDO_LOGS.computeIfAbsent(sid, RedoLog::new).scn();
  }

  private static String url(String sid) {
    return "jdbc:h2:mem:" + sid + ";MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";
  }

  private Statement statement(Session session, Statement h2) {
    return proxy(Statement.class, h2, (method, args) -> {
      if (args == null || args.length == 0 || !(args[0] instanceof String)
          || !method.getName().startsWith("execute")) {
        return method.invoke(h2, args);
      }
      String sql = (String) args[0];
      Matcher start = START_LOGMNR.matcher(sql);
      if (start.find()) {
        session.miningFrom = Long.parseLong(start.group(1));
        session.miningTo = start.group(2) == null ? null : Long.parseLong(start.group(2));
        return noResult(method);
      }
      if (END_LOGMNR.matcher(sql).find()) {
        session.miningFrom = null;
        return noResult(method);
      }
      if (ALTER_SESSION.matcher(sql).find()) {
        return noResult(method);
      }
      if (LOGMNR_CONTENTS.matcher(sql).find()) {
        return mine(session, h2, sql);
      }
      args[0] = AS_OF_SCN.matcher(sql).replaceAll("");
      RUNNING.set(session);
      Object result;
      try {
        result = method.invoke(h2, args);
      } finally {
        RUNNING.remove();
      }
      if (!QUERY.matcher(sql).find() && session.h2.getAutoCommit()) {
        session.end(true);
      }
      if (CREATE_TABLE.matcher(sql).find()) {
        // Tables get their trigger only after a CREATE TABLE runs through createStatement(), so
        // changes made to a table before that are not logged; Oracle logs them from the start.
        session.redoLog.addTriggers();
      }
      return result;
    });
  }

  private static Object noResult(Method method) {
    return method.getReturnType() == boolean.class ? Boolean.FALSE
        : method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
  }

  /**
   * Reads the log rows of the connection's LogMiner session; an open-ended session waits for new
   * rows after the last one.
   */
  private ResultSet mine(Session session, Statement h2, String sql) throws SQLException {
    if (session.miningFrom == null) {
      throw new SQLException("ORA-01306: dbms_logmnr.start_logmnr() must be invoked before "
          + "selecting from v$logmnr_contents", "99999", 1306);
    }
    Long to = session.miningTo;
    long[] after = {session.miningFrom - 1};
    ResultSet[] rows = {h2.executeQuery(mined(sql, after[0], to))};
    return proxy(ResultSet.class, rows[0], (method, args) -> {
      if (!method.getName().equals("next")) {
        return method.invoke(rows[0], args);
      }
      long waitUntil = System.currentTimeMillis() + MINING_WAIT_MILLIS;
      while (!rows[0].next()) {
        if (to != null || System.currentTimeMillis() >= waitUntil) {
          return false;
        }
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return false;
        }
        rows[0] = h2.executeQuery(mined(sql, after[0], to));
      }
      after[0] = rows[0].getLong("SCN");
      return true;
    });
  }

  private static String mined(String sql, long after, Long to) {
    return LOGMNR_CONTENTS.matcher(sql).replaceFirst(Matcher.quoteReplacement(
        "FROM (SELECT * FROM SYS.V_$LOGMNR_CONTENTS WHERE SCN > " + after
            + (to == null ? "" : " AND SCN <= " + to) + " ORDER BY SCN) LOGMNR"));
  }

  /**
   * The redo log of one database, written on a connection of its own.
   */
  private static final class RedoLog {
    private final Connection writer;
    private long scn;
    private long lastXid;

    RedoLog(String sid) {
      try {
        writer = DriverManager.getConnection(url(sid));
        try (Statement statement = writer.createStatement()) {
          for (String sql : SETUP) {
            statement.execute(sql);
          }
          try (ResultSet rs = statement.executeQuery("SELECT current_scn FROM V$DATABASE")) {
            rs.next();
            scn = rs.getLong(1);
          }
        }
      } catch (SQLException e) {
        throw new IllegalStateException("Cannot set up the Oracle stand-in " + sid, e);
      }
    }

    synchronized long scn() {
      return scn;
    }

    synchronized long newXid() {
      return ++lastXid;
    }

    synchronized void write(long xid, int opCode, String operation, String owner, String table,
        String rowId, String sqlRedo) throws SQLException {
      try (PreparedStatement insert = writer.prepareStatement(
          "INSERT INTO SYS.V_$LOGMNR_CONTENTS (SCN, RS_ID, SSN, CSCN, TIMESTAMP, SQL_REDO, CSF,"
              + " OPERATION, OPERATION_CODE, SEG_OWNER, SEG_NAME, TABLE_NAME, STATUS, ROW_ID,"
              + " XIDUSN, XIDSLT, XIDSQN, RBASQN, RBABLK, RBABYTE, ROLLBACK, SRC_CON_NAME,"
              + " REL_FILE#, USERNAME) VALUES (?, ?, 0, 0, ?, ?, 0, ?, ?, ?, ?, ?, 0, ?, ?, 0, ?,"
              + " 1, ?, 0, 0, 'CDB$ROOT', 0, 'UNKNOWN')")) {
        insert.setLong(1, ++scn);
        insert.setString(2, " 0x" + Long.toHexString(scn) + " ");
        insert.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        insert.setString(4, sqlRedo);
        insert.setString(5, operation);
        insert.setInt(6, opCode);
        insert.setString(7, owner);
        insert.setString(8, table);
        insert.setString(9, table);
        insert.setString(10, rowId);
        // Every row has CSCN 0, COMMIT_SCN NULL and XIDSLT 0, with the transaction number in both
        // XIDUSN and XIDSQN and the SCN as RBASQN; LogMiner fills these from the redo itself.
        insert.setLong(11, xid);
        insert.setLong(12, xid);
        insert.setLong(13, scn);
        insert.executeUpdate();
      }
    }

    /**
     * Puts the redo trigger on every user table that has none yet.
     */
    synchronized void addTriggers() throws SQLException {
      List<String[]> tables = new ArrayList<>();
      try (Statement statement = writer.createStatement();
           ResultSet rs = statement.executeQuery("SELECT OWNER, TABLE_NAME FROM ALL_TABLES t "
               + "WHERE NOT EXISTS (SELECT 1 FROM INFORMATION_SCHEMA.TRIGGERS g WHERE "
               + "g.EVENT_OBJECT_SCHEMA = t.OWNER AND g.EVENT_OBJECT_TABLE = t.TABLE_NAME)")) {
        while (rs.next()) {
          tables.add(new String[] {rs.getString(1), rs.getString(2)});
        }
        for (String[] table : tables) {
          statement.execute(String.format("CREATE TRIGGER \"%1$s\".\"%2$s$REDO\" AFTER INSERT, "
              + "UPDATE, DELETE ON \"%1$s\".\"%2$s\" FOR EACH ROW CALL \"%3$s\"",
              table[0], table[1], RedoTrigger.class.getName()));
        }
      }
    }
  }

  /**
   * A connection's open transaction and LogMiner session.
   */
  private static final class Session {
    private final RedoLog redoLog;
    private final Connection h2;
    private long xid;
    private Long miningFrom;
    private Long miningTo;

    Session(RedoLog redoLog, Connection h2) {
      this.redoLog = redoLog;
      this.h2 = h2;
    }

    void change(String owner, String table, int opCode, String operation, String rowId,
        String sqlRedo) throws SQLException {
      if (xid == 0) {
        xid = redoLog.newXid();
        redoLog.write(xid, 6, "START", null, null, null, "set transaction read write;");
      }
      redoLog.write(xid, opCode, operation, owner, table, rowId, sqlRedo);
    }

    void end(boolean commit) throws SQLException {
      if (xid != 0) {
        redoLog.write(xid, commit ? 7 : 36, commit ? "COMMIT" : "ROLLBACK", null, null, null,
            commit ? "commit;" : "rollback;");
        xid = 0;
      }
    }
  }

  /**
   * Writes LogMiner's row for each row changed by a statement run through the stand-in.
   */
  public static class RedoTrigger implements Trigger {
    private String owner;
    private String table;
    private final List<String> columns = new ArrayList<>();

    @Override
    public void init(Connection conn, String schemaName, String triggerName, String tableName,
        boolean before, int type) throws SQLException {
      owner = schemaName;
      table = tableName;
      try (ResultSet rs = conn.getMetaData().getColumns(null, schemaName, tableName, null)) {
        while (rs.next()) {
          columns.add(rs.getString("COLUMN_NAME"));
        }
      }
    }

    @Override
    public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
      Session session = RUNNING.get();
      if (session == null) {
        return;
      }
      String name = "\"" + owner + "\".\"" + table + "\"";
      Object[] row = newRow != null ? newRow : oldRow;
      // ROW_ID is the table name and the first column's value, not an 18-character Oracle rowid.
      String rowId = table + "." + row[0];
      if (oldRow == null) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
          names.append(i == 0 ? "" : ",").append('"').append(columns.get(i)).append('"');
          values.append(i == 0 ? "" : ",").append(literal(newRow[i]));
        }
        session.change(owner, table, 1, "INSERT", rowId,
            "insert into " + name + "(" + names + ") values (" + values + ");");
      } else if (newRow == null) {
        session.change(owner, table, 2, "DELETE", rowId,
            "delete from " + name + " where " + where(oldRow) + ";");
      } else {
        StringBuilder set = new StringBuilder();
        for (int i = 0; i < columns.size(); i++) {
          if (!String.valueOf(oldRow[i]).equals(String.valueOf(newRow[i]))) {
            set.append(set.length() == 0 ? "" : ", ").append('"').append(columns.get(i))
                .append("\" = ").append(literal(newRow[i]));
          }
        }
        if (set.length() == 0) {
          set.append('"').append(columns.get(0)).append("\" = ").append(literal(newRow[0]));
        }
        session.change(owner, table, 3, "UPDATE", rowId,
            "update " + name + " set " + set + " where " + where(oldRow) + ";");
      }
    }

    private String where(Object[] row) {
      StringBuilder where = new StringBuilder();
      for (int i = 0; i < columns.size(); i++) {
        where.append(i == 0 ? "" : " and ").append('"').append(columns.get(i)).append('"')
            .append(row[i] == null ? " IS NULL" : " = " + literal(row[i]));
      }
      return where.toString();
    }

    /**
     * Every value, numbers and dates included, becomes a quoted toString(); LogMiner writes dates
     * and timestamps as TO_DATE(...) and TO_TIMESTAMP(...) calls.
     */
    private static String literal(Object value) {
      return value == null ? "NULL" : "'" + value.toString().replace("'", "''") + "'";
    }

    @Override
    public void close() {
    }

    @Override
    public void remove() {
    }
  }

  private interface Call {
    Object invoke(Method method, Object[] args) throws Exception;
  }

  private static <T> T proxy(Class<T> type, T target, Call call) {
    InvocationHandler handler = (p, method, args) -> {
      try {
        return call.invoke(method, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    };
    return type.cast(Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(),
        new Class<?>[] {type}, handler));
  }

  /**
   * No log writer is kept; the value given to setLogWriter is dropped.
   */
  @Override
  public PrintWriter getLogWriter() {
    return null;
  }

  @Override
  public void setLogWriter(PrintWriter out) {
  }

  /**
   * The timeout is dropped and getLoginTimeout always gives 0, where OracleDataSource keeps the
   * value it was given.
   */
  @Override
  public void setLoginTimeout(int seconds) {
  }

  @Override
  public int getLoginTimeout() {
    return 0;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }

  /**
   * Unwrapping always fails, even to DataSource, where OracleDataSource unwraps to the interfaces
   * it implements.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    throw new SQLException("Not a wrapper");
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return false;
  }
}
