/*
 * Maps between JMS messages and Connect structs in both directions. The constructor picks, once,
 * either the strict or the permissive variant of every schema according to the config, and all
 * structs it builds use those instances, so nested destination and property structs match the
 * fields of the value schema. record reads the headers, then every property, then the body by
 * message type; message rebuilds a message on a session by switching on the stored message type.
 * Property and map values travel as PropertyValue structs tagged with their Java type.
 */
package io.confluent.connect.jms.core.source;

import java.nio.charset.Charset;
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
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;

/**
 * Turns a JMS {@link Message} into a {@link JmsSourceRecord} whose key holds the message ID and
 * whose value holds the headers, the properties and the body of the message; {@link #message}
 * goes the other way. The schemas are strict (message ID required) unless
 * {@code use.permissive.schema} is set.
 */
public class RecordConverter {

  /**
   * Field names shared by the schemas, record and message; renaming one changes the field in every
   * produced record.
   */
  static final String MESSAGE_ID = "messageID";
  static final String MESSAGE_TYPE = "messageType";
  static final String TIMESTAMP = "timestamp";
  static final String DELIVERY_MODE = "deliveryMode";
  static final String CORRELATION_ID = "correlationID";
  static final String REPLY_TO = "replyTo";
  static final String DESTINATION = "destination";
  static final String REDELIVERED = "redelivered";
  static final String TYPE = "type";
  static final String EXPIRATION = "expiration";
  static final String PRIORITY = "priority";
  static final String PROPERTIES = "properties";
  static final String BYTES = "bytes";
  static final String MAP = "map";
  static final String TEXT = "text";
  static final String DESTINATION_TYPE = "destinationType";
  static final String NAME = "name";
  static final String PROPERTY_TYPE = "propertyType";

  /**
   * Static fields initialize in textual order, and each schema is built once and shared by all
   * converters.
   */
  public static final Schema KEY_SCHEMA = keySchema(false);
  public static final Schema KEY_SCHEMA_PERMISSIVE = keySchema(true);
  public static final Schema DESTINATION_SCHEMA = destinationSchema(false);
  public static final Schema DESTINATION_SCHEMA_PERMISSIVE = destinationSchema(true);
  public static final Schema PROPERTY_VALUE_SCHEMA = propertyValueSchema();
  public static final Schema PROPERTY_VALUE_SCHEMA_PERMISSIVE = propertyValueSchema();
  /**
   * Declared after the destination and property schemas it nests, which must already be set when
   * this initializer runs.
   */
  public static final Schema VALUE_SCHEMA =
      valueSchema(false, DESTINATION_SCHEMA, PROPERTY_VALUE_SCHEMA);
  public static final Schema VALUE_SCHEMA_PERMISSIVE =
      valueSchema(true, DESTINATION_SCHEMA_PERMISSIVE, PROPERTY_VALUE_SCHEMA_PERMISSIVE);

  /**
   * Permissive makes the message ID optional, so a message without an ID can still be keyed.
   */
  private static Schema keySchema(boolean permissive) {
    return SchemaBuilder.struct()
        .name("io.confluent.connect.jms.Key")
        .doc("The key of a record: the ID of the JMS message it was read from.")
        .field(MESSAGE_ID, stringSchema(permissive, "This field stores the value of `Message."
            + "getJMSMessageID() <https://docs.oracle.com/javaee/6/api/javax/jms/Message.html"
            + "#getJMSMessageID()>`_."))
        .build();
  }

  /**
   * Optional as a whole, so replyTo and destination may be null; the permissive variant also lets
   * the name be null.
   */
  private static Schema destinationSchema(boolean permissive) {
    return SchemaBuilder.struct()
        .name("io.confluent.connect.jms.Destination")
        .optional()
        .doc("This schema is used to represent a JMS Destination, and is either `queue "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Queue.html>`_ or `topic "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Topic.html>`_.")
        .field(DESTINATION_TYPE, SchemaBuilder.string()
            .doc("The type of JMS Destination, and either ``queue`` or ``topic``.").build())
        .field(NAME, stringSchema(permissive, "The name of the destination. This will be the value "
            + "of `Queue.getQueueName() <https://docs.oracle.com/javaee/6/api/javax/jms/Queue.html"
            + "#getQueueName()>`_ or `Topic.getTopicName() <https://docs.oracle.com/javaee/6/api/"
            + "javax/jms/Topic.html#getTopicName()>`_."))
        .build();
  }

