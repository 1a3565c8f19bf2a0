/*
 * Downloads weather from the forecast.io HTTP API and turns its JSON into WeatherRecord and
 * ForecastRecord entries in a DataBuffer. getStartOffset asks only for the "currently" block and
 * getEndOffset only for the extended hourly block. Each makes up to two download attempts and
 * hands the text to parseResponse, which converts each data point through parseDataPoint and
 * mapIconToCode. The API key is read once, in the constructor, from the generic-storage row that
 * saveApiKey writes. An empty key makes getStartOffset and getEndOffset return -1, and checkStatus
 * return "FIO no key", before any request is made. buildModel drives the hourly path and labels
 * the holder with the provider name on success.
 */
package galvivex.aleph.weather.meteo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastRecord;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ForecastIO provider
 */
public class ForecastIoProvider extends AbstractMeteoProvider {
    /**
     * Holds the two parts decoded from the stored "key|flag" string; loadApiKey builds it, and
     * isConfigured needs both a non-empty key and a true flag.
     */
    public static class ApiCredentials {
        private String key;
        private boolean flag;

        public ApiCredentials(String key, boolean flag){
            this.key = key;
            this.flag = flag;
        }

        public String getKey(){
            return key;
        }

        public boolean getFlag(){
            return flag;
        }
    }

    /**
     * Stays empty unless the constructor found a stored credential; each request method checks it
     * first, so no URL is built with an empty key segment.
     */
    private String apiKey = "";

    public ForecastIoProvider(Context context){
        super(context, WeatherProvider.ForecastIO);

        // The key is read only here, so a key saved later with saveApiKey is not seen by this
        // instance.
        ApiCredentials cred = loadApiKey(context);
        if(cred != null)
            apiKey = cred.getKey();
    }

    /**
     * Picks a weather code from the API icon name, refined by words in the summary, the
     * precipitation type and the wind speed in m/s. It returns 0 when nothing matches, and
     * parseDataPoint then drops the point. A "hail" precipitation type wins over any icon.
     */
    private int mapIconToCode(String icon, String summary, String state, double windSpeed){
        // Lowercased with a fixed locale so the contains checks below do not depend on the device
        // language.
        summary = summary.toLowerCase(Locale.ENGLISH);
        if(state.equals("hail"))
            return 902;

        if(icon.startsWith("partly-cloudy")){
            if(summary.contains("mostly"))
                return 103;
            else
                return 102;
        } else if(icon.startsWith("clear")){
            return 100;
        } else if(icon.startsWith("rain")){
            if(summary.contains("drizzle"))
                return 302;
            else if(summary.contains("light") && summary.contains("rain"))
                return 501;
            else
                return 502;
        } else if(icon.startsWith("snow")){
            if(summary.contains("flurries"))
                return 401;
            else if(summary.contains("light") && summary.contains("snow"))
                return 401;
            else
                return 402;
        } else if(icon.startsWith("sleet")){
            return 411;
        } else if(icon.startsWith("wind")){
            // Thresholds are in m/s: for example 12 m/s falls in [10.8, 13.9) and gives 292, while
            // 20 m/s gives 905. A speed near zero with "windy" in the summary still gives 292.
            if(windSpeed < 0.1 && summary.contains("windy"))
                return 292;
            else if(windSpeed < 10.8)
                return 291;
            else if(windSpeed < 13.9)
                return 292;
            else if(windSpeed < 24.5)
                return 905;
            else if(windSpeed < 32.7)
                return 901;
            else
                return 906;
        } else if(icon.startsWith("fog"))
            return 201;
        else if(icon.startsWith("cloudy"))
            return 104;
        else if(icon.startsWith("hail"))
            return 902;
        else if(icon.startsWith("thunderstorm"))
            return 602;
        else if(icon.contains("tornado"))
            return 907;

        return 0;
    }

