/*
 * Builds a struct schema that nests a second struct schema, registers an anchor for the nested
 * schema, and prints the enriched reStructuredText for both schemas. The test passes unless one of
 * the calls throws.
 */
package io.confluent.connect.utils.docs;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.junit.Test;

public class SchemaDocumentationTest {

  @Test
  public void shouldGenerateDocForSimpleStructSchema() {
    // The nested schema has a multi-line doc, a field with its own doc, an optional field, a
    // required field and a "package" parameter.
    Schema nameSchema = SchemaBuilder.struct()
                                     .name("NameSchema")
                                     .doc("This is a \nmulti-line documentation")
                                     .field("first", SchemaBuilder.string().doc("First name").build())
                                     .field("middle", Schema.OPTIONAL_STRING_SCHEMA)
                                     .field("last", Schema.STRING_SCHEMA)
                                     .parameter("package", "io.confluent.schema.x")
                                     .build();
    // The outer doc has two sentences and a line break, int32Field carries a default of 303, and
    // the "name" field embeds nameSchema.
    Schema schema = SchemaBuilder.struct()
                           .name("MySchema")
                           .doc("This is first paragraph. And second sentence.\nThis is next paragraph.")
                           .field("booleanField", Schema.BOOLEAN_SCHEMA)
                           .field("int32Field", SchemaBuilder.int32().doc("Required int32 field").defaultValue(303).build())
                           .field("int32OptField", SchemaBuilder.int32().doc("Opt int32 field").optional().build())
                           .field("name", nameSchema)
                           .build();
    SchemaLinks links = new SchemaLinks();
    // The same links object, holding this anchor, goes to both render calls below.
    links.registerAnchor(nameSchema, "anchor-to-name-schema");
    System.out.println(SchemaDocumentation.toEnrichedRst(schema, links));

    // Renders the nested schema on its own, with the same links.
    System.out.println(SchemaDocumentation.toEnrichedRst(nameSchema, links));
  }
}
