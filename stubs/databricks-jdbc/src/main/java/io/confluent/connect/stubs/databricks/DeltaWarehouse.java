/*
 * Stand-in for a Databricks SQL warehouse (no local server of it exists), for the Delta Lake sink
 * in 013_deltalake, behind the stand-in driver com.simba.spark.jdbc.Driver. Tables live in an H2
 * database, jdbc:h2:mem:databricks (system property databricks.standin.url to change it), where a
 * test reads them back. Two statement shapes are the warehouse's own:
 *   CREATE TABLE IF NOT EXISTS [catalog.]db.table (<col> <type> [NOT NULL], ...) USING DELTA
 *     [PARTITIONED BY (...)] [LOCATION '...']
 *     -> the schema and table in H2 (STRING, SHORT, LONG, BYTE as VARCHAR, SMALLINT, BIGINT,
 *        TINYINT); partitioning and location are not kept.
 *   COPY INTO [catalog.]db.table FROM 's3://<bucket>/<prefix>' FILEFORMAT = PARQUET
 *     -> reads each Parquet object under the prefix not loaded into that table before from the
 *        S3-compatible server at system property databricks.standin.s3.endpoint, and inserts its
 *        rows; a column missing from the file takes the value of a <column>=<value> folder of the
 *        object's key. The loaded objects are kept in the table "copy_into_files".
 * Any other statement goes to H2 as it is. See README.md, "Stand-ins".
 */
package io.confluent.connect.stubs.databricks;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.LocalInputFile;

public final class DeltaWarehouse {