  /**
   * One optional field per supported Java type; every field name except propertyType equals a tag
   * that propertyType can hold, which is how propertyValue stores and finds the value.
   */
  private static Schema propertyValueSchema() {
    return SchemaBuilder.struct()
        .name("io.confluent.connect.jms.PropertyValue")
        .optional()
        .doc("This schema is used to store the data that is found in the properties of the message "
            + "and in the entries of a MapMessage. The field named by ``propertyType`` holds the "
            + "value; all other value fields are null.")
        .field(PROPERTY_TYPE, SchemaBuilder.string().doc("The Java type of the property on the "
            + "Message. One of ``boolean``, ``byte``, ``short``, ``integer``, ``long``, ``float``, "
            + "``double``, ``string`` or ``bytes`` (MapMessage entries only).").build())
        .field("boolean", SchemaBuilder.bool().optional().doc("The value of a boolean property.").build())
        .field("byte", SchemaBuilder.int8().optional().doc("The value of a byte property.").build())
        .field("short", SchemaBuilder.int16().optional().doc("The value of a short property.").build())
        .field("integer", SchemaBuilder.int32().optional().doc("The value of an int property.").build())
        .field("long", SchemaBuilder.int64().optional().doc("The value of a long property.").build())
        .field("float", SchemaBuilder.float32().optional().doc("The value of a float property.").build())
        .field("double", SchemaBuilder.float64().optional().doc("The value of a double property.").build())
        .field("string", SchemaBuilder.string().optional().doc("The value of a String property.").build())
        .field(BYTES, SchemaBuilder.bytes().optional().doc("The value of a byte[] map entry.").build())
        .build();
  }

  /**
   * The destination and property schemas are passed in so that each variant of the value schema
   * nests the matching variant; replyTo and destination share one destination schema.
   */
  private static Schema valueSchema(boolean permissive, Schema destination, Schema propertyValue) {
    return SchemaBuilder.struct()
        .name("io.confluent.connect.jms.Value")
        .doc("This schema is used to store the value of the JMS message.")
        .field(MESSAGE_ID, stringSchema(permissive, "This field stores the value of `Message."
            + "getJMSMessageID() <https://docs.oracle.com/javaee/6/api/javax/jms/Message.html"
            + "#getJMSMessageID()>`_."))
        .field(MESSAGE_TYPE, SchemaBuilder.string().doc("The type of message: ``text``, ``bytes``, "
            + "``map``, ``object``, ``stream`` or ``message`` (a message without a body).").build())
        .field(TIMESTAMP, SchemaBuilder.int64().doc("Data from the `getJMSTimestamp() "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Message.html#getJMSTimestamp()>`_ "
            + "method.").build())
        .field(DELIVERY_MODE, SchemaBuilder.int32().doc("Data from the `getJMSDeliveryMode() "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Message.html#getJMSDeliveryMode()>`_ "
            + "method.").build())
        .field(CORRELATION_ID, SchemaBuilder.string().optional().doc("Data from the "
            + "`getJMSCorrelationID() <https://docs.oracle.com/javaee/6/api/javax/jms/Message.html"
            + "#getJMSCorrelationID()>`_ method; a correlation ID given only as bytes is decoded "
            + "with ``character.encoding``.").build())
        .field(REPLY_TO, destination)
        .field(DESTINATION, destination)
        .field(REDELIVERED, SchemaBuilder.bool().doc("Data from the `getJMSRedelivered() "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Message.html#getJMSRedelivered()>`_ "
            + "method.").build())
        .field(TYPE, SchemaBuilder.string().optional().doc("Data from the `getJMSType() "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Message.html#getJMSType()>`_ "
            + "method.").build())
        .field(EXPIRATION, SchemaBuilder.int64().doc("Data from the `getJMSExpiration() "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Message.html#getJMSExpiration()>`_ "
            + "method.").build())
        .field(PRIORITY, SchemaBuilder.int32().doc("Data from the `getJMSPriority() "
            + "<https://docs.oracle.com/javaee/6/api/javax/jms/Message.html#getJMSPriority()>`_ "
            + "method.").build())
        .field(PROPERTIES, SchemaBuilder.map(Schema.STRING_SCHEMA, propertyValue)
            .doc("The properties of the message, by name.").build())
        .field(BYTES, SchemaBuilder.bytes().optional()
            .doc("The body of a BytesMessage; null for other message types.").build())
        .field(MAP, SchemaBuilder.map(Schema.STRING_SCHEMA, propertyValue).optional()
            .doc("The entries of a MapMessage; null for other message types.").build())
        .field(TEXT, SchemaBuilder.string().optional()
            .doc("The body of a TextMessage; null for other message types.").build())
        .build();
  }

