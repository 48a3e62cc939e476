/*
 * Tests RecordConverter on mocked JMS messages. For map bodies it checks both directions: a
 * MapMessage becomes a record whose value holds each entry as a typed struct, and that value is
 * turned back into a MapMessage through a mocked Session. A second test shows how the strict and
 * permissive schema settings treat a message without a JMS message ID.
 */
package io.confluent.connect.jms.core.source;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.DataException;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Conversions the JSON cases of RecordConverterTest cannot express: MapMessage bodies and the
 * strict versus permissive handling of a missing message ID.
 */
public class RecordConverterBodyTest {

  /**
   * Registers the same groups of settings the connector config uses and fills in only what these
   * tests need; the flag sets use.permissive.schema.
   */
  private static RecordConverter converter(boolean permissive) {
    ConfigDef configDef = new ConfigDef();
    BaseJmsSourceConnectorConfig.addCredentialsConfigs(configDef, null);
    BaseJmsSourceConnectorConfig.addJmsTopicConfigs(configDef, null);
    BaseJmsSourceConnectorConfig.addSessionConfigs(configDef, null);
    BaseJmsSourceConnectorConfig.addKafkaConfigs(configDef, null);
    BaseJmsSourceConnectorConfig.addLicenseConfigs(configDef);
    Map<String, String> settings = new HashMap<>();
    settings.put("kafka.topic", "foo");
    settings.put("jms.destination.name", "foo");
    settings.put("confluent.topic.bootstrap.servers", "localhost:123");
    settings.put("use.permissive.schema", Boolean.toString(permissive));
    return new RecordConverter(new BaseJmsSourceConnectorConfig(configDef, settings));
  }

  @Test
  public void shouldConvertMapMessageEntriesAndBuildTheMessageBack() throws JMSException {
    MapMessage message = mock(MapMessage.class);
    when(message.getJMSMessageID()).thenReturn("ID:map-1");
    // The names are returned in this order so the test can check that the converted map keeps it.
    when(message.getMapNames()).thenReturn(Collections.enumeration(Arrays.asList("qty", "sku", "blob")));
    // A Long, a String and a byte array cover three property types, and the long shows up in
    // propertyType as "long".
    when(message.getObject("qty")).thenReturn(5L);
    when(message.getObject("sku")).thenReturn("A-1");
    when(message.getObject("blob")).thenReturn(new byte[] {1, 2});
    RecordConverter converter = converter(false);

    JmsSourceRecord record = converter.record(message);
    Struct value = (Struct) record.value();
    assertEquals("map", value.get("messageType"));
    assertNull(value.get("text"));
    Map<String, Struct> map = value.getMap("map");
    // Comparing key lists rather than sets asserts that the entries come out in the order
    // getMapNames gave them.
    assertEquals(Arrays.asList("qty", "sku", "blob"), Arrays.asList(map.keySet().toArray()));
    assertEquals("long", map.get("qty").get("propertyType"));
    assertEquals(5L, map.get("qty").get("long"));
    assertEquals("A-1", map.get("sku").get("string"));
    assertArrayEquals(new byte[] {1, 2}, map.get("blob").getBytes("bytes"));

    Session session = mock(Session.class);
    MapMessage rebuilt = mock(MapMessage.class);
    // The converter must create the message through the session, which is why the mock returned
    // here is the one it hands back.
    when(session.createMapMessage()).thenReturn(rebuilt);
    assertSame(rebuilt, converter.message(session, (Struct) record.key(), value));
    verify(rebuilt).setObject("qty", 5L);
    verify(rebuilt).setObject("sku", "A-1");
    // The rebuilt message takes the id that the record key carried from the original message.
    verify(rebuilt).setJMSMessageID("ID:map-1");
  }

  @Test
  public void shouldRequireMessageIdUnlessSchemaIsPermissive() throws JMSException {
    // A bare mock answers null for getJMSMessageID, which is the missing id under test.
    Message message = mock(ObjectMessage.class);
    // With the strict schema, the missing id fails the conversion.
    assertThrows(DataException.class, () -> converter(false).record(message));

    // With the permissive schema, the same message converts and the key's messageID is null.
    JmsSourceRecord record = converter(true).record(message);
    assertNull(((Struct) record.key()).get("messageID"));
    assertEquals("object", ((Struct) record.value()).get("messageType"));
    // pending messages are tracked by this id, so it must exist even without a message ID
    assertTrue(record.internalMessageId.startsWith("ID:"));
  }
}
