/*
 * Holds the broker connection settings in a Solace JMS connection factory and offers two ways to
 * reach the broker. In the JMS path, execute opens a connection and a session, runs a caller's
 * callback, then closes both. In the JCSMP path, provisionQueue builds session properties from the
 * same host, port and credentials and asks the broker to provision a queue. The fluent setters
 * write straight into the factory, so settings changed before either call are seen by both paths.
 * Subclasses supply their work as execute callbacks.
 */
package io.confluent.connect.jms.solace;

import com.solacesystems.jcsmp.EndpointProperties;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPProperties;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jms.SolConnectionFactory;
import com.solacesystems.jms.SolConnectionFactoryImpl;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SolaceClient {

    private static final Logger log = LoggerFactory.getLogger(SolaceClient.class);

    /**
     * The only store for host, port and credentials. The getters and setters below read from it
     * and write to it rather than keeping copies.
     */
    private SolConnectionFactory factory;

    protected SolaceClient() {
        // Created once per client and preset with local defaults, so a client can reach a local
        // broker without calling any setter.
        factory = new SolConnectionFactoryImpl();

        // Set defaults
        factory.setHost("localhost");
        factory.setPort(55555);
        factory.setUsername("admin");
        factory.setPassword("admin");
    }

    /**
     * Used only by provisionQueue, and not overridable through a setter. The JMS path in execute
     * never reads it.
     */
    public String vpnName() {
        return "default";
    }

    public String hostnameAndPort() {
        // Joins host and port with a colon. For example, host "broker1" and port 55555 give
        // "broker1:55555", which provisionQueue passes as the JCSMP HOST value.
        return hostname() +":" + port();
    }

    public String hostname() {
        return factory.getHost();
    }

    /**
     * Each setter returns this so calls can be chained, for example
     * hostname(h).port(p).username(u).
     */
    public SolaceClient hostname(String hostname) {
        factory.setHost(hostname);
        return this;
    }

    public int port() {
        return factory.getPort();
    }

    public SolaceClient port(int port) {
        factory.setPort(port);
        return this;
    }

    public String username() {
        return factory.getUsername();
    }

    public SolaceClient username(String username) {
        factory.setUsername(username);
        return this;
    }

    public String password() {
        return factory.getPassword();
    }

    public SolaceClient password(String password) {
        factory.setPassword(password);
        return this;
    }

    protected Connection createConnection() throws JMSException {
        return factory.createConnection();
    }

    public void provisionQueue(String name) throws JMSException, JCSMPException {
        // Make connection
        JCSMPProperties properties = new JCSMPProperties();
        properties.setProperty(JCSMPProperties.HOST, hostnameAndPort());     // host:port
        properties.setProperty(JCSMPProperties.USERNAME, username());    // client-username
        properties.setProperty(JCSMPProperties.VPN_NAME, vpnName());     // message-vpn
        // An empty password leaves the JCSMP PASSWORD property unset instead of sending an empty
        // string.
        if( !password().isEmpty() ) {
            properties.setProperty(JCSMPProperties.PASSWORD, password());     // client-password
        }
        // The session is created unconnected. Because connect() sits inside the try, the finally
        // closes the session even when connecting fails.
        JCSMPSession session = JCSMPFactory.onlyInstance().createSession(properties);
        try {
            session.connect();

            // Create a queue
            final String queueName = name;
            log.info("Attempting to provision the queue '{}' on the Solace broker", queueName);

            EndpointProperties endpointProps = new EndpointProperties();
            endpointProps.setPermission(2);
            endpointProps.setAccessType(0);

            /**
             * Create the queue object locally in your client application.
             * NOTE: If a queue with the same name already exists on the broker, you will still simply create a
             * Queue object locally within your application. This object represents a local definition of the queue
             * and does not create a new or affect any existing queue on the Solace broker.
             * */
            final Queue queue;
            queue = JCSMPFactory.onlyInstance().createQueue(queueName);

            /**
             * Provision the queue on the broker.
             */
            session.provision(queue, endpointProps, 1L);
            // Reached only if provision returned without throwing. The message covers both a newly
            // created queue and one that already existed.
            log.info("Provisioned or found existing queue '{}' on the Solace broker", queueName);
        } finally {
            // Closes the JCSMP session on every exit path, including a failed connect or a failed
            // provision.
            session.closeSession();
        }
    }

    /**
     * Callback run by execute with an open session. execute closes that session once the callback
     * returns or throws.
     */
    interface SessionFunction {
        void executeWith(Session session) throws JMSException;
    }

    /**
     * Opens a new connection per call and creates a non-transacted, client-acknowledge session. It
     * then runs the callback and closes the session before the connection, in finally blocks, so
     * both are released on exceptions. Because acknowledgement is client mode, a callback that
     * receives messages must acknowledge them itself.
     */
    protected void execute(SessionFunction function) throws JMSException {
        Connection connection = createConnection();
        try {
            // Under JMS, a connection does not deliver messages to consumers until it is started,
            // so receive() would return nothing without this.
            connection.start();
            Session session = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
            try {
                function.executeWith(session);
            } finally {
                session.close();
            }
        } finally {
            connection.close();
        }
    }
}
