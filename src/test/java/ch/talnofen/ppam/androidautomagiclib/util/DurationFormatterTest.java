package ch.talnofen.ppam.androidautomagiclib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DurationFormatterTest {

    @Test
    public void durationTextRoundTrips() {
        assertEquals("2m 15s", DurationFormatter.format(135000));
        // 86400000 ms (1 d) + 3600000 ms (1 h) + 1 ms; units that are zero are left out.
        assertEquals("1d 1h 1ms", DurationFormatter.format(90000001L));
        assertEquals("0s", DurationFormatter.format(0));
        assertEquals(135000, new DurationFormatter("2m 15s").getMillis());
        // 3600000 + 1800000 + 1500 = 5401500.
        assertEquals(5401500, new DurationFormatter("1h30m 1.5s").getMillis());
        assertEquals(500, new DurationFormatter("500").getMillis());
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUnitFails() {
        new DurationFormatter("5 weeks");
    }
}
