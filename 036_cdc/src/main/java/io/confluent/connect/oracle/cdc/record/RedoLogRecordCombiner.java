/*
 * Merges redo-log entries that arrive split across several rows into one entry before conversion.
 * Entries with no commit SCN pass straight through unless they are DDL. Otherwise
 * SqlCombiningStrategy buffers each CSF-flagged entry under its commit SCN, or under its SCN for
 * DDL lacking one, and returns nothing. The next unflagged entry with that key drains the buffer,
 * joins the pieces in arrival order and returns one entry with CSF false. The state lives in one
 * map that the strategy changes in place, so entries must be fed in log order.
 */
package io.confluent.connect.oracle.cdc.record;

import io.confluent.connect.oracle.cdc.schemas.RedoLogRecordSchema;
import io.confluent.connect.oracle.cdc.util.StructUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Handle combining records that must be combined before we can process them.
 * Records flagged as continuation SQL (CSF) are buffered by their commit SCN
 * (or SCN for DDL) and joined with the following record into a single one
 * whose redo and undo statements are the concatenation of all pieces.
 */
public class RedoLogRecordCombiner {
  private static final Logger log = LoggerFactory.getLogger(RedoLogRecordCombiner.class);

  private SqlCombiningStrategy sqlCombineStrategy;

  public RedoLogRecordCombiner() {
    this(new HashMap<>());
  }

  /**
   * Package-visible so a caller can supply the buffer map, which the strategy then reads and
   * changes in place.
   */
  RedoLogRecordCombiner(Map<Long, List<Struct>> mainBuffer) {
    this.sqlCombineStrategy = new SqlCombiningStrategy(mainBuffer);
  }

  /**
   * Returns the entry to process now, or empty while pieces are still buffered.
   */
  public Optional<Struct> maybeCombine(Struct record) {
    Long cscn = record.getInt64("CSCN");
    if (cscn == null && !isDDL(record)) {
      log.trace("Empty CSN, skipping combine");
      return Optional.of(record);
    }
    return sqlCombineStrategy.maybeCombine(record);
  }

  private interface CombiningStrategy {
    Optional<Struct> maybeCombine(Struct record);

    Struct combine(List<Struct> records);

    /**
     * An empty result means nothing is emitted yet. A struct equal to one already in the list is
     * not added again, so a repeated piece is not joined twice.
     */
    default Optional<Struct> addToBuffer(
        Long cscn,
        Map<Long, List<Struct>> buffer,
        Struct record) {
      log.trace("Buffering SQL record: {} ", record);
      buffer.putIfAbsent(cscn, new ArrayList<>());
      List<Struct> existing = buffer.get(cscn);
      if (!existing.contains(record)) {
        existing.add(record);
      }
      return Optional.empty();
    }

    default Struct combineRecords(
        Long cscn,
        Map<Long, List<Struct>> buffer,
        Struct combiningRecord) {
      // Removes the whole chain before combining. The key must be present, since remove otherwise
      // returns null and the add fails.
      List<Struct> toCombine = buffer.remove(cscn);
      toCombine.add(combiningRecord);
      log.trace("Combining buffered records: {}", toCombine);
      return combine(toCombine);
    }

    default boolean shouldCombine(long cscn, Map<Long, List<Struct>> buffer) {
      return buffer.containsKey(cscn);
    }

    /**
     * Takes SCN, operation and other fields from the first piece, then sets SQL_REDO and SQL_UNDO
     * to the non-null pieces joined with no separator. For example, "UPDATE T SET C = 'ab" plus
     * "cd' WHERE ID = 1" gives one full statement. CSF is cleared so the result is not buffered
     * again.
     */
    default Struct combineContinuationSQL(List<Struct> records) {
      Struct combined = StructUtils.clone(records.get(0));
      List<String> redos = new ArrayList<>();
      List<String> undos = new ArrayList<>();
      records.stream().forEach(r -> {
        if (r.getString("SQL_REDO") != null) {
          redos.add(r.getString("SQL_REDO"));
        }
        if (r.getString("SQL_UNDO") != null) {
          undos.add(r.getString("SQL_UNDO"));
        }
      });
      combined.put("SQL_REDO", String.join("", redos));
      combined.put("SQL_UNDO", String.join("", undos));
      combined.put("CSF", false);
      return combined;
    }
  }

  private boolean shouldBuffer(Struct struct) {
    return isContinuationSQL(struct);
  }

  /**
   * CSF must be non-null, because the Boolean is unboxed and a null would throw.
   */
  private static boolean isContinuationSQL(Struct struct) {
    return struct.getBoolean("CSF");
  }

  private boolean isDDL(Struct struct) {
    byte opCode = StructUtils.getByte(struct, "OPERATION_CODE");
    return opCode == RedoLogRecordSchema.DDL_OP_CODE;
  }

  private boolean isLob(Struct struct) {
    byte opCode = StructUtils.getByte(struct, "OPERATION_CODE");
    return  opCode == RedoLogRecordSchema.SELECT_LOB_LOCATOR_OP_CODE
        || opCode == RedoLogRecordSchema.LOB_WRITE_OP_CODE
        || opCode == RedoLogRecordSchema.LOB_TRIM_OP_CODE
        || opCode == RedoLogRecordSchema.LOB_ERASE_OP_CODE;
  }

