/*
 * Writes sink records as CSV rows to a remote file that is created when the writer is built. With
 * column-name extraction on, the first record is turned into schemaless JSON, and its sorted
 * top-level keys become a header row and fix the column order. Each later record is converted the
 * same way, and its values are placed under those columns. With extraction off, the text of each
 * value is split on the separator and written as a row. commit flushes the CSV writer and then
 * commits the SFTP stream, while close only closes the writer.
 */
package io.confluent.connect.sftp.sink.format.csv;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.opencsv.CSVWriter;

import io.confluent.connect.sftp.sink.storage.SftpOutputStream;
import io.confluent.connect.sftp.sink.storage.SftpSinkStorage;
import io.confluent.connect.storage.format.RecordWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.DataException;
import org.apache.kafka.connect.errors.RetriableException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Control how the CSV rows will be written to Sftp
 */
public class CsvRecordWriter implements RecordWriter {
	private static final Logger log = LoggerFactory.getLogger(CsvRecordWriter.class);

	private final CSVWriter writer;
	private final SftpOutputStream sftpOut;
	private final String separatorCharAsString;
	/**
	 * This is set at most once, from the first record written with extraction on. It stays null
	 * until then, and stays null for good when extraction is off.
	 */
	private List<String> columnNames;
	private final boolean shouldExtractColumnNames;
	private final JsonConverter jsonConverter;
	private final JsonParser jsonParser;

	public CsvRecordWriter(
		SftpSinkStorage storage,
		Character separatorChar,
		String filename,
		boolean extractColumnNames
	) {
		// The remote file is created as soon as the writer is constructed, before any record
		// arrives.
		this.sftpOut = storage.create(filename, true);
		this.separatorCharAsString = separatorChar.toString();
		// A double quote serves as both the quote and the escape character, so an embedded quote
		// is doubled, and each row ends with a newline.
		this.writer = new CSVWriter(
			new OutputStreamWriter(this.sftpOut, Charset.defaultCharset()),
			separatorChar, '"', '"', "\n"
		);
		this.shouldExtractColumnNames = extractColumnNames;

		// Initialize json-converter to extract json from SinkRecords
		this.jsonConverter = new JsonConverter();
		Map<String, Object> converterConfig = new HashMap<>();
		// Without schemas the converter emits only the value's JSON and no schema/payload
		// envelope, so the parsed object's keys are the record's own fields.
		converterConfig.put("schemas.enable", "false");
		this.jsonConverter.configure(converterConfig, false);
		this.jsonParser = new JsonParser();
	}

	@Override
	public void write(SinkRecord record) {
		// Extract column names from existing records at start of CSV if not already done
		if (this.columnNames == null && this.shouldExtractColumnNames) {
			// Only the first record fixes the columns, so keys that first appear in later records
			// are never added.
			this.columnNames = extractColumnNamesFromRecords(record);
			// The returned list is never null. A record whose object has no keys leaves an empty
			// list, which skips the header, and because columnNames is now set, extraction is not
			// tried again.
			if (this.columnNames != null && this.columnNames.size() > 0) {
				writeToFileAsCSV(this.columnNames.toArray(new String[0]));
			} else {
				log.warn("No column header/keys found for this CSV writer.");
			}
		}

		// Use json handler when column names are available, else handle as plain-text CSV.
		if (this.shouldExtractColumnNames && this.columnNames != null) {
			// With extraction on, columnNames is always set by this point, because
			// extractColumnNamesFromRecords returns a list or throws. The plain path is therefore
			// taken only when extraction is off.
			handleJsonWrite(record);
		} else {
			handlePlainCsvWrite(record);
		}
	}

