/*
 * Shared state for the GitHub operations of one repository and entity. Beyond the parent's config,
 * topic, partition, queue, client and clock, it holds mutable collections that operations and
 * parsers read and write across pages. The accessors return these collections directly, not
 * copies, so callers change them in place. Static-entity operations use pageETags to resend a
 * page's saved etag when they revisit it.
 */
package io.confluent.connect.github.operations;

import io.confluent.connect.github.GithubSourceConnectorConfig;
import io.confluent.connect.operations.http.operation.HttpOperationContext;
import io.confluent.connect.utils.collect.Destination;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.nio.client.HttpAsyncClient;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * The operation context implementation for the GitHub source connector.
 */
public class GithubOperationContext extends HttpOperationContext<GithubSourceConnectorConfig> {

  /**
   * Page number to the etag saved for that page; the static-entity restart reads page 1.
   */
  private final Map<Integer, String> pageETags;
  private final String repository;
  private final Map<Integer, SourceRecord> pullRequests;
  private final Map<String, Long> pullRequestUpdatedDates;
  /**
   * Stored as the caller's map, so changes the caller makes later are visible here.
   */
  private final Map<String, Map<String, ?>> entityPartitions;
  private final Set<Integer> uniqueIdentifiers;
  /**
   * Starts false until a caller sets it.
   */
  private boolean parseCommitsFromLastPage = false;

  public GithubOperationContext(
      GithubSourceConnectorConfig config,
      String repository,
      String entityName,
      String topicName,
      Map<String, ?> entityPartition,
      Map<String, Map<String, ?>> entityPartitions,
      Destination<SourceRecord> recordQueue,
      HttpAsyncClient client,
      Time clock
  ) {
    super(config, entityName, topicName, entityPartition, recordQueue, client, clock);
    this.repository = repository;
    this.pageETags = new HashMap<>();
    this.pullRequests = new HashMap<>();
    this.pullRequestUpdatedDates = new HashMap<>();
    this.entityPartitions = entityPartitions;
    this.uniqueIdentifiers = new HashSet<>();
  }

  /**
   * The configured bearer token already is the whole header value, {@code token <token>}.
   */
  @Override
  protected String getAuthorizationHeader(boolean forceRefresh) {
    return config().bearerAuthToken().value();
  }

  public String repository() {
    return repository;
  }

  public Map<Integer, String> pageETags() {
    return pageETags;
  }

  public Map<Integer, SourceRecord> pullRequests() {
    return pullRequests;
  }

  public Map<String, Long> pullRequestUpdatedDates() {
    return pullRequestUpdatedDates;
  }

  public Map<String, ?> getPartitionByEntityName(String entityName) {
    return entityPartitions.get(entityName);
  }

  public Set<Integer> uniqueIdentifiers() {
    return this.uniqueIdentifiers;
  }

  public boolean parseCommitsFromLastPage() {
    return parseCommitsFromLastPage;
  }

  public void parseCommitsFromLastPage(boolean parseCommitsFromLastPage) {
    this.parseCommitsFromLastPage = parseCommitsFromLastPage;
  }
}
