/*
 * Keeps the SQLite store for weather data, saved places and widget settings, and answers read and
 * cleanup requests on them. Forecasts go into meteo_archive (current and hourly), meteo_daily and
 * moredata_archive, keyed by source id and exact place coordinates. Reads pick the newest
 * download, by largest date_set or _id, and hourly and daily lookups can fall back to a nearby
 * archived point. chooseRecord and refreshLocation sit on top of the private query helpers: they
 * gather provider and station records, score or order them, and may write a synthetic AUTO record
 * back. Location rows keep sortid equal to list position, and widget rows reuse columns, with type
 * 2 widgets also storing a blob in GenericStorage.
 */
package galvivex.aleph.weather.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.cursors.WeatherCursorMaker;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.settings.ForecastAccuracy;
import galvivex.aleph.weather.settings.ForecastRecord;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;
import galvivex.aleph.weather.stats.StatsUpdater;

/**
 * Each public method opens the database through SQLiteOpenHelper on demand. Cursors returned from
 * public methods belong to the caller, who must close them; cursors used only inside a method are
 * closed there in finally blocks.
 */
public class MeteoDatabase extends SQLiteOpenHelper {

    /**
     * File name of the SQLite database; a different name would make SQLiteOpenHelper open or
     * create a separate file instead of this one.
     */
    private static final String DATABASE_NAME = "meteo.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * the stored one is lower; the thresholds inside onUpgrade are checked against that stored
     * version.
     */
    private static final int DATABASE_VERSION = 157;
    /**
     * Projection used by getSunData; it lists every sundata_archive column in table order.
     */
    private static final String[] SUNDATA_COLUMNS = {"_id", "date_for", "date_set", "place_lon", "place_lat", "place_MAMSL", "sunrise", "sunset", "pressure", "temp"};
    /**
     * Projection for widget reads; fillWidgetConfig looks columns up by name, so only the set of
     * names matters, not their order.
     */
    public static final String[] WIDGET_COLUMNS = {"_id", "location", "opacity", "width", "height", "zoom", "type", "source", "bcolor", "data"};
    /**
     * Projection used by findLocationCursor, covering all columns of the locations table.
     */
    public static final String[] LOCATION_COLUMNS = {"sortid", "_id", "type", "lon", "lat", "MAMSL", "name", "sources", "pws", "tz", "options"};

    /**
     * Used for provider preferences, toasts and strings during upgrade, option text, and content
     * resolver change notifications.
     */
    Context context;
    /**
     * createIndexes and dropIndexes build their SQL from these names, so both always act on the
     * same three indexes; renaming one here leaves an index made under the old name behind.
     */
    String hourlyIndexName = "main_currhourly", forecastIndexName = "main_currfor", dailyIndexName = "main_daily";
    /**
     * Generic key/value helper that owns its own tables; created in the constructor, its tables
     * are made in onCreate and migrated in onUpgrade, and widget blobs live under key 10000 plus
     * the widget id.
     */
    private GenericStorage widgetHelper;

    /**
     * No database is opened here; SQLiteOpenHelper opens or creates the file lazily on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public MeteoDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // Built before any database call so onCreate and onUpgrade, which SQLiteOpenHelper may run
        // on first open, can already use it.
        widgetHelper = new GenericStorage(this);
    }

    /**
     * SQLiteOpenHelper runs this only when the file has no schema yet, inside its own transaction,
     * so a failing statement leaves no partly created schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds current and hourly values, told apart by data_type. The queries here use source_ws
        // '' for point forecasts at a place and a station key for station readings. Because _id is
        // an integer primary key, a row inserted without _id gets a new rowid, normally the
        // largest so far, which is why "_id DESC" limits pick the newest insert.
        db.execSQL(
                "CREATE TABLE meteo_archive (" +
                        "_id integer primary key, " +
                        "source integer, " +
                        "source_ws text, " + //pws station
                        "data_type integer, " + //current, hourly etc
                        "place_lon integer, " +
                        "place_lat integer, " +
                        "date_set datetime, " + //forecast download date
                        "date_for datetime, " + //forecast for
                        "temp integer, " +
                        "temp_hi integer, " +
                        "temp_hu integer, " +
                        "temp_at integer, " +
                        "pressure integer, " +
                        "humidity integer, " +
                        "wind_speed integer, " +
                        "wind_deg integer, " +
                        "wind_gust integer, " +
                        "clouds integer, " +
                        "rain_mm integer, " +
                        "snow_mm integer, " +
                        "probability_rs integer, " +
                        "visibility integer, " +
                        "weather_id integer, " +
                        "data text " +
                        ")");
        // The composite key makes a second row with the same type, place, date_for, source and
        // date_type conflict; findMoreData and findMoreDataCurrent read this table by time window.
        db.execSQL("create table moredata_archive " +
                "(type integer," +
                "source integer, " +
                "date_type integer, " +
                "place_lon integer, " +
                "place_lat integer, " +
                "date_for datetime, " +
                "data_int integer, " +
                "data_double integer, " +
                "data_string text, " +
                "PRIMARY KEY (type, place_lon, place_lat, date_for DESC, source, date_type)" +
                " )");
        // One row per forecast day and download; date_set lets findDailyDataFallback keep only the
        // newest download covering a range.
        db.execSQL("create table meteo_daily ( " +
                "_id integer primary key, " +
                "source integer, " +
                "place_lon integer, " +
                "place_lat integer, " +
                "date_set datetime, " + //forecast download date
                "date_for datetime, " + //forecast for
                "temp_max integer, " +
                "temp_min integer, " +
                "temp_max_changes text, " +
                "pressure_max integer, " +
                "pressure_min integer, " +
                "pressure_max_changes text, " +
                "humidity_max integer, " +
                "humidity_min integer, " +
                "wind_speed_max integer, " +
                "wind_speed_min integer, " +
                "wind_deg_mostly integer, " +
                "wind_gust integer, " +
                "clouds_max integer, " +
                "clouds_min integer, " +
                "rain_mm integer, " +
                "snow_mm integer, " +
                "probability_rs integer, " +
                "weather_id_worst integer, " +
                "weather_id_best integer, " +
                "weather_id_mostly integer, " +
                "worst_timely text, " + //times of the worst weather codes
                "mostly_persent integer, " + //percent
                "hiwc_max integer, " +
                "hiwc_min integer, " +
                "humwc_max integer, " +
                "humwc_min integer, " +
                "at_max integer, " +
                "at_min integer, " +
                "dewpoint_max integer, " +
                "dewpoint_min integer, " +
                "data text " +
                ")");
        // Rows are looked up by the start of day in date_for plus exact coordinates in getSunData,
        // and pruned by deleteSunData and deleteOldData.
        db.execSQL("create table sundata_archive " +
                "(_id integer primary key autoincrement, " +
                "date_for datetime, " +
                "date_set datetime, " +
                "place_lon integer, " +
                "place_lat integer, " +
                "place_MAMSL integer, " +
                "sunrise datetime, " +
                "sunset datetime, " +
                "pressure integer, " +
                "temp integer" +
                ")");
        // Not read or written by the other methods of this class.
        db.execSQL("create table weather_picts (" +
                "_id integer primary key autoincrement, " +
                "date_set integer, " +
                "source integer, " +
                "weather_id integer, " +
                "version integer, " +
                "daynight integer, " +
                "path text not null, " +
                "url text" +
                "" +
                ")");

        // The key is the pair (sortid, _id), so neither column alone is unique; insertLocation
        // picks the next value of each, and sortid is kept equal to the position in the list by
        // insertLocation, updateLocation and deleteLocation.
        db.execSQL("create table locations (" +
                "sortid integer, " +
                "_id integer, " +
                "type integer, " +
                "lon integer, " +
                "lat integer, " +
                "MAMSL integer, " +
                "name text not null, " + //place name
                "sources text, " + //selected weather sources for this place
                "pws text, " + //additional pws
                "tz integer, " + //timezone
                "options text, " +
                "PRIMARY KEY (sortid, _id)" +
                " )");
        // Only deleted here, by exact coordinates, when a location is changed or removed.
        db.execSQL("create table city_codes (_id integer primary key autoincrement, " +
                "source integer, " +
                "lon integer, " +
                "lat integer, " +
                "code integer" +
                ")");
        // _id is the widget id, so db.replace in saveWidget overwrites the earlier row for the
        // same widget instead of adding another.
        db.execSQL("create table widgets (" +
                "_id integer primary key, " +
                "location integer, " +
                "opacity integer, " + //refresh rate
                "width integer, " + //foreground color
                "height integer, " +
                "zoom integer, " +
                "type integer, " +
                "source integer, " +
                "bcolor integer, " + //background color
                "data text" +

                ")");
        // Composite key over type, start date, place, source and period; no method of this class
        // touches it after creation.
        db.execSQL("create table stats (" +
                        "type integer, " +
                        "date_start datetime, " +
                        "source integer, " +
                        "lon integer, " +
                        "lat integer, " +
                        "period integer, " +
                        "value text, " +
                        "PRIMARY KEY (type, date_start, lat, lon, source, period)" +
                " )"
        );
        // Runs inside the same onCreate transaction, so the helper's tables are created or rolled
        // back together with the ones above.
        widgetHelper.create(db);
    }

    /**
     * Maps one record to meteo_archive columns, with queryDate as the download time date_set. _id
     * and data are left unset, so inserting or replacing these values adds a new row with a fresh
     * rowid rather than overwriting an older reading.
     */
    public static ContentValues toForecastValues(WeatherRecord weatherRecord, long queryDate) {
        ContentValues cv = new ContentValues();
        cv.put("source", weatherRecord.provider.getId());
        cv.put("source_ws", weatherRecord.locationName); //pws station
        cv.put("data_type", weatherRecord.type.getValue()); //current, hourly etc
        cv.put("place_lon", weatherRecord.longitude);
        cv.put("place_lat", weatherRecord.latitude);
        cv.put("date_set", queryDate); //forecast download date
        cv.put("date_for", weatherRecord.timeStamp); //forecast
        cv.put("weather_id", weatherRecord.iconCode);
        cv.put("temp", weatherRecord.temperature);
        cv.put("temp_hi", weatherRecord.heatIndex);
        cv.put("temp_hu", weatherRecord.humidex);
        cv.put("temp_at", weatherRecord.feelsLike);
        cv.put("pressure", weatherRecord.pressure);
        cv.put("humidity", weatherRecord.humidity);
        cv.put("wind_speed", weatherRecord.windSpeed);
        cv.put("wind_deg", weatherRecord.windDirection);
        cv.put("wind_gust", weatherRecord.windGust);
        cv.put("rain_mm", weatherRecord.rain);
        cv.put("snow_mm", weatherRecord.snow);
        cv.put("probability_rs", weatherRecord.precipProbability);
        cv.put("visibility", weatherRecord.visibility);
        cv.put("clouds", weatherRecord.clouds);
        return cv;
    }

