package io.confluent.connect.oracle.cdc.record.lob;

import io.confluent.connect.oracle.cdc.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.sql.CharacterSet;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Collects the bytes of a LOB value from LOB write statements. Each
 * statement is expected to assign the LOB content to a buffer which is the
 * last argument to a dbms_lob.write(loc_*, length, offset, buf_*);
 * statement.</p>
 *
 * <p>Instances should be long-lived so the offset we are writing blobs at
 * is kept across writes.</p>
 */
public class LobOutputStream extends ByteArrayOutputStream {
  /**
   * The statement buf_*, the dbms_lob.write call and the trailing END; may be split across lines.
   * UNIX_LINES makes only \n a line terminator, and DOTALL lets the content group run across
   * lines.
   */
  private static final Logger log = LoggerFactory.getLogger(LobOutputStream.class);

  private static final String EMPTY_BLOB = "EMPTY_BLOB()";
  private static final String EMPTY_CLOB = "EMPTY_CLOB()";
  // DOTALL instructs matcher so that '.' matches line terminators
  private static final Pattern DBMS_LOB_WRITE_PATTERN = Pattern.compile(
          "[\\s\\n]*buf_(b|c|nc) := (.*);"
          + "[\\s\\n]*dbms_lob\\.write\\(loc_\\1, (\\d+), (\\d+), " +
                  "buf_\\1\\);[\\s\\n]*(END;)?[\\s\\n]*",
          Pattern.UNIX_LINES | Pattern.DOTALL
  );

  private static final String BLOB_TYPE = "b";
  private static final String CLOB_TYPE = "c";
  private static final String NCLOB_TYPE = "nc";

  private static final Pattern HEX_TO_RAW_PATTERN = Pattern.compile(
          "HEXTORAW\\('([0-9a-fA-F]*)'\\)"
  );

  private final CharacterSet clobCharSet;
  private final CharacterSet nclobCharSet;

  /**
   * Holds the highest dbms_lob.write offset accepted so far. It starts at 0, so the first write,
   * at offset 1, is always accepted.
   */
  private int offset = 0;

  /**
   * Package-private; callers outside the package use newLobOutputStream.
   */
  LobOutputStream(
          CharacterSet clobCharSet,
          CharacterSet nclobCharSet
  ) {
    super();
    this.clobCharSet = clobCharSet;
    this.nclobCharSet = nclobCharSet;
  }

  /**
   * Creates a new LobOutputStream.
   * @param clobCharSet Character set for CLOB columns
   * @param nclobCharSet Character set for NCLOB columns
   * @return new LobOutputStream
   */
  public static LobOutputStream newLobOutputStream(
          CharacterSet clobCharSet,
          CharacterSet nclobCharSet
  ) {
    return new LobOutputStream(clobCharSet, nclobCharSet);
  }

  /**
   * Given a SQL statement of the format
   * <code>buf_b := HEXTORAW('01020304');
   * dbms_lob.write(loc_b, 4, 1, buf_b);</code>,
   * writes the blob value.
   *
   * <p>Note that the blob could be split up into multiple dbms_lob.write
   * ops, so dbms_lob.write(locator, amount, offset, x) will have offset
   * begin at 1 for the beginning of the blob.  Additional dbms_lob.write
   * statements will have a greater offset, and should be written as
   * encountered, but this class instance knows the current offset
   * and rejects requests to write at offsets already encountered for
   * multiple invocations of this method.</p>
   *
   * <p>EMPTY_BLOB() and EMPTY_CLOB() write nothing.</p>
   *
   * @param lobWriteStmt SQL statement which has a LOB embedded
   * @throws IOException if error writing
   * @throws SQLException if the character data cannot be converted
   */
  public synchronized void write(
          String lobWriteStmt
          ) throws IOException, SQLException {

    if (lobWriteStmt == null) {
      return;
    }

    Matcher matcher = DBMS_LOB_WRITE_PATTERN.matcher(lobWriteStmt);

    if (! matcher.matches()) {
      throw new ConnectException("Unable to process LOB statement '"
              + lobWriteStmt + "'");
    }

    // Groups: 1 is the type suffix, 2 is the buffer expression, 3 is the length, 4 is the 1-based
    // offset, and 5 is an optional END;.
    String lobType = matcher.group(1);
    String lobContent = matcher.group(2);
    String lobLengthString = matcher.group(3);
    String offsetString = matcher.group(4);
    String endOfWrite = matcher.group(5);

    log.trace("Processing write for lobType: {}, lobContent: {}, "
            + "lobLength: {}, offsetString: {}, endOfWrite: {}",
            lobType, lobContent, lobLengthString, offsetString, endOfWrite);

    // Offsets must strictly increase. After writes at 1 and then 4, a replay at offset 4 is
    // skipped because 4 >= 4. An offset too large for an int makes parseInt throw
    // NumberFormatException.
    if (offset >= Integer.parseInt(offsetString)) {
      log.trace(
              "Skipping already processed blob at offset "
                      + offsetString + ". Current offset at " + offset);
      return;
    }
    switch (lobType) {
      case BLOB_TYPE:
        writeBlob(lobContent);
        break;
      case CLOB_TYPE:
      case NCLOB_TYPE:
        // strip off the enclosing quotes
        lobContent = EMPTY_CLOB.equalsIgnoreCase(lobContent)
                ? lobContent : lobContent.substring(1, lobContent.length() - 1);
        if (CLOB_TYPE.equals(lobType)) {
          // undo the doubling of the quotes inside
          writeClob(StringUtils.handleEscapedSingleQuotes(lobContent));
        } else {
          writeNClob(lobContent);
        }
        break;
      default:
        throw new ConnectException("Unknown lob type: " + lobType);
    }
    // Advanced only after a successful write. A failed write leaves the offset unchanged so the
    // same offset can be retried. An EMPTY_ LOB still advances it.
    offset = Integer.parseInt(offsetString);
  }

  /**
   * Public and unsynchronized. A direct call bypasses the offset check and does not advance the
   * offset.
   */
  public void writeBlob(String lobContent) throws IOException {
    log.trace("Writing blob: '{}'", lobContent);
    if (EMPTY_BLOB.equalsIgnoreCase(lobContent)) {
      return;
    }
    Matcher matcher = HEX_TO_RAW_PATTERN.matcher(lobContent);
    if (!matcher.matches()) {
      throw new ConnectException("Not able to parse binary from lob statement '"
      + lobContent + "'");
    }
    String binaryString = matcher.group(1);
    // An empty HEXTORAW('') matches and appends zero bytes.
    super.write(DatatypeConverter.parseHexBinary(binaryString));
  }

  public void writeClob(String lobContent) throws SQLException, IOException {
    log.trace("Writing clob: '{}'", lobContent);
    if (EMPTY_CLOB.equalsIgnoreCase(lobContent)) {
      return;
    }
    super.write(clobCharSet.convert(lobContent));
  }

  public void writeNClob(String lobContent) throws SQLException, IOException {
    log.trace("Writing nclob: '{}'", lobContent);
    if (EMPTY_CLOB.equalsIgnoreCase(lobContent)) {
      return;
    }
    // Unlike CLOB content, NCLOB content is passed through StringUtils.unquote before conversion.
    super.write(nclobCharSet.convert(StringUtils.unquote(lobContent)));
  }
}
