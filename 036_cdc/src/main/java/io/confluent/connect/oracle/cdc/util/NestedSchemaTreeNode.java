/*
 * Turns tokenized dotted field names into a tree whose leaves become optional string fields and
 * whose inner nodes become optional structs. The static factory makeSchemaTree grows one path per
 * configured field from a "root" node. makeSchema then builds and caches the Connect schema
 * recursively, and makeStruct fills a Struct from a flat map keyed by dotted paths. The tree must
 * be complete before a schema is cached, because makeStruct reuses an existing cache.
 */
package io.confluent.connect.oracle.cdc.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NestedSchemaTreeNode {

  private static final Logger log = LoggerFactory.getLogger(NestedSchemaTreeNode.class);
  /**
   * Tokens from index 5 onward are joined into a single leaf; for example, a,b,c,d,e,f,g nests
   * a.b.c.d.e and gives the leaf the name "f.g".
   */
  public static final int NESTED_STRUCT_MAX_LAYERS = 6;

  private String name;
  private List<NestedSchemaTreeNode> children;
  private Map<String, NestedSchemaTreeNode> nameToChild;
  /**
   * A node starts as a leaf and stops being one on its first addChild call; this flag never turns
   * back to true.
   */
  private boolean isLeaf;
  /**
   * Set by makeSchema on each node it visits; makeStruct builds the schema only when this is still
   * null.
   */
  private Schema schemaCache;

  public NestedSchemaTreeNode(String name) {
    this.name = name;
    this.children = new LinkedList<>();
    this.nameToChild = new HashMap<>();
    this.isLeaf = true;
  }

  public String name() {
    return name;
  }

  public NestedSchemaTreeNode getChild(String name) {
    return nameToChild.get(name);
  }

  public List<NestedSchemaTreeNode> children() {
    return children;
  }

  /**
   * A duplicate name returns false and keeps the existing child unchanged.
   */
  public boolean addChild(String name) {
    if (nameToChild.containsKey(name)) {
      return false;
    }
    NestedSchemaTreeNode child = new NestedSchemaTreeNode(name);
    children.add(child);
    nameToChild.put(name, child);
    this.isLeaf = false;
    return true;
  }

  public boolean isLeaf() {
    return isLeaf;
  }

  /**
   * Children keep insertion order, so fields appear in the order they were first seen; each call
   * also refreshes every descendant's cache.
   */
  public Schema makeSchema() {
    if (isLeaf) {
      schemaCache = Schema.OPTIONAL_STRING_SCHEMA;
      return schemaCache;
    }
    SchemaBuilder builder = SchemaBuilder.struct().optional();
    for (NestedSchemaTreeNode node : children) {
      builder.field(node.name(), node.makeSchema());
    }
    schemaCache = builder.build();
    return schemaCache;
  }

  /**
   * Each value is looked up by path + "." + child name; for example, with path "p" and leaf b
   * under a, the key is "p.a.b". A missing key puts null, which the optional schema allows.
   */
  public Struct makeStruct(Map<String, String> fieldNameToValue, String path) {
    if (schemaCache == null) {
      makeSchema();
    }
    Struct struct = new Struct(schemaCache);
    children.stream().forEach(child -> {
      if (child.isLeaf()) {
        struct.put(child.name(), fieldNameToValue.get(path + "." + child.name()));
      } else {
        struct.put(child.name(), child.makeStruct(fieldNameToValue, path + "." + child.name()));
      }
    });
    return struct;
  }

  /**
   * Only the map's values are used; each one selects its token list, which grows a path from the
   * root.
   */
  public static NestedSchemaTreeNode makeSchemaTree(Map<String, String> fieldConfigToFieldName,
      Map<String, List<String>> fieldNameToTokens) {
    NestedSchemaTreeNode root = new NestedSchemaTreeNode("root");
    fieldConfigToFieldName.values().forEach(v -> {
      List<String> tokens = fieldNameToTokens.get(v);
      root.growTree(tokens, 0);
    });
    return root;
  }

  private void growTree(List<String> tokens, int n) {
    // Out-of-range indexes are clamped to the valid range rather than rejected.
    if (n < 0) {
      log.debug("Layer index should not be negative. It will be treated as 0.");
      n = 0;
    }

    if (n >= tokens.size()) {
      log.debug("Layer index should less than the count of tokens. It will be treated as the last index.");
      n = tokens.size() - 1;
    }

    // This is the terminal case, reached either at the depth cap or at the last token; the
    // remaining tokens form one leaf name.
    if (n == NESTED_STRUCT_MAX_LAYERS - 1 || n == tokens.size() - 1) {
      if (!this.addChild(String.join(".", tokens.subList(n, tokens.size())))) {
        throw new ConnectException(String.format("Duplicated nested schema path: %s!",
            String.join(".", tokens)));
      }
    } else {
      String token = tokens.get(n);
      // An existing inner node is reused, but an existing leaf with the same token is a conflict;
      // for example, adding "a" and then "a.b" throws here.
      if (!this.addChild(token) && this.getChild(token).isLeaf()) {
          throw new ConnectException(String.format(
              "%s was added as leaf node, but is being treated as non-leaf node", token));
      }
      this.getChild(token).growTree(tokens, n + 1);
    }
  }
}
