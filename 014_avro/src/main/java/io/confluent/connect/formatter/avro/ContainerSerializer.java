/*
 * Writes a Connect value as bare Avro binary with no registry lookup. AvroData converts the schema
 * and data, and toByteArray encodes the datum with a GenericDatumWriter.
 */
package io.confluent.connect.formatter.avro;

import io.confluent.connect.avro.AvroData;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;

public class ContainerSerializer implements AvroSerializer {

  final AvroData avroData;

  public ContainerSerializer(AvroData avroData) {
    this.avroData = avroData;
  }

  @Override
  public byte[] format(String topic, Schema schema, Object object) throws ConnectException {
    org.apache.avro.Schema avroSchema = avroData.fromConnectSchema(schema);
    Object value = avroData.fromConnectData(schema, object);

    // AvroData wraps non-record values such as primitives in a NonRecordContainer; unwrapping
    // gives the writer the plain value its schema expects.
    if (value instanceof NonRecordContainer) {
      value = ((NonRecordContainer) value).getValue();
    }

    return toByteArray(avroSchema, value);
  }

  private byte[] toByteArray(org.apache.avro.Schema avroSchema, Object value) {
    // Each call builds its own writer and stream, so no buffer is shared between calls.
    DatumWriter<Object> datumWriterUser = new GenericDatumWriter<Object>(avroSchema);

    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      BinaryEncoder binaryEncoder = EncoderFactory.get().binaryEncoder(baos, null);
      datumWriterUser.write(value, binaryEncoder);
      // BinaryEncoder buffers its output, so without this flush the returned array could be empty
      // or truncated.
      binaryEncoder.flush();
      return baos.toByteArray();
    } catch (IOException e) {
      throw new ConnectException(e);
    }
  }
}
