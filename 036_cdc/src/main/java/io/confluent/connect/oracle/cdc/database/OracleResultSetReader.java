/*
 * Supplies one shared ResultSetReader instance that keeps all of the interface's default
 * converters.
 */
package io.confluent.connect.oracle.cdc.database;

public class OracleResultSetReader implements ResultSetReader {
    private static final OracleResultSetReader INSTANCE = new OracleResultSetReader();

    public static OracleResultSetReader create() {
        return INSTANCE;
    }
}
