/*
 * Exercises the JMS source task's poll/commit cycle against a mock JNDI context factory that
 * produces mocked messages. Each test edits the settings map and then calls init(), which starts
 * the task. Some tests then replace the task's client helper or converter with Mockito mocks to
 * inject receive failures. The main cases check how many records poll() returns per batch and when
 * it returns null while max.pending.messages records are uncommitted. They also check which
 * committed record triggers Message.acknowledge(), and how the counters of produced and pending
 * messages and the waiting flag evolve. A private subclass makes every error retriable so the
 * retry and reconnect path can be driven.
 */
package io.confluent.connect.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.fasterxml.jackson.databind.SerializationFeature;

import io.confluent.connect.jms.core.source.JmsClientHelper;
import io.confluent.connect.jms.core.source.JmsSourceRecord;
import io.confluent.connect.jms.core.source.JsonDestination;
import io.confluent.connect.jms.core.source.JsonMessage;
import io.confluent.connect.jms.core.source.MockConnectionInitialContextFactory;
import io.confluent.connect.jms.core.source.MockConnectionInitialContextFactoryPermissive;
import io.confluent.connect.jms.core.source.RecordConverter;
import io.confluent.connect.utils.jackson.ObjectMapperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.Context;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsSourceTaskTest {

  private static final Logger log = LoggerFactory.getLogger(JmsSourceTaskTest.class);

  JmsSourceTask task;
  Map<String, String> settings;

  /**
   * Runs once for the class and configures the shared global ObjectMapper, so the indent setting
   * and the message and destination modules apply to every test.
   */
  @BeforeClass
  public static void setupJacksonModules() {
    ObjectMapperFactory.INSTANCE.configure(SerializationFeature.INDENT_OUTPUT, true);
    ObjectMapperFactory.INSTANCE.registerModules(
        new JsonMessage.Module(),
        new JsonDestination.Module()
    );
  }

  /**
   * Baseline settings: 5 pending messages and a batch size of 3, the same values the tests pass
   * explicitly to configureTask(5, 3).
   */
  @Before
  public void beforeEach() {
    task = new JmsSourceTask();
    settings = new HashMap<>();
    settings.put("kafka.topic", "foo");
    settings.put("jms.destination.name", "foo");
    settings.put(
        Context.INITIAL_CONTEXT_FACTORY,
        MockConnectionInitialContextFactory.class.getName()
    );
    settings.put("java.naming.provider.url", "tcp://localhost");
    settings.put(
        "confluent.topic.bootstrap.servers",
        "localhost:123"
    );
    settings.put("max.pending.messages", Integer.toString(5));
    settings.put("batch.size", Integer.toString(3));

  }

  @After
  public void afterEach() {
    task = null;
    settings = null;
  }

  /**
   * start() reads the settings map, so every settings change must come before this call; mocks
   * injected into the task must come after it, or start() would set up its own.
   */
  private void init(String testName) {
    settings.put("name", "Connector-" + testName);
    settings.put("task.jms.id", "1");
    task.start(settings);
  }

  /**
   * Overwrites the pending limit and batch size in the settings map; it has no effect once init()
   * has run.
   */
  protected void configureTask(int maxPending, int maxBatchSize) {
    settings.put(
        "max.pending.messages",
        Integer.toString(maxPending)
    );
    settings.put(
        "batch.size",
        Integer.toString(maxBatchSize)
    );
  }

  protected void configureTaskWithRandomBatchSizes() {
    settings.put(
        "batch.size.seed",
        "120230"
    );
  }

  /**
   * Joins the sizes into a comma-separated setting, e.g. (658, 0, 3528) becomes "658,0,3528".
   */
  protected void configureTaskWithConsumedBatchSizes(int... batchSizes) {
    String value = IntStream.of(batchSizes).mapToObj(Integer::toString).collect(Collectors.joining(","));
    settings.put("batch.sizes", value);
  }

  /**
   * A JMSException on receive is not retried;
   * poll throws immediately and the connection stays open.
   */
  @Test
  public void jmsExceptionOnPollThrows() throws Exception {
    init("jmsExceptionOnPollThrows");

    final JmsClientHelper mockClientHelper = mock(JmsClientHelper.class);
    // Replaces the helper created by start() so that every receive fails.
    task.clientHelper = mockClientHelper;
    when(mockClientHelper.receive(anyLong()))
        .thenThrow(JMSException.class);

    try {
      task.poll();
      fail();
    } catch (final ConnectException e) {
      // The failure surfaces as a ConnectException whose cause is itself a ConnectException, not
      // the raw JMSException.
      assertEquals(ConnectException.class, e.getCause().getClass());

      // ensure the underlying connection was not closed
      assertFalse(task.clientHelper.isClosed());
    }
  }

  @Test
  public void jmsExceptionRetryAndCloseConnection() throws Exception {
    // The subclass treats every error as retriable and asks for a reconnect, so poll() keeps
    // retrying instead of throwing.
    task = new JmsSourceTaskTest.ConnectionResettingJmsSourceTask();
    init("jmsExceptionRetryAndCloseConnection");

    final JmsClientHelper mockConnection = mock(JmsClientHelper.class);
    task.clientHelper = mockConnection;
    task.converter = Mockito.mock(RecordConverter.class);
    // The converter yields null for the mocked message, so no real conversion is attempted once a
    // receive succeeds.
    when(task.converter.record(ArgumentMatchers.any())).thenReturn(null);
    // throw a JMSException twice and then return a fake message the third time
    when(mockConnection.receive(anyLong()))
        .thenThrow(new JMSException("exception"))
        .thenThrow(new JMSException("exception!"))
        .thenReturn(mock(Message.class));

    // One poll absorbs both failures: two closes plus three receives show that each retry
    // reconnected before receiving again.
    task.poll();

    // closed before each of the two retries
    verify(mockConnection, times(2)).close();
    // three calls total, two to throw JMSException and one to return a properly mocked object
    verify(mockConnection, times(3)).receive(anyLong());
  }

  /**
   * Test that max.retry.time is respected.
   * In this case we set 0 so a retry should never occur
   */
  @Test(expected = ConnectException.class)
  public void jmsExceptionNoRetry() throws InterruptedException, JMSException {
    // this will close the connection before retry
    task = new JmsSourceTaskTest.ConnectionResettingJmsSourceTask();

    // force no retry
    settings.put("max.retry.time", "0");

    // Even though the subclass calls every error retriable, a zero max.retry.time leaves no time
    // for a retry, so the first failure propagates.
    init("jmsExceptionNoRetry");

    final JmsClientHelper mockConnection = mock(JmsClientHelper.class);
    task.clientHelper = mockConnection;
    task.converter = Mockito.mock(RecordConverter.class);
    // the converter yields no record
    when(task.converter.record(ArgumentMatchers.any())).thenReturn(null);

    // throw a JMSException every time
    when(mockConnection.receive(anyLong())).thenThrow(new JMSException("exception"));

    task.poll();
  }

  @Test(expected = ConnectException.class)
  public void throwCommitException() throws InterruptedException {
    init("throwCommitException");

    // An error stored in commitException is rethrown by the next poll() as a ConnectException,
    // before any receive.
    task.commitException.set(new JMSException("sample exception!"));
    task.poll();
  }

  @Test
  public void poll() throws InterruptedException, JMSException {
    configureTask(5, 3);
    init("poll");

    // With batch size 3 and limit 5, the first poll returns 3 and the second returns the remaining
    // 2.
    List<SourceRecord> records = task.poll();
    assertNotNull(records);
    assertEquals(3, records.size());

    JmsSourceRecord record1 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record1);
    // Committing a record whose group of five pending messages is not yet complete does not
    // acknowledge it.
    verify(record1.message, never()).acknowledge();

    JmsSourceRecord record2 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record2);
    verify(record2.message, never()).acknowledge();

    JmsSourceRecord record3 = (JmsSourceRecord) records.get(2);
    task.commitRecord(record3);
    verify(record3.message, never()).acknowledge();

    task.commit();

    records = task.poll();
    assertNotNull(records);
    assertEquals(2, records.size());

    JmsSourceRecord record4 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record4);
    verify(record4.message, never()).acknowledge();

    JmsSourceRecord record5 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record5);
    // Only the fifth committed record, which fills max.pending.messages, is acknowledged; the
    // first four never are.
    verify(record5.message, atLeastOnce()).acknowledge();

    task.commit();

    // After the acknowledgement the cycle repeats with the same sizes: 3, then 2, with
    // acknowledgement again only on the tenth record.
    records = task.poll();
    assertNotNull(records);
    assertEquals(3, records.size());

    JmsSourceRecord record6 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record6);
    verify(record6.message, never()).acknowledge();

    JmsSourceRecord record7 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record7);
    verify(record7.message, never()).acknowledge();

    JmsSourceRecord record8 = (JmsSourceRecord) records.get(2);
    task.commitRecord(record8);
    verify(record8.message, never()).acknowledge();

    task.commit();

    records = task.poll();
    assertNotNull(records);
    assertEquals(2, records.size());


    JmsSourceRecord record9 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record9);
    verify(record9.message, never()).acknowledge();

    JmsSourceRecord record10 = (JmsSourceRecord) records.get(1);
    task.commitRecord(record10);
    verify(record10.message, atLeastOnce()).acknowledge();

    task.commit();
    // Stops the task after the second full cycle of five records.
    task.stop();
  }

  @Test
  public void commitAfterClose() throws InterruptedException, JMSException {
    configureTask(5, 3);
    init("commitAfterClose");

    List<SourceRecord> records = task.poll();

    assertNotNull(records);
    assertFalse(records.isEmpty());

    // commit records
    for (SourceRecord record: records) {
      task.commitRecord(record);
    }

    // Commits and stops, then commits again: commit() must tolerate running after stop().
    task.commit();
    task.stop();

    // should not throw
    task.commit();
  }

  @Test
  public void testNoRecvTillCommit() throws InterruptedException {
    configureTask(5, 3);
    init("testNoRecvTillCommit");

    List<SourceRecord> allRecords = new ArrayList<>();
    List<SourceRecord> records = task.poll();
    assertNotNull(records);
    assertEquals(3, records.size());
    allRecords.addAll(records);

    records = task.poll();
    assertNotNull(records);
    // The second poll returns only 2, because 3 + 2 reaches the limit of 5 pending messages.
    assertEquals(2, records.size());
    allRecords.addAll(records);

    records = task.poll();
    // While five messages are uncommitted, poll() returns null rather than an empty list, however
    // often it is called.
    assertNull(records);

    records = task.poll();
    assertNull(records);

    // commit records
    for (SourceRecord record: allRecords) {
      task.commitRecord(record);
    }

    // Once every record is committed and commit() runs, receiving resumes with a full batch of 3.
    task.commit();

    records = task.poll();
    assertNotNull(records);
    assertEquals(3, records.size());

    task.stop();
  }

  @Test
  public void avoidPollAndCommitWithIntermittentReceives() throws InterruptedException {
    String workerName = "WorkerSourceTask{id=PROD_MECH_TXN_EDF-0}";
    // Limit 4096 is exactly four batches of 1024; the consumed sizes decide how many messages each
    // receive round supplies.
    configureTask(4096, 1024);
    configureTaskWithConsumedBatchSizes(658, 0, 0, 0, 0, 0, 0, 3528, 3960, 6144, 20480);
    init("avoidPollAndCommitWithIntermittentReceives");

    List<SourceRecord> records0 = task.poll();
    assertNotNull(records0);
    // 658 is below the batch size of 1024, so the whole first round comes back in one poll.
    assertEquals(658, records0.size());
    log.debug("{} About to send {} records to Kafka", workerName, records0.size());
    records0.forEach(task::commitRecord);

    // These should all be null
    for (int i = 0; i < 6; i++) {
      List<SourceRecord> zeroRecords = task.poll();
      assertNull(zeroRecords);
    }

    // These should all be full batches
    for (int i = 0; i != 3; ++i) {
      List<SourceRecord> fullBatchRecords = task.poll();
      assertNotNull(fullBatchRecords);
      assertEquals(1024, fullBatchRecords.size());
      log.debug("{} About to send {} records to Kafka", workerName, fullBatchRecords.size());
      fullBatchRecords.forEach(task::commitRecord);
    }

    List<SourceRecord> allRecords = new ArrayList<>();
    List<SourceRecord> records1 = task.poll();
    assertNotNull(records1);
    // 3528 = 3 × 1024 + 456, so the three full batches above plus this partial one use up that
    // round.
    assertEquals(456, records1.size());
    log.debug("{} About to send {} records to Kafka", workerName, records1.size());
    records1.forEach(task::commitRecord);

    // With everything committed, the produced counter is back to 0 and the task is not waiting.
    assertNoPending();
    List<SourceRecord> records2 = task.poll();
    assertNotNull(records2);
    assertEquals(1024, records2.size());
    log.debug("{} About to send {} records to Kafka", workerName, records2.size());
    records2.forEach(task::commitRecord);

    // The produced counter grows by 1024 per poll while pending stays 0, because each batch is
    // committed before the next check.
    assertPending(1024, 0, false);
    List<SourceRecord> records3  = task.poll();
    assertNotNull(records3);
    assertEquals(1024, records3.size());
    log.debug("{} About to send {} records to Kafka", workerName, records3.size());
    records3.forEach(task::commitRecord);

    assertPending(2048, 0, false);
    List<SourceRecord> records4 = task.poll();
    assertNotNull(records4);
    assertEquals(1024, records4.size());
    log.debug("{} About to send {} records to Kafka", workerName, records4.size());
    records4.forEach(task::commitRecord);

    assertPending(3072, 0, false);
    List<SourceRecord> records5 = task.poll();
    assertNotNull(records5);
    log.debug("{} About to send {} records to Kafka", workerName, records5.size());
    // 3960 = 3 × 1024 + 888, so the round ends with this partial batch, after which the counters
    // reset.
    assertEquals(888, records5.size());
    allRecords.addAll(records5);
    records5.forEach(task::commitRecord);

    assertNoPending();
    List<SourceRecord> records6 = task.poll();
    assertNotNull(records6);
    assertEquals(1024, records6.size());
    log.debug("{} About to send {} records to Kafka", workerName, records6.size());
    records6.forEach(task::commitRecord);

    assertPending(1024, 0, false);
    List<SourceRecord> records7 = task.poll();
    assertNotNull(records7);
    assertEquals(1024, records7.size());
    log.debug("{} About to send {} records to Kafka", workerName, records7.size());
    records7.forEach(task::commitRecord);

    assertPending(2048, 0, false);
    List<SourceRecord> records8 = task.poll();
    assertNotNull(records8);
    assertEquals(1024, records8.size());
    log.debug("{} About to send {} records to Kafka", workerName, records8.size());
    records8.forEach(task::commitRecord);

    assertPending(3072, 0, false);
    List<SourceRecord> records9 = task.poll();
    assertNotNull(records9);
    assertEquals(1024, records9.size());
    log.debug("{} About to send {} records to Kafka", workerName, records9.size());

    // This check runs before the commit: produced reached 4096, which equals max.pending.messages,
    // so the task is marked as waiting with 1024 still pending.
    assertPending(4096, 1024, true);
    records9.forEach(task::commitRecord);

    // Committing that last pending batch clears the pending set, resets produced to 0 and ends the
    // wait.
    assertNoPending();
    List<SourceRecord> records10 = task.poll();
    assertNotNull(records10);
    assertEquals(1024, records10.size());
    log.debug("{} About to send {} records to Kafka", workerName, records10.size());
    // Checked before the commit, so the batch just returned is still pending.
    assertPending(1024, 1024, false);
    records10.forEach(task::commitRecord);

    assertPending(1024, 0, false);
    List<SourceRecord> records11 = task.poll();
    assertNotNull(records11);
    assertEquals(1024, records11.size());
    log.debug("{} About to send {} records to Kafka", workerName, records11.size());
    assertPending(2048, 1024, false);
    records11.forEach(task::commitRecord);

    // this poll returns nothing and the task starts waiting for pending records to commit
    assertPending(2048, 0, false);
    // 6144 = 6 × 1024 batches have been returned, so this poll gets nothing, yields null and sets
    // the waiting flag with 2048 produced.
    List<SourceRecord> records = task.poll();
    assertNull(records);
    assertPending(2048, 0, true);
    List<SourceRecord> records12 = task.poll();
    assertNotNull(records12);
    assertEquals(1024, records12.size());
    log.debug("{} About to send {} records to Kafka", workerName, records12.size());
    // While waiting, a new batch is still returned and counted, raising produced to 3072 with 1024
    // pending.
    assertPending(3072, 1024, true);
    records12.forEach(task::commitRecord);

    assertNoPending();
    List<SourceRecord> records13 = task.poll();
    assertNotNull(records13);
    assertEquals(1024, records13.size());
    log.debug("{} About to send {} records to Kafka", workerName, records13.size());
    assertPending(1024, 1024, false);
    records13.forEach(task::commitRecord);

    assertPending(1024, 0, false);
    List<SourceRecord> records14 = task.poll();
    assertNotNull(records14);
    assertEquals(1024, records14.size());
    log.debug("{} About to send {} records to Kafka", workerName, records14.size());
    assertPending(2048, 1024, false);
    records14.forEach(task::commitRecord);

    assertPending(2048, 0, false);
    List<SourceRecord> records15 = task.poll();
    assertNotNull(records15);
    assertEquals(1024, records15.size());
    log.debug("{} About to send {} records to Kafka", workerName, records15.size());
    assertPending(3072, 1024, false);
    records15.forEach(task::commitRecord);

    assertPending(3072, 0, false);
    List<SourceRecord> records16 = task.poll();
    assertNotNull(records16);
    assertEquals(1024, records16.size());
    log.debug("{} About to send {} records to Kafka", workerName, records16.size());
    // Again 4 × 1024 reaches the 4096 limit, so the task is waiting before this batch is
    // committed.
    assertPending(4096, 1024, true);
    records16.forEach(task::commitRecord);

    // The final commit leaves no pending messages and a produced count of 0.
    assertNoPending();

    task.stop();
  }

  @Test
  public void pollWithPermissiveSchema() throws InterruptedException, JMSException {
    // The permissive mock factory supplies the messages for this test, combined with the
    // permissive schema setting.
    settings.put(
        Context.INITIAL_CONTEXT_FACTORY,
        MockConnectionInitialContextFactoryPermissive.class.getName()
    );
    settings.put("use.permissive.schema", "true");
    init("commitAfterCloseWithPermissiveSchema");
    List<SourceRecord> records = task.poll();

    assertNotNull(records);
    // The permissive factory supplies a single message here, so one poll returns one record.
    assertEquals(1, records.size());

    JmsSourceRecord record0 = (JmsSourceRecord) records.get(0);
    task.commitRecord(record0);
    // That single committed record is acknowledged right away.
    verify(record0.message, atLeastOnce()).acknowledge();

    task.commit();
    task.stop();
  }

  @Test
  public void commitAfterCloseWithPermissiveSchema() throws InterruptedException, JMSException {
    // Repeats the commit-after-stop case with the permissive factory and permissive schema, which
    // must likewise not throw.
    settings.put(
        Context.INITIAL_CONTEXT_FACTORY,
        MockConnectionInitialContextFactoryPermissive.class.getName()
    );
    settings.put("use.permissive.schema", "true");
    init("commitAfterCloseWithPermissiveSchema");
    List<SourceRecord> records = task.poll();

    assertNotNull(records);
    assertFalse(records.isEmpty());

    // commit records
    for (SourceRecord record: records) {
      task.commitRecord(record);
    }

    task.commit();
    task.stop();

    // should not throw
    task.commit();
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

  /**
   * The state the task must be in after a group of messages has been fully committed: no pending
   * messages, not waiting, produced counter at 0.
   */
  private void assertNoPending() {
    assertTrue(task.getPendingMessages().isEmpty());
    assertFalse(task.isWaitingForPendingToCommit());
    assertEquals(0, task.numProduced());
  }

  /**
   * Arguments are in the order produced, pending, waiting; assertPending(4096, 1024, true) means
   * 4096 produced, 1024 not yet committed, waiting for commits.
   */
  private void assertPending(int expectedProduced, int expectedPending, boolean expectedToBeWaiting) {
    assertEquals(expectedPending, task.getPendingMessages().size());
    assertEquals(expectedProduced, task.numProduced());
    assertEquals(expectedToBeWaiting, task.isWaitingForPendingToCommit());
  }

  /**
   * Forces every error to be retriable and to close the connection before each retry, so retry
   * behaviour no longer depends on the kind of exception.
   */
  private static class ConnectionResettingJmsSourceTask extends JmsSourceTask {

    @Override
    protected boolean closeConnectionBeforeRetry(Throwable t) {
      return true;
    }

    @Override
    protected boolean isRetriable(Throwable t) {
      return true;
    }
  }
}
