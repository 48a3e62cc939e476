/*
 * Identifies one storage file by path and creation time; the source task groups, tracks and
 * persists files in this form. Ordering, equality and hashing all use both fields, so the same
 * path with another creation time counts as a different file. The nested Jackson serializer and
 * deserializer write and read exactly these two fields as JSON text.
 */
package io.confluent.connect.cloud.storage.source;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonSerialize(using = StorageObjectMetadata.StorageObjectMetadataSerializer.class)
@JsonDeserialize(using = StorageObjectMetadata.StorageObjectMetadataDeserializer.class)
public class StorageObjectMetadata implements Comparable<StorageObjectMetadata> {
	
	private static Logger log = LoggerFactory.getLogger(StorageSourceConnector.class);
	
	private String filePath;
	private Instant creationTime;
	public static final String FILE_PATH_KEY = "filePath";
	public static final String CREATION_TIME_KEY = "creationTime";
	
    public StorageObjectMetadata(String filePath, Instant creationTime) {
        this.filePath = filePath;
        this.creationTime = creationTime;
    }

    @Override
    public int compareTo(StorageObjectMetadata obj) {
        if (this.creationTime.compareTo(obj.creationTime) != 0) {
            return this.creationTime.compareTo(obj.creationTime);
        }
        return this.filePath.compareTo(obj.filePath);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StorageObjectMetadata)) {
            return false;
        }
        return this.compareTo((StorageObjectMetadata) obj) == 0;
    }

    public String filePath() {
        return filePath;
    }

    public Instant creationTime() {
        return creationTime;
    }
    
    public static class StorageObjectMetadataDeserializer extends StdDeserializer<StorageObjectMetadata> { 
        public StorageObjectMetadataDeserializer() { 
            this(null); 
        } 
      
        public StorageObjectMetadataDeserializer(Class<?> vc) { 
            super(vc); 
        }

        @Override
        public StorageObjectMetadata deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            JsonNode node = jp.getCodec().readTree(jp);
            String filePath = node.get(FILE_PATH_KEY).asText();
            Instant creationTime = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(node.get(CREATION_TIME_KEY).asText()));
            return new StorageObjectMetadata(filePath, creationTime);
        }
    }
    
    public static class StorageObjectMetadataSerializer extends StdSerializer<StorageObjectMetadata> { 
        public StorageObjectMetadataSerializer() { 
            this(null); 
        } 
      
        public StorageObjectMetadataSerializer(Class<StorageObjectMetadata> t) { 
            super(t); 
        } 
      
        @Override 
        public void serialize(StorageObjectMetadata value, JsonGenerator jgen, SerializerProvider provider) 
          throws IOException { 
      
            jgen.writeStartObject(); 
            jgen.writeStringField(FILE_PATH_KEY, value.filePath()); 
            // Instant.toString gives ISO-8601 in UTC, the form the deserializer parses.
            jgen.writeStringField(CREATION_TIME_KEY, value.creationTime().toString()); 
            jgen.writeEndObject(); 
        } 
    }

	@Override
	public int hashCode() {
		return Objects.hash(filePath, creationTime);
	}
}
