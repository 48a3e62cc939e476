/*
 * Runs a Kafka Connect source task that turns GitHub repository data into source records through
 * an operation executor. start builds the config, the executor and a started async HTTP client.
 * Then, for each repository and each configured entity, it registers a partition, reads that
 * partition's committed offset and submits a first operation; operations queue their own
 * follow-ups. Each operation context shares the task's partitions map, the executor's destination,
 * the client and the clock. poll only drains records the executor has collected, and stop shuts
 * down the executor before the client, so start must run before poll and stop.
 */
package io.confluent.connect.github;

import io.confluent.connect.github.operations.GetAssigneesOperation;
import io.confluent.connect.github.operations.GetCollaboratorsOperation;
import io.confluent.connect.github.operations.GetCommentsOperation;
import io.confluent.connect.github.operations.GetCommitsOperation;
import io.confluent.connect.github.operations.GetIssuesOperation;
import io.confluent.connect.github.operations.GetPullRequestsOperation;
import io.confluent.connect.github.operations.GetReleasesOperation;
import io.confluent.connect.github.operations.GetReviewCommentsOperation;
import io.confluent.connect.github.operations.GetStargazersOperation;
import io.confluent.connect.github.operations.GithubOperation;
import io.confluent.connect.github.operations.GithubOperationContext;
import io.confluent.connect.github.operations.GithubOperationOrder;
import io.confluent.connect.operations.OperationExecutor;
import io.confluent.connect.operations.SimpleOperationExecutorListener;
import io.confluent.connect.operations.http.client.HttpClientFactory;
import io.confluent.connect.operations.rest.RestServiceSourceTask;
import io.confluent.connect.utils.Version;
import io.confluent.connect.utils.collect.Destination;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GithubSourceTask extends
    RestServiceSourceTask<GithubSourceConnectorConfig, GithubOperationContext, GithubOperation> {

  private static final Logger log = LoggerFactory.getLogger(GithubSourceTask.class);
  private static final String ENTITY_PARTITION_KEY = "name";

  /**
   * System clock handed to every operation context built by this task.
   */
  private final Time clock = Time.SYSTEM;
  private GithubSourceConnectorConfig config;
  private OperationExecutor executor;
  private List<String> repositories;
  private CloseableHttpAsyncClient client;
  /**
   * Partition maps keyed by partition name such as "a/b_issues", each value a one-entry map from
   * "name" to that same name; this one map object is passed into every operation context, so
   * entries added here are visible through them.
   */
  private Map<String, Map<String, ?>> partitions;

  @Override
  protected GithubSourceConnectorConfig createTaskConfig(Map<String, String> settings) {
    return new GithubSourceConnectorConfig(settings);
  }

  @Override
  public void start(Map<String, String> settings) {
    config = createTaskConfig(settings);
    repositories = config.repositories();
    // Created before createOperations runs, because every context receives this reference.
    partitions = new HashMap<>();

    SimpleOperationExecutorListener<GithubOperation> executorListener =
        new SimpleOperationExecutorListener<>();
    // Batch size, in-flight limit and poll interval come from config; operations are ordered by
    // GithubOperationOrder given a 10-second duration.
    executor = new OperationExecutor.Builder()
        .withMaxBatchSize(config.maxBatchSize())
        .withMaxInFlightOperations(config.maxInflightOperations())
        .withMaxPollInterval(config.maxPollInterval())
        .withListener(executorListener)
        .withPriorityFunction(GithubOperationOrder.lowestDelayHighestPriorityEarliestFirst(
            Duration.ofMillis(10000)))
        .build();
    // The client is started here, before any operation that uses it is submitted.
    client = new HttpClientFactory(config).createClient();
    client.start();
    final List<String> entityNames = config.entityNames();
    // A copy is passed because createOperations removes the reviews entry; the config's own list
    // keeps it, and GetPullRequestsOperation checks that list later.
    createOperations(new ArrayList<>(entityNames));
  }

  private void createOperations(List<String> entities) {
    // Reviews get no operation of their own: remove returns true when "reviews" was configured,
    // and the flag only decides whether a reviews partition is registered next to pull requests.
    boolean fetchReviews = entities.remove(GithubEntity.REVIEWS.name().toLowerCase());
    OffsetStorageReader offsetReader = context.offsetStorageReader();
    // One operation per repository and entity, e.g. 2 repositories with 3 entities submit 6
    // operations.
    for (String repository : repositories) {
      for (String entityName : entities) {
        createAndStartOperation(offsetReader, repository, entityName, fetchReviews);
      }
    }
  }

  private void createAndStartOperation(OffsetStorageReader offsetReader, String repository,
      String entityName, boolean fetchReviews) {
    // Repository "a/b" and entity "issues" give partition "a/b_issues"; the partition is
    // registered before its offset is read.
    String partitionName = partitionName(repository, entityName);
    Map<String, ?> entityPartition = createPartitionFor(partitionName);
    // A null offset means nothing was committed for this partition yet; an empty map takes its
    // place, so the since-based operations fall back to the configured start time.
    Map<String, ?> entityOffset = offsetReader.offset(entityPartition);
    if (entityOffset == null) {
      entityOffset = new HashMap<>();
    }

    GithubOperationContext operationContext = createOperationContext(repository, entityName,
        entityPartition);
    GithubOperation initialOperation = createOperation(entityName, entityOffset, operationContext);
    // The reviews partition is registered only when both pull requests and reviews are configured;
    // reviews configured without pull requests get no partition here.
    if (entityName.equalsIgnoreCase(GithubEntity.PULL_REQUESTS.name().toLowerCase())
        && fetchReviews) {
      createPartitionFor(partitionName(repository, GithubEntity.REVIEWS.name().toLowerCase()));
    }
    // Only the first operation is submitted here; later requests come from each operation's
    // createNextOperations.
    executor.submitOperation(initialOperation);
  }

  @Override
  protected GithubOperation createOperation(
      String entityName,
      Map<String,
      ?> entityOffset,
      GithubOperationContext context
  ) {
    GithubOperation operation = null;
    // Entity names with no case here, such as reviews, leave the result null; start never passes
    // reviews because createOperations removed it.
    switch (GithubEntity.toEnum(entityName)) {
      case ASSIGNEES:
        operation = new GetAssigneesOperation(context, entityOffset);
        break;
      case COLLABORATORS:
        operation = new GetCollaboratorsOperation(context, entityOffset);
        break;
      case COMMITS:
        operation = new GetCommitsOperation(context, entityOffset);
        break;
      case ISSUES:
        operation = new GetIssuesOperation(context, entityOffset);
        break;
      case COMMENTS:
        operation = new GetCommentsOperation(context, entityOffset);
        break;
      case PULL_REQUESTS:
        operation = new GetPullRequestsOperation(context, entityOffset);
        break;
      case REVIEW_COMMENTS:
        operation = new GetReviewCommentsOperation(context, entityOffset);
        break;
      case RELEASES:
        operation = new GetReleasesOperation(context, entityOffset);
        break;
      case STARGAZERS:
        operation = new GetStargazersOperation(context, entityOffset);
        break;
      default:
        break;
    }
    return operation;
  }

  @Override
  protected GithubOperationContext createOperationContext(
      GithubSourceConnectorConfig config,
      String entityName,
      Map<String, ?> entityPartition,
      Destination<SourceRecord> destination,
      HttpAsyncClient client,
      Time clock
  ) {
    return null;
  }

  /**
   * Needs executor and client already set, since it takes the executor's destination and the live
   * client; the topic is chosen per entity by config.topicName.
   */
  private GithubOperationContext createOperationContext(
      String repository, String entityName, Map<String, ?> entityPartition
  ) {
    return new GithubOperationContext(
        config,
        repository,
        entityName,
        config.topicName(entityName),
        entityPartition,
        partitions,
        executor.destination(),
        client,
        clock);
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    List<SourceRecord> result = executor.pollForRecords();
    log.debug("Returning {} records", result.size());
    // An empty batch is returned as null, which Kafka Connect treats as no data for this poll.
    return result.isEmpty() ? null : result;
  }

  @Override
  public void stop() {
    log.info("Stopping task and cancelling any currently running operations");
    // The nested finally blocks close the client and clear both fields even if executor.stop
    // throws; a close failure is logged, not rethrown, and the null checks make a second stop do
    // nothing.
    try {
      if (executor != null) {
        executor.stop();
      }
    } finally {
      executor = null;
      if (client != null) {
        try {
          client.close();
        } catch (IOException e) {
          log.error(
              "Unable to close the HTTP async client when this task was stopped: {}",
              e.getMessage(),
              e
          );
        } finally {
          client = null;
        }
      }
    }
  }

  @Override
  public String version() {
    return Version.forClass(getClass());
  }

  /**
   * Receives a partition name despite the parameter name; registering the same name twice replaces
   * the entry with an equal immutable map.
   */
  private Map<String, ?> createPartitionFor(String entityName) {
    Map<String, String> partition = Collections.singletonMap(ENTITY_PARTITION_KEY, entityName);
    partitions.put(entityName, partition);
    return partition;
  }

  /**
   * Joins repository and entity with an underscore, e.g. "a/b" and "pull_requests" give
   * "a/b_pull_requests".
   */
  private String partitionName(String repository, String entity) {
    return String.format("%s_%s", repository, entity);
  }
}