    /**
     * Returns null, not an empty cursor, when provider or station is missing; otherwise a cursor
     * of at most one row, the newest insert (largest _id) of a current reading from that station
     * and provider with date_for after date.
     */
    private Cursor queryLatestCurrent(SQLiteDatabase db, WeatherProvider weatherProvider, String station, long date) {
        if (weatherProvider == null || station == null || station.length() == 0)
            return null;
        // The caller must close the returned cursor; queryLatestRecord does so in a finally block.
        return db.query("meteo_archive", null,
                "source_ws =? AND " +
                        "data_type =? AND " +
                        "date_for >? AND " +
                        "source =?",
                new String[]{station,
                        Integer.toString(ForecastType.CURRENT.getValue()),
                        Long.toString(date),
                        Integer.toString(weatherProvider.getId()),
                },
                null, null, "_id DESC", "1");
    }

    /**
     * Reads the newest current reading for each given station whose provider is enabled for the
     * place, newer than minTime. Optionally it adds a distance to each record, adds an AUTO-like
     * copy of the preferred AWC station, and adds empty placeholders for stations without data.
     * Returns null for an empty map, and also when nothing was found and onlyWithData is set.
     */
    private List<WeatherRecord> queryStationRecords(Place place, Map<String, Station2> uniqueStations, boolean onlyWithData, long minTime, boolean setDistance) {
        if (uniqueStations.isEmpty())
            return null;
        SQLiteDatabase db = getReadableDatabase();
        List<String> args = new LinkedList<>();
        args.add(Integer.toString(ForecastType.CURRENT.getValue()));
        args.add(Long.toString(minTime));
        Set<String> ids = new HashSet<>(), allSources = new HashSet<>();
        // Stations of providers that are disabled for current data are left out both here and when
        // placeholders are built further down.
        Set<WeatherProvider> enabledProviders = PrefsUpdate.getProviders(context, place, ForecastType.CURRENT);
        for (Station2 onePWS : uniqueStations.values()) {
            if (onePWS == null) {
                Log.e("MeteoDB", "invalid_station=null for " + place.getName());
                continue;
            }
            String onePwsId = onePWS.getKey();
            if (onePwsId == null || onePwsId.length() == 0) {
                Log.e("MeteoDB", "invalid_station=" + onePwsId);
                continue;
            }
            WeatherProvider provider = onePWS.getSource();
            // Only enabled providers contribute ids and station keys, so the SQL below never
            // matches stations of disabled providers.
            if (!enabledProviders.contains(provider))
                continue;
            ids.add(Integer.toString(provider.getId()));
            allSources.add(onePWS.getKey());
        }

        // One "?" per set value, appended to args in the same order as the clauses: data_type,
        // minTime, provider ids, then station keys. For two providers and three stations, args
        // holds seven values.
        List<String> idsArray = new ArrayList<>(ids.size()), allSourcesArray = new ArrayList<>(allSources.size());
        for (String id : ids) {
            idsArray.add("?");
            args.add(id);
        }
        for (String id : allSources) {
            allSourcesArray.add("?");
            args.add(id);
        }

        // The subquery groups rows by (source, source_ws) and takes MAX(date_set); SQLite returns
        // the bare _id from the row that holds that maximum, and the join then fetches the full
        // row, giving one newest reading per station. A single id or key uses "=?" instead of IN.
        String sql = new StringBuilder().append("SELECT * FROM ").append("meteo_archive").append(" tbl1 ")
                .append("INNER JOIN(SELECT ").append("_id").append(", ")
                .append(" MAX(").append("date_set").append(") date_set ")
                .append("FROM ").append("meteo_archive")
                .append(" WHERE ").append("data_type").append(" =? ")
                .append("AND ").append("date_for").append(" >? ")
                .append("AND ").append("source").append(ids.size() > 1 ? (" IN (" + TextUtils.join(",", idsArray) + ")") : " =?")
                .append(" AND ").append("source_ws").append(allSources.size() > 1 ? (" IN (" + TextUtils.join(",", allSourcesArray) + ")") : " =?")
                .append(" GROUP BY ").append("source").append(", ").append("source_ws").append(") tbl2 ON tbl1.").append("_id").append(" = tbl2.").append("_id")
                .toString();
        // The AWC station named on the place, or null when there is none; it is compared with
        // record.locationName below.
        String preferredAwcStation = place.findSource(WeatherProvider.AWC, true);
        Cursor c = null;
        // Starts with every station key; each station that returns data is removed, and the
        // remaining keys get placeholder records later. It stays null when onlyWithData skips
        // placeholders.
        Set<String> unknownStations = onlyWithData ? null : new HashSet<>(uniqueStations.keySet());
        List<WeatherRecord> weatherRecords = null;
        WeatherRecord auto = null;
        try {
            c = db.rawQuery(sql, args.toArray(new String[args.size()]));
            if (c != null && c.moveToFirst()) {
                weatherRecords = new ArrayList<>(c.getCount());
                do {
                    WeatherRecord record = WeatherCursorMaker.readWeather(c);
                    if (record != null && record.isDisplayable()) {
                        if (!onlyWithData)
                            unknownStations.remove(Station2.toKey(record));
                        // recordedAt carries the place-to-station distance here, which
                        // PriorityComparator uses as its last tie-break.
                        if (setDistance) {
                            Station2 s = uniqueStations.get(Station2.toKey(record));
                            if (s != null) {
                                record.recordedAt = WeatherUnits.haversineDistance(place.getLongitude(), place.getLatitude(), s.longitude, s.latitude, false);
                            }
                        }
                        weatherRecords.add(record);

                        // auto takes the first AWC record unless the preferred station appears.
                        // With records from station A then B and preferred B, auto becomes A, then
                        // B. Once B has matched, preferredAwcStation becomes null, so later AWC
                        // records are no longer considered.
                        if (preferredAwcStation != null && record.provider == WeatherProvider.AWC) {
                            if (auto == null || preferredAwcStation.equals(record.locationName))
                                auto = record;
                            if (preferredAwcStation.equals(record.locationName))
                                preferredAwcStation = null; //selected one saved only
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        // auto is only assigned inside the loop that also creates weatherRecords, so the list
        // exists here. If clone throws, the copy is skipped and only the trace is printed.
        if (auto != null) { //saved only
            try {
                WeatherRecord copy = (WeatherRecord) auto.clone();
                // An empty locationName and a distance of 0 make PriorityComparator treat the copy
                // like saved place data and put it ahead of station readings.
                copy.locationName = "";
                copy.recordedAt = 0;
                weatherRecords.add(copy);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Stations without a fresh reading still appear, as records with icon code, temperature
        // and timestamp all 0, so the list shows every enabled station.
        if (!onlyWithData && !unknownStations.isEmpty()) {
            if (weatherRecords == null)
                weatherRecords = new ArrayList<>(unknownStations.size());
            for (String id : unknownStations) {
                Station2 s = uniqueStations.get(id);
                if (s == null)
                    continue;
                if (!enabledProviders.contains(s.getSource()))
                    continue;

                // A new record built per missing station; it carries only the source, key and
                // station coordinates, plus the distance when asked.
                WeatherRecord weatherRecord = new WeatherRecord(s.getSource(), ForecastType.CURRENT);
                weatherRecord.locationName = s.getKey();
                weatherRecord.latitude = s.latitude;
                weatherRecord.longitude = s.longitude;
                weatherRecord.iconCode = 0;
                weatherRecord.temperature = 0;
                weatherRecord.timeStamp = 0;
                if (setDistance)
                    weatherRecord.recordedAt = WeatherUnits.haversineDistance(place.getLongitude(), place.getLatitude(), s.longitude, s.latitude, false);
                weatherRecords.add(weatherRecord);
            }
        }
        return weatherRecords;
    }

    /**
     * Reads the newest current point reading (source_ws empty) at the place's exact coordinates
     * for each given provider, newer than minTime. Unless onlyWithData is set, it adds zero-valued
     * placeholders for providers that offer hourly data but had no reading. Returns null for an
     * empty provider set.
     */
    private List<WeatherRecord> queryProviderRecords(Place place, Set<WeatherProvider> providers, boolean onlyWithData, long minTime) {
        if (providers.isEmpty())
            return null;
        List<String> args = new ArrayList<>(providers.size());
        args.add(Integer.toString(ForecastType.CURRENT.getValue()));
        args.add(Long.toString(minTime));
        args.add(Double.toString(place.getLatitude()));
        args.add(Double.toString(place.getLongitude()));
        List<String> array = new ArrayList<>(providers.size());
        for (WeatherProvider provider : providers) {
            if (provider == null) {
                Log.e("MeteoDB", "invalid_provider=null for " + place.getName());
                continue;
            }
            args.add(Integer.toString(provider.getId()));
            array.add("?");
        }
        // Starts as all requested providers; each one that returns a displayable record is
        // removed, leaving those that need a placeholder.
        Set<WeatherProvider> onlyNonEmpty = new HashSet<>(providers);

        SQLiteDatabase db = getReadableDatabase();

        // Same newest-download join as in queryStationRecords, restricted to point rows by
        // source_ws '' and to exact latitude and longitude strings, grouped per source and data
        // type.
        String sql = "SELECT * FROM meteo_archive tbl1 " +
                " INNER JOIN(SELECT _id, MAX(date_set) date_set FROM " +
                "meteo_archive" +
                " WHERE " +
                "source_ws" + " =''" + " AND " +
                "data_type" + " =?" + " " +
                " AND " +
                "date_for" + " >?" +
                " AND " +
                "place_lat" + " =?" +
                " AND " +
                "place_lon" + " =?" +
                " AND " +
                "source" + " IN (" + TextUtils.join(",", array) + ")" +
                " GROUP BY source, source_ws, data_type) tbl2 ON tbl1._id = tbl2._id";
        List<WeatherRecord> list = null;
        Cursor c = null;
        try {
            c = db.rawQuery(sql, args.toArray(new String[args.size()]));
            if (c != null && c.moveToFirst()) {
                list = new ArrayList<>(c.getCount());
                do {
                    WeatherRecord record = WeatherCursorMaker.readWeather(c);
                    if (record != null && record.isDisplayable()) {
                        if (!onlyWithData)
                            onlyNonEmpty.remove(record.provider);
                        list.add(record);
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        // AWC and AUTO get no placeholder here, and neither does a provider without hourly data.
        if (!onlyWithData && !onlyNonEmpty.isEmpty()) {
            onlyNonEmpty.remove(WeatherProvider.AWC);
            onlyNonEmpty.remove(WeatherProvider.AUTO);
            if (list == null)
                list = new ArrayList<>(onlyNonEmpty.size());

            for (WeatherProvider provider : onlyNonEmpty) {
                // Providers without hourly support get no empty row.
                if (!provider.hasHourly())
                    continue;
                WeatherRecord weatherRecord = new WeatherRecord(provider, ForecastType.CURRENT);
                weatherRecord.latitude = place.getLatitude();
                weatherRecord.longitude = place.getLongitude();
                weatherRecord.iconCode = 0;
                weatherRecord.temperature = 0;
                weatherRecord.timeStamp = 0;
                list.add(weatherRecord);
            }
        }
        return list;
    }

    /**
     * Returns the newest current point reading (largest _id) for one provider at the place's exact
     * coordinates with date_for after minTime, or null when place or provider is null or nothing
     * matches.
     */
    private WeatherRecord queryPointRecord(SQLiteDatabase db, Place place, WeatherProvider provider, long minTime) {
        if (place == null || provider == null)
            return null;
        Cursor c = null;
        try {
            c = db.query("meteo_archive", null,
                    "source_ws" + " ='' AND " +
                            "data_type" + " =? AND " +
                            "date_for" + " >? AND " +
                            "place_lat" + " =? AND " +
                            "place_lon" + " =? AND " +
                            "source" + " =?",
                    new String[]{
                            Integer.toString(ForecastType.CURRENT.getValue()),
                            Long.toString(minTime),
                            Double.toString(place.getLatitude()),
                            Double.toString(place.getLongitude()),
                            Integer.toString(provider.getId()),
                    },
                    null, null, "_id DESC", "1");
            if (c != null && c.moveToFirst())
                return WeatherCursorMaker.readWeather(c);

        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Clones the chosen reading and restamps it as an AUTO current record at the place's
     * coordinates with the current time, then recomputes derived values on the copy. Returns null
     * when cloning or recomputing throws; the source record stays unchanged.
     */
    private WeatherRecord makeAutoRecord(Place loc, WeatherRecord w) {
        try {
            WeatherRecord copy = (WeatherRecord) w.clone();
            copy.timeStamp = System.currentTimeMillis();
            copy.provider = WeatherProvider.AUTO;
            copy.locationName = "";
            copy.latitude = loc.getLatitude();
            copy.longitude = loc.getLongitude();
            copy.type = ForecastType.CURRENT;
            // Runs after coordinates and type are replaced, so derived values are based on the
            // copy's final fields.
            copy.computeDerived(false);
            return copy;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Scores each displayable record as sourceWeight times timeFactor of its age, times
     * distanceFactor for a station in the place's station map, and returns the highest score. For
     * example, 1.0 × 0.5 × 0.8 = 0.4 beats 0.3. Returns null for a null or empty list, or when no
     * score is above 0.
     */
    private WeatherRecord selectBestRecord(UpdateOptions options, Place place, List<WeatherRecord> weatherList) {
        if (weatherList == null || weatherList.isEmpty())
            return null;
        WeatherRecord best = null;

        long now = System.currentTimeMillis();
        double max = 0, current;
        Map<String, Station2> stationList = place.getStationMap();
        for (WeatherRecord weatherRecord : weatherList) {
            if (weatherRecord == null)
                continue;
            if (!weatherRecord.isDisplayable())
                continue;
            // The age is now minus the record's timestamp in milliseconds, so placeholders with
            // timestamp 0 get the largest possible age.
            current = ForecastAccuracy.sourceWeight(weatherRecord.provider, weatherRecord.iconCode, weatherRecord.type) *
                    ForecastAccuracy.timeFactor(options, now - weatherRecord.timeStamp);
            // Only records whose key names a station type, and that the place's map knows, get the
            // distance factor; point and hourly records keep the two-factor score.
            if (stationList != null) {
                String key = Station2.toKey(weatherRecord);
                if (Station2.hasType(key)) {
                    Station2 station = stationList.get(key);
                    if (station != null) {
                        current = current * ForecastAccuracy.distanceFactor(WeatherUnits.haversineDistance(place.getLongitude(), place.getLatitude(), station.longitude, station.latitude, false));
                    }
                }
            }
            // Strictly greater, so among equal scores the earlier record in the list wins.
            if (current > max) {
                max = current;
                best = weatherRecord;
            }
        }
        return best;
    }

    /**
     * Widget columns are reused: "height" holds layout and
     * "width" holds textColor. saveWidget writes with the same pairing, so both methods must
     * change together. For type 2 the extra configuration is loaded separately.
     */
    public static void fillWidgetConfig(Context context, Cursor cursor, WidgetConfig2 wi) {
        wi.opacity = cursor.getInt(cursor.getColumnIndex("opacity"));
        wi.locationId = cursor.getInt(cursor.getColumnIndex("location"));
        wi.layout = cursor.getInt(cursor.getColumnIndex("height"));
        wi.textColor = cursor.getInt(cursor.getColumnIndex("width")); //foreground color
        wi.type = cursor.getInt(cursor.getColumnIndex("type"));

        if (wi.type == 2) {
            WidgetConfig2.loadConfig(context, wi);
        }
    }

    /**
     * Maps a daily record to meteo_daily columns: dayTemp and nightTemp fill temp_max and
     * temp_min, and daily and night feels-like fill at_max and at_min. The *_changes,
     * worst_timely, mostly_persent and data columns are left unset, and _id is left for SQLite to
     * assign.
     */
    public static ContentValues toDailyValues(WeatherRecord result, long queryDate) {
        ContentValues cv = new ContentValues();
        cv.put("source", result.provider.getId());
        cv.put("place_lon", result.longitude);
        cv.put("place_lat", result.latitude);
        cv.put("date_set", queryDate); //forecast download date
        cv.put("date_for", result.timeStamp); //forecast
        cv.put("temp_max", result.dayTemp);
        cv.put("temp_min", result.nightTemp);
        cv.put("pressure_max", result.pressureMax);
        cv.put("pressure_min", result.pressureMin);
        cv.put("humidity_max", result.humidityMax);
        cv.put("humidity_min", result.humidityMin);

        cv.put("wind_speed_max", result.windSpeedMax);
        cv.put("wind_speed_min", result.windSpeedMin);
        cv.put("wind_deg_mostly", result.windDirection);
        cv.put("wind_gust", result.windGust);
        cv.put("clouds_max", result.cloudsMax);
        cv.put("clouds_min", result.cloudsMin);
        cv.put("rain_mm", result.rain);
        cv.put("snow_mm", result.snow);
        cv.put("probability_rs", result.precipProbability);
        cv.put("weather_id_worst", result.weatherIdWorst);
        cv.put("weather_id_best", result.weatherIdBest);
        cv.put("weather_id_mostly", result.weatherIdMostly);
        cv.put("hiwc_max", result.heatIndexMax);
        cv.put("hiwc_min", result.heatIndexMin);
        cv.put("humwc_max", result.humidexMax);
        cv.put("humwc_min", result.humidexMin);
        cv.put("at_max", result.dailyFeelsLike);
        cv.put("at_min", result.nightFeelsLike);
        cv.put("dewpoint_max", result.dewPointMax);
        cv.put("dewpoint_min", result.dewPointMin);
        return cv;
    }

    /**
     * Reads the first row of queryLatestCurrent and always closes the cursor; returns null when
     * that helper returns null or finds no row.
     */
    private WeatherRecord queryLatestRecord(SQLiteDatabase db, WeatherProvider weatherProvider, String station, long date) {
        Cursor c = null;
        try {
            c = queryLatestCurrent(db, weatherProvider, station, date);
            if (c != null && c.moveToFirst()) {
                return WeatherCursorMaker.readWeather(c);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Removes cached city codes stored for the place's exact coordinates.
     */
    private void deleteCityCode(Place forecastPlace) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("city_codes", "lon=? AND lat=?", new String[]{Double.toString(forecastPlace.getLongitude()), Double.toString(forecastPlace.getLatitude())});
    }

    /**
     * Deletes rows whose date_for is at or before timeout from the four forecast tables and
     * returns the total number removed. Locations, widgets, stats and pictures are untouched.
     */
    public int deleteOldData(long timeout) {
        SQLiteDatabase db = getWritableDatabase();
        int rc = 0;
        rc += db.delete("meteo_archive", "date_for<=?", new String[]{Long.toString(timeout)});
        rc += db.delete("moredata_archive", "date_for<=?", new String[]{Long.toString(timeout)});
        rc += db.delete("meteo_daily", "date_for<=?", new String[]{Long.toString(timeout)});
        rc += db.delete("sundata_archive", "date_for<=?", new String[]{Long.toString(timeout)});
        return rc;
    }

    /**
     * Deletes forecast rows matching optional filters. -1 for a date or for either coordinate
     * means no filter, and null or "ALL" sources means every source. data_type is a "|"-separated
     * list of ForecastType names, and null means all. Returns the number of deleted rows over
     * meteo_daily and meteo_archive.
     */
    public int deleteMatchingData(long date_set_before, long date_for_before,
                                  double placeLon, double placeLat,
                                  String strSources, String data_type) {

        // For example "CURRENT|PER_HOURS" becomes the set {CURRENT, PER_HOURS}.
        Set<String> setDataTypes = null;
        if (data_type != null) {
            setDataTypes = new HashSet<>(Arrays.asList(data_type.split("\\|")));
        }
        // With "CURRENT" alone only deleteCurrentData is true; with "PER_DAYS|PER_HOURS", the
        // daily and hourly flags are true. A list naming none of the three returns 0 below without
        // touching the database.
        boolean deleteDailyData = setDataTypes == null || setDataTypes.contains(ForecastType.PER_DAYS.name()),
                deleteCurrentData = setDataTypes == null || setDataTypes.contains(ForecastType.CURRENT.name()),
                deleteArchivePerData = setDataTypes == null || setDataTypes.contains(ForecastType.PER_HOURS.name());
        if (!deleteDailyData && !deleteCurrentData && !deleteArchivePerData)
            return 0;

        List<String> whereArgs = new ArrayList<>();
        String whereCondition = "", whereConditionArchive = "";
        // whereArgs is shared by both tables: each filter adds its arguments once and its clause
        // to both condition strings, so the placeholders line up for whichever table is deleted.
        if (date_set_before != -1) {
            whereArgs.add(Long.toString(date_set_before));
            if (deleteDailyData)
                whereCondition += "date_set" + "<=? ";
            if (deleteCurrentData || deleteArchivePerData)
                whereConditionArchive += "date_set" + "<=? ";
        }
        if (date_for_before != -1) {
            whereArgs.add(Long.toString(date_for_before));
            if (deleteDailyData)
                whereCondition += (whereCondition.length() != 0 ? "AND " : "") + "date_for" + "<=? ";
            if (deleteCurrentData || deleteArchivePerData)
                whereConditionArchive += (whereConditionArchive.length() != 0 ? "AND " : "") + "date_for" + "<=? ";
        }
        if (placeLon != -1 && placeLat != -1) {
            whereArgs.add(Double.toString(placeLon));
            whereArgs.add(Double.toString(placeLat));
            if (deleteDailyData)
                whereCondition += (whereCondition.length() != 0 ? "AND " : "") + "place_lat" + "=? AND " + "place_lon" + "=? ";
            if (deleteCurrentData || deleteArchivePerData)
                whereConditionArchive += (whereConditionArchive.length() != 0 ? "AND " : "") + "place_lat" + "=? AND " + "place_lon" + "=? ";
        }
        // Each source name goes through WeatherProvider.valueOf and is stored as its numeric id,
        // since rows store ids.
        if (strSources != null && !strSources.equals("ALL")) {
            String[] sources = strSources.split("\\|");
            if (sources.length != 0) {
                List<String> sources_array = new ArrayList<>(sources.length);
                for (String source : sources) {
                    int sourceId = WeatherProvider.valueOf(source).getId();
                    whereArgs.add(Integer.toString(sourceId));
                    sources_array.add("?");
                }
                if (deleteDailyData)
                    whereCondition += (whereCondition.length() != 0 ? "AND " : "") + "source" + " IN (" + TextUtils.join(",", sources_array) + ") ";
                if (deleteCurrentData || deleteArchivePerData)
                    whereConditionArchive += (whereConditionArchive.length() != 0 ? "AND " : "") + "source" + " IN (" + TextUtils.join(",", sources_array) + ") ";
            }
        }

        int rc = 0;
        SQLiteDatabase db = getWritableDatabase();
        // Runs before the data_type argument is appended below, so the daily argument array still
        // matches its placeholders. With no filters at all the condition is empty, and Android
        // then deletes with no WHERE clause, which removes every row.
        if (deleteDailyData) {
            rc += db.delete("meteo_daily", whereCondition, whereArgs.toArray(new String[whereArgs.size()]));
        }
        // The data_type condition is added only when exactly one of current and hourly was
        // requested. When both are requested there is no data_type condition, and the archive
        // delete is limited only by the other filters.
        if (deleteCurrentData != deleteArchivePerData) { //single data type
            whereArgs.add(Integer.toString(deleteArchivePerData ? ForecastType.PER_HOURS.getValue() : ForecastType.CURRENT.getValue()));
            whereConditionArchive += (whereConditionArchive.length() != 0 ? "AND " : "") + "data_type" + "=? ";
        }
        if (deleteCurrentData || deleteArchivePerData) {
            rc += db.delete("meteo_archive", whereConditionArchive, whereArgs.toArray(new String[whereArgs.size()]));
        }
        return rc;
    }

    /**
     * Deletes archived, extra and daily forecast data stored at the place's exact coordinates and
     * returns the row count. If more than one saved location lies within the small box around
     * those coordinates, the data is shared and nothing is deleted; 0 is returned.
     */
    public int removeLocationData(Place forecastPlace) {
        boolean inUse = false;
        Cursor cursor = null;
        try {
            cursor = findLocationCursor(forecastPlace.getLatitude(), forecastPlace.getLongitude(), forecastPlace.getLocationType().ordinal(), true);
            // getCount above 1 means at least one other location row besides this place matches;
            // one row is the place itself.
            if (cursor != null && cursor.getCount() > 1) {
                Log.w("MeteoDB", "removeDataForLoc: one more location use the data, do nothing");
                inUse = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (inUse)
            return 0;

        SQLiteDatabase db = getWritableDatabase();
        int rCount = 0;
        rCount += db.delete("meteo_archive", "place_lon=? AND place_lat=?",
                new String[]{Double.toString(forecastPlace.getLongitude()), Double.toString(forecastPlace.getLatitude())});
        rCount += db.delete("moredata_archive", "place_lon=? AND place_lat=?",
                new String[]{Double.toString(forecastPlace.getLongitude()), Double.toString(forecastPlace.getLatitude())});
        rCount += db.delete("meteo_daily", "place_lon=? AND place_lat=?",
                new String[]{Double.toString(forecastPlace.getLongitude()), Double.toString(forecastPlace.getLatitude())});
        return rCount;
    }

    /**
     * Uses the METNO hourly record nearest forTime (exact, interpolated or neighbouring, as
     * findRecordAt decides) and falls back to the constant 102 when none exists.
     */
    public int lookupWeatherCode(Place place, long timeStamp) {
        WeatherRecord w = findRecordAt(place, timeStamp, WeatherProvider.METNO);
        return w != null ? w.iconCode : 102;
    }

    /**
     * Returns the date_set of the newest insert (largest _id), filtered to exact coordinates
     * unless lat or lon is -1. With timely set, the newer of the archive and daily values is
     * returned; otherwise only the daily table is used. Returns 0 when the tables have no matching
     * row.
     */
    public long latestDateSet(double lat, double lon, boolean timely) {
        SQLiteDatabase db = getReadableDatabase();
        boolean useLatLon = lat != -1 && lon != -1;
        long first = 0;
        Cursor c = null;
        try {
            String[] columns, args;
            String table, where;
            if (timely) {
                table = "meteo_archive";
                columns = new String[]{"date_set"};
                where = useLatLon ? "place_lat=? AND place_lon=?" : null;
                args = useLatLon ? new String[]{Double.toString(lat), Double.toString(lon)} : new String[]{};
            } else {
                table = "meteo_daily";
                columns = new String[]{"date_set"};
                where = useLatLon ? "place_lat=? AND place_lon=?" : null;
                args = useLatLon ? new String[]{Double.toString(lat), Double.toString(lon)} : new String[]{};
            }
            c = db.query(table, columns, where, args, null, null, "_id DESC", "1");
            if (c != null && c.moveToFirst()) {
                first = c.getLong(c.getColumnIndex("date_set"));
            }
        } finally {
            if (c != null)
                c.close();
        }
        // The nested call passes timely = false, so the recursion stops after one level.
        if (timely) {
            return Math.max(first, latestDateSet(lat, lon, false));
        }
        return first;
    }

    /**
     * Latest forecast day at or after now for the source at the place's exact coordinates, or 0
     * when there is none or the query throws.
     */
    public long latestForecastDate(Place forecastLocation, int selectedSource) {
        SQLiteDatabase db = getReadableDatabase();
        long newestLong = 0;
        Cursor c = null;
        try {
            c = db.query("meteo_daily", new String[]{"date_for"},
                    "source=? AND date_for>=? AND place_lon=? AND place_lat=?",
                    new String[]{Integer.toString(selectedSource),
                            Long.toString(System.currentTimeMillis()),
                            Double.toString(forecastLocation.getLongitude()),
                            Double.toString(forecastLocation.getLatitude()),
                    },
                    null, null, "date_for DESC", "1");
            if (c.moveToFirst()) {
                newestLong = c.getLong(c.getColumnIndex("date_for"));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return newestLong;
    }

    /**
     * Returns up to five distinct coordinate pairs that have current rows, nearest first, ranked
     * by squared degree distance with longitude scaled by cos² of the latitude. The ranking is not
     * in kilometres, so callers recompute haversine distances. The caller closes the cursor.
     */
    public Cursor nearestStations(double lon, double lat) {
        SQLiteDatabase db = getReadableDatabase();
        // squared cosine of the latitude scales longitude differences
        double cos = Math.pow(Math.cos(Math.toRadians(lat)), 2.0);
        String longStr = Double.toString(lon);
        String latStr = Double.toString(lat);
        // At latitude 60, cos² is 0.25, so a one-degree longitude gap counts 0.25 while a
        // one-degree latitude gap counts 1. Coordinates are written into the SQL as Double
        // strings, and only data_type is bound.
        String sql = "select distinct place_lon, place_lat, (" + latStr + " - place_lat) * (" + latStr + " - place_lat) + (" + longStr + " - place_lon) * (" + longStr + " - place_lon) * " + cos + " as distanza " +
                " from meteo_archive where data_type=? order by distanza asc limit 5";
        return db.rawQuery(sql, new String[]{Integer.toString(ForecastType.CURRENT.getValue())});
    }

    /**
     * date_for is normalized with startOfDay for the place, so any time during the day finds that
     * day's row. Returns a cursor positioned on the first row, which the caller must close, or
     * null after closing an empty cursor.
     */
    public Cursor getSunData(long dateFor, Place forecastPlace) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("sundata_archive", SUNDATA_COLUMNS,
                "date_for=? AND place_lon=? AND place_lat=?",
                new String[]{Long.toString(WeatherUnits.startOfDay(dateFor, forecastPlace)),
                        Double.toString(forecastPlace.getLongitude()),
                        Double.toString(forecastPlace.getLatitude())}, null, null, null);
        if (c.moveToFirst()) {
            return c;
        }
        c.close();
        return null;
    }

    /**
     * Thin pass-through to SQLiteDatabase.query without grouping; the caller owns and closes the
     * cursor.
     */
    public Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String sortOrder, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Same as queryTable but also passes groupBy and having.
     */
    public Cursor queryTableLimited(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        return db.query(table, columns, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }

    /**
     * Hourly rows for the range, allowing a single fallback to a nearby archived point.
     */
    public Cursor findHourData(Place forecastLocation, WeatherProvider weatherProvider, long forTimeStart, long forTimEnd) {
        return findHourDataFallback(forecastLocation, weatherProvider, forTimeStart, forTimEnd, true);
    }

    /**
     * Returns hourly rows from the newest download that covers [forTimeStart, forTimEnd] at the
     * exact coordinates, in ascending time order. When no such row exists and allowNearest is set,
     * it retries once at each of the nearest archived points within 25 km. Returns null when
     * nothing is found.
     */
    public Cursor findHourDataFallback(Place forecastLocation, WeatherProvider weatherProvider, long forTimeStart, long forTimEnd, boolean allowNearest) {
        SQLiteDatabase db = getReadableDatabase();
        // This first pass only needs the date_set of the newest matching download, hence the
        // single column and the DESC order.
        Cursor c = db.query("meteo_archive",
                new String[]{"date_set"},
                "data_type=? AND source=? AND date_for<=? AND date_for>=? AND place_lon=? AND place_lat=?",
                new String[]{Integer.toString(ForecastType.PER_HOURS.getValue()), Integer.toString(weatherProvider.getId()),
                        Long.toString(forTimEnd), Long.toString(forTimeStart), Double.toString(forecastLocation.getLongitude()), Double.toString(forecastLocation.getLatitude()),
                },
                null, null, "date_set DESC");
        if (c.moveToFirst()) {
            long dateSet = c.getLong(c.getColumnIndex("date_set"));
            c.close();
            // Fetches every hour of that one download in the range. Hours present only in older
            // downloads are left out, so the result never mixes downloads.
            c = db.query("meteo_archive", null,
                    "data_type=? AND source=? AND date_set=? AND date_for<=? AND date_for>=? AND place_lon=? AND place_lat=?",
                    new String[]{Integer.toString(ForecastType.PER_HOURS.getValue()), Integer.toString(weatherProvider.getId()),
                            Long.toString(dateSet), Long.toString(forTimEnd), Long.toString(forTimeStart), Double.toString(forecastLocation.getLongitude()), Double.toString(forecastLocation.getLatitude()),
                    },
                    null, null, "date_for ASC");
            if (c != null && c.moveToFirst())
                return c;
            if (c != null) {
                c.close();
            }
            return null;
        }
        c.close();
        c = null;
        // Recursive calls pass false here, so the fallback searches at most one level deep.
        if (!allowNearest)
            return null;

        try {
            c = nearestStations(forecastLocation.getLongitude(), forecastLocation.getLatitude());
            if (c != null && c.moveToFirst()) {
                do {
                    double lo = c.getDouble(c.getColumnIndex("place_lon"));
                    double la = c.getDouble(c.getColumnIndex("place_lat"));
                    int km = WeatherUnits.haversineDistance(lo, la, forecastLocation.getLongitude(), forecastLocation.getLatitude(), true);
                    // Nearby points further than 25 km away are skipped. Candidates are tried
                    // nearest first, and the first one with data wins.
                    if (km < 25) {
                        // A temporary Place built only to carry the candidate's coordinates into
                        // the non-recursive lookup.
                        Cursor cursor2 = findHourDataFallback(new Place("N/A", la, lo, -1000, "NA", Place.LocationType.COORDS_AUTO_TZ),
                                weatherProvider, forTimeStart, forTimEnd, false);
                        if (cursor2 != null) {
                            return cursor2;
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * All location rows by sortid, in list order. The caller closes the returned cursor; null when
     * the table is empty.
     */
    public Cursor queryLocations(String[] fields) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("locations", fields,
                null, null, null, null, "sortid ASC");
        // On a fresh cursor moveToNext moves to the first row, so the returned cursor is already
        // positioned there.
        if (c.moveToNext())
            return c;
        else
            c.close();
        return null;
    }

    /**
     * Returns a cursor positioned on the row with this _id, or null. The caller closes it.
     */
    public Cursor queryLocationRowById(String[] fields, int id) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("locations", fields,
                "_id=?", new String[]{Integer.toString(id)}, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            return cursor;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Returns source, station label and weather id from the newest current reading of each listed
     * station newer than minTime, or null when no key names a station type. Ids and labels are
     * matched as separate sets, so any listed label is accepted with any listed provider. The
     * caller closes the cursor.
     */
    public Cursor queryForecastSources(String[] stations, long minTime) {
        SQLiteDatabase db = getReadableDatabase();
        List<String> args = new LinkedList<>();
        args.add(Integer.toString(ForecastType.CURRENT.getValue()));
        args.add(Long.toString(minTime));
        Set<String> ids = new HashSet<>(), allSources = new HashSet<>();
        // Keys without a station type are skipped, and each remaining key is split into its
        // provider id and its station label.
        for (String station : stations) {
            if (!Station2.hasType(station))
                continue;
            WeatherProvider provider = Station2.typeFromKey(station);
            ids.add(Integer.toString(provider.getId()));
            allSources.add(Station2.labelFromKey(station));
        }
        if (ids.isEmpty())
            return null;
        List<String> idsArray = new ArrayList<>(ids.size()), allSourcesArray = new ArrayList<>(allSources.size());
        for (String id : ids) {
            idsArray.add("?");
            args.add(id);
        }
        for (String id : allSources) {
            allSourcesArray.add("?");
            args.add(id);
        }

        // Same one-row-per-station MAX(date_set) join as in queryStationRecords, but it returns
        // only the three columns callers need.
        String sql = new StringBuilder().append("SELECT ").append("source").append(", ").append("source_ws").append(", ").append("weather_id").append(" FROM ").append("meteo_archive").append(" tbl1 ")
                .append("INNER JOIN(SELECT ").append("_id").append(", ")
                .append(" MAX(").append("date_set").append(") date_set ")
                .append("FROM ").append("meteo_archive")
                .append(" WHERE ").append("data_type").append(" =? ")
                .append("AND ").append("date_for").append(" >? ")
                .append("AND ").append("source").append(ids.size() > 1 ? (" IN (" + TextUtils.join(",", idsArray) + ")") : " =?")
                .append(" AND ").append("source_ws").append(allSources.size() > 1 ? (" IN (" + TextUtils.join(",", allSourcesArray) + ")") : " =?")
                .append(" GROUP BY ").append("source").append(", ").append("source_ws").append(") tbl2 ON tbl1.").append("_id").append(" = tbl2.").append("_id")
                .toString();
        return db.rawQuery(sql, args.toArray(new String[args.size()]));
    }

    /**
     * Collects records for a place by filter flags: provider point readings, hourly values at the
     * current time, and airport and PWS station readings. It then adjusts current pressure for
     * elevation, fills missing icon codes, and sorts by PriorityComparator when SORT_DISTANCE is
     * set. Returns null if no part produced a list.
     */
    public List<WeatherRecord> loadRecords(Place place, Set<DBContentProvider.StationFilter> typeSet, long maxAge) {
        boolean getProviders = typeSet.contains(DBContentProvider.StationFilter.DATA_PROVIDERS);
        boolean getHourly = typeSet.contains(DBContentProvider.StationFilter.DATA_HOURLY);
        boolean getPWS = typeSet.contains(DBContentProvider.StationFilter.DATA_PWS);
        boolean getAirports = typeSet.contains(DBContentProvider.StationFilter.DATA_AIRPORTS);
        boolean skipEmptyData = typeSet.contains(DBContentProvider.StationFilter.ONLY_WITH_DATA);
        boolean setDistance = typeSet.contains(DBContentProvider.StationFilter.SORT_DISTANCE);
        Set<WeatherProvider> providers2 = PrefsUpdate.getProviders(context, place, ForecastType.CURRENT);
        List<WeatherRecord> result = getProviders ? queryProviderRecords(place, providers2, skipEmptyData, maxAge) : null;
        if (getHourly) {
            providers2 = PrefsUpdate.getProviders(context, place, ForecastType.PER_HOURS);
            long now = System.currentTimeMillis();
            if (result == null)
                result = new ArrayList<>(providers2.size());

            for (WeatherProvider provider : providers2) {
                WeatherRecord record = findRecordAt(place, now, provider);
                if (record != null && record.isDisplayable()) {
                    result.add(record);
                }
            }
        }
        if (getAirports || getPWS) {
            Map<String, Station2> stations = place.getStationMap();
            if (stations != null) {
                // Filtering happens only when exactly one of airports and PWS is requested. With
                // airports only, every non-airport station is removed; with both, the whole map is
                // kept. Entries are removed from the map that getStationMap returned.
                if (getAirports != getPWS) {
                    Iterator<Map.Entry<String, Station2>> it = stations.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Station2> entry = it.next();
                        if ((getAirports && entry.getValue().type != Station2.StationType.AIRPORT) ||
                                (getPWS && entry.getValue().type != Station2.StationType.PWS_GENERIC)) {
                            it.remove();
                        }
                    }
                }
                List<WeatherRecord> r2 = queryStationRecords(place, stations, skipEmptyData, maxAge, setDistance);
                if (result == null) {
                    result = r2;
                } else if (r2 != null && !r2.isEmpty()) {
                    result.addAll(r2);
                }
            }
        }
        if (result != null) {
            for (WeatherRecord r : result) {
                // Only current records with pressure above 1 are converted; zero values are left
                // as they are.
                if (r.type.equals(ForecastType.CURRENT) && r.pressure > 1) {
                    r.pressure = WeatherUnits.adjustPressureForAltitude(r.pressure, r.temperature, place.getElevation());
                }
                // Records with no icon code get the METNO hourly code for now, or the default from
                // lookupWeatherCode.
                if (r.type.equals(ForecastType.CURRENT) && r.iconCode == 0) {
                    r.iconCode = lookupWeatherCode(place, System.currentTimeMillis());
                }
            }
        }
        // Ordering: AUTO first, then saved point data, then AWC stations, then other stations by
        // distance, with hourly records after the rest.
        if (result != null && typeSet.contains(DBContentProvider.StationFilter.SORT_DISTANCE))
            Collections.sort(result, new PriorityComparator());
        return result;
    }

    /**
     * Returns the hourly record for forTime at the exact coordinates, optionally for one provider
     * (null means any). It tries an exact hour first, then the newest download's neighbours within
     * six hours on either side, interpolating between them when both exist. Returns null when
     * nothing lies within the window or a query throws.
     */
    public WeatherRecord findRecordAt(Place forecastLocation, long forTime /*timestamp with time*/, WeatherProvider weatherProvider) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor curr = null, curr2 = null, hourly = null;
        // The provider id is appended as a literal; only the time and coordinates are bound as
        // arguments.
        try {
            //Let's search for in table with the same time
            curr = db.query("meteo_archive", null,
                    new StringBuilder().append("date_for =?")
                            .append(weatherProvider == null ? "" : " AND source= " + Integer.toString(weatherProvider.getId()))
                            .append(" AND ")
                            .append("data_type").append("=").append(Integer.toString(ForecastType.PER_HOURS.getValue()))
                            .append(" AND ")
                            .append("place_lon").append("=? AND ").append("place_lat").append("=?")
                            .toString(),
                    new String[]{Long.toString(forTime),
                            Double.toString(forecastLocation.getLongitude()),
                            Double.toString(forecastLocation.getLatitude()),
                    },
                    null, null, "date_set DESC", "1");
            if (curr.moveToFirst()) {
                WeatherRecord weatherRecord = WeatherCursorMaker.readWeather(curr);
                if (weatherRecord != null && weatherRecord.timeStamp == forTime)
                    return weatherRecord; //found!
            }
            // Six hours in milliseconds; for forTime 12:30, neighbours may lie from 06:30 to
            // 18:30.
            final long S_6_H = 6 * 3600 * 1000L;
            long timeMin = forTime - S_6_H, timeMax = forTime + S_6_H;
            //latest data up to 6 hours before
            hourly = db.query("meteo_archive", null,
                    "date_for" + " >=? AND " +
                            "date_for" + " <=?" +
                            (weatherProvider == null ? "" : (" AND " + "source" + "= " + Integer.toString(weatherProvider.getId()))) +
                            " AND " + "data_type" + "=" + Integer.toString(ForecastType.PER_HOURS.getValue()) +
                            " AND " +
                            "place_lon" + "=? AND " +
                            "place_lat" + "=?",
                    new String[]{Long.toString(timeMin),
                            Long.toString(forTime),
                            Double.toString(forecastLocation.getLongitude()),
                            Double.toString(forecastLocation.getLatitude()),
                    },
                    null, null, "date_set DESC, date_for DESC", "1");
            // latest is the newest download's last hour at or before forTime; an exact timestamp
            // match returns at once.
            WeatherRecord latest = null, arriving;
            if (hourly.moveToFirst()) {
                latest = WeatherCursorMaker.readWeather(hourly);
                if (latest != null && latest.timeStamp == forTime) {
                    return latest;
                }
            }
            //next timestamp to interpolate with
            curr2 = db.query("meteo_archive", null,
                    "date_for" + " <=? AND " +
                            "date_for" + " >?" +
                            (weatherProvider == null ? "" : (" AND " + "source" + "= " + Integer.toString(weatherProvider.getId()))) +
                            " AND " + "data_type" + "=" + Integer.toString(ForecastType.PER_HOURS.getValue()) +
                            " AND " +
                            "place_lon" + "=? AND " +
                            "place_lat" + "=?",
                    new String[]{Long.toString(timeMax),
                            Long.toString(forTime),
                            Double.toString(forecastLocation.getLongitude()),
                            Double.toString(forecastLocation.getLatitude()),
                    },
                    null, null, "date_set DESC,date_for ASC", "1"
            );
            // arriving is the newest download's first hour after forTime. If it exists without a
            // latest, it is returned as is; with both, the result comes from interpolate, for
            // example 12:00 and 13:00 for 12:30. With only latest, latest is returned.
            if (curr2.moveToFirst()) {
                arriving = WeatherCursorMaker.readWeather(curr2);
                if (arriving != null && latest == null) {
                    return arriving;
                }
                WeatherRecord interpolated = WeatherCursorMaker.interpolate(forTime, latest, arriving);

                return interpolated;
            } else if (latest != null) {
                return latest;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (curr != null)
                curr.close();
            if (curr2 != null)
                curr2.close();
            if (hourly != null)
                hourly.close();
        }
        return null;
    }

    /**
     * Picks the current record to show for a place. It walks the chosen source, or all of the
     * place's current sources in list order, and returns the first displayable match from a
     * station, an hourly source or a provider point reading. It then tries the saved AUTO reading.
     * Unless exporting, it falls back to hourly data from selectedSource, then copy, then any
     * provider. Missing icon codes are filled through lookupWeatherCode.
     */
    public WeatherRecord chooseRecord(UpdateOptions options, Place forecastLocation, WeatherProvider selectedSource, String selectedSourceWeatherUpdate, WeatherProvider copy, boolean isExport) {
        Set<String> allUpdateSources;
        // LinkedHashSet keeps the place's source order, so the first usable source in that order
        // wins; a single selected source gives a one-element set.
        if (selectedSource == null) {
            allUpdateSources = new LinkedHashSet<>(forecastLocation.getCurrentSources());
        } else if (selectedSourceWeatherUpdate != null) {
            allUpdateSources = new HashSet<>(1);
            allUpdateSources.add(Station2.makeKey(selectedSource, selectedSourceWeatherUpdate));
        } else {
            allUpdateSources = new HashSet<>(1);
            allUpdateSources.add(selectedSource.name());
        }
        Map<String, Station2> allSourcesMap = forecastLocation.getStationMap();
        // If the key equals the bare AWC name, no station is saved on the place and the plain AWC
        // entry is not redirected.
        String awcPreferredStation = Station2.makeKey(WeatherProvider.AWC, forecastLocation.findSource(WeatherProvider.AWC, true));
        if (WeatherProvider.AWC.name().equals(awcPreferredStation)) //no station saved
            awcPreferredStation = null;

        // Readings with date_for older than now minus getIgnoreDays() × 60,000 ms are ignored by
        // the station and point queries.
        long time = System.currentTimeMillis(), minTimeStamp = time - options.getIgnoreDays() * 60 * 1000;

        WeatherRecord result;
        SQLiteDatabase db = getReadableDatabase();
        for (String sourceStr : allUpdateSources) {
            if (sourceStr == null || sourceStr.length() == 0)
                continue;
            // Station keys, and the bare AWC name redirected to the preferred AWC station, are
            // answered from that station's newest current reading, when the key is in the place's
            // station map.
            if (Station2.hasType(sourceStr) || (WeatherProvider.AWC.name()).equals(sourceStr)) {
                if (awcPreferredStation != null && WeatherProvider.AWC.name().equals(sourceStr)) {
                    sourceStr = awcPreferredStation;
                }
                Station2 station = allSourcesMap != null ? allSourcesMap.get(sourceStr) : null;
                if (station != null) {
                    result = queryLatestRecord(db, station.getSource(), station.getKey(), minTimeStamp);
                    if (result != null && result.isDisplayable()) {
                        if (result.iconCode == 0)
                            result.iconCode = lookupWeatherCode(forecastLocation, time);
                        return result;
                    }
                }
            } else if (Station2.isHourly(sourceStr)) {
                // Hourly source keys are answered with the hourly value at the present time.
                result = findRecordAt(forecastLocation, time, Station2.typeFromKey(sourceStr));
                if (result != null && result.isDisplayable()) {
                    if (result.iconCode == 0)
                        result.iconCode = lookupWeatherCode(forecastLocation, time);
                    return result;
                }
            } else {
                // Anything else must be a provider name; names valueOf rejects are logged and
                // skipped.
                WeatherProvider weatherProvider;
                try {
                    weatherProvider = WeatherProvider.valueOf(sourceStr);
                } catch (Throwable t) {
                    Log.e("MeteoDB", "invalid_provider=" + sourceStr);
                    continue;
                }
                result = queryPointRecord(db, forecastLocation, weatherProvider, minTimeStamp);
                if (result != null && result.isDisplayable()) {
                    if (result.iconCode == 0)
                        result.iconCode = lookupWeatherCode(forecastLocation, time);
                    return result;
                }
            }
        }
        //return AUTO saved on location if exists
        result = queryPointRecord(db, forecastLocation, WeatherProvider.AUTO, minTimeStamp);
        // Reached only when no listed source produced a displayable record; uses the AUTO row
        // written by refreshLocation.
        if (result != null && result.isDisplayable()) {
            if (result.iconCode == 0)
                result.iconCode = lookupWeatherCode(forecastLocation, time);
            return result;
        }
        // Exports stop here and never receive the hourly fallbacks below.
        if (isExport)
            return null;

        // The hourly fallback is accepted only with a non-zero icon code and a temperature above
        // 10; otherwise the next fallback is tried.
        if (selectedSource != null) {
            result = findRecordAt(forecastLocation, time, selectedSource);
            if (result != null && result.iconCode != 0 && result.temperature > 10) //0 - not valid code, return default in this case
                return result;
        }

        //try to generate based on selected source (if selected by user) and then return any source
        if (copy != null) {
            result = findRecordAt(forecastLocation, time, copy);
            if (result != null && result.iconCode != 0 && result.temperature > 10) //0 - not valid code, return default in this case
                return result;
        }
        // The last resort uses any provider and is returned unchecked, so it can be null.
        result = findRecordAt(forecastLocation, time, null);
        return result;
    }

    /**
     * Builds a Place from the first location row near the coordinates and closes the cursor either
     * way; returns null when none matches.
     */
    public Place findLocationByCoords(double longitude, double latitude, int type, boolean addCats) {
        Cursor cursor = null;
        try {
            cursor = findLocationCursor(longitude, latitude, type, addCats);
            if (cursor != null && cursor.moveToFirst()) {
                return new Place(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null when the id is unknown or the query throws; the cursor is closed in every case.
     */
    public Place findLocationById(int placeId) {
        Cursor cursor = null;
        Place forecastPlace = null;
        try {
            cursor = queryLocationRowById(null, placeId);
            if (cursor != null && cursor.moveToFirst()) {
                forecastPlace = new Place(cursor);
            } else {
                Log.d("MeteoDB", "getLocationAddrByID - not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return forecastPlace;
    }

    /**
     * Reads one extra-data value of a given type near dateFor from moredata_archive, optionally
     * for one source (-1 means any), and returns it as a ForecastRecord, or null when there is no
     * row or an error occurs. The earliest row in the window wins.
     */
    public ForecastRecord findMoreData(Place forecastLocation, int type, int dateType, long dateFor, int selectedSource) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        ForecastRecord record = null;
        try {
            String query;
            String[] args;

            query = "type=? AND date_type=? AND place_lat=? AND place_lon=? AND " +
                    ((selectedSource != -1) ? "source=? AND " : "") +
                    "date_for" + "<=? AND " +
                    "date_for" + ">=?";
            // With a source the window is dateFor − 30 min to dateFor + 1 min, and without one it
            // is dateFor − 30 min to dateFor + 60 min. For 12:00 these are 11:30–12:01 and
            // 11:30–13:00.
            args = selectedSource != -1 ? new String[]{Integer.toString(type),
                            Integer.toString(dateType),
                            Double.toString(forecastLocation.getLatitude()),
                            Double.toString(forecastLocation.getLongitude()),
                            Integer.toString(selectedSource),
                            Long.toString(dateFor + 60 * 1000),
                            Long.toString(dateFor - 30 * 60 * 1000),
                    } :
                    new String[]{Integer.toString(type),
                            Integer.toString(dateType),
                            Double.toString(forecastLocation.getLatitude()),
                            Double.toString(forecastLocation.getLongitude()),
                            Long.toString(dateFor + 60 * 60 * 1000),
                            Long.toString(dateFor - 30 * 60 * 1000),
                    };

            c = db.query("moredata_archive", null, query, args, null, null, "date_for ASC", "1");
            if (!c.moveToFirst())
                return null;
            int savedType = c.getInt(c.getColumnIndex("date_type"));
            record = new ForecastRecord(WeatherUnits.fromCode(selectedSource),
                    ForecastType.fromValue(savedType),
                    forecastLocation.getLatitude(), forecastLocation.getLongitude());
            record.type = type;
            record.dateFor = dateFor;
            record.dataInt = c.getInt(c.getColumnIndex("data_int"));
            record.dataDouble = c.getDouble(c.getColumnIndex("data_double"));
            record.dataString = c.getString(c.getColumnIndex("data_string"));
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return record;
    }

    /**
     * Like findMoreData, but it first looks for the newest current-type row between minTimeStamp
     * and now. If none exists, it takes the earliest hourly-type row around now. dateFor is only
     * copied into the result and does not affect the search.
     */
    public ForecastRecord findMoreDataCurrent(UpdateOptions voteData, Place forecastLocation, int type, long dateFor, int selectedSource) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        ForecastRecord record;
        long time = System.currentTimeMillis();
        // Same age cutoff as chooseRecord: now minus getIgnoreDays() × 60,000 ms.
        long minTimeStamp = time - voteData.getIgnoreDays() * 60 * 1000;
        try {
            String query = "type=? AND date_type=? AND place_lat=? AND place_lon=? AND " +
                    ((selectedSource != -1) ? "source=? AND " : "") +
                    "date_for<=? AND " +
                    "date_for>=?";
            String[] args = selectedSource != -1 ? new String[]{Integer.toString(type),
                    Integer.toString(ForecastType.CURRENT.getValue()),
                    Double.toString(forecastLocation.getLatitude()),
                    Double.toString(forecastLocation.getLongitude()),
                    Integer.toString(selectedSource),
                    Long.toString(time),
                    Long.toString(minTimeStamp),
            } :
                    new String[]{Integer.toString(type),
                            Integer.toString(ForecastType.CURRENT.getValue()),
                            Double.toString(forecastLocation.getLatitude()),
                            Double.toString(forecastLocation.getLongitude()),
                            Long.toString(time),
                            Long.toString(minTimeStamp),
                    };

            c = db.query("moredata_archive", null, query, args,
                    null, null, "date_for DESC", "1");
            // Hourly fallback window: now − 30 min to now + 60 min without a source, and now − 60
            // min to now + 60 min with one.
            if (!c.moveToFirst()) {
                c.close();
                query = "type=? AND date_type=? AND place_lat=? AND place_lon=? AND " +
                        ((selectedSource != -1) ? "source=? AND " : "") +
                        "date_for" + "<=? AND " +
                        "date_for" + ">=?";
                args = selectedSource == -1 ?
                        new String[]{Integer.toString(type),
                                Integer.toString(ForecastType.PER_HOURS.getValue()),
                                Double.toString(forecastLocation.getLatitude()),
                                Double.toString(forecastLocation.getLongitude()),
                                Long.toString(time + 60 * 60 * 1000),
                                Long.toString(time - 30 * 60 * 1000),
                        } : new String[]{Integer.toString(type),
                        Integer.toString(ForecastType.PER_HOURS.getValue()),
                        Double.toString(forecastLocation.getLatitude()),
                        Double.toString(forecastLocation.getLongitude()),
                        Integer.toString(selectedSource),
                        Long.toString(time + 60 * 60 * 1000),
                        Long.toString(time - 60 * 60 * 1000),
                };

                c = db.query("moredata_archive", null, query, args, null, null, "date_for ASC", "1");
                if (!c.moveToFirst())
                    return null;
            }
            // date_type of the row found tells whether the value came from current or hourly data.
            int savedType = c.getInt(c.getColumnIndex("date_type"));
            record = new ForecastRecord(WeatherUnits.fromCode(selectedSource), ForecastType.fromValue(savedType),
                    forecastLocation.getLatitude(), forecastLocation.getLongitude());
            record.type = type;
            record.dateFor = dateFor;
            record.dataInt = c.getInt(c.getColumnIndex("data_int"));
            record.dataDouble = c.getDouble(c.getColumnIndex("data_double"));
            record.dataString = c.getString(c.getColumnIndex("data_string"));
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (c != null)
                c.close();
        }
        return record;
    }

    /**
     * First deletes daily and archive rows of every type, place and source downloaded more than 24
     * hours ago, then creates the three lookup indexes if they do not exist yet.
     */
    public void createIndexes() {
        SQLiteDatabase db = getWritableDatabase();
        // Arguments -1, -1, -1, null, null mean no date_for, place, source or data_type filter.
        deleteMatchingData(System.currentTimeMillis() - 24 * 60 * 60 * 1000, -1, -1, -1, null, null);
        db.execSQL("CREATE INDEX IF NOT EXISTS " + hourlyIndexName + " ON " +
                "meteo_archive" + " (" +
                "data_type" + ", " +
                "date_for" + ", " +
                "place_lon" + " )");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + forecastIndexName + " ON " +
                "meteo_archive" + " (" +
                "date_for" + " )");
        db.execSQL("CREATE INDEX IF NOT EXISTS " + dailyIndexName + " ON " +
                "meteo_daily" + " (" +
                "source" + ", " +
                "place_lon" + ", " +
                "date_for" + " )");
    }

    /**
     * Deletes sun rows with date_for at or before time, either for one place or, when a coordinate
     * above 500 is given, which no real longitude or latitude reaches, for every place.
     */
    public void deleteSunData(double placeLon, double placeLat, long time) {
        SQLiteDatabase db = getWritableDatabase();
        if (placeLon > 500 || placeLat > 500)
            db.delete("sundata_archive", "date_for<=?",
                    new String[]{Long.toString(time)});
        else {
            db.delete("sundata_archive", "date_for<=? AND place_lon=? AND place_lat=?",
                    new String[]{Long.toString(time),
                            Double.toString(placeLon), Double.toString(placeLat)});
        }
    }

    /**
     * Writes one widget row, overwriting any earlier row with the same widget id, and for type 2
     * widgets also stores rawConfig in GenericStorage. A null config is only logged.
     */
    public void saveWidget(WidgetConfig2 wi) {
        if (wi == null) {
            Log.e("MeteoDB", "null MeteoWidgetInfo!");
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("location", wi.locationId); //forecast location id
        cv.put("opacity", wi.opacity);  //opacity
        cv.put("height", wi.layout);      //layout
        cv.put("width", wi.textColor);       //text color
        cv.put("type", wi.type);            //icon set etc
        // Using the widget id as _id is what lets replace overwrite the earlier row.
        cv.put("_id", wi.widgetId);  //widget
        db.replace("widgets", null, cv);
        if (wi.type == 2) {
            // The same 10000 + id key is removed by deleteWidget.
            widgetHelper.save(10000 + wi.widgetId, wi.rawConfig);
        }
    }

    /**
     * Loads all current data for the place (providers, hourly, airports, PWS) within the ignore
     * window, then picks the best record and saves it as a new AUTO row with date_set now. The
     * full list, including the AUTO record, is passed to StatsUpdater. Throws
     * IllegalArgumentException when no location has that id.
     */
    public void refreshLocation(UpdateOptions settings, int placeId) {
        Place place = findLocationById(placeId);
        if (place == null) {
            throw new IllegalArgumentException("placeid");
        }
        Set<DBContentProvider.StationFilter> types = new HashSet<>();
        types.add(DBContentProvider.StationFilter.DATA_PROVIDERS);
        types.add(DBContentProvider.StationFilter.DATA_HOURLY);
        types.add(DBContentProvider.StationFilter.DATA_AIRPORTS);
        types.add(DBContentProvider.StationFilter.DATA_PWS);
        long time = System.currentTimeMillis();
        // The cutoff passed as maxAge is now minus getIgnoreDays() × 60,000 ms.
        List<WeatherRecord> weatherList = loadRecords(place, types, time - settings.getIgnoreDays() * 60 * 1000);
        if (weatherList != null) { //calc AUTO data for statistics
            try {
                WeatherRecord weatherRecord = selectBestRecord(settings, place, weatherList);
                // No new AUTO row is made when the best record is already AUTO. Errors in this
                // step are only printed, and statistics are still updated.
                if (weatherRecord != null && weatherRecord.provider != WeatherProvider.AUTO) {
                    weatherRecord = makeAutoRecord(place, weatherRecord);
                    if (weatherRecord != null) {
                        weatherList.add(weatherRecord);
                        SQLiteDatabase db = getWritableDatabase();
                        ContentValues values = toForecastValues(weatherRecord, time);
                        db.replace("meteo_archive", null, values);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // StatsUpdater takes a map of place to records; here it has a single entry.
            Map<Place, List<WeatherRecord>> todayMap = new HashMap<>(1);
            todayMap.put(place, weatherList);
            StatsUpdater statsUpdater = new StatsUpdater(context);
            statsUpdater.updateStats(todayMap);
        }
    }

    /**
     * Deletes the location row, closes the gap in sortid, clears its city codes and notifies
     * observers of the location lists. Returns the number of deleted rows, or 0 for an unknown id
     * or a runtime error.
     */
    public int deleteLocation(int fromPlaceId) {
        Place forecastLocation = findLocationById(fromPlaceId);
        if (forecastLocation == null) {
            Log.e("MeteoDB", "No location for delete, id=" + Integer.toString(fromPlaceId));
            return 0; //no such location in db
        }
        SQLiteDatabase db = getWritableDatabase();
        int rc = 0;
        try {
            rc = db.delete("locations",
                    "_id=?", new String[]{Integer.toString(fromPlaceId)});
            // Follow-up steps run only when exactly one row was deleted.
            if (rc == 1) {
                // The rows below move up one, so sort ids stay list positions (the list's drop
                // listener saves the dropped position as the sort id).
                db.execSQL("UPDATE locations SET sortid = sortid - 1 WHERE sortid > ?", new Object[]{forecastLocation.getSortId()});
                // City codes are stored by coordinates, not by location id.
                deleteCityCode(forecastLocation);
                context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now"), null);
                context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Matches locations in a small coordinate box rather than by equality, so stored doubles that
     * differ in the last digits still match. The tight ±0.0000001 box also requires the same type,
     * while the wider ±0.000001 box accepts any type. Returns a cursor positioned on the first
     * row, or null.
     */
    public Cursor findLocationCursor(double longitude, double latitude, int type, boolean whithinRadius) {
        SQLiteDatabase db = getReadableDatabase();
        String query;
        String[] params;
        // insertLocation uses the tight, type-checked form to detect duplicates, and
        // removeLocationData uses the wide form to detect shared data.
        if (!whithinRadius) {
            query = "lon>=? AND lon<=? AND lat>=? AND lat<=? AND type=?";
            params = new String[]{Double.toString(latitude - 0.0000001),
                    Double.toString(latitude + 0.0000001),
                    Double.toString(longitude - 0.0000001),
                    Double.toString(longitude + 0.0000001),
                    Integer.toString(type)};
        } else {
            query = "lon>=? AND lon<=? AND lat>=? AND lat<=?";
            params = new String[]{Double.toString(latitude - 0.000001),
                    Double.toString(latitude + 0.000001),
                    Double.toString(longitude - 0.000001),
                    Double.toString(longitude + 0.000001),
            };
        }
        Cursor cursor = db.query("locations", LOCATION_COLUMNS, query, params, null, null, null);
        if (cursor.moveToNext())
            return cursor;
        else
            cursor.close();
        return null;
    }

    /**
     * Daily rows for the range, allowing a single fallback to a nearby archived point.
     */
    public Cursor findDailyData(Place loc, WeatherProvider srcId, long forTimeStart, long forTimEnd) {
        return findDailyDataFallback(loc, srcId, forTimeStart, forTimEnd, true);
    }

    /**
     * Same two-pass scheme as findHourDataFallback, on meteo_daily. The range is widened to whole
     * days with startOfDay and endOfDay for the place, and the newest download covering it is
     * returned in date order. Nearby points are accepted only within 4 km.
     */
    public Cursor findDailyDataFallback(Place loc, WeatherProvider srcId, long forTimeStart, long forTimEnd, boolean allowNearest) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("meteo_daily",
                new String[]{"date_set"},
                "source=? AND date_for<=? AND " +
                        "date_for" + ">=? AND " +
                        "place_lon=? AND " +
                        "place_lat=?",
                new String[]{Integer.toString(srcId.getId()),
                        Long.toString(WeatherUnits.endOfDay(forTimEnd, loc)),
                        Long.toString(WeatherUnits.startOfDay(forTimeStart, loc)),
                        Double.toString(loc.getLongitude()),
                        Double.toString(loc.getLatitude()),
                },
                null, null, "date_set DESC");
        // Only the newest download's date_set is taken, so the second query never mixes days from
        // different downloads.
        if (c.moveToFirst()) {
            long dateSet = c.getLong(c.getColumnIndex("date_set"));
            c.close();
            c = db.query("meteo_daily", null,
                    "source=? AND date_set=? AND date_for<=? AND " +
                            "date_for" + ">=? AND " +
                            "place_lon=? AND " +
                            "place_lat=?",
                    new String[]{Integer.toString(srcId.getId()), Long.toString(dateSet),
                            Long.toString(WeatherUnits.endOfDay(forTimEnd, loc)),
                            Long.toString(WeatherUnits.startOfDay(forTimeStart, loc)),
                            Double.toString(loc.getLongitude()),
                            Double.toString(loc.getLatitude()),
                    },
                    null, null, "date_for ASC");
            if (c.moveToFirst())
                return c;
            c.close();
            return null;
        }
        c.close();
        c = null;
        if (!allowNearest)
            return null;

        try {
            c = nearestStations(loc.getLongitude(), loc.getLatitude());
            if (c != null && c.moveToFirst()) {
                do {
                    double lon = c.getDouble(c.getColumnIndex("place_lon"));
                    double lat = c.getDouble(c.getColumnIndex("place_lat"));
                    int km = WeatherUnits.haversineDistance(lon, lat, loc.getLongitude(), loc.getLatitude(), true);
                    // The daily fallback radius is 4 km, much tighter than the 25 km used for
                    // hourly data.
                    if (km < 4) {
                        Cursor cursor2 = findDailyDataFallback(new Place("N/A", lat, lon, -1000, "NA", Place.LocationType.COORDS_AUTO_TZ),
                                srcId, forTimeStart, forTimEnd, false);
                        if (cursor2 != null) {
                            return cursor2;
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Drops the indexes made by createIndexes; "if exists" makes repeated calls harmless.
     */
    public void dropIndexes() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("drop index if exists " + hourlyIndexName);
        db.execSQL("drop index if exists " + forecastIndexName);
        db.execSQL("drop index if exists " + dailyIndexName);
    }

    /**
     * Adds a location unless one of the same type already sits in the tight coordinate box. The
     * new row gets _id and sortid one above the current maxima, or 0 and 0 for an empty table, so
     * it lands at the end of the list. The row is committed only when the insert succeeds; a
     * thrown error is printed and the transaction rolls back.
     */
    public void insertLocation(Place loc) {
        Cursor c = findLocationCursor(loc.getLatitude(), loc.getLongitude(), loc.getLocationType().ordinal(), false);
        if (c != null) {
            c.close();
            return; //already added
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = db.query("locations", new String[]{"sortid", "_id"}, null, null, null, null, null);
            // The maxima are read inside the transaction, just before the insert that uses them.
            int maxSortId = 0, maxId = 0;
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    maxSortId = Math.max(maxSortId, cursor.getInt(cursor.getColumnIndex("sortid")));
                    maxId = Math.max(maxId, cursor.getInt(cursor.getColumnIndex("_id")));
                } while (cursor.moveToNext());
                ++maxId;
                ++maxSortId;
            } else {
                maxId = 0;
                maxSortId = 0;
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            values.put("_id", maxId);
            values.put("sortid", maxSortId);
            values.put("type", 0);
            values.put("lon", loc.getLongitude());
            values.put("lat", loc.getLatitude());
            values.put("MAMSL", loc.getElevation());
            values.put("tz", loc.getTimeZoneId());
            // Replaces the 0 put a few lines above, so the stored type is the location type's
            // ordinal.
            values.put("type", loc.getLocationType().ordinal());
            values.put("name", loc.getName());
            String pws = loc.getStationsString();
            values.put("pws", (pws == null) ? "" : pws);
            String sources = loc.getSourcesString();
            values.put("sources", (sources == null) ? "" : sources);
            values.put("options", loc.getOptionsText(context));
            // insertOrThrow throws on failure instead of returning -1, and the RuntimeException
            // handler below then leaves the transaction unmarked so endTransaction rolls it back.
            long rc = db.insertOrThrow("locations", null, values);
            if (rc != -1) {
                db.setTransactionSuccessful();
            }
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }
    }

    /**
     * Updates a location's fields by _id and, when sortid is not -1, moves it to that list
     * position by shifting the rows in between. All of it runs in one transaction; errors are
     * printed and roll it back.
     */
    public void updateLocation(Place forecastPlace, int sortid) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            db.beginTransaction();
            //changing order position in the list
            if (sortid != -1) {
                // With no known old position (-1), nothing is shifted and only the new sortid is
                // written.
                int sortIdOld = forecastPlace.getSortId();
                if (sortIdOld != -1) {
                    String sql;
                    String[] args;
                    // Moving down from 2 to 5 shifts rows 2..5 by −1, so rows 3, 4, 5 become 2, 3,
                    // 4, and the moved row is then set to 5. Moving up from 5 to 2 shifts rows
                    // 2..5 by +1 before the moved row is set to 2.
                    if (sortid > sortIdOld) {
                        sql = "UPDATE locations SET sortid = sortid - 1 WHERE sortid >=? AND sortid <=?";
                        args = new String[]{Integer.toString(sortIdOld), Integer.toString(sortid)};
                    } else {
                        sql = "UPDATE locations SET sortid = sortid + 1 WHERE sortid >=? AND sortid <=?";
                        // When the position does not change, the range becomes sortid+1..sortid,
                        // which is empty, so no row moves.
                        args = new String[]{Integer.toString(sortIdOld == sortid ? sortid + 1 : sortid), Integer.toString(sortIdOld)};
                    }
                    db.execSQL(sql, args);
                }
                values.put("sortid", sortid);
            }

            values.put("lon", forecastPlace.getLongitude());
            values.put("lat", forecastPlace.getLatitude());
            values.put("MAMSL", forecastPlace.getElevation());
            values.put("name", forecastPlace.getName());
            values.put("tz", forecastPlace.getTimeZoneId());
            // A null type or null sources leaves the stored column unchanged.
            if (forecastPlace.getLocationType() != null)
                values.put("type", forecastPlace.getLocationType().ordinal());
            values.put("pws", forecastPlace.getStationsString());
            String sources = forecastPlace.getSourcesString();
            if (sources != null)
                values.put("sources", sources);
            values.put("options", forecastPlace.getOptionsText(context));
            db.update("locations", values, "_id=?", new String[]{Integer.toString(forecastPlace.getId())});
            db.setTransactionSuccessful();
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_extended_info"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"), null);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // Runs before endTransaction on the same database, so the city-code delete commits or
            // rolls back together with the update.
            deleteCityCode(forecastPlace);
            db.endTransaction();
        }
    }

    /**
     * Fills wi from its widget row via fillWidgetConfig. Only a query that returns no row yields
     * false.
     */
    public boolean loadWidget(WidgetConfig2 wi) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        boolean found = true;
        try {
            c = db.query("widgets",
                    WIDGET_COLUMNS,
                    "_id=?",
                    new String[]{Integer.toString(wi.widgetId)},
                    null, null, null);
            if (c.moveToFirst()) {
                fillWidgetConfig(context, c, wi);
            } else {
                found = false; //no widget for this id
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return found;
    }

    /**
     * Removes the type 2 blob under 10000 + id and the widget row; returns the number of widget
     * rows deleted, 0 on a runtime error.
     */
    public int deleteWidget(int widgetId) {
        int rc = 0;
        Log.d("MeteoDB", "deleteWidget id=" + Integer.toString(widgetId));
        try {
            widgetHelper.remove(10000 + widgetId);
            rc = getWritableDatabase().delete("widgets",
                    "_id=?", new String[]{Integer.toString(widgetId)});
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Returns the helper, creating it only if it is still null.
     */
    public GenericStorage getWidgetHelper() {
        if (widgetHelper == null)
            widgetHelper = new GenericStorage(this);
        return widgetHelper;
    }

    /**
     * All widget rows, positioned on the first one; null when there are none or the query throws.
     * The caller closes the cursor.
     */
    public Cursor queryWidgets() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query("widgets", MeteoDatabase.WIDGET_COLUMNS,
                    null, null, null, null, null);
            if (cursor.moveToNext())
                return cursor;
            else
                cursor.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One widget's row positioned on it, or null; the caller closes the cursor.
     */
    public Cursor queryWidget(int widgetId) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query("widgets",
                    WIDGET_COLUMNS,
                    "_id=?",
                    new String[]{Integer.toString(widgetId)},
                    null, null, null);
            if (cursor.moveToFirst())
                return cursor;
            else
                cursor.close();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs when the stored version is below DATABASE_VERSION. Location tables are migrated for
     * stored versions below 148 and meteo tables below 157, reporting progress in the 0–50 and
     * 50–100 ranges, while GenericStorage always gets its own upgrade call. Toasts report progress
     * to the user.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.v("MeteoDB", "upgrading db...");
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.text_Optimizing_app), Toast.LENGTH_LONG).show();
        int progress = 0;
        // The stored version decides which steps run; a database already at 148 or above skips the
        // location migration.
        if (oldVersion < 148) {
            SettingsLoader.upgradeLocationTables(context, db, progress, 50);
        }
        progress = 50;
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.text_Optimizing_app) + "..." + Integer.toString(progress) + "%", Toast.LENGTH_SHORT).show();
        if (oldVersion < 157) {
            SettingsLoader.upgradeMeteoTables(context, db, progress, 100);
        }
        // Runs for every upgrade, whatever the old version, so the helper applies its own version
        // checks.
        widgetHelper.upgrade(db, oldVersion, newVersion);
        Toast.makeText(context.getApplicationContext(), context.getString(R.string.text_Optimizing_app) + "...OK", Toast.LENGTH_SHORT).show();
        Log.v("MeteoDB", "upgrade OK.");
    }

    /**
     * Raw Comparator used by loadRecords. It orders AUTO records first, then point records (empty
     * locationName), then AWC stations, then other stations by ascending recordedAt distance, with
     * hourly records last.
     */
    private class PriorityComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compare((WeatherRecord) o1, (WeatherRecord) o2);
        }

        public int compare(WeatherRecord a, WeatherRecord b) {
            // AUTO is tested before anything else, so an AUTO record comes first even over hourly
            // or saved records.
            if (a.provider == WeatherProvider.AUTO)
                return -1;
            else if (b.provider == WeatherProvider.AUTO)
                return 1;
            // Hourly records go after every non-AUTO record.
            if (a.type == ForecastType.PER_HOURS)
                return 1;
            else if (b.type == ForecastType.PER_HOURS)
                return -1;
            // Records with an empty locationName come from point data or the AUTO-like AWC copy,
            // and sort before named station readings.
            if (
                    a.locationName.length() == 0 && b.locationName.length() != 0)
                return -1; //saved in priority
            if (
                    b.locationName.length() == 0 && a.locationName.length() != 0)
                return 1; //saved in priority
            // Between two named stations, an AWC station comes before a non-AWC one.
            if (a.locationName.length() != 0 && b.locationName.length() != 0 && a.provider == WeatherProvider.AWC && b.provider != WeatherProvider.AWC)
                return -1;
            if (b.locationName.length() != 0 && a.locationName.length() != 0 && b.provider == WeatherProvider.AWC && a.provider != WeatherProvider.AWC)
                return 1;
            // Remaining ties are broken by distance in recordedAt, nearest first; for example 3
            // sorts before 12, and equal distances compare as 0.
            if (a.recordedAt > b.recordedAt)
                return 1;
            else if (a.recordedAt < b.recordedAt)
                return -1;
            return 0;
        }
    }
}
