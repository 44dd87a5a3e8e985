/*
 * Checks that TimeFormatter.format turns milliseconds into m:ss, or h:mm:ss once an hour is
 * reached.
 */
package com.cydevia.laguran;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3661000 ms is 3661 s, which is 1 h, 1 min and 1 s, so the hour field appears and minutes
        // are padded to two digits.
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }
}
