package io.confluent.connect.utils.docs;

import io.confluent.connect.utils.StringsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.data.Schema;

/**
 * A simple builder for a document that is written in the reStructuredText format.
 */
public class RstDocument {
  
  private final StringBuilder sb;
  
  public RstDocument() {
    this.sb = new StringBuilder();
  }
  
  public RstDocument append(Object obj) {
    if (obj != null) {
      sb.append(obj);
    }
    return this;
  }
  
  public RstDocument append(String str) {
    if (str != null) {
      sb.append(str);
    }
    return this;
  }
  
  public RstDocument append(char c) {
    sb.append(c);
    return this;
  }
  
  public RstDocument append(char c, int count) {
    // The loop tests !=, so this guard keeps a negative count from looping until int overflow.
    if (count > 0) {
      for (int i = 0; i != count; ++i) {
        sb.append(c);
      }
    }
    return this;
  }
  
  public RstDocument append(ConfigDef configDef) {
    sb.append(configDef.toEnrichedRst());
    newLine();
    return this;
  }
  
  public RstDocument append(Schema schema) {
    return append(schema, null);
  }
  
  public RstDocument append(Schema schema, SchemaLinks links) {
    sb.append(SchemaDocumentation.toEnrichedRst(schema, links));
    newLine();
    return this;
  }
  
  public RstDocument appendFixedWidth(Object value, int length) {
    return appendFixedWidth(value, length, ' ');
  }
  
  /**
   * Writes exactly length characters: ("abc", 5) gives "abc  ", and ("abcdef", 4) gives "abcd". A
   * negative length makes substring throw.
   */
  public RstDocument appendFixedWidth(Object value, int length, char padChar) {
    String s = value != null ? value.toString() : "";
    if (s.length() > length) {
      s = s.substring(0, length);
    }
    sb.append(s);
    append(padChar, length - s.length());
    return this;
  }
  
  public RstDocument newLine() {
    sb.append("\n");
    return this;
  }
  
  /**
   * A null line writes nothing, not even the line break; an empty string writes an empty line.
   */
  public RstDocument line(String line) {
    if (line != null) {
      append(line);
      newLine();
    }
    return this;
  }
  
  public TableOfContents tableOfContents() {
    newLine();
    line(".. toctree::");
    return new TableOfContents();
  }
  
  public CodeBlock codeBlock(String language) {
    newLine();
    append(".. sourcecode::");
    // The directive line ends here, with or without a language, and the first block line adds the
    // blank line before the content.
    if (language != null && !language.isEmpty()) {
      append(" ");
      append(language);
    }
    newLine();
    return new CodeBlock();
  }
  
  public Note note() {
    newLine();
    // The directive line is left open; the first line() of the block ends it.
    append(".. note::");
    return new Note();
  }
  
  /**
   * There is no leading line break, unlike the other directives, so this must start on a fresh
   * line.
   */
  public RstDocument include(String docName) {
    sb.append(".. include:: " + docName);
    newLine();
    return this;
  }
  
  /**
   * Create a link to a target.
   * @param text the text to use for the link
   * @param link the link
   * @return this builder for convenience
   */
  public RstDocument link(String text, String link) {
    // Ends the line, unlike linkToAnchor, which stays inline so it can sit within a sentence.
    sb.append("`").append(text).append(" <").append(link).append(">`_");
    newLine();
    return this;
  }
  
  /**
   * Create a local link to an anchor.
   * @param text the text to use for the link
   * @param anchorName the name of the local documentation anchor to which the link points
   * @return this builder for convenience
   */
  public RstDocument linkToAnchor(String text, String anchorName) {
    sb.append(":ref:`").append(text).append(" <").append(anchorName).append(">`");
    return this;
  }
  
  /**
   * Add an anchor so that {@link #linkToAnchor(String, String) links to the anchor}
   * elsewhere in the document will be valid.
   * @param anchorName the name of the anchor
   * @return this builder for convenience
   */
  public RstDocument anchor(String anchorName) {
    newLine();
    // The label needs the blank line after it, and linkToAnchor must use exactly this name.
    sb.append(".. _").append(anchorName).append(":");
    newLine();
    newLine();
    return this;
  }
  
  /**
   * Append a title that uses equal ('=') characeters beneath the title.
   * @param title the title
   * @return this builder for convenience
   */
  public RstDocument title(String title) {
    sb.append(title);
    newLine();
    append('=', title.length());
    newLine();
    newLine();
    return this;
  }
  