  /**
   * The flag is the permissive switch: true yields an optional string.
   */
  private static Schema stringSchema(boolean optional, String doc) {
    SchemaBuilder builder = SchemaBuilder.string().doc(doc);
    return optional ? builder.optional().build() : builder.build();
  }

  private final BaseJmsSourceConnectorConfig config;
  private final Charset charset;
  public final Schema keySchema;
  public final Schema valueSchema;
  private final Schema destinationSchema;
  private final Schema propertyValueSchema;

  /**
   * Every schema choice follows config.permissiveSchema, so the key, value and nested structs
   * always come from the same variant.
   */
  public RecordConverter(BaseJmsSourceConnectorConfig config) {
    this.config = config;
    this.charset = config.characterSet();
    this.keySchema = config.permissiveSchema ? KEY_SCHEMA_PERMISSIVE : KEY_SCHEMA;
    this.valueSchema = config.permissiveSchema ? VALUE_SCHEMA_PERMISSIVE : VALUE_SCHEMA;
    this.destinationSchema =
        config.permissiveSchema ? DESTINATION_SCHEMA_PERMISSIVE : DESTINATION_SCHEMA;
    this.propertyValueSchema =
        config.permissiveSchema ? PROPERTY_VALUE_SCHEMA_PERMISSIVE : PROPERTY_VALUE_SCHEMA;
  }

  public JmsSourceRecord record(Message message) throws JMSException {
    // Records built this way carry no session or generation.
    return record(message, null, null);
  }

  /**
   * Converts the message. With the strict schema a message without an ID fails with a
   * {@link DataException}.
   */
  public JmsSourceRecord record(Message message, SessionId sessionId, Integer generationId)
      throws JMSException {
    // The same ID goes into both key and value; Struct.put checks it against the field schema,
    // which is where a null ID fails under the strict schema.
    String messageId = message.getJMSMessageID();
    Struct key = new Struct(keySchema).put(MESSAGE_ID, messageId);
    Struct value = new Struct(valueSchema)
        .put(MESSAGE_ID, messageId)
        .put(MESSAGE_TYPE, messageType(message))
        .put(TIMESTAMP, message.getJMSTimestamp())
        .put(DELIVERY_MODE, message.getJMSDeliveryMode())
        .put(CORRELATION_ID, correlationId(message))
        .put(REPLY_TO, destination(message.getJMSReplyTo()))
        .put(DESTINATION, destination(message.getJMSDestination()))
        .put(REDELIVERED, message.getJMSRedelivered())
        .put(TYPE, message.getJMSType())
        .put(EXPIRATION, message.getJMSExpiration())
        .put(PRIORITY, message.getJMSPriority());

    // LinkedHashMap keeps the order in which the message enumerates its properties.
    Map<String, Struct> properties = new LinkedHashMap<>();
    Enumeration<?> names = message.getPropertyNames();
    // A null enumeration is treated as no properties; the map is still set, because the properties
    // field is required.
    while (names != null && names.hasMoreElements()) {
      String name = (String) names.nextElement();
      // Property names are cast to String as JMS enumerates them; a value of a type propertyValue
      // does not handle throws DataException.
      properties.put(name, propertyValue(message.getObjectProperty(name)));
    }
    value.put(PROPERTIES, properties);

    // Only text, bytes and map bodies are copied; object and stream messages, and messages without
    // a body, leave all three body fields null.
    if (message instanceof TextMessage) {
      value.put(TEXT, ((TextMessage) message).getText());
    } else if (message instanceof BytesMessage) {
      BytesMessage bytesMessage = (BytesMessage) message;
      // reset puts the message in read mode at the start of the body, so the whole body is read
      // even if it was read before.
      bytesMessage.reset();
      // The long body length is cast to int to size the array, and readBytes fills it.
      byte[] body = new byte[(int) bytesMessage.getBodyLength()];
      bytesMessage.readBytes(body);
      value.put(BYTES, body);
    } else if (message instanceof MapMessage) {
      MapMessage mapMessage = (MapMessage) message;
      Map<String, Struct> entries = new LinkedHashMap<>();
      Enumeration<?> mapNames = mapMessage.getMapNames();
      while (mapNames != null && mapNames.hasMoreElements()) {
        String name = (String) mapNames.nextElement();
        // Map entries may also hold byte[], which propertyValue tags as bytes.
        entries.put(name, propertyValue(mapMessage.getObject(name)));
      }
      value.put(MAP, entries);
    }

    // JMS has no position to resume from: messages are acknowledged instead, so the partition and
    // offset are empty.
    return new JmsSourceRecord(Collections.emptyMap(), Collections.emptyMap(), config.topic, null,
        keySchema, key, valueSchema, value, message, messageId, sessionId, generationId);
  }

