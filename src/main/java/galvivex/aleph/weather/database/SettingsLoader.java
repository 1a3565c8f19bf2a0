/*
 * Copies user choices from a private SharedPreferences file into the app's settings objects, and
 * rebuilds SQLite tables during a schema upgrade. The three load methods read keys from the same
 * preferences file and fall back to fixed defaults or the object's current values. Each then
 * persists its object. loadUpdateSettings turns interval strings into minute counts or negative
 * codes through parseWakeupInterval. The two upgrade methods run SQL on the handle they are given
 * in a create, copy, drop, rename order. They also show progress toasts whose percentages are
 * computed from the old and new version numbers.
 */
package galvivex.aleph.weather.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.WeatherSettings;

public class SettingsLoader
{
    /**
     * Parse string interval representation
     *
     * @param value string interval
     * @return converted value in minutes
     */
    public static int parseWakeupInterval(String value)
    {
        // Maps the three keywords to negative codes and anything else to minutes: "30M" gives 30
        // and "2" gives 60 * 2 = 120. A null value makes the switch throw NullPointerException,
        // which is not caught here.
        try
        {
            switch (value)
            {
                case "NEVER":
                    return -1;

                case "ALWAYS":
                    return -2;

                case "MANUAL":
                    return -5;

                // Hour counts above 35791394 overflow the int product and wrap silently, because
                // Integer.MAX_VALUE / 60 is about 35791394.
                default:
                    // Only an upper-case M is stripped. "M" alone leaves an empty string, which
                    // fails to parse and falls to -1.
                    if (value.endsWith("M"))
                        // value with "M" suffix is already in minutes
                        return Integer.parseInt(value.substring(0, value.length() - 1));

                    // interval in hours
                    return 60 * Integer.parseInt(value);
            }
        }
        catch (NumberFormatException ex)
        {
            // A malformed number returns -1, the same value as NEVER, so a bad entry and an
            // explicit NEVER look alike to the caller.
            Log.e("upgradeDB", "Invalid interval for wakeup_exact, interval="+value);
            return -1;
        }
    }