  private boolean isXml(Struct struct) {
    byte opCode = StructUtils.getByte(struct, "OPERATION_CODE");
    return  opCode == RedoLogRecordSchema.XML_DOC_BEGIN
        ||  opCode == RedoLogRecordSchema.XML_DOC_WRITE
        ||  opCode == RedoLogRecordSchema.XML_DOC_END;
  }

  private class SqlCombiningStrategy implements CombiningStrategy {
    private Map<Long, List<Struct>> buffer;

    public SqlCombiningStrategy(Map<Long, List<Struct>> mainBuffer) {
      buffer = Objects.requireNonNull(mainBuffer);
    }

    @Override
    public Optional<Struct> maybeCombine(Struct record) {
      Long cscn = record.getInt64("CSCN");

      if (cscn == null && isDDL(record)) {
        // DDL records without a commit SCN are buffered by their SCN.
        cscn = record.getInt64("SCN");
      }

      // Buffering is checked first, so every CSF piece extends the chain and only the first
      // unflagged entry closes it, becoming its last piece.
      if (shouldBuffer(record)) {
        return addToBuffer(cscn, buffer, record);
      }
      if (shouldCombine(cscn, buffer)) {
        return Optional.of(combineRecords(cscn, buffer, record));
      }

      log.trace("Record is self-contained, returning verbatim");
      return Optional.of(record);
    }

    @Override
    public Struct combine(List<Struct> records) {
      // Chains here always start with a CSF entry, since only those are buffered; anything else is
      // rejected.
      if (isContinuationSQL(records.get(0))) {
        log.trace("Combining continuation SQL");
        return combineContinuationSQL(records);
      }

      throw new ConnectException("Could not combine records of unknown type: " + records);
    }
  }

  /**
   * Uses two buffers. sideBuffer holds the CSF pieces of one LOB or XML operation, and buffer
   * holds completed operations waiting for a closing entry with the same commit SCN.
   */
  private class LobCombiningStrategy implements CombiningStrategy {
    private Map<Long, List<Struct>> buffer;
    private Map<Long, List<Struct>> sideBuffer;

    public LobCombiningStrategy(Map<Long, List<Struct>> mainBuffer,
                                Map<Long, List<Struct>> sideBuffer) {
      buffer = Objects.requireNonNull(mainBuffer);
      this.sideBuffer = Objects.requireNonNull(sideBuffer);
    }

    @Override
    public Optional<Struct> maybeCombine(Struct record) {
      Long cscn = record.getInt64("CSCN");
      if (shouldBuffer(record)) {
        return addToBuffer(cscn, sideBuffer, record);
      }

      // A complete LOB or XML op that is not an END; block is joined with its pending pieces and
      // parked in the main buffer. The empty list from putIfAbsent lets this work when no pieces
      // exist.
      if (shouldCombineAndBuffer(record)) {
        sideBuffer.putIfAbsent(cscn, new ArrayList<>());
        Struct comboRecord = combineRecords(cscn, sideBuffer, record);
        comboRecord.put("CSF", false);
        return addToBuffer(cscn, buffer, comboRecord);
      }

      // A closing entry first absorbs any pieces in sideBuffer and is then combined with the
      // parked operations.
      if (shouldCombine(cscn, buffer)) {
        Struct combiningRecord = record;
        sideBuffer.putIfAbsent(cscn, new ArrayList<>());
        List<Struct> existing = sideBuffer.get(cscn);
        if (!existing.isEmpty()) {
          List<Struct> subBufferRecords = sideBuffer.remove(cscn);
          subBufferRecords.add(record);
          combiningRecord = combineContinuationSQL(subBufferRecords);
        }

        return Optional.of(combineRecords(cscn, buffer, combiningRecord));
      }

      log.trace("Record is self-contained, returning verbatim");
      return Optional.of(record);
    }

    @Override
    public Struct combine(List<Struct> records) {
      if (isEndofLobRecords(records.get(records.size() - 1))) {
        // The LOB ends with an END; record: keep the first record and drop the LOB bytes
        log.trace("Streaming LOB");
        Struct combined = StructUtils.clone(records.get(0));
        combined.put("SQL_REDO", "Dropped LOB Bytes");
        combined.put("SQL_UNDO", null);
        return combined;
      } else {
        log.trace("Combining LOB records not at END");
        return combineContinuationSQL(records);
      }
    }

    private boolean shouldCombineAndBuffer(Struct struct) {
      return (isXml(struct) || isLob(struct))
          && !isContinuationSQL(struct) && !isEndofLobRecords(struct);
    }

    private boolean isEndofLobRecords(Struct struct) {
      // Matches END; on a line of its own
      Pattern endPattern = Pattern.compile("^END;$", Pattern.MULTILINE);
      // MULTILINE lets ^ and $ match at each line break, so END; as any whole line of a multi-line
      // SQL_REDO matches, while END;x or END; followed by a space does not.
      Matcher endMatcher = endPattern.matcher(struct.getString("SQL_REDO"));
      return endMatcher.find();
    }
  }
}
