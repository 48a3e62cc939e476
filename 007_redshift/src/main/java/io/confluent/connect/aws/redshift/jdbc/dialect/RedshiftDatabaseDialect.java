/*
 * Maps Kafka Connect field types to SQL types for Redshift, and the nested provider makes the JDBC
 * sink pick this dialect for URLs with the redshift subprotocol. Plain strings and plain bytes get
 * their own column types. Every other field goes to the generic dialect.
 */
package io.confluent.connect.aws.redshift.jdbc.dialect;

import io.confluent.connect.jdbc.dialect.DatabaseDialect;
import io.confluent.connect.jdbc.dialect.DatabaseDialectProvider;
import io.confluent.connect.jdbc.dialect.GenericDatabaseDialect;
import io.confluent.connect.jdbc.sink.metadata.SinkRecordField;
import org.apache.kafka.common.config.AbstractConfig;

/**
 * Dialect of Amazon Redshift (subprotocol "redshift"): PostgreSQL's SQL, with Redshift's widest
 * VARCHAR for strings and VARBYTE for bytes. Redshift has no upsert.
 */
public class RedshiftDatabaseDialect extends GenericDatabaseDialect {

  public static class Provider extends DatabaseDialectProvider.SubprotocolBasedProvider {
    public Provider() {
      super(RedshiftDatabaseDialect.class.getSimpleName(), "redshift");
    }

    @Override
    public DatabaseDialect create(AbstractConfig config) {
      return new RedshiftDatabaseDialect(config);
    }
  }

  public RedshiftDatabaseDialect(AbstractConfig config) {
    super(config);
  }

  @Override
  protected String getSqlType(SinkRecordField field) {
    // Only fields without a schema name are overridden. Logical types such as Decimal, whose
    // schema type is BYTES, keep the generic mapping instead of becoming VARBYTE.
    if (field.schemaName() == null) {
      switch (field.schemaType()) {
        case STRING:
          return "VARCHAR(65535)";
        case BYTES:
          return "VARBYTE";
        default:
      }
    }
    return super.getSqlType(field);
  }
}
