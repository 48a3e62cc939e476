/*
 * Permissive variant of the mock JNDI factory, passing null and the ".mock.permissive" suffix to
 * its parent.
 */
package io.confluent.connect.jms;

import io.confluent.connect.jms.core.source.MockConnectionInitialContextFactory;

public class MockConnectionInitialContextFactoryPermissive extends MockConnectionInitialContextFactory {
  public MockConnectionInitialContextFactoryPermissive() {
    super(null, ".mock.permissive");
  }
}
