/*
 * Returns a new ZDIncrementalOperation built from the handler on every call, so this loader never
 * returns null and keeps no state of its own.
 */
package io.confluent.connect.zendesk.internal.dataloaders;

import io.confluent.connect.zendesk.internal.ZDEntityHandler;
import io.confluent.connect.zendesk.internal.operations.ZDIncrementalOperation;
import io.confluent.connect.zendesk.internal.operations.ZDOperation;

public class IncrementalLoader implements DataLoader {

  @Override
  public ZDOperation createNextOperation(ZDEntityHandler handler) {
    return new ZDIncrementalOperation(handler);
  }

}
