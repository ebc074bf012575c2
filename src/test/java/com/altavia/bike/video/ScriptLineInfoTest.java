/*
 * Checks ScriptLineInfo.ParseScriptFile on small scripts. Consecutive lines with the same leading
 * tag fold into one entry, and a change of tag starts a new one, even when an earlier tag comes
 * back. Short sections are dropped, chart time is capped, and blank lines and fields without
 * values are ignored.
 */
package com.altavia.bike.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class ScriptLineInfoTest {

    @Test
    public void adjacentTagsMergeShortSectionsAreSkippedAndChartTimeIsCapped() {
        List<ScriptLineInfo> entries = ScriptLineInfo.ParseScriptFile(
                "A\tSECTION\tWarm up\t60\t80\t1\t3\t1\r\n"
                + "A\tCHART\tGo\r\n"
                + "A\tNOTICE\tBreathe\r\n"
                + "B\tSECTION\tShort\t30\r\n"
                + "B\tCHART\t123456789012345678901234567890\r\n"
                + "A\tCHART\tnine char");

        assertEquals(3, entries.size());
        ScriptLineInfo first = entries.get(0);
        assertEquals("Warm up", first.section.name);
        assertEquals(60, first.section.duration);
        assertEquals(80, first.section.speedLimit);
        assertEquals("Go", first.chart);
        assertEquals(Integer.valueOf(3), first.chartTime);
        assertEquals("Breathe", first.notice);
        // The 30 s "Short" section is dropped, so B's entry holds only its chart. A 30-character
        // chart gets 10, the cap; "Go" gets 3 and "nine char" gets 5.
        assertNull(entries.get(1).section);
        assertEquals(Integer.valueOf(10), entries.get(1).chartTime);
        // A returning after B starts a third entry instead of joining the first.
        assertEquals(Integer.valueOf(5), entries.get(2).chartTime);
    }

    @Test
    public void blankLinesAndFieldsWithoutValuesAreSkipped() {
        // The line with an empty tag still forms the first entry. The blank line between the A
        // lines does not split them, and the valueless NOTICE leaves notice null.
        List<ScriptLineInfo> entries = ScriptLineInfo.ParseScriptFile(
                "\r\n\tSPEED\t3\r\nA\tCHART\tGo\r\n\r\nA\tNOTICE\r\nA\tSPEED\t9");

        assertEquals(2, entries.size());
        assertEquals(3, entries.get(0).speed);
        assertEquals("Go", entries.get(1).chart);
        assertNull(entries.get(1).notice);
        assertEquals(9, entries.get(1).speed);
    }
}
