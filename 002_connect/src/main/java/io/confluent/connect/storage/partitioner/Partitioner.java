package io.confluent.connect.storage.partitioner;

import java.util.Set;

/**
 * Contract for listing partitions and stepping through the objects inside one of them.
 */
public interface Partitioner {

  Set<String> getPartitions();

  String getNextObjectName(String path,String offsetObjectName);

  boolean shouldReconfigure();
}
