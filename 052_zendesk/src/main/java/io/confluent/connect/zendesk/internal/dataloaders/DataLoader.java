package io.confluent.connect.zendesk.internal.dataloaders;

import io.confluent.connect.zendesk.internal.ZDEntityHandler;
import io.confluent.connect.zendesk.internal.operations.ZDOperation;

/**
 * Creates operations to talk to zendesk
 */
public interface DataLoader {

  /**
   * Generates next operation in the chain.
   * @return null if there's nothing to extract. Otherwise an operation
   */
   ZDOperation createNextOperation(ZDEntityHandler handler);
}
