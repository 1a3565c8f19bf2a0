/*
 * Turns weather rows from MeteoDatabase into in-memory ResultCursor tables for content provider
 * queries: forecast lists, station lists, a single detail row, a locations overview, location
 * settings and navigation dates. Forecast lists come from getForecastCursor, which walks the
 * provider intervals that sourceChooser reports and calls fillRows for each time slice. fillRows
 * turns every database row into an array through make and slots in a current-weather row from
 * makeFromCurrent where the forecast reaches the present. The row builders append values in the
 * order of columns and only for names in the projection, so each projection must be a subsequence
 * of columns with no repeats.
 */
package galvivex.aleph.weather.content_providers.cursors;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.security.InvalidParameterException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.images.ProbabilityIntervals;
import galvivex.aleph.weather.images.SunDataCache;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.other.ResultCursor;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.ForecastAccuracy;
import galvivex.aleph.weather.settings.ForecastRecord;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

public class WeatherCursorMaker {
    /**
     * Canonical column order for forecast and station cursors. make, makeFromRecord and
     * makeFromCurrent append values in exactly this sequence, and the public methods build
     * projections by filtering this array. Reordering or adding a name here therefore needs the
     * same change in all three builders, or values land under the wrong column.
     */
    String[] columns = new String[]{
            "_id", "source", "te_high", "te_low", "w_id", "w_desc", "rain", "snow", "wi_max", "wi_min", "wi_dir", "gu",
            "fe_high", "fe_low", "de_high", "de_low", "pr_high", "pr_low", "hu_high", "hu_low", "cl_high", "cl_low", "uvi_high", "uvi_low", "probability",
            "prob_rs", "distance", "daynight", "date_set", "date_for", "ws_distance", "ws_fullid", "ws_fullname"};
    private final MeteoDatabase dataSource;
    private Context context;
    /**
     * Answers which provider is best for a location and time, supplies the value shown in the
     * probability column, and reports the provider intervals that getForecastCursor walks.
     */
    private ProbabilityIntervals sourceChooser;

    public WeatherCursorMaker(Context context, MeteoDatabase dataSource, ProbabilityIntervals sourceChooser) {
        this.context = context;
        this.dataSource = dataSource;
        this.sourceChooser = sourceChooser;
    }

    /**
     * Chooses which temperature-like value to report. When metric is false, units picks hi for HI,
     * hu for HUM and at for anything else; when metric is true, def is returned. The row builders
     * pass !metric for the te_ columns and metric for the fe_ columns, so exactly one pair gets
     * def and the other the chosen index: with units HUM and metric true, te_high carries hu and
     * fe_high carries def.
     */
    private double pickValue(double def, double hi, double hu, double at, String units, boolean metric) {
        if (!metric) {
            if (units.equals("HI")) {
                return hi;
            } else if (units.equals("HUM")) {
                return hu;
            } else {
                return at;
            }
        } else return def;
    }

    /**
     * Reads the four point values of an hourly row and hands them to pickValue. temp, temp_hi,
     * temp_hu and temp_at are all read without an index check, so the cursor must contain every
     * one of them.
     */
    private double readTempValue(Cursor cursor, String units, boolean metric) {
        return pickValue(cursor.getDouble(cursor.getColumnIndex("temp")),
                cursor.getDouble(cursor.getColumnIndex("temp_hi")),
                cursor.getDouble(cursor.getColumnIndex("temp_hu")),
                cursor.getDouble(cursor.getColumnIndex("temp_at")),
                units, metric);
    }

    /**
     * Record-based counterpart of pickValue that also chooses between the point value and the
     * daily extremes. With metric false and units HI it gives heatIndex for TIME_AVG, heatIndexMax
     * for DAY_HIGH and heatIndexMin for DAY_LOW; with metric true it gives temperature, dayTemp or
     * nightTemp. Any aggregation other than TIME_AVG and DAY_HIGH is treated as the low.
     */
    private double pickWeatherValue(WeatherRecord record, String units, Aggregation aggregation, boolean metric) {
        if (!metric) {
            if (units.equals("HI")) {
                if (aggregation.equals(Aggregation.TIME_AVG)) {
                    return record.heatIndex;
                } else
                    return (aggregation.equals(Aggregation.DAY_HIGH) ? record.heatIndexMax : record.heatIndexMin);
            } else if (units.equals("HUM")) {
                if (aggregation.equals(Aggregation.TIME_AVG)) {
                    return record.humidex;
                } else
                    return (aggregation.equals(Aggregation.DAY_HIGH) ? record.humidexMax : record.humidexMin);
            } else {
                if (aggregation.equals(Aggregation.TIME_AVG)) {
                    return record.feelsLike;
                } else
                    return (aggregation.equals(Aggregation.DAY_HIGH) ? record.dailyFeelsLike : record.nightFeelsLike);
            }
        } else {
            if (aggregation.equals(Aggregation.TIME_AVG)) {
                return record.temperature;
            } else if (aggregation.equals(Aggregation.DAY_HIGH)) {
                return record.dayTemp;
            } else return record.nightTemp;
        }
    }

    /**
     * Selects which field of a WeatherRecord pickWeatherValue reads: the point value, or the daily
     * maximum or minimum.
     */
    private enum Aggregation {
        TIME_AVG, DAY_HIGH, DAY_LOW
    }

    /**
     * Appends one result row per database row in [rangeStart, rangeEnd] for rq.provider, reading
     * the daily table when rq.adjusted and the hourly table otherwise. Rows not later than
     * rq.emitted are dropped, daily stamps are shifted onto day boundaries, and a current-weather
     * row is inserted before the first future row while rq.pending is set. It updates rq.emitted
     * and rq.pending for the next call. It returns the stamp of the final row visited, shifted if
     * that row was emitted, and 0 when the query gave no row; getForecastCursor uses this value to
     * decide whether to query again.
     */
    private long fillRows(UpdateOptions options, ResultCursor result, CursorRequest rq) {
        Cursor cursor;
        if (rq.adjusted) {
            cursor = dataSource.findDailyData(rq.location, rq.provider, rq.rangeStart, rq.rangeEnd);
        } else {
            cursor = dataSource.findHourData(rq.location, rq.provider, rq.rangeStart, rq.rangeEnd);
        }
        // prev starts at the stamp emitted by earlier calls, so the duplicate filter spans every
        // slice of one getForecastCursor run.
        long last = 0, prev = rq.emitted;
        long offset = 0;
        try {
            // For daily rows, this peeks at the first stamp. If it lies after noon of its local
            // day, the query is repeated with the start moved back 12 hours, so rows stamped up to
            // 12 hours before rangeStart are included as well. The first cursor is closed before
            // being replaced, and the finally block closes whichever cursor is current.
            if (rq.adjusted && cursor != null && cursor.moveToFirst()) {
                last = cursor.getLong(cursor.getColumnIndex("date_for"));
                // Example: a first stamp at 15:00 local is later than startOfDay + 12 h, so the
                // re-query runs; a stamp at 09:00 keeps the first cursor.
                if (last > WeatherUnits.startOfDay(last, rq.location) + 12 * 60 * 60 * 1000L) {
                    cursor.close();
                    cursor = dataSource.findDailyData(rq.location, rq.provider, rq.rangeStart - 12 * 60 * 60 * 1000L, rq.rangeEnd);
                }
            }
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    last = cursor.getLong(cursor.getColumnIndex("date_for"));
                    // A row whose date_for is not after the last stamp emitted (by this or an
                    // earlier read of the same cursor) is dropped, so re-reads and slices whose
                    // windows widen to whole days add no row twice. continue still advances the
                    // cursor, because it jumps to the loop condition.
                    if (last <= prev) {
                        continue;
                    }
                    long newStamp = last;
                    // daily rows are shifted by one common offset so they line up with local day boundaries
                    if (rq.adjusted && offset != 0) {
                        newStamp += offset;
                    } else if (rq.adjusted && last != WeatherUnits.startOfDay(last, rq.location) && offset == 0) {
                        if (last < WeatherUnits.startOfDay(last, rq.location)) {
                            offset = last - WeatherUnits.startOfDay(last, rq.location);
                        } else if (last < WeatherUnits.startOfDay(last, rq.location) + 12 * 60 * 60 * 1000L) {
                            offset = WeatherUnits.startOfDay(last, rq.location) - last;
                        } else {
                            // A stamp at or after noon is shifted forward onto endOfDay(last) + 1,
                            // and the same distance is then added to every later row.
                            offset = WeatherUnits.endOfDay(last, rq.location) + 1 - last;
                        }
                        newStamp += offset;
                        Log.w("WeatherCursorMaker", "make offset=" + offset);
                    }
                    // While a current row is pending, a daily row dated today clears the flag
                    // without inserting anything, so no current row is added before or after it.
                    if (rq.adjusted && (rq.pending && WeatherUnits.isSameDay(newStamp, rq.location))) {
                        rq.pending = false;
                    } else if (newStamp > System.currentTimeMillis() && rq.pending) {
                        rq.pending = false;
                        // With skipProvider set, null is passed and fetchCurrentWeather picks the
                        // provider itself; otherwise the current row comes from the same provider
                        // as the forecast rows.
                        WeatherRecord cur = getCurrentWeather(options, rq.location, rq.skipProvider ? null : rq.provider);
                        if (cur != null) {
                            Object[] r = makeFromCurrent(options, rq.projection,
                                    rq.location,
                                    cur,
                                    rq.units, rq.adjusted,
                                    rq.metric, rq.format, rq.dayNight);
                            result.addValues(r);
                        }
                    }

                    // make receives newStamp, the shifted time, for _id and date_for, while its
                    // probability column still reads the unshifted date_for from the cursor.
                    Object[] r = make(rq.projection, cursor, rq.location, newStamp, rq.provider, rq.units, rq.adjusted, rq.metric, rq.format, rq.dayNight);
                    result.addValues(r);
                    // Both last and prev move to the shifted stamp, which is what the duplicate
                    // test and the caller's next rangeStart are compared against.
                    last = newStamp;
                    prev = newStamp;
                } while (cursor.moveToNext());
            }
            // Written back so the next call, which starts at a later rangeStart, skips any row
            // already emitted here.
            rq.emitted = prev;
            return last;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Parameters of one fillRows call; pending and emitted (the last stamp written) are also
     * returned through it.
     */
    private class CursorRequest {
        long emitted;
        public Place location;
        public WeatherProvider provider;
        public long rangeStart;
        public long rangeEnd;
        /**
         * true selects the daily table, its min/max columns and day-boundary shifting; false
         * selects hourly rows with their stamps unchanged.
         */
        boolean adjusted;
        /**
         * Is true while a current-weather row is still owed to the result; fillRows clears it once
         * the row is placed or is not needed.
         */
        boolean pending;
        /**
         * When true, the current-weather lookup gets a null provider instead of provider.
         */
        boolean skipProvider;
        /**
         * Passed straight to the row builders, where it decides which of the te_ and fe_ column
         * pairs carries the plain temperature.
         */
        boolean metric;
        List<String> projection;
        /**
         * Feels-like index name handed to pickValue, such as HI or HUM.
         */
        String units;
        DecimalFormat format;
        /**
         * Null when daynight was not requested; make then reports DAY.
         */
        SunDataCache dayNight;
    }

