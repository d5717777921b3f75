/*
 * Checks TimeFormat.format on whole seconds: seconds are always two digits, minutes have no upper
 * bound, and zero or negative input gives 0:00.
 */
package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The m:ss rule of the elapsed and total time the controls show. */
public class TimeFormatTest {
    @Test
    public void formatsSecondsAsMinutesAndTwoDigitSeconds() {
        assertEquals("0:05", TimeFormat.format(5));
        assertEquals("1:00", TimeFormat.format(60));
        assertEquals("1:15", TimeFormat.format(75));
        // 3725 = 62 × 60 + 5, so hours are not split out.
        assertEquals("62:05", TimeFormat.format(3725));
    }

    @Test
    public void zeroAndUnknownTimesShowZero() {
        assertEquals("0:00", TimeFormat.format(0));
        // -1 for an unknown time shows as 0:00 rather than a negative value.
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
