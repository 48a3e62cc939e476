/*
 * Turns text column values from Oracle change records into Kafka Connect values for a target
 * schema. convertTo picks a parser by the schema's type and logical name. Date and timestamp text
 * is read in the configured time zones, where the date zone falls back to the general zone when it
 * is absent. Bytes text is taken either as a HEXTORAW('...') literal, decoded from hex, or as
 * plain text encoded as UTF-8.
 */
package io.confluent.connect.oracle.cdc.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Objects;
import java.util.TimeZone;

import oracle.sql.RAW;

import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.connect.data.Date;
import org.apache.kafka.connect.data.Decimal;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.data.Values;
import org.apache.kafka.connect.errors.DataException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructConverter {
    private static final Logger log = LoggerFactory.getLogger(StructConverter.class);
    /**
     * Zone for parsing timestamps; the constructors make sure it is never null.
     */
    private final TimeZone defaultTimezone;
    /**
     * Zone for date-only values; it may be null, and then defaultTimezone is used instead.
     */
    private final TimeZone defaultTimezoneDate;
    private static final String HEXTORAW_FUNCTION_START = "HEXTORAW('";
    private static final String HEXTORAW_FUNCTION_END = "')";

    public StructConverter() {
        defaultTimezone = TimeZone.getTimeZone("UTC");
        defaultTimezoneDate = TimeZone.getTimeZone("UTC");
    }

    /**
     * Only the first zone is checked for null, so a null date zone is allowed and means "fall back
     * to the general zone".
     */
    public StructConverter(TimeZone defaultTimeZone, TimeZone defaultTimezoneDate) {
        this.defaultTimezone = Objects.requireNonNull(defaultTimeZone);
        this.defaultTimezoneDate = defaultTimezoneDate;
    }

    /**
     * Returns null for any schema type not listed, such as structs, arrays and maps.
     */
    public final Object convertTo(Schema toSchema, String value) {

        switch (toSchema.type()) {
            case BOOLEAN:
                // Each primitive case parses the text as a string schema, so Values applies its
                // own parsing rules and throws DataException on text it cannot read.
                return Values.convertToBoolean(Schema.STRING_SCHEMA, value);
            case INT8:
                return Values.convertToByte(Schema.STRING_SCHEMA, value);
            case INT16:
                return Values.convertToShort(Schema.STRING_SCHEMA, value);
            case INT32:
                if (Date.LOGICAL_NAME.equals(toSchema.name())) {
                    return defaultTimezoneDate == null ?
                            StringUtils.parseOracleDate(value, defaultTimezone) :
                            StringUtils.parseOracleDate(value, defaultTimezoneDate);
                }
                return Values.convertToInteger(Schema.STRING_SCHEMA, value);
            case INT64:
                // Both zones are passed on, so the parser can use the date zone when the text
                // holds only a date.
                if (Timestamp.LOGICAL_NAME.equals(toSchema.name())) {
                    return
                            Values.convertToTimestamp(Schema.INT64_SCHEMA,
                                    StringUtils.parseOracleTimestampOrDate(value, defaultTimezone, defaultTimezoneDate)
                            );
                }
                return Values.convertToLong(Schema.STRING_SCHEMA, value);
            case FLOAT32:
                return Values.convertToFloat(Schema.STRING_SCHEMA, value);
            case FLOAT64:
                return Values.convertToDouble(Schema.STRING_SCHEMA, value);
            case STRING:
                return Values.convertToString(Schema.STRING_SCHEMA, value);
            case BYTES:
                if (Decimal.LOGICAL_NAME.equals(toSchema.name())) {
                    // The scale comes from the schema parameters, with 0 as the default. The text
                    // is parsed exactly, and setScale has no rounding mode. "12.5" at scale 2
                    // gives 12.50, but "1.234" at scale 2 throws ArithmeticException.
                    String scale = toSchema.parameters().getOrDefault(Decimal.SCALE_FIELD, "0");
                    BigDecimal converted = new BigDecimal(value);
                    return converted.setScale(Integer.parseInt(scale));
                }
                return convertToBytes(value);
            default:
                return null;
        }
    }

    /**
     * The target schema is the optional bytes schema, so null input always returns null.
     */
    public static byte[] convertToBytes(Object value) throws DataException {
        final Schema toSchema = Schema.OPTIONAL_BYTES_SCHEMA;
        if (value == null) {
            if (toSchema.isOptional())
                return null;
            throw new DataException("Unable to convert a null value to a schema that requires a value");
        } else if (value instanceof ByteBuffer) {
            return Utils.toArray((ByteBuffer) value);
        } else if (value instanceof byte[]) {
            return (byte[]) (byte[]) value;
        } else if (value instanceof String) {
            String input = (String) value;
            // Any string not wrapped in HEXTORAW(' and ') is treated as text and returned as its
            // UTF-8 bytes.
            if (!isHexToRawFunctionCall(input)) {
                return input.getBytes(StandardCharsets.UTF_8);
            }

            try {
                return getByteArrFromHexToRawValue(input);
            } catch (SQLException e) {
                // A hex decoding failure is only logged here; control then falls through to the
                // DataException below.
                log.error("Unable to convert value: {} to byte array", input, e);
            }
        }
        // Reached for input types other than ByteBuffer, byte[] and String, and for HEXTORAW
        // strings that could not be decoded.
        throw new DataException("Unable to convert " + value + " (" + value.getClass() + ") to " + toSchema);
    }

    private static byte[] getByteArrFromHexToRawValue(String hexToRawValue) throws SQLException {
        // Removes the 10-character prefix and the 2-character suffix, so HEXTORAW('0A1B') leaves
        // 0A1B. The caller has already checked that both parts are present.
        String extractedHexString = hexToRawValue.substring(HEXTORAW_FUNCTION_START.length(), hexToRawValue.length() - HEXTORAW_FUNCTION_END.length());

        return RAW.hexString2Bytes(extractedHexString);
    }

    private static boolean isHexToRawFunctionCall(String value) {
        return value != null && value.startsWith(HEXTORAW_FUNCTION_START) && value.endsWith(HEXTORAW_FUNCTION_END);
    }
}
