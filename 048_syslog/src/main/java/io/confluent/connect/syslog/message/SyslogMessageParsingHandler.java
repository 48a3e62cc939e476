/*
 * Turns each received request into exactly one message; it never drops a request. The priority
 * prefix is stripped first, then the parsers for RFC 5424, CEF and RFC 3164 are tried in that
 * order, and the first to match fills the builder. parseDate is shared by all three; it finds how
 * far a timestamp runs at the start of the text, either with the configured formatter or with ISO
 * and BSD formats in turn. Any runtime failure while parsing turns the message into UNKNOWN,
 * keeping only its raw text, address and receive time.
 */
package io.confluent.connect.syslog.message;

import io.confluent.connect.syslog.SyslogSourceConnectorConfig;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.text.ParsePosition;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses each {@link SyslogRequest} into a {@link SyslogMessage}: RFC 5424, CEF (bare or behind a
 * syslog header) or RFC 3164. A message that fits none is passed on as {@link MessageType#UNKNOWN}
 * with its raw text. Timestamps are read with {@code syslog.date.time.formatter.pattern} when set,
 * else with the formats of each message type; a time without a zone is in
 * {@code syslog.time.zone}. A message without a time takes the time it was received (the decoders
 * stamp it in the JVM's zone).
 */
public class SyslogMessageParsingHandler extends MessageToMessageDecoder<SyslogRequest> {
  private static final Logger log = LoggerFactory.getLogger(SyslogMessageParsingHandler.class);

  /**
   * One to three digits inside angle brackets at the very start.
   */
  private static final Pattern PRIORITY = Pattern.compile("^<(\\d{1,3})>");
  /**
   * Groups: 1 version, 2 timestamp, 3 host, 4 app name, 5 process ID, 6 message ID, and 7 the
   * structured data followed by the message.
   */
  private static final Pattern RFC5424 =
      Pattern.compile("^(\\d{1,2}) (\\S+) (\\S+) (\\S+) (\\S+) (\\S+) ?(.*)$", Pattern.DOTALL);
  /**
   * Group 1 is a tag with no space, colon or bracket, group 2 an optional [pid], and group 3 the
   * text after the colon.
   */
  private static final Pattern TAG = Pattern.compile("^([^\\s:\\[]+)(?:\\[([^\\]]*)\\])?: ?(.*)$", Pattern.DOTALL);
  /**
   * A key is a word at the start or after a space, and that space must not follow a backslash, so
   * an escaped space cannot start a key.
   */
  private static final Pattern CEF_KEY = Pattern.compile("(?<!\\\\)(?:^| )([\\w.\\-\\[\\]]+)=");
  /** RFC 3164's "Mmm dd hh:mm:ss", with an optional year after the day as CEF senders add. */
  private static final DateTimeFormatter BSD_DATE = new DateTimeFormatterBuilder()
      .parseCaseInsensitive()
      .appendPattern("MMM ppd")
      .optionalStart().appendPattern(" yyyy").optionalEnd()
      .appendPattern(" HH:mm:ss")
      .toFormatter(Locale.ENGLISH);

  private final SyslogSourceConnectorConfig config;

  public SyslogMessageParsingHandler(SyslogSourceConnectorConfig config) {
    this.config = config;
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, SyslogRequest request, List<Object> output) {
    output.add(parse(request));
  }

  SyslogMessage parse(SyslogRequest request) {
    String raw = request.rawMessage();
    // The raw text, address and receive time are set before any parsing, so every path keeps them;
    // a later date() call overrides the receive time.
    ImmutableSyslogMessage.Builder builder = ImmutableSyslogMessage.builder()
        .rawMessage(raw)
        .remoteAddress(request.remoteAddress().getHostAddress())
        .date(request.receivedDate().atZone(ZoneId.systemDefault()));
    try {
      String rest = raw.trim();
      Matcher priority = PRIORITY.matcher(rest);
      if (priority.find()) {
        int pri = Integer.parseInt(priority.group(1));
        // For example, <13> gives facility 1 and level 5.
        builder.facility(pri / 8).level(pri % 8);
        rest = rest.substring(priority.end());
      }
      // The parsers short-circuit, so the first that matches wins. Each returns false before
      // touching the builder, so a failed attempt leaves nothing behind for the next one.
      if (!(parseRfc5424(rest, builder) || parseCef(rest, builder) || parseRfc3164(rest, builder))) {
        builder.type(MessageType.UNKNOWN);
      }
    } catch (RuntimeException e) {
      log.debug("Could not parse '{}'", raw, e);
      // A new builder drops any fields a parser set before it threw, such as a CEF version that is
      // not a number.
      builder = ImmutableSyslogMessage.builder()
          .rawMessage(raw)
          .remoteAddress(request.remoteAddress().getHostAddress())
          .date(request.receivedDate().atZone(ZoneId.systemDefault()))
          .type(MessageType.UNKNOWN);
    }
    return builder.build();
  }

  /** {@code VERSION TIMESTAMP HOSTNAME APP-NAME PROCID MSGID STRUCTURED-DATA [MSG]}. */
  private boolean parseRfc5424(String text, ImmutableSyslogMessage.Builder builder) {
    Matcher m = RFC5424.matcher(text);
    if (!m.matches()) {
      return false;
    }
    // A "-" timestamp keeps the receive time; any other timestamp must parse as a whole, or the
    // text is not RFC 5424.
    ZonedDateTime date = "-".equals(m.group(2)) ? null : parseDate(m.group(2), null);
    if (!"-".equals(m.group(2)) && date == null) {
      return false;
    }
    String rest = m.group(7);
    // Group 7 must start with "-" or complete [ ] elements; otherwise the text is left for the CEF
    // and RFC 3164 parsers.
    int end = structuredDataEnd(rest);
    if (end < 0) {
      return false;
    }
    String structuredData = rest.substring(0, end);
    String message = rest.substring(end).trim();
    // A leading byte-order mark is removed from the message, and "-" fields become null through
    // nil().
    builder.type(MessageType.RFC5424)
        .version(Integer.parseInt(m.group(1)))
        .host(nil(m.group(3)))
        .appName(nil(m.group(4)))
        .processId(nil(m.group(5)))
        .messageId(nil(m.group(6)))
        .structuredData(nil(structuredData))
        .message(message.startsWith("\uFEFF") ? message.substring(1) : message);
    if (date != null) {
      builder.date(date);
    }
    return true;
  }

  /** Where the structured data ends: "-" or one or more [id param="value" ...] elements. */
  private static int structuredDataEnd(String text) {
    // A leading "-" means there is no structured data, and it takes one character.
    if (text.startsWith("-")) {
      return 1;
    }
    int i = 0;
    while (i < text.length() && text.charAt(i) == '[') {
      boolean quoted = false;
      i++;
      while (i < text.length() && (quoted || text.charAt(i) != ']')) {
        char c = text.charAt(i);
        // A backslash skips the next character, so an escaped quote or ] neither toggles quoting
        // nor closes the element.
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          // Inside quotes a ] does not end the element. For example, [a b="]"] returns 9, the
          // index just past the final ].
          quoted = !quoted;
        }
        i++;
      }
      if (i >= text.length()) {
        // An element with no closing ] makes the whole structured data invalid.
        return -1;
      }
      i++;
    }
    // -1 when the text starts with neither "-" nor "[".
    return i == 0 ? -1 : i;
  }

  /** {@code [header date and host] CEF:Version|Vendor|Product|Version|Class|Name|Severity|Extension}. */
  private boolean parseCef(String text, ImmutableSyslogMessage.Builder builder) {
    // The first "CEF:" anywhere in the text starts the CEF part; anything before it is treated as
    // a syslog header.
    int start = text.indexOf("CEF:");
    if (start < 0) {
      return false;
    }
    List<String> fields = splitCefHeader(text.substring(start + 4));
    // Seven unescaped pipes are needed. For example, "0|V|P|1|C|N|5|k=v" has 8 fields, but without
    // the pipe after the severity there are only 6 and the text falls through to RFC 3164.
    if (fields.size() < 7) {
      return false;
    }
    // With no extension text the map is empty, not null.
    Map<String, String> extension = fields.size() > 7 ? parseExtension(fields.get(7)) : new LinkedHashMap<>();
    builder.type(MessageType.CEF)
        .version(Integer.parseInt(fields.get(0).trim()))
        .deviceVendor(fields.get(1))
        .deviceProduct(fields.get(2))
        .deviceVersion(fields.get(3))
        .deviceEventClassId(fields.get(4))
        .name(fields.get(5))
        .severity(fields.get(6))
        .extension(extension);

    String header = text.substring(0, start).trim();
    ZonedDateTime date = null;
    int[] end = new int[1];
    // The header date may be followed by a host; end[0] marks where the date stops so that the
    // rest can be read.
    ZonedDateTime headerDate = header.isEmpty() ? null : parseDate(header, end);
    if (headerDate != null) {
      header = header.substring(end[0]).trim();
    }
    if (config.cefTimestampMode == SyslogSourceConnectorConfig.TimestampMode.EXTENSION_FIELD) {
      // In extension-field mode the date comes only from the configured key; if that key is
      // missing or does not parse, the receive time stays.
      String value = extension.get(config.getString(SyslogSourceConnectorConfig.CEF_TIMESTAMP_MODE_EF_KEY));
      date = value == null ? null : parseDate(value, null);
    } else {
      date = headerDate;
    }
    if (date != null) {
      builder.date(date);
    }
    // Whatever remains of the header becomes the host only when it is a single word.
    if (!header.isEmpty() && !header.contains(" ")) {
      builder.host(header);
    }
    return true;
  }

  /** The seven header fields, split at each '|' not escaped, and the extension after them. */
  private static List<String> splitCefHeader(String text) {
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Escapes are resolved only in the seven header fields; the extension is copied as it is, so
      // parseExtension and unescape still see its backslashes.
      if (fields.size() < 7 && c == '\\' && i + 1 < text.length()) {
        field.append(text.charAt(++i));
      } else if (fields.size() < 7 && c == '|') {
        fields.add(field.toString());
        field.setLength(0);
      } else {
        field.append(c);
      }
    }
    // Added only after exactly seven separators, so the eighth field is the extension with its
    // whitespace trimmed.
    if (fields.size() == 7) {
      fields.add(field.toString().trim());
    }
    return fields;
  }

  private static Map<String, String> parseExtension(String text) {
    Map<String, String> result = new LinkedHashMap<>();
    Matcher m = CEF_KEY.matcher(text);
    String key = null;
    int valueStart = 0;
    while (m.find()) {
      if (key != null) {
        // Each value runs from the end of its key's '=' up to the next key, including the space
        // before that key, which unescape trims off.
        result.put(key, unescape(text.substring(valueStart, m.start())));
      }
      key = m.group(1);
      valueStart = m.end();
    }
    if (key != null) {
      result.put(key, unescape(text.substring(valueStart)));
    }
    return result;
  }

  /**
   * Resolves only \=, \\, \n and \r; any other backslash and a trailing lone backslash are kept as
   * they are.
   */
  private static String unescape(String value) {
    String trimmed = value.trim();
    StringBuilder result = new StringBuilder(trimmed.length());
    for (int i = 0; i < trimmed.length(); i++) {
      char c = trimmed.charAt(i);
      if (c == '\\' && i + 1 < trimmed.length()) {
        char next = trimmed.charAt(i + 1);
        if (next == '=' || next == '\\') {
          result.append(next);
          i++;
          continue;
        } else if (next == 'n') {
          result.append('\n');
          i++;
          continue;
        } else if (next == 'r') {
          result.append('\r');
          i++;
          continue;
        }
      }
      result.append(c);
    }
    return result.toString();
  }

  /** {@code TIMESTAMP HOSTNAME [TAG[PID]: ]MSG}. */
  private boolean parseRfc3164(String text, ImmutableSyslogMessage.Builder builder) {
    int[] end = new int[1];
    // RFC 3164 needs a timestamp at the very start; with none the text is left as UNKNOWN.
    ZonedDateTime date = parseDate(text, end);
    if (date == null) {
      return false;
    }
    String rest = text.substring(end[0]).trim();
    int space = rest.indexOf(' ');
    // The first word after the date is the host; if nothing else follows, the host is the whole
    // rest and the message is empty.
    builder.type(MessageType.RFC3164).date(date).host(space < 0 ? rest : rest.substring(0, space));
    String content = space < 0 ? "" : rest.substring(space + 1);
    Matcher tag = TAG.matcher(content);
    // Without a tag and colon the whole content becomes the message, and tag and process ID stay
    // null.
    if (tag.matches()) {
      builder.tag(tag.group(1)).processId(tag.group(2)).message(tag.group(3));
    } else {
      builder.message(content);
    }
    return true;
  }

  /**
   * Reads a date at the start of the text. With {@code end} null the whole text must be the date;
   * else {@code end[0]} is set to where it ended. Null if there is none.
   */
  private ZonedDateTime parseDate(String text, int[] end) {
    List<DateTimeFormatter> formatters = new ArrayList<>();
    // A configured formatter replaces the defaults instead of being tried first.
    if (config.dateTimeFormatter != null) {
      formatters.add(config.dateTimeFormatter);
    } else {
      formatters.add(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      formatters.add(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
      formatters.add(BSD_DATE);
    }
    for (DateTimeFormatter formatter : formatters) {
      ParsePosition position = new ParsePosition(0);
      try {
        // parseUnresolved finds how far the date runs without throwing; only that prefix is then
        // parsed and resolved in full.
        TemporalAccessor parsed = formatter.parseUnresolved(text, position);
        // In whole-text mode the date must use all of the text; in prefix mode it must end at the
        // text's end or just before a space.
        if (parsed == null || position.getErrorIndex() >= 0
            || (end == null ? position.getIndex() != text.length()
                : position.getIndex() < text.length() && text.charAt(position.getIndex()) != ' ')) {
          continue;
        }
        String matched = text.substring(0, position.getIndex());
        TemporalAccessor resolved = formatter.parse(matched);
        if (end != null) {
          end[0] = position.getIndex();
        }
        return toDate(resolved);
      } catch (DateTimeParseException | IndexOutOfBoundsException e) {
        // try the next format
      }
    }
    // Only in whole-text mode: a 10-digit value is taken as epoch seconds and multiplied by 1000,
    // while 11 to 13 digits are taken as milliseconds.
    if (end == null && text.matches("\\d{10,13}")) {
      long epoch = Long.parseLong(text);
      return Instant.ofEpochMilli(text.length() == 10 ? epoch * 1000 : epoch).atZone(config.timeZone);
    }
    return null;
  }

  private ZonedDateTime toDate(TemporalAccessor parsed) {
    // A parsed offset is kept as it is; otherwise the time is placed in the configured zone.
    if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
      return OffsetDateTime.from(parsed).toZonedDateTime();
    }
    // A BSD date has no year, so the current year in the configured zone is used.
    int year = parsed.isSupported(ChronoField.YEAR)
        ? parsed.get(ChronoField.YEAR) : ZonedDateTime.now(config.timeZone).getYear();
    return LocalDateTime.of(year, parsed.get(ChronoField.MONTH_OF_YEAR), parsed.get(ChronoField.DAY_OF_MONTH),
        parsed.get(ChronoField.HOUR_OF_DAY), parsed.get(ChronoField.MINUTE_OF_HOUR),
        parsed.get(ChronoField.SECOND_OF_MINUTE), parsed.isSupported(ChronoField.NANO_OF_SECOND)
            ? parsed.get(ChronoField.NANO_OF_SECOND) : 0)
        .atZone(config.timeZone);
  }

  private static String nil(String value) {
    // "-" is the RFC 5424 nil value and becomes null.
    return "-".equals(value) ? null : value;
  }
}
