/*
 * Checks TimeFormatter.format on milliseconds on both sides of the one-hour mark.
 */
package com.dralerio.lagukenanganpanbers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsHoursOnlyFromAnHourOn() {
        // 999 ms gives 0:00, so part-seconds are dropped.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 7384000 = 7200000 + 180000 + 4000.
        assertEquals("2:03:04", TimeFormatter.format(7384000));
    }
}
