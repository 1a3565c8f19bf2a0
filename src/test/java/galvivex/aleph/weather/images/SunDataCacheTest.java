/*
 * Checks SunDataCache against known sun times. For Kyiv at midsummer, sunrise and sunset must fall
 * within ten minutes of the expected UTC times, with day between them and night on either side.
 * For Tromso, June must give midnight sun and December polar night. Every instant is built in UTC
 * by utc, so the checks don't depend on the machine's time zone.
 */
package galvivex.aleph.weather.images;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;

/** Sun rise and set of a place, and the time of day they give. */
@RunWith(RobolectricTestRunner.class)
public class SunDataCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Calendar months count from zero, hence month - 1; clear() zeroes the seconds and
     * milliseconds, so each instant is exact to the minute.
     */
    private static long utc(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void sunriseAndSunsetOfAPlace() {
        // Kyiv, midsummer: sunrise about 01:47 UTC, sunset about 18:12 UTC
        Place place = TestSupport.addPlace(context, "Kyiv", 50.45, 30.52);
        SunDataCache sun = new SunDataCache(context);
        long noon = utc(2026, 6, 21, 10, 0);
        // The third argument is the tolerance, 10 * 60000 ms, which allows ten minutes either way.
        assertEquals(utc(2026, 6, 21, 1, 47), sun.getSunrise(noon, place), 10 * 60000L);
        assertEquals(utc(2026, 6, 21, 18, 12), sun.getSunset(noon, place), 10 * 60000L);

        assertEquals(DayPeriod.DAY, sun.getSunState(place, noon));
        // 00:30 UTC comes before the 01:47 sunrise and 20:00 UTC after the 18:12 sunset, so both
        // must be night.
        assertEquals(DayPeriod.NIGHT, sun.getSunState(place, utc(2026, 6, 21, 0, 30)));
        assertEquals(DayPeriod.NIGHT, sun.getSunState(place, utc(2026, 6, 21, 20, 0)));
    }

    @Test
    public void polarDayAndPolarNight() {
        Place place = TestSupport.addPlace(context, "Tromso", 69.65, 18.96);
        SunDataCache sun = new SunDataCache(context);
        // At 69.65 N on 21 June, 23:00 UTC must still count as sun rather than night.
        assertEquals(DayPeriod.MIDNIGHT_SUN, sun.getSunState(place, utc(2026, 6, 21, 23, 0)));
        assertEquals(DayPeriod.POLAR_NIGHT, sun.getSunState(place, utc(2026, 12, 21, 11, 0)));
    }
}
