/*
 * Abstract integration tests that run a real source task against the JMS destination that subclass
 * settings describe. setup starts the task, then opens a separate transacted session through the
 * task's own connection factory for sending and inspecting messages. Each test drains the
 * destination, sends a message, polls it back through the task, and checks the queue is empty.
 * Sent messages go into a FIFO that checkPolledRecord pops once per record, so records must come
 * back in send order. Polling runs on one background thread, so a stalled poll fails on timeout
 * instead of hanging the run.
 */
package io.confluent.connect.jms.core.source;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseJmsSourceTaskIT<T extends BaseJmsSourceTask<C>,C extends BaseJmsSourceConnectorConfig> {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  protected Map<String,String> settings;
  protected T task;
  protected C config;

  /**
   * Filled by sendMessage only after a commit succeeds, and drained in order by checkPolledRecord.
   */
  protected Queue<Message> sentMessages;
  /**
   * Collects messages whose send or commit threw.
   */
  protected Queue<Message> failedMessages;
  /**
   * Every record returned by the task's poll, in arrival order.
   */
  protected Queue<SourceRecord> polledRecords;

  /**
   * Built from the same config as the task, so its key and value schemas are the ones records are
   * compared against.
   */
  protected RecordConverter converter;

  private Executor pollExecutor;
  protected Connection connection;
  protected Session session;

  @Before
  public void setup() throws JMSException {
    settings = taskConfiguration();
    config = createTaskConfig(settings);
    sentMessages = new LinkedList<>();
    failedMessages = new LinkedList<>();
    polledRecords = new LinkedList<>();
    pollExecutor = Executors.newSingleThreadExecutor();
    converter = new RecordConverter(config);
    // The task is started before its connection factory is used, so the test client reaches the
    // same provider the task reads from.
    startTask();
    // Set up the Connection and Session ...
    ConnectionFactory factory = task.connectionFactory();
    connection = factory.createConnection(config.username(),config.password());
    // Now get the session ...
    session = connection.createSession(true,Session.CLIENT_ACKNOWLEDGE);
  }

  @Test
  public void pollAndReadOneTextMessageWithoutCorrelationId() throws InterruptedException, JMSException {
    // Receives until one second passes with no message, clearing leftovers from earlier runs.
    clearMessagesInQueue(1,TimeUnit.SECONDS);
    TextMessage message = session.createTextMessage("This is a test");
    // The provider assigns its own ID on send, so assertKey checks only that some messageID is
    // present.
    message.setJMSMessageID("10001");
    sendMessage(message);
    // Waits up to 1000 ms for at least one record; the empty-queue check then shows the message
    // was consumed rather than left behind.
    pollMessages(1,1000L);
    assertNoMessagesInQueue();
  }

  @Test
  public void pollAndReadOneBytesMessageWithoutCorrelationId() throws InterruptedException, JMSException {
    clearMessagesInQueue(1,TimeUnit.SECONDS);
    byte[] content = "This is a bytes message".getBytes(StandardCharsets.UTF_8);
    BytesMessage message = session.createBytesMessage();
    message.setJMSMessageID("10001");
    message.writeBytes(content);
    message.setJMSType("unspecified");
    sendMessage(message);
    pollMessages(1,1000L);
    assertNoMessagesInQueue();
  }

  

  @After
  public void tearDown() throws JMSException {
    // The nested finally blocks null both fields and still attempt the connection close when the
    // session close throws.
    task.stop();
    try {
      if (session != null) session.close();
    } finally {
      session = null;
      try {
        if (connection != null) connection.close();
      } finally {
        connection = null;
      }
    }
  }

  protected void startTask() {
    task = createTask();
    task.start(settings);
  }

  protected abstract Map<String,String> taskConfiguration();

  protected abstract C createTaskConfig(Map<String,String> settings);

  protected abstract T createTask();

  protected void assertNoMessagesInQueue() throws JMSException {
    Assert.assertFalse(hasMessagesInQueue());
  }

  /**
   * Browsing reads without consuming. A topic destination reports false here because only queues
   * can be browsed.
   */
  protected boolean hasMessagesInQueue() throws JMSException {
    Destination queue = destination();
    if ( queue instanceof javax.jms.Queue ) {
      QueueBrowser browser = session.createBrowser((javax.jms.Queue) queue);
      Enumeration<?> enumeration = browser.getEnumeration();
      return enumeration.hasMoreElements();
    }
    return false;
  }

  protected void clearMessagesInQueue(long timeout, TimeUnit unit) throws JMSException {
    Destination dest = destination();
    log.trace("Clearing all messages in {}",dest);
    MessageConsumer consumer = session.createConsumer(dest);
    int count = 0;
    while (true) {
      // Each receive waits the full timeout, so the loop ends after one quiet interval; the count
      // is only logged.
      Message message = consumer.receive(unit.toMillis(timeout));
      if ( message == null ) {
        log.trace("Cleared {} messages in {}",count,dest);
        consumer.close();
        return;
      }
      ++count;
      log.trace("Found message in {}",dest);
    }
  }

  /**
   * The type must be exactly "queue" or "topic". Any other value, including a missing one, fails
   * the test, and Assert.fail throws before the null return.
   */
  protected Destination destination() throws JMSException {
    String queueName = settings.get("jms.destination.name");
    String type = settings.get("jms.destination.type");
    if ( "queue".equals(type) ) {
      return session.createQueue(queueName);
    } else if ( "topic".equals(type) ) {
      return session.createTopic(queueName);
    }
    Assert.fail("Unexpected type of destination: " + type);
    return null;
  }

  /**
   * Sends to a queue named jms.destination.name whatever the configured type is, committing after
   * each message. A failing message is recorded in failedMessages and rethrown, so later messages
   * in the call are never sent.
   */
  protected void sendMessage(Message... messages) throws JMSException {
    if ( messages == null || messages.length == 0 ) return;
    String queueName = settings.get("jms.destination.name");
    Destination destination = session.createQueue(queueName);
    MessageProducer producer = session.createProducer(destination);
    try {
      for (Message message:messages) {
        try {
          producer.send(message);
          session.commit();
        } catch ( JMSException e ) {
          failedMessages.add(message);
          throw e;
        } catch ( RuntimeException e ) {
          failedMessages.add(message);
          throw e;
        }
        sentMessages.add(message);
      }
    } finally {
      if ( producer != null ) producer.close();
    }
  }

  /**
   * Pairs the record with the oldest unmatched sent message; a record with nothing left to match
   * fails the test.
   */
  protected void checkPolledRecord(SourceRecord record) throws JMSException {
    Message expectedMessage = sentMessages.poll();
    if (expectedMessage == null) {
      Assert.fail("Read unexpected record from task: " + record);
      return;
    }
    assertKey(expectedMessage, record);
    assertValue(expectedMessage, record);
  }

  /**
   * Loops on the background thread until at least expectedCount records are read. Whole batches
   * count, so expectedCount 1 with a batch of 3 returns 3 and checks 3 records against
   * sentMessages. Each record is committed, then the task, before any record is checked. A
   * negative count returns 0 without polling, while 0 still polls once because of the do-while.
   */
  protected int pollMessages(int expectedCount, long timeoutInMillis)
      throws InterruptedException {
    if (expectedCount < 0) {
      return 0;
    }

    Callable<Integer> runnable = new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        int read = 0;

        do {
          List<SourceRecord> records = task.poll();
          Assert.assertNotNull(records);
          log.debug("Poll returned {} records in batch",records.size());
          for (SourceRecord record : records) {
            polledRecords.add(record);
            ++read;
            task.commitRecord(record);
            log.debug("Committed record {} in batch of {}", read,records.size());
          }
          task.commit();
          log.debug("Committed task, and proceeding to check {} records", records.size());
          for (SourceRecord record : records) {
            checkPolledRecord(record);
          }
        } while ( read < expectedCount );
        return read;
      }
    };
    FutureTask<Integer> future = new FutureTask<Integer>(runnable);
    pollExecutor.execute(future);
    try {
      return future.get(timeoutInMillis, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      throw new RuntimeException(e.getCause());
    } catch (TimeoutException e) {
      // Cancelling interrupts the poll thread. Assert.fail then throws, so the lines after the try
      // are never reached at runtime.
      future.cancel(true);
      Assert.fail("Timed out waiting for polled records: " + e.getMessage());
    }
    assert false : "Should not get here";
    return -1;
  }

  /**
   * Checks that the record's schema and the key struct's schema both equal the converter's key
   * schema and that messageID is set; the sent message itself isn't compared.
   */
  protected void assertKey(Message expectedMessage, SourceRecord record) throws JMSException {
    Assert.assertEquals(converter.keySchema, record.keySchema());
    Struct keyStruct = (Struct) record.key();
    Assert.assertEquals(converter.keySchema, keyStruct.schema());
    String actualMessageId = keyStruct.getString("messageID");
    Assert.assertNotNull(actualMessageId);
  }

  protected void assertValue(Message expectedMessage, SourceRecord record) throws JMSException {
    Assert.assertEquals(converter.valueSchema, record.valueSchema());
    Struct valueStruct = (Struct) record.value();
    Assert.assertEquals(converter.valueSchema, valueStruct.schema());
    // Converts the record back into a JMS message on the test session so headers and body can be
    // compared with what was sent.
    Message convertedRecord = converter.message(session,(Struct) record.key(), (Struct) record.value());
    Assert.assertEquals(expectedMessage.getJMSDestination(), convertedRecord.getJMSDestination());
    Assert.assertEquals(expectedMessage.getJMSDeliveryMode(), convertedRecord.getJMSDeliveryMode());
    Assert.assertEquals(expectedMessage.getJMSPriority(), convertedRecord.getJMSPriority());
    Assert.assertEquals(expectedMessage.getJMSExpiration(), convertedRecord.getJMSExpiration());
    if ( expectedMessage instanceof TextMessage ) {
      TextMessage expected = (TextMessage) expectedMessage;
      Assert.assertTrue(convertedRecord instanceof TextMessage);
      TextMessage actual = (TextMessage) convertedRecord;
      Assert.assertEquals(expected.getText(), actual.getText());
    } else if ( expectedMessage instanceof BytesMessage ) {
      BytesMessage expected = (BytesMessage) expectedMessage;
      // A sent BytesMessage is left in write-only mode; reset switches it to read mode at position
      // zero so readBytes can work.
      expected.reset();
      Assert.assertTrue(convertedRecord instanceof BytesMessage);
      BytesMessage actual = (BytesMessage) convertedRecord;
      actual.reset();
      Assert.assertEquals(expected.getBodyLength(), actual.getBodyLength());
      // The body length is a long; comparing it with the int cast fails for bodies over
      // Integer.MAX_VALUE before arrays of that size are allocated.
      Assert.assertEquals("Bytes too large", expected.getBodyLength(),(int) actual.getBodyLength()); // dont want int overflow
      byte[] expectedBytes = new byte[(int)expected.getBodyLength()];
      byte[] actualBytes = new byte[(int)actual.getBodyLength()];
      expected.readBytes(expectedBytes);
      actual.readBytes(actualBytes);
      ByteBuffer expectedBuffer = ByteBuffer.wrap(expectedBytes);
      ByteBuffer actualBuffer = ByteBuffer.wrap(actualBytes);
      // ByteBuffer equality compares the remaining bytes, which here is the whole body.
      Assert.assertEquals(expectedBuffer, actualBuffer);
    } else if ( expectedMessage instanceof ObjectMessage ) {
      Assert.assertTrue(convertedRecord instanceof ObjectMessage);
    } else if ( expectedMessage instanceof StreamMessage ) {
      Assert.assertTrue(convertedRecord instanceof StreamMessage);
    }
  }
}
