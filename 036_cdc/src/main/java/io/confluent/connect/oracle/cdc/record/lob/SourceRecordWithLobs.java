package io.confluent.connect.oracle.cdc.record.lob;

import io.confluent.connect.oracle.cdc.schemas.LobRecordSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * Used to split a SourceRecord Struct into multiple structs:
 * - One representing a source record without large objects
 * - One per LOB or XMLType column represented in the source record Struct
 */
public class SourceRecordWithLobs {

  private Struct nonLob;
  private List<Struct> lobs;

  /**
   * Callers read both parts through the accessors.
   */
  private SourceRecordWithLobs(Struct nonLob, List<Struct> lobs) {
    this.nonLob = nonLob;
    this.lobs = lobs;
  }

  /**
   * Splits the supplied record into a SourceRecordWithLobs object
   * holding a struct without LOB fields and one struct per LOB field.
   *
   * @param original Struct representing a Connect oracle cdc source record
   *
   * @return new SourceRecordWithLobs with appropriate fields
   */
  public static SourceRecordWithLobs constructFrom(Struct original) {
    // A null record gives a null non-LOB struct and an immutable empty LOB list.
    if (original == null) {
      return new SourceRecordWithLobs(null, Collections.EMPTY_LIST);
    }
    Schema schema = original.schema();
    Schema nonLobSchema = LobRecordSchema.removeLobFieldsFrom(schema);
    Struct nonLob = new Struct(nonLobSchema);

    List<Struct> lobs = new ArrayList<>();

    for (Field f: schema.fields()) {
      // Fields are classified by whether the name survived removeLobFieldsFrom, so the two methods
      // must agree on what counts as a LOB.
      if (nonLobSchema.field(f.name()) != null) {
        nonLob.put(f.name(), original.get(f));
      } else {
        // Each LOB or XMLType column becomes its own unnamed one-field struct. Entries keep the
        // original schema's field order.
        Struct lobStruct = new Struct(SchemaBuilder.struct()
                .field(f.name(), f.schema())
                .build()
        );
        lobStruct.put(f.name(), original.get(f));
        lobs.add(lobStruct);
      }
    }
    return new SourceRecordWithLobs(nonLob, lobs);
  }

  public Struct nonLobStruct() {
    return nonLob;
  }

  public List<Struct> lobStructs() {
    return lobs;
  }

  @Override
  public String toString() {
    return new StringJoiner(", ", SourceRecordWithLobs.class.getSimpleName() + "[", "]")
        .add("nonLob=" + nonLob)
        .add("lobs=" + lobs)
        .toString();
  }
}
