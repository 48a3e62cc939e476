/*
 * Shared constants for the sink: the "/" directory delimiter, the comma and tab field separators,
 * and the file extensions for CSV, TSV, Avro, JSON and Parquet output.
 */
package io.confluent.connect.ftps.sink;

public class FtpsSinkConstants {
  public static final String DIRECTORY_DELIMITER = "/";
  public static final char CSV_SEPARATOR = ',';
  public static final char TSV_SEPARATOR = '\t';
  public static final String CSV_EXTENSION = ".csv";
  public static final String TSV_EXTENSION = ".tsv";
  public static final String AVRO_EXTENSION = ".avro";
  public static final String JSON_EXTENSION = ".json";
  public static final String PARQUET_EXTENSION = ".parquet";
}
