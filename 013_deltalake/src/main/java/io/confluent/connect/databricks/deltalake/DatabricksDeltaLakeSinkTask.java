/*
 * Stages Kafka records into an S3 bucket through an embedded S3 sink task, then loads them into
 * Delta Lake tables by running COPY INTO statements over JDBC. Each put lists the staging bucket
 * and reads every file's end offset from its object tag. It then deletes files whose end offset
 * lies below the batch's lowest offset, drops records already covered by staged files, uploads the
 * rest, lists again and issues one COPY INTO per partition that has files. preCommit uses the same
 * listing to commit the highest tagged end offset per partition. start must run before open, and
 * open before put or preCommit, because the partition set from open filters every listing.
 */
package io.confluent.connect.databricks.deltalake;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.Tag;

import io.confluent.connect.s3.S3SinkConnectorConfig;
import io.confluent.connect.s3.S3SinkTask;
import io.confluent.connect.s3.storage.S3Storage;
import io.confluent.connect.utils.Version;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabricksDeltaLakeSinkTask extends SinkTask {

  private static Logger log = LoggerFactory.getLogger(DatabricksDeltaLakeSinkTask.class);
  /**
   * Object tag key whose value is read as a file's end offset; cleanup, record skipping and
   * committed offsets all depend on it.
   */
  private static final String S3_END_OFFSET_TAG = "endOffset";
  private static final String JDBC_CONNECTION_PROPERTY = "token";
  /**
   * Listing prefix for the staging bucket; the COPY INTO path built later also starts with this
   * directory.
   */
  private static final String S3_TOP_LEVEL_DIRECTORY = "topics";
  private static final String DATABRICKS_JDBC_DRIVER_CLASS = "com.simba.spark.jdbc.Driver";

  private S3Storage s3Storage;
  private Collection<TopicPartition> topicPartitions;
  private S3SinkConnectorConfig s3SinkConnectorConfig;

  String jdbcUrl;
  /**
   * Names of tables this task has already issued CREATE TABLE for, so auto-creation runs at most
   * once per table name per task run.
   */
  Set<String> createdTables;
  /**
   * Stays true unless an explicit topic-to-table map is configured, in which case getTable uses
   * the map instead of the format string.
   */
  boolean useTableFormat = true;
  DatabricksDeltaLakeSinkConnectorConfig config;
  S3SinkTask s3SinkTask;
  AmazonS3 s3;
  Connection connection;

  public void start(Map<String, String> settings) {
    this.config = new DatabricksDeltaLakeSinkConnectorConfig(settings);
    s3SinkConnectorConfig = config.s3SinkConnectorConfig();
    // Connects on port 443 over HTTP transport with SSL; deltaLakeConnection passes the configured
    // token separately as the connection password.
    this.jdbcUrl = String.format(
        "jdbc:spark://%s:443/default;transportMode=http;ssl=1;httpPath=%s;"
            + "AuthMech=3;UID=token;PWD=<personal-access-token>",
        config.deltaLakeHostName(), config.deltaLakeHttpPath()
    );
    if (config.topic2TableMap() != null) {
      useTableFormat = false;
    }

    // Start the S3SinkTask and s3Storage
    this.s3SinkTask = new S3SinkTaskHelper(this.context);
    this.s3SinkTask.start(settings);
    this.s3Storage = new S3Storage(s3SinkConnectorConfig,
        s3SinkConnectorConfig.getString("store.url"));
    // This client does all listing, tag reads and deletes on the staging bucket.
    this.s3 = s3Storage.newS3Client(s3SinkConnectorConfig);

    // Connect to Databricks Delta Lake SQL Warehouse using JDBC
    this.connection = deltaLakeConnection();

    // Reset on every start, so after a restart each table gets one CREATE TABLE IF NOT EXISTS
    // again.
    createdTables = new HashSet<>();
  }

  public void put(Collection<SinkRecord> records) {

    // The file list is taken before the upload. Cleanup and skipping both use this same snapshot.
    Map<TopicPartition, List<S3File>> s3Files = getS3Files();
    cleanUpStag(records, s3Files);
    // Filtering also triggers table auto-creation for the records that will be uploaded, so tables
    // exist before COPY INTO runs below.
    List<SinkRecord> recordsToPutToS3 = recordsToPutToS3(records, s3Files);

    // Upload records to S3 staging bucket
    this.s3SinkTask.put(recordsToPutToS3);

    // Perform COPY INTO queries from s3 to Databricks Delta Lake SQL Warehouse. The bucket is
    // listed again here, so a partition whose first file was written in this call is copied now.
    Map<TopicPartition, List<S3File>> stagedFiles = getS3Files();
    // Skips the JDBC round trips entirely when no assigned partition has staged files.
    if (!stagedFiles.isEmpty()) {
      performCopyInto(constructCopyIntoSqlQueries(stagedFiles));
    }
  }

  // Remove s3 files from staging bucket that have been copied to Delta Lake
  void cleanUpStag(Collection<SinkRecord> records, Map<TopicPartition, List<S3File>> s3Files) {
    // Only partitions present in this batch are considered, so files of partitions with no new
    // records stay in the bucket.
    Map<TopicPartition, Long> minOffsets = minOffsetsForTopicPartitions(records);
    for (TopicPartition topicPartition : minOffsets.keySet()) {
      List<S3File> s3FileList = s3Files.getOrDefault(topicPartition, Collections.emptyList());
      for (S3File s3File : s3FileList) {
        // If file in s3 staging bucket has an end offset less than the smallest offset among sink
        // records provided to put(), it indicates that the file has been processed and copied to
        // Delta Lake, so it can be deleted from the staging bucket.
        if (s3File.endOffset < minOffsets.get(topicPartition)) {
          this.s3.deleteObject(config.stagingBucketName(), s3File.name());
        }
      }
    }
  }

  // Helper method to filter out records that were already uploaded to S3, so S3SinkTask will only
  // try to upload the records which were not yet uploaded, avoiding potential data duplication.
  List<SinkRecord> recordsToPutToS3(
      Collection<SinkRecord> records,
      Map<TopicPartition, List<S3File>> s3Files
  ) {
    List<SinkRecord> recordsToPutToS3 = new ArrayList<>();
    for (SinkRecord record : records) {
      TopicPartition topicPartition = new TopicPartition(record.topic(), record.kafkaPartition());
      List<S3File> s3FileList = s3Files.getOrDefault(topicPartition, Collections.emptyList());
      // Lists are sorted ascending by end offset, so the last entry holds the highest one; with 99
      // highest, a record at offset 99 is skipped and one at 100 is uploaded.
      if (!s3FileList.isEmpty() && record.kafkaOffset() <= s3FileList
          .get(s3FileList.size() - 1)
          .endOffset()) {
        continue;
      }
      recordsToPutToS3.add(record);
      if (config.deltaLakeTableAutoCreate()) {
        // Only records that will be uploaded can create tables; skipped records never do.
        autoCreateTable(record);
      }
    }
    return recordsToPutToS3;
  }

  /**
   * Keeps the lowest offset per topic partition; for offsets 7, 3, 5 the result is 3, and equal
   * offsets leave the stored value unchanged.
   */
  private Map<TopicPartition, Long> minOffsetsForTopicPartitions(Collection<SinkRecord> records) {
    Map<TopicPartition, Long> minOffsets = new HashMap<>();

    for (SinkRecord record : records) {
      TopicPartition topicPartition
          = new TopicPartition(record.topic(), record.kafkaPartition());
      Long existing = minOffsets.get(topicPartition);
      if (existing != null && record.kafkaOffset() >= existing) {
        continue;
      }
      minOffsets.put(topicPartition, record.kafkaOffset());
    }
    return minOffsets;
  }

  // List all files within the staging bucket
  private List<String> s3FileNamesInStag() {
    List<String> fileNames = new ArrayList<>();
    // Listings come back in pages, so the loop follows truncated results until the last page has
    // been added.
    ObjectListing listing =
        this.s3.listObjects(config.stagingBucketName(), S3_TOP_LEVEL_DIRECTORY);
    while (true) {
      fileNames.addAll(listing.getObjectSummaries()
          .stream()
          .map(S3ObjectSummary::getKey)
          .collect(Collectors.toList()));
      if (!listing.isTruncated()) {
        break;
      }
      listing = this.s3.listNextBatchOfObjects(listing);
    }
    return fileNames;
  }

  /**
   * Builds a map from assigned partition to its staged files sorted by end offset, making one
   * tagging request per file that passes the partition filter.
   */
  Map<TopicPartition, List<S3File>> getS3Files() {

    Map<TopicPartition, List<S3File>> s3Files = new HashMap<>();
    List<String> fileNames = s3FileNamesInStag();
    for (String fileName : fileNames) {
      /*
      S3 file format: topics/<topic>/partition=<partition>/<topic>+<partition>+<startOffset>.snappy.parquet

      Example format:
      S3 File: topics/orders/partition=0/orders+0+0000000000.snappy.parquet
      Topic: orders
      Partition: 0
      Start Offset: 0000000000
      */

      String[] splitOnSlash = fileName.split("/");
      // Example: "topics/orders/partition=0/orders+0+0000000000.snappy.parquet" splits into 4
      // parts, and its last part splits on '+' into "orders", "0" and "0000000000.snappy.parquet".
      if (splitOnSlash.length < 4) {
        throw new ConnectException(
            String.format(
                "The S3 staging bucket contains an invalid format file name: %s."
                    + "Please make sure there are no other objects in the S3 bucket "
                    + "other than those written by the Databricks Delta Lake connector.",
                fileName
            )
        );
      }
      String[] splitOnPlus = splitOnSlash[splitOnSlash.length - 1].split("\\+");
      if (splitOnPlus.length < 3) {
        throw new ConnectException(
            String.format(
                "The S3 staging bucket contains an invalid format file name: %s."
                    + "Please make sure there are no other objects in the S3 bucket "
                    + "other than those written by the Databricks Delta Lake connector.",
                fileName
            )
        );
      }
      String topic = splitOnPlus[0];
      // Kafka topic names cannot contain '+', so the first segment is the whole topic; a
      // non-numeric second segment makes parseInt throw NumberFormatException.
      int kafkaPartition = Integer.parseInt(splitOnPlus[1]);
      TopicPartition topicPartition = new TopicPartition(topic, kafkaPartition);

      // Only add the S3 file to the Map if its topic partition is currently assigned to the task.
      if (this.topicPartitions.contains(topicPartition)) {
        List<S3File> s3FileList = s3Files.getOrDefault(topicPartition, new ArrayList<>());
        s3FileList.add(new S3File(
            fileName, topic, kafkaPartition, getEndOffsetOfFileName(fileName).longValue()
        ));
        s3Files.put(topicPartition, s3FileList);
      }
    }
    // Sort s3 File list in each topic partition entry in the Map.
    s3Files.forEach((topicPartition, s3FileList) -> Collections.sort(s3FileList));
    return s3Files;
  }

  // End offset of a file in the staging bucket is included in its tag metadata
  private Long getEndOffsetOfFileName(String fileName) {
    Long endOffset = null;
    List<Tag> tags = this.s3.getObjectTagging(
        new GetObjectTaggingRequest(config.stagingBucketName(), fileName)
    ).getTagSet();
    // Returns null when no tag has the end offset key; if the key appeared more than once the last
    // value would win.
    for (Tag tag : tags) {
      if (tag.getKey().equals(S3_END_OFFSET_TAG)) {
        endOffset = Long.valueOf(tag.getValue());
      }
    }
    return endOffset;
  }

  private Connection deltaLakeConnection() {
    try {
      // Loading the driver class registers it with DriverManager; the login timeout is 40 seconds.
      Class.forName(DATABRICKS_JDBC_DRIVER_CLASS);
      DriverManager.setLoginTimeout(40);
      // The user name is the literal "token" and the password is the configured token value.
      return DriverManager.getConnection(
          this.jdbcUrl, JDBC_CONNECTION_PROPERTY, this.config.token().value()
      );
    } catch (SQLException | ClassNotFoundException e) {
      throw new ConnectException(e);
    }

  }

  // Create a COPY INTO SQL query for each topic partition that will be copied
  List<String> constructCopyIntoSqlQueries(Map<TopicPartition, List<S3File>> s3Files) {

    List<String> sqlQueries = new ArrayList<>();

    for (TopicPartition partition : s3Files.keySet()) {

      String topic = partition.topic();
      String table = getTable(topic);
      String tableIdentifier = constructTableIdentifier(table);
      /*
      A COPY INTO SQL query reads the files under the following path:
      COPY INTO <catalog>.<database>.<table> FROM
      's3://<staging_bucket_name>/topics/<topic>/partition=<partition>' FILEFORMAT = PARQUET
      */
      String copyIntoSql = String.format(
          "COPY INTO %s FROM "
              + "'s3://%s/topics/%s/partition=%s' "
              + "FILEFORMAT = PARQUET",
          tableIdentifier,
          config.stagingBucketName(),
          topic,
          partition.partition()
      );
      sqlQueries.add(copyIntoSql);
    }
    return sqlQueries;
  }

  private void performCopyInto(List<String> sqlQueries) {
    try {
      for (String sqlQuery : sqlQueries) {
        // Each statement is closed after it runs; the first SQLException stops the remaining
        // queries and is rethrown as a ConnectException.
        try (PreparedStatement statement = this.connection.prepareStatement(sqlQuery)) {
          statement.execute();
        }
      }

    } catch (SQLException e) {
      throw new ConnectException(e);
    }
  }

  /**
   * Builds the column list from the record's value schema fields. Example: required INT32 "id" and
   * optional STRING "name" give `id` INT NOT NULL, `name` STRING, partition INT. The table name is
   * recorded only after the statement succeeds, so a failed create is attempted again for the next
   * record.
   */
  void autoCreateTable(SinkRecord record) {
    String table = getTable(record.topic());
    if (!createdTables.contains(table)) {
      Schema schema = record.valueSchema();
      StringBuilder tableSchema = new StringBuilder();
      for (Field field : schema.fields()) {
        tableSchema.append(quoteIdentifier(field.name()));
        tableSchema.append(" ");
        tableSchema.append(convertFieldSchemaToTableSchema(field.schema()));
        tableSchema.append(", ");
      }
      // A trailing partition INT column is appended for every table.
      tableSchema.append("partition INT");
      // Example spark sql create table string:
      // CREATE TABLE IF NOT EXISTS catalog.db.test_table (str STRING, partition INT)
      // USING DELTA
      // LOCATION 's3://bucket/path'
      StringBuilder sql = new StringBuilder();
      sql.append(
          String.format(
              "CREATE TABLE IF NOT EXISTS %s (%s) USING DELTA",
              constructTableIdentifier(table), tableSchema
          ));
      Map<String, String> table2PartitionMap = config.table2PartitionMap();
      if (table2PartitionMap != null) {
        sql.append(
            String.format(" PARTITIONED BY (%s)", table2PartitionMap.get(table))
        );
      }
      // A LOCATION clause is added only when a tables location is configured.
      if (!config.deltaLakeTablesLocation().isEmpty()) {
        sql.append(
            String.format(" LOCATION '%s'", config.deltaLakeTablesLocation())
        );
      }

      try {
        PreparedStatement statement = this.connection.prepareStatement(sql.toString());
        statement.execute();
        createdTables.add(table);
      } catch (SQLException e) {
        throw new ConnectException(e);
      }
    }
  }

  /**
   * Wraps in backticks and doubles any embedded backtick; "a`b" becomes "`a``b`".
   */
  private static String quoteIdentifier(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  /**
   * Maps Connect primitive types to SQL column types; any other type, such as a struct, array or
   * map, throws. A required INT32 gives "INT NOT NULL", an optional one gives "INT".
   */
  String convertFieldSchemaToTableSchema(Schema schema) {
    String tableSchema;
    switch (schema.type()) {
      case INT8:
        tableSchema = "TINYINT";
        break;
      case INT16:
        tableSchema = "SHORT";
        break;
      case INT32:
        tableSchema = "INT";
        break;
      case INT64:
        tableSchema = "LONG";
        break;
      case FLOAT32:
        tableSchema = "FLOAT";
        break;
      case FLOAT64:
        tableSchema = "DOUBLE";
        break;
      case BOOLEAN:
        tableSchema = "BOOLEAN";
        break;
      case STRING:
        tableSchema = "STRING";
        break;
      case BYTES:
        tableSchema = "BINARY";
        break;
      default:
        throw new ConnectException("Invalid field schema option provided");
    }
    if (!schema.isOptional()) {
      tableSchema += " NOT NULL";
    }
    return tableSchema;
  }

  /**
   * Example: table format "kafka_${topic}" and topic "orders" give "kafka_orders".
   */
  private String getTable(String topic) {
    if (useTableFormat) {
      return config.tableFormat().replace("${topic}", topic);
    }
    return config.topic2TableMap().get(topic);
  }

  /**
   * Example: catalog "main", database "sales", table "orders" give "main.sales.orders"; with an
   * empty catalog the result is "sales.orders".
   */
  private String constructTableIdentifier(String table) {
    StringBuilder tableIdentifier = new StringBuilder();
    if (!config.deltaLakeCatalog().isEmpty()) {
      tableIdentifier.append(String.format("%s.", config.deltaLakeCatalog()));
    }
    tableIdentifier.append(
        String.format("%s.%s", config.deltaLakeDatabase(), table)
    );
    return tableIdentifier.toString();
  }

  public void open(Collection<TopicPartition> partitions) {
    // getS3Files filters by this collection, so put and preCommit need open to have run first.
    this.topicPartitions = partitions;
    this.s3SinkTask.open(partitions);
  }

  public Map<TopicPartition, OffsetAndMetadata> preCommit(
      Map<TopicPartition, OffsetAndMetadata> currentOffsets
  ) {

    Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>();
    // Lists the bucket again; partitions without staged files are left out of the result, so no
    // offset is committed for them this round. Files ending at 49 and 99 commit 99.
    Map<TopicPartition, List<S3File>> s3Files = getS3Files();
    for (TopicPartition topicPartition : s3Files.keySet()) {

      List<S3File> s3FileList = s3Files.getOrDefault(topicPartition, new ArrayList<>());
      if (!s3FileList.isEmpty()) {
        S3File highestOffsetS3File = s3FileList.get(s3FileList.size() - 1);
        offsetsToCommit.put(
            topicPartition, new OffsetAndMetadata(highestOffsetS3File.endOffset)
        );
      }
    }
    return offsetsToCommit;
  }

  public void stop() {
    // The embedded S3 task is stopped before the JDBC connection is closed; the field is cleared
    // whether or not a connection existed.
    this.s3SinkTask.stop();
    try {
      if (this.connection != null) {
        this.connection.close();
      }
      this.connection = null;
    } catch (SQLException e) {
      throw new ConnectException(e);
    }
  }

  public String version() {
    return Version.forClass(getClass());
  }

  // Helper class to keep track of S3 file metadata
  public static class S3File implements Comparable<S3File> {

    private String name;
    private String topic;
    private int partition;
    private long endOffset;

    public S3File(String name, String topic, int partition, long endOffset) {
      this.name = name;
      this.topic = topic;
      this.partition = partition;
      this.endOffset = endOffset;
    }

    public String name() {
      return this.name;
    }

    public String topic() {
      return this.topic;
    }

    public int partition() {
      return this.partition;
    }

    public long endOffset() {
      return this.endOffset;
    }

    @Override
    public int compareTo(S3File o) {
      return Long.compare(this.endOffset, o.endOffset);
    }

    @Override
    public boolean equals(Object o) {
      S3File s3File = (S3File) o;
      if (this.name.equals(s3File.name)
          && this.topic.equals(s3File.topic)
          && this.partition == s3File.partition
          && this.endOffset == s3File.endOffset) {
        return true;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return this.name.hashCode();
    }
  }
}