  /**
   * Append a heading that uses dash ('-') characters beneath the heading.
   * @param name the name of the heading section
   * @return this builder for convenience
   */
  public RstDocument heading1(String name) {
    // reStructuredText ranks section levels by the order in which underline styles first appear,
    // not by the character, so title and heading1 to heading3 give those levels only when first
    // used in that order.
    newLine();
    sb.append(name);
    newLine();
    append('-',name.length());
    newLine();
    newLine();
    return this;
  }
  
  /**
   * Append a heading that uses carot ('^') characters beneath the heading.
   * @param name the name of the heading section
   * @return this builder for convenience
   */
  public RstDocument heading2(String name) {
    newLine();
    sb.append(name);
    newLine();
    append('^', name.length());
    newLine();
    newLine();
    return this;
  }
  
  /**
   * Append a heading that uses asterisk ('*') characters beneath the heading.
   * @param name the name of the heading section
   * @return this builder for convenience
   */
  public RstDocument heading3(String name) {
    newLine();
    sb.append(name);
    newLine();
    append('*', name.length());
    newLine();
    newLine();
    return this;
  }
  
  /**
   * Append the lines in the paragraph. Each line is separated by a new line and is appended with
   * an extra line. Empty lines are ignored.
   * @param content the paragraphs
   * @return this builder for convenience
   */
  public RstDocument appendParagraphs(String content) {
    if (content == null) {
      return this;
    }
    // Only '\n' splits here, so a '\r' stays in the text; each non-empty line becomes its own
    // paragraph followed by a blank line.
    for (String docLine : content.split("\n")) {
      if (docLine.length() == 0) {
        continue;
      }
      sb.append(docLine);
      newLine();
      newLine();
    }
    return this;
  }
  
  @Override
  public String toString() {
    return sb.toString();
  }
  
  protected static String[] paragraphsFrom(String content) {
    // Splits on either break character, so "a\r\nb" gives "a", "", "b"; an empty string gives one
    // empty element, so every row has at least one line.
    return content.split("[\\n\\r]");
  }
  
  /**
   * The generic options available for both {@link CodeBlock} and {@link TableOfContents}.
   */
  protected class Options {
    private final Set<String> features = new HashSet<>();
    private boolean optionsComplete = false;
    
    public Options() {
    }
    
    /**
     * True only the first time, so each option is written at most once.
     */
    public boolean enable(String option) {
      return features.add(option);
    }

    /**
     * True only on the first call; used to insert the one blank line between a directive and its
     * content.
     */
    protected boolean markCompleted() {
      if (!optionsComplete) {
        optionsComplete = true;
        return true;
      }
      return false;
    }
  }
  
  protected abstract class Block<T extends Block> {
    protected static final String INDENTATION = "   ";
    private final Options options;
    
    protected Block() {
      this.options = new Options();
    }
    
    /**
     * Get this instance as the specific {@link T concrete subclass}. This is needed so that
     * all methods on the concrete classes return that type.
     * @return this as the concrete subclass type
     */
    protected abstract T getThis();
    
    public T line(String line) {
      if (options.markCompleted()) {
        newLine();
      }
      append(INDENTATION);
      // A null or empty line still writes the indentation, giving a blank line inside the block.
      if (!StringsUtil.isNullOrEmpty(line)) {
        append(line);
      }
      newLine();
      return getThis();
    }
    
    public RstDocument end() {
      newLine();
      return RstDocument.this;
    }
  }
  
  public class CodeBlock extends Block<CodeBlock> {
    public CodeBlock() {
      super();
    }
    
    @Override
    protected CodeBlock getThis() {
      return this;
    }
  }
  
  public class Note extends Block<Note> {
    public Note() {
      super();
    }
    
    public Note link(String text, String link) {
      // This does not end an open directive line, so a link written before any line() lands on the
      // '.. note::' line.
      append(INDENTATION);
      RstDocument.this.link(text, link);
      return this;
    }
    public Note linkToAnchor(String text, String anchorName) {
      append(INDENTATION);
      RstDocument.this.linkToAnchor(text, anchorName);
      return this;
    }
    
    @Override
    protected Note getThis() {
      return this;
    }
  }
  
  public class TableOfContents {
    protected static final String INDENTATION = "   ";
    private final Options options;
    
    public TableOfContents() {
      this.options = new Options();
    }
    
    public TableOfContents enableGlobbing() {
      if (options.enable("globbing")) {
        append(INDENTATION);
        line(":glob:");
      }
      return this;
    }
    
    public TableOfContents numbered() {
      if (options.enable("numbered")) {
        append(INDENTATION);
        line(":numbered:");
      }
      return this;
    }
    
    public TableOfContents caption(String caption) {
      // enable runs before the null check, so a null caption uses up the option and a later
      // caption writes nothing.
      if (options.enable("caption") && caption != null) {
        append(INDENTATION);
        line(":caption: " + caption);
      }
      return this;
    }
    
