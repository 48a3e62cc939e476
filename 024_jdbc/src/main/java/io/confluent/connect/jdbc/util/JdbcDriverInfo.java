/*
 * Holds the JDBC major and minor version a driver reports and compares it with a required version.
 */
package io.confluent.connect.jdbc.util;

/**
 * The JDBC version the driver implements, as its metadata reports it.
 */
public class JdbcDriverInfo {
  private final int jdbcMajorVersion;
  private final int jdbcMinorVersion;

  public JdbcDriverInfo(int jdbcMajorVersion, int jdbcMinorVersion) {
    this.jdbcMajorVersion = jdbcMajorVersion;
    this.jdbcMinorVersion = jdbcMinorVersion;
  }

  /**
   * The major version decides, and the minor only breaks a tie: 4.1 meets (4, 1) but not (4, 2),
   * while 5.0 meets (4, 2).
   */
  public boolean jdbcVersionAtLeast(int major, int minor) {
    return jdbcMajorVersion > major || (jdbcMajorVersion == major && jdbcMinorVersion >= minor);
  }
}
