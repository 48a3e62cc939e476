/*
 * JNDI initial-context factory for tests that returns a mocked Context whose lookup builds a
 * MockConnectionFactory. The mock settings and resource path given at construction, together with
 * the environment passed to getInitialContext, are handed to each factory it builds.
 */
package io.confluent.connect.jms.core.source;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.mockito.ArgumentMatchers;
import org.mockito.MockSettings;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class MockConnectionInitialContextFactory implements InitialContextFactory {

    private MockSettings mockSettings;
    private String resourcePath;

    public MockConnectionInitialContextFactory(){
        this(null,".mock.messages");
    }

    public MockConnectionInitialContextFactory(MockSettings mockSettings,String resourcePath) {
        this.mockSettings = mockSettings != null ? mockSettings : Mockito.withSettings();
        this.resourcePath = resourcePath;
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException{
        Context context = Mockito.mock(Context.class);
        // Any name yields a new MockConnectionFactory, so repeated lookups get separate queues,
        // message ids and session counters; the Hashtable environment serves as its settings map.
        Mockito.when(context.lookup(ArgumentMatchers.anyString())).thenAnswer(new Answer<Object>() {
            @Override
            @SuppressWarnings("unchecked")
            public Object answer(InvocationOnMock invocation) throws Throwable {
                return new MockConnectionFactory((Map<String, Object>) environment,mockSettings,resourcePath);
            }
        });
      return context;
    }
}