    public TableOfContents maxDepth(int maxDepth) {
      // A non-positive depth is ignored without using up the option.
      if (maxDepth > 0 && options.enable("maxdepth")) {
        append(INDENTATION);
        line(":maxdepth: " + maxDepth);
      }
      return this;
    }
    
    public TableOfContents entry(String docName) {
      return entry(docName,null);
    }
    
    public TableOfContents entry(String docNameOrUrl, String title) {
      // Set options before the first entry: this inserts the blank line that ends the option list,
      // and later options would land among the entries.
      if (options.markCompleted()) {
        newLine();
      }
      append(INDENTATION);
      if (StringsUtil.isNullOrEmpty(title)) {
        line(docNameOrUrl);
      } else {
        append(title);
        append(" <");
        append(docNameOrUrl);
        line(">");
      }
      return this;
    }
    
    public RstDocument end() {
      newLine();
      return RstDocument.this;
    }
  }
  
  /**
   * Define a {@link Table} using the ASCII Grid-style table syntax, using newlines, 
   * dash ('-'), equals ('='), vertical bars ('|'), and plus ('+') characters.
   * 
   * <p>This method defines a new table with the given headers and rows. The
   * {@link Table#appendTo} method generates the table into the documentation.
   * @param columns the columns that define both the headers and the data in the rows
   * @param rows the rows
   * @return the table definition;
   */
  public <T> Table<T> gridTable(List<Column<T>> columns, Iterable<T> rows) {
    return new Table<>(columns, rows, new GridTableFormat<>());
  }
  
  public <T> Table<T> simpleTable(List<Column<T>> columns, Iterable<T> rows) {
    return new Table<>(columns, rows, new SimpleTableFormat<>());
  }
  
  protected interface TableFormat<T> {

    void beforeHeader(RstDocument rst, List<Column<T>> columns);
    
    void afterHeader(RstDocument rst, List<Column<T>> columns);
    
    void betweenRows(RstDocument rst, List<Column<T>> columns);
    
    void afterRows(RstDocument rst, List<Column<T>> columns);
    
    void beforeFirstColumnInRow(RstDocument rst);
    
    void betweenColumnsInRow(RstDocument rst);
    
    void afterLastColumnInRow(RstDocument rst);

  }
  
  protected static class GridTableFormat<T> implements TableFormat<T> {

    @Override
    public void beforeFirstColumnInRow(RstDocument rst) {
      rst.append("| ");
    }

    @Override
    public void betweenColumnsInRow(RstDocument rst) {
      rst.append(" | ");
    }

    @Override
    public void afterLastColumnInRow(RstDocument rst) {
      rst.append(" |");
    }

    @Override
    public void beforeHeader(RstDocument rst, List<Column<T>> columns) {
      delimiterLine(rst, columns, '-');
    }

    @Override
    public void afterHeader(RstDocument rst, List<Column<T>> columns) {
      delimiterLine(rst, columns, '=');
    }

    @Override
    public void betweenRows(RstDocument rst, List<Column<T>> columns) {
      delimiterLine(rst, columns, '-');
    }

    protected void delimiterLine(RstDocument rst, List<Column<T>> columns, char c) {
      // Each segment is width plus two, matching the space on each side of cell text: widths 4 and
      // 6 give "+------+--------+" above "| abcd | efghij |".
      rst.append("+");
      for (Column column : columns) {
        rst.append(c);
        column.appendHeaderDelimiter(rst, c);
        rst.append(c);
        rst.append("+");
      }
      rst.newLine();
    }

    @Override
    public void afterRows(RstDocument rst, List<Column<T>> columns) {
      beforeHeader(rst, columns);
    }

  }
  
  protected static class SimpleTableFormat<T> implements TableFormat<T> {

    @Override
    public void beforeFirstColumnInRow(RstDocument rst) {
    }

    @Override
    public void betweenColumnsInRow(RstDocument rst) {
      rst.append("    ");
    }

    @Override
    public void afterLastColumnInRow(RstDocument rst) {
    }

    @Override
    public void beforeHeader(RstDocument rst, List<Column<T>> columns) {
      // Each column gets '=' across its width plus the four-space gap used between cells; this
      // rule opens, splits and closes a simple table.
      for (Column column : columns) {
        column.appendHeaderDelimiter(rst, '=');
        rst.append("    ");
      }
      rst.newLine();
    }

    @Override
    public void afterHeader(RstDocument rst, List<Column<T>> columns) {
      beforeHeader(rst, columns);
    }

    @Override
    public void betweenRows(RstDocument rst, List<Column<T>> columns) {
    }