    /**
     * Blends two records linearly in time to estimate the weather at time. A null side returns the
     * other record itself, not a copy. With both present, a new record is built with a's type and
     * coordinates and the requested timestamp, and integer fields are truncated by the casts after
     * blending.
     */
    public static WeatherRecord interpolate(long time, WeatherRecord a, WeatherRecord b) {
        if (a == null) return b;
        if (b == null) return a;
        long ad = Math.abs(time - a.timeStamp);
        long bd = Math.abs(b.timeStamp - time);
        double sum = ad + bd;
        // Each record is weighted by the other's distance, so the nearer one counts more. Example:
        // a at 00:00, b at 01:00 and time 00:15 give ad = 15 min, bd = 45 min, k1 = 0.25 and k2 =
        // 0.75, so coeff_a = 0.75 and coeff_b = 0.25.
        double k1 = (double) ad / sum;
        double k2 = (double) bd / sum;

        // The provider is taken from the nearer record; on a tie, b's provider is used.
        WeatherProvider source = k2 > k1 ? a.provider : b.provider;

        WeatherRecord e = new WeatherRecord(source, a.type);
        e.latitude = a.latitude;
        e.longitude = a.longitude;
        e.timeStamp = time;

        double coeff_a = k2, coeff_b = k1;
        if (k2 + k1 < 0.99) {
            // weights don't add up: take the record nearer in time
            coeff_a = k2 < k1 ? 0 : 1;
            coeff_b = k2 < k1 ? 1 : 0;
        }

        // Weather codes are not averaged arithmetically; mixWeatherCodes receives both codes and
        // both weights.
        e.iconCode = AtmosphereFormulas.mixWeatherCodes(a.iconCode, b.iconCode, coeff_a, coeff_b);
        e.temperature = a.temperature * coeff_a + b.temperature * coeff_b;
        e.heatIndex = a.heatIndex * coeff_a + b.heatIndex * coeff_b;
        e.humidex = a.humidex * coeff_a + b.humidex * coeff_b;
        e.feelsLike = a.feelsLike * coeff_a + b.feelsLike * coeff_b;
        e.rain = a.rain * coeff_a + b.rain * coeff_b;
        e.snow = a.snow * coeff_a + b.snow * coeff_b;
        // The cast truncates the blended direction: 97.8 becomes 97.
        e.windDirection = (int) (a.windDirection * coeff_a + b.windDirection * coeff_b);
        if (Math.max(a.windDirection, b.windDirection) - e.windDirection >= 180) {
            //crossing borders
            if (e.windDirection <= 180) e.windDirection = 180 - e.windDirection;
            else e.windDirection = 360 - (e.windDirection - 180);
        }
        e.windGust = a.windGust * coeff_a + b.windGust * coeff_b;
        e.clouds = (int) (a.clouds * coeff_a + b.clouds * coeff_b);
        e.humidity = (int) (a.humidity * coeff_a + b.humidity * coeff_b);
        e.pressure = a.pressure * coeff_a + b.pressure * coeff_b;
        e.windSpeed = a.windSpeed * coeff_a + b.windSpeed * coeff_b;
        e.visibility = a.visibility * coeff_a + b.visibility * coeff_b;
        return e;
    }

    /**
     * Loads the stored day forecast that begins at day from the daily table of provider and
     * converts it with readWeather. It returns null when the query gives no cursor or readWeather
     * rejects the row.
     */
    private WeatherRecord loadDayWeather(long day, Place location, WeatherProvider provider) {
        WeatherRecord r = null;
        Calendar dark = Calendar.getInstance(TimeZone.getDefault());
        dark.setTimeInMillis(day);
        // The window ends one calendar day later in the device's default time zone, so it spans 23
        // or 25 hours across a daylight-saving change.
        dark.add(Calendar.DATE, 1);
        long dayBeg = day;
        long dayEnd = dark.getTimeInMillis();
        Cursor cursor = dataSource.findDailyData(location, provider, dayBeg, dayEnd);
        if (cursor == null)
            return null;
        r = readWeather(cursor);
        // The provider that readWeather read from the source column is replaced by the one that
        // was queried.
        if (r != null) r.provider = provider;
        cursor.close();
        return r;
    }

