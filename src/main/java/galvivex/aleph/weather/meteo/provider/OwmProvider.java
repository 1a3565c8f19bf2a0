/*
 * Fetches current conditions, a forecast list and a daily forecast as JSON from the OpenWeatherMap
 * web API for one Place, parses each into WeatherRecord objects and stores them in a DataBuffer.
 * Current weather flows getStartOffset → loadCurrentWeather → collectEntries →
 * parseCurrentWeather, which appends one record to the place's location data. The forecast flows
 * getEndOffset → parseForecastEntries, which filters and stores the entries, builds daily
 * summaries and then calls loadDailyForecast for the days after the last summarized one. When
 * long-range forecasting is enabled, getEndOffset goes to loadDailyForecast directly instead.
 * Status codes are shared throughout: 0 success, -1 no usable data, -10 no response, -11 parse
 * failure.
 */
package galvivex.aleph.weather.meteo.provider;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.images.SunDataCache;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider bound to WeatherProvider.OWM; context and info come from the superclass and are used
 * for fetching, sun caching and tagging every record it creates.
 */
public class OwmProvider extends AbstractMeteoProvider {

    /**
     * Tag passed to WeatherApplication.logError when parseForecastEntries fails.
     */
    private final String providerName = "ProviderOWM";

    OwmProvider(Context context) {
        super(context, WeatherProvider.OWM);
    }

    /**
     * Downloads the daily forecast and stores only the days after lastTime; returns -10 if no
     * response arrived, -1 for an empty body, -11 if JSON construction or parsing throws,
     * otherwise parseDailyForecast's result.
     */
    private synchronized int loadDailyForecast(final Place place, final long lastTime, final DataBuffer dataBufferData) {
        String buffer = null;
        // Up to two attempts: a null or very short body (50 chars or fewer) counts as a failed
        // fetch and waits 500 ms before retrying; after the second attempt whatever came back is
        // used, even if short.
        for (int ir = 0; ir < 2; ir ++) {
            try {
                buffer = fetchText(context, "http://api.openweathermap.org/data/2.5/forecast/daily?cnt=16" +
                        "&mode=json&lat=" + Double.toString(place.getLatitude()) + "&lon=" + Double.toString(place.getLongitude()) + "&APPID=YOUR_OWM_APP_ID");
                if (buffer == null || buffer.length() <= 50) Thread.sleep(500);
                else
                    break;
            } catch (InterruptedException ignored)
            {  ignored.printStackTrace(); }
        }

        if (buffer == null)
            return -10;
        else if (buffer.length() == 0)
            return -1;

        try {
            JSONObject reader = new JSONObject(buffer);
            return parseDailyForecast(reader, place, lastTime, dataBufferData);
        } catch (Exception e) {
            e.printStackTrace();
            return -11;
        }
    }

