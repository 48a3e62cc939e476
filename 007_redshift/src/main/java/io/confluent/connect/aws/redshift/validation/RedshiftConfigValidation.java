/*
 * Checks a Redshift sink connector configuration against the live cluster. performValidation runs
 * the checks in order: the domain must resolve, the host must accept TCP on the port, and a JDBC
 * login must succeed. Each failure records errors and stops the later checks. With a connection,
 * each topic becomes a table name through table.name.format, and the tables are probed for
 * existence. Missing tables need auto.create plus CREATE/USAGE privileges, while existing tables
 * need SELECT/INSERT and, under auto.evolve, ownership or superuser status.
 */
package io.confluent.connect.aws.redshift.validation;

import io.confluent.connect.aws.redshift.RedshiftSinkConnectorConfig;
import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialects;
import io.confluent.connect.aws.redshift.jdbc.dialect.RedshiftDatabaseDialect;
import io.confluent.connect.jdbc.sink.JdbcSinkConfig;
import io.confluent.connect.utils.validators.all.ConfigValidation;
import io.confluent.connect.utils.validators.all.ConfigValidationResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.types.Password;

/**
 * A {@link ConfigValidation} class providing additional Redshift specific validation
 */
public class RedshiftConfigValidation extends ConfigValidation {

  /**
   * Used only to split a missing table's identifier into schema and name; stays null when building
   * the config from originals() throws ConfigException.
   */
  private DatabaseDialect redshiftDatabaseDialect;

  /**
   * SQLState values checked in validateConnection: class 28000 is invalid authorization
   * specification and 3D000 is invalid catalog name in the SQL standard.
   */
  private static final String INVALID_AUTH_SPEC_STATE_CODE = "28000";
  private static final String DATABASE_DOESNT_EXIST_CODE = "3D000";

  /**
   * Schema charged with the create checks for a missing table whose identifier has no schema part.
   */
  private static final String PUBLIC_SCHEMA_NAME = "public";

  /**
   * Passed to Socket.connect as the connect timeout in validateReachable, not set as a read
   * timeout.
   */
  private static final int SO_TIMEOUT_MS = 5000;

  public static final String INVALID_REDSHIFT_CREDENTIALS_MSG = "Invalid Redshift credentials";
  public static final String NOT_REACHABLE_MSG = "Redshift instance is not reachable";
  public static final String NOT_RESOLVABLE_MSG = "Redshift domain is not resolvable";
  public static final String INVALID_DATABASE_NAME_MSG = "Invalid database name";
  public static final String NON_EXISTING_TABLES_NO_AUTO_CREATE_TEMPLATE =
      "Table auto-creation is disabled, but following tables don't exist: %s, create tables manually or enable auto-creation";

  private static final String UNKNOWN_CONNECTION_ERROR_TEMPLATE =
      "Unknown error occurred during connection creation, SQLState: %s, error code: %d";
  private static final String NO_PRIVILEGES_FOR_TABLE_TEMPLATE = "User %s doesn't have %s privilege for table %s";
  private static final String NO_PRIVILEGES_FOR_SCHEMA_TEMPLATE = "User %s doesn't have %s privilege for schema %s";
  private static final String AUTO_EVOLVE_ENABLED_CAN_NOT_ALTER_TEMPLATE =
      "Auto-evolve is enabled and user is neither a table owner nor a superuser";

  public RedshiftConfigValidation(ConfigDef configDef, Map<String, String> connectorConfigs,
      ConfigValidator... validators) {
    super(configDef, connectorConfigs, validators);
    try {
      // Built from the raw originals, so a malformed value throws ConfigException, which is caught
      // below and leaves the dialect null.
      RedshiftSinkConnectorConfig config = new RedshiftSinkConnectorConfig(originals());
      redshiftDatabaseDialect = DatabaseDialects.create(RedshiftDatabaseDialect.class.getSimpleName(),
          new JdbcSinkConfig(config.getJdbcConfig()));
    } catch (ConfigException ignored) {
      // leave the dialect unset
    }
  }

