/*
 * Runs one forecast and one matching observation through the content provider, then checks the
 * accuracy statistics they produce. record builds an OWM record at a place. storeForecast inserts
 * it as an hourly forecast row with an issue time. observe passes a current reading through a
 * DataBuffer and TestSupport.storeUpdate. The test stores the forecast first and then the reading.
 * It reads the weekly statistics row with StatsRecord, runs MaintenanceService, and only then
 * reads the monthly row.
 */
package galvivex.aleph.weather.stats;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.services.MaintenanceService;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.StatsRecord;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;

/** Job 4: accuracy statistics after a forecast and an observation. */
@RunWith(RobolectricTestRunner.class)
public class AccuracyStatsTest {

    /**
     * Pressure 1013 and humidity 60 are fixed, so a forecast and a reading built here differ only
     * in time, temperature (kelvin), icon code and rain.
     */
    static WeatherRecord record(Place place, ForecastType type, long time, double kelvin, int icon, double rain) {
        WeatherRecord r = new WeatherRecord(WeatherProvider.OWM, type);
        r.latitude = place.getLatitude();
        r.longitude = place.getLongitude();
        r.timeStamp = time;
        r.temperature = kelvin;
        r.pressure = 1013;
        r.humidity = 60;
        r.iconCode = icon;
        r.rain = rain;
        return r;
    }

    /** An hourly OWM forecast downloaded at issued for the hour at time, written as DataBuffer writes it. */
    static void storeForecast(Context context, WeatherRecord forecast, long issued) {
        // The derived values are filled in before MeteoDatabase.toForecastValues turns the record
        // into the single row given to insert_hourly_data, with issued as its download time.
        forecast.computeDerived(false);
        context.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_hourly_data"),
                new ContentValues[]{MeteoDatabase.toForecastValues(forecast, issued)});
    }

    /** A current reading through DataBuffer, then update_autocurrent as MeteoProviderManager runs it. */
    static void observe(Context context, Place place, WeatherRecord reading) {
        // The buffer starts from an empty map; the place is registered with addLocation before the
        // reading goes into its list.
        DataBuffer buffer = new DataBuffer(new HashMap<>());
        buffer.addLocation(place);
        buffer.getLocationData(place).add(reading);
        TestSupport.storeUpdate(context, place, buffer);
    }

    /**
     * The forecast and observation must fall in the same weekly row at the shortest lead for one
     * comparison to be counted.
     */
    @Test
    public void forecastAndObservationGiveWeeklyAndMonthlyStats() {
        Context context = RuntimeEnvironment.getApplication();
        Place place = TestSupport.addPlace(context, "Oslo", 59.91, 10.75);
        // Worked times: the forecast is issued one minute ago for five minutes ago, and the
        // reading is taken two minutes ago. The forecast hour is therefore not after its issue
        // time, which gives the 0 hours' lead read back below.
        long now = System.currentTimeMillis();
        long issued = now - 60_000L;
        // The forecast has 280.0 K, the same icon code as the reading and no rain.
        storeForecast(context, record(place, ForecastType.PER_HOURS, now - 5 * 60_000L, 280.0, 500, 0), issued);
        // The reading has 280.2 K, a 0.2 K difference from the forecast, with the same icon and
        // rain.
        observe(context, place, record(place, ForecastType.CURRENT, now - 2 * 60_000L, 280.2, 500, 0));

        // get_stats: the week's row for OWM at 0 hours' lead
        StatsRecord week = new StatsRecord(context, WeatherProvider.OWM.getId(), place.getLongitude(), place.getLatitude(),
                issued, StatsUpdater.Period.WEEK, StatsUpdater.Range.HOURS8);
        // The single comparison lands once in NO_DIFF for the icon code.
        assertEquals(1, week.codeCounts[StatsUpdater.DiffLevel.NO_DIFF.ordinal()]);
        // The 0.2 K gap is still counted as no difference in temperature.
        assertEquals(1, week.tempCounts[StatsUpdater.DiffLevel.NO_DIFF.ordinal()]);
        // Equal rain (0 and 0) is counted once as no precipitation difference.
        assertEquals(1, week.precipCounts[StatsUpdater.DiffLevel.NO_DIFF.ordinal()]);
        // the probability intervals read the same row back through get_stats' seven-argument form
        assertEquals(1, StatsRecord.loadRecords(context, place.getLatitude(), place.getLongitude()).size());

        // update_stats: maintenance rolls the weeks up into the month
        Robolectric.buildIntentService(MaintenanceService.class, new Intent(context, MaintenanceService.class)).create().handleIntent();
        // The month row is read at now rather than at issued, after maintenance has rolled the
        // week up.
        StatsRecord month = new StatsRecord(context, WeatherProvider.OWM.getId(), place.getLongitude(), place.getLatitude(),
                now, StatsUpdater.Period.MONTH, StatsUpdater.Range.HOURS8);
        // One forecast and one observation give exactly one comparison in the month's total.
        assertEquals(1, month.total());
    }
}