  /**
   * A destination that is both a queue and a topic is read as the configured destination type.
   *
   * @return the destination struct, or null for a null destination
   */
  public Struct destination(Destination destination) throws JMSException {
    if (destination == null) {
      return null;
    }
    // Topic wins unless the object is also a Queue and the configured type is not TOPIC: a
    // destination that implements both is a topic only when destinationType is TOPIC, and
    // otherwise falls through to the queue branch.
    boolean asTopic = destination instanceof Topic && (!(destination instanceof Queue)
        || config.destinationType == BaseJmsConnectorConfig.DestinationType.TOPIC);
    if (asTopic) {
      return new Struct(destinationSchema)
          .put(DESTINATION_TYPE, "topic")
          .put(NAME, ((Topic) destination).getTopicName());
    }
    if (destination instanceof Queue) {
      return new Struct(destinationSchema)
          .put(DESTINATION_TYPE, "queue")
          .put(NAME, ((Queue) destination).getQueueName());
    }
    // Reached only by a destination that is neither a Topic nor a Queue.
    throw new DataException("Unsupported JMS destination " + destination);
  }

  /**
   * Builds a JMS message on the session from a record's key and value: the reverse of
   * {@link #record(Message)}. Object and stream bodies are not carried in the record, so those
   * messages are created empty.
   */
  public Message message(Session session, Struct key, Struct value) throws JMSException {
    final Message message;
    // Any message type other than the five named, such as message, creates a plain message with no
    // body.
    switch (value.getString(MESSAGE_TYPE)) {
      case "text":
        message = session.createTextMessage(value.getString(TEXT));
        break;
      case "bytes":
        BytesMessage bytesMessage = session.createBytesMessage();
        byte[] body = value.getBytes(BYTES);
        // A missing body leaves the bytes message empty.
        if (body != null) {
          bytesMessage.writeBytes(body);
        }
        message = bytesMessage;
        break;
      case "map":
        MapMessage mapMessage = session.createMapMessage();
        Map<String, Struct> entries = value.getMap(MAP);
        if (entries != null) {
          for (Map.Entry<String, Struct> entry : entries.entrySet()) {
            // Each entry struct is unwrapped to its plain value before it is set.
            mapMessage.setObject(entry.getKey(), propertyValue(entry.getValue()));
          }
        }
        message = mapMessage;
        break;
      case "object":
        message = session.createObjectMessage();
        break;
      case "stream":
        message = session.createStreamMessage();
        break;
      default:
        message = session.createMessage();
    }
    // Headers are copied in the same order record read them; the destinations become
    // session-created topics or queues by name.
    message.setJMSMessageID(key.getString(MESSAGE_ID));
    message.setJMSTimestamp(value.getInt64(TIMESTAMP));
    message.setJMSDeliveryMode(value.getInt32(DELIVERY_MODE));
    message.setJMSCorrelationID(value.getString(CORRELATION_ID));
    message.setJMSReplyTo(destination(session, value.getStruct(REPLY_TO)));
    message.setJMSDestination(destination(session, value.getStruct(DESTINATION)));
    // getBoolean, getInt64 and getInt32 are unboxed here, so these fields must be set, as they are
    // in structs built by record.
    message.setJMSRedelivered(value.getBoolean(REDELIVERED));
    message.setJMSType(value.getString(TYPE));
    message.setJMSExpiration(value.getInt64(EXPIRATION));
    message.setJMSPriority(value.getInt32(PRIORITY));
    // Properties are required in the schema, so a value built by record always has this map,
    // possibly empty.
    Map<String, Struct> properties = value.getMap(PROPERTIES);
    for (Map.Entry<String, Struct> entry : properties.entrySet()) {
      message.setObjectProperty(entry.getKey(), propertyValue(entry.getValue()));
    }
    return message;
  }

