/*
 * Checks that a forecast stored the way a provider update stores it can be read back from the
 * content provider paths the screens query. storeForecast builds 30 hourly, 6 daily, one current
 * and one UV record for a place, stores them through TestSupport, then refreshes the probability
 * cache, which the hourly query uses to pick a provider. The test then queries weather_hourly,
 * weather_daily, weather_extended_info and locations_weather_now and compares each row with the
 * numbers record gave it.
 */
package galvivex.aleph.weather.content_providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastRecord;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

/** Job 2: forecasts stored through DataBuffer come back from the cursors the screens query. */
@RunWith(RobolectricTestRunner.class)
public class ForecastStoreTest {
    /**
     * One hour in milliseconds, used both to cut now down to its hour and to space the hourly and
     * daily stamps.
     */
    static final long HOUR = 3600_000L;

    /** A record filled the way OwmProvider fills one. */
    static WeatherRecord record(Place place, ForecastType type, long time, double kelvin) {
        WeatherRecord r = new WeatherRecord(WeatherProvider.OWM, type);
        r.latitude = place.getLatitude();
        r.longitude = place.getLongitude();
        r.timeStamp = time;
        r.temperature = kelvin;
        r.pressure = 1013;          // pressure
        r.humidity = 60;       // humidity
        r.windSpeed = 4.0;      // wind speed
        r.windDirection = 200;            // wind direction
        r.clouds = 40;         // clouds %
        r.iconCode = 102;
        // Only daily records get day and night temperatures, ranges and weather ids, and
        // computeDerived runs after those fields are set; hourly and current records keep just the
        // common fields above.
        if (type == ForecastType.PER_DAYS) {
            // Day temperature is four kelvin above the record's temperature and night four below,
            // so a daily record for 285 reads back as 289 high and 281 low.
            r.dayTemp = kelvin + 4;
            r.nightTemp = kelvin - 4;
            r.pressureMax = 1015;      // pressure max
            r.pressureMin = 1010;     // pressure min
            r.windSpeedMin = 4.0;     // wind
            r.weatherIdMostly = r.weatherIdWorst = r.weatherIdBest = 102;
            r.computeDerived(true);
        }
        return r;
    }

    /** Stores 30 hours, 6 days, one current reading and one UV value for the place, as a provider update does. */
    static void storeForecast(Context context, Place place, long now) {
        DataBuffer buffer = new DataBuffer(new HashMap<>());
        buffer.addLocation(place);
        // Cuts now down to the start of its hour, so with now at 10:37 the 30 hourly stamps (h = 1
        // to 30) run from 11:00 to 16:00 the next day, with temperatures 281 to 310.
        long hour = now - now % HOUR;
        for (int h = 1; h <= 30; h++) buffer.addData(record(place, ForecastType.PER_HOURS, hour + h * HOUR, 280 + h));
        // Daily stamps start at the place's own start of day for d = 0 and step by 24 hours, with
        // temperatures 285 to 290.
        long day = WeatherUnits.startOfDay(now, place);
        for (int d = 0; d < 6; d++) buffer.addData(record(place, ForecastType.PER_DAYS, day + d * 24 * HOUR, 285 + d));
        // The current reading is appended straight to the place's list in the buffer instead of
        // going through addData, and is stamped ten minutes before now.
        buffer.getLocationData(place).add(record(place, ForecastType.CURRENT, now - 10 * 60_000L, 283.15));
        // The UV index is a separate ForecastRecord of type UVI on the place's coordinates; the
        // extended info query later reports its 5 in the uvi column.
        ForecastRecord uv = new ForecastRecord(WeatherProvider.OWM, ForecastType.CURRENT, place.getLatitude(), place.getLongitude());
        uv.type = ForecastRecord.ValueType.UVI.ordinal();
        uv.dateFor = now - 10 * 60_000L;
        uv.dataInt = 5;
        buffer.addData(uv);
        TestSupport.storeUpdate(context, place, buffer);
        // Refreshes the probability cache after the store, because the hourly query chooses its
        // provider from those intervals; the update carries no values or selection.
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_probabilitycache"), null, null, null);
    }

    static Cursor query(Context context, String path, String[] projection, String... args) {
        // Every query uses the selection "a=?" and passes the path's parameters as selection
        // arguments in a fixed order: place id first, then the times or options that path expects.
        return context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, path), projection, "a=?", args, null);
    }

    @Test
    public void storedForecastComesBackFromTheScreensCursors() {
        Context context = RuntimeEnvironment.getApplication();
        Place place = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        long now = System.currentTimeMillis();
        storeForecast(context, place, now);
        String id = Integer.toString(place.getId());

        // MeteoVerticalListFragment: hourly from now on, provider chosen by the probability intervals;
        // the current reading leads, then the stored hours in order
        try (Cursor c = query(context, "weather_hourly", new String[]{"_id", "te_high", "w_id"},
                id, Long.toString(now), Long.toString(now + 24 * HOUR))) {
            // The window is now to now + 24 h: the current reading plus hours h = 1 to 24 make 25
            // rows, since the hour start is at most now and hour 25 already lies past now + 24 h.
            assertEquals(25, c.getCount());
            c.moveToFirst();
            assertEquals(283.15, c.getDouble(1), 1e-9);
            // h starts at 1 on the second row, so each hourly row must carry stamp hour + h hours
            // and temperature 280 + h, in stored order.
            for (int h = 1; c.moveToNext(); h++) {
                assertEquals(now - now % HOUR + h * HOUR, c.getLong(0));
                assertEquals(280 + h, c.getDouble(1), 1e-9);
                assertEquals(102, c.getInt(2));
            }
        }
        // WidgetUtils' custom widget: daily for OWM with the current reading first
        try (Cursor c = query(context, "weather_daily", new String[]{"_id", "te_high", "te_low"},
                id, Long.toString(now), Long.toString(now + 4 * 24 * HOUR), "addcurrent", "OWM")) {
            // With addcurrent and OWM as extra arguments the first row is the current reading; the
            // next is the first stored day, stamped at the place's start of day, with high 285 + 4
            // and low 285 − 4.
            c.moveToFirst();
            assertEquals(283.15, c.getDouble(1), 1e-9);
            c.moveToNext();
            assertEquals(WeatherUnits.startOfDay(now, place), c.getLong(0));
            assertEquals(289, c.getDouble(1), 1e-9);
            assertEquals(281, c.getDouble(2), 1e-9);
        }
        // WeatherExtendedFragment: the current details
        try (Cursor c = query(context, "weather_extended_info", null, id, Long.toString(now),
                Integer.toString(DBContentProvider.InfoType.CURRENT.ordinal()), null)) {
            // The arguments are place id, now, the CURRENT info type's ordinal and a null; the one
            // row joins the current reading's fields with the UV value stored apart from it.
            c.moveToFirst();
            assertEquals(283.15, c.getDouble(c.getColumnIndex("temp")), 1e-9);
            assertEquals(1013, c.getDouble(c.getColumnIndex("pressure")), 1e-9);
            assertEquals(60, c.getInt(c.getColumnIndex("humidity")));
            assertEquals(200, c.getInt(c.getColumnIndex("wi_deg")));
            assertEquals(5, c.getInt(c.getColumnIndex("uvi")));
        }
        // With no selection arguments the query lists the places with their current reading;
        // clouds come back as text with a percent sign, not as the stored 40.
        try (Cursor c = query(context, "locations_weather_now", null)) {
            c.moveToFirst();
            assertEquals(283.15, c.getDouble(c.getColumnIndex("temp")), 1e-9);
            assertEquals("40%", c.getString(c.getColumnIndex("clouds")));
        }
    }
}
