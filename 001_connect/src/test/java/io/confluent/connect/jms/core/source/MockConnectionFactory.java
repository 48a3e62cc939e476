/*
 * Test double for a JMS ConnectionFactory that feeds prototype messages to source tasks. The
 * constructor loads the prototypes and picks one of three feeds. A fixed queue holds each
 * prototype once; a generating queue hands out fresh copies in batches sized either by a
 * configured list or by a seeded random draw. Connections, sessions and consumers are Mockito
 * mocks, and every consumer's receive polls the one queue owned by the factory, so consumers split
 * the messages rather than each seeing all of them. Opening a session starts the generator and
 * closing the last open session stops it.
 */
package io.confluent.connect.jms.core.source;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.kafka.connect.errors.ConnectException;
import org.mockito.MockSettings;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MockConnectionFactory implements ConnectionFactory {

    final static Logger log = LoggerFactory.getLogger(MockConnectionFactory.class);

    /**
     * Keys read from the environment map; a value may be any object whose toString parses as an
     * int, or for batch.sizes a comma-separated list of ints.
     */
    public static final String MIN_BATCH_SIZE = "batch.size.min";
    public static final String MAX_BATCH_SIZE = "max.pending.messages";
    public static final String MAX_PENDING = "max.pending.messages";
    public static final String BATCH_SIZE_SEED = "batch.size.seed";
    public static final String BATCH_SIZES = "batch.sizes";

    /**
     * Defaults apply when the environment is null or lacks the key; a zero seed with no
     * batch.sizes selects the fixed, non-generating queue.
     */
    public static final int DEFAULT_MIN_BATCH_SIZE = 0;
    public static final int DEFAULT_MAX_BATCH_SIZE = 0;
    public static final int DEFAULT_MAX_PENDING = 100;
    public static final int DEFAULT_BATCH_SEED = 0;

    private MockSettings mockSettings;
    

    /**
     * Shared by every connection, session and consumer this factory creates; receive on any
     * consumer takes from it.
     */
    final GeneratingMessageQueue generatingMessageQueue;
    private final Supplier<String> sessionIds;
    /**
     * Ids of sessions created and not yet closed; when it becomes empty the generator is stopped.
     */
    private final Set<String> openSessions = new ConcurrentSkipListSet<>();

    /**
     * With no environment there is neither a batch list nor a seed, so the fixed prototype queue
     * is used.
     */
    public MockConnectionFactory() {
        this(null, null, ".mock.messages");
    }

    public MockConnectionFactory(Map<String, Object> environment, MockSettings mockSettings) {
        this(environment, null, ".mock.messages");
    }

    /**
     * An IOException while loading is rethrown as ConnectException; a resource that yields no
     * messages raises IllegalStateException instead.
     */
    public MockConnectionFactory(Map<String, Object> environment, MockSettings mockSettings, String resourcePath) {
        this.mockSettings = mockSettings != null ? mockSettings : Mockito.withSettings();
        AtomicInteger sessionCounter = new AtomicInteger();
        sessionIds = () -> "Session" + (sessionCounter.incrementAndGet());
        try {
            List<Message> messages = loadMessages(resourcePath);
            // The queue capacity is twice max.pending.messages: the default 100 gives room for 200
            // queued copies.
            int maxPending = getOrDefault(environment, MAX_PENDING, DEFAULT_MAX_PENDING) * 2;
            IntSupplier batchSizes = getBatchSizes(environment);
            long batchSizeSeed = getOrDefault(environment, BATCH_SIZE_SEED, DEFAULT_BATCH_SEED);
            // An explicit batch.sizes list takes precedence over any seed.
            if ( batchSizes != null ) {
                // Read a configured sequence of batch sizes ...
                BatchSizer batchSizer = new BatchSizer(batchSizes);
                generatingMessageQueue = new GeneratingMessageQueue(maxPending,messages,batchSizer);
            } else if ( batchSizeSeed == 0 ) {
                // No batch sizing, so serve only the fixed set of prototype messages
                generatingMessageQueue = new GeneratingMessageQueue(messages);
            } else {
                // Each batch has a random size between min and max, drawn from a generator seeded with
                // the given non-zero seed. This results in a series of batches each with record count
                // chosen randomly but reproducible because of the provided seed value.
                int minBatchSize = getOrDefault(environment, MIN_BATCH_SIZE, DEFAULT_MIN_BATCH_SIZE);
                int maxBatchSize = getOrDefault(environment, MAX_PENDING, DEFAULT_MAX_BATCH_SIZE);
                BatchSizer batchSizer = randomBatchSize(minBatchSize, maxBatchSize, batchSizeSeed);
                generatingMessageQueue = new GeneratingMessageQueue(maxPending,messages,batchSizer);
            }
        } catch (IOException e) {
            throw new ConnectException(e);
        }
    }

    /**
     * Credentials are ignored; this behaves exactly like the no-argument call.
     */
    @Override
    public Connection createConnection(String userName, String password) throws JMSException {
        return createConnection();
    }

    @Override
    public Connection createConnection() throws JMSException {
        // Each call returns a new Connection mock, but all of them share this factory's queue,
        // open-session set and session-id counter.
        Connection connection = Mockito.mock(Connection.class,mockSettings);
        // Every createSession call builds a fresh Session mock that echoes its transacted flag and
        // acknowledge mode back from the matching getters.
        Mockito.when(connection.createSession(anyBoolean(), anyInt())).thenAnswer(new Answer<Session>() {
            @Override
            public Session answer(InvocationOnMock invocation) throws Throwable {
                boolean transacted = (boolean) invocation.getArgument(0);
                int acknowledgeMode = (int) invocation.getArgument(1);
                String sessionId = sessionIds.get();
                Session session = Mockito.mock(Session.class);
                // Registers the session before stubbing it; for a generating queue each call
                // launches another producer thread on the shared queue.
                start(sessionId);
                Mockito.when(session.getTransacted()).thenReturn(transacted);
                Mockito.when(session.getAcknowledgeMode()).thenReturn(acknowledgeMode);
                // Created messages are bare mocks with nothing stubbed, new on each call.
                Mockito.when(session.createTextMessage()).thenAnswer((inv) -> Mockito.mock(TextMessage.class));
                Mockito.when(session.createBytesMessage()).thenAnswer((inv) -> Mockito.mock(BytesMessage.class));
                
                Answer<MessageConsumer> messageConsumerAnswer = inv ->{
                    MessageConsumer consumer = Mockito.mock(MessageConsumer.class,mockSettings);
                    // The timeout argument is ignored: a fixed queue returns null at once when
                    // empty, while a batched queue waits up to ten seconds inside a batch.
                    Mockito.when(consumer.receive(anyLong())).thenAnswer((i) ->  {
                        return generatingMessageQueue.poll();
                    });
                    return consumer;
                };
                
                // All three createConsumer overloads, whatever the destination, selector or
                // noLocal flag, give a consumer on the same shared queue.
                Mockito.when(session.createConsumer(any(Destination.class))).thenAnswer(messageConsumerAnswer);
                Mockito.when(session.createConsumer(any(Destination.class), anyString())).thenAnswer(messageConsumerAnswer);
                Mockito.when(session.createConsumer(any(Destination.class), anyString(), anyBoolean())).thenAnswer(messageConsumerAnswer);

                
                // Destinations are inert mocks; the consumers never inspect them.
                Mockito.when(session.createQueue(anyString())).thenAnswer((inv) -> Mockito.mock(Queue.class));
                Mockito.when(session.createTopic(anyString())).thenAnswer((inv) -> Mockito.mock(Topic.class));
                // close returns void, so it is stubbed with doAnswer; closing the last open
                // session stops the generator.
                Mockito.doAnswer((closeInvocation) -> {
                    close(sessionId);
                    return null;
                }).when(session).close();
                return session;
            }
        });
        return connection;
    }

    // The JMS 2.0 simplified API is not used by the tasks, so it is not mocked.
    @Override
    public JMSContext createContext() {
        throw new JMSRuntimeException("JMSContext is not supported by " + getClass().getSimpleName());
    }

    /**
     * These overloads delegate to createContext(), so every one of them throws.
     */
    @Override
    public JMSContext createContext(String userName, String password) {
        return createContext();
    }

    @Override
    public JMSContext createContext(String userName, String password, int sessionMode) {
        return createContext();
    }

    @Override
    public JMSContext createContext(int sessionMode) {
        return createContext();
    }

    /**
     * Called once per created session with a unique id, so the set size equals the number of open
     * sessions.
     */
    protected void start(String sessionId) {
        openSessions.add(sessionId);
        generatingMessageQueue.start();
    }
    
    /**
     * Removing an unknown or already removed id changes nothing, but the empty check still runs,
     * so a repeated close calls stop again, which only clears the running flag.
     */
    protected void close(String sessionId) {
        openSessions.remove(sessionId);
        if ( openSessions.isEmpty() ) {
            generatingMessageQueue.stop();
        }
    }
    
    /**
     * The resource name is this package name followed by the suffix, so the default is
     * io.confluent.connect.jms.core.source.mock.messages.
     */
    private List<Message> loadMessages(String resourcePath) throws IOException {
        List<Message> messages = TestMessageUtils.loadMessages(this.getClass().getPackage().getName() + resourcePath, Message.class);
        if (messages.isEmpty()) {
            throw new IllegalStateException("Unable to load messages");
        }
        return messages;
    }

    /**
     * A present value is converted through toString, so Integer and String both work; a
     * non-numeric value throws NumberFormatException, and a null env returns the default without
     * any lookup.
     */
    protected static int getOrDefault(Map<?, Object> env, String name, int defaultValue) {
        if (env != null) {
            String result = env.getOrDefault(name, Integer.toString(defaultValue)).toString();
            return Integer.parseInt(result);
        }
        return defaultValue;
    }
    
    /**
     * Returns null when the env or the key is absent, which tells the constructor to fall back to
     * seed handling. Example: "3,5" yields 3 then 5, and a third call throws
     * NoSuchElementException; an entry like " 5" throws NumberFormatException when it is reached,
     * since parsing is lazy.
     */
    protected static IntSupplier getBatchSizes( Map<?,Object> env) {
        if ( env != null ) {
            Object value = env.get(BATCH_SIZES);
            log.trace("Reading {}={}",BATCH_SIZES,value);
            if (value != null) {
                PrimitiveIterator.OfInt iter = 
                    Stream.of(value.toString().split(","))
                    .mapToInt(Integer::parseInt)
                    .iterator();
                return () -> {
                    int nextBatchSize = iter.nextInt();
                    log.trace("Returning batch size: {}",nextBatchSize);
                    return nextBatchSize;
                };
            }
        }
        return null;
    }
    
    /**
     * Counts records down within a batch; the constructor already draws the first size, so the
     * supplier is consulted once up front and once after each completed batch.
     */
    protected static class BatchSizer {
        private final AtomicInteger remainingInBatch = new AtomicInteger(0);
        private int batchSize = 0;
        private final IntSupplier nextBatchSizeFunction;
        BatchSizer(IntSupplier nextBatchSizeFunction) {
            this.nextBatchSizeFunction = nextBatchSizeFunction;
            computeNextBatchSize();
        }
        public boolean hasNextRecord() {
            // Trace for size 3: calls return true, true, true, then the fourth drops the counter
            // to -1, returns false and loads the next size. Each batch thus yields size records
            // followed by one false, and a size of 0 gives false at once.
            if ( remainingInBatch.decrementAndGet() >= 0 ) {
                return true;
            }
            log.trace("Completed batch of {} records", batchSize);
            computeNextBatchSize();
            return false;
        }
        /**
         * Also called from hasNextRecord, so a supplier that is exhausted or throws fails from
         * there.
         */
        protected void computeNextBatchSize() {
            batchSize = nextBatchSizeFunction.getAsInt();
            remainingInBatch.set(batchSize);
            log.trace("Next batch size is {} records", batchSize);
        }
        @Override
        public String toString() {
            return "BatchSizer{" +
                    "batchSize=" + batchSize +
                    ",remainingInBatch=" + remainingInBatch +
                    ", nextBatchSizeFunction=" + nextBatchSizeFunction +
                    '}';
        }
    }
    
    /**
     * Sizes fall in [min, max - 1]: min 5 and max 15 give upperLimit 10 and nextInt values 0 to 9,
     * so sizes 5 to 14. Random.nextInt rejects a bound of 0, so max must exceed min; the assert is
     * checked only when assertions are enabled.
     */
    protected static BatchSizer randomBatchSize(int minBatchSize, int maxBatchSize, long seed) {
        Random rng = new Random(seed);
        int upperLimit = maxBatchSize-minBatchSize;
        assert upperLimit >= 0; 
        return new BatchSizer(()->{
            return rng.nextInt(upperLimit) + minBatchSize;
        }) {
          // The anonymous subclass only prefixes toString with Random for the trace logs.
          @Override
          public String toString() {
              return "Random" + super.toString();
          }  
        };
    }
    
    /**
     * Has two modes: fixed mode holds the prototypes once and never generates, while generating
     * mode has a bounded queue that run fills with fresh copies and poll hands out in batches.
     */
    protected static class GeneratingMessageQueue {
        private final BlockingQueue<Message> messageQueue;
        /**
         * Starts true so a thread started in generating mode loops; stop and the end of run clear
         * it, and nothing in this class sets it to true again.
         */
        private final AtomicBoolean running = new AtomicBoolean(true);
        private final List<Message> prototypes;
        /**
         * Shared by all generator threads of this queue, so copy ids stay unique across them.
         */
        private final AtomicInteger idCounter = new AtomicInteger(1);
        private final boolean fixed;
        private final BatchSizer batchSizer;
        private static final long GENERATOR_WAIT_MS = 10_000;

        /**
         * Capacity equals the prototype count, so addAll fits exactly; poll then returns the
         * prototypes themselves, once each, in list order, and null after that.
         */
        public GeneratingMessageQueue(List<Message> prototypes) {
            this.prototypes = prototypes;
            this.batchSizer = null;
            this.messageQueue = new ArrayBlockingQueue<>(prototypes.size());
            this.messageQueue.addAll(prototypes);
            this.fixed = true;
            this.running.set(false);
            log.trace("Generator capacity = {}", prototypes.size());
            log.trace("BatchSizer = {}", this.batchSizer);
            log.trace("MessageQueue size = {}", this.messageQueue.size());
        }

        /**
         * The queue starts empty; nothing is queued until start launches run.
         */
        public GeneratingMessageQueue(int maxQueueSize, List<Message> prototypes, BatchSizer batchSizer) {
            this.prototypes = prototypes;
            this.batchSizer = batchSizer;
            messageQueue = new ArrayBlockingQueue<Message>(maxQueueSize);
            fixed = false;
            log.trace("Generator capacity = {}", maxQueueSize);
            log.trace("BatchSizer = {}", this.batchSizer);
            log.trace("MessageQueue size = {}", this.messageQueue.size());
        }

        public Message poll() {
            // The batch check comes first. A batch boundary therefore returns null even when
            // messages are queued.
            if ( this.batchSizer != null && !this.batchSizer.hasNextRecord() ) {
                log.trace("Returning null message; non-null batch sizer has no next record");
                return null;
            }
            if ( this.batchSizer != null ) {
                // Inside a batch the generator thread may not have caught up yet: wait for it, so
                // that each batch has its configured size (bounded, in case the generator died).
                try {
                    return messageQueue.poll(GENERATOR_WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the consumer's thread can still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // Fixed queue: non-blocking, and null once the prototypes are used up.
            return messageQueue.poll();
        }

        /**
         * In generating mode every call launches a new thread running run; fixed mode ignores the
         * call.
         */
        public void start() {
            if (!fixed) {
                log.debug("Starting generator");
                new Thread(this::run).start();
            }
        }
        
        /**
         * Only clears the flag: a running thread notices it at the start of its next pass over the
         * prototypes, and one blocked in put stays there until a poll frees room.
         */
        public void stop() {
            log.debug("Stopping generator");
            this.running.set(false);
        }

        protected void run() {
            int counter = 0;
            try {
                while (running.get()) {
                    for (Message prototype : prototypes) {
                        // put blocks while the queue is full, so production is paced by the
                        // consumers.
                        messageQueue.put(duplicate(prototype));
                        // Logs progress only on every 1000th copy.
                        if ( ++counter % 1000 == 0) {
                            log.trace("Generated {}; {} in queue, room for {}",counter,messageQueue.size(),messageQueue.remainingCapacity());
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.interrupted();
            } catch (Throwable t) {
                // Any other failure ends this thread with a ConnectException raised on the
                // generator thread, not passed to the consumer.
                throw new ConnectException(t);
            } finally {
                // Clears the flag however the loop ends.
                running.set(false);
                log.debug("Stopped generator");
            }
        }

        /**
         * Each copy gets a new id "Message:N", counting from 1. Every other call (headers,
         * properties, body) is delegated to the prototype.
         */
        protected Message duplicate(Message prototype) throws JMSException {
            String msgId = "Message:"+idCounter.getAndIncrement();
            // The first interface matched in this order decides the proxy type, and the proxy
            // implements only that one interface.
            Class<? extends Message> type;
            if ( prototype instanceof BytesMessage ) {
                type = BytesMessage.class;
            }
            else if ( prototype instanceof MapMessage ) {
                type = MapMessage.class;
            }
            else if ( prototype instanceof ObjectMessage ) {
                type = ObjectMessage.class;
            }
            else if ( prototype instanceof StreamMessage ) {
                type = StreamMessage.class;
            }
            else if ( prototype instanceof TextMessage ) {
                type = TextMessage.class;
            }
            else {
                // A prototype implementing none of these five fails here, which ends the generator
                // thread.
                throw new UnsupportedOperationException(String.format("%s is not a supported message type.", prototype.getClass()));
            }
            // A plain proxy rather than a mock: generating runs make tens of thousands of copies.
            return (Message) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // Calls are dispatched by method name alone, so every overload with a listed
                    // name takes that branch.
                    switch (method.getName()) {
                        case "getJMSMessageID":
                        case "toString":
                            return msgId;
                        case "equals":
                            // Equality is identity, so two copies of one prototype are never
                            // equal.
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            try {
                                // Setters are forwarded too, so writing to a copy changes the
                                // shared prototype and every other copy of it.
                                return method.invoke(prototype, args);
                            } catch (InvocationTargetException e) {
                                // Unwrapping rethrows the prototype's own exception, such as a
                                // JMSException, instead of the reflection wrapper.
                                throw e.getCause();
                            }
                    }
                });
        }
    }
}