    /**
     * Parses a JSON response into target: instant reads the "currently" object, otherwise the
     * "hourly.data" array. Returns 0 on success, -2 for an empty hourly array, -1 on JSON errors
     * such as a missing block, and -11 on any other failure.
     */
    private int parseResponse(Place location, String src, boolean instant, DataBuffer target){
        try {
            UpdateOptions options = new UpdateOptions(context);
            if (!instant) {
                JSONObject root = new JSONObject(src);
                root = root.getJSONObject("hourly");
                JSONArray array = root.getJSONArray("data");

                if (array.length() == 0)
                    return -2;

                List<WeatherRecord> allItems = new ArrayList<>(array.length());
                WeatherRecord earliestItem = null;
                // Stops when optJSONObject returns null, that is at the end of the array or at the
                // first entry that is not an object.
                for (int i = 0; true; i++) {
                    JSONObject curEntry = array.optJSONObject(i);
                    if (curEntry == null)
                        break;

                    WeatherRecord r = parseDataPoint(options, location, curEntry, false);

                    if(r != null){
                        // Only pressures above 1 are adjusted for the location's elevation, using
                        // the point's own temperature.
                        if(r.pressure > 1)
                            r.pressure = WeatherUnits.adjustPressureForAltitude(
                                    r.pressure, r.temperature, location.getElevation());

                        // Tracks the point with the smallest timestamp so the hourly path also
                        // adds one record to the location's current data.
                        if(earliestItem == null || r.timeStamp < earliestItem.timeStamp)
                            earliestItem = r;

                        allItems.add(r);

                        // Ozone is stored as a separate hourly ForecastRecord with the point's
                        // timestamp; the null and NaN checks skip values that are absent or not
                        // numeric.
                        if(!curEntry.isNull("ozone")){
                            double ozone = curEntry.optDouble("ozone");
                            if(!Double.isNaN(ozone)) {
                                ForecastRecord ozoneFc = new ForecastRecord(info, ForecastType.PER_HOURS, location.getLatitude(), location.getLongitude());
                                ozoneFc.type = ForecastRecord.ValueType.OZONE.ordinal();
                                ozoneFc.dateFor = r.timeStamp;
                                ozoneFc.dataDouble = ozone;
                                target.addData(ozoneFc);
                            }
                        }
                    }
                }

                if(earliestItem != null) {
                    List<WeatherRecord> current = target.getLocationData(location);
                    current.add(earliestItem);
                }

                // Hourly records are added after the loop, and buildDailyForecasts then derives
                // daily records from the same list.
                for(WeatherRecord wr : allItems)
                    target.addData(wr);

                for(WeatherRecord wr : buildDailyForecasts(location, allItems))
                    target.addData(wr);
            } else {
                JSONObject root = new JSONObject(src);
                JSONObject currentPt = root.getJSONObject("currently");

                WeatherRecord r = parseDataPoint(options, location, currentPt, true);

                if(r != null) {
                    List<WeatherRecord> current = target.getLocationData(location);
                    current.add(r);

                    if(!currentPt.isNull("ozone")){
                        double ozone = currentPt.optDouble("ozone");
                        if(!Double.isNaN(ozone)) {
                            ForecastRecord ozoneFc = new ForecastRecord(info, ForecastType.CURRENT, location.getLatitude(), location.getLongitude());
                            ozoneFc.type = ForecastRecord.ValueType.OZONE.ordinal();
                            ozoneFc.dateFor = r.timeStamp;
                            ozoneFc.dataDouble = ozone;
                            target.addData(ozoneFc);
                        }
                    }
                }
            }

            return 0;
        } catch (JSONException e){
            return -1;
        } catch (Throwable t){
            t.printStackTrace();
            return -11;
        }
    }

