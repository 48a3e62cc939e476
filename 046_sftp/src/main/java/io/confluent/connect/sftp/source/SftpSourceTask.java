/*
 * Gives the typed source tasks a shared Parser and addRecord, which picks each record's timestamp
 * and appends the record built by record().
 */
package io.confluent.connect.sftp.source;

import com.github.jcustenborder.kafka.connect.utils.data.Parser;

import java.util.Date;
import java.util.List;

import org.apache.kafka.connect.data.SchemaAndValue;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;

/**
 * Base of the tasks that parse file entries into typed Structs; it stamps each record with the
 * time that `timestamp.mode` selects.
 */
public abstract class SftpSourceTask<T extends SftpSourceConnectorConfig> extends AbstractSftpSourceTask<T> {
  protected Parser parser = new Parser();

  protected void addRecord(List<SourceRecord> records, SchemaAndValue key, SchemaAndValue value) {
    final Long timestamp;
    switch (this.config.timestampMode()) {
      case FIELD:
        // FIELD mode expects a java.util.Date under timestamp.field in the value Struct. Any other
        // value fails the cast, and a null one fails at getTime.
        timestamp = ((Date) ((Struct) value.value()).get(this.config.timestampField())).getTime();
        break;
      case FILE_TIME:
        timestamp = this.inputFileModifiedTime;
        break;
      case PROCESS_TIME:
        timestamp = System.currentTimeMillis();
        break;
      default:
        throw new UnsupportedOperationException(this.config.timestampMode() + " is not supported.");
    }
    records.add(record(key, value, timestamp));
  }
}
