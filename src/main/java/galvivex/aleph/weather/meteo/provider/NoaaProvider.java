/*
 * Downloads current conditions and a forecast series from the public weather.gov services for
 * places inside a fixed latitude/longitude box, and turns them into WeatherRecord entries in a
 * DataBuffer. getStartOffset fetches a JSON observation, and parseJsonObservation builds one
 * CURRENT record from it. getEndOffset fetches NDFD XML, and parseXmlForecast walks it with a pull
 * parser: parseValidTimes first creates one PER_HOURS record per valid time, then parseValues and
 * parseConditionIcons write values into those records by position, so time layouts must come
 * before data elements in the document. Both paths turn icon URLs into condition codes through
 * applyWeatherIcon and the conditionCodes prefix table. Results come back as ints: 0 for success,
 * -1 for outside the box or nothing found, -10 for no download and -11 for a parse failure.
 */
package galvivex.aleph.weather.meteo.provider;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.images.SunDataCache;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NoaaProvider extends AbstractMeteoProvider {

    /**
     * Only columns 0 and 1 are read: applyWeatherIcon matches column 0 as a prefix of the icon
     * file name and stores column 1 as the icon code. A row replaces an earlier match only when
     * its prefix is strictly longer, so among rows sharing one prefix the earliest row is the one
     * applied.
     */
    private static final String[][] conditionCodes = {   //icon, condition code, day/night, intensity
            {"blizzard", "492", "dn", ""},       //Blizzard - BLZ
            {"blowingsnow", "492", "dn", ""},       //blowing snow
            {"du", "221", "d", ""},       //dust storm - DST
            {"dust", "221", "d", ""},       //dust storm - DST
            {"fair", "101", "d", ""},       //clear, few clouds
            {"few", "101", "d", ""},       //few, not sure if night
            {"fg", "201", "d", ""},       //day - fog, MIST / thin fog or mist with ice crystals
            {"fog", "201", "d", ""},       //fog
            {"fogn", "201", "n", ""},       //night - fog, MIST / thin fog or mist with ice crystals
            {"freezingrain", "552", "dn", ""},       //freezing rain - FZRA
            {"fu", "211", "d", ""},       //haze - FU
            {"fzra", "552", "dn", ""},       //freezing rain - FZRA
            {"hi_shwrs", "512", "d", ""},       //day - Sprinkles or Showers / transition from light to heavy rain shower
            {"hi_nshwrs", "512", "n", ""},       //night transition from light to heavy rain shower
            {"ip", "595", "dn", ""},       //freezing rain - FZRA
            {"mix", "552", "d", ""},       //day - Rain Sleet or Snow
            {"nbknfg", "201", "n", ""},                //night fog
            {"ndu", "221", "n", ""},       //dust storm - DST
            {"nfg", "201", "n", ""},       //night - fog / MIST
            {"nfu", "211", "n", ""},       //haze - FU
            {"nra", "501", "n", "l"},       //rain
            {"nra", "502", "n", "n"},       //rain
            {"nra", "591", "n", "h"},       //rain timed-out
            {"nraip", "594", "n", ""},       //Freezing rain - FZRA, timed out
            {"nmix", "552", "n", ""},       //Rain/Sleet, FZRA
            {"nscttsra", "602", "n", ""},   //isol tstorms
            {"nsn", "401", "n", "l"},       //night - snow
            {"nsn", "402", "n", "n"},       //night - snow
            {"nsn", "491", "n", "h"},                  //timed out
            {"nrasn", "411", "n", ""},       //night snow/rain
            {"nskc", "100", "n", ""},       //night - Sunny/Clear
            {"ntsra", "602", "dn", ""},   //tstorm
            {"rain", "500", "dn", "n"},              //rain
            {"ra1", "501", "d", "l"},       //rain
            {"ra", "502", "d", "n"},       //rain
            {"rain", "502", "d", ""},       //rain
            {"ra", "591", "d", "h"},                  //rain timed out
            {"rainandsnow", "552", "d", ""},       //freezing rain - sleet/RA'
            {"raip", "594", "d", ""},       //Freezing rain - FZRA, timed out
            {"rasn", "411", "d", ""},       //snow/rain
            {"sctfg", "200", "d", ""},                //Sct Rain and Fog
            {"scttsra", "600", "d", ""},   //tstorms
            {"nscttsra", "600", "n", ""},   //tstorms
            {"shra", "522", "dn", "n"},             //showers
            {"shra", "521", "dn", "l"},             //showers
            {"shra", "582", "dn", "h"},             //timed out
            {"smoke", "211", "d", ""},       //haze - FU
            {"sn", "402", "d", "n"},       //snow
            {"sn", "401", "d", "l"},       //snow
            {"sn", "491", "d", "h"},       //timed out snow
            {"snow", "402", "d", ""},       //snow
            {"skc", "100", "d", ""},       //Sunny/Clear
            {"sleet", "411", "d", ""},       //sleet icy
            {"sunny", "100", "d", ""},       //Sunny/Clear, not sure if night
            {"sunnyn", "100", "n", ""},       //Sunny/Clear night
            {"tsra", "642", "dn", "n"},       //tstorms
            {"tsra", "641", "dn", "l"},       //tstorms
            {"tsra", "691", "dn", "h"},                //timed out
            {"nfew", "101", "n", ""},       //Clear/Sunny
            {"sct", "102", "d", ""},       //Few clouds, not sure if night
            {"nsct", "102", "n", ""},       //Few clouds
            {"bkn", "103", "d", ""},                 //broken clouds, day
            {"mcloudy", "103", "d", ""},      //broken clouds, day
            {"nbkn", "103", "n", ""},        //broken clouds, night
            {"ovc", "104", "d", ""},                 //overcast day
            {"cloudy", "104", "d", ""},    //overcast day
            {"novc", "104", "n", ""},       //overcast night
            {"hot", "904", "dn", ""},       //Hot/Clear
            {"cold", "903", "dn", ""},       //Cold/Clear
            {"wind", "292", "d", ""},       //Wind/fair
            {"nwind", "292", "n", ""},
            {"drizzle", "302", "dn", ""},      //Drizzle
            {"flurries", "401", "d", ""},         //Flurries / fair
            {"hurr", "906", "dn", ""},         //Hurr / Clear
            {"mist", "202", "dn", ""},             //Mist / Fair
            {"nsvrtsra", "907", "n", ""},  //severe storms
            {"ntor", "907", "n", ""},          //thunder / tornado
            {"tor", "907", "d", ""},          //thunder / tornado
            {"snowshowers", "421", "dn", ""},               //Snow Storm
            {"tstorm", "602", "d", ""},           //isol tstorms
            {"tstormn", "602", "n", ""},
            {"na", "0", "dn", ""}               //not available
    };
    private final String providerName;

    /**
     * Package-private; it registers the instance under WeatherProvider.NOAA with the shared
     * context that the fetch and sun-data calls use.
     */
    NoaaProvider(Context context) {
        super(context, WeatherProvider.NOAA);
        providerName = "ProviderNOAA";
    }

    //fills "hourly" and "daily" objects
    private int parseXmlForecast(String meteoData, Place place, DataBuffer weatherData) {
        // Shared record list: parseValidTimes appends to it, and the value and icon parsers fill
        // entries by index, so a data element met while the list is empty fills nothing.
        List<WeatherRecord> forecasts = new ArrayList<>();
        String timeLayoutKey = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // The parser is built over the whole response string; no validation is requested.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(meteoData));
            int eventType = xpp.getEventType();
            int i = 0;
            String tag = "";
            // The 5000-event cap bounds the walk. Once it is reached the loop ends and the records
            // gathered so far are still published below.
            while (i++ < 5000 && eventType != XmlPullParser.END_DOCUMENT) {
                // The value 2 is START_TAG.
                if (eventType == 2) {   // XmlPullParser.START_TAG
                    tag = xpp.getName();
                    ForecastField currentField = null;
                    switch (tag) {
                        case "layout-key":      // prefix to set of time-layout tags
                            // This advances onto the key's text; the xpp.next() at the bottom of
                            // the loop then steps past that text.
                            eventType = xpp.next();
                            timeLayoutKey = xpp.getText();
                            break;
                        case "start-valid-time":
                            // Records are created only when timeLayoutKey contains "k-p3h"; other
                            // layouts are read and their times dropped.
                            parseValidTimes(place, xpp, forecasts, timeLayoutKey);
                            break;
                        case "temperature":
                            currentField = ForecastField.TEMP;
                            break;
                        case "wind-speed":
                            currentField = ForecastField.WIND_SPEED;
                            break;
                        case "direction":
                            currentField = ForecastField.WIND_DIRECTION;
                            break;
                        case "cloud-amount":
                            currentField = ForecastField.CLOUDS;
                            break;
                        case "humidity":
                            currentField = ForecastField.HUMIDITY;
                            break;
                        case "conditions-icon":
                            parseConditionIcons(xpp, forecasts);
                            break;
                    }
                    // The helper consumes the element's events itself. The local eventType stays
                    // START_TAG, so the end-tag check below skips this element.
                    if (currentField != null) {
                        parseValues(xpp, forecasts, currentField);
                    }
                }

                // The value 3 is END_TAG. Clearing the key at the end of a time-layout stops it
                // from tagging times that appear outside a layout.
                if (eventType == 3 && xpp.getName().equals("time-layout")) {
                    timeLayoutKey = "";
                }
                eventType = xpp.next();
            }
            WeatherRecord nextEvent = null;
            // nextEvent ends up as the displayable record with the smallest timestamp. For records
            // at 12:00, 15:00 and 18:00, the 12:00 one also goes into the place's location data.
            for (WeatherRecord r : forecasts) {
                if (r.isDisplayable()) {
                    if (nextEvent == null || r.timeStamp < nextEvent.timeStamp) {
                        nextEvent = r;
                    }
                    weatherData.addData(r);
                }
            }
            if (nextEvent != null) { // add closest record to location data
                weatherData.getLocationData(place).add(nextEvent);
            }
            // The daily builder receives every parsed record, displayable or not.
            for (WeatherRecord day : buildDailyForecasts(place, forecasts)) {
                weatherData.addData(day);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return -11;
        }
        // The parse can finish without error and still return -1 when no time from a "k-p3h"
        // layout was found.
        return forecasts.isEmpty() ? -1 : 0;
    }

    private void parseValidTimes(Place place, XmlPullParser xpp, List<WeatherRecord> forecasts, String timeLayoutKey) throws IOException, ParseException, XmlPullParserException {
        // The XXX pattern expects an offset such as "-05:00": 19 characters of date and time plus
        // a 6-character offset make the 25-character length tested below.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        int eventType = xpp.next();
        int i = 0;
        int order = 0;
        // one record per time value, the step counter runs on across all values
        while (true) {
            while (i++ < 1000) {
                // Text that is not exactly 25 characters after trimming is skipped, so whitespace
                // and other text between the tags is passed over.
                if (eventType == XmlPullParser.TEXT && xpp.getText().trim().length() == 25) {
                    break;
                }
                eventType = xpp.next();
            }
            // This is reached when the 1000-event budget runs out without finding a timestamp; it
            // aborts the whole forecast parse with -11.
            if (eventType != XmlPullParser.TEXT || xpp.getText().trim().length() != 25) {
                throw new IOException();
            }
            WeatherRecord prediction = new WeatherRecord(info, ForecastType.PER_HOURS);
            prediction.latitude = place.getLatitude();
            prediction.longitude = place.getLongitude();
            String time = xpp.getText();
            // This takes the sign and hour of the offset and drops a leading zero hour digit:
            // "-05:00" gives "-5", so the zone is "GMT-5", while "+10:00" keeps "+10". These
            // indexes assume the untrimmed text itself is 25 characters long.
            String timesec = time.substring(20, 21).equals("0") ? time.substring(19, 20) + time.substring(21, 22) : time.substring(19, 22);
            df.setTimeZone(TimeZone.getTimeZone("GMT" + timesec));
            long siec = df.parse(time).getTime();
            prediction.timeStamp = siec;
            prediction.timeLayout = timeLayoutKey;
            // order counts every time in this layout, including those that are not kept, so a kept
            // record's order is its position within its layout.
            prediction.order = order++;
            if (timeLayoutKey.contains("k-p3h")) {
                forecasts.add(prediction);
            }
            // This skips to the end tag that closes the current time element.
            while (i++ < 1000 && eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
            }
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new IOException();
            }
            // After that end tag, an optional whitespace text comes next. Another END_TAG closes
            // the enclosing layout and ends the method; otherwise a start tag follows, and the
            // next() below steps into it.
            eventType = xpp.next();
            if (eventType == XmlPullParser.TEXT) {
                eventType = xpp.next();
            }
            if (eventType == XmlPullParser.END_TAG) {
                return;
            }
            eventType = xpp.next();
            if (i++ > 1000) {
                throw new IOException();
            }
        }
    }

    /**
     * This reads only icons carrying a time-layout attribute. The attribute's value is not
     * compared with any record's layout: the n-th icon goes to the n-th record in the list.
     */
    private void parseConditionIcons(XmlPullParser xpp, List<WeatherRecord> forecasts) throws IOException, XmlPullParserException {
        String timeLayout = "";
        //find weather icons with time-layout key
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (xpp.getAttributeName(i).equals("time-layout")) {
                timeLayout = xpp.getAttributeValue(i);
                break;
            }
        }
        if (timeLayout.length() > 0) {
            int eventType = XmlPullParser.START_TAG;
            // counter is one 200-event budget shared by all icons of this element, not a budget
            // per icon.
            int counter = 1;
            for (int i = 0; i < forecasts.size(); i++) {
                // This advances to the first text containing "images", which is taken to be the
                // icon URL.
                while (counter++ < 200 && (eventType != XmlPullParser.TEXT || !xpp.getText().contains("images"))) {
                    eventType = xpp.next();
                }
                if (eventType == XmlPullParser.TEXT) {   //has condition image
                    WeatherRecord forecastWeather = forecasts.get(i);
                    applyWeatherIcon(forecastWeather, xpp.getText());
                } else {
                    throw new IOException();
                }

                while (counter++ < 200 && eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.next();
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new IOException();
                }
                eventType = xpp.next();
                if (eventType == XmlPullParser.TEXT) {
                    eventType = xpp.next();
                }
                // An early </conditions-icon> leaves the remaining records without an icon. If
                // there are more icons than records, the loop stops after the last record and the
                // outer walk handles the rest.
                if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("conditions-icon")) {
                    return;
                }
                eventType = xpp.next();
            }
        }
    }

    /**
     * This works the same way as the icon reader, but writes the field chosen by forecastField.
     * Values are assigned positionally, and the time-layout attribute only has to be present.
     */
    private void parseValues(XmlPullParser xpp, List<WeatherRecord> forecasts, ForecastField forecastField) throws IOException, XmlPullParserException {
        String timeLayout = "";
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            if (xpp.getAttributeName(i).equals("time-layout")) {
                timeLayout = xpp.getAttributeValue(i);
                break;
            }
        }
        if (timeLayout.length() > 0) {
            int eventType = XmlPullParser.START_TAG;
            int counter = 1;
            for (int i = 0; i < forecasts.size(); i++) {
                // This stops on text of at most 4 characters, such as "72" or "-5", and passes
                // over longer text such as an element's name.
                while (counter++ < 200 && (eventType != XmlPullParser.TEXT || xpp.getText().length() > 4)) {
                    eventType = xpp.next();
                }
                if (eventType == XmlPullParser.TEXT) {
                    WeatherRecord forecastWeather = forecasts.get(i);
                    if (forecastField == ForecastField.TEMP) {
                        // The request asks for Unit=e, so temperature arrives in Fahrenheit and
                        // wind speed in knots; both are converted here.
                        forecastWeather.temperature = WeatherUnits.fahrenheitToKelvin(Integer.valueOf(xpp.getText()));
                    } else if (forecastField == ForecastField.WIND_SPEED) {
                        forecastWeather.windSpeed = WeatherUnits.knotsToMetersPerSecond(Integer.valueOf(xpp.getText()));
                    } else if (forecastField == ForecastField.WIND_DIRECTION) {
                        forecastWeather.windDirection = Integer.valueOf(xpp.getText());
                        // This maps a negative bearing onto 0..360: -90 becomes 270.
                        if (forecastWeather.windDirection < 0) forecastWeather.windDirection = 360 + forecastWeather.windDirection;
                    } else if (forecastField == ForecastField.CLOUDS) {
                        forecastWeather.clouds = Integer.valueOf(xpp.getText());
                    } else if (forecastField == ForecastField.HUMIDITY) {
                        forecastWeather.humidity = Integer.valueOf(xpp.getText());
                    }
                } else {
                    throw new IOException();
                }

                while (counter++ < 200 && eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xpp.next();
                }
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    throw new IOException();
                }
                eventType = xpp.next();
                if (eventType == XmlPullParser.TEXT) {
                    eventType = xpp.next();
                }
                // An END_TAG right after a value's close ends the element. Otherwise the next()
                // below steps into the following value.
                if (eventType == XmlPullParser.END_TAG) {
                    return;
                }
                eventType = xpp.next();
            }
        }
    }

    @Override
    boolean parseEntries(Map<String, Station2> stations, DataBuffer weatherData) {
        return false;
    }

    @Override
    boolean isSupported(Place place) {
        return false;
    }

    /**
     * This is a rectangular box: a place at latitude 40 and longitude -100 passes, while longitude
     * -157 lies west of -124.62608 and is rejected. Note the argument order, longitude first.
     */
    private boolean isInUnitedStates(double longitude, double latitude) {
        return latitude < 48.987386 && latitude > 18.005611 && longitude < -62.361014 && longitude > -124.62608;
    }

    private int parseJsonObservation(String meteoData, Place place, DataBuffer dataBuffer) {
        try {
            // The observation is looked for at the root first and then under "data". A missing
            // "data" object throws JSONException, which returns -11.
            JSONObject jLat = new JSONObject(meteoData);
            JSONObject jResult = jLat.optJSONObject("currentobservation");
            if (jResult == null) {
                jResult = jLat.getJSONObject("data").optJSONObject("currentobservation");
                if (jResult == null) {
                    return -1;
                }
            }
            WeatherRecord weather = new WeatherRecord(info, ForecastType.CURRENT);
            weather.latitude = place.getLatitude();
            weather.longitude = place.getLongitude();
            weather.timeStamp = Calendar.getInstance().getTimeInMillis();
            // Fahrenheit to Kelvin: 32 °F gives (32 + 459.67) × 5 / 9 = 273.15 K. A missing "Temp"
            // gives NaN through optDouble.
            weather.temperature = (jResult.optDouble("Temp") + 459.67) * 5 / 9;   // Fahrenheit deg to Kelvin
            weather.humidity = jResult.optInt("Relh"); // humidity, NA?
            // 10 mph × 0.44704 gives 4.4704 m/s. A missing value gives NaN.
            weather.windSpeed = jResult.optDouble("Winds") * 0.44704;    // mph to m/sec
            weather.windDirection = jResult.optInt("Windd"); //deg
            weather.windGust = jResult.optDouble("Gust") * 0.44704;   // gust in mph to m/sec
            weather.clouds = -1;  //NA
            weather.pressure = -1;

            // A missing "Weatherimage" yields an empty string, which applyWeatherIcon ignores
            // because it is shorter than 6 characters.
            applyWeatherIcon(weather, jResult.optString("Weatherimage"));

            //onset and dawn
            SunDataCache sunDataCache = new SunDataCache(context);
            // Sun data is cached for the observation time even when the record is not displayable,
            // using the -1 placeholder pressure.
            sunDataCache.cacheSunData(weather.timeStamp, place, weather.pressure, weather.temperature);
            if (weather.isDisplayable()) {
                dataBuffer.getLocationData(place).add(weather);
            }
            // This returns 0 whether or not the record was added.
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return -11;
        }
    }

    int applyWeatherIcon(WeatherRecord weather, String iconUrl) {
        // The literal "NULL", or a URL under six characters, leaves the record untouched and
        // returns 0; any other value must not be null.
        if (iconUrl.equals("NULL") || iconUrl.length() < 6) return 0;
        // The prefix matching below uses the file name after the last slash, but the intensity is
        // read from the end of the full URL.
        String iconName = iconUrl.substring(iconUrl.lastIndexOf('/') + 1);
        // The two characters before a four-character extension carry the intensity: ".../ra60.png"
        // gives "60", so 60, and "00" gives 100; a pair without a zero gives 0.
        String int_str = iconUrl.substring(iconUrl.length() - 6, iconUrl.length() - 4);
        int intensity = 0;
        if (int_str.contains("0"))
            intensity = int_str.equals("00") ? 100 : Integer.parseInt(int_str);

        // the longest matching icon prefix wins
        int len = -1;
        // ".../fogn.png" matches both "fog" and "fogn"; the longer "fogn" wins with 201, and "gn"
        // holds no zero, so the intensity is 0. With no matching prefix, iconCode and
        // precipProbability keep their previous values.
        for (String[] pair : conditionCodes) {
            if (iconName.startsWith(pair[0]) && pair[0].length() > len) {
                weather.iconCode = Integer.parseInt(pair[1]);
                // The URL intensity is stored as the precipitation probability.
                weather.precipProbability = intensity;
                len = pair[0].length();
            }
        }
        return weather.iconCode;
    }

    @Override
    ValueHolder buildModel(Place place, DataBuffer weatherData) {
        ValueHolder model = new ValueHolder();
        // Building the model runs the full forecast download and parse; the label is set only when
        // that returned 0.
        model.index = getEndOffset(place, weatherData);
        if (model.index == 0) model.label = info.name();
        return model;
    }

    @Override
    int getStartOffset(Place place, DataBuffer dataBuffer) {
        if (!isInUnitedStates(place.getLongitude(), place.getLatitude())) return -1;
        String meteoData = "";
        // This makes up to two tries, with a 500 ms pause after a null reply or one of 50
        // characters or fewer. A short reply left after the second try is still handed to the
        // parser.
        for (int i = 0; i < 2; i++) { //2 attempts
            try {
                meteoData = fetchText(context, "https://forecast.weather.gov/MapClick.php?FcstType=json" +
                        "&lat=" + Double.toString(place.getLatitude()) + "&lon=" + Double.toString(place.getLongitude()));
                if (meteoData == null || meteoData.length() <= 50) {
                    Thread.sleep(500);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // -10 is returned only for a null body; an empty or short body fails in the JSON parser
        // and returns -11.
        if (meteoData == null) {
            return -10;
        }
        return parseJsonObservation(meteoData, place, dataBuffer);
    }

    @Override
    int getEndOffset(Place place, DataBuffer dataBuffer) {
        if (!isInUnitedStates(place.getLongitude(), place.getLatitude())) return -1;
        String meteoData = null;
        // This makes up to two tries, with a 1 s pause after a null reply. An exception skips the
        // pause and goes straight to the next try.
        for (int i = 0; i < 2; i++) { //2 attempts
            try {
                // Temperature, wind speed, wind direction, sky cover, humidity and icons are read
                // by the parser switch; the other requested elements are walked past.
                meteoData = fetchText(context, "https://graphical.weather.gov/xml/SOAP_server/ndfdXMLclient.php?" +
                        "whichClient=NDFDgen&product=time-series&Unit=e&" +
                        "temp=temp&qpf=qpf&wspd=wspd&wdir=wdir&sky=sky&wx=wx&icons=icons&rh=rh" +
                        "&&lat=" + Double.toString(place.getLatitude()) + "&lon=" + Double.toString(place.getLongitude()));
                if (meteoData != null) break;
                SystemClock.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (meteoData == null) {
            return -10;
        }
        return parseXmlForecast(meteoData, place, dataBuffer);
    }

    /**
     * This selects which WeatherRecord field parseValues writes for the element being read.
     */
    private enum ForecastField {TEMP, WIND_SPEED, WIND_DIRECTION, CLOUDS, HUMIDITY;}
}