  /**
   * Only CREATE TABLE IF NOT EXISTS with single spaces and USING DELTA is recognised; a plain
   * CREATE TABLE, other spacing or clauses such as COMMENT or TBLPROPERTIES, which Databricks
   * accepts, miss the pattern and go to H2 unchanged.
   */
  private static final Pattern CREATE = Pattern.compile(
      "CREATE TABLE IF NOT EXISTS (\\S+) \\((.*)\\) USING DELTA"
          + "(?: PARTITIONED BY \\((.*?)\\))?(?: LOCATION '(.*)')?",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * COPY INTO is recognised only in this form; with FILES, PATTERN, FORMAT_OPTIONS, COPY_OPTIONS
   * or a format other than PARQUET, all of which Databricks accepts, it misses the pattern and
   * goes to H2 unchanged.
   */
  private static final Pattern COPY_INTO = Pattern.compile(
      "COPY INTO (\\S+) FROM 's3://([^/']+)/?([^']*)' FILEFORMAT = PARQUET",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final String LOADED_FILES = "\"copy_into_files\"";

  private DeltaWarehouse() {
  }

  /**
   * A connection whose prepared statements are run by the warehouse.
   */
  public static Connection connect() throws SQLException {
    Connection h2 = DriverManager.getConnection(
        System.getProperty("databricks.standin.url", "jdbc:h2:mem:databricks;DB_CLOSE_DELAY=-1"));
    return (Connection) Proxy.newProxyInstance(DeltaWarehouse.class.getClassLoader(),
        new Class<?>[]{Connection.class}, (proxy, method, args) -> {
          // Only the one-argument prepareStatement is translated; the same SQL run through
          // createStatement or another prepareStatement overload reaches H2 unchanged, unlike
          // Databricks.
          if (method.getName().equals("prepareStatement") && args.length == 1) {
            return prepare(h2, (String) args[0]);
          }
          return invoke(method, h2, args);
        });
  }

  private static Object invoke(Method method, Object target, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static PreparedStatement prepare(Connection h2, String sql) throws SQLException {
    String trimmed = sql.trim();
    Matcher create = CREATE.matcher(trimmed);
    if (create.matches()) {
      String[] name = tableName(create.group(1));
      try (Statement statement = h2.createStatement()) {
        statement.execute("CREATE SCHEMA IF NOT EXISTS " + name[0]);
      }
      return h2.prepareStatement("CREATE TABLE IF NOT EXISTS " + name[0] + "." + name[1] + " ("
          + columns(create.group(2)) + ")");
    }
    Matcher copy = COPY_INTO.matcher(trimmed);
    if (copy.matches()) {
      String[] name = tableName(copy.group(1));
      String bucket = copy.group(2);
      String prefix = copy.group(3);
      return (PreparedStatement) Proxy.newProxyInstance(DeltaWarehouse.class.getClassLoader(),
          new Class<?>[]{PreparedStatement.class}, (proxy, method, args) -> {
            // This COPY INTO statement answers only execute, executeUpdate and close, with execute
            // reporting no result set; any other call, such as executeQuery, throws, unlike a
            // Databricks statement.
            switch (method.getName()) {
              case "execute":
                copyInto(h2, name, bucket, prefix);
                return false;
              case "executeUpdate":
                return copyInto(h2, name, bucket, prefix);
              case "close":
                return null;
              default:
                throw new SQLFeatureNotSupportedException(method.getName());
            }
          });
    }
    return h2.prepareStatement(sql);
  }

  /**
   * {@code [catalog.]db.table} as the quoted H2 schema and table; the catalog is dropped.
   */
  private static String[] tableName(String identifier) {
    List<String> parts = new ArrayList<>();
    for (String part : identifier.split("\\.")) {
      parts.add(quote(part));
    }
    if (parts.size() < 2) {
      parts.add(0, quote("default"));
    }
    // The catalog is dropped, so the same db.table in two catalogs is one H2 table, unlike
    // Databricks.
    return new String[]{parts.get(parts.size() - 2), parts.get(parts.size() - 1)};
  }

  private static String quote(String name) {
    String plain = name.startsWith("`") && name.endsWith("`")
        ? name.substring(1, name.length() - 1).replace("``", "`") : name;
    return "\"" + plain.replace("\"", "\"\"") + "\"";
  }

  private static String columns(String definitions) {
    List<String> result = new ArrayList<>();
    for (String definition : definitions.split(",(?=(?:[^`]*`[^`]*`)*[^`]*$)")) {
      String column = definition.trim();
      int split = column.indexOf(' ');
      if (column.startsWith("`")) {
        split = 1;
        while (column.charAt(split) != '`' || column.startsWith("``", split)) {
          split += column.startsWith("``", split) ? 2 : 1;
        }
        split++;
      }
      // Only a leading STRING, SHORT, LONG or BYTE is renamed; any other Databricks type goes to
      // H2 as written.
      String type = column.substring(split).trim().replaceAll("(?i)^STRING", "VARCHAR")
          .replaceAll("(?i)^SHORT", "SMALLINT").replaceAll("(?i)^LONG", "BIGINT")
          .replaceAll("(?i)^BYTE", "TINYINT");
      result.add(quote(column.substring(0, split)) + " " + type);
    }
    return String.join(", ", result);
  }

  private static int copyInto(Connection h2, String[] table, String bucket, String prefix)
      throws SQLException, IOException {
    try (Statement statement = h2.createStatement()) {
      statement.execute("CREATE TABLE IF NOT EXISTS " + LOADED_FILES + " (\"table_name\" VARCHAR, "
          + "\"file_key\" VARCHAR, PRIMARY KEY (\"table_name\", \"file_key\"))");
    }
    List<String> columns = new ArrayList<>();
    try (ResultSet rs = h2.createStatement().executeQuery(
        "SELECT * FROM " + table[0] + "." + table[1] + " WHERE 1 = 0")) {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        columns.add(rs.getMetaData().getColumnName(i));
      }
    }
    StringBuilder insert = new StringBuilder("INSERT INTO " + table[0] + "." + table[1] + " (");
    for (int i = 0; i < columns.size(); i++) {
      insert.append(i == 0 ? "" : ", ").append(quote(columns.get(i)));
    }
    insert.append(") VALUES (").append("?, ".repeat(columns.size() - 1)).append("?)");
    String tableName = table[0] + "." + table[1];
    AmazonS3 s3 = s3();
    int rows = 0;
    try {
      ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket)
          .withPrefix(prefix);
      ListObjectsV2Result listing;
      do {
        listing = s3.listObjectsV2(request);
        for (S3ObjectSummary object : listing.getObjectSummaries()) {
          if (object.getKey().endsWith(".parquet") && !loaded(h2, tableName, object.getKey())) {
            rows += load(h2, s3, bucket, object.getKey(), columns, insert.toString());
            try (PreparedStatement mark = h2.prepareStatement(
                "INSERT INTO " + LOADED_FILES + " VALUES (?, ?)")) {
              mark.setString(1, tableName);
              mark.setString(2, object.getKey());
              mark.executeUpdate();
            }
          }
        }
        request.setContinuationToken(listing.getNextContinuationToken());
      } while (listing.isTruncated());
    } finally {
      s3.shutdown();
    }
    return rows;
  }

  private static boolean loaded(Connection h2, String table, String key) throws SQLException {
    try (PreparedStatement query = h2.prepareStatement(
        "SELECT 1 FROM " + LOADED_FILES + " WHERE \"table_name\" = ? AND \"file_key\" = ?")) {
      query.setString(1, table);
      query.setString(2, key);
      try (ResultSet rs = query.executeQuery()) {
        return rs.next();
      }
    }
  }

  private static int load(Connection h2, AmazonS3 s3, String bucket, String key,
      List<String> columns, String insert) throws SQLException, IOException {
    Path file = Files.createTempFile("copy-into", ".parquet");
    int rows = 0;
    try {
      try (InputStream in = s3.getObject(bucket, key).getObjectContent()) {
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
      }
      try (ParquetReader<GenericRecord> reader =
               AvroParquetReader.<GenericRecord>builder(new LocalInputFile(file)).build();
           PreparedStatement statement = h2.prepareStatement(insert)) {
        for (GenericRecord record = reader.read(); record != null; record = reader.read()) {
          for (int i = 0; i < columns.size(); i++) {
            statement.setObject(i + 1, value(record, columns.get(i), key));
          }
          rows += statement.executeUpdate();
        }
      }
    } finally {
      Files.deleteIfExists(file);
    }
    return rows;
  }

  private static Object value(GenericRecord record, String column, String key) {
    if (record.getSchema().getField(column) != null) {
      Object value = record.get(column);
      if (value instanceof Utf8) {
        return value.toString();
      }
      if (value instanceof ByteBuffer) {
        ByteBuffer buffer = ((ByteBuffer) value).duplicate();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
      }
      return value;
    }
    for (String folder : key.split("/")) {
      if (folder.startsWith(column + "=")) {
        return folder.substring(column.length() + 1);
      }
    }
    return null;
  }

  private static AmazonS3 s3() {
    String endpoint = System.getProperty("databricks.standin.s3.endpoint");
    if (endpoint == null) {
      throw new IllegalStateException("Set databricks.standin.s3.endpoint to the S3 endpoint");
    }
    // Every COPY INTO signs in with these fixed keys and region, path-style; Databricks uses the
    // warehouse's storage credentials or a CREDENTIAL clause instead.
    return AmazonS3ClientBuilder.standard()
        .withCredentials(new AWSStaticCredentialsProvider(
            new BasicAWSCredentials("standin", "standin")))
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint,
            "us-east-1"))
        .withPathStyleAccessEnabled(true).build();
  }
}
