/*
 * Checks parsing of universal time stamps and formatting of intervals. One test writes a GPS
 * position as a GPX track point and reads its time element back to the same instant; the other
 * feeds stamps with an offset, a fraction, no seconds and a layout that is not ISO.
 */
package milator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import milator.tracker.GpsPosition;

public class DateTimeUtilTest {

    @Test
    public void gpxTimeWrittenForATrackPointReadsBackToTheSameInstant() throws Exception {
        long start = 1709647629000L; // 2024-03-05T14:07:09Z
        // The fourth constructor argument, 61000, shows up as 61 s after the start in the written
        // time, so 14:07:09 becomes 14:08:10.
        GpsPosition p = new GpsPosition(47.5, -122.25, 3.5f, 61000, 5f, 12f);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        p.serializeGpx(os, start, false, null, false);

        Matcher m = Pattern.compile("<time>([^<]*)</time>").matcher(os.toString("UTF-8"));
        assertTrue(m.find());
        assertEquals("2024-03-05T14:08:10Z", m.group(1));
        assertEquals(start + 61000, DateTimeUtil.parseUniversalDateStamp(m.group(1)));
    }

    @Test
    public void parsingHonoursZoneAndFractionAndGivesZeroForBadStamps() {
        long t = 1709647629000L;
        // 15:07:09 at +01:00 is 14:07:09 universal time, the same instant as t.
        assertEquals(t, DateTimeUtil.parseUniversalDateStamp("2024-03-05T15:07:09+01:00"));
        assertEquals(t + 250, DateTimeUtil.parseUniversalDateStamp("2024-03-05T14:07:09.25Z"));
        // Without seconds the stamp means 14:07:00, which is 9 s before t.
        assertEquals(t - 9000, DateTimeUtil.parseUniversalDateStamp("2024-03-05 14:07Z"));
        // A day-first layout with slashes is not accepted and yields 0.
        assertEquals(0, DateTimeUtil.parseUniversalDateStamp("05/03/2024 14:07"));
    }

    @Test
    public void intervalsShowHoursOnlyWhenNeeded() {
        // 3909000 ms is 1 h 5 min 9 s; 309000 ms is under an hour and leaves out the hour field.
        assertEquals("1:05:09", DateTimeUtil.getTimeInterval(3909000));
        assertEquals("5:09", DateTimeUtil.getTimeInterval(309000));
    }
}
