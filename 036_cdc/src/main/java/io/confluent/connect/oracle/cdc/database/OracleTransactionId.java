package io.confluent.connect.oracle.cdc.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.kafka.connect.data.Struct;

/**
 * The identifier for a transaction, which has three parts:
 * <ul>
 *     <li><code>XIDUSN</code> - Undo Segment Number</li>
 *     <li><code>XIDSLT</code> - Slot Number</li>
 *     <li><code>XIDSQN</code> - Sequence Number</li>
 * </ul>
 */
public class OracleTransactionId {

    private final long undoSegmentNumber;
    private final long slotNumber;
    private final long sequenceNumber;

    /**
     * Create a transaction identifier.
     *
     * @param undoSegmentNumber the XIDUSN value
     * @param slotNumber the XIDSLT value
     * @param sequenceNumber the XIDSQN value
     */
    public OracleTransactionId(long undoSegmentNumber, long slotNumber, long sequenceNumber) {
        this.undoSegmentNumber = Objects.requireNonNull(undoSegmentNumber);
        this.slotNumber = Objects.requireNonNull(slotNumber);
        this.sequenceNumber = Objects.requireNonNull(sequenceNumber);
    }

    /**
     * Parse the string for a transaction identifier in the form {@code XIDUSN.XIDSLOT.XIDSQN}. For example,
     * {@code "18.38.238085"}.
     *
     * @param xid the string form of the transaction identifier; may not be null
     * @return the transaction identifier; never null
     * @throws IllegalArgumentException if the input string does not represent a transaction identifier
     */
    public static OracleTransactionId fromString(String xid) {
        // The dot is regex-escaped because an unescaped "." would match any character.
        String[] txnIdParts = xid.split("\\.");
        // Empty trailing parts are dropped by split, so "18.38." yields two parts and is rejected
        // here.
        if ( txnIdParts.length != 3 ) {
            throw new IllegalArgumentException("Invalid transaction identifier: " + xid
                    + "\nTransaction identifier must be in the format of XIDUSN.XIDSLOT.XIDSQN");
        }
        // Long.parseLong accepts a leading sign, so "-1.2.3" parses, while an empty part such as
        // in ".38.238085" fails below.
        try {
            return new OracleTransactionId(
                    Long.parseLong(txnIdParts[0]),
                    Long.parseLong(txnIdParts[1]),
                    Long.parseLong(txnIdParts[2])
            );
        } catch (NumberFormatException nfe) {
            // A NumberFormatException is rethrown as IllegalArgumentException, so callers handle
            // one exception type for every malformed input.
            throw new IllegalArgumentException("Invalid transaction identifier: " + xid
                    + "\nEach component part of the transaction identifier must be a long value.");
        }
    }

    /**
     * Extract the transaction identifier from the supplied Kafka Connect Struct.
     *
     * @param redoLog the Kafka Connect Struct representing a <code>SYS.V_$LOGMNR_CONTENTS</code> record;
     *                may not be null
     * @return the transaction identifier; never null
     */
    public static OracleTransactionId fromRedoLog(Struct redoLog) {
        // getInt64 requires INT64 fields with these names; a null field value unboxes into a
        // NullPointerException.
        return new OracleTransactionId(redoLog.getInt64("XIDUSN"),
                redoLog.getInt64("XIDSLT"),
                redoLog.getInt64("XIDSQN"));
    }

    /**
     * Extract the transaction identifier from the values in the current row of the supplied result set.
     *
     * @param resultSet the {@link ResultSet}; may not be null
     * @return the transaction identifier; never null
     */
    public static OracleTransactionId fromResultSet(ResultSet resultSet) throws SQLException {
        // JDBC getLong returns 0 for SQL NULL, so a NULL column yields a 0 component rather than
        // an error.
        return new OracleTransactionId(
                resultSet.getLong("XIDUSN"),
                resultSet.getLong("XIDSLT"),
                resultSet.getLong("XIDSQN"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OracleTransactionId that = (OracleTransactionId) o;
        return undoSegmentNumber == that.undoSegmentNumber && slotNumber == that.slotNumber && sequenceNumber == that.sequenceNumber;
    }

    @Override
    public int hashCode() {
        // The hash covers the same three parts as equals, so equal ids always hash alike.
        return Objects.hash(undoSegmentNumber, slotNumber, sequenceNumber);
    }

    @Override
    public String toString() {
        // This form is for logging and cannot be parsed by fromString; use toXidString for that.
        return new StringJoiner(", ", OracleTransactionId.class.getSimpleName() + "[", "]")
                .add("XIDUSN=" + undoSegmentNumber)
                .add("XIDSLT=" + slotNumber)
                .add("XIDSQN=" + sequenceNumber)
                .toString();
    }

    /**
     * Get the string form of this transaction identifier.
     *
     * @return the {@code XIDUSN.XIDSLOT.XIDSQN} form of the identifier
     */
    public String toXidString() {
        // This is the inverse of fromString: (18, 38, 238085) becomes "18.38.238085", which parses
        // back to an equal id.
        return new StringJoiner(".")
                .add(Long.toString(undoSegmentNumber))
                .add(Long.toString(slotNumber))
                .add(Long.toString(sequenceNumber))
                .toString();
    }

    /**
     * Get the value of the XIDUSN.
     * @return the XIDUSN
     */
    public long undoSegmentNumber() {
        return undoSegmentNumber;
    }

    /**
     * Get the value of the XIDSLT.
     * @return the XIDSLT
     */
    public long slotNumber() {
        return slotNumber;
    }

    /**
     * Get the value of the XIDSQN.
     * @return the XIDSQN
     */
    public long sequenceNumber() {
        return sequenceNumber;
    }
}
