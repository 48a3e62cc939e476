/*
 * Defines a closed set of two engine kinds, TSDB and OLAP.
 */
package io.confluent.connect.jdbc.dialect.DolphinDBDatabaseDialectImp;

public enum DDBEngineType {
    TSDB,
    OLAP,
}
