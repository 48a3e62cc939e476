package io.confluent.connect.oracle.cdc.database;

import io.confluent.connect.oracle.cdc.util.IdFormatter;
import io.confluent.connect.utils.validators.Validators;

import java.util.Objects;

import org.apache.kafka.common.config.ConfigDef;

/**
 * The identifier for a table.
 *
 * <p>Instances of this class exist in a zoo of different formats. These includes:
 * <ol>
 *     <li>The java object representation</li>
 *     <li>The unquoted format accepted by the configuration</li>
 *     <li>The DB specific unquoted format that is used in DB-specific SQL statements</li>
 *     <li>The DB specific fully qualified name format that is used in DB-specific SQL statements</li>
 *     <li>An ID format that is consistent for this adapter, e.g. in generated Kafka topic names</li>
 * </ol>
 *
 */
public class TableId implements Comparable<TableId> {

    /**
     * The validator that accepts only unquoted fully qualified table names.
     */
    public static final ConfigDef.Validator UNQUOTED_VALIDATOR = Validators.pattern("[^.]+[.][^.]+[.][^.]+");

    /**
     * Parse the unquoted representation of a table id fully qualified with its catalog and schema.
     * @param fqn the unquoted fully qualified name of the table
     * @return the identifier
     */
    public static TableId parseUnquoted(String fqn) {
        // The input is expected to have passed UNQUOTED_VALIDATOR, which requires exactly three
        // non-empty dot-separated parts such as "DB.HR.EMP". The assert is checked only when
        // assertions are enabled.
        String[] parts = fqn.split("[.]");
        assert parts.length == 3 : "FQN should have 3 identifiers";
        return new TableId(parts[0], parts[1], parts[2]);
    }

    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    /**
     * The hash is computed once from the schema and table names only, matching equals.
     */
    private final int hash;
    private final String simpleFormattedString;

    /**
     * Get the string representation of a table ID having the form "catalog.schema.table", without applying
     * any quoting but using the given formatter.
     * @param id the parsed representation of the table ID; may not be null
     * @param formatter the formatter to be used
     * @return the unquoted representation of the table ID
     */
    protected static String tableIdAsString(TableId id, IdFormatter formatter) {
        return String.join(".",formatter.format(id.catalogName()),formatter.format(id.schemaName()),formatter.format(id.tableName()));
    }

    /**
     * Create a table ID.
     * @param catalogName the name of the catalog to which the table belongs; may be null
     * @param schemaName the name of the schema to which the table belongs; may not be null
     * @param tableName the name of the table; may not be null
     */
    public TableId(String catalogName, String schemaName, String tableName) {
        this.catalogName = catalogName;
        this.schemaName = Objects.requireNonNull(schemaName);
        this.tableName = Objects.requireNonNull(tableName);
        // The catalog is excluded from hashing, equality and ordering, so ids that differ only in
        // catalog are equal.
        this.hash = Objects.hash(schemaName, tableName);
        // This must run after the fields are assigned, because tableIdAsString reads them through
        // the accessors.
        this.simpleFormattedString = tableIdAsString(this, IdFormatter.SIMPLE);
    }

    /**
     * Get this table's catalog name.
     * @return the catalog name; may be null
     */
    public String catalogName() {
        return catalogName;
    }

    /**
     * Get this table's schema name.
     * @return the schema name; never null
     */
    public String schemaName() {
        return schemaName;
    }

    /**
     * Get this table's name.
     * @return the table name; never null
     */
    public String tableName() {
        return tableName;
    }

    public boolean hasSchema(String schema) {
        // A null argument returns false rather than throwing.
        return this.schemaName().equals(schema);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof TableId) {
            TableId that = (TableId) obj;
            return Objects.equals(this.schemaName, that.schemaName) &&
                    Objects.equals(this.tableName, that.tableName);
        }
        return false;
    }

    @Override
    public int compareTo(TableId that) {
        // The ordering uses schema, then table, and ignores the catalog, consistent with equals.
        if ( that == this ) return 0;
        int diff;
        diff = this.schemaName.compareTo(that.schemaName);
        if ( diff != 0 ) return diff;
        return this.tableName.compareTo(that.tableName);
    }

    @Override
    public String toString() {
        return simpleFormattedString;
    }


    /**
     * Return the string representation of this {@link TableId} using the specified formatter.
     *
     * @return the string representation
     */
    public String toString(IdFormatter formatter) {
        // An identity check on SIMPLE returns the cached string; other formatters build a new one
        // on each call.
        if ( formatter == IdFormatter.SIMPLE ) return simpleFormattedString;
        return tableIdAsString(this, formatter);
    }


    /**
     * Get the string representation of a table ID having the form "schema.table", with each component
     * formatted by the given formatter.
     *
     * @return the formatted representation of the table ID
     */
    public String fullyQualifiedName(IdFormatter formatter) {
        // Unlike toString, this omits the catalog.
        return String.join(".",formatter.format(schemaName()),formatter.format(tableName()));
    }

}