    /**
     * Builds one record from a data point in US units, as requested with units=us: Fahrenheit,
     * inches per hour, mph and miles. Returns null when the icon is empty, the time is missing or
     * zero, the temperature conversion gives -300.0, or the icon maps to code 0.
     */
    private WeatherRecord parseDataPoint(UpdateOptions options, Place loc, JSONObject src, boolean instant){
        String icon = src.optString("icon");
        if(icon.length() > 0){
            ForecastType fType = instant ? ForecastType.CURRENT : ForecastType.PER_HOURS;
            WeatherRecord r = new WeatherRecord(info, fType);

            r.latitude = loc.getLatitude();
            r.longitude = loc.getLongitude();

            // Seconds to milliseconds, e.g. 1500000000 becomes 1500000000000; a missing time
            // yields 0 and rejects the point.
            r.timeStamp = src.optLong("time") * 1000;
            if(r.timeStamp == 0)
                return null;

            // a current reading dated close to now is shifted back in time
            if(instant && Math.abs(r.timeStamp - System.currentTimeMillis()) < 300000L)
                r.timeStamp = System.currentTimeMillis() - options.getIgnoreDays() * 60000 * 2 / 3;

            r.temperature = WeatherUnits.fahrenheitToKelvin(src.optDouble("temperature"));
            if(r.temperature == -300.0)
                return null;

            // A cloud-cover fraction becomes a truncated percentage: 0.756 gives 75.
            double percentageCloudiness = src.optDouble("cloudCover");
            if(!Double.isNaN(percentageCloudiness))
                r.clouds = (int) (percentageCloudiness * 100);

            String precipType = src.optString("precipType");
            double precipValue = src.optDouble("precipIntensity");
            if(!Double.isNaN(precipValue)){
                precipValue *= 25.4; // inches to mm

                // Intensities of 0.5 mm/h or less store nothing. Sleet is split evenly: 0.04 in/h
                // is 1.016 mm, giving 0.508 to both rain and snow. Other types also store nothing.
                if(precipValue > 0.5) {
                    switch (precipType) {
                        case "snow":
                            r.snow = precipValue;
                            break;
                        case "rain":
                            r.rain = precipValue;
                            break;
                        case "sleet":
                            precipValue /= 2;
                            r.rain = precipValue;
                            r.snow = precipValue;
                            break;
                    }
                }
            }

            double humidity = src.optDouble("humidity");
            if(!Double.isNaN(humidity))
                r.humidity = (int) (humidity * 100);

            double windSpeed = src.optDouble("windSpeed"); // there are miles per hour
            if(!Double.isNaN(windSpeed))
                r.windSpeed = windSpeed * 0.44704; // in m/s

            // optInt yields 0 when the bearing is absent, so a missing bearing reads as 0 degrees.
            r.windDirection = src.optInt("windBearing"); // in degrees

            double pressure = src.optDouble("pressure");
            if(!Double.isNaN(pressure))
                r.pressure = pressure;

            double ppr = src.optDouble("precipProbability");
            // A probability fraction becomes a percentage: 0.35 gives 35.
            if(!Double.isNaN(ppr))
                r.precipProbability = (int) (ppr * 100);

            double viz = src.optDouble("visibility"); // there are miles
            if(!Double.isNaN(viz))
                r.visibility = viz * 1.60934 * 1000; // in meters

            // Passes the converted m/s speed, so the thresholds in mapIconToCode are in m/s;
            // precipType is the state used for the hail check.
            r.iconCode = mapIconToCode(icon, src.optString("summary"), precipType, r.windSpeed);
            if(r.iconCode != 0){
                r.normalize();
                return r;
            }
        }

        return null;
    }

    @Override
    ValueHolder buildModel(Place selectedLocation, DataBuffer target) {
        ValueHolder holder = new ValueHolder();

        // Runs the hourly fetch; its status code becomes the index, and only status 0 gets the
        // provider name as label.
        holder.index = getEndOffset(selectedLocation, target);
        if(holder.index == 0)
            holder.label = info.name();

        return holder;
    }

    @Override
    boolean isSupported(Place selectedLocation) {
        return false;
    }

    @Override
    boolean parseEntries(Map<String, Station2> retrievedStations, DataBuffer target) {
        return false;
    }

    public static void saveApiKey(Context ctx, String key, boolean owm){
        ContentValues values = new ContentValues();

        // The flag is appended after a "|" separator, which is the layout loadApiKey splits on.
        values.put("value", key + "|"+Boolean.toString(owm));

        ContentResolver resolver = ctx.getContentResolver();
        // Writes to the generic-storage row with key 151, the same row that loadApiKey reads.
        resolver.update(
                Uri.withAppendedPath(DBContentProvider.contentUri,
                        "generic_storage_bykey"),
                values,
                "key=?",
                new String[] {Integer.toString(151)});
    }

