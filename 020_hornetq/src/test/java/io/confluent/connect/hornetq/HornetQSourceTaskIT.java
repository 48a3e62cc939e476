/*
 * Integration check that needs a reachable HornetQ broker and is skipped by JUnit because of
 * @Ignore. Setup puts ten text messages on the queue named testing through a plain JMS producer,
 * then starts a HornetQSourceTask with the same settings. poll calls the task once without any
 * assertion, and tearDown stops it.
 */
package io.confluent.connect.hornetq;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Ignore
public class HornetQSourceTaskIT {
  private static final Logger log = LoggerFactory.getLogger(HornetQSourceTaskIT.class);
  HornetQSourceTask task;

  @Before
  public void setup() throws JMSException {
    // hornetq.host is left out, which the config accepts as the config tests show.
    Map<String, String> settings = ImmutableMap.of(
        "hornetq.username", "guest",
        "hornetq.password", "guest",
        "confluent.topic.bootstrap.servers", "localhost:123"
      );

    HornetQSourceConnectorConfig config = new HornetQSourceConnectorConfig(settings);
    ConnectionFactory connectionFactory = HornetQSourceTask.connectionFactory(config);
    Connection connection = connectionFactory.createConnection(config.username(), config.password());
    // The session is transacted, so JMS ignores the acknowledge mode and sent messages count only
    // once committed.
    Session session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
    Destination destination = session.createQueue("testing");
    MessageProducer producer =
        session.createProducer(destination);

    for (int i = 0; i < 10; i++) {
      TextMessage message = session.createTextMessage("This is a test");
      message.setJMSDestination(destination);
      producer.send(message);
      // Committing after each send makes every message available on its own. Without a commit,
      // closing the transacted session would roll the sends back.
      session.commit();
    }
    producer.close();
    session.close();
    connection.close();

    // The task starts only after the producer's connection is closed, using the same settings map.
    task = new HornetQSourceTask();
    task.start(settings);
  }

  @Test
  public void poll() throws InterruptedException {
    task.poll();
  }

  @After
  public void tearDown() {
    task.stop();
  }
}