    public static void loadUpdateSettings(Context context)
    {
        // import settings
        try
        {
            // Reading a key that holds a different type makes SharedPreferences throw
            // ClassCastException, which the outer catch absorbs.
            SharedPreferences sp = context.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);

            UpdateOptions opt = new UpdateOptions(context);

            // The booleans reuse parseWakeupInterval's codes: true becomes -2 like ALWAYS, and
            // false becomes -1 like NEVER.
            opt.autoUpdate = sp.getBoolean("prefs_update_auto", true) ? -2 : -1;
            opt.roaming = sp.getBoolean("prefs_update_roaming", true) ? -2 : -1;
            // The defaults trace as follows: "1" gives 60 minutes, "2" gives 120, "ALWAYS" gives
            // -2 and "NEVER" gives -1.
            opt.incInterval = parseWakeupInterval(sp.getString("prefs_update_interval_current", "1"));
            opt.inhInterval = parseWakeupInterval(sp.getString("prefs_update_interval_dailyhourly", "2"));
            opt.inmInterval = parseWakeupInterval(sp.getString("prefs_update_interval_mobile", "ALWAYS"));
            opt.inwInterval = parseWakeupInterval(sp.getString("prefs_update_wakeup", "NEVER"));

            // apply settings
            opt.saveToProvider(context);
        }
        catch(Throwable ex)
        {
            // A failure before saveToProvider means this method writes nothing, since that call is
            // its only write.
            ex.printStackTrace();
        }
    }

    /**
     * Each table is rebuilt by creating a new table, copying rows, dropping the old table and
     * renaming the new one. The new table must be filled before the old name is freed. Copied
     * locations get rowids 1, 2, 3 in the fresh table, so sortid becomes 0, 1, 2 in copy order,
     * and pws is left empty. For old version 40 and new version 80, the toasts show 50, 60 and 70
     * under integer division.
     */
    public static void upgradeLocationTables(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // add sort order column
        db.execSQL("create table locations_new "
                + "(sortid integer, _id integer,"
                + " type integer, lon integer, lat integer,"
                + " MAMSL integer, name text not null,"
                + " sources text, pws text,"
                + " tz integer, options text,"
                + " PRIMARY KEY (sortid, _id)"
                + " )");

        // insert data from old table
        db.execSQL("INSERT INTO locations_new" +
                " (_id, type, lon, lat, MAMSL, name, sources, tz, options)" +
                " SELECT _id, type, lon, lat, MAMSL, name, sources, tz, options" +
                " FROM locations");

        // update new column
        db.execSQL("UPDATE locations_new SET sortid = ROWID - 1");

        // drop old table
        db.execSQL("DROP TABLE locations");

        // rename
        db.execSQL("ALTER TABLE locations_new RENAME TO locations");

        // notify user
        Toast.makeText(context.getApplicationContext(),
                context.getString(R.string.text_Optimizing_app)+
                        "..."+Integer.toString((newVersion-oldVersion)/4+oldVersion)+"%",
                Toast.LENGTH_SHORT).show();

        // notify user
        Toast.makeText(context.getApplicationContext(),
                context.getString(R.string.text_Optimizing_app)+
                        "..."+Integer.toString((newVersion-oldVersion)/2+oldVersion)+"%",
                Toast.LENGTH_SHORT).show();

        // moredata index with stats data and forecasts
        db.execSQL("DROP TABLE IF EXISTS moredata_archive");
        // moredata_archive is dropped and recreated empty, so its earlier rows are discarded. The
        // DESC in its key orders the index newest date_for first within each type and place.
        db.execSQL("create table moredata_archive " +
                "(type integer,source integer, date_type integer, place_lon integer, place_lat integer, " +
                "date_for datetime, data_int integer, data_double integer, data_string text, " +
                "PRIMARY KEY (type, place_lon, place_lat, date_for DESC, source, date_type) " +
                ")");

        // notify user
        Toast.makeText(context.getApplicationContext(),
                context.getString(R.string.text_Optimizing_app)+
                        "..."+Integer.toString(oldVersion+(newVersion-oldVersion)*3/4)+"%",
                Toast.LENGTH_SHORT).show();

        // drop old index
        db.execSQL("drop index if exists stats_index");

        // new table for stats
        String createTable =
                "create table stats_table_new (" +
                "type integer, " +
                "date_start datetime, " +
                "source integer, " +
                "lon integer, lat integer, " +
                "period integer, " +
                "value text" +
                ", PRIMARY KEY (type, date_start, lat, lon, source, period) " +
                ")";

        // Only logs the SQL text for debugging; it has no effect on the upgrade.
        Log.d("upgradeDB", "onCreate sql: "+createTable);

        // The INSERT OR REPLACE that follows lets rows colliding on the new six-column key
        // overwrite each other, so the last copied duplicate survives instead of the insert
        // failing.
        db.execSQL(createTable);

        // insert data from old table
        db.execSQL("INSERT OR REPLACE INTO stats_table_new" +
                " (type, date_start, source, lon, lat, period, value)"+
                " SELECT type, date_start, source, lon, lat, period, value"+
                " FROM stats");

        // drop old table
        db.execSQL("DROP TABLE stats");

        // rename
        db.execSQL("ALTER TABLE stats_table_new RENAME TO stats");

        // new widgets
        db.execSQL("create table widgets_table_new (_id integer primary key, location integer, opacity integer, width integer, height integer, zoom integer, type integer, source integer, bcolor integer, data text)");
        // The new data column is absent from the copy list, so every migrated widget gets NULL
        // there.
        db.execSQL("INSERT INTO widgets_table_new (_id, location, opacity, width, height, zoom, type, source, bcolor)" +
                " SELECT _id, location, opacity, width, height, zoom, type, source, bcolor FROM widgets");
        // Dropping only after the copy preserves the widget rows, and the rename then takes the
        // freed name.
        db.execSQL("DROP TABLE widgets");
        db.execSQL("ALTER TABLE widgets_table_new RENAME TO widgets");
    }

    /**
     * Updates the WeatherSettings held by the application in place. Most keys default to the
     * field's current value, so a missing key leaves that field unchanged. iconSetKey, language
     * and preciseTemperature fall back to fixed defaults instead, so a missing key resets them.
     */
    public static void loadDisplaySettings(Context context)
    {
        // The cast requires the application context to be a WeatherApplication, otherwise
        // ClassCastException is thrown.
        WeatherSettings wo = ((WeatherApplication)context.getApplicationContext()).getUpdater();

        // import settings
        SharedPreferences sp = context.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);

        wo.iconSetKey = sp.getString("themes_weather_icon", WeatherImageCache.defaultKey());

        wo.language = sp.getString("prefs_language", "AUTO");
        wo.displaySeparator = sp.getString("format_date_delimiter", wo.displaySeparator);
        wo.dateFormat = sp.getString("format_date", wo.dateFormat);
        wo.use24HourTime = sp.getBoolean("format_time", wo.use24HourTime);

        wo.temperatureUnit = sp.getString("units_temp", wo.temperatureUnit);
        wo.pressureUnit = sp.getString("units_pressure", wo.pressureUnit);
        wo.windSpeedUnit = sp.getString("units_wind_speed", wo.windSpeedUnit);
        wo.windDirectionStyle = sp.getString("format_wind_direction", wo.windDirectionStyle);
        wo.precipitationUnit = sp.getString("units_precipitation", wo.precipitationUnit);
        wo.distanceUnit = sp.getString("units_distance", wo.distanceUnit);
        wo.feelsLikeIndex = sp.getString("format_feelslike", wo.feelsLikeIndex);
        wo.feelsLikeAsTemperature = sp.getBoolean("prefs_switch_temp2feelslike", wo.feelsLikeAsTemperature);

        // Runs after the individual unit keys are read, so any field setUnitSystem assigns ends
        // with its value rather than the stored one.
        wo.setUnitSystem(sp.getString("units_measure", "METRIC"));

        wo.preciseTemperature = sp.getBoolean("prefs_temp_precise", false);

        // The shared object is saved once, after every field has been set.
        wo.save(context);
    }

    /**
     * Replaces meteo_archive and meteo_daily with freshly created tables. No rows are copied, so
     * both are empty after the rename. With old version 40 and new version 80, the toast reads 60
     * percent.
     */
    public static void upgradeMeteoTables(Context context, SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // table
        db.execSQL("CREATE TABLE meteodata_table_new ("
                + "_id integer primary key, "
                + "source integer, "
                + "source_ws text, "
                + "data_type integer, "
                + "place_lon integer, "
                + "place_lat integer, "
                + "date_set datetime, "
                + "date_for datetime, "
                // values
                + "temp integer, "
                + "temp_hi integer, "
                + "temp_hu integer, "
                + "temp_at integer, "
                + "pressure integer, "
                + "humidity integer, "
                + "wind_speed integer, "
                + "wind_deg integer, "
                + "wind_gust integer, "
                + "clouds integer, "
                + "rain_mm integer, "
                + "snow_mm integer, "
                + "probability_rs integer, "
                + "visibility integer, "
                + "weather_id integer, "
                + "weather_id2 integer, "
                + "weather_id3 integer, "
                + "data text "
                + ")");

        // replace old table
        db.execSQL("DROP TABLE meteo_archive");

        // The drop has to come first, because this rename takes over the name meteo_archive.
        db.execSQL("ALTER TABLE meteodata_table_new RENAME TO meteo_archive");

        // notify user
        Toast.makeText(context.getApplicationContext(),
                context.getString(R.string.text_Optimizing_app)+
                        "..."+Integer.toString(oldVersion+(newVersion-oldVersion)/2)+"%",
                Toast.LENGTH_SHORT).show();

        // daily table
        db.execSQL("create table meteo_dailydata_table_new ( "
                + "_id integer primary key, "
                + "source integer, "
                + "place_lon integer, "
                + "place_lat integer, "
                + "date_set datetime, "
                + "date_for datetime, "
                + "temp_max integer, "
                + "temp_min integer, "
                + "temp_max_changes text, "
                + "pressure_max integer, "
                + "pressure_min integer, "
                + "pressure_max_changes text, "
                + "humidity_max integer, "
                + "humidity_min integer, "
                + "wind_speed_max integer, "
                + "wind_speed_min integer, "
                + "wind_deg_mostly integer, "
                + "wind_gust integer, "
                // clouds and precipitation
                + "clouds_max integer, "
                + "clouds_min integer, "
                + "rain_mm integer, "
                + "snow_mm integer, "
                + "probability_rs integer, "
                // weather condition
                + "weather_id_worst integer, "
                + "weather_id_best integer, "
                + "weather_id_mostly integer, "
                + "worst_timely text, "
                + "mostly_persent integer, "
                // indices
                + "hiwc_max integer, "
                + "hiwc_min integer, "
                + "humwc_max integer, "
                + "humwc_min integer, "
                + "at_max integer, "
                + "at_min integer, "
                + "dewpoint_max integer, "
                + "dewpoint_min integer, "
                + "data text "
                + ")");

        // replace old table
        db.execSQL("DROP TABLE meteo_daily");

        // As with meteo_archive, the daily table is renamed only once the old one is gone, and no
        // daily rows carry over.
        db.execSQL("ALTER TABLE meteo_dailydata_table_new RENAME TO meteo_daily");
    }

    /**
     * Builds a NotificationSettings object, overlays stored preferences on the values it starts
     * with, and saves it. Keys taken from R.string resources are resolved through the context at
     * call time.
     */
    public static void loadNotificationSettings(Context context)
    {
        // import settings
        SharedPreferences sp = context.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
        NotificationSettings wo = new NotificationSettings(context);

        // locations for notification
        try
        {
            // indexGroup is stored as a string. A non-numeric value, or a non-string under this
            // key, ends in -1, which is also the default.
            wo.indexGroup = Integer.parseInt(sp.getString("prefs_ntfy_locations", Integer.toString(-1)));
        }
        catch (Throwable ex)
        {
            wo.indexGroup = -1;
        }

        // notification content
        wo.notifyEnabled = sp.getBoolean("prefs_ntfy_curr_weather", wo.notifyEnabled);
        // These keys come from string resources, so changing a resource's text changes which
        // preference is read.
        wo.dailyEnabled = sp.getBoolean(context.getString(R.string.prefs_ntfy_daily_weather), wo.dailyEnabled);
        wo.hourlyEnabled = sp.getBoolean(context.getString(R.string.prefs_ntfy_hourly_weather), wo.hourlyEnabled);
        wo.dailyLines = sp.getInt(context.getString(R.string.prefs_ntfy_daily_elems), wo.dailyLines);

        // notification colors
        wo.backgroundColor = sp.getInt("prefs_color_ntfy_background", wo.backgroundColor);
        wo.textColor = sp.getInt("prefs_color_ntfy_text", wo.textColor);
        // correctTextColor receives the background as an argument, so the stored background must
        // already be read, as it is by the line above.
        wo.textColor = wo.correctTextColor(context, wo.textColor, wo.backgroundColor);
        wo.delimColor = sp.getInt("prefs_color_ntfy_delim", wo.delimColor);

        wo.tempScheme = sp.getString("prefs_color_ntfy_temp_scheme", wo.tempScheme);
        wo.tempCurrColor = sp.getInt("prefs_color_ntfy_temp_curr", wo.tempCurrColor);
        wo.tempHighColor = sp.getInt("prefs_color_ntfy_temp_high", wo.tempHighColor);
        wo.tempLowColor = sp.getInt("prefs_color_ntfy_temp_low", wo.tempLowColor);

        // alerts settings
        wo.alertsEnabled = sp.getBoolean("prefs_ntfy_alerts", wo.alertsEnabled);
        wo.alertsHours = sp.getInt("prefs_alerts_period_hours", wo.alertsHours);
        wo.alertsCount = sp.getInt("prefs_alerts_max_elements", wo.alertsCount);
        wo.lowSpaceLimit = sp.getInt(context.getString(R.string.prefs_alerts_low_space), wo.lowSpaceLimit);
        wo.alertsLimit = sp.getInt(context.getString(R.string.prefs_alerts_probability_threshold), wo.alertsLimit);
        wo.probabilityAllSources = sp.getBoolean(context.getString(R.string.prefs_alerts_probability_all_sources), wo.probabilityAllSources);
        wo.quietHoursEnabled = sp.getBoolean(context.getString(R.string.prefs_alerts_silent), wo.quietHoursEnabled);

        // warning list
        String wcodes = sp.getString("prefs_alerts_warnings", null);
        // A missing or empty string keeps the object's own list. TextUtils.split treats its
        // pattern as a regular expression, so the pipe is escaped: "a|b|c" gives three entries.
        if(wcodes != null && wcodes.length() != 0)
            wo.warningsList = TextUtils.split(wcodes, "\\|");
        // advisory list
        wcodes = sp.getString("prefs_alerts_advisories", null);
        if(wcodes != null && wcodes.length() != 0)
            wo.advisoriesList = TextUtils.split(wcodes, "\\|");
        // indications list
        wcodes = sp.getString("prefs_alerts_indications", null);
        // The advisory, alert indication and visible indication lists follow the same rule: only a
        // non-empty string replaces them.
        if(wcodes != null && wcodes.length() != 0)
            wo.alertIndicationsList = TextUtils.split(wcodes, "\\|");
        // visible  indications list
        wcodes = sp.getString("prefs_ntfy_indications", null);
        if(wcodes != null && wcodes.length() != 0)
            wo.indicationsList = TextUtils.split(wcodes, "\\|");

        // additional information block
        String extraData = sp.getString(context.getString(R.string.prefs_ntfy_add_info), null);
        // The additional information block uses the same pipe-separated format and the same
        // empty-string rule.
        if(extraData != null && extraData.length() != 0)
            wo.visibleElements = TextUtils.split(extraData, "\\|");

        // alerts style colors
        wo.alertBackgroundColor = sp.getInt("prefs_color_alert_background", wo.alertBackgroundColor);
        wo.alertTextColor = sp.getInt("prefs_color_alert_text", wo.alertTextColor);
        // As above, the correction needs the background color already read into
        // alertBackgroundColor.
        wo.alertTextColor = wo.correctTextColor(context, wo.alertTextColor, wo.alertBackgroundColor);
        wo.alertLedColor = sp.getInt("prefs_color_alert_led", wo.alertLedColor);
        wo.quietHoursEnabled = sp.getBoolean(context.getString(R.string.prefs_alerts_silent), wo.quietHoursEnabled);
        // Unlike most keys here, soundUri defaults to null rather than its current value, so a
        // missing key clears it.
        wo.soundUri = sp.getString(context.getString(R.string.prefs_alerts_sound_custom), null);
        wo.quietStart = sp.getString(context.getString(R.string.prefs_alerts_silent_start), wo.quietStart);
        wo.quietEnd = sp.getString(context.getString(R.string.prefs_alerts_silent_end), wo.quietEnd);

        // Everything read above is persisted in a single save at the end.
        wo.save(context);
    }
}
