/*
 * Mutable holder for one fetched GitHub item: its entity type, creation time, JSON payload and id.
 * Each fluent setter assigns its field and returns this, so calls chain, and fields not set stay
 * null.
 */
package io.confluent.connect.github;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Date;

public class GithubSourceRecord {

  private GithubEntity type;
  private Date createdAt;
  private ObjectNode data;
  private String id;

  public GithubEntity getType() {
    return type;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public ObjectNode getData() {
    return data;
  }

  public String getId() {
    return id;
  }

  public GithubSourceRecord type(final GithubEntity type) {
    this.type = type;
    return this;
  }

  public GithubSourceRecord createdAt(final Date createdAt) {
    this.createdAt = createdAt;
    return this;
  }

  public GithubSourceRecord data(final ObjectNode data) {
    this.data = data;
    return this;
  }

  public GithubSourceRecord id(final String id) {
    this.id = id;
    return this;
  }
}
