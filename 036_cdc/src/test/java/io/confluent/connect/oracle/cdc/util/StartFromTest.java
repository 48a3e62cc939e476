/*
 * Checks StartFrom.parse for each form of the start.from setting: the literals, which are trimmed
 * and case-insensitive as ' Snapshot ' shows, a plain SCN number, a timestamp with seconds, and an
 * unknown word, which throws IllegalArgumentException.
 */
package io.confluent.connect.oracle.cdc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;

import org.junit.Test;

/**
 * The start.from rules the redo log reader's first offset rests on.
 */
public class StartFromTest {

  @Test
  public void parsesLiteralsScnsAndTimestamps() {
    assertTrue(StartFrom.parse(" Snapshot ").isSnapshot());
    StartFrom current = StartFrom.parse("current");
    assertTrue(current.isCurrent());
    // current and FORCE_CURRENT both report isCurrent; only the forced form ignores stored
    // offsets.
    assertFalse(current.shouldIgnoreStoredOffsets());
    StartFrom forceCurrent = StartFrom.parse("FORCE_CURRENT");
    assertTrue(forceCurrent.isCurrent());
    assertTrue(forceCurrent.shouldIgnoreStoredOffsets());

    StartFrom scn = StartFrom.parse("123456");
    assertTrue(scn.isScn());
    assertEquals(new Scn(123456), scn.scn().get());
    // next() gives a later SCN, so 123456 is before its own successor.
    assertTrue(new Scn(123456).isBefore(new Scn(123456).next()));

    StartFrom timestamp = StartFrom.parse("2024-03-01 12:30:00");
    assertTrue(timestamp.isTimestamp());
    assertEquals(LocalDateTime.of(2024, 3, 1, 12, 30), timestamp.timestamp().get());

    assertThrows(IllegalArgumentException.class, () -> StartFrom.parse("yesterday"));
  }
}
