/*
 * Stand-in for the JDBC driver class of the Databricks SQL warehouse (com.simba.spark.jdbc.Driver;
 * no registry serves it: Maven Central's Databricks driver holds another class), for the Delta
 * Lake sink in 013_deltalake. It takes jdbc:spark:// URLs of any host and runs the statements on
 * the embedded warehouse of DeltaWarehouse (an H2 database). The token is not checked.
 * See README.md, "Stand-ins".
 */
package com.simba.spark.jdbc;

import io.confluent.connect.stubs.databricks.DeltaWarehouse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:spark://");
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    // Neither the URL's host nor the properties are read: every accepted URL gets the embedded
    // warehouse, whereas the Databricks driver connects to the named host and checks the
    // credentials.
    return acceptsURL(url) ? DeltaWarehouse.connect() : null;
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 2;
  }

  @Override
  public int getMinorVersion() {
    return 6;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
