/*
 * Runs an embedded HornetQ server for the shared JMS source tests: before() starts it on a free
 * local port and after() stops it. Queue creation, the client connection factory and message
 * counts all use the same host, port and jms.queue. names, so the helper methods work only between
 * before() and after().
 */
package io.confluent.connect.hornetq;

import io.confluent.connect.jms.core.source.JmsSourceTestBroker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;

import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.config.Configuration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.remoting.impl.netty.NettyConnectorFactory;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;

/**
 * A HornetQ server in the test JVM on 127.0.0.1 (a free port, nothing stored, no security).
 */
public class HornetQTestBroker extends JmsSourceTestBroker {

  private HornetQServer server;
  private int port;

  @Override
  protected void before() throws Exception {
    // Binding port 0 picks a free port; the socket is closed at once so the acceptor can bind that
    // port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = socket.getLocalPort();
    }
    Configuration config = new ConfigurationImpl();
    config.setPersistenceEnabled(false);
    config.setSecurityEnabled(false);
    config.getAcceptorConfigurations().add(
        new TransportConfiguration(NettyAcceptorFactory.class.getName(), transportParams()));
    server = HornetQServers.newHornetQServer(config, false);
    server.start();
  }

  @Override
  protected void after() {
    try {
      server.stop();
    } catch (Exception e) {
      // Wraps the checked exception because after() cannot throw one.
      throw new IllegalStateException(e);
    }
  }

  public String hostAndPort() {
    return "127.0.0.1:" + port;
  }

  /**
   * Creates the queue that a JMS client names {@code queue}.
   */
  public void createQueue(String queue) throws Exception {
    // A JMS client names a queue X while the server holds it at jms.queue.X, so both the address
    // and the queue take that name.
    SimpleString address = new SimpleString("jms.queue." + queue);
    // No filter, not durable, not temporary.
    server.createQueue(address, address, null, false, false);
  }

  @Override
  protected ConnectionFactory connectionFactory() {
    return HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF,
        new TransportConfiguration(NettyConnectorFactory.class.getName(), transportParams()));
  }

  @Override
  public long unacknowledged(String queue) throws Exception {
    // Messages still held by the queue count as unacknowledged.
    return server.locateQueue(new SimpleString("jms.queue." + queue)).getMessageCount();
  }

  private Map<String, Object> transportParams() {
    Map<String, Object> params = new HashMap<>();
    params.put("host", "127.0.0.1");
    params.put("port", port);
    return params;
  }
}
