/*
 * Converts JMS messages to and from JSON for tests. The Serializer copies a message's header
 * fields, body and properties into a Storage object that Jackson writes out. The Deserializer
 * reads a Storage back and builds a Mockito mock of the matching message interface that answers
 * from it. Module registers both for the Message type. Property and map entries travel as
 * JMSProperty pairs of raw value and type tag, so that value() can turn a JSON number back into
 * the Java numeric type the getter returned.
 */
package io.confluent.connect.jms.core.source;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class JsonMessage {

    private static final Logger log = LoggerFactory.getLogger(JsonMessage.class);

    public static class Module extends SimpleModule {

        /**
         * Both are keyed to the Message interface, so a Message value handled by a mapper with
         * this module goes through this class's Serializer and Deserializer.
         */
        public Module() {
            addSerializer(Message.class, new Serializer());
            addDeserializer(Message.class, new Deserializer());
        }
    }

    /**
     * Carries one property or map entry as its raw value plus a Type tag. The tag is needed
     * because JSON numbers lose their Java width: a Short 5 and a Long 5 are written the same way.
     */
    public static class JMSProperty {

        public enum Type {
            BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING
        }

        @JsonProperty
        private Object value;
        public Type type;

        /**
         * Converts the stored value back to the Java type named by type, and a null value gives
         * null whatever the tag. For example, a value read as Integer 300 with type SHORT returns
         * Short 300, and with type BYTE returns Byte 44, because byteValue keeps only the low
         * eight bits.
         */
        public Object value() {
            if (value == null) {
                return null;
            }

            Object jms = null;
            if (Type.STRING == type) {
                // Uses toString rather than a cast, so the STRING tag works whatever object
                // Jackson produced.
                jms = value.toString();
            } else if (Type.BOOLEAN == type) {
                jms = value;
            } else if (Type.FLOAT == type || Type.DOUBLE == type) {
                // Needs the value to be a BigDecimal; any other class throws ClassCastException
                // here.
                BigDecimal bigDecimal = (BigDecimal) value;
                if (Type.FLOAT == type) {
                    jms = bigDecimal.floatValue();
                } else {
                    jms = bigDecimal.doubleValue();
                }
            } else {
                // Integer tags go through Number, so any numeric class Jackson produced is
                // accepted, and narrowing follows the Number conversion methods.
                Number number = (Number) value;
                switch (type) {
                    case BYTE:
                        jms = number.byteValue();
                        break;
                    case SHORT:
                        jms = number.shortValue();
                        break;
                    case INT:
                        jms = number.intValue();
                        break;
                    case LONG:
                        jms = number.longValue();
                        break;
                    // Every non-null tag is handled by an earlier branch or case; a null tag makes
                    // the switch throw NullPointerException instead of reaching this line.
                    default:
                        throw new UnsupportedOperationException();
                }
            }

            return jms;
        }
    }

    /**
     * Flat form of a message with public fields that Jackson writes and reads; the serializer
     * fills it and the deserializer's mock answers from it.
     */
    public static class Storage {

        /**
         * Selects which mock interface the deserializer builds.
         */
        public enum MessageType {
            BYTES, MAP, OBJECT, STREAM, TEXT
        }

        public MessageType messageType;

        public String messageID;
        public long timestamp;
        public byte[] correlationIDAsBytes;
        public String correlationID;
        public Destination replyTo;
        public Destination destination;
        public int deliveryMode;
        public boolean redelivered;
        public String type;
        public long expiration;
        public int priority;
        /**
         * LinkedHashMap keeps properties in the order the message listed them, so the rebuilt
         * message's getPropertyNames returns that same order.
         */
        public Map<String, JsonMessage.JMSProperty> properties = new LinkedHashMap<>();

        /**
         * Only MAP messages fill mapValue, only TEXT fills text and only BYTES fills bytes; the
         * others stay empty or null.
         */
        public Map<String, JMSProperty> mapValue = new LinkedHashMap<>();
        public String text;
        public byte[] bytes;
    }

    /**
     * Serializer supports
     * <p>
     * JMS properties
     * https://docs.oracle.com/cd/E19798-01/821-1841/bnces/index.html
     * <p>
     * JMS Message types
     * https://docs.oracle.com/javaee/7/api/javax/jms/Message.html
     * Message
     * BytesMessage
     * MapMessage
     * ObjectMessage
     * StreamMessage
     * TextMessage
     */
    public static class Serializer extends JsonSerializer<Message> {
        /**
         * Copies each header getter into Storage, then the body by concrete interface, then the
         * properties, and writes Storage as one JSON object. A JMSException from any getter
         * becomes an IOException to fit Jackson's signature.
         */
        @Override
        public void serialize(Message message, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
            try {

                Storage storage = new Storage();

                storage.messageID = message.getJMSMessageID();
                storage.timestamp = message.getJMSTimestamp();
                storage.correlationIDAsBytes = message.getJMSCorrelationIDAsBytes();
                storage.correlationID = message.getJMSCorrelationID();
                storage.replyTo = message.getJMSReplyTo();
                storage.destination = message.getJMSDestination();
                storage.deliveryMode = message.getJMSDeliveryMode();
                storage.redelivered = message.getJMSRedelivered();
                storage.type = message.getJMSType();
                storage.expiration = message.getJMSExpiration();
                storage.priority = message.getJMSPriority();

                // The checks run in order and the first match wins. A message implementing none of
                // the five leaves messageType null, so only headers and properties are stored.
                if (message instanceof BytesMessage) {
                    storage.messageType = Storage.MessageType.BYTES;
                    // The body length is cast to int to size the buffer, and readBytes fills that
                    // buffer.
                    byte[] buffer = new byte[(int) ((BytesMessage) message).getBodyLength()];
                    ((BytesMessage) message).readBytes(buffer);
                    storage.bytes = buffer;
                } else if (message instanceof MapMessage) {
                    storage.messageType = Storage.MessageType.MAP;
                    MapMessage mapMessage = (MapMessage) message;
                    // Each map entry passes through jmsProperty, so a null entry or one of any
                    // type outside the eight handled kinds makes serialization throw
                    // UnsupportedOperationException.
                    Enumeration<?> names = mapMessage.getMapNames();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        log.trace("serialize() - processing property '{}'", name);
                        Object object = ((MapMessage) message).getObject(name);
                        JMSProperty property = jmsProperty(object);
                        storage.mapValue.put(name, property);
                    }
                } else if (message instanceof ObjectMessage) {
                    // Object and stream bodies are not stored, only the type tag, so the rebuilt
                    // mocks of these kinds carry headers and properties only.
                    storage.messageType = Storage.MessageType.OBJECT;
                } else if (message instanceof StreamMessage) {
                    storage.messageType = Storage.MessageType.STREAM;
                } else if (message instanceof TextMessage) {
                    storage.messageType = Storage.MessageType.TEXT;
                    storage.text = ((TextMessage) message).getText();
                }

                // properties
                Enumeration<?> names = message.getPropertyNames();
                // The null check lets a message whose getPropertyNames returns null be written
                // with an empty properties map.
                while (null != names && names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    log.trace("serialize() - processing property '{}'", name);
                    Object object = message.getObjectProperty(name);
                    JMSProperty property = jmsProperty(object);
                    storage.properties.put(name, property);
                }
                // Hands Storage to Jackson's default bean serialization, so the public fields and
                // the annotated value field become JSON members.
                jsonGenerator.writeObject(storage);
            } catch (JMSException ex) {
                throw new IOException("Exception while processing message", ex);
            }
        }

        /**
         * Maps a boxed JMS value to its tag by runtime class; for example, Integer 7 gives type
         * INT with value 7. A null value or any class outside the eight listed throws
         * UnsupportedOperationException, which serialize does not catch.
         */
        private JMSProperty jmsProperty(Object object) {
            JMSProperty.Type type;
            if (object instanceof Boolean) {
                type = JMSProperty.Type.BOOLEAN;
            } else if (object instanceof Byte) {
                type = JMSProperty.Type.BYTE;
            } else if (object instanceof Short) {
                type = JMSProperty.Type.SHORT;
            } else if (object instanceof Integer) {
                type = JMSProperty.Type.INT;
            } else if (object instanceof Long) {
                type = JMSProperty.Type.LONG;
            } else if (object instanceof Float) {
                type = JMSProperty.Type.FLOAT;
            } else if (object instanceof Double) {
                type = JMSProperty.Type.DOUBLE;
            } else if (object instanceof String) {
                type = JMSProperty.Type.STRING;
            } else {
                throw new UnsupportedOperationException();
            }

            JMSProperty property = new JMSProperty();
            property.value = object;
            property.type = type;
            return property;
        }
    }

    public static class Deserializer extends JsonDeserializer<Message> {
        @Override
        public Message deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {

            // Storage is read with Jackson's bean deserializer, so each JMSProperty value arrives
            // as whatever Jackson makes of the JSON token, and value() narrows it later.
            Storage storage = (Storage) jsonParser.readValueAs(Storage.class);

            // the message is rebuilt as a Mockito mock answering from the stored values

            try {
                Message message;
                // A missing messageType leaves the field null, and switching on null throws
                // NullPointerException before any mock is made.
                switch (storage.messageType) {
                    case BYTES: {
                        BytesMessage mock = mock(BytesMessage.class);

                        // The stubbed length and readBytes replay the stored body together: a
                        // caller sizes a buffer from getBodyLength, and readBytes fills it from
                        // storage.bytes.
                        when(mock.getBodyLength()).thenReturn((long) storage.bytes.length);
                        when(mock.readBytes(any(byte[].class))).then(new Answer<Object>() {
                            @Override
                            public Object answer(InvocationOnMock invocation) throws Throwable {
                                byte[] buffer = invocation.getArgument(0);
                                // Copies as many bytes as the caller's buffer holds and returns
                                // that count. For example, 4 stored bytes read into a 4-byte
                                // buffer returns 4.
                                System.arraycopy(storage.bytes, 0, buffer, 0, buffer.length);
                                return buffer.length;
                            }
                        });

                        message = mock;
                        break;
                    }
                    case MAP:
                        MapMessage mock = mock(MapMessage.class);
                        // The enumeration is created once at stubbing time, and that same object
                        // is returned on every call, so a second walk after reaching the end sees
                        // no elements.
                        when(mock.getMapNames()).thenReturn(Collections.enumeration(storage.mapValue.keySet()));
                        when(mock.getObject(anyString())).then(new Answer<Object>() {
                            @Override
                            public Object answer(InvocationOnMock invocation) throws Throwable {
                                String key = invocation.getArgument(0);
                                JMSProperty property = storage.mapValue.get(key);
                                // An unknown key gives null; a known key is narrowed by
                                // JMSProperty.value to its original Java type.
                                return property == null ? null : property.value();
                            }
                        });
                        message = mock;
                        break;
                    case OBJECT:
                        // The object and stream mocks get no body stubs, so their body getters
                        // return Mockito's defaults.
                        ObjectMessage mock1 = mock(ObjectMessage.class);
                        message = mock1;
                        break;
                    case STREAM:
                        StreamMessage mock2 = mock(StreamMessage.class);
                        message = mock2;
                        break;
                    case TEXT:
                        TextMessage mock3 = mock(TextMessage.class);
                        when(mock3.getText()).thenReturn(storage.text);
                        message = mock3;
                        break;
                    default:
                        throw new UnsupportedOperationException(String.format("%s is not a supported message type.", storage.messageType));
                }

                // The header stubs come after the switch so all five message kinds share them;
                // stubbing through the Message-typed reference still reaches the mock.
                when(message.getJMSMessageID()).thenReturn(storage.messageID);
                when(message.getJMSTimestamp()).thenReturn(storage.timestamp);
                when(message.getJMSCorrelationIDAsBytes()).thenReturn(storage.correlationIDAsBytes);
                when(message.getJMSCorrelationID()).thenReturn(storage.correlationID);
                when(message.getJMSReplyTo()).thenReturn(storage.replyTo);
                when(message.getJMSDestination()).thenReturn(storage.destination);
                when(message.getJMSDeliveryMode()).thenReturn(storage.deliveryMode);
                when(message.getJMSRedelivered()).thenReturn(storage.redelivered);
                when(message.getJMSType()).thenReturn(storage.type);
                when(message.getJMSExpiration()).thenReturn(storage.expiration);
                when(message.getJMSPriority()).thenReturn(storage.priority);

                when(message.getPropertyNames()).thenReturn(Collections.enumeration(storage.properties.keySet()));
                // Each property is looked up in storage.properties at call time, so
                // getObjectProperty returns null for names that were not stored.
                when(message.getObjectProperty(anyString())).then(new Answer<Object>() {
                    @Override
                    public Object answer(InvocationOnMock invocation) throws Throwable {
                        String key = invocation.getArgument(0);
                        log.trace("getObjectProperty('{}')", key);
                        JMSProperty property = storage.properties.get(key);
                        return property == null ? null : property.value();
                    }
                });

                return message;
            } catch (JMSException ex) {
                // The stubbed getters declare JMSException, so this wrapper keeps the method
                // within Jackson's IOException contract.
                throw new IOException(ex);
            }
        }
    }
}
