/*
 * Pins the exact outputs of small static helpers with worked values. These include truncation,
 * unit bases, date forms and fallbacks, so a change in their arithmetic or parsing fails here.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FlagUtils, TimeFormatter, DateParser and ActivityIds. */
@RunWith(RobolectricTestRunner.class)
public class SmallRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void flagUtilsLooksAtBitThreeOnly() {
        // 9 has bit 3 (value 8) set, while ~8 has every bit set except bit 3, so only that bit
        // decides the result.
        assertTrue(FlagUtils.isFlagSet(8 | 1));
        assertFalse(FlagUtils.isFlagSet(~8));
    }

    @Test
    public void timeFormatterShowsMinutesSecondsAndSizes() {
        assertEquals("0:00", TimeFormatter.formatMillis(0));
        // 61999 ms shows as 1:01, so partial seconds are dropped rather than rounded; 3725000 ms
        // is 1 h 2 min 5 s.
        assertEquals("1:01", TimeFormatter.formatMillis(61999));
        assertEquals("1:02:05", TimeFormatter.formatMillis(3725000));
        assertEquals("1:30", TimeFormatter.formatSeconds(90));
        // 1500 and 3000 bytes show as 1.50 and 3.00 kB, so this text uses 1000 bytes per kB.
        assertEquals("Downloading 1.50 kB of 3.00 kB",
                TimeFormatter.formatBytesProgress(context, 1500, 3000, context.getString(R.string.downloading_x_of_y_bytesize)));
        // 2047 gives 1, so toKilobytes divides by 1024 and truncates; dividing by 1000 would give
        // 2.
        assertEquals(1, TimeFormatter.toKilobytes(2047));
    }

    @Test
    public void dateParserReadsFeedDatesAndGivesNullOtherwise() {
        // All three strings name the same instant. 06:00 at +0200 equals 04:00 GMT, the two-digit
        // year 03 reads as 2003, and a leading space with no weekday is accepted.
        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(1055217600000L, DateParser.parse(" 10 Jun 2003 06:00:00 +0200").getTime());
        assertEquals(1055217600000L, DateParser.parse("Tue, 10 Jun 03 04:00:00 GMT").getTime());
        assertNull(DateParser.parse("yesterday"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void activityIdsAreIndexesInTheClassList() {
        // A class's id is its index in the class list. A class not in the list gets -1, and -1
        // maps back to the fallback name.
        assertEquals(2, ActivityIds.getIdForClass(context, "com.mivorio.dev102374.app327326.Podcast30206"));
        assertEquals(-1, ActivityIds.getIdForClass(context, PodcastPreferences.class.getName()));
        assertEquals("Podcast 30206", ActivityIds.getNameForId(context, 2));
        assertEquals("Mivorio", ActivityIds.getNameForId(context, -1));
    }
}
