package io.confluent.connect.oracle.cdc.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A mapping between a JDBC result set and the {@link Schema} representing the {@link ResultSet}.
 *
 */
public final class SchemaMapping {
    private static final Logger log = LoggerFactory.getLogger(SchemaMapping.class);

    /**
     * Create a {@link Builder} to construct the mapping logic given the Kafka Connect schema to be populated.
     *
     * @param schema the schema; may not be null
     * @return the builder for the mapping; never null
     */
    public static Builder create(Schema schema) {
        return new Builder(schema);
    }

    /**
     * Converters are kept in insertion order. Adding a field a second time replaces its converter
     * but keeps its first position.
     */
    public static class Builder {
        private final Schema schema;
        private final Map<String, ColumnConverter<?>> convertersByFieldName = new LinkedHashMap<>();

        protected Builder(Schema schema) {
            this.schema = Objects.requireNonNull(schema);
        }

        /**
         * Add to this mapping logic for the specified field, and use the given function to obtain the field value
         * and set on that field in the Struct.
         *
         * @param fieldName the name of the field on the struct that is to be set; may not be null
         * @param converter the function to obtain the value from the ResultSet; may not be null
         * @param <T>       the type of value
         * @return this builder so methods can be chained together; never null
         */
        public <T> Builder addColumn(
                String fieldName,
                ColumnConverter<T> converter
        ) {
            Objects.requireNonNull(fieldName);
            Objects.requireNonNull(converter);
            // Schema.field returns null for an unknown name, so an unknown field fails on the next
            // line with a NullPointerException.
            Field field = schema.field(fieldName);
            convertersByFieldName.put(field.name(), converter);
            return this;
        }

        /**
         * Add to this mapping logic for the specified field, and use the given functions and listeners to obtain the field value
         * and set on that field in the Struct.
         *
         * @param fieldName the name of the field on the struct that is to be set; may not be null
         * @param converter the function to obtain the value from the ResultSet; may not be null
         * @param listener  the listener whose function is called when the value has been read
         * @param <T>       the type of value
         * @return this builder so methods can be chained together; never null
         */
        public <T> Builder addColumn(
                String fieldName,
                ColumnConverter<T> converter,
                Consumer<T> listener
        ) {
            Objects.requireNonNull(converter);
            Objects.requireNonNull(listener);
            // The listener sees the converter's raw result before the wasNull check. A SQL NULL in
            // a primitive column reaches it as 0 or false.
            return addColumn(fieldName, resultSet -> {
                T result = converter.convert(resultSet);
                listener.accept(result);
                return result;
            });
        }

        /**
         * Build the {@link SchemaMapping} using the supplied configuration.
         *
         * @return the {@link SchemaMapping}; never null
         */
        public SchemaMapping build() {
            // At least one column must be added; an empty mapping is rejected only by the
            // constructor's assert when assertions are enabled.
            return new SchemaMapping(schema, convertersByFieldName);
        }
    }

    /**
     * @param tableId the table identifier; may not be null
     * @param schemaName the name of the schema; may not be null
     * @param columnDefinitions the column definitions keyed by their id; may not be null or empty
     * @param database the database-specific helper; may not be null
     * @return the schema mapping; never null
     */
    public static SchemaMapping create(TableId tableId,
                                       String schemaName,
                                       Map<ColumnId, ColumnDefinition> columnDefinitions,
                                       DatabaseUtils database) {
        Map<String, ColumnConverter<?>> colConvertersByFieldName = new LinkedHashMap<>();
        SchemaBuilder builder = SchemaBuilder.struct().name(schemaName);
        StringBuilder msgBuilder = new StringBuilder();
        msgBuilder.append("Schema mapping for '").append(tableId).append("'").
                append(" (schema name='").append(schemaName).append("')\n");
        // The counter is incremented before the skip check, so a column without a field still uses
        // up its number. The third definition in map iteration order reads column 3 even if the
        // second is skipped.
        int columnNumber = 0;
        for (ColumnDefinition colDefn : columnDefinitions.values()) {
            ++columnNumber;
            String fieldName = database.addFieldToSchema(colDefn, builder);
            // A null field name means this column gets no field and no converter.
            if (fieldName == null) {
                continue;
            }
            Field field = builder.field(fieldName);
            ColumnMapping mapping = new ColumnMapping(colDefn, columnNumber, field);
            msgBuilder.append("    ").append(mapping).append("\n");
            ColumnConverter<?> converter = database.createColumnConverter(mapping);
            colConvertersByFieldName.put(fieldName, converter);
        }
        Schema schema = builder.build();
        // The message is built regardless of the check; the guard only skips the logging call.
        if (log.isDebugEnabled()) {
            log.debug(msgBuilder.toString());
        }
        return new SchemaMapping(schema, colConvertersByFieldName);
    }