	private List<String> extractColumnNamesFromRecords(SinkRecord sinkRecord) {
		log.trace("Checking if new records can be handled as JSON for csv conversion");
		try {
			byte[] jsonBytes = this.jsonConverter.fromConnectData(
				sinkRecord.topic(), sinkRecord.valueSchema(), sinkRecord.value()
			);
			JsonObject jsonObject = this.jsonParser
				.parse(new String(jsonBytes, StandardCharsets.UTF_8))
				.getAsJsonObject();
			// For a value {"b":2,"a":"x"} the keys come out as [b, a] or in any order, and sorting
			// gives the header a,b.
			List<String> valueKeys = jsonObject
				.keySet()
				.stream()
				.collect(Collectors.toList());
			// Sort keys for a stable column order
			Collections.sort(valueKeys);
			return valueKeys;
		} catch (DataException | IllegalStateException | JsonSyntaxException e) {
			log.trace("Exception while parsing records as json for column headers.", e);
			// A value that is not an object, such as a bare string, makes getAsJsonObject throw
			// IllegalStateException and is reported here as a DataException.
			throw new DataException(
				"Expected structured data for this CSV sink record. Please make "
					+ "sure you are sending key-value pairs as record value, or set "
					+ "`csv.extract.column.names` property as false",
				e
			);
		} catch (Exception e) {
			log.error("Failed to extract CSV columns with JsonConverter", e);
			throw new ConnectException("Exception while creating CSV headers from Sink record", e);
		}
	}

	private void handleJsonWrite(SinkRecord record) {
		try {
			byte[] jsonBytes = this.jsonConverter
				.fromConnectData(record.topic(), record.valueSchema(), record.value());
			JsonObject jsonObject = this.jsonParser
				.parse(new String(jsonBytes, StandardCharsets.UTF_8))
				.getAsJsonObject();
			// The row follows header order. For header [a, b] and a record {"a":1,"c":3}, the row
			// is ["1", ""], and the unknown key c is dropped.
			String[] row = new String[this.columnNames.size()];
			for (int i = 0; i < this.columnNames.size(); i++) {
				if (jsonObject.has(this.columnNames.get(i))) {
					try {
						// Values that getAsString rejects are written as their JSON text. A nested
						// object becomes {"x":1}, a JSON null becomes null and an array of other than
						// one element becomes [1,2].
						row[i] = jsonObject.get(this.columnNames.get(i)).getAsString();
					} catch (UnsupportedOperationException | IllegalStateException e) {
						row[i] = jsonObject.get(this.columnNames.get(i)).toString();
					}
				} else {
					row[i] = "";
				}
			}
			writeToFileAsCSV(row);
		} catch (DataException | IllegalStateException | JsonSyntaxException e) {
			throw new DataException(
				"Expected structured data for this CSV sink record. Please make "
					+ "sure you are sending key-value pairs as record value, or set "
					+ "`csv.extract.column.names` property as false",
				e
			);
		} catch (Exception e) {
			log.error("Failed to write record as CSV with JsonConvertor", e);
			throw new ConnectException("Writing records failed", e);
		}
	}

	private void handlePlainCsvWrite(SinkRecord record) {
		// Write assuming record is a row formatted with separator-char
		String[] values = record.value().toString().split(this.separatorCharAsString);
		// split treats the separator as a regular expression and drops trailing empty strings, so
		// "x,y,," gives [x, y]. The CSV writer then quotes each piece as needed.
		writeToFileAsCSV(values);
	}

	private void writeToFileAsCSV(String[] values) {
		try {
			// Passing false makes the writer quote only the fields that need it, rather than every
			// field.
			this.writer.writeNext(values, false);
		} catch (Exception e) {
			log.error("Failed to write CSV values to file", e);
			throw new ConnectException("Writing records failed", e);
		}
	}

	@Override
	public void commit() {
		// flush the file and commit to the sftp server
		try {
			// Flushing first pushes buffered rows into the SFTP stream, so the commit covers every
			// row written so far.
			this.writer.flush();
			this.sftpOut.commit();
		} catch (IOException e) {
			throw new RetriableException("Record commit failed", e);
		}
	}

	@Override
	public void close() {
		// just close the file, the file may or may not have been committed
		if (this.writer != null) {
			try {
				// Closing the CSV writer also closes the OutputStreamWriter it wraps, which in
				// turn closes the SFTP stream beneath it.
				this.writer.close();
				log.info("Sftp record writer closed");
			} catch (IOException e) {
				throw new ConnectException("Close of record stream failed", e);
			}
		}
	}
}
