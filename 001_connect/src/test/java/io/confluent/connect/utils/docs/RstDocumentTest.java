/*
 * Unit tests for RstDocument: one checks how paragraphsFrom splits text on line breaks, the other
 * checks the exact text built for a code block with no language.
 */
package io.confluent.connect.utils.docs;

import org.junit.Assert;
import org.junit.Test;

public class RstDocumentTest {

  @Test
  public void shouldSplitSingleLine() {
    String line1 = "This is line 1";
    String line2 = "This is line 2";
    String line3 = "";
    String line4 = "Line 4";

    // Mixes "\n" and "\r" as separators; the empty third piece must still come back as its own
    // entry.
    String doc = line1 + "\n" + line2 + "\r" + line3 + "\n" + line4;
    String[] lines = RstDocument.paragraphsFrom(doc);
    Assert.assertEquals(4L, lines.length);
    Assert.assertEquals(line1, lines[0]);
    Assert.assertEquals(line2, lines[1]);
    Assert.assertEquals(line3, lines[2]);
    Assert.assertEquals(line4, lines[3]);
  }

  @Test
  public void codeBlockWithoutALanguageHasABlankLineBeforeItsContent() {
    RstDocument rst = new RstDocument();
    rst.codeBlock(null).line("name=value").end();
    // Expected text is a blank line, the directive with nothing after its colons, a blank line,
    // the content indented three spaces, then two newlines.
    Assert.assertEquals("\n.. sourcecode::\n\n   name=value\n\n", rst.toString());
  }

}
