/*
 * Checks the schema a fresh install gets and what the index maintenance paths do to stored rows. A
 * first provider call creates meteo.db, which is then opened read-only to compare its version and
 * table names. Two hourly and two daily rows go in through bulkInsert, one downloaded 25 hours ago
 * and one an hour ago, and update_indexes_delete followed by update_indexes must leave the three
 * main_ indexes and only the recent downloads.
 */
package galvivex.aleph.weather.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;

/** Job 5: a fresh database at version 157; update_indexes rebuilds the indexes and purges old rows. */
@RunWith(RobolectricTestRunner.class)
public class MeteoDatabaseTest {
    static final long HOUR = 3600_000L;

    /**
     * Collects the first column of each row of a raw query as text, in row order.
     */
    static List<String> strings(SQLiteDatabase db, String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /**
     * Builds a row on fixed coordinates with the given download and forecast times, choosing the
     * daily or hourly conversion by type.
     */
    static ContentValues row(ForecastType type, long downloaded, long forTime) {
        WeatherRecord r = new WeatherRecord(WeatherProvider.OWM, type);
        r.latitude = 59.91;
        r.longitude = 10.75;
        r.timeStamp = forTime;
        r.temperature = 280;
        return type == ForecastType.PER_DAYS ? MeteoDatabase.toDailyValues(r, downloaded) : MeteoDatabase.toForecastValues(r, downloaded);
    }

    static void update(Context context, String path) {
        ContentValues content = new ContentValues();
        // Every maintenance call here sends refresh_all as true, with no selection.
        content.put("refresh_all", true);
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, path), content, null, null);
    }

    @Test
    public void freshDatabaseIsVersion157AndIndexRebuildPurgesOldDownloads() {
        Context context = RuntimeEnvironment.getApplication();
        // the first provider call creates the database
        ProviderQueries.getStoredValue(context, 100);
        // Opened once the provider has created the file; the same handle is read again after the
        // provider's writes, so the checks below see what the provider stored.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("meteo.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(157, db.getVersion());
        assertEquals(List.of("city_codes", "locations", "meteo_archive", "meteo_daily", "moredata_archive", "stats", "storage",
                "sundata_archive", "weather_picts", "widgets"),
                strings(db, "select name from sqlite_master where type='table' and name not like 'sqlite%' and name != 'android_metadata' order by name"));

        long now = System.currentTimeMillis();
        // In each table the older row was downloaded 25 hours before now and the newer one an hour
        // before, while both forecast times lie ahead.
        context.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_hourly_data"), new ContentValues[]{
                row(ForecastType.PER_HOURS, now - 25 * HOUR, now + HOUR), row(ForecastType.PER_HOURS, now - HOUR, now + 2 * HOUR)});
        context.getContentResolver().bulkInsert(Uri.withAppendedPath(DBContentProvider.contentUri, "insert_daily_data"), new ContentValues[]{
                row(ForecastType.PER_DAYS, now - 25 * HOUR, now + 24 * HOUR), row(ForecastType.PER_DAYS, now - HOUR, now + 48 * HOUR)});

        // ThemeHelper's rebuild: drop, then create
        update(context, "update_indexes_delete");
        update(context, "update_indexes");
        assertEquals(List.of("main_currfor", "main_currhourly", "main_daily"),
                strings(db, "select name from sqlite_master where type='index' and name like 'main_%' order by name"));
        // Only the downloads from an hour ago survive in both tables, so the rebuild removes rows
        // downloaded 25 hours ago even though their forecast time is still ahead.
        assertEquals(List.of(Long.toString(now - HOUR)), strings(db, "select date_set from meteo_archive"));
        assertEquals(List.of(Long.toString(now - HOUR)), strings(db, "select date_set from meteo_daily"));
        // A second drop with nothing recreated leaves no main_ index at all.
        update(context, "update_indexes_delete");
        assertEquals(List.of(), strings(db, "select name from sqlite_master where type='index' and name like 'main_%'"));
        db.close();
    }
}