  @Override
  protected void performValidation() {
    // Each network check depends on the one before, so a failure returns early to avoid stacking
    // unrelated errors on the same settings.
    boolean isResolvable = validateResolvable(this);
    if (!isResolvable) {
      return;
    }
    boolean isReachable = validateReachable(this);
    if (!isReachable) {
      return;
    }
    Connection conn = null;
    try {
      // Returns null after recording an error when the login fails.
      conn = validateConnection();
      // Also stops when areAnyNotValid reports any of the five connection settings, so table
      // checks run only with a usable connection.
      if (conn == null || areAnyNotValid("aws.redshift.user",
          "aws.redshift.password", "aws.redshift.database",
          "aws.redshift.domain", "aws.redshift.port")) {
        return;
      }
      // Read from the raw originals; with no topics key, no table checks run.
      String topics = (String) originals().get("topics");
      if (topics != null) {
        validateTopicsTables(conn, topics);
      }
    } finally {
      // Closed on every path; close failures are ignored because the validation outcome is already
      // recorded.
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ignored) {
        }
      }
    }
  }

  private void validateTopicsTables(Connection conn, String topics) {
    String tableNameFormat = (String) parsedConfig.get("table.name.format");
    // Split on commas without trimming, so "a, b" yields the topic " b" with its leading space.
    String[] topicsTokens = topics.split(",");
    List<String> tableNames = tableNames(tableNameFormat, topicsTokens);

    List<String> nonExistingTables = nonExistingTables(conn, tableNames);
    if (nonExistingTables.size() > 0) {
      // Missing tables are an error only when auto.create is off; otherwise the user must be able
      // to create them.
      boolean autoCreationEnabled = (boolean) parsedConfig.get("auto.create");
      if (!autoCreationEnabled) {
        recordErrors(String.format(NON_EXISTING_TABLES_NO_AUTO_CREATE_TEMPLATE, String.join(",", nonExistingTables)),
            "table.name.format",
            "auto.create");
      } else {
        String userName = (String) parsedConfig.get("aws.redshift.user");
        String database = (String) parsedConfig.get("aws.redshift.database");
        Set<String> schemas = new HashSet<>();
        // Deduplicates schemas so each is checked once: "sales.orders" and "sales.items" give
        // {"sales"}, while "orders" maps to "public".
        nonExistingTables.forEach(fqn -> {
          String schemaName = redshiftDatabaseDialect.parseTableIdentifier(fqn).schemaName();
          if (schemaName != null && !schemaName.isEmpty()) {
            schemas.add(schemaName);
          } else {
            schemas.add(PUBLIC_SCHEMA_NAME);
          }
        });

        for (String schema : schemas) {
          validateUserCanCreateTables(this, conn, userName, schema, database);
        }
      }
    }

    // Existing tables are the requested names minus the missing ones; removeAll drops every
    // occurrence of a duplicated name.
    List<String> existingTables = new ArrayList<>(tableNames);
    existingTables.removeAll(nonExistingTables);
    boolean autoEvolveEnabled = (boolean) parsedConfig.get("auto.evolve");
    existingTables.stream().forEach(existingTableName -> {
          handleExistingTable(this, conn, existingTableName, autoEvolveEnabled);
        }
    );
  }

  private Connection validateConnection() {
    try {
      return createConnection();
    } catch (SQLException e) {
      // Maps the SQLState to the settings most likely at fault; any other code is reported with
      // its state and vendor error code and attached to no setting.
      if (INVALID_AUTH_SPEC_STATE_CODE.equals(e.getSQLState())) {
        recordErrors(INVALID_REDSHIFT_CREDENTIALS_MSG, "aws.redshift.user", "aws.redshift.password");
      } else if (DATABASE_DOESNT_EXIST_CODE.equals(e.getSQLState())) {
        recordError(INVALID_DATABASE_NAME_MSG, "aws.redshift.database");
      } else {
        recordErrors(String.format(UNKNOWN_CONNECTION_ERROR_TEMPLATE,
            e.getSQLState(), e.getErrorCode()));
      }
      return null;
    }
  }

  private List<String> tableNames(String tableNameFormat, String[] topicsTokens) {
    // Replaces every ${topic} occurrence: format "kafka_${topic}" with topics "a,b" gives
    // ["kafka_a", "kafka_b"].
    return Arrays.stream(topicsTokens)
        .map(topic -> tableNameFormat.replace("${topic}", topic)).collect(Collectors.toList());
  }

  private void handleExistingTable(RedshiftConfigValidation result, Connection conn, String tableName,
      boolean autoEvolveEnabled) {
    String userName = (String) parsedConfig.get("aws.redshift.user");
    // Ownership matters only when auto.evolve may alter the table; the superuser query runs only
    // for non-owners.
    if (autoEvolveEnabled) {
      boolean isTableOwner = isTableOwner(conn, userName, tableName);
      if (!isTableOwner) {
        boolean isSuperUser = isSuperUser(conn, userName);
        if (!isSuperUser) {
          result.recordErrors(AUTO_EVOLVE_ENABLED_CAN_NOT_ALTER_TEMPLATE, "aws.redshift.user", "topics");
        }
      }
    }
    // SELECT and INSERT are required on every existing table, whatever auto.evolve says.
    validateTablePrivileges(this, conn, userName, tableName, "SELECT");
    validateTablePrivileges(this, conn, userName, tableName, "INSERT");
  }

  private boolean isSuperUser(Connection conn, String userName) {
    ResultSet rs = null;
    // Any SQLException is printed and yields false, so a failed lookup counts as not a superuser.
    try (PreparedStatement ps = conn.prepareStatement("SELECT usesuper FROM pg_user WHERE usename = ?;")) {
      ps.setString(1, userName);
      rs = ps.executeQuery();
      rs.next();
      return rs.getBoolean(1);
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException ignored) {
        }
      }
    }
    return false;
  }

  private boolean isTableOwner(Connection conn, String userName, String tableName) {
    ResultSet rs = null;
    // The -1 limit keeps empty trailing parts. For "db.sales.orders" the last two parts give
    // schema "sales" and table "orders".
    String[] parts = tableName.split("\\.", -1);
    boolean qualified = parts.length > 1;
    // A qualified name is matched against pg_tables. An unqualified one is matched in pg_class
    // against ordinary tables (relkind 'r') that are visible on the search path.
    String sql = qualified
        ? "SELECT tableowner FROM pg_tables WHERE schemaname = ? AND tablename = ?;"
        : "SELECT pg_get_userbyid(relowner) FROM pg_class WHERE relname = ? AND relkind = 'r' "
            + "AND pg_table_is_visible(oid);";
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      if (qualified) {
        ps.setString(1, parts[parts.length - 2]);
        ps.setString(2, parts[parts.length - 1]);
      } else {
        ps.setString(1, tableName);
      }
      rs = ps.executeQuery();
      rs.next();
      String owner = rs.getString(1);
      // A null owner compares unequal, so a table that yields no owner counts as not owned.
      return userName.equals(owner);
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException ignored) {
        }
      }
    }
    return false;
  }

  private void validateUserCanCreateTables(ConfigValidationResult result, Connection conn, String userName,
      String schemaName, String databaseName) {
    // Creating a table needs CREATE on the database, and both CREATE and USAGE on the target
    // schema.
    validateDatabasePrivilege(result, conn, userName, databaseName, "CREATE");
    validateSchemaPrivilege(result, conn, userName, schemaName, "CREATE");
    validateSchemaPrivilege(result, conn, userName, schemaName, "USAGE");
  }

  private void validateSchemaPrivilege(ConfigValidationResult result, Connection conn, String userName,
      String schemaName, String privilegeName) {
    Boolean hasPrivilege =
        callPrivilegeProcedure(conn, userName, "has_schema_privilege", schemaName, privilegeName);
    // Unboxes the primitive result from callPrivilegeProcedure; a false result, including one
    // caused by a failed query, records an error on aws.redshift.user.
    if (!hasPrivilege) {
      result.recordError(String.format(NO_PRIVILEGES_FOR_SCHEMA_TEMPLATE, userName, privilegeName, schemaName),
          "aws.redshift.user");
    }
  }

  private void validateTablePrivileges(RedshiftConfigValidation result, Connection conn, String userName,
      String tableName, String privilegeName) {
    Boolean hasPrivilege =
        callPrivilegeProcedure(conn, userName, "has_table_privilege", tableName, privilegeName);
    // Missing table privileges are attached to topics, because the topic determines which table is
    // written.
    if (!hasPrivilege) {
      result.recordError(String.format(NO_PRIVILEGES_FOR_TABLE_TEMPLATE, userName, privilegeName, tableName),
          "topics");
    }
  }

  private void validateDatabasePrivilege(ConfigValidationResult result, Connection conn, String userName,
      String databaseName, String privilegeName) {
    Boolean hasPrivilege =
        callPrivilegeProcedure(conn, userName, "has_database_privilege", databaseName, privilegeName);
    if (!hasPrivilege) {
      // Attached to aws.redshift.database, unlike the schema and table checks.
      result.recordError(String.format("User %s doesn't have %s privilege for database %s", userName, privilegeName,
          databaseName), "aws.redshift.database");
    }
  }

  private boolean callPrivilegeProcedure(Connection conn, String userName, String procedureName,
      String subjectName, String privilegeName) {
    ResultSet rs = null;
    // The procedure name is formatted into the SQL text, while the user, subject and privilege are
    // bound parameters. Any SQLException returns false, so a query error is reported as a missing
    // privilege.
    try (PreparedStatement ps = conn.prepareStatement(String.format("SELECT %s(?, ?, ?);", procedureName))) {
      ps.setString(1, userName);
      ps.setString(2, subjectName);
      ps.setString(3, privilegeName);
      rs = ps.executeQuery();
      rs.next();
      return rs.getBoolean(1);
    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (SQLException ignored) {
        }
      }
    }
    return false;
  }

  private List<String> nonExistingTables(Connection conn, List<String> tableNames) {
    List<String> result = new ArrayList<>();
    // Each table is probed with a query that matches no rows. Any SQLException, not only a missing
    // relation, puts the name in the result.
    tableNames.stream().forEach(tableName -> {
          try (Statement statement = conn.createStatement()) {
            statement.executeQuery("SELECT NULL FROM " + quoteIdentifier(tableName) + " WHERE 0 = 1");
          } catch (SQLException e) {
            result.add(tableName);
          }
        }
    );
    return result;
  }

  private static String quoteIdentifier(String name) {
    // Quotes each dot-separated part and doubles embedded quotes: sales.my"tab becomes
    // "sales"."my""tab".
    return Arrays.stream(name.split("\\.", -1))
        .map(part -> "\"" + part.replace("\"", "\"\"") + "\"")
        .collect(Collectors.joining("."));
  }

  private Connection createConnection() throws SQLException {
    String domain = (String) parsedConfig.get("aws.redshift.domain");
    Integer port = (Integer) parsedConfig.get("aws.redshift.port");
    String database = (String) parsedConfig.get("aws.redshift.database");
    String userName = (String) parsedConfig.get("aws.redshift.user");
    Password password = (Password) parsedConfig.get("aws.redshift.password");
    return DriverManager.getConnection(String.format("jdbc:redshift://%s:%s/%s", domain, port, database), userName,
            password.value());
  }

  private boolean validateResolvable(ConfigValidationResult result) {
    String domain = (String) parsedConfig.get("aws.redshift.domain");
    try {
      // Host names must be resolvable
      InetAddress.getByName(domain);
      return true;
    } catch (UnknownHostException e) {
      result.recordError(NOT_RESOLVABLE_MSG, "aws.redshift.domain");
      return false;
    }
  }

  private boolean validateReachable(ConfigValidationResult result) {
    String hostName = (String) parsedConfig.get("aws.redshift.domain");
    int portNumber = (int) parsedConfig.get("aws.redshift.port");
    try (Socket socket = new Socket()) {
      // Host must accept connections on the configured port
      socket.connect(new InetSocketAddress(hostName, portNumber), SO_TIMEOUT_MS);
      return socket.isConnected();
    } catch (Exception e) {
      result.recordErrors(NOT_REACHABLE_MSG, "aws.redshift.domain", "aws.redshift.port");
      return false;
    }
  }
}
