/*
 * Checks the automatic forecast. After one manual update with only OWM and METNO enabled for a
 * place, the hourly rows read back for the next ten days must come from those two sources or be
 * tagged AUTO, and the latest row must lie more than four days ahead. The update has to finish
 * before the query, because the query only reads what the update stored.
 */
package galvivex.aleph.weather.images;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;

/** The automatic source: the probability intervals pick a source for each stretch of the forecast. */
@RunWith(RobolectricTestRunner.class)
public class ProbabilityIntervalsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theAutomaticForecastTakesEachStretchFromAStoredSource() throws Exception {
        TestSupport.server();
        Place place = TestSupport.addPlace(context, "Kyiv", 50.45, 30.52);
        new MeteoProviderManager(context, EnumSet.of(WeatherProvider.OWM, WeatherProvider.METNO))
                .runUpdate(place.getId(), null, EnumSet.of(UpdateUtils.UpdateFlag.MANUAL_UPDATE));

        // The window runs from now to now plus ten days, which is 10 * 86400000 = 864,000,000 ms.
        long now = System.currentTimeMillis();
        Set<Integer> sources = new HashSet<>();
        long last = 0;
        // The selection arguments are the place id, now, now plus ten days and an empty string;
        // try-with-resources closes the cursor.
        try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_hourly"), null,
                "a=? b=? c=? d=?", new String[]{Integer.toString(place.getId()), Long.toString(now), Long.toString(now + 10 * 86400000L), ""}, null)) {
            // moveToFirst must succeed, so an empty result fails here instead of letting the set
            // checks below pass on nothing.
            assertTrue(c.moveToFirst());
            do {
                sources.add(c.getInt(c.getColumnIndex("source")));
                // last keeps the largest date_for seen, which marks the end of the stored
                // forecast.
                last = Math.max(last, c.getLong(c.getColumnIndex("date_for")));
            } while (c.moveToNext());
        }
        // Rows tagged AUTO are dropped, so they don't count against the two allowed sources.
        sources.remove(WeatherProvider.AUTO.getId());
        // containsAll also passes a forecast drawn from only one of the two sources; the message
        // shows the ids found.
        assertTrue(sources.toString(), new HashSet<>(java.util.Arrays.asList(WeatherProvider.OWM.getId(), WeatherProvider.METNO.getId())).containsAll(sources));
        // the intervals cover the stored forecast days
        assertTrue(sources + " " + (last - now) / 3600000L, last > now + 4 * 86400000L);
    }
}