    private final Schema schema;
    private final List<FieldSetter> fieldSetters;

    private SchemaMapping(
            Schema schema,
            Map<String, ColumnConverter<?>> convertersByFieldName
    ) {
        assert schema != null;
        assert convertersByFieldName != null;
        assert !convertersByFieldName.isEmpty();
        this.schema = schema;
        List<FieldSetter> fieldSetters = new ArrayList<>(convertersByFieldName.size());
        // Field setters follow the map's insertion order, so columns are read in that order for
        // every row.
        for (Map.Entry<String, ColumnConverter<?>> entry : convertersByFieldName.entrySet()) {
            ColumnConverter<?> converter = entry.getValue();
            Field field = schema.field(entry.getKey());
            assert field != null;
            fieldSetters.add(new FieldSetter(converter, field));
        }
        this.fieldSetters = Collections.unmodifiableList(fieldSetters);
    }

    /**
     * Get the {@link Schema} associated with this mapping.
     *
     * @return the schema
     */
    public Schema schema() {
        return schema;
    }

    /**
     * Get the mapping logic for a single row of a {@link ResultSet}.
     *
     * @return the field setters for a row; never null
     */
    public List<FieldSetter> fieldSetters() {
        return fieldSetters;
    }

    /**
     * This reads the row the result set currently points at; advancing the cursor is the caller's
     * job. Each call returns a new Struct.
     */
    public Struct nextRow(ResultSet resultSet) throws SQLException {
        Struct record = new Struct(schema);
        for (SchemaMapping.FieldSetter fieldSetter : fieldSetters()) {
            fieldSetter.setField(record, resultSet);
        }
        return record;
    }

    @Override
    public String toString() {
        return "Mapping for " + schema.name();
    }

    /**
     * The logic for setting a single {@link Struct} field from a single row of a {@link ResultSet}.
     */
    public static final class FieldSetter {
        private final ColumnConverter<?> converter;
        private final Field field;

        private FieldSetter(
                ColumnConverter<?> converter,
                Field field
        ) {
            this.converter = converter;
            this.field = field;
        }

        public Field field() {
            return field;
        }

        public void setField(Struct struct, ResultSet resultSet) throws SQLException {
            Object value = converter.convert(resultSet);
            // wasNull describes the last column read, so it must follow the converter directly. It
            // turns 0 or false from primitive getters back into null.
            if (resultSet.wasNull()) {
                // Struct.put validates the value, so a null for a non-optional field throws a
                // DataException.
                struct.put(field, null);
            } else {
                struct.put(field, value);
            }
        }

        @Override
        public String toString() {
            return field.name();
        }
    }

    /**
     * A function that can obtain a value for a field from the current row of a {@link ResultSet}. This function should
     * throw a {@link SQLException} when the column's value cannot be obtained.
     *
     * @param <T> the type of value
     */
    @FunctionalInterface
    static interface ColumnConverter<T> {

        /**
         * Get from the ResultSet the value for a column.
         *
         * @param rs the result set
         * @return the value
         * @throws SQLException if there is a problem accessing the ResultSet
         */
        T convert(ResultSet rs) throws SQLException;
    }
}