    @Override
    public void afterRows(RstDocument rst, List<Column<T>> columns) {
      beforeHeader(rst, columns);
    }

  }
  
  public static class Table<T> {
    private static final boolean INCLUDE_SPACE = true;
    private final List<Column<T>> columns;
    private final List<T> rows;
    private final TableFormat<T> format;
    
    /**
     * Create a table so that the columns have width large enough to incorporate all of the headers
     * and values in the rows.
     * @param columns the column specifications for the table
     * @param rows the data
     */
    @SuppressWarnings("unchecked")
    protected Table(List<Column<T>> columns, Iterable<T> rows, TableFormat<T> format) {
      this.format = format;
      this.columns = columns;
      this.rows = new ArrayList<>();
      // Rows are iterated again, once per column, in computeWidth, so the Iterable must yield the
      // same elements on every pass.
      for (T row: rows) {
        this.rows.add(row);
      }
      for (Column<T> column : columns) {
        column.computeWidth(rows);
      }
    }

    public void appendTo(RstDocument rst) {
      rst.newLine();
      format.beforeHeader(rst, columns);
      appendColumnNames(rst);
      format.afterHeader(rst, columns);
      for (int i = 0; i != rows.size(); ++i) {
        if (i != 0) {
          format.betweenRows(rst, columns);
        }
        appendRow(rst, rows.get(i));
      }
      format.afterRows(rst, columns);
      rst.newLine();
    }
    
    protected void addSpace(RstDocument rst, char c) {
      if (INCLUDE_SPACE) {
        rst.append(c);
      }
    }
    
    protected void appendColumnNames(RstDocument rst) {
      format.beforeFirstColumnInRow(rst);
      for (int i=0; i!=columns.size(); ++i) {
        if (i != 0) {
          format.betweenColumnsInRow(rst);
        }
        Column column = columns.get(i);
        column.appendHeaderName(rst);
      }
      format.afterLastColumnInRow(rst);
      rst.newLine();
    }

    protected void appendRow(RstDocument rst, T row) {
      // Columns are equal by name alone, so names within a table must be distinct or their lines
      // collide in this map.
      Map<Column<T>,String[]> linesByColumns = new HashMap<>();
      int maxLineCount = 0;
      for (Column<T> column : columns) {
        String[] lines = column.rowLines(row);
        linesByColumns.put(column, lines);
        maxLineCount = Math.max(maxLineCount, lines.length);
      }
      // A multi-line cell spans several physical lines; shorter columns are padded with empty
      // cells.
      for (int lineNum = 0; lineNum != maxLineCount; ++lineNum) {
        format.beforeFirstColumnInRow(rst);
        for (int i=0; i!=columns.size(); ++i) {
          Column column = columns.get(i);
          String[] lines = linesByColumns.get(column);
          String line = "";
          if (lines.length > lineNum) {
            line = lines[lineNum];
          }
          if (i != 0) {
            format.betweenColumnsInRow(rst);
          }
          column.appendRowLine(rst, line);
        }
        format.afterLastColumnInRow(rst);
        rst.newLine();
      }
    }
  }
  
  public interface ColumnGetter<T> {
    public Object get(T row);
  }
  
  public static class Column<T> {
    private final String name;
    private final ColumnGetter<T> getter;
    private int width;
    
    public Column(String name, ColumnGetter<T> getter) {
      this.name = name;
      this.getter = getter;
      this.width = name.length();
    }
    
    /**
     * Widths only grow, and the getter runs again when rendering, so it must return the same value
     * each time.
     */
    protected void computeWidth(Iterable<T> rows) {
      for (T row : rows) {
        Object value = getter.get(row);
        if (value != null) {
          // Width counts the whole value, line breaks included, so it covers every line of it and
          // cells are never truncated; "ab\ncd" gives width 5 for two 2-character lines.
          width = Math.max(width, value.toString().length());
        }
      }
    }
    
    protected void appendHeaderDelimiter(RstDocument rst, char c) {
      rst.append(c, width);
    }
    
    protected void appendHeaderName(RstDocument rst) {
      rst.appendFixedWidth(name, width);
    }

    protected void appendRowLine(RstDocument rst, String line) {
      if (line == null) {
        line = "";
      }
      rst.appendFixedWidth(line, width);
    }

    protected String[] rowLines(T row) {
      Object value = getter.get(row);
      if ( value == null) {
        value = "";
      }
      return paragraphsFrom(value.toString());
    }
    
    @Override
    public int hashCode() {
      return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) return true;
      if (obj instanceof Column) {
        Column that = (Column)obj;
        return this.name.equals(that.name);
      }
      return false;
    }
    
    @Override
    public String toString() {
      return this.name + " (" + this.width + ")";
    }
  }
  
}
