/*
 * Identifies a session as a non-null ConnectionId paired with an int session number; the hash and
 * the printed description are computed once in the constructor.
 */
package io.confluent.connect.jms.core.source;

import java.util.Objects;

public class SessionId {

  protected final ConnectionId connectionId;
  protected final int id;
  protected final int hash;
  protected final String description;

  public SessionId(ConnectionId connectionId, int sessionId) {
    this.connectionId = Objects.requireNonNull(connectionId);
    this.id = sessionId;
    // Built from the same two fields that equals compares, so equal ids always hash alike.
    this.hash = Objects.hash(connectionId, sessionId);
    this.description = String.format("connection %s session %d", connectionId.id, sessionId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class match: an instance of a subclass never equals a plain SessionId.
    if (o == null || getClass() != o.getClass()) return false;
    SessionId that = (SessionId) o;
    return Objects.equals(connectionId, that.connectionId) &&
           id == that.id;
  }

  @Override
  public int hashCode() {
    return hash;
  }

  @Override
  public String toString() {
    return description;
  }

  public ConnectionId getConnectionId() { return connectionId; }
}
