/*
 * Stores forecasts through TestSupport as an update would and reads them back through the
 * provider's cursors. It checks which provider's rows a query returns and that pressure and
 * wind-chill columns come out as computed. It also checks that an old current observation gives
 * way to an hourly value, and that a daily query reaching past the stored days returns each stored
 * day once. record builds on ForecastStoreTest's helper and sets the provider. valueAt finds the
 * row whose _id equals a given time.
 */
package galvivex.aleph.weather.content_providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

/** The rules the forecast cursors rest on: the chosen provider, derived values, the current reading's choice. */
@RunWith(RobolectricTestRunner.class)
public class ForecastRulesTest {
    /**
     * The hour length is shared with ForecastStoreTest, so times built here match that helper's
     * records.
     */
    static final long HOUR = ForecastStoreTest.HOUR;

    static WeatherRecord record(Place place, WeatherProvider provider, ForecastType type, long time, double kelvin) {
        WeatherRecord r = ForecastStoreTest.record(place, type, time, kelvin);
        r.provider = provider;
        return r;
    }

    /**
     * Rows are keyed by time in _id. The scan starts at the first row and throws AssertionError
     * when no row matches, so a missing row fails the test instead of yielding a default.
     */
    static double valueAt(Cursor c, long time, String column) {
        c.moveToFirst();
        do {
            if (c.getLong(c.getColumnIndex("_id")) == time) return c.getDouble(c.getColumnIndex(column));
        } while (c.moveToNext());
        throw new AssertionError("no row at " + time);
    }

    @Test
    public void theProviderNamedAtArgumentFourServesTheRows() {
        Context context = RuntimeEnvironment.getApplication();
        Place place = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        // now % HOUR aligns to the hour in epoch (UTC) terms. For example, 10:37 gives hour =
        // 12:00, two whole hours ahead.
        long now = System.currentTimeMillis(), hour = now - now % HOUR + 2 * HOUR;
        DataBuffer buffer = new DataBuffer(new HashMap<>());
        buffer.addLocation(place);
        buffer.addData(record(place, WeatherProvider.OWM, ForecastType.PER_HOURS, hour, 281));
        // Both providers cover the same hour with different temperatures, 281 K and 291 K, so the
        // value read back shows which provider served the row.
        buffer.addData(record(place, WeatherProvider.METNO, ForecastType.PER_HOURS, hour, 291));
        // OWM's daily forecast reaches ahead, so the intervals give its span to OWM
        buffer.addData(record(place, WeatherProvider.OWM, ForecastType.PER_DAYS, WeatherUnits.startOfDay(now, place) + 48 * HOUR, 285));
        TestSupport.storeUpdate(context, place, buffer);
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_probabilitycache"), null, null, null);
        // The arguments are place id, start and end six hours later. The auto query passes only
        // these three, while the METNO query adds null at index 3 and the provider's name at index
        // 4.
        String[] span = {Integer.toString(place.getId()), Long.toString(now), Long.toString(now + 6 * HOUR)};

        // MeteoVerticalListFragment lets the intervals choose (OWM, the place's source);
        // CompareTableFragment names one provider per column at [4], with null at [3]
        try (Cursor auto = ForecastStoreTest.query(context, "weather_hourly", null, span);
             Cursor metno = ForecastStoreTest.query(context, "weather_hourly", null, span[0], span[1], span[2], null, "METNO")) {
            // 281 shows that, with no provider named, OWM's row was chosen. 291 shows that naming
            // METNO overrides that choice.
            assertEquals(281, valueAt(auto, hour, "te_high"), 1e-9);
            assertEquals(291, valueAt(metno, hour, "te_high"), 1e-9);
        }
    }