    /**
     * Turns each entry of the "list" array into a per-day record and caches sun data per day;
     * records reach the buffer only after the whole array parsed, so a JSONException midway leaves
     * the buffer unchanged and returns -11.
     */
    private int parseDailyForecast(final JSONObject reader, final Place place, final long lastDay, final DataBuffer dataBufferData) {
        List<WeatherRecord> weatherList = new ArrayList<>();
        WeatherRecord weatherRec;
        SunDataCache suntimesCache = new SunDataCache(context);
        try {
            JSONArray forecastItems = reader.optJSONArray("list");
            if (forecastItems == null) return -1;
            JSONObject forecastList;
            // optJSONObject returns null past the end or on a non-object element, so iteration
            // stops at the first such element.
            for (int jk = 0; (forecastList = forecastItems.optJSONObject(jk)) != null;) {
                jk++;
                // dt is in seconds; multiplying by 1000 gives milliseconds, and only days whose
                // start falls strictly after lastDay are kept, so already summarized days are not
                // duplicated.
                if (WeatherUnits.startOfDay(1000L * forecastList.optLong("dt"), place) > lastDay) {
                    weatherRec = new WeatherRecord(info, ForecastType.PER_DAYS);
                    weatherRec.latitude = place.getLatitude();
                    weatherRec.longitude = place.getLongitude();
                    weatherRec.timeStamp = WeatherUnits.startOfDay(1000L * forecastList.optLong("dt"), place);
                    if (!forecastList.isNull("temp")) {
                        weatherRec.dayTemp = forecastList.getJSONObject("temp").optDouble("max");
                        weatherRec.nightTemp = forecastList.getJSONObject("temp").optDouble("min");
                        weatherRec.temperature = forecastList.getJSONObject("temp").optDouble("day");
                        // A "day" value below 175.0 is treated as missing and replaced by the
                        // max/min average; if that is also below 175.0, all three temperatures are
                        // reset to 0.0.
                        if (weatherRec.temperature < 175.0) weatherRec.temperature = (weatherRec.dayTemp + weatherRec.nightTemp) / 2.0;
                        if (weatherRec.temperature < 175.0) {
                            weatherRec.temperature = weatherRec.nightTemp = weatherRec.dayTemp = 0.0;
                        }
                    }
                    weatherRec.pressure = forecastList.optDouble("pressure");
                    if (!forecastList.isNull("humidity")) {
                        // Adds 0.5 before truncating to round to the nearest whole percent, e.g.
                        // 64.5 becomes 65; min and max equal the single daily value.
                        weatherRec.humidity = (int)(forecastList.optDouble("humidity") + 0.5);
                        weatherRec.humidityMin = weatherRec.humidity;
                        weatherRec.humidityMax = weatherRec.humidity;
                    }
                    if (!forecastList.isNull("speed")) {
                        weatherRec.windSpeed = forecastList.optDouble("speed");
                        weatherRec.windSpeedMin = weatherRec.windSpeed;
                        weatherRec.windSpeedMax = weatherRec.windSpeed;
                    }
                    weatherRec.windDirection = forecastList.optInt("deg");
                    if (!forecastList.isNull("rain"))
                        weatherRec.rain = forecastList.optDouble("rain");
                    if (!forecastList.isNull("snow"))
                        weatherRec.snow = forecastList.optDouble("snow");
                    JSONArray forecastW = forecastList.optJSONArray("weather");
                    if (forecastW != null) {
                        // Only the first condition entry is used, and its mapped code fills the
                        // icon and all three summary condition fields.
                        weatherRec.iconCode = weatherRec.weatherIdMostly = weatherRec.weatherIdBest = weatherRec.weatherIdWorst = mapConditionCode(forecastW.optJSONObject(0).optInt("id"));
                    }
                    weatherRec.computeDerived(true);
                    // Dew point is rounded the same way as humidity and used for both the min and
                    // the max.
                    weatherRec.dewPointMin = weatherRec.dewPointMax = (int)(AtmosphereFormulas.dewPoint(weatherRec.temperature, weatherRec.humidity) + 0.5);
                    // A missing pressure reads as NaN from optDouble, and NaN > 1 is false, so
                    // only real readings are adjusted for the place's elevation.
                    if (weatherRec.pressure > 1f)
                        weatherRec.pressure = WeatherUnits.adjustPressureForAltitude(weatherRec.pressure, weatherRec.temperature, place.getElevation());
                    weatherList.add(weatherRec);
                    suntimesCache.cacheSunData(weatherRec.timeStamp, place, weatherRec.pressure, weatherRec.temperature);
                }
            }
            for (WeatherRecord wr : weatherList)
                dataBufferData.addData(wr);
            // An array that yields no day after lastDay counts as "no data" (-1) even though
            // parsing succeeded.
            return !weatherList.isEmpty() ? 0 : -1;
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
    }


    /**
     * Parses a forecast response into records of the given period; for CURRENT only the first
     * entry is kept and stored as location data, otherwise entries are filtered, stored,
     * summarized per day and extended with the daily forecast.
     */
    private int parseForecastEntries(final JSONObject reader, final ForecastType period, final Place place,
                                     final DataBuffer dataBuffer, final boolean clean) {
        List<WeatherRecord> weatherRecords = null;
        try {
            WeatherRecord weatherRec;
            JSONArray forecastItems = reader.optJSONArray("list");
            JSONObject forecastList;
            // without an array, a single "list" object is read once
            for (int jk = 0; forecastItems != null || jk <= 0;) {
                if (forecastItems != null) {
                    forecastList = forecastItems.optJSONObject(jk);
                    if (forecastList == null) break;
                } else {
                    forecastList = reader.optJSONObject("list");
                    if (forecastList == null) break;
                }
                //in case we are collecting just current weather, let's not collect any more
                if (period.getValue() == ForecastType.CURRENT.getValue() && jk > 0)
                    break;
                jk++;
                weatherRec = new WeatherRecord(info, period);
                weatherRec.latitude = place.getLatitude();
                weatherRec.longitude = place.getLongitude();
                // dt seconds to milliseconds; the record keeps the exact forecast time, not the
                // start of its day.
                weatherRec.timeStamp = 1000L * forecastList.optLong("dt");
                //main record
                if (!forecastList.isNull("main")) {
                    weatherRec.temperature = forecastList.getJSONObject("main").optDouble("temp");
                    // Same fallback as the daily parser: a "temp" below 175.0 is replaced by the
                    // min/max average, then reset to 0.0 if still too low, which the later filter
                    // drops.
                    if (weatherRec.temperature < 175.0)
                        weatherRec.temperature = (forecastList.getJSONObject("main").optDouble("temp_min") +
                                forecastList.getJSONObject("main").optDouble("temp_max")) / 2.0;
                    if (weatherRec.temperature < 175.0) {
                        weatherRec.temperature = 0.0;
                    }
                    weatherRec.pressure = forecastList.getJSONObject("main").optDouble("pressure");
                    weatherRec.humidity = (int)(forecastList.getJSONObject("main").optDouble("humidity") + 0.5);
                }
                //surface wind records
                if (!forecastList.isNull("wind")) {
                    weatherRec.windSpeed = forecastList.getJSONObject("wind").optDouble("speed");
                    weatherRec.windDirection = forecastList.getJSONObject("wind").optInt("deg");
                    weatherRec.windGust = forecastList.getJSONObject("wind").optDouble("gust");

                }
                //rain accumulation records
                if (!forecastList.isNull("rain")) {
                    weatherRec.rain = forecastList.getJSONObject("rain").optDouble("3h");
                }
                //snow accumulation records
                if (!forecastList.isNull("snow"))
                    weatherRec.snow = forecastList.getJSONObject("snow").optDouble("3h");
                //cloud cover
                if (!forecastList.isNull("clouds"))
                    weatherRec.clouds = forecastList.getJSONObject("clouds").optInt("all");
                //weather condition
                JSONArray forecastW = forecastList.optJSONArray("weather");
                if (forecastW != null) {
                    weatherRec.iconCode = mapConditionCode(forecastW.optJSONObject(0).optInt("id"));
                }
                // Only forecast records get the elevation adjustment; current-weather pressure is
                // stored as received.
                if (!weatherRec.type.equals(ForecastType.CURRENT))
                    weatherRec.pressure = WeatherUnits.adjustPressureForAltitude(weatherRec.pressure, weatherRec.temperature, place.getElevation());
                // The list is created lazily, so null here means the response held no entries and
                // the method returns -1.
                if (weatherRecords == null) weatherRecords = new ArrayList<>();
                weatherRecords.add(weatherRec);
            }
            if (weatherRecords != null && !weatherRecords.isEmpty()) {
                if (period.getValue() == ForecastType.CURRENT.getValue()) {
                    //Cache data of the current weather
                    new SunDataCache(context).cacheSunData(weatherRecords.get(0).timeStamp, place, weatherRecords.get(0).pressure, weatherRecords.get(0).temperature);
                    for (WeatherRecord wr : weatherRecords)
                        if (wr.isDisplayable()) dataBuffer.getLocationData(place).add(wr);
                }
                else {
                    // Removes records that are not displayable, that predate the buffer's last
                    // update, or whose temperature is under 150.0, which includes the entries
                    // reset to 0.0 above.
                    Iterator<WeatherRecord> itW = weatherRecords.listIterator();
                    while (itW.hasNext()) {
                        WeatherRecord entry = itW.next();
                        if (!entry.isDisplayable() || entry.timeStamp < dataBuffer.lastUpdated
                                || entry.temperature < 150.0)
                            itW.remove();
                    }

                    // Besides storing every remaining record, the earliest one is also added to
                    // the location data as the nearest forecast point.
                    WeatherRecord earliest = null;
                    for (final WeatherRecord wr : weatherRecords) {
                        if (earliest == null || wr.timeStamp < earliest.timeStamp)
                            earliest = wr;
                        dataBuffer.addData(wr);
                    }
                    //Add earliest record to the location data
                    if (earliest != null)
                        dataBuffer.getLocationData(place).add(earliest);
                    //Now build daily summary forecast
                    final List<WeatherRecord> weatherRecordsDayMod = buildDailyForecasts(place, weatherRecords);
                    for (final WeatherRecord wr : weatherRecordsDayMod)
                        dataBuffer.addData(wr);

                    //Load daily forecast after the last summarized day
                    loadDailyForecast(place, weatherRecordsDayMod.size() != 0 ?
                            weatherRecordsDayMod.get(weatherRecordsDayMod.size() - 1).timeStamp : 0L, dataBuffer);
                }
            }
            return weatherRecords != null && !weatherRecords.isEmpty() ? 0 : -1;
        } catch (Throwable th) {
            // Any Throwable, including runtime errors from missing nested objects, is logged and
            // reported as -11.
            WeatherApplication.logError(providerName, "pj2d", th);
            return -11;
        }
    }

    /**
     * Builds a single CURRENT record from the current-weather response and adds it to the place's
     * location data only if it is displayable; returns false otherwise or on a JSONException.
     */
    private boolean parseCurrentWeather(final JSONObject reader, final Place place, final DataBuffer dataBuffer) {
        WeatherRecord weatherRec;
        try {
            weatherRec = new WeatherRecord(info, ForecastType.CURRENT);
            weatherRec.latitude = place.getLatitude();
            weatherRec.longitude = place.getLongitude();
            weatherRec.timeStamp = reader.optLong("dt") * 1000L;
            //main record
            if (!reader.isNull("main")) {
                weatherRec.temperature = reader.getJSONObject("main").optDouble("temp");
                // A "temp" below 175.0 is replaced by the average of temp_min and temp_max.
                if (weatherRec.temperature < 175.0) weatherRec.temperature =
                        (reader.getJSONObject("main").optDouble("temp_min") + reader.getJSONObject("main").optDouble("temp_max")) / 2.0;
                weatherRec.pressure = reader.getJSONObject("main").optDouble("pressure");
                weatherRec.humidity = (int)(reader.getJSONObject("main").optDouble("humidity") + 0.5);
            }
            //surface wind records
            if (!reader.isNull("wind")) {
                weatherRec.windSpeed = reader.getJSONObject("wind").optDouble("speed");
                weatherRec.windDirection = reader.getJSONObject("wind").optInt("deg");
                weatherRec.windGust = reader.getJSONObject("wind").optDouble("gust");
            }
            //rain and snow data
            if (!reader.isNull("rain"))
                weatherRec.rain = reader.getJSONObject("rain").optDouble("3h");
            if (!reader.isNull("snow"))
                weatherRec.snow = reader.getJSONObject("snow").optDouble("3h");
            //cloud cover
            if (!reader.isNull("clouds"))
                weatherRec.clouds = reader.getJSONObject("clouds").optInt("all");
            //weather condition
            JSONArray forecastW = reader.optJSONArray("weather");
            if (forecastW != null) {
                weatherRec.iconCode = mapConditionCode(forecastW.optJSONObject(0).optInt("id"));
            }
            // A non-displayable record is dropped and the method returns false, which
            // loadCurrentWeather turns into -1.
            if (weatherRec.isDisplayable()) {
                //add current weather record to dataset
                dataBuffer.getLocationData(place).add(weatherRec);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches the current-weather JSON with the same two-attempt, 500 ms retry rule as the other
     * fetches; may return null or a short body, which the caller checks.
     */
    private String collectEntries(final Place place) {
        //current weather import
        String buffer = null;
        for (int ir = 0; ir < 2; ir ++) {
            try {
                buffer = fetchText(context, "http://api.openweathermap.org/data/2.5/weather?lat=" +
                        Double.toString(place.getLatitude()) + "&lon=" + Double.toString(place.getLongitude()) + "&APPID=YOUR_OWM_APP_ID");
                if (buffer == null || buffer.length() <= 50) Thread.sleep(500);
                else
                    break;
            } catch (InterruptedException ignored)
            {  ignored.printStackTrace(); }
        }
        return buffer;
    }

    /**
     * Maps an OWM condition code to the app's condition code, falling back to the group's codes; 0 if none matches
     */
    private int mapConditionCode(int conditionCode) {
        // Each pair maps a source condition id (first element) to an app condition code (second);
        // lookups scan the table linearly.
        int[][] codes = {{800, 100}, {801, 101}, {802, 102}, {803, 103}, {804, 104}, {701, 202}, {711, 211}, {721, 221},
                {731, 231}, {741, 201}, {751, 221}, {761, 221}, {762, 221}, {771, 293}, {781, 907}, {200, 641},
                {201, 642}, {202, 643}, {210, 601}, {211, 602}, {212, 691}, {221, 692}, {230, 621}, {231, 622},
                {232, 623}, {300, 301}, {301, 302}, {302, 391}, {310, 311}, {311, 312}, {312, 392}, {313, 321},
                {314, 392}, {321, 321}, {500, 501}, {501, 542}, {502, 591}, {503, 592}, {504, 593}, {511, 552},
                {520, 521}, {521, 522}, {522, 582}, {531, 582}, {600, 401}, {601, 402}, {602, 491}, {611, 411},
                {612, 411}, {615, 411}, {616, 411}, {620, 421}, {621, 421}, {622, 491}, {900, 907}, {901, 901},
                {902, 906}, {903, 903}, {904, 904}, {905, 905}, {906, 902}, {951, 291}, {952, 291}, {953, 291},
                {954, 291}, {955, 292}, {956, 292}, {957, 292}, {958, 901}, {959, 901}, {960, 901}, {961, 901},
                {962, 906}};
        for (int ir = 0; ir < codes.length; ir++) {
            if (codes[ir][0] == conditionCode) return codes[ir][1];
        }
        // Fallback to the group's first code: 509 is not listed, so 509 / 100 * 100 + 1 = 501,
        // which maps to 542.
        int groupCode = conditionCode / 100 * 100 + 1;
        for (int ir = 0; ir < codes.length; ir++) {
            if (codes[ir][0] == groupCode) return codes[ir][1];
        }
        // Last fallback to the group's round code; for 401, neither 401 nor 400 is in the table,
        // so the result is 0.
        int baseCode = groupCode / 100 * 100;
        for (int ir = 0; ir < codes.length; ir++) {
            if (codes[ir][0] == baseCode) return codes[ir][1];
        }
        return 0;
    }


    @Override
    boolean parseEntries(Map<String, Station2> stations, DataBuffer dataBuffer){return false;}

    @Override
    boolean isSupported(Place place) {return false;}

    @Override
    synchronized ValueHolder buildModel(Place place, DataBuffer data) {
        ValueHolder ret = new ValueHolder();
        ret.index = getEndOffset(place, data);
        if (ret.index == 0)
            ret.label = info.name();
        return ret;
    }

    /**
     * Getting current data from OWM into the data buffer
     */
    @Override
    synchronized int getStartOffset(Place place, DataBuffer dataBuffer) {
        // Status code from loadCurrentWeather: 0, -1, -10 or -11.
        int ret = loadCurrentWeather(place, dataBuffer);
        return ret;
    }

    @Override
    synchronized int getEndOffset(Place place, DataBuffer dataBuffer) {
        String buffer = null;
        if (PrefsUpdate.isLongRangeEnabled(context, place))
            return loadDailyForecast(place, System.currentTimeMillis() + 30 * 2592000L, dataBuffer);
        //Collecting the hourly forecast
        for (int ir = 0; ir < 2; ir ++) {
            try {
                buffer = fetchText(context, "http://api.openweathermap.org/data/2.5/forecast?lat=" +
                    Double.toString(place.getLatitude()) + "&lon=" + Double.toString(place.getLongitude()) + "&APPID=YOUR_OWM_APP_ID");
                // SystemClock.sleep does not throw InterruptedException, so the catch covers only
                // failures of the fetch itself.
                if (buffer == null || buffer.length() <= 50) SystemClock.sleep(500);
                else
                    break;
            } catch (Exception ignored)
            {  ignored.printStackTrace(); }
        }

        // Only a 0 result returns here; a parse failure, -1 or any exception falls through to the
        // limited request below.
        if (buffer != null && buffer.length() != 0) {
            try {
                JSONObject reader = new JSONObject(buffer);
                if (parseForecastEntries(reader, ForecastType.PER_HOURS, place, dataBuffer, false) == 0)
                    return 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fallback request with a limited count
        buffer = null;
        for (int ir = 0; ir < 2; ir ++) {
            try {
                buffer = fetchText(context, "http://api.openweathermap.org/data/2.5/forecast?lat=" +
                        Double.toString(place.getLatitude()) + "&lon=" + Double.toString(place.getLongitude()) +
                        "&mode=json&cnt=15&APPID=YOUR_OWM_APP_ID");
                if (buffer == null || buffer.length() <= 50) SystemClock.sleep(500);
                else
                    break;
            } catch (Exception ignored)
            {  ignored.printStackTrace(); }
        }
        // Same status mapping as loadDailyForecast: -10 no response, -1 empty body, -11 on
        // exceptions.
        if (buffer == null)
            return -10;
        else if (buffer.length() == 0)
            return -1;
        try {
            JSONObject reader = new JSONObject(buffer);
            return parseForecastEntries(reader, ForecastType.PER_HOURS, place, dataBuffer, false);
        } catch (Exception e) {
            e.printStackTrace();
            return -11;
        }
    }

    /**
     * Current weather fetcher
     */
    private int loadCurrentWeather(Place place, DataBuffer dataBufferData) {
        // Returns -10 if no response, -1 for an empty body or a non-displayable record, 0 when the
        // record was stored, -11 if the body is not valid JSON.
        String buffer = collectEntries(place);
        if (buffer == null)
            return -10;
        else if (buffer.length() == 0)
            return -1;
        try {
            JSONObject reader = new JSONObject(buffer);
            return parseCurrentWeather(reader, place, dataBufferData) ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -11;
    }
}