    public static boolean isConfigured(Context context){
        ApiCredentials cred = loadApiKey(context);

        // A stored value with no "|" part counts as flagged true, so a bare non-empty key is
        // enough.
        return cred != null && cred.getKey().length() != 0 && cred.getFlag();
    }

    /**
     * Returns null when there is no row, when the value is empty, or on any error; the cursor is
     * closed in finally. For example "abc" gives key "abc" with flag true, and "abc|false" gives
     * flag false.
     */
    public static ApiCredentials loadApiKey(Context context){
        Cursor cursor = null;
        try{
            ContentResolver resolver = context.getContentResolver();

            cursor = resolver.query(
                    Uri.withAppendedPath(DBContentProvider.contentUri,
                            "generic_storage_bykey"),
                    null,
                    "key=?",
                    new String[] {Integer.toString(151)},
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                String value = cursor.getString(cursor.getColumnIndex("value"));
                if(value != null && value.length() > 0) {
                    String[] items = value.split("\\|");

                    return new ApiCredentials(items[0], items.length < 2 || Boolean.parseBoolean(items[1]));
                }
            }

            return null;
        }catch(Throwable t){
            t.printStackTrace();
            return null;
        }finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Probes the API at fixed coordinates, excluding everything but "currently". A body of 50
     * characters or fewer counts as a failed attempt. "OK" is returned only when the JSON parses
     * and has a non-null "currently" object.
     */
    public String checkStatus(){
        if(apiKey == null || apiKey.length() == 0)
            return "FIO no key";

        String content = null;
        // Two attempts with a 500 ms pause; an interrupt during the pause is printed and the loop
        // goes on.
        for (int i = 0; i < 2; i++) {
            try {
                content = fetchText(context, "https://api.forecast.io/forecast/" + apiKey + "/40.71,-74.21?exclude=minutely,hourly,daily,alerts,flags&units=us");

                if (content != null && content.length() > 50)
                    break;

                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(content == null || content.length() <= 50)
            return "FIO incorrect" + (content != null ? " (" + content + ") " : "");
        else{
            try{
                JSONObject object = new JSONObject(content);
                if(object.isNull("currently"))
                    return "FIO no data";

                return "OK";
            }catch(Exception exc){
                exc.printStackTrace();
                return "FIO error " + exc.getMessage();
            }
        }
    }

    @Override
    int getStartOffset(Place location, DataBuffer target) {
        // Returns -1 without a key and -10 when both attempts returned null. A short but non-null
        // body is still passed to parseResponse.
        if(apiKey == null || apiKey.length() == 0)
            return -1;

        String content = null;
        for (int i = 0; i < 2; i++) {
            try {
                content = fetchText(context, "https://api.forecast.io/forecast/" + apiKey + "/" + Double.toString(location.getLatitude()) + "," +
                        Double.toString(location.getLongitude()) + "?exclude=minutely,hourly,daily,alerts,flags&units=us");

                if (content != null && content.length() > 50)
                    break;

                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(content == null)
            return -10;
        else
            return parseResponse(location, content, true, target);
    }

    @Override
    int getEndOffset(Place location, DataBuffer target) {
        // Same retry and status rules as getStartOffset, but excludes "currently" and asks for the
        // extended hourly series, which parseResponse reads as hourly data.
        if(apiKey == null || apiKey.length() == 0)
            return -1;

        String content = null;
        for(int i = 0; i < 2; i++) {
            try {
                content = fetchText(context, "https://api.forecast.io/forecast/" + apiKey + "/" + Double.toString(location.getLatitude()) + ","
                        + Double.toString(location.getLongitude()) + "?exclude=currently,minutely,daily,alerts,flags&units=us&extend=hourly");

                if (content != null && content.length() > 50)
                    break;

                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(content == null)
            return -10;
        else
            return parseResponse(location, content, false, target);
    }
}