    @Test
    public void storedRecordsKeepTheirPressureAndGetWindChillFromTheirWind() {
        Context context = RuntimeEnvironment.getApplication();
        Place place = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        long now = System.currentTimeMillis(), hour = now - now % HOUR + 2 * HOUR;
        DataBuffer buffer = new DataBuffer(new HashMap<>());
        buffer.addLocation(place);
        // -10 °C with 4 m/s of wind, as OwmProvider fills them (hourly wind in windSpeed, daily in windSpeedMin)
        buffer.addData(record(place, WeatherProvider.OWM, ForecastType.PER_HOURS, hour, 263.15));
        // day is the start of tomorrow in the place's own day, so the daily query below spans just
        // that one row.
        long day = WeatherUnits.startOfDay(now, place) + 24 * HOUR;
        WeatherRecord daily = record(place, WeatherProvider.OWM, ForecastType.PER_DAYS, day, 263.15);
        buffer.addData(daily);
        TestSupport.storeUpdate(context, place, buffer);
        String id = Integer.toString(place.getId());

        // The wind chill at 263.15 K and 4 m/s must lie more than 3 K below the air temperature.
        // Without that gap, the fe_high check could pass by simply returning the temperature.
        double chill = AtmosphereFormulas.windChill(263.15, 60, 4.0);
        assertTrue(chill < 263.15 - 3);
        try (Cursor c = ForecastStoreTest.query(context, "weather_hourly", null, id, Long.toString(now), Long.toString(now + 6 * HOUR), null, "OWM")) {
            // Pressure is expected to come back unchanged at 1013, and the hourly feels-like to
            // equal the unrounded wind chill.
            assertEquals(1013, valueAt(c, hour, "pr_high"), 1e-9);
            assertEquals(chill, valueAt(c, hour, "fe_high"), 1e-9);
        }
        try (Cursor c = ForecastStoreTest.query(context, "weather_daily", null, id, Long.toString(day), Long.toString(day + HOUR), null, "OWM")) {
            // Daily feels-like values are compared rounded to whole numbers. High comes from the
            // day temperature and low from the night temperature, each with the same wind.
            assertEquals(Math.round(AtmosphereFormulas.windChill(daily.dayTemp, 60, 4.0)), valueAt(c, day, "fe_high"), 1e-9);
            assertEquals(Math.round(AtmosphereFormulas.windChill(daily.nightTemp, 60, 4.0)), valueAt(c, day, "fe_low"), 1e-9);
        }
    }

    @Test
    public void theCurrentReadingLosesWeightWithAge() {
        Context context = RuntimeEnvironment.getApplication();
        Place place = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        // hour is the start of the current hour. The records at hour−1 through hour+2 all read 275
        // K, so any hourly value the cursor picks is 275, and reading 270 would mean the old
        // observation won.
        long now = System.currentTimeMillis(), hour = now - now % HOUR;
        DataBuffer buffer = new DataBuffer(new HashMap<>());
        buffer.addLocation(place);
        for (int h = -1; h <= 2; h++) buffer.addData(record(place, WeatherProvider.OWM, ForecastType.PER_HOURS, hour + h * HOUR, 275));
        // an observation 80 of the 90 minutes old: a fresh hourly value outweighs it
        buffer.getLocationData(place).add(record(place, WeatherProvider.OWM, ForecastType.CURRENT, now - 80 * 60_000L, 270));
        TestSupport.storeUpdate(context, place, buffer);
        try (Cursor c = ForecastStoreTest.query(context, "locations_weather_now", null)) {
            c.moveToFirst();
            assertEquals(275, c.getDouble(c.getColumnIndex("temp")), 1e-9);
        }
    }

    @Test
    public void aDailyListReachingPastTheStoredDaysShowsEachDayOnce() {
        Context context = RuntimeEnvironment.getApplication();
        Place place = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        long now = System.currentTimeMillis(), today = WeatherUnits.startOfDay(now, place);
        DataBuffer buffer = new DataBuffer(new HashMap<>());
        buffer.addLocation(place);
        // This stores three days, today through the day after tomorrow, at 285, 286 and 287 K.
        for (int d = 0; d < 3; d++) buffer.addData(record(place, WeatherProvider.OWM, ForecastType.PER_DAYS, today + d * 24 * HOUR, 285 + d));
        TestSupport.storeUpdate(context, place, buffer);
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_probabilitycache"), null, null, null);
        // MeteoVerticalListFragment asks for 16 days
        try (Cursor c = ForecastStoreTest.query(context, "weather_daily", new String[]{"_id"}, Integer.toString(place.getId()),
                Long.toString(now), Long.toString(WeatherUnits.endOfDay(now + 16 * 24 * HOUR, place)))) {
            java.util.List<Long> days = new java.util.ArrayList<>();
            c.moveToFirst();
            do { days.add(c.getLong(0)); } while (c.moveToNext());
            assertEquals(java.util.List.of(today, today + 24 * HOUR, today + 48 * HOUR), days);
        }
    }
}
