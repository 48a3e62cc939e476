package io.confluent.connect.utils.docs;

import io.confluent.connect.utils.StringsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;

/**
 * Renders a Connect schema as reStructuredText: an optional anchor, a heading, the schema doc, a
 * grid of its fields and, when there are any, a grid of its parameters.
 */
public class SchemaDocumentation {

  /**
   * Create an enhanced description of the given {@link Schema} in ReStructured Text, including information about each
   * of the schema's {@link Schema#fields() fields}.
   *
   * @param schema the schema object; may not be null
   * @param links the links that can be used to reference the definition of any
   * other schema making up the fields (or the fields' key/value definitions for maps/arrays) of the given schema; may
   * be null
   * @return the ReStructured Text for the schema; never null
   */
  public static String toEnrichedRst(Schema schema, SchemaLinks links) {
    RstDocument rst = new RstDocument();
    // Create an anchor on this table!
    if ( links != null ) {
        String anchorName = links.anchorFor(schema);
        if ( ! StringsUtil.isNullOrEmpty(anchorName) ) {
            rst.anchor(anchorName);
        }
    }

    // Display the schema name in the header, although if we knew this schema's anchor name we could use it ...
    if (schema.name() != null) {
      rst.heading2(schema.name());
    } else {
      rst.heading2("Schema");
    }

    rst.appendParagraphs(schema.doc());
    rst.line("The schema defines the following fields:");

    // Create the table of fields ...
    fieldTableFor(rst, schema, links).appendTo(rst);

    // Leaves out the parameter section entirely rather than rendering an empty grid.
    if (schema.parameters() != null && !schema.parameters().isEmpty()) {
      rst.line("The following parameters are defined on the schema:");
      parameterTableFor(rst, schema).appendTo(rst);
      rst.newLine();
    }
    return rst.toString();
  }

  /**
   * Builds a five-column grid with one row per field, in the order the schema lists its fields.
   */
  protected static RstDocument.Table<Field> fieldTableFor(RstDocument rst, Schema schema, final SchemaLinks links) {
    List<RstDocument.Column<Field>> columns = new ArrayList<>();

    // First column is for the field name ..
    columns.add(new RstDocument.Column<Field>("Name", new RstDocument.ColumnGetter<Field>() {
      @Override
      public Object get(Field field) {
        return field.name();
      }
    }));
    columns.add(new RstDocument.Column<Field>("Schema", new RstDocument.ColumnGetter<Field>() {
      @Override
      public Object get(Field field) {
        Schema schema = field.schema();
        // With links, rendering goes fully to SchemaLinks.linkTo, which expands arrays and maps
        // recursively and throws DataException when an element, key or value schema is absent.
        // Without links, only one level is described, using raw names, which may be null for
        // unnamed nested schemas.
        if (links != null) {
          return links.linkTo(schema);
        }
        Schema.Type type = schema.type();
        if (type.isPrimitive()) {
          return schema.type();
        }

        if ( type == Schema.Type.ARRAY ) {
          Schema elementSchema = schema.valueSchema();
          // An array with no element schema falls through to the field schema's own name.
          if (elementSchema != null) return "Array of " + elementSchema.name();
        }

        if ( type == Schema.Type.MAP ) {
          Schema keySchema = schema.keySchema();
          Schema valueSchema = schema.valueSchema();
          if (keySchema != null && valueSchema != null) return "Map of " + keySchema.name() + ", " + valueSchema.name();
        }
        return field.schema().name();
      }
    }));
    // Now add all the other columns ...
    columns.add(new RstDocument.Column<Field>("Required", new RstDocument.ColumnGetter<Field>() {
      @Override
      public Object get(Field field) {
        // Derived only from optionality, whether or not a default value exists.
        return field.schema().isOptional() ? "no" : "yes";
      }
    }));
    columns.add(new RstDocument.Column<Field>("Default Value", new RstDocument.ColumnGetter<Field>() {
      @Override
      public Object get(Field field) {
        // Returned as the raw object, leaving its formatting to the table.
        return field.schema().defaultValue();
      }
    }));
    columns.add(new RstDocument.Column<Field>("Documentation", new RstDocument.ColumnGetter<Field>() {
      @Override
      public Object get(Field field) {
        return field.schema().doc();
      }
    }));

    // Get the grid with the above columns and the schema's fields ...
    return rst.gridTable(columns, schema.fields());
  }

  /**
   * Two columns, Name and Value, with one row per parameter in the map's entry iteration order.
   */
  protected static RstDocument.Table<Map.Entry<String, String>> parameterTableFor(RstDocument rst, Schema schema) {
    // For the entry<String,String> objects that define the parameters ...
    List<RstDocument.Column<Map.Entry<String, String>>> paramColumns = new ArrayList<>();
    paramColumns.add(new RstDocument.Column<Map.Entry<String, String>>("Name",
                                                                   new RstDocument.ColumnGetter<Map.Entry<String, String>>() {
                                                                     @Override
                                                                     public Object get(Map.Entry<String, String> entry) {
                                                                       return entry.getKey();
                                                                     }
                                                                   }));
    paramColumns.add(new RstDocument.Column<Map.Entry<String, String>>("Value",
                                                                   new RstDocument.ColumnGetter<Map.Entry<String, String>>() {
                                                                     @Override
                                                                     public Object get(Map.Entry<String, String> entry) {
                                                                       return entry.getValue();
                                                                     }
                                                                   }));
    Map<String, String> params = schema.parameters();
    // Guards null so the method also works when called directly, not only through toEnrichedRst,
    // which already checks.
    if ( params == null ) params = new HashMap<>();
    return rst.gridTable(paramColumns, params.entrySet());
  }

}
