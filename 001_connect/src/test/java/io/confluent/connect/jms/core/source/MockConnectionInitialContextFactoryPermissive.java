/*
 * Mock JNDI context factory whose connection factories load prototypes from the ".mock.permissive"
 * resource suffix.
 */
package io.confluent.connect.jms.core.source;

public class MockConnectionInitialContextFactoryPermissive extends MockConnectionInitialContextFactory{

    public MockConnectionInitialContextFactoryPermissive() {
        super(null,".mock.permissive");
    }

}
