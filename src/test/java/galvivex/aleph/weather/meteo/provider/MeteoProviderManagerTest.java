/*
 * Runs MeteoProviderManager's manual update for a place, then counts the rows each source stored,
 * read back through the content provider. The first test enables the default manager with both key
 * sources saved as checked. It expects hourly and daily rows from five sources, plus exactly one
 * AWC row. The other tests check three things: NOAA is left out for a place outside the United
 * States, key sources with no saved key store nothing, and an AWC station found by one update can
 * be refreshed through its full id.
 */
package galvivex.aleph.weather.meteo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.EnumSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;

/** Sources fetch and store their forecasts against the replacement server, run as UpdaterData runs them. */
@RunWith(RobolectricTestRunner.class)
public class MeteoProviderManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        context = RuntimeEnvironment.getApplication();
    }

    /** Rows of one source for the place, as the widgets and notifications query weather_hourly / weather_daily. */
    private int rows(String path, Place place, String source) {
        // The window runs from an hour ago to five days ahead (3,600,000 and 432,000,000 ms), so
        // rows for the current hour still count.
        long now = System.currentTimeMillis();
        int n = 0;
        try (Cursor c = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, path), null,
                "a=? b=? c=? d=? e=?", new String[]{Integer.toString(place.getId()), Long.toString(now - 3600000L),
                        Long.toString(now + 5 * 86400000L), "", source}, null)) {
            // The null check counts a missing cursor as zero rows. For AUTO every row counts; for
            // any other name, a row counts only if its source column equals that provider's id.
            if (c != null && c.moveToFirst()) do {
                // valueOf throws for a name that isn't a WeatherProvider constant, so names such
                // as "ForecastIO" must match the enum exactly.
                if (source.equals(WeatherProvider.AUTO.name()) || c.getInt(c.getColumnIndex("source")) == WeatherProvider.valueOf(source).getId()) n++;
            } while (c.moveToNext());
        }
        return n;
    }

    /**
     * Every runUpdate in this class passes this set, so each update runs as a manual one.
     */
    private static final EnumSet<UpdateUtils.UpdateFlag> MANUAL = EnumSet.of(UpdateUtils.UpdateFlag.MANUAL_UPDATE);

    @Test
    public void eachSourceFetchesAndStoresItsForecastForAPlace() {
        // keys entered and checked as the preference screen's key check stores them
        WundergroundProvider.saveSettings(context, WundergroundProvider.Mode.CUMULUS, "wu-key", true);
        ForecastIoProvider.saveApiKey(context, "fio-key", true);
        Place place = TestSupport.addPlace(context, "Trenton", 40.22, -74.76);

        // runUpdate's boolean result must be true before any rows are read.
        assertTrue(new MeteoProviderManager(context).runUpdate(place.getId(), null, MANUAL));

        // The place is reloaded, so the station map and source set the update wrote are read from
        // storage.
        place = ProviderQueries.getLocation(context, place.getId());
        for (WeatherProvider source : new WeatherProvider[]{WeatherProvider.OWM, WeatherProvider.METNO, WeatherProvider.NOAA,
                WeatherProvider.WUD, WeatherProvider.ForecastIO}) {
            // Each source needs more than 10 hourly rows and at least 4 daily rows inside the
            // five-day window.
            assertTrue(source + " hourly", rows("weather_hourly", place, source.name()) > 10);
            assertTrue(source + " daily", rows("weather_daily", place, source.name()) >= 4);
        }
        // AWC: the stations near the place and the METAR of the nearest one
        assertTrue(place.getStationMap().keySet().stream().anyMatch(k -> k.startsWith("AWC:")));
        // AWC gives a single observation row, not a forecast series.
        assertEquals(1, rows("weather_hourly", place, "AWC"));
    }

    @Test
    public void noaaIsOnlyUsedInsideTheUnitedStates() {
        Place place = TestSupport.addPlace(context, "Kyiv", 50.45, 30.52);
        assertTrue(new MeteoProviderManager(context, EnumSet.of(WeatherProvider.NOAA, WeatherProvider.OWM)).runUpdate(place.getId(), null, MANUAL));
        place = ProviderQueries.getLocation(context, place.getId());
        // The source set comes from the reloaded place: OWM must be in it and NOAA absent, with no
        // NOAA rows stored.
        assertTrue(place.getSourceSet().contains(WeatherProvider.OWM));
        assertTrue(!place.getSourceSet().contains(WeatherProvider.NOAA));
        assertEquals(0, rows("weather_hourly", place, "NOAA"));
    }

    @Test
    public void unconfiguredKeySourcesStoreNothing() {
        Place place = TestSupport.addPlace(context, "Trenton", 40.22, -74.76);
        // No keys were saved in this test, so WUD and ForecastIO must count zero rows even though
        // they run beside OWM; the result of runUpdate is not asserted.
        new MeteoProviderManager(context, EnumSet.of(WeatherProvider.WUD, WeatherProvider.ForecastIO, WeatherProvider.OWM)).runUpdate(place.getId(), null, MANUAL);
        assertEquals(0, rows("weather_hourly", place, "WUD"));
        assertEquals(0, rows("weather_hourly", place, "ForecastIO"));
    }

    @Test
    public void aStationRefreshFetchesTheStationsPassedByFullId() {
        Place place = TestSupport.addPlace(context, "Trenton", 40.22, -74.76);
        // A first update finds the AWC stations, so the place has a station map to pick from.
        assertTrue(new MeteoProviderManager(context, EnumSet.of(WeatherProvider.AWC)).runUpdate(place.getId(), null, MANUAL));
        place = ProviderQueries.getLocation(context, place.getId());
        // as UpdaterData's INT_ACTION_WS: refresh the station list, then the current data of the stations named
        MeteoProviderManager manager = new MeteoProviderManager(context, EnumSet.of(WeatherProvider.AWC));
        manager.updateProviders(place);
        Map<String, Station2> stations = place.getStationMap();
        assertNotNull(stations);
        // The first key of the map is taken as it stands, with its "AWC:" prefix, because
        // updateCurrent is given the full id.
        String station = stations.keySet().iterator().next();
        assertTrue(station.startsWith("AWC:"));

        // updateCurrent must report success for the one named station.
        assertTrue(manager.updateCurrent(place, new String[]{station}, false));
    }
}
