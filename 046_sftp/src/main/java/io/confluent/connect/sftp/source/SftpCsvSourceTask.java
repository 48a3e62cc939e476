/*
 * Reads CSV rows from an SFTP input stream and turns each into a Kafka Connect key and value
 * Struct pair. configure builds a reader through createCsvReaderForInputStream, which runs
 * configureCsvReader to settle the column names from the schema or the header row, and then skips
 * to the stored offset. process pulls up to batchSize rows through parseNextRecord and parseField,
 * which fill the Structs by matching row positions to fieldNames. When whole-file pre-validation
 * is on and the batch starts at offset zero, process scans the rest of the file for short rows and
 * then reopens it at the post-batch offset. The csvReader and fieldNames fields are the state
 * these methods share.
 */
package io.confluent.connect.sftp.source;

import com.google.common.base.Joiner;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.ICSVParser;
import com.sun.istack.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SftpCsvSourceTask extends SftpSourceTask<SftpCsvSourceConnectorConfig> {
    private static final Logger log = LoggerFactory.getLogger(SftpCsvSourceTask.class);
    /**
     * Column names in row order: parseField puts row[i] into the field named fieldNames[i]. Only
     * configureCsvReader assigns it.
     */
    String[] fieldNames;
    private SftpCsvReaderWrapper csvReader;

    @Override
    protected SftpCsvSourceConnectorConfig config(Map<String, ?> settings) {
        return new SftpCsvSourceConnectorConfig(true, settings);
    }

    @Override
    protected void configure(InputStream inputStream, Map<String, String> metadata, Long lastOffset) throws IOException {
        log.trace("Configuring " + SftpCsvSourceTask.class.getSimpleName());
        // The reader is built and configured first, which may consume the header row, and only
        // then skipped ahead to lastOffset. Header handling therefore runs again every time a file
        // is reopened.
        this.csvReader = this.createCsvReaderForInputStream(inputStream);
        this.csvReader.fastForward(lastOffset);
    }

    /**
     * Peeks at the next row without consuming it. On an empty stream it returns early, so
     * this.fieldNames keeps its earlier value, which is null on first use.
     */
    protected void configureCsvReader(SftpCsvReaderWrapper localCsvReader) throws IOException {
        String[] fieldNames = null;

        // Always verify next row exists. If it does not, skip processing of the file this round
        String[] row = localCsvReader.peek();
        if (row == null) {
            log.trace("Reached end of CSV file. Skipping row.");
            return;
        }

        // Generate a schema from the first row if none is configured yet
        if (this.config.isSchemaGenerationEnabled() && (this.config.keySchema() == null || this.config.valueSchema() == null)) {
            log.info("Generating initial CSV schema.");
            callForUpdateCsvSchema(row);
        }

        // The default column order is the value schema's field order. The branches below may
        // replace it.
        fieldNames = this.setFields();

        // The header row is consumed here, so it is never emitted as data. The columns then map by
        // header position: for a header "id,name" with schema fields (name, id), row[0] goes to
        // id. Without schema generation, the header only has to contain the required fields.
        if (this.config.firstRowAsHeader()) {
            // Read the header row from the CSV file
            log.trace("Reading the header row.");
            String[] fileHeaderNames = localCsvReader.readNextQuietly();
            // Should we regenerate a new schema based on the new field names
            if (this.config.isSchemaGenerationEnabled()) {
                log.info("Updating CSV schema with header field names.");
                callForUpdateCsvSchema(fileHeaderNames);
            } else if (!this.headerRowIsValid(fileHeaderNames))
                {
                    throw new ConnectException(
                        String.format(
                            "The row header does not contain the required columns from the configured value schema %s",
                            "value.schema"));
                }
            fieldNames = fileHeaderNames;
        } else if (row.length != fieldNames.length && this.config.isSchemaGenerationEnabled()) {
            log.info("Schema has changed, updating CSV schema.");
            callForUpdateCsvSchema(row);
            fieldNames = this.setFields();
        } else if (row.length != fieldNames.length && !this.config.isSchemaGenerationEnabled()) {
            throw new ConnectException(
                String.format(
                    "The row schema has changed and the connector cannot generate a new schema because %s is set to false.",
                    "schema.generation.enabled"));
        }

        this.fieldNames = fieldNames;
    }

    /**
     * Builds the parser, reader and charset decoding from config, wraps the reader, and configures
     * it. process calls this again when it reopens a file.
     */
    private SftpCsvReaderWrapper createCsvReaderForInputStream(final InputStream fromInputStream) throws IOException {
        log.trace("Creating csvParser for input stream: {}", fromInputStream);
        ICSVParser csvParser = this.config.createCsvParserBuilder();
        InputStreamReader streamReader = new InputStreamReader(fromInputStream, this.config.charset());
        CSVReaderBuilder csvReaderBuilder = this.config.createCsvReaderBuilder(streamReader, csvParser);
        SftpCsvReaderWrapper reader = new SftpCsvReaderWrapper(csvReaderBuilder.build());
        configureCsvReader(reader);
        return reader;
    }

    @NotNull
    private String[] setFields() {
        String[] fieldNames;
        log.trace("Using fields from schema {}", this.config.valueSchema().name());
        fieldNames = new String[this.config.valueSchema().fields().size()];
        int index = 0;
        for (Field field : this.config.valueSchema().fields()) {
            fieldNames[index++] = field.name();
        }
        if (log.isDebugEnabled()) {
            log.debug("Field names from schema order. fields = {}", Joiner.on(", ").join(fieldNames));
        }
        return fieldNames;
    }

    @Override
    public long recordOffset() {
      final long result;
      // Returns -1 until a reader exists, which means no file has been configured yet.
      if (null == this.csvReader) {
        result = -1;
      } else {
        result = this.csvReader.getOffset();
      }
      return result;
    }
  
    @Override
    public synchronized boolean isLastRecord() {
        boolean isLastLine = false;
        try {
            isLastLine = this.csvReader.peek() == null;
        } catch (IOException e) {
            log.warn("Failed to check if this is last record for this file. Connector may get stuck", e);
        }
        return isLastLine;
    }    

    /**
     * Holds the Structs for one row, built from the schemas current at the time of construction.
     * clear() nulls both Structs to mark the row for skipping in addRecordsToBatch.
     */
    class Record {
        Struct keyStruct;
        Struct valueStruct;

        Record() {
            this.keyStruct = new Struct(config.keySchema());
            this.valueStruct = new Struct(config.valueSchema());
        }

        void clear() {
            this.keyStruct = null;
            this.valueStruct = null;
        }

        boolean isEmpty() {
            return this.keyStruct == null && this.valueStruct == null;
        }
    }
  
    /**
     * Returns null at end of file. A row shorter than fieldNames either fails the whole file or
     * yields a cleared record. Extra columns beyond fieldNames.length are ignored because
     * parseField loops only over fieldNames.
     */
    private Record parseNextRecord() throws IOException {
        String[] row = csvReader.readNext();
        if (row == null) {
            return null;
        }
        Record record = new Record();
        // If prevalidation of schema is enabled and a non-empty row is shorter than the schema,
        // fail the entire file. Otherwise clear the record object so it is skipped when
        // records are added to the batch.
        if (row.length < fieldNames.length) {
            // Example with a 3-field schema: a 2-column row throws when pre-validation is on. A
            // zero-length row, or any short row with pre-validation off, is silently skipped.
            if (this.config.isPreValidateEntireFileSchema() && row.length > 0) {
                throw new IOException(
                    "Record does not match the required schema with a field-count of " +
                        fieldNames.length +
                        " in file: \"" +
                        inputFileObject.getName() +
                        "\"");
            } else {
                record.clear();
                return record;
            }
        }
  

        parseField(row, record);
        log.trace("Processed {} lines of {}", csvReader.getOffset(), inputFileObject);
    
        return record;
    }

    @Override
    public List<SourceRecord> process() throws IOException {
        // Whole-file validation runs only when the reader is still at offset 0, which is the first
        // batch of a file.
        boolean performFileValidation = this.config.isPreValidateEntireFileSchema() && (this.csvReader.getOffset() == 0);
    
        List<SourceRecord> records = new ArrayList<>(this.config.batchSize());
        // Cleared records are not added, so skipped rows do not count toward batchSize. Only end
        // of file stops the loop early.
        while (records.size() < this.config.batchSize()) {
            Record record = parseNextRecord();
            if (record == null) {
                break;
            }
            addRecordsToBatch(records, record);
        }
        // If prevalidation is enabled and we successfully generated a batch with no errors, we should double check the rest of the file for schema issues.
        if (!records.isEmpty() && performFileValidation && !this.csvReader.isEof()) {
            // store the current file pointer position to be able to retry parse after performing file scan
            long postBatchOffset = this.csvReader.getOffset();
            // scan though the rest of the file to validate the schema on all of it
            Record record;
            // parseNextRecord throws on the first short row, so a bad row anywhere in the file
            // fails it before this first batch is returned.
            do {
                record = parseNextRecord();
            } while (record != null);
            
            // reopen the file for processing
            inputFileObject.close();
            // The scan consumed the stream, so the file is reopened and skipped to the position
            // right after the batch. The next process call then continues from there.
            csvReader = createCsvReaderForInputStream(inputFileObject.openStream());
            csvReader.fastForward(postBatchOffset);
        }
        return records;
    }
    
    private void addRecordsToBatch(List<SourceRecord> records, Record record) {
        if (!record.isEmpty()) {
            addRecord(
                    records,
                    new SchemaAndValue(record.keyStruct.schema(), record.keyStruct),
                    new SchemaAndValue(record.valueStruct.schema(), record.valueStruct)
            );
        }
    }

    /**
     * The literal "NULL" and the empty string both become null before parsing. Columns whose names
     * are not in the value schema are skipped. Each key-schema field parses the same input again
     * with the key field's schema. Value parse errors are rethrown with the field name and offset,
     * while key parse errors propagate unwrapped.
     */
    private void parseField(String[] row, Record record) {
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            log.trace("Processing field {}", fieldName);
            String input = row[i];
            log.trace("Input = '{}'", input);
            Object fieldValue = null;

            if (null != input) {
                if (input.equals("NULL") || input.equals("")) {
                    input = null;
                }
            }

            try {
                Field keyField = this.config.valueSchema().field(fieldName);
                if (null != keyField) {
                    fieldValue = this.parser.parseString(keyField.schema(), input);
                    log.trace("Output = '{} {}'", fieldValue, keyField.schema());
                    record.valueStruct.put(keyField, fieldValue);
                } else {
                    log.trace("Field {} is not defined in the schema.", fieldName);
                }
            } catch (Exception ex) {
                String message = String.format(
                    "Exception thrown while parsing data for '%s'. At record number=%s",
                    fieldName,
                    this.csvReader.getOffset().toString()
                );
                throw new ConnectException(message, ex);
            }

            Field keyField = this.config.keySchema().field(fieldName);
            if (null != keyField) {
                fieldValue = this.parser.parseString(keyField.schema(), input);
                log.trace("Setting key field '{}' to '{}'", keyField.name(), fieldValue);
                record.keyStruct.put(keyField, fieldValue);
            }
        }
    }

    @Override
    public void start(Map<String, String> settings) {
        super.start(settings);
        // Rebuilds this.config from the raw settings after the base start has run.
        this.config = this.config(settings);
    }

    /**
     * Only non-optional value fields must appear among the header names. Order and extra columns
     * do not matter: with required fields id and name, the header "name,x,id" passes.
     */
    protected boolean headerRowIsValid(String[] headerRow) {
        Set<String> headerRowFields = new HashSet<>(Arrays.asList(headerRow));
        for (Field f : this.config.valueSchema().fields()) {
            if (!f.schema().isOptional() && !headerRowFields.contains(f.name())) {
                return false;
            }
        }
        return true;
    }
}
