/*
 * Checks how WeatherImageCache picks an icon resource. A weather code at a Kyiv midsummer hour
 * must give the day or the night drawable, and an unknown code must give the unknown icon.
 * findDrawableId must fall back from a code with no drawable to its simplified group, and return 0
 * when neither exists. Robolectric's shadow reports which resource each Drawable was built from,
 * so the tests compare resource ids.
 */
package galvivex.aleph.weather.images;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;

/** The icon for a weather code and the time of day at a place. */
@RunWith(RobolectricTestRunner.class)
public class WeatherImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static long utc(int hour) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        // The day is fixed at 21 June, so 10:00 UTC falls between Kyiv's sunrise and sunset and
        // 22:00 UTC after sunset.
        c.set(2026, Calendar.JUNE, 21, hour, 0);
        return c.getTimeInMillis();
    }

    private int iconAt(WeatherImageCache cache, Place place, long time, int code) {
        Drawable icon = cache.getIconAtFull(place, time, code, WeatherImageCache.defaultSettings(context), false, 0, -1);
        // The resource id the Drawable was created from is compared, not the Drawable object
        // itself.
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void dayAndNightIconsOfAWeatherCode() {
        Place place = TestSupport.addPlace(context, "Kyiv", 50.45, 30.52);
        WeatherImageCache cache = new WeatherImageCache(context, 0);
        assertEquals(R.drawable.d_500_1, iconAt(cache, place, utc(10), 500));
        assertEquals(R.drawable.n_500_1, iconAt(cache, place, utc(22), 500));
        // Code 77 maps to no drawable, so the cache must hand back R.drawable.unknown.
        assertEquals(R.drawable.unknown, iconAt(cache, place, utc(10), 77));
    }

    @Test
    public void aCodeWithoutItsOwnIconFallsBackToItsGroup() {
        String pkg = context.getPackageName();
        // 415 has no drawable: the simplified code 402 (snow) is used; twilight takes the night icon
        assertEquals(R.drawable.d_402_1, WeatherImageCache.findDrawableId(context.getResources(), pkg, DayPeriod.DAY, 1, 415));
        // The same code 415 at TWILIGHT gives the n_ variant of the group's icon.
        assertEquals(R.drawable.n_402_1, WeatherImageCache.findDrawableId(context.getResources(), pkg, DayPeriod.TWILIGHT, 1, 415));
        // A result of 0 means no resource was found, for either the code or its group.
        assertEquals(0, WeatherImageCache.findDrawableId(context.getResources(), pkg, DayPeriod.DAY, 1, 77));
    }
}
