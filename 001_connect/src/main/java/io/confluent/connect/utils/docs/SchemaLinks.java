package io.confluent.connect.utils.docs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.DataException;

/**
 * Holds per-schema anchors (targets within the document) and URLs (external pages), both keyed by
 * schema equality. When both exist for a schema, the anchor wins.
 */
public class SchemaLinks {

  private static class Link {
    protected final String text;
    protected final String link;

    public Link(String text, String link) {
      this.text = text;
      this.link = link;
    }
    @Override
    public String toString() {
        return "[" + text + "](" + link + ")";
    }
  }

  private final Map<Schema, Link> schemaUrls;
  private final Map<Schema, Link> schemaAnchors;
  private boolean useShortSchemaNames = false;

  public SchemaLinks() {
    this.schemaUrls = new HashMap<>();
    this.schemaAnchors = new HashMap<>();
  }

  /**
   * Set whether the link should use just the name of the schema after the last period.
   * @param useShortSchemaNames true if schema names should be "short" (only the part after the last period), or false
   * if schema names should be complete
   * @return this instance, so methods can be chained
   */
  public SchemaLinks useShortSchemaNames(boolean useShortSchemaNames) {
    this.useShortSchemaNames = useShortSchemaNames;
    return this;
  }

  /**
   * With short names on, "a.b.Order" gives "Order". A name without a dot, with only a leading dot
   * like ".Order", or ending in a dot like "a.b." is returned unchanged. A null name stays null.
   */
  protected String schemaName(Schema schema) {
    String name = schema.name();
    if ( name != null ) {
        if ( useShortSchemaNames ) {
            int lastDot = name.lastIndexOf('.');
            if ( lastDot > 0 ) {
                ++lastDot;
                if ( lastDot < name.length() ) {
                    return name.substring(lastDot);
                }
            }
        }
    }
    return name;
  }

  /**
   * Register a URL for a particular schema.
   *
   * @param schema the schema object; may not be null
   * @param urlOrAnchorName the URL to the externally-defined schema; may not be null
   * @return this instance, so methods can be chained; never null
   */
  public SchemaLinks registerUrl(Schema schema, String urlOrAnchorName) {
    // The link text is the full schema name, whether or not short names are enabled. A later
    // registration for an equal schema replaces this one.
    this.schemaUrls.put(schema, new Link(schema.name(), urlOrAnchorName));
    return this;
  }

  /**
   * The link text is computed now, so useShortSchemaNames must be set before anchors are
   * registered to affect them.
   */
  public SchemaLinks registerAnchor(Schema schema, String urlOrAnchorName) {
    this.schemaAnchors.put(schema, new Link(schemaName(schema), urlOrAnchorName));
    return this;
  }

  /**
   * Get an anchor name for a particular schema.
   *
   * @param schema the schema object; may not be null
   * @return The anchorName that was registered for the given schema, or null if the schema was not found
   */
  public String anchorFor(Schema schema) {
      Link link = schemaAnchors.get(schema);
      return link != null ? link.link : null;
  }

  /**
   * Produce the text for a link to an externally defined schema.
   *
   * @param schema the schema object; may not be null
   * @return the link text, or the upper-case type name for primitive schemas or the schema name if there is no such link
   */
  public String linkTo(Schema schema) {
    Schema.Type type = schema.type();

    // Containers are handled before the registries, so a link registered for an array or map
    // schema itself is never used. Only their element schemas are looked up.
    if ( type == Schema.Type.ARRAY ) return linkToArray(schema);
    if ( type == Schema.Type.MAP ) return linkToMap(schema);

    Link anchor = schemaAnchors.get(schema);
    if (anchor != null) {
      return new RstDocument().linkToAnchor(anchor.text, anchor.link).toString();
    }
    Link url = schemaUrls.get(schema);
    if (url != null) {
      return new RstDocument().link(url.text, url.link).toString();
    }
    // For example, an int32 schema with no registered link shows as "INT32".
    if (schema.type().isPrimitive()) {
      return schema.type().getName().toUpperCase(Locale.getDefault());
    }
    return schema.name();
  }

  protected String linkToArray(Schema schema) {
    Schema elementSchema = schema.valueSchema();
    if (elementSchema != null) return "Array of " + linkTo(elementSchema);
    // Throws rather than returning a partial description.
    throw new DataException("The array schema does not have a schema for its value");
  }

  protected String linkToMap(Schema schema) {
    Schema keySchema = schema.keySchema();
    Schema valueSchema = schema.valueSchema();
    if (keySchema != null && valueSchema != null) return "Map of " + linkTo(keySchema) + ", " + linkTo(valueSchema);
    throw new DataException("The map schema does not have schemas for its key and value");
  }

}
