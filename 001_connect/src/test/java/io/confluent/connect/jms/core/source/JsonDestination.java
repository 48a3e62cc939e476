/*
 * Test-side Jackson module that writes a JMS Destination as a small Storage object holding a kind
 * and a name. It reads that object back as a Mockito mock of the matching JMS interface whose name
 * getter returns the stored name. Registering Module on an ObjectMapper wires both directions for
 * values typed Destination. A round trip keeps only the kind and the name.
 */
package io.confluent.connect.jms.core.source;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.mockito.Mockito;

public class JsonDestination {
  /**
   * Plain JSON shape of a destination: a kind from Type and a name.
   */
  public static class Storage {
    public enum Type {
      QUEUE,TEMPORARYQUEUE,TEMPORARYTOPIC,TOPIC
    }
    public Type type;
    public String name;
  }

  public static class Module extends SimpleModule {

    public Module() {
      addSerializer(Destination.class, new Serializer());
      addDeserializer(Destination.class, new Deserializer());
    }
  }
  static class Serializer extends JsonSerializer<Destination> {
    @Override
    public void serialize(Destination destination, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
      // A destination of none of the checked kinds leaves both fields null and is written that
      // way.
      Storage storage = new Storage();
      try {
        // TemporaryQueue extends Queue in JMS, so a temporary queue matches this first check and
        // is stored as QUEUE.
        if (destination instanceof Queue) {
          storage.type = Storage.Type.QUEUE;
          storage.name = ((Queue) destination).getQueueName();
        } else if (destination instanceof TemporaryQueue) {
          storage.type = Storage.Type.TEMPORARYQUEUE;
          storage.name = ((Queue) destination).getQueueName();
        } else if (destination instanceof TemporaryTopic) {
          storage.type = Storage.Type.TEMPORARYTOPIC;
          storage.name = ((Topic) destination).getTopicName();
        } else if (destination instanceof Topic) {
          storage.type = Storage.Type.TOPIC;
          storage.name = ((Topic) destination).getTopicName();
        }
      } catch (JMSException ex) {
        throw new IOException("Exception while processing destination", ex);
      }
      jsonGenerator.writeObject(storage);
    }
  }

  static class Deserializer extends JsonDeserializer<Destination> {
    @Override
    public Destination deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
      // Reads the Storage shape, then builds a mock for its kind.
      Storage storage = jsonParser.readValueAs(Storage.class);
      try {
        switch (storage.type) {
          case QUEUE:
            Queue queue = Mockito.mock(Queue.class);
            // Stubbing calls the mock's getter, which declares JMSException, hence the catch
            // around the switch.
            Mockito.when(queue.getQueueName()).thenReturn(storage.name);
            return queue;
          case TOPIC:
            Topic topic = Mockito.mock(Topic.class);
            Mockito.when(topic.getTopicName()).thenReturn(storage.name);
            return topic;
          case TEMPORARYQUEUE:
            TemporaryQueue temporaryQueue = Mockito.mock(TemporaryQueue.class);
            Mockito.when(temporaryQueue.getQueueName()).thenReturn(storage.name);
            return temporaryQueue;
          case TEMPORARYTOPIC:
            TemporaryTopic temporaryTopic = Mockito.mock(TemporaryTopic.class);
            Mockito.when(temporaryTopic.getTopicName()).thenReturn(storage.name);
            return temporaryTopic;
          default:
            throw new UnsupportedOperationException();
        }
      } catch (JMSException ex) {
        throw new IOException(ex);
      }
    }
  }
}