  /**
   * The checks run in a fixed order and the first matching interface wins; anything else,
   * including a plain Message, is reported as message.
   */
  private String messageType(Message message) {
    if (message instanceof TextMessage) {
      return "text";
    } else if (message instanceof BytesMessage) {
      return "bytes";
    } else if (message instanceof MapMessage) {
      return "map";
    } else if (message instanceof ObjectMessage) {
      return "object";
    } else if (message instanceof StreamMessage) {
      return "stream";
    }
    return "message";
  }

  /**
   * The string form is preferred; only when it is null are the bytes decoded with the configured
   * charset, and with neither set the result is null.
   */
  private String correlationId(Message message) throws JMSException {
    String correlationId = message.getJMSCorrelationID();
    if (correlationId == null) {
      byte[] bytes = message.getJMSCorrelationIDAsBytes();
      if (bytes != null) {
        correlationId = new String(bytes, charset);
      }
    }
    return correlationId;
  }

  /**
   * Tags the value with its type and stores it in the field of the same name: Integer 5 becomes
   * {propertyType=integer, integer=5}, with every other value field left null.
   */
  private Struct propertyValue(Object value) {
    if (value == null) {
      return null;
    }
    final String type;
    if (value instanceof Boolean) {
      type = "boolean";
    } else if (value instanceof Byte) {
      type = "byte";
    } else if (value instanceof Short) {
      type = "short";
    } else if (value instanceof Integer) {
      type = "integer";
    } else if (value instanceof Long) {
      type = "long";
    } else if (value instanceof Float) {
      type = "float";
    } else if (value instanceof Double) {
      type = "double";
    } else if (value instanceof String || value instanceof Character) {
      type = "string";
      // Character has no field of its own, so it is stored as a one-character string and comes
      // back as a String.
      value = value.toString();
    } else if (value instanceof byte[]) {
      type = BYTES;
    } else {
      throw new DataException("Unsupported JMS property value of " + value.getClass());
    }
    // Because the tag is also the field name, put(type, value) lands in the right field; BYTES
    // names the bytes field.
    return new Struct(propertyValueSchema).put(PROPERTY_TYPE, type).put(type, value);
  }

  /**
   * The value sits in the field that {@code propertyType} names.
   */
  private static Object propertyValue(Struct struct) {
    // Reverses the tagging: for {propertyType=integer, integer=5} it returns 5.
    return struct == null ? null : struct.get(struct.getString(PROPERTY_TYPE));
  }

  private static Destination destination(Session session, Struct struct) throws JMSException {
    if (struct == null) {
      return null;
    }
    String name = struct.getString(NAME);
    // Any type other than topic, null included, yields a queue.
    return "topic".equals(struct.getString(DESTINATION_TYPE))
        ? session.createTopic(name) : session.createQueue(name);
  }
}
