/*
 * Immutable value naming the topic-partition and offset span of one invocation's records. Equality
 * and hashing use all three fields, so two instances for the same span are interchangeable as map
 * keys or set members.
 */
package io.confluent.connect.aws.lambda;

import java.util.Objects;

import org.apache.kafka.common.TopicPartition;

/** The topic-partition and the first and last offsets of the records of one invocation. */
public class RecordCoordinates {
  private final TopicPartition topicPartition;
  private final long startOffset;
  private final long endOffset;

  public RecordCoordinates(TopicPartition topicPartition, long startOffset, long endOffset) {
    this.topicPartition = topicPartition;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  public long getStartOffset() {
    return startOffset;
  }

  public long getEndOffset() {
    return endOffset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RecordCoordinates)) {
      return false;
    }
    RecordCoordinates that = (RecordCoordinates) o;
    // Offsets are compared first as the cheap check; the topic-partition settles the rest.
    return startOffset == that.startOffset && endOffset == that.endOffset
        && Objects.equals(topicPartition, that.topicPartition);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal instances always hash alike.
    return Objects.hash(topicPartition, startOffset, endOffset);
  }

  @Override
  public String toString() {
    // The topic-partition followed by the span, such as orders-0[10..11] for offsets 10 to 11 of
    // partition 0.
    return topicPartition + "[" + startOffset + ".." + endOffset + "]";
  }
}