    /**
     * Converts the cursor's current row into a WeatherRecord and handles two layouts. A cursor
     * without a data_type column is read as a daily summary (PER_DAYS) with min, max and
     * mostly/worst/best columns; otherwise it is a stored hourly or current row whose type comes
     * from data_type. Columns read behind an index check may be absent, but the others must exist.
     * It returns null only when date_for cannot be read; other failures propagate.
     */
    public static WeatherRecord readWeather(Cursor cursor) {
        ForecastType dt;
        boolean computed = (cursor.getColumnIndex("data_type") == -1);
        if (computed) {
            dt = ForecastType.PER_DAYS;
        } else {
            dt = ForecastType.fromValue(cursor.getInt(cursor.getColumnIndex("data_type")));
        }

        long date;
        try {
            date = cursor.getLong(cursor.getColumnIndex("date_for"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("WeatherCursorMaker", "wcm: bad cursor!");
            return null;
        }

        WeatherProvider source = WeatherUnits.fromCode(cursor.getInt(cursor.getColumnIndex("source")));
        // An unknown source code is logged but the record is still built, so the returned record
        // can carry a null provider.
        if (source == null) {
            Log.e("WeatherCursorMaker", "Unknown source:" + cursor.getInt(cursor.getColumnIndex("source")));
        }

        WeatherRecord record = new WeatherRecord(source, dt);
        record.latitude = cursor.getDouble(cursor.getColumnIndex("place_lat"));
        record.longitude = cursor.getDouble(cursor.getColumnIndex("place_lon"));
        record.timeStamp = date;
        record.updatedAt = cursor.getLong(cursor.getColumnIndex("date_set"));
        // Daily rows have no single weather_id, so the icon code is merged from the mostly, worst
        // and best codes.
        record.iconCode = computed ?
                AbstractMeteoProvider.mergeCodes(
                        cursor.getInt(cursor.getColumnIndex("weather_id_mostly")),
                        cursor.getInt(cursor.getColumnIndex("weather_id_worst")),
                        cursor.getInt(cursor.getColumnIndex("weather_id_best"))
                ) :
                cursor.getInt(cursor.getColumnIndex("weather_id"));

        int idx;
        if ((idx = cursor.getColumnIndex("rain_mm")) != -1)
            record.rain = cursor.getDouble(idx);
        if ((idx = cursor.getColumnIndex("snow_mm")) != -1)
            record.snow = cursor.getDouble(idx);
        if ((idx = cursor.getColumnIndex(computed ? "wind_deg_mostly" : "wind_deg")) != -1)
            record.windDirection = cursor.getInt(idx);
        if ((idx = cursor.getColumnIndex("wind_gust")) != -1)
            record.windGust = cursor.getDouble(idx);

        if (computed) {
            record.dayTemp = cursor.getDouble(cursor.getColumnIndex("temp_max"));
            record.nightTemp = cursor.getDouble(cursor.getColumnIndex("temp_min"));
            record.cloudsMax = cursor.getInt(cursor.getColumnIndex("clouds_max"));
            record.cloudsMin = cursor.getInt(cursor.getColumnIndex("clouds_min"));
            // The point values of a daily record are the midpoints of min and max. Clouds and
            // humidity use integer division, so a min of 40 and a max of 75 give 57.
            record.clouds = (record.cloudsMin + record.cloudsMax) / 2;
            record.humidityMax = cursor.getInt(cursor.getColumnIndex("humidity_max"));
            record.humidityMin = cursor.getInt(cursor.getColumnIndex("humidity_min"));
            record.humidity = (record.humidityMin + record.humidityMax) / 2;
            record.pressureMax = cursor.getDouble(cursor.getColumnIndex("pressure_max"));
            record.pressureMin = cursor.getDouble(cursor.getColumnIndex("pressure_min"));
            record.pressure = (record.pressureMin + record.pressureMax) / 2.0;
            record.windSpeedMax = cursor.getDouble(cursor.getColumnIndex("wind_speed_max"));
            record.windSpeedMin = cursor.getDouble(cursor.getColumnIndex("wind_speed_min"));
            record.windSpeed = (record.windSpeedMin + record.windSpeedMax) / 2.0;
            record.heatIndexMax = cursor.getInt(cursor.getColumnIndex("hiwc_max"));
            record.heatIndexMin = cursor.getInt(cursor.getColumnIndex("hiwc_min"));
            record.humidexMax = cursor.getInt(cursor.getColumnIndex("humwc_max"));
            record.humidexMin = cursor.getInt(cursor.getColumnIndex("humwc_min"));
            record.dailyFeelsLike = cursor.getInt(cursor.getColumnIndex("at_max"));
            record.nightFeelsLike = cursor.getInt(cursor.getColumnIndex("at_min"));
            record.dewPointMax = cursor.getInt(cursor.getColumnIndex("dewpoint_max"));
            record.dewPointMin = cursor.getInt(cursor.getColumnIndex("dewpoint_min"));
            record.weatherIdBest = cursor.getInt(cursor.getColumnIndex("weather_id_best"));
            record.weatherIdMostly = cursor.getInt(cursor.getColumnIndex("weather_id_mostly"));
            record.weatherIdWorst = cursor.getInt(cursor.getColumnIndex("weather_id_worst"));
            // probability_rs is read without an index check here, so a daily cursor must provide
            // it.
            idx = cursor.getColumnIndex("probability_rs");
            record.precipProbability = cursor.getInt(idx);
        } else {
            // When present, source_ws becomes locationName, and a null value is stored as an empty
            // string.
            if ((idx = cursor.getColumnIndex("source_ws")) != -1) {
                record.locationName = (cursor.getString(idx) != null) ? cursor.getString(idx) : "";
            }

            record.temperature = cursor.getDouble(cursor.getColumnIndex("temp"));
            if ((idx = cursor.getColumnIndex("temp_hi")) != -1) {
                record.heatIndex = cursor.getDouble(idx);
            }
            if ((idx = cursor.getColumnIndex("temp_hu")) != -1) {
                record.humidex = cursor.getDouble(idx);
            }
            if ((idx = cursor.getColumnIndex("temp_at")) != -1) {
                record.feelsLike = cursor.getDouble(idx);
            }

            if ((idx = cursor.getColumnIndex("clouds")) != -1) {
                record.clouds = cursor.getInt(idx);
            }
            if ((idx = cursor.getColumnIndex("humidity")) != -1) {
                record.humidity = cursor.getInt(idx);
            }
            if ((idx = cursor.getColumnIndex("pressure")) != -1) {
                record.pressure = cursor.getDouble(idx);
            }
            if ((idx = cursor.getColumnIndex("wind_speed")) != -1) {
                record.windSpeed = cursor.getDouble(idx);
            }
            if ((idx = cursor.getColumnIndex("visibility")) != -1) {
                record.visibility = cursor.getDouble(idx);
            }
            // Without probability_rs, the record is returned with precipProbability left at its
            // default.
            if ((idx = cursor.getColumnIndex("probability_rs")) == -1) {
                return record;
            }
            record.precipProbability = cursor.getInt(idx);
        }
        return record;
    }

    // auto-located places are served from the nearest meteo location, if there is one
    private WeatherRecord fetchCurrentWeather(UpdateOptions options, Place location, WeatherProvider provider, String basePl, boolean showMeteoLocations) {
        Place pl = null;
        // For a place that follows the phone's position, the nearest stored meteo location is used
        // for the lookup instead, when one is found.
        if (location.usesPhoneLocation()) {
            pl = MeteoProviderManager.findNearestLocation(context, location.getLongitude(), location.getLatitude(), 4);
        }
        if (pl == null) pl = location;

        // chooseRecord receives the requested provider, the station label basePl and the provider
        // that sourceChooser ranks best for the place, and picks the record from these.
        WeatherRecord record = dataSource.chooseRecord(options, pl, provider, basePl, sourceChooser.getProvider(pl.getId(), 0L), showMeteoLocations);
        if (record != null) {
            // Only CURRENT records with a pressure above 1 are corrected for altitude, and the
            // correction uses the elevation of the requested location, not of the substituted one.
            if (record.type.equals(ForecastType.CURRENT) && record.pressure > 1)
                record.pressure = WeatherUnits.adjustPressureForAltitude(record.pressure, record.temperature, location.getElevation());
            // A current record without an icon code gets one looked up for this moment.
            if (record.type.equals(ForecastType.CURRENT) && record.iconCode == 0)
                record.iconCode = dataSource.lookupWeatherCode(location, System.currentTimeMillis());
            if (record.provider == null) {
                Log.e("WeatherCursorMaker", "getCurrWeather: meteo provider not defined!");
            }
        }
        return record;
    }

    /**
     * Builds one forecast row from the cursor's current row, either hourly (adjusted false) or
     * daily summary (adjusted true). date is the stamp reported in _id and date_for. Values are
     * appended in column order for each name in projection, and a mismatch between the values
     * written and the projection size is only logged.
     */
    private Object[] make(List<String> projection, Cursor cursor, Place location, long date, WeatherProvider provider, String units, boolean adjusted, boolean metric, DecimalFormat format, SunDataCache dayNight) {
        // -300 marks a dew point that is not shown. It stays whenever no dew point column is
        // requested or the source value is below 10.
        double dewhigh = -300, dewlow = -300;
        if (projection.contains("de_high") || projection.contains("de_low")) {
            if (adjusted) {
                dewhigh = cursor.getDouble(cursor.getColumnIndex("dewpoint_max"));
                if (dewhigh < 10) dewhigh = -300;
                dewlow = cursor.getDouble(cursor.getColumnIndex("dewpoint_min"));
                if (dewlow < 10) dewlow = -300;
            } else {
                // Hourly rows carry no dew point, so it is computed from temp and humidity and
                // rounded, and the same value fills both de_high and de_low.
                dewhigh = cursor.getDouble(cursor.getColumnIndex("temp"));
                if (dewhigh < 10) dewhigh = -300;
                else dewhigh = Math.round(AtmosphereFormulas.dewPoint(cursor.getDouble(cursor.getColumnIndex("temp")), cursor.getInt(cursor.getColumnIndex("humidity"))));
                dewlow = dewhigh;
            }
        }

        // pos tracks the next slot; every branch below must advance it exactly once for its
        // column.
        Object[] r = new Object[projection.size()];
        int pos = 0;
        if (projection.contains("_id")) {
            // _id is the reported stamp, so after daily shifting it equals date_for.
            r[pos++] = date;
        }
        if (projection.contains("source")) {
            r[pos++] = cursor.getInt(cursor.getColumnIndex("source"));
        }
        if (projection.contains("te_high")) {
            // te_ columns call the readers with !metric and fe_ columns with metric, so exactly
            // one pair carries the plain temperature. Daily rows use the max and min readers for
            // high and low, while hourly rows repeat the same point value for both.
            r[pos++] = !adjusted ? readTempValue(cursor, units, !metric) : readMaxTemp(cursor, units, !metric);
        }
        if (projection.contains("te_low")) {
            r[pos++] = !adjusted ? readTempValue(cursor, units, !metric) : readMinTemp(cursor, units, !metric);
        }
        if (projection.contains("w_id")) {
            if (!adjusted) {
                r[pos++] = cursor.getInt(cursor.getColumnIndex("weather_id"));
            } else {
                // Daily codes are merged the same way readWeather merges them.
                r[pos++] = AbstractMeteoProvider.mergeCodes(
                        cursor.getInt(cursor.getColumnIndex("weather_id_mostly")),
                        cursor.getInt(cursor.getColumnIndex("weather_id_worst")),
                        cursor.getInt(cursor.getColumnIndex("weather_id_best"))
                );
            }
        }
        if (projection.contains("w_desc")) {
            r[pos++] = adjusted ?
                    AbstractMeteoProvider.describeCombined(context,
                            cursor.getInt(cursor.getColumnIndex("weather_id_mostly")),
                            cursor.getInt(cursor.getColumnIndex("weather_id_worst")),
                            cursor.getInt(cursor.getColumnIndex("weather_id_best"))) :
                    AbstractMeteoProvider.describeCode(context, cursor.getInt(cursor.getColumnIndex("weather_id")));

        }
        if (projection.contains("rain")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex("rain_mm"));
        }
        if (projection.contains("snow")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex("snow_mm"));
        }
        if (projection.contains("wi_max")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex(adjusted ? "wind_speed_max" : "wind_speed"));
        }
        if (projection.contains("wi_min")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex(adjusted ? "wind_speed_min" : "wind_speed"));
        }
        if (projection.contains("wi_dir")) {
            // Daily rows report the prevailing direction from wind_deg_mostly.
            r[pos++] = cursor.getInt(cursor.getColumnIndex(adjusted ? "wind_deg_mostly" : "wind_deg"));
        }
        if (projection.contains("gu")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex("wind_gust"));
        }
        if (projection.contains("fe_high")) {
            r[pos++] = !adjusted ? readTempValue(cursor, units, metric) : readMaxTemp(cursor, units, metric);
        }
        if (projection.contains("fe_low")) {
            r[pos++] = !adjusted ? readTempValue(cursor, units, metric) : readMinTemp(cursor, units, metric);
        }
        if (projection.contains("de_high")) {
            r[pos++] = dewhigh;
        }
        if (projection.contains("de_low")) {
            r[pos++] = dewlow;
        }
        if (projection.contains("pr_high")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex(adjusted ? "pressure_max" : "pressure"));
        }
        if (projection.contains("pr_low")) {
            r[pos++] = cursor.getDouble(cursor.getColumnIndex(adjusted ? "pressure_min" : "pressure"));
        }
        if (projection.contains("hu_high")) {
            r[pos++] = cursor.getInt(cursor.getColumnIndex(adjusted ? "humidity_max" : "humidity"));
        }
        if (projection.contains("hu_low")) {
            r[pos++] = cursor.getInt(cursor.getColumnIndex(adjusted ? "humidity_min" : "humidity"));
        }
        if (projection.contains("cl_high")) {
            r[pos++] = cursor.getInt(cursor.getColumnIndex(adjusted ? "clouds_max" : "clouds"));
        }
        if (projection.contains("cl_low")) {
            r[pos++] = cursor.getInt(cursor.getColumnIndex(adjusted ? "clouds_min" : "clouds"));
        }
        ForecastRecord uv = null;
        if (projection.contains("uvi_high") || projection.contains("uvi_low")) {
            // One extra UV lookup serves both UV columns, and it takes the daily or hourly UV
            // series to match the row type.
            uv = dataSource.findMoreData(location, ForecastRecord.ValueType.UVI.ordinal(), (adjusted ? ForecastType.PER_DAYS : ForecastType.PER_HOURS).getValue(), date, -1);
        }
        if (projection.contains("uvi_high")) {
            if (uv == null) {
                r[pos++] = -1;
            } else {
                // A daily UV record keeps its values as text separated by |. The first part is the
                // high, and the second part, or the first if there is only one, is the low: 7|3
                // gives 7 and 3, while 5 gives 5 for both. Text that is not a number, or an empty
                // string, gives -1.
                if (adjusted && uv.dataString != null && uv.dataString.length() > 0) {
                    String[] s = uv.dataString.split("\\|");
                    if (s.length > 0) {
                        int v = 0;
                        try {
                            v = Integer.parseInt(s[0]);
                            r[pos++] = v;
                        } catch (NumberFormatException e) {
                            r[pos++] = -1;
                        }
                    } else {
                        r[pos++] = -1;
                    }
                } else {
                    // Hourly UV comes from dataInt, and a daily record without text reports -1.
                    if (!adjusted) {
                        r[pos++] = uv.dataInt;
                    } else {
                        r[pos++] = -1;
                    }
                }
            }
        }
        if (projection.contains("uvi_low")) {
            if (uv == null) {
                r[pos++] = -1;
            } else {
                if (adjusted && uv.dataString != null && uv.dataString.length() > 0) {
                    String[] s = uv.dataString.split("\\|");
                    if (s.length > 0) {
                        int v = 0;
                        try {
                            v = Integer.parseInt(s[s.length > 1 ? 1 : 0]);
                            r[pos++] = v;
                        } catch (NumberFormatException e) {
                            r[pos++] = -1;
                        }
                    } else {
                        r[pos++] = -1;
                    }
                } else {
                    if (!adjusted) {
                        r[pos++] = uv.dataInt;
                    } else {
                        r[pos++] = -1;
                    }
                }
            }
        }
        if (projection.contains("probability")) {
            // The probability is looked up for the hours between when the forecast was set and the
            // time it is for. It is then formatted with no decimals and a percent sign, so 83.6
            // becomes 84%. provider must be non-null when this column is requested.
            r[pos++] = format.format(sourceChooser.getProbability(provider.getId(), location, ForecastAccuracy.hoursBetween(location, cursor.getLong(cursor.getColumnIndex("date_set")), cursor.getLong(cursor.getColumnIndex("date_for")), adjusted))) + "%";
        }
        if (projection.contains("prob_rs")) {
            // Hourly rows of type CURRENT report a precipitation probability of 0. This test reads
            // data_type, so hourly cursors must have that column when prob_rs is requested.
            if (adjusted || cursor.getInt(cursor.getColumnIndex("data_type")) != ForecastType.CURRENT.getValue())
                r[pos++] = cursor.getInt(cursor.getColumnIndex("probability_rs"));
            else
                r[pos++] = 0;
        }
        if (projection.contains("distance")) {
            // Daily rows have no visibility and report 0.0.
            r[pos++] = adjusted ? 0.0 : cursor.getDouble(cursor.getColumnIndex("visibility"));
        }
        if (projection.contains("daynight")) {
            // Day/night state is computed only for hourly rows that have a SunDataCache; daily
            // rows, and requests without one, report DAY.
            DayPeriod r2 = !adjusted && dayNight != null ? dayNight.getSunState(location, date) : DayPeriod.DAY;
            r[pos++] = r2.name();
        }

        if (projection.contains("date_set")) {
            // Forecast rows fill date_set and the three station columns with fixed placeholders:
            // 0, 0, an empty string and an empty string.
            r[pos++] = 0;
        }
        if (projection.contains("date_for")) {
            r[pos++] = date;
        }
        if (projection.contains("ws_distance")) {
            r[pos++] = 0;
        }
        if (projection.contains("ws_fullid")) {
            r[pos++] = "";
        }
        if (projection.contains("ws_fullname")) {
            r[pos++] = "";
        }
        // A mismatch here means a projection name was not handled above or appeared twice; the row
        // is still returned.
        if (pos != projection.size()) {
            Log.e("WeatherCursorMaker", "invalid result cursor! res=" + Integer.toString(pos) + " req=" + Integer.toString(projection.size()));
        }
        return r;
    }

    /**
     * Follows the same column order and rules as make, but reads an already loaded WeatherRecord.
     * record.provider must be non-null, since its id is read for source and probability.
     */
    private Object[] makeFromRecord(List<String> projection, WeatherRecord record, Place location, String units, boolean adjusted, boolean metric, DecimalFormat format, SunDataCache dayNight) {
        double dewhigh = -300, dewlow = -300;
        // Dew point values follow the same -300 rule as make but read the record's fields.
        if (projection.contains("de_high") || projection.contains("de_low")) {
            if (adjusted) {
                dewhigh = record.dewPointMax;
                if (dewhigh < 10) dewhigh = -300;
                dewlow = record.dewPointMin;
                if (dewlow < 10) dewlow = -300;
            } else {
                dewhigh = record.temperature;
                if (dewhigh < 10) dewhigh = -300;
                else dewhigh = Math.round(AtmosphereFormulas.dewPoint(record.temperature, record.humidity));
                dewlow = dewhigh;
            }
        }

        Object[] r = new Object[projection.size()];
        int pos = 0;
        if (projection.contains("_id")) {
            r[pos++] = record.timeStamp;
        }
        if (projection.contains("source")) {
            r[pos++] = record.provider.getId();
        }
        if (projection.contains("te_high")) {
            r[pos++] = !adjusted ?
                    pickValue(record.temperature, record.heatIndex, record.humidex, record.feelsLike, units, !metric) :
                    pickValue(record.dayTemp, record.heatIndexMax, record.humidexMax, record.dailyFeelsLike, units, !metric);
        }
        if (projection.contains("te_low")) {
            r[pos++] = !adjusted ?
                    pickValue(record.temperature, record.heatIndex, record.humidex, record.feelsLike, units, !metric) :
                    pickValue(record.nightTemp, record.heatIndexMin, record.humidexMin, record.nightFeelsLike, units, !metric);
        }
        if (projection.contains("w_id")) {
            if (!adjusted) {
                r[pos++] = record.iconCode;
            } else {
                r[pos++] = AbstractMeteoProvider.mergeCodes(record.weatherIdMostly, record.weatherIdWorst, record.weatherIdBest);
            }
        }
        if (projection.contains("w_desc")) {
            r[pos++] = adjusted ?
                    AbstractMeteoProvider.describeCombined(context, record.weatherIdMostly, record.weatherIdWorst, record.weatherIdBest) :
                    AbstractMeteoProvider.describeCode(context, record.iconCode);
        }
        if (projection.contains("rain")) {
            r[pos++] = record.rain;
        }
        if (projection.contains("snow")) {
            r[pos++] = record.snow;
        }
        if (projection.contains("wi_max")) {
            r[pos++] = adjusted ? record.windSpeedMax : record.windSpeed;
        }
        if (projection.contains("wi_min")) {
            r[pos++] = adjusted ? record.windSpeedMin : record.windSpeed;
        }
        // wi_dir uses windDirection for daily and hourly records alike.
        if (projection.contains("wi_dir")) {
            r[pos++] = record.windDirection;
        }
        if (projection.contains("gu")) {
            r[pos++] = record.windGust;
        }
        if (projection.contains("fe_high")) {
            r[pos++] = !adjusted ?
                    pickValue(record.temperature, record.heatIndex, record.humidex, record.feelsLike, units, metric) :
                    pickValue(record.dayTemp, record.heatIndexMax, record.humidexMax, record.dailyFeelsLike, units, metric);
        }
        if (projection.contains("fe_low")) {
            r[pos++] = !adjusted ?
                    pickValue(record.temperature, record.heatIndex, record.humidex, record.feelsLike, units, metric) :
                    pickValue(record.nightTemp, record.heatIndexMin, record.humidexMin, record.nightFeelsLike, units, metric);
        }
        if (projection.contains("de_high")) {
            r[pos++] = dewhigh;
        }
        if (projection.contains("de_low")) {
            r[pos++] = dewlow;
        }
        if (projection.contains("pr_high")) {
            r[pos++] = adjusted ? record.pressureMax : record.pressure;
        }
        if (projection.contains("pr_low")) {
            r[pos++] = adjusted ? record.pressureMin : record.pressure;
        }
        if (projection.contains("hu_high")) {
            r[pos++] = adjusted ? record.humidityMax : record.humidity;
        }
        if (projection.contains("hu_low")) {
            r[pos++] = adjusted ? record.humidityMin : record.humidity;
        }
        if (projection.contains("cl_high")) {
            r[pos++] = adjusted ? record.cloudsMax : record.clouds;
        }
        if (projection.contains("cl_low")) {
            r[pos++] = adjusted ? record.cloudsMin : record.clouds;
        }
        ForecastRecord uv = null;
        if (projection.contains("uvi_high") || projection.contains("uvi_low")) {
            uv = dataSource.findMoreData(location, ForecastRecord.ValueType.UVI.ordinal(), (adjusted ? ForecastType.PER_DAYS : ForecastType.PER_HOURS).getValue(), record.timeStamp, -1);
        }
        if (projection.contains("uvi_high")) {
            if (uv == null) {
                r[pos++] = -1;
            } else {
                if (adjusted && uv.dataString != null && uv.dataString.length() > 0) {
                    String[] s = uv.dataString.split("\\|");
                    if (s.length > 0) {
                        int v = 0;
                        try {
                            v = Integer.parseInt(s[0]);
                            r[pos++] = v;
                        } catch (NumberFormatException e) {
                            r[pos++] = -1;
                        }
                    } else {
                        r[pos++] = -1;
                    }
                } else {
                    if (!adjusted) {
                        r[pos++] = uv.dataInt;
                    } else {
                        r[pos++] = -1;
                    }
                }
            }
        }
        if (projection.contains("uvi_low")) {
            if (uv == null) {
                r[pos++] = -1;
            } else {
                if (adjusted && uv.dataString != null && uv.dataString.length() > 0) {
                    String[] s = uv.dataString.split("\\|");
                    if (s.length > 0) {
                        int v = 0;
                        try {
                            v = Integer.parseInt(s[s.length > 1 ? 1 : 0]);
                            r[pos++] = v;
                        } catch (NumberFormatException e) {
                            r[pos++] = -1;
                        }
                    } else {
                        r[pos++] = -1;
                    }
                } else {
                    if (!adjusted) {
                        r[pos++] = uv.dataInt;
                    } else {
                        r[pos++] = -1;
                    }
                }
            }
        }
        if (projection.contains("probability")) {
            // The probability covers the hours between updatedAt and timeStamp and is formatted as
            // in make.
            r[pos++] = format.format(sourceChooser.getProbability(record.provider.getId(), location, ForecastAccuracy.hoursBetween(location, record.updatedAt, record.timeStamp, adjusted))) + "%";
        }
        if (projection.contains("prob_rs")) {
            // Unlike make, prob_rs is reported as stored for every record type.
            r[pos++] = record.precipProbability;
        }
        if (projection.contains("distance")) {
            r[pos++] = adjusted ? 0.0 : record.visibility;
        }
        if (projection.contains("daynight")) {
            DayPeriod r2 = !adjusted && dayNight != null ? dayNight.getSunState(location, record.timeStamp) : DayPeriod.DAY;
            r[pos++] = r2.name();
        }
        if (projection.contains("date_set")) {
            // date_set carries the real update time instead of make's placeholder 0.
            r[pos++] = record.updatedAt;
        }
        if (projection.contains("date_for")) {
            r[pos++] = record.timeStamp;
        }
        // The three station columns share one lookup. The key built from provider and locationName
        // is looked up in the location's station map only when the map exists and the key yields a
        // label.
        if (projection.contains("ws_distance") || projection.contains("ws_fullid") || projection.contains("ws_fullname")) {
            Map<String, Station2> stations = location.getStationMap();
            String key = Station2.makeKey(record.provider, record.locationName);
            Station2 station = null;
            if (stations != null && key != null && Station2.labelFromKey(key) != null) {
                station = stations.get(key);
            }
            if (projection.contains("ws_distance")) {
                // The distance is the haversine distance from the location to the station. No
                // station, or a station with a latitude or longitude equal to -1.0, gives 0.
                r[pos++] = station != null && station.latitude != -1.0 && station.longitude != -1.0 ?
                        WeatherUnits.haversineDistance(location.getLongitude(), location.getLatitude(), station.longitude, station.latitude, false) : 0;
            }
            if (projection.contains("ws_fullid")) {
                // Hourly records get H- plus the provider name, such as H-OWM; all other records
                // get the station key.
                r[pos++] = record.type == ForecastType.PER_HOURS ? "H-" + record.provider.name() : key;
            }
            if (projection.contains("ws_fullname")) {
                r[pos++] = station != null ? station.notes : "";
            }
        }
        if (pos != projection.size()) {
            Log.e("WeatherCursorMaker", "invalid result cursor! res=" + Integer.toString(pos) + " req=" + Integer.toString(projection.size()));
        }
        return r;
    }

    /**
     * Builds the row for the present moment from a current-weather record, in the same column
     * order as make. cur may be null: wind, gust, pressure, humidity and clouds then default to
     * -1, and the other values default to 0, an empty string or UNKNOWN. High and low columns both
     * carry the single current value.
     */
    private Object[] makeFromCurrent(UpdateOptions options, List<String> projection, Place location, WeatherRecord cur, String units, boolean adjusted, boolean metric, DecimalFormat format, SunDataCache dayNight) {

        double dewhigh = -300, dewlow = -300;
        if (projection.contains("de_high") || projection.contains("de_low")) {
            if (adjusted && cur != null) {
                dewhigh = cur.dewPointMax;
                if (dewhigh < 10) dewhigh = -300;
                dewlow = cur.dewPointMin;
                if (dewlow < 10) dewlow = -300;
            } else {
                // With cur null, the fallback 0 is below 10, so the dew point becomes -300 and
                // dewPoint is never called on a null record.
                dewhigh = cur != null ? cur.temperature : 0;
                if (dewhigh < 10) dewhigh = -300;
                else dewhigh = Math.round(AtmosphereFormulas.dewPoint(cur.temperature, cur.humidity));
                dewlow = dewhigh;
            }
        }

        Object[] r = new Object[projection.size()];
        int pos = 0;
        if (projection.contains("_id")) {
            // For daily lists, _id is the start of today so the row sorts among the day rows; for
            // hourly lists it is now. date_for still carries the record's own timestamp.
            r[pos++] = adjusted ? WeatherUnits.startOfDay(System.currentTimeMillis(), location) : System.currentTimeMillis();
        }
        if (projection.contains("source")) {
            r[pos++] = (cur != null) ? cur.provider.getId() : WeatherProvider.UNKNOWN.getId();
        }
        if (projection.contains("te_high")) {
            r[pos++] = (cur != null) ? pickWeatherValue(cur, units, Aggregation.TIME_AVG, !metric) : 0.0;
        }
        if (projection.contains("te_low")) {
            r[pos++] = (cur != null) ? pickWeatherValue(cur, units, Aggregation.TIME_AVG, !metric) : 0.0;
        }
        if (projection.contains("w_id")) {
            r[pos++] = (cur != null) ? cur.iconCode : 0;
        }
        if (projection.contains("w_desc")) {
            r[pos++] = AbstractMeteoProvider.describeCode(context, (cur != null) ? cur.iconCode : 0);
        }
        if (projection.contains("rain")) {
            r[pos++] = (cur != null) ? cur.rain : 0.0;
        }
        if (projection.contains("snow")) {
            r[pos++] = (cur != null) ? cur.snow : 0.0;
        }
        if (projection.contains("wi_max")) {
            r[pos++] = (cur != null) ? cur.windSpeed : -1.0;
        }
        if (projection.contains("wi_min")) {
            r[pos++] = (cur != null) ? cur.windSpeed : -1.0;
        }
        if (projection.contains("wi_dir")) {
            r[pos++] = (cur != null) ? cur.windDirection : 0;
        }
        if (projection.contains("gu")) {
            r[pos++] = (cur != null) ? cur.windGust : -1.0;
        }
        if (projection.contains("fe_high")) {
            r[pos++] = (cur != null) ? pickWeatherValue(cur, units, Aggregation.TIME_AVG, metric) : 0.0;
        }
        if (projection.contains("fe_low")) {
            r[pos++] = (cur != null) ? pickWeatherValue(cur, units, Aggregation.TIME_AVG, metric) : 0.0;
        }
        if (projection.contains("de_high")) {
            r[pos++] = dewhigh;
        }
        if (projection.contains("de_low")) {
            r[pos++] = dewlow;
        }
        if (projection.contains("pr_high")) {
            r[pos++] = (cur != null) ? cur.pressure : -1.0;
        }
        if (projection.contains("pr_low")) {
            r[pos++] = (cur != null) ? cur.pressure : -1.0;
        }
        if (projection.contains("hu_high")) {
            r[pos++] = (cur != null) ? cur.humidity : -1;
        }
        if (projection.contains("hu_low")) {
            r[pos++] = (cur != null) ? cur.humidity : -1;
        }
        if (projection.contains("cl_high")) {
            r[pos++] = (cur != null) ? cur.clouds : -1;
        }
        if (projection.contains("cl_low")) {
            r[pos++] = (cur != null) ? cur.clouds : -1;
        }

        ForecastRecord uv = null;
        if (projection.contains("uvi_high") || projection.contains("uvi_low")) {
            // UV comes from the current-data lookup at this moment, and the single dataInt fills
            // both UV columns.
            uv = dataSource.findMoreDataCurrent(options, location, ForecastRecord.ValueType.UVI.ordinal(), System.currentTimeMillis(), -1);
        }
        if (projection.contains("uvi_high")) {
            r[pos++] = (uv != null) ? uv.dataInt : -1;
        }
        if (projection.contains("uvi_low")) {
            r[pos++] = (uv != null) ? uv.dataInt : -1;
        }
        if (projection.contains("probability")) {
            // The probability for a current record uses 0 hours of lead time.
            r[pos++] = (cur != null) ? format.format(sourceChooser.getProbability(cur.provider.getId(), location, 0L)) + "%" : "";
        }
        if (projection.contains("prob_rs")) {
            r[pos++] = (cur != null) ? cur.precipProbability : 0;
        }
        if (projection.contains("distance")) {
            r[pos++] = (cur != null) ? cur.visibility : 0.0;
        }
        if (projection.contains("daynight")) {
            // Day/night is evaluated for now, and only for hourly lists.
            DayPeriod r2 = !adjusted && dayNight != null ? dayNight.getSunState(location, System.currentTimeMillis()) : DayPeriod.DAY;
            r[pos++] = r2.name();
        }

        if (projection.contains("date_set")) {
            r[pos++] = (cur != null) ? cur.updatedAt : 0L;
        }
        if (projection.contains("date_for")) {
            r[pos++] = (cur != null) ? cur.timeStamp : 0L;
        }
        if (projection.contains("ws_distance")) {
            r[pos++] = 0;
        }
        if (projection.contains("ws_fullid")) {
            r[pos++] = "";
        }
        if (projection.contains("ws_fullname")) {
            r[pos++] = "";
        }
        if (pos != projection.size()) {
            Log.e("WeatherCursorMaker", "invalid result cursor curr! res=" + Integer.toString(pos) + " req=" + Integer.toString(projection.size()));
        }
        return r;
    }

    /**
     * Daily counterpart of readTempValue over the max columns; all four columns must exist.
     */
    private double readMaxTemp(Cursor cursor, String units, boolean metric) {
        return pickValue(cursor.getDouble(cursor.getColumnIndex("temp_max")),
                cursor.getDouble(cursor.getColumnIndex("hiwc_max")),
                cursor.getDouble(cursor.getColumnIndex("humwc_max")),
                cursor.getDouble(cursor.getColumnIndex("at_max")),
                units, metric);
    }

    /**
     * Daily counterpart of readTempValue over the min columns; all four columns must exist.
     */
    private double readMinTemp(Cursor cursor, String units, boolean metric) {
        return pickValue(cursor.getDouble(cursor.getColumnIndex("temp_min")),
                cursor.getDouble(cursor.getColumnIndex("hiwc_min")),
                cursor.getDouble(cursor.getColumnIndex("humwc_min")),
                cursor.getDouble(cursor.getColumnIndex("at_min")),
                units, metric);
    }

    /**
     * Finds a record at date for a location by trying providers in order until one answers: the
     * requested provider, the best provider for the place at date, the provider sourceChooser
     * gives for location -1 at time 0, and finally null. Phone-located places use the nearest
     * meteo location, as in fetchCurrentWeather. The record's timeStamp is overwritten with date,
     * so the caller sees the requested time.
     */
    private WeatherRecord getHourWeather(long date, Place location, WeatherProvider provider) {
        Place pl = null;
        if (location.usesPhoneLocation()) {
            pl = MeteoProviderManager.findNearestLocation(context, location.getLongitude(), location.getLatitude(), 4);
        }
        if (pl == null) pl = location;
        WeatherRecord record = null;
        // A null provider skips the first attempt.
        if (provider != null) {
            record = dataSource.findRecordAt(pl, date, provider);
        }
        if (record == null) {
            record = dataSource.findRecordAt(pl, date, sourceChooser.getProvider(pl.getId(), date));
        }
        if (record == null) {
            record = dataSource.findRecordAt(pl, date, sourceChooser.getProvider(-1, 0L));
        }
        if (record == null) {
            record = dataSource.findRecordAt(pl, date, null);
        }
        if (record != null) {
            record.timeStamp = date;
            if (record.provider == null) {
                Log.e("WeatherCursorMaker", "getHourWeather: meteo provider not defined!");
            }
        } else {
            Log.w("WeatherCursorMaker", "No current weather data found");
        }
        return record;
    }

    /**
     * Returns a one-column, one-row cursor that holds latestDateSet for the coordinates.
     */
    public Cursor getDateCursor(double lat, double lon, boolean isCurrent) {
        String[] options = {"date"};
        ResultCursor result = new ResultCursor(options);
        Object[] r = new Object[options.length];
        r[0] = dataSource.latestDateSet(lat, lon, isCurrent);
        result.addValues(r);
        return result;
    }

    /**
     * Returns the stored widget setting for a location as one row: _id 0, key set to the id text,
     * and the stored value. A null or non-numeric id is logged and gives an empty cursor, and so
     * does a null or empty stored value.
     */
    public Cursor getLocationSettings(String locationId) {
        String[] options = {"_id", "key", "value"};
        ResultCursor result = new ResultCursor(options);

        int id = -1;
        try {
            id = Integer.parseInt(locationId);
        } catch (Throwable t) {
            WeatherApplication.logError("WeatherCursorMaker", "gsvbk=" + (locationId == null ? "null" : locationId), t);
            return result;
        }
        String val = dataSource.getWidgetHelper().load(id);
        if (val != null && val.length() != 0) {
            Object[] r = new Object[options.length];
            r[0] = 0;
            r[1] = locationId;
            r[2] = val;
            result.addValues(r);
        }
        return result;
    }

    /**
     * Lists the weather records of a location's stations, one makeFromRecord row each, always
     * built as hourly-style rows (adjusted false). A null or non-numeric id, or an id with no
     * location, throws InvalidParameterException instead of returning an empty cursor.
     */
    public Cursor getWeatherCursor(String locationID, String[] requestedProjection, String location_flags) {
        List<String> projection;
        // With no requested projection, every column except probability is returned, so the
        // probability lookup runs only when that column is asked for.
        if (requestedProjection == null) {
            projection = new ArrayList<>(Arrays.asList(columns));
            projection.remove("probability");
        } else {
            projection = new ArrayList<>();
            List<String> s = Arrays.asList(requestedProjection);
            // Requested names are kept in the order of columns, whatever order the caller used,
            // and unknown names are dropped; this keeps the builders' append order valid.
            for (String column : columns) {
                if (s.contains(column)) projection.add(column);
            }
        }
        ResultCursor result = new ResultCursor(projection.toArray(new String[projection.size()]));

        int id = -1;
        if (locationID != null) {
            try {
                id = Integer.parseInt(locationID);
            } catch (Exception e) {
            }
        }
        if (id == -1) throw new InvalidParameterException("invalid location");

        Place location = dataSource.findLocationById(id);
        if (location == null) throw new InvalidParameterException("invalid location, no such id");

        // location_flags holds StationFilter names separated by |. Unknown names are logged and
        // ignored, and SORT_DISTANCE is added whatever was asked.
        String[] flags = location_flags.split("\\|");
        Set<DBContentProvider.StationFilter> qf = new HashSet<>();
        for (String f : flags) {
            try {
                qf.add(DBContentProvider.StationFilter.valueOf(f));
            } catch (Throwable e) {
                Log.e("WeatherCursorMaker", "invalid_flag=" + f);
            }
        }
        qf.add(DBContentProvider.StationFilter.SORT_DISTANCE);

        // Records older than twice the current update interval are cut off. The interval is
        // treated as minutes, so an interval of 30 gives a threshold of 60 minutes ago.
        long treshold = System.currentTimeMillis() - PrefsUpdate.getCurrentInterval(context, null, null) * 60 * 1000 * 2;
        List<WeatherRecord> records = dataSource.loadRecords(location, qf, treshold);

        if (records != null) {
            WeatherSettings settings = new WeatherSettings(context);
            DecimalFormat format = new DecimalFormat("0");
            // The sun data cache is created only when daynight is requested.
            SunDataCache dayNight = projection.contains("daynight") ? new SunDataCache(context) : null;
            // With ONLY_WITHOUT_DATA, only records whose hasNoData is true get a row; null entries
            // are always logged and skipped.
            boolean only_no_data = qf.contains(DBContentProvider.StationFilter.ONLY_WITHOUT_DATA);

            Object[] r2 = null;
            for (WeatherRecord md : records) {
                if (md == null) {
                    Log.e("WeatherCursorMaker", "invalid_md null");
                    continue;
                }

                if (!only_no_data || md.hasNoData()) {
                    r2 = makeFromRecord(projection, md, location,
                            settings.feelsLikeIndex, false,
                            settings.feelsLikeAsTemperature, format, dayNight);
                    result.addValues(r2);
                }

            }
        }
        return result;
    }

    /**
     * Returns a cursor on the location next to currLocId in sortid order: NEXT takes the smallest
     * larger sortid, and any other value takes the largest smaller one. A null stepDir returns the
     * current location's own row. When no neighbour is found or a query fails, the location with
     * the highest sortid is returned; if even that fails, or currLocId is -1, the full location
     * list is returned. The caller owns the returned cursor and must close it.
     */
    public Cursor getAdjacentLocation(String[] projection, int currLocId, String stepDir) {
        if (currLocId != -1) {
            SQLiteDatabase db = dataSource.getReadableDatabase();
            Cursor adjLocation = null;
            try {
                Cursor curLocation = dataSource.queryLocationRowById(projection, currLocId);
                adjLocation = curLocation;

                if (curLocation == null || !curLocation.moveToFirst()) {
                    if (curLocation != null) curLocation.close();
                } else if (stepDir != null) {
                    boolean isNext = stepDir.equals("NEXT");
                    int currentSortRank = curLocation.getInt(curLocation.getColumnIndex("sortid"));
                    curLocation.close();

                    // Example: a current sortid of 5 with NEXT runs sortid > 5 ordered ascending
                    // with limit 1; with PREV it runs sortid < 5 ordered descending.
                    adjLocation = db.query("locations",
                            projection,
                            "sortid" + (isNext ? " > ?" : " < ?"),
                            new String[]{Integer.toString(currentSortRank)}, null, null,
                            "sortid" + (isNext ? " ASC" : " DESC"),
                            "1");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (adjLocation != null && !adjLocation.isClosed() && adjLocation.moveToFirst())
                    return adjLocation;
                // An empty neighbour cursor is closed before the fallback query replaces it.
                if (adjLocation != null && !adjLocation.isClosed())
                    adjLocation.close();
                adjLocation = db.query("locations",
                        projection,
                        null, null, null, null,
                        "sortid DESC",
                        "1");
                if (adjLocation != null && !adjLocation.isClosed() && adjLocation.moveToFirst())
                    return adjLocation;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return dataSource.queryLocations(projection);
    }

    /**
     * Builds one row per location with its current weather, always in the fixed 15-column layout
     * of projection2; projection only decides which lookups are done. With currLocId and progress
     * given, output starts at the neighbour of currLocId in stepDir, wraps past the end and stops
     * after progress rows. Otherwise every location is listed once, starting from the first. If no
     * row was produced, the first location is added on its own.
     */
    public Cursor getLocationsOverview(String[] projection, String currLocId, String progress, String stepDir) {
        String[] projection2 = new String[]{"_id", "name", "source", "temp", "w_id", "w_desc",
                "daynight", "rain", "snow",
                "pressure", "wi_spd", "wi_deg", "clouds", "place_lon", "place_lat"};
        boolean need_current = false, need_place = false;
        // A null projection asks for both the place and the current weather.
        if (projection == null) {
            need_current = true;
            need_place = true;
        } else if (projection != null) {
            for (String s : projection) {
                switch (s) {
                    case "name":
                    case "daynight":
                    case "place_lat":
                    case "place_lon":
                        need_place = true;
                        break;
                    case "w_desc":
                    case "w_id":
                        need_current = true;
                        break;
                }
            }
        }
        // need_current forces need_place, because the current-weather lookup needs a Place.
        if (need_current) need_place = true;

        int startLocId = -1;
        int progressVal = -1;
        try {

            // A failure in either parse turns paging off and leaves both startLocId and
            // progressVal at -1.
            startLocId = Integer.parseInt(currLocId);
            progressVal = Integer.parseInt(progress);

        } catch (Exception e) {
            startLocId = -1;
        }

        SunDataCache dayNight = new SunDataCache(context);
        WeatherSettings settings = new WeatherSettings(context);
        UpdateOptions options = new UpdateOptions(context);
        ResultCursor result = new ResultCursor(projection2);
        Cursor locations = null;
        WeatherRecord currentWeatherRecord = null;
        try {
            locations = dataSource.queryLocations(null);
            if (locations != null && locations.moveToFirst()) {
                // A page at least as long as the location list turns paging off, so each location
                // is listed once.
                boolean dontuse = (locations.getCount() <= progressVal);
                if (dontuse) {
                    startLocId = -1;
                    progressVal = -1;
                }
                boolean first = true;
                Place place = null;
                while (true) {
                    int locationId = locations.getInt(locations.getColumnIndex("_id"));
                    // skip rows until the starting location is found
                    if (first && startLocId >= 0 && locationId != startLocId) {
                        // If the start id is not found before the end while paging is on, the walk
                        // restarts at the first location and stops searching, so the output begins
                        // there.
                        if (!locations.moveToNext() && progressVal > 0) {
                            locations.moveToFirst();
                            first = false;
                        }
                        continue;
                    }

                    // Once the start row is found, output begins one step away from it in stepDir,
                    // wrapping from last to first or from first to last. With no recognised
                    // stepDir, it begins at the start row itself.
                    if (first && startLocId != -1) {
                        if (stepDir != null && stepDir.equals("NEXT")) {
                            if (!locations.moveToNext()) {
                                locations.moveToFirst();
                            }
                        } else if (stepDir != null && stepDir.equals("PREV")) {
                            if (!locations.moveToPrevious()) {
                                locations.moveToLast();
                            }
                        }
                        locationId = locations.getInt(locations.getColumnIndex("_id"));
                    }
                    first = false;

                    if (need_place) place = new Place(locations);
                    try {
                        // A failing lookup is only printed, and the row is still added with
                        // default values.
                        currentWeatherRecord = need_current ?
                                getCurrentWeather(options, place, null) : null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    Object[] r = new Object[15];
                    r[0] = locationId;
                    r[1] = need_place ? place.getName() : "";
                    r[2] = currentWeatherRecord == null ? WeatherProvider.UNKNOWN.getId() :
                            currentWeatherRecord.provider.getId();
                    // The temperature column passes !feelsLikeAsTemperature, so it holds the plain
                    // temperature when that setting is false and the chosen feels-like index when
                    // it is true.
                    r[3] = currentWeatherRecord == null ? 0.0 :
                            pickWeatherValue(currentWeatherRecord, settings.feelsLikeIndex, Aggregation.TIME_AVG, !settings.feelsLikeAsTemperature);
                    r[4] = currentWeatherRecord == null ? 0 : currentWeatherRecord.iconCode;
                    r[5] = currentWeatherRecord == null ? context.getString(R.string.text_NA) : AbstractMeteoProvider.describeCode(context, currentWeatherRecord.iconCode);
                    r[6] = need_place ? dayNight.getSunState(place, System.currentTimeMillis()).name() : DayPeriod.UNKNOWN.name();
                    r[7] = currentWeatherRecord == null ? 0.0 : currentWeatherRecord.rain;
                    r[8] = currentWeatherRecord == null ? 0.0 : currentWeatherRecord.snow;
                    r[9] = currentWeatherRecord == null ? "" : WeatherUnits.formatPressureRange(context, new double[]{currentWeatherRecord.pressure}, settings.pressureUnit);
                    r[10] = currentWeatherRecord == null ? 0.0 : currentWeatherRecord.windSpeed;
                    r[11] = currentWeatherRecord == null ? 0 : currentWeatherRecord.windDirection;
                    // Clouds are shown as text with % only when above 0; otherwise the value is
                    // empty.
                    r[12] = currentWeatherRecord == null ? "" : ((currentWeatherRecord.clouds > 0) ? Integer.toString(currentWeatherRecord.clouds) + "%" : "");
                    r[13] = need_place ? place.getLongitude() : 0.0;
                    r[14] = need_place ? place.getLatitude() : 0.0;
                    result.addValues(r);

                    // Paging example: with 5 locations, a start at the third, NEXT and progress 3,
                    // rows come for the fourth, fifth and first locations. The walk wraps to the
                    // first location while rows are still owed and stops when progressVal reaches
                    // 0.
                    if (startLocId >= 0) progressVal--;
                    boolean no_next = !locations.moveToNext();
                    if (no_next && startLocId >= 0 && progressVal > 0) {
                        locations.moveToFirst();
                    } else if (no_next || (startLocId >= 0 && progressVal == 0)) {
                        break;
                    }
                    // Cleared so a failing lookup for the next location cannot leave this
                    // location's weather in that row.
                    currentWeatherRecord = null;
                }
                currentWeatherRecord = null;

                // With no row produced, the first location is listed alone and built the same way
                // as in the loop.
                if (result.getCount() == 0) {
                    locations.moveToFirst();

                    if (need_place) place = new Place(locations);
                    try {
                        currentWeatherRecord = need_current ?
                                getCurrentWeather(options, place, null) : null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    result.addValues(new Object[]{place.getId(),
                            need_place ? place.getName() : "",
                            (currentWeatherRecord == null ? WeatherProvider.UNKNOWN.getId() :
                                    currentWeatherRecord.provider.getId()),
                            (currentWeatherRecord == null ? 0.0 :
                                    pickWeatherValue(currentWeatherRecord, settings.feelsLikeIndex, Aggregation.TIME_AVG, !settings.feelsLikeAsTemperature)),
                            (currentWeatherRecord == null ? 0 : currentWeatherRecord.iconCode),
                            (currentWeatherRecord == null ? context.getString(R.string.text_NA) : AbstractMeteoProvider.describeCode(context, currentWeatherRecord.iconCode)),
                            need_place ? dayNight.getSunState(place, System.currentTimeMillis()).name() : DayPeriod.UNKNOWN.name(),
                            (currentWeatherRecord == null ? 0.0 : currentWeatherRecord.rain),
                            (currentWeatherRecord == null ? 0.0 : currentWeatherRecord.snow),
                            (currentWeatherRecord == null ? "" : WeatherUnits.formatPressureRange(context, new double[]{currentWeatherRecord.pressure}, settings.pressureUnit)),
                            (currentWeatherRecord == null ? 0.0 : currentWeatherRecord.windSpeed),
                            (currentWeatherRecord == null ? 0 : currentWeatherRecord.windDirection),
                            (currentWeatherRecord == null ? "" : ((currentWeatherRecord.clouds > 0) ? Integer.toString(currentWeatherRecord.clouds) + "%" : "")),
                            (need_place ? place.getLongitude() : 0.0),
                            (need_place ? place.getLatitude() : 0.0)
                    });
                }
            }
        } finally {
            if (locations != null)
                locations.close();
        }
        return result;
    }

    /**
     * Returns one row describing a location at timeMarkStr. timeMarkStr2 holds a
     * DBContentProvider.InfoType ordinal as text and selects daily, hourly or current data.
     * fields, when given, is a station key: it names the provider, and also the station label when
     * it has a type. Bad numbers, id -1 or an unknown location give an empty cursor, and a null
     * timeMarkStr2 throws.
     */
    public Cursor getWeatherDetails(String[] projection_req, String locationID, String timeMarkStr, String timeMarkStr2, String fields) {
        // Full set of detail columns, in output order; a requested projection is reduced to these
        // names in this order.
        String[] projection = new String[]{
                "date", "name", "_id", "source", "temp", "temp_high", "temp_low",
                "w_id", "w_desc",
                "pressure", "pressure_str", "humidity", "humidity_str",
                "wi_spd", "wi_deg", "wind_speed_str", "wind_deg",
                "wind_gust", "clouds_str", "feelslike_str", "dewpoint_str", "precipitation", "rain", "snow",
                "sunrise", "sunset", "isday", "prob_rs", "visib", "uvi", "ozone", "snow_cover"};

        // projection_bounds is the membership set that the value blocks test, and projection fixes
        // the order of the result columns, so both must hold the same names.
        Set<String> projection_bounds = new HashSet<String>(Arrays.asList(projection));
        if (projection_req != null) {
            Set<String> tmp = new LinkedHashSet<String>(projection_req.length);
            List<String> req = Arrays.asList(projection_req);
            for (String s : projection) {
                if (req.contains(s)) tmp.add(s);
            }
            projection = tmp.toArray(new String[tmp.size()]);
            projection_bounds = tmp;
        }

        ResultCursor result = new ResultCursor(projection);
        long timeMark;
        Place location;
        int idx;
        try {
            timeMark = Long.parseLong(timeMarkStr);
            // idx holds the location id until the location is loaded and is then reused as the
            // output position.
            idx = Integer.parseInt(locationID);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        location = idx != -1 ? dataSource.findLocationById(idx) : null;
        if (location == null) {
            Log.e("WeatherCursorMaker", "invalid location for id=" + Integer.toString(idx));
            return result;
        }

        WeatherRecord forecast = null;
        WeatherSettings ws = new WeatherSettings(context);
        Locale locale = ws.getLocale();
        UpdateOptions options = new UpdateOptions(context);

        boolean current = false, daily = false, not_cached = false;
        String sourceWs = null;
        WeatherProvider source = null;
        if (fields != null && fields.length() > 0) {
            if (Station2.hasType(fields)) sourceWs = Station2.labelFromKey(fields);
            source = Station2.typeFromKey(fields);
            // A key that maps to UNKNOWN is logged and ignored, which leaves automatic provider
            // choice on.
            if (source == WeatherProvider.UNKNOWN) {
                Log.e("WeatherCursorMaker", "Invalid meteo_source=" + fields);
                source = null;
            }
        }

        // an hourly request for the present moment is served as current weather
        String requestType = timeMarkStr2;
        // Calendar.getInstance(...).getTimeInMillis() is the current instant whatever the time
        // zone, so this test simply checks whether timeMark is within 30 seconds of now.
        if (timeMarkStr2.equals(Integer.toString(DBContentProvider.InfoType.TIME_HOURLY.ordinal())) &&
                Math.abs(timeMark - Calendar.getInstance(location.getTimeZone()).getTimeInMillis()) < 30_000) {
            requestType = Integer.toString(DBContentProvider.InfoType.CURRENT.ordinal());
        }

        if (requestType.equals(Integer.toString(DBContentProvider.InfoType.DAY_DAILY.ordinal()))) {
            if (source == null) {
                // Without a source from fields, the best provider for the middle of that local day
                // is used.
                long date = (WeatherUnits.endOfDay(timeMark, location) + WeatherUnits.startOfDay(timeMark, location)) / 2;
                source = sourceChooser.getProvider(idx, date);
            }

            boolean today = WeatherUnits.isSameDay(timeMark, location);
            forecast = loadDayWeather(timeMark, location, source);
            // For today, a stored day record that is missing or dated another day is replaced by
            // current weather and marked not_cached. Such a row shows a date without a time and
            // uses current UV and ozone data; every other outcome counts as daily.
            if (today && (forecast == null || !WeatherUnits.isSameDay(forecast.timeStamp, location))) {
                forecast = getCurrentWeather(options, location, source);
                not_cached = true;
            } else {
                daily = true;
            }

            // If neither lookup gave a record, the OWM daily data is tried last, and daily keeps
            // the value set above.
            if (forecast == null) {
                forecast = loadDayWeather(timeMark, location, WeatherProvider.OWM);
            }
        } else if (requestType.equals(Integer.toString(DBContentProvider.InfoType.TIME_HOURLY.ordinal()))) {
            // Hourly requests without a source use the best provider at timeMark, and
            // getHourWeather falls back further when that provider has no data.
            if (source == null)
                source = sourceChooser.getProvider(idx, timeMark);
            forecast = getHourWeather(timeMark, location, source);
        } else if (requestType.equals(Integer.toString(DBContentProvider.InfoType.CURRENT.ordinal()))) {
            current = true;
            // A station label from fields turns showMeteoLocations on and is passed on as basePl.
            forecast = fetchCurrentWeather(options,
                    location, source == null ? null : source,
                    sourceWs,
                    (sourceWs != null));
        }

        SunDataCache dayNight = new SunDataCache(context);
        // Any other requestType, or a failed lookup, leaves forecast null and the cursor empty.
        if (forecast != null) {
            ForecastRecord uv = null, ozone = null;
            if (projection_bounds.contains("uvi") ||
                    projection_bounds.contains("ozone") ||
                    projection_bounds.contains("snow_cover")) {
                // Current-weather rows take UV and ozone from current data at timeMark, while
                // stored forecasts use the daily or hourly series matching the row. Both lookups
                // run when any of uvi, ozone or snow_cover is requested.
                if (current || not_cached) {
                    uv = dataSource.findMoreDataCurrent(options, location, ForecastRecord.ValueType.UVI.ordinal(),
                            timeMark, -1);
                    ozone = dataSource.findMoreDataCurrent(options, location, ForecastRecord.ValueType.OZONE.ordinal(),
                            timeMark, -1);
                } else {
                    uv = dataSource.findMoreData(location, ForecastRecord.ValueType.UVI.ordinal(), (daily ? ForecastType.PER_DAYS : ForecastType.PER_HOURS).getValue(),
                            timeMark, -1);
                    ozone = dataSource.findMoreData(location, ForecastRecord.ValueType.OZONE.ordinal(), (daily ? ForecastType.PER_DAYS : ForecastType.PER_HOURS).getValue(),
                            timeMark, -1);
                }
            }

            Object[] values = new Object[projection.length];
            // idx now counts output positions, and each block must fill exactly one slot.
            idx = 0;
            if (projection_bounds.contains("date")) {
                // Daily and not_cached rows show only the date; other rows add two spaces and the
                // time, in 24-hour form when the setting asks for it.
                values[idx++] = WeatherFormatter.formatLocalDate(ws, locale, timeMark, location) +
                        ((daily || not_cached) ? "" : "  " + WeatherFormatter.formatTime(locale, timeMark, location, ws.use24HourTime));
            }
            if (projection_bounds.contains("name")) {
                values[idx++] = location.getName();
            }
            if (projection_bounds.contains("_id")) {
                values[idx++] = timeMark;
            }
            if (projection_bounds.contains("source")) {
                values[idx++] = forecast.provider.getId();
            }
            if (projection_bounds.contains("temp")) {
                // temp and temp_high both use the day maximum for daily rows. All three
                // temperature columns pass !feelsLikeAsTemperature, as getLocationsOverview does.
                values[idx++] = pickWeatherValue(forecast, ws.feelsLikeIndex,
                        (daily ? Aggregation.DAY_HIGH : Aggregation.TIME_AVG),
                        !ws.feelsLikeAsTemperature);
            }
            if (projection_bounds.contains("temp_high")) {
                values[idx++] = pickWeatherValue(forecast, ws.feelsLikeIndex,
                        (daily ? Aggregation.DAY_HIGH : Aggregation.TIME_AVG),
                        !ws.feelsLikeAsTemperature);
            }
            if (projection_bounds.contains("temp_low")) {
                values[idx++] = pickWeatherValue(forecast, ws.feelsLikeIndex,
                        (daily ? Aggregation.DAY_LOW : Aggregation.TIME_AVG),
                        !ws.feelsLikeAsTemperature);
            }
            if (projection_bounds.contains("w_id")) {
                values[idx++] = daily ? AbstractMeteoProvider.mergeCodes(forecast.weatherIdMostly, forecast.weatherIdWorst, forecast.weatherIdBest) : forecast.iconCode;
            }

            if (projection_bounds.contains("w_desc")) {
                values[idx++] = daily && !current && !not_cached ?
                        AbstractMeteoProvider.describeCombined(context, forecast.weatherIdMostly, forecast.weatherIdWorst, forecast.weatherIdBest) :
                        AbstractMeteoProvider.describeCode(context, forecast.iconCode);
            }
            if (projection_bounds.contains("pressure")) {
                values[idx++] = forecast.pressure;
            }
            if (projection_bounds.contains("pressure_str")) {
                // Daily pressure shows a range only when min and max differ after rounding. Values
                // of 1012.4 and 1012.6 round to 1012 and 1013 and give a range, while 1012.1 and
                // 1012.4 give the single average.
                values[idx++] = WeatherUnits.formatPressureRange(context, (daily ? (Math.round(forecast.pressureMin) != Math.round(forecast.pressureMax) ? new double[]{forecast.pressureMin, forecast.pressureMax} : new double[]{forecast.pressure}) : new double[]{forecast.pressure}), ws.pressureUnit);
            }
            if (projection_bounds.contains("humidity")) {
                values[idx++] = forecast.humidity;
            }
            if (projection_bounds.contains("humidity_str")) {
                // Humidity text is empty when humidity is 0. It is a min-max range such as 60-85%
                // for daily rows whose extremes differ, and the single value otherwise.
                values[idx++] = (forecast.humidity != 0) ? ((daily && forecast.humidityMin != forecast.humidityMax) ? (Integer.toString(forecast.humidityMin) + "-" + Integer.toString(forecast.humidityMax)) : Integer.toString(forecast.humidity)) + "%" : "";
            }
            if (projection_bounds.contains("wi_spd")) {
                values[idx++] = forecast.windSpeed;
            }
            if (projection_bounds.contains("wi_deg")) {
                values[idx++] = forecast.windDirection;
            }
            if (projection_bounds.contains("wind_speed_str")) {
                values[idx++] = WeatherUnits.formatWindSpeedRange(context, (daily ? (forecast.windSpeedMin != forecast.windSpeedMax ? new double[]{forecast.windSpeedMin, forecast.windSpeedMax} : new double[]{forecast.windSpeed}) : new double[]{forecast.windSpeed}), ws.windSpeedUnit);
            }
            if (projection_bounds.contains("wind_deg")) {
                values[idx++] = WeatherUnits.formatWindDirection(context, forecast.windDirection, ws.windDirectionStyle);
            }
            if (projection_bounds.contains("wind_gust")) {
                // Gusts of 0.1 or less give an empty string.
                values[idx++] = forecast.windGust > 0.1 ? WeatherUnits.formatWindSpeedRange(context, new double[]{forecast.windGust}, ws.windSpeedUnit) : "";
            }
            if (projection_bounds.contains("clouds_str")) {
                values[idx++] = (forecast.clouds > 0) ? ((daily && forecast.cloudsMin != forecast.cloudsMax) ? (Integer.toString(forecast.cloudsMin) + "-" + Integer.toString(forecast.cloudsMax)) : Integer.toString(forecast.clouds)) + "%" : "";
            }
            if (projection_bounds.contains("feelslike_str")) {
                // feelslike_str uses the setting without negation, so it carries whichever of the
                // temperature and the feels-like index the temp column does not. Values below 10
                // give an empty string, and daily rows append | and the low, as in 12.0|5.0.
                values[idx++] = pickWeatherValue(forecast, ws.feelsLikeIndex, (daily ? Aggregation.DAY_HIGH : Aggregation.TIME_AVG), ws.feelsLikeAsTemperature) < 10 ? "" :
                        Double.toString(pickWeatherValue(forecast, ws.feelsLikeIndex, (daily ? Aggregation.DAY_HIGH : Aggregation.TIME_AVG), ws.feelsLikeAsTemperature))
                                + (daily ? ("|" + Double.toString(pickWeatherValue(forecast, ws.feelsLikeIndex, Aggregation.DAY_LOW, ws.feelsLikeAsTemperature))) : "");
            }
            if (projection_bounds.contains("dewpoint_str")) {
                String s1, s2, s3;
                // For daily rows, the dew point text is max|min, such as 14.0|9.0, when max is at
                // least 10 and differs from min; otherwise it is max alone or empty. Other rows
                // give the value computed from temperature and humidity, which is empty when the
                // temperature is below 10.
                s1 = (forecast.dewPointMax < 10) ? "" : Double.toString(forecast.dewPointMax);
                s2 = Double.toString(forecast.dewPointMin);
                s3 = (forecast.temperature < 10) ? "" : Double.toString(Math.round(AtmosphereFormulas.dewPoint(forecast.temperature, forecast.humidity)));

                values[idx++] = daily && !s1.equals(s2) && s1.length() != 0 ? (s1 + "|" + s2) :
                        ((!daily) ? (s3) : s1);
            }
            if (projection_bounds.contains("precipitation")) {
                values[idx++] = forecast.rain + forecast.snow;
            }
            if (projection_bounds.contains("rain")) {
                // Amounts below 0.5 give an empty string, and the daily flag is passed to the
                // formatter.
                values[idx++] = forecast.rain >= 0.5 ? WeatherUnits.formatPrecipitation(context, forecast.rain, ws.precipitationUnit, daily) : "";
            }
            if (projection_bounds.contains("snow")) {
                values[idx++] = forecast.snow >= 0.5 ? WeatherUnits.formatPrecipitation(context, forecast.snow, ws.precipitationUnit, daily) : "";
            }
            if (projection_bounds.contains("sunrise")) {
                values[idx++] = dayNight.getSunrise(timeMark, location);
            }
            if (projection_bounds.contains("sunset")) {
                values[idx++] = dayNight.getSunset(timeMark, location);
            }
            if (projection_bounds.contains("isday")) {
                DayPeriod s = dayNight.getSunState(location, timeMark);
                // Daily rows always report 1; other rows report 0 at night or during polar night.
                values[idx++] = !daily && (s.equals(DayPeriod.NIGHT) || s.equals(DayPeriod.POLAR_NIGHT)) ? "0" : "1";
            }
            if (projection_bounds.contains("prob_rs")) {
                // Current requests, including hourly ones turned into current above, report 0.
                values[idx++] = requestType.equals(Integer.toString(DBContentProvider.InfoType.CURRENT.ordinal())) ?
                        0 : forecast.precipProbability;
            }
            if (projection_bounds.contains("visib")) {
                values[idx++] = forecast.visibility;
            }
            if (projection_bounds.contains("uvi")) {
                values[idx++] = (uv != null) ? uv.dataInt : -1;
            }
            if (projection_bounds.contains("ozone")) {
                values[idx++] = (ozone != null) ? ozone.dataDouble : -1.0;
            }
            if (projection_bounds.contains("snow_cover")) {
                // No source fills snow_cover, so it is always -1.0.
                values[idx++] = -1.0;
            }
            result.addValues(values);
        }
        return result;
    }

    /**
     * Builds the hourly (adjusted false) or daily (adjusted true) forecast list for a location
     * between time_begin and time_end. With a named provider, the range is read in a single slice
     * from that provider. Otherwise the range is split into the provider intervals that
     * sourceChooser reports, each slice is read from its own provider, and daily lists switch to
     * OWM after the last interval. Bad input, id -1 or an unknown location give an empty cursor.
     */
    public Cursor getForecastCursor(String[] requestedProjection, String location_id, String time_begin, String time_end, String source, String skipAddCur, boolean adjusted) {
        List<String> projection;
        if (requestedProjection == null) {
            projection = new ArrayList<>(Arrays.asList(columns));
            projection.remove("probability");
        } else {
            projection = new ArrayList<>();
            List<String> s = Arrays.asList(requestedProjection);
            for (String column : columns) {
                if (s.contains(column)) projection.add(column);
            }
        }

        DecimalFormat format = new DecimalFormat("0");
        ResultCursor result = new ResultCursor(projection.toArray(new String[projection.size()]));
        WeatherSettings settings = new WeatherSettings(context);
        UpdateOptions options = new UpdateOptions(context);
        long dateBegin = 0, dateEnd = 0, date;
        int locationId = -1;
        try {
            dateBegin = Long.parseLong(time_begin);
            dateEnd = Long.parseLong(time_end);
            locationId = Integer.parseInt(location_id);
        } catch (Exception e) {
            Log.e("WeatherCursorMaker", "Daily/Hourly: Input parameters required!");
            e.printStackTrace();
            return result;
        }
        if (locationId == -1) {
            Log.w("WeatherCursorMaker", "Daily/Hourly: Invalid location ID! Possible the location is creating right now.");
            return result;
        }
        Place location = dataSource.findLocationById(locationId);
        if (location == null) {
            Log.w("WeatherCursorMaker", "Daily/Hourly: No such location!  Possible the location is creating right now.");
            return result;
        }
        Place pl = null;
        // A phone-located place is replaced by its nearest meteo location for every query below,
        // including the id given to sourceChooser.
        if (location.usesPhoneLocation()) {
            pl = MeteoProviderManager.findNearestLocation(context, location.getLongitude(), location.getLatitude(), 4);
        }
        if (pl != null) location = pl;

        WeatherProvider provider = null;
        // source must be a WeatherProvider constant name; an unknown name is logged and leaves
        // automatic choice on.
        if (source != null && source.length() > 1) {
            try {
                provider = WeatherProvider.valueOf(source);
            } catch (Exception e) {
                Log.w("WeatherCursorMaker", "DailyHourly: Invalid provider!");
            }
        }

        SunDataCache dayNight = projection.contains("daynight") ? new SunDataCache(context) : null;

        boolean autoProvider = (provider == null);
        boolean currentWeatherAppended = true;
        // With addcurrent on a daily list, a current row built in hourly form, with _id set to
        // now, is placed first. Setting provider here does not turn automatic choice off, because
        // autoProvider was already fixed above.
        if (adjusted && skipAddCur != null && skipAddCur.equals("addcurrent")) {

            if (provider == null) provider = sourceChooser.getProvider(location.getId(), dateBegin);
            WeatherRecord current = getCurrentWeather(options, location, null);
            Object[] r = makeFromCurrent(options, projection,
                    location,
                    current,
                    settings.feelsLikeIndex, false,
                    settings.feelsLikeAsTemperature,
                    format, dayNight);
            result.addValues(r);
        }

        // For a range starting today, hourly lists begin at now, so past hours are skipped, while
        // daily lists keep dateBegin. currentWeatherAppended is handed to fillRows as pending,
        // where true means a current row is still owed. For other days it is cleared, so no
        // current row is added.
        boolean itsToday = WeatherUnits.isSameDay(dateBegin, location);
        if (itsToday) dateBegin = adjusted ? dateBegin : System.currentTimeMillis();
        else currentWeatherAppended = false;
        long endLimit = dateEnd;
        date = dateBegin;
        // prev is the start of the next slice once an interval has been used, and emitted carries
        // the last written stamp across slices so that no row repeats.
        long prev = -1, emitted = 0;
        ProbabilityIntervals.Interval interval = null;
        int countfix = 0;
        do {
            boolean intervalEnded = false;
            if (autoProvider) {
                if (prev != -1) {
                    date = prev;
                }
                // Daily lists ask for the interval at two hours after the middle of the day;
                // hourly lists ask at the exact date.
                interval = sourceChooser.getIntervalAt(location.getId(), adjusted ? ((WeatherUnits.endOfDay(date, location) + WeatherUnits.startOfDay(date, location)) / 2 + (60 * 60 * 1000 * 2)) : date);
                // With no usable interval, the list falls back to the best single provider for
                // that time and stops automatic choice.
                if (interval == null || interval.sourceId == 0) {
                    provider = sourceChooser.getProvider(location.getId(), adjusted ? ((WeatherUnits.endOfDay(date, location) + WeatherUnits.startOfDay(date, location)) / 2 + (60 * 60 * 1000 * 2)) : date);
                    Log.e("WeatherCursorMaker", "can't get best provider");
                    autoProvider = false;
                } else if (interval.endTime <= date) {
                    // An interval that ended before date gets no rows in this pass. On a daily
                    // list at the last interval, the rest of the range switches to OWM, starting
                    // two hours after the middle of prev's day; otherwise the walk moves to one
                    // minute past the interval end. countfix bounds how many such skips can
                    // happen.
                    if (adjusted && autoProvider && interval != null && interval.last) {
                        interval.last = false;
                        provider = WeatherProvider.OWM;
                        date = (WeatherUnits.endOfDay(prev, location) + WeatherUnits.startOfDay(prev, location)) / 2 + (60 * 60 * 1000 * 2);
                        dateEnd = endLimit;
                        autoProvider = false;
                    } else prev = interval.endTime + 60 * 1000;
                    Log.w("WeatherCursorMaker", "we got end of interval start=" + date + " next=" + prev);
                    if (countfix > 200) break;
                    countfix++;
                    intervalEnded = true;
                } else {
                    // Maps the interval's sourceId onto a provider; an id with no match leaves the
                    // previous provider in place.
                    for (int i = 0; i < WeatherProvider.values().length; i++) {
                        if (WeatherProvider.values()[i].getId() == interval.sourceId) {
                            provider = WeatherProvider.values()[i];
                            break;
                        }
                    }
                    // The slice ends at the interval end or at the request end, whichever comes
                    // first.
                    dateEnd = interval.endTime < endLimit ? interval.endTime : endLimit;
                    if (!adjusted) {
                        // Hourly slices restart 1 ms after the interval end.
                        prev = interval.endTime + 1;
                    } else {
                        // A day whose interval ends after noon belongs to this interval, and the
                        // next slice starts after that day. An end before noon hands the day to
                        // the next interval by ending this slice just before the day starts.
                        // Example: an end at 18:00 on day D gives prev = endOfDay(D) + 1, while an
                        // end at 09:00 gives prev = startOfDay(D) + 1 and dateEnd = startOfDay(D)
                        // - 1.
                        long expected = WeatherUnits.startOfDay(interval.endTime, location);
                        if (interval.endTime > (expected + 12 * 60 * 60 * 1000)) {
                            prev = WeatherUnits.endOfDay(interval.endTime, location) + 1;
                        } else {
                            prev = WeatherUnits.startOfDay(interval.endTime, location) + 1;
                            dateEnd = prev - 2;
                        }
                    }
                }
            }

            if (!intervalEnded) {
                // Stops once the slice start leaves [dateBegin, dateEnd], where dateEnd is the
                // current slice's end.
                if (date > dateEnd || date < dateBegin) break;

                long last;
                CursorRequest r = new CursorRequest();
                r.emitted = emitted;
                r.format = format;
                r.rangeEnd = dateEnd;
                r.pending = currentWeatherAppended;
                r.skipProvider = autoProvider;
                r.metric = settings.feelsLikeAsTemperature;
                r.adjusted = adjusted;
                r.location = location;
                r.provider = provider;
                r.dayNight = dayNight;
                r.rangeStart = date;
                r.units = settings.feelsLikeIndex;
                r.projection = projection;

                // Each slice gets up to five reads. A read that stops short of dateEnd is repeated
                // from just past its last stamp, with a gap of one minute for hourly lists and of
                // 6, 12, 18 and then 24 hours for daily ones. Example: a daily read ending at D
                // 00:00 retries from D 06:00.
                for (int i = 0; i < 5; i++) {
                    last = fillRows(options, result, r);
                    if (last == 0 || last >= dateEnd) break;
                    long nextGap = !adjusted ? 60 * 1000 : (i + 1) * 6 * 60 * 60 * 1000;
                    r.rangeStart = last + nextGap;
                }

                // Carries pending and emitted into the next slice and into the final current-row
                // check.
                currentWeatherAppended = r.pending;
                emitted = r.emitted;
                // A fixed provider reads the whole range in this one slice.
                if (!r.skipProvider) break;
                // After the last interval of a daily list is read, the rest of the range up to
                // endLimit is read from OWM in the next pass.
                if (adjusted && autoProvider && interval != null && interval.last) {
                    interval.last = false;
                    provider = WeatherProvider.OWM;
                    date = (WeatherUnits.endOfDay(prev, location) + WeatherUnits.startOfDay(prev, location)) / 2 + (60 * 60 * 1000 * 2);
                    dateEnd = endLimit;
                    autoProvider = false;
                }
            }

            // The walk ends when there is no interval or the last one has been read, and countfix
            // caps the number of passes at about 200.
            if (interval == null || interval.last) {
                break;
            }
        } while (countfix++ < 200);

        // A current row still pending after all slices, for example when no forecast row lay in
        // the future, is appended at the end. Automatic lists let fetchCurrentWeather pick its
        // provider.
        if (currentWeatherAppended) {
            if (autoProvider) provider = null;
            WeatherRecord cur = getCurrentWeather(options, location, provider);

            if (cur != null) {
                Object[] r = makeFromCurrent(options, projection,
                        location,
                        cur,
                        settings.feelsLikeIndex, adjusted,
                        settings.feelsLikeAsTemperature,
                        format, dayNight);
                result.addValues(r);
            }
        }
        return result;
    }

    /**
     * Returns the widget row for a numeric id, or every widget when locationId is null or -1. A
     * non-numeric id returns null rather than an empty cursor.
     */
    public Cursor getLocationInfo(String locationId) {
        int id;
        if (locationId != null) {
            try {
                id = Integer.parseInt(locationId);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            id = -1;
        }
        if (id != -1) {
            return dataSource.queryWidget(id);
        }
        return dataSource.queryWidgets();
    }

    /**
     * Returns at most one date: the target of a step from time_cur in DAY or TIME mode. It returns
     * nothing when the step is not allowed or no data lies there.
     */
    public Cursor getNavigationDates(String[] projection, String location_id, String stepDir, String mode, String time_cur) {
        String[] options = {"date"};
        ResultCursor result = new ResultCursor(options);
        long curTime = 0;
        int idx;

        try {
            curTime = Long.parseLong(time_cur);
            idx = Integer.parseInt(location_id);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
        Place location = dataSource.findLocationById(idx);
        if (location == null) return result;

        long date = 0;
        Object[] r = new Object[options.length];
        if (mode.equals("DAY")) {
            // DAY PREV gives the start of the previous local day unless time_cur is already today,
            // so steps never go back past today.
            if (stepDir.equals("PREV")) {
                if (!WeatherUnits.isSameDay(curTime, location))
                    date = WeatherUnits.startOfDay(curTime - 24 * 60 * 60 * 1000, location);
            } else if (stepDir.equals("NEXT")) {
                // DAY NEXT gives the start of the next local day. It is refused when that day
                // falls in the last provider interval and the interval ends at most 11 hours after
                // the day's start.
                date = WeatherUnits.startOfDay(curTime + 24 * 60 * 60 * 1000, location);
                ProbabilityIntervals.Interval interval = sourceChooser.getIntervalAt(idx, date);
                if (interval.last && interval.endTime - date <= (11 * 60 * 60 * 1000)) {
                    date = 0;
                }
            }
        } else if (mode.equals("TIME")) {
            boolean day = WeatherUnits.isSameDay(curTime, location);
            // TIME PREV is refused when time_cur is today and within 2 minutes of now.
            if (day && stepDir.equals("PREV") && Math.abs(curTime - System.currentTimeMillis()) < 2 * 60 * 1000)
                return result;
            Cursor cursor = null;
            try {
                // Reads an hourly list covering up to 7 hours after time_cur (from one minute
                // later) or before it (up to one minute before), and takes the step from its _id
                // values.
                cursor = getForecastCursor(projection, location_id,
                        stepDir.equals("NEXT") ? Long.toString(curTime + 60 * 1000) :
                                Long.toString(curTime - 7 * 60 * 60 * 1000),
                        stepDir.equals("NEXT") ? Long.toString(curTime + 7 * 60 * 60 * 1000) :
                                Long.toString(curTime - 60 * 1000),
                        null, null, false);

                if (cursor != null) {
                    // PREV takes the latest row, and the step is refused if time_cur is today and
                    // that row is on another day.
                    if (stepDir.equals("PREV") && cursor.moveToLast()) {
                        date = cursor.getLong(cursor.getColumnIndex("_id"));
                        if (day && !WeatherUnits.isSameDay(date, location))
                            date = 0;
                    } else if (stepDir.equals("NEXT") && day) {
                        // NEXT today scans for the first _id more than a minute after time_cur.
                        // Because a range starting today is read from now rather than from
                        // time_begin, earlier rows can appear and are skipped; finding no such row
                        // gives 0.
                        if (cursor.moveToFirst()) {
                            while (true) {
                                date = cursor.getLong(cursor.getColumnIndex("_id"));
                                if (date > (curTime + 60 * 1000)) {
                                    break;
                                }
                                if (!cursor.moveToNext()) {
                                    date = 0;
                                    break;
                                }
                            }
                        }
                    } else if (stepDir.equals("NEXT") && !day) {
                        // NEXT on another day takes the first row.
                        if (cursor.moveToFirst()) {
                            date = cursor.getLong(cursor.getColumnIndex("_id"));
                        }
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        if (date != 0) {
            r[0] = date;
            result.addValues(r);
        }
        return result;
    }

    /**
     * Fetches current weather with no station label and with showMeteoLocations off.
     */
    private WeatherRecord getCurrentWeather(UpdateOptions options, Place location, WeatherProvider provider) {
        return fetchCurrentWeather(options, location, provider, null, false);
    }
}
