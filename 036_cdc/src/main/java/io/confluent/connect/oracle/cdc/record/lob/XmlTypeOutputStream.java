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
 * This class uses 2 styles of redo statements to extract a serialized
 * XmlType.  An input like:
 *
 * <code>XMLType('&lt;?xml version=\"1.0\"?&gt;\n&lt;catalog&gt; &lt;journal&gt;Oracle Magazine&lt;/journal&gt; &lt;/catalog&gt;\n')</code>
 *
 * will be translated as:
 *
 * <code>&lt;?xml version=\"1.0\"?&gt;\n&lt;catalog&gt; &lt;journal&gt;Oracle Magazine&lt;/journal&gt; &lt;/catalog&gt;\n</code>.
 *
 * And an input like:
 *
 * <code>XML_REDO := HEXTORAW('...') amount: ...</code>
 *
 * will have its hex content written as raw bytes, while a quoted
 * XML_REDO value is unquoted and written as characters.
 */
public class XmlTypeOutputStream extends ByteArrayOutputStream {

  private static final Logger log = LoggerFactory.getLogger(
          XmlTypeOutputStream.class
  );

  private static final String XMLTYPE_METHOD = "XMLType";
  private static final String XML_REDO = "XML_REDO";
  private static final String HEXTORAW = "HEXTORAW";
  /**
   * Greedy with DOTALL: group 1 is everything before the last " amount: ", even across lines.
   */
  private static final Pattern XML_REDO_PATTERN = Pattern.compile(
          "XML_REDO := (.*) amount: .*", Pattern.DOTALL
  );
  private static final Pattern HEX_TO_RAW_PATTERN = Pattern.compile(
          "HEXTORAW\\('([0-9a-fA-F]*)['\\)|\\)']"
  );

  /**
   * Greedy with DOTALL: the capture runs from the first XMLType(' to the last '), so embedded
   * quotes stay in the text.
   */
  private static final Pattern XML_TYPE_PATTERN = Pattern.compile(
          "XMLType\\('(.*)'\\)", Pattern.DOTALL
  );

  private final CharacterSet clobCharSet;

  XmlTypeOutputStream(CharacterSet clobCharSet) {
    super();
    this.clobCharSet = clobCharSet;
  }

  /**
   * Creates a new XmlTypeOutputStream.
   * @param clobCharSet Character set for XML columns
   *
   * @return new XmlTypeOutputStream
   */
  public static XmlTypeOutputStream newXmlTypeOutputStream(
          CharacterSet clobCharSet
  ) {
    return new XmlTypeOutputStream(clobCharSet);
  }

  /**
   * If the wrapper doesn't match, the string is returned unchanged and written as is.
   */
  private String removeXmlTypeMethodCall(String xmlString) {
    Matcher matcher = XML_TYPE_PATTERN.matcher(xmlString);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      return xmlString;
    }
  }

  /**
   * Every call appends; there is no offset tracking as in LobOutputStream. Prefix checks are
   * case-sensitive, and any other prefix is written through the charset unchanged.
   */
  public synchronized void write(
          String s
  ) throws SQLException, IOException {

    if (s == null) {
      log.trace("Skipping request to write null string.");
      return;
    }

    if (s.startsWith(XMLTYPE_METHOD)) {
      s = removeXmlTypeMethodCall(s);
    } else if (s.startsWith(XML_REDO)) {
      Matcher m = XML_REDO_PATTERN.matcher(s);
      if (!m.find()) {
        throw new ConnectException("Could not find XML_REDO statement "
                + "for XMLType in SQL: '" + s + "'");
      }
      s = m.group(1);
      if (s.startsWith(HEXTORAW)) {
        Matcher hexMatcher = HEX_TO_RAW_PATTERN.matcher(s);
        if (!hexMatcher.find()) {
          throw new ConnectException(
                  "Not able to parse HEX TO RAW xml statement '"
                          + s + "'");
        }
        String matchStr = hexMatcher.group(1);
        // Hex content is written as raw bytes without charset conversion and returns before the
        // trace log.
        super.write(DatatypeConverter.parseHexBinary(matchStr));
        return;
      } else {
        s = StringUtils.unquote(s);
      }
    }
    log.trace("Writing xmltype: '{}'", s);
    super.write(clobCharSet.convert(s));
  }
}
