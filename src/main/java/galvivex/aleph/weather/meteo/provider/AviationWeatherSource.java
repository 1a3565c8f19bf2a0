/*
 * Finds airport weather stations within a set radius of a place and turns their latest METAR
 * reports, fetched from the aviationweather.gov data server as XML, into current-conditions
 * weather records. fetchStations asks the server for stations around the place and passes them to
 * requestData. buildModel then reads the place's station map and calls parseMetars to fetch and
 * parse the reports for those stations. It adds the records to the buffer and records the nearest
 * reporting station in the place before saving it. Within parseMetars, weather strings and
 * sky-cover values are mapped to numeric icon codes, and a precipitation code above 104 survives
 * any later sky-cover value.
 */
package galvivex.aleph.weather.meteo.provider;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.settings.AtmosphereFormulas;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads METAR reports from the Aviation Weather Center
 */
class AviationWeatherSource extends AbstractMeteoProvider {
    /**
     * Search radius in kilometres, read once from resources; fetchStations converts it to miles
     * for the query.
     */
    private final int maxDistanceKm;

    AviationWeatherSource(Context context) {
        super(context, WeatherProvider.AWC);
        this.maxDistanceKm = context.getResources().getInteger(R.integer.PREF_WS_DISTANCE_MAX_KM);
    }

    /**
     * Returns the first non-empty text event at or after the parser's current position, moving
     * forward at most ten events; if none is found, it returns the text only when the parser then
     * rests on a text event, otherwise null, and any exception is printed and also gives null.
     */
    private String readText(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            int retries = 0;
            // Each pass checks the current event before advancing, so a parser already on text
            // returns it without moving, and a start tag followed by its text is found on the
            // second pass.
            while (retries++ < 10) {
                if (eventType == XmlPullParser.TEXT && parser.getText().length() != 0) {
                    return parser.getText();
                }
                eventType = parser.next();
            }
            if (eventType == XmlPullParser.TEXT) {
                return parser.getText();
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one comma-separated station list from the keys in the map, fetches the reports for
     * all of them in a single request, and parses the result; a failed or too-short response gives
     * an empty list, and any exception outside the per-field catches ends parsing and returns the
     * records finished up to that point.
     */
    @SuppressLint("SimpleDateFormat")
    private List<WeatherRecord> parseMetars(Map<String, Station2> stations) {
        List<WeatherRecord> entries = new ArrayList<>();
        try {
            String stationStr = "";
            // Keys belonging to other providers are skipped, and each kept key is turned back into
            // its station label, so two matching keys give "label1,label2".
            for (String stationId : stations.keySet()) {
                if (!Station2.matchesType(this.info, stationId)) {
                    continue;
                }
                stationStr += (stationStr.length() == 0 ? "" : ",") + Station2.labelFromKey(stationId);
            }
            int retries = 0;
            String xml = null;
            // At most two attempts; a response counts only when it is longer than ten characters,
            // otherwise the loop pauses 500 ms, and an interrupt during the pause is printed and
            // the loop goes on, while other exceptions from the fetch reach the outer catch and
            // end the method.
            while (retries++ < 2) {
                try {
                    xml = this.fetchText(this.context, "https://aviationweather.gov/adds/dataserver_current/httpparam?datasource=metars" +
                            "&requestType=retrieve&format=xml&compression=gzip&mostRecentForEachStation=constraint&hoursBeforeNow=1.25" +
                            "&stationString=" + stationStr);
                    if (xml != null && xml.length() > 10) {
                        break;
                    }
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (null == xml) {
                return entries;
            }
            if (xml.length() < 10) {
                return entries;
            }
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            // Attribute lookups below pass this value, so they match attributes that have no
            // namespace.
            final String NS = null; // always null
            // The record being filled, whether tags are still accepted for it, and its dew point;
            // the dew point is kept outside the record because it is only used to derive humidity.
            WeatherRecord entry = null;
            boolean valid = false;
            float dewPoint = 0;
            // Observation times arrive as UTC timestamps ending in Z, so the format is pinned to
            // GMT and the parsed instant does not shift with the device time zone.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            TimeZone gmtTZ = TimeZone.getTimeZone("GMT+0");
            sdf.setTimeZone(gmtTZ);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String start = parser.getName();
                    // A record is finished when the next METAR starts rather than at its end tag,
                    // because the end tag only clears valid; clearing valid stops later tags from
                    // being read but does not keep the record out of the list.
                    if (start.equals("METAR")) {
                        if (null != entry) {
                            // Both temperatures are in kelvin here, and adding 0.5 before
                            // truncating rounds to the nearest percent, so 63.6 becomes 64.
                            entry.humidity = (int) (0.5 + AtmosphereFormulas.relativeHumidity(entry.temperature, dewPoint));
                            entry.normalize();
                            this.splitPrecipitation(entry);
                            entries.add(entry);
                        }
                        dewPoint = 0;
                        entry = new WeatherRecord(this.info, ForecastType.CURRENT);
                        // initially assume night
                        entry.isNight = true;
                        valid = true;
                    } else if (valid && start.equals("station_id")) {
                        // The station id becomes the location name; coordinates are copied only
                        // when the id maps to a known station key, otherwise they keep the
                        // record's defaults.
                        entry.locationName = readText(parser);
                        Station2 src = stations.get(Station2.makeKey(this.info, entry.locationName));
                        if (null != src) {
                            entry.latitude = src.latitude;
                            entry.longitude = src.longitude;
                        }
                    } else if (valid && start.equals("observation_time")) {
                        // A failure to read or parse the time is not caught here, so it ends the
                        // whole parse through the outer catch, and the record in progress is not
                        // added.
                        entry.timeStamp = sdf.parse(readText(parser)).getTime();
                    } else if (valid && start.equals("flight_category")) {
                        // rough visibility in meters per flight category
                        String category = readText(parser);
                        // An unknown category leaves visibility as it was.
                        switch (category) {
                            case "LIFR":
                                entry.visibility = 800;
                                break;
                            case "IFR":
                                entry.visibility = 3000;
                                break;
                            case "MVFR":
                                entry.visibility = 6000;
                                break;
                            case "VFR":
                                entry.visibility = 10000;
                                break;
                            default:
                                break;
                        }
                    } else if (valid && start.equals("temp_c")) {
                        try {
                            String temp = readText(parser);
                            if (temp != null) {
                                // Celsius to kelvin, so 12.0 becomes 285.15.
                                entry.temperature = Float.parseFloat(temp) + 273.15F;
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("dewpoint_c")) {
                        try {
                            String temp = readText(parser);
                            if (temp != null) {
                                dewPoint = Float.parseFloat(temp) + 273.15F;
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("wind_dir_degrees")) {
                        try {
                            // A value that is not a whole number throws, is printed, and leaves
                            // the direction unchanged.
                            String wdir = readText(parser);
                            if (wdir != null) {
                                // The wind direction in degrees is stored in windDirection.
                                entry.windDirection = Integer.parseInt(wdir);
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("wind_speed_kt")) {
                        try {
                            String spd = readText(parser);
                            if (spd != null) {
                                // Knots to metres per second; parseInt accepts only whole numbers,
                                // so 10 gives about 5.14 m/s and "10.5" is rejected.
                                entry.windSpeed = Integer.parseInt(spd) * 0.51444444444;
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("wind_gust_kt")) {
                        try {
                            String gust = readText(parser);
                            if (gust != null) {
                                // The gust goes to the wind_gust field (windGust), as WUD
                                // stores it. Example: 20 kt × 0.51444444444 ≈ 10.29 m/s.
                                entry.windGust = Integer.parseInt(gust) * 0.51444444444;
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("visibility_statute_mi")) {
                        try {
                            String vis = readText(parser);
                            if (vis != null) {
                                // Visibility shares its field with flight_category, so the
                                // later tag wins. Example: 10 mi × 1609.34 = 16093.4 m.
                                entry.visibility = Float.parseFloat(vis) * 1609.34;
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("altim_in_hg")) {
                        try {
                            // The altimeter value is used only while pressure is still below 1.0,
                            // so a sea-level pressure read earlier is kept; 29.92 inHg times
                            // 33.8638866667 is about 1013.2 hPa.
                            if (entry.pressure < 1.0) {
                                String press = readText(parser);
                                if (press != null) {
                                    entry.pressure = Double.parseDouble(press) * 33.8638866667;
                                }
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("sea_level_pressure_mb")) {
                        try {
                            String press = readText(parser);
                            if (press != null) {
                                // Millibars equal hectopascals, so this value is stored as given
                                // and overwrites any earlier altimeter value, whatever the tag
                                // order.
                                entry.pressure = Double.parseDouble(press);
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else if (valid && start.equals("precip_in")) {
                        try {
                            String precip = readText(parser);
                            if (precip != null) {
                                // Inches to millimetres, so 0.10 becomes 2.54 mm; the rain total
                                // is handed to splitPrecipitation when the record is finished.
                                entry.rain = Double.parseDouble(precip) * 25.4;
                            }
                        }
                        catch (Throwable e) {
                            e.printStackTrace();
                        }

                    } else if (valid && start.equals("wx_string")) {
                        applyWeatherCode(entry, readText(parser));
                    } else if (valid && start.equals("sky_condition")) {
                        // Sky cover comes as an attribute, and each layer is applied in turn; FEW
                        // then BKN gives 103, while BKN then FEW stays at 103.
                        String cond = parser.getAttributeValue(NS, "sky_cover");
                        applySkyCondition(entry, cond);
                    } else if (valid && (start.equals("maintenance_indicator_on") || start.equals("present_weather_sensor_off"))) {
                        // bad report
                        valid = false;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String start = parser.getName();
                    // Clearing valid here keeps tags that fall between METAR elements from
                    // touching the last record.
                    if (start.equals("METAR")) {
                        valid = false;
                    }
                }
                eventType = parser.next();
            }
            // The last report has no following METAR start, so it is finished here.
            if (null != entry) {
                entry.humidity = (int) (0.5 + AtmosphereFormulas.relativeHumidity(entry.temperature, dewPoint));
                entry.normalize();
                this.splitPrecipitation(entry);
                entries.add(entry);
            }
            // drop entries that cannot be displayed
            for (Iterator<WeatherRecord> iter = entries.listIterator(); iter.hasNext(); ) {
                if (!iter.next().isDisplayable()) {
                    iter.remove();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * Returns null when no usable response arrived or no Station element was closed; a non-null
     * set can still be empty when every station lacked an id, and a parse exception returns the
     * stations gathered so far.
     */
    @SuppressLint("SimpleDateFormat")
    private Set<Station2> fetchStations(Place place, final int maxDistanceKm) {
        // the radial distance is given in miles
        int maxDistanceMi = (int)((double)maxDistanceKm / 1.6093472 + 0.5);
        Set<Station2> stations = null;
        String xml = null;
        for (int retries = 0; retries < 2; ++retries) {
            try {
                // The radial query takes the distance in miles followed by longitude, then
                // latitude.
                xml = this.fetchText(this.context, "https://aviationweather.gov/adds/dataserver_current/httpparam?" +
                        "dataSource=stations" +
                        "&requestType=retrieve&format=xml&compression=gzip" +
                        "&radialDistance=" + Integer.toString(maxDistanceMi) + ";" +
                        Double.toString(place.getLongitude()) + "," + Double.toString(place.getLatitude()));
                if (xml != null && xml.length() > 10) {
                    break;
                }
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (null == xml) {
            return null;
        }
        if (xml.length() < 10) {
            return null;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
            int eventType = parser.getEventType();
            Station2 station = null;
            boolean valid = false;
            // These sentinels stand for missing fields, so a station without a latitude tag keeps
            // -1 and one without elevation keeps -1000.
            String stationId = "";
            String areaName = "";
            double latitude = -1;
            double longitude = -1;
            double elevation = -1000;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String start = parser.getName();
                    // Each Station start resets every field so that values cannot leak from the
                    // previous station.
                    if (start.equals("Station")) {
                        valid = true;
                        station = null;
                        stationId = "";
                        areaName = "";
                        latitude = -1;
                        longitude = -1;
                        elevation = -1000;
                    } else if (valid && start.equals("station_id")) {
                        stationId = readText(parser);
                        // A missing id becomes empty, which makes the end-tag check drop this
                        // station.
                        if (null == stationId) {
                            stationId = "";
                        }
                    }
                    else if (valid && start.equals("site")) {
                        areaName = readText(parser);
                    }
                    else if (valid && start.equals("latitude")) {
                        String lat = readText(parser);
                        if (lat != null) {
                            // A value that cannot be parsed is printed and leaves the sentinel in
                            // place; the same holds for longitude and elevation.
                            try { latitude = Double.parseDouble(lat); } catch (Exception e) { e.printStackTrace(); }
                        }
                    } else if (valid && start.equals("longitude")) {
                        String lon = readText(parser);
                        if (lon != null) {
                            try { longitude = Double.parseDouble(lon); } catch (Exception e) { e.printStackTrace();  }
                        }
                    } else if (valid && start.equals("elevation_m")) {
                        String elev = readText(parser);
                        if (elev != null) {
                            try { elevation = Double.parseDouble(elev); } catch (Exception e) { e.printStackTrace(); }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String start = parser.getName();
                    if (start.equals("Station")) {
                        // The set is created at the first Station end tag even when that station
                        // is dropped, which is why isSupported can see an empty, non-null set.
                        if (null == stations) {
                            stations = new HashSet<>();
                        }
                        if (stationId.length() > 0) {
                            // The key is built from this provider and the id, the same form
                            // parseMetars filters and looks up.
                            station = new Station2(Station2.StationType.AIRPORT, Station2.makeKey(this.info , stationId), latitude, longitude, elevation);
                            station.notes = areaName;
                            stations.add(station);
                        }
                        valid = false;
                    }
                }
                eventType = parser.next();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return stations;

    }

    /**
     * Null and "NSW" leave the record unchanged; otherwise only the first two two-letter codes
     * after an optional "-", "+" or "VC" prefix are examined.
     */
    private void applyWeatherCode(WeatherRecord entry, String str) {
        if (null == str) {
            return;
        }
        if (str.equals("NSW")) {
            return;
        }
        boolean isLight = str.startsWith("-");
        boolean isHeavy = str.startsWith("+");
        boolean isVicinity = str.startsWith("VC");
        // skip the intensity or vicinity prefix
        int offset = (isLight || isHeavy) ? 1 : isVicinity ? 2 : 0;
        String code;
        String code2;
        try {
            // A remainder shorter than two characters, or exactly three, makes substring throw,
            // and the record is left unchanged.
            code = str.substring(offset, offset + 2);
            if (str.length() > offset + 2) {
                code2 = str.substring(offset + 2, offset + 4);
            } else {
                code2 = "";
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        // The order of checks sets precedence, so "TSGR" maps to 902 through GR before TS is
        // tested, and "-TSRA" maps to 641.
        if (code.equals("PY") || code2.equals("PY")) {
            entry.iconCode = 909;
        } else if (code.equals("FC") || code2.equals("FC")) {
            entry.iconCode = 908;
        } else if (code.equals("GR") || code2.equals("GR")) {
            entry.iconCode = 902;
        } else if (code.equals("TS") || code2.equals("TS")) {
            if (code.equals("RA") || code2.equals("RA")) {
                entry.iconCode = (isLight ? 641 : isHeavy ? 643 : 642);
            } else if (code.equals("SN") || code2.equals("SN")) {
                entry.iconCode = 611;
            } else if (code.equals("DZ") || code2.equals("DZ")) {
                entry.iconCode = (isLight ? 621 : isHeavy ? 623 : 622);
            } else if (code.equals("PL") || code2.equals("PL")) {
                entry.iconCode = 681;
            } else {
                entry.iconCode = (isLight ? 601 : isHeavy ? 691 : 602);
            }
        } else if (code.equals("RA") || code2.equals("RA")) {
            if (code.equals("PL") || code2.equals("PL")) {
                entry.iconCode = (isLight ? 594 : isHeavy ? 594 : 594);
            } else if (code.equals("FZ") || code2.equals("FZ")) {
                entry.iconCode = (isLight ? 552 : isHeavy ? 552 : 552);
            } else if (code.equals("SH") || code2.equals("SH")) {
                // Shower rain checks the intensity prefix, so "-SHRA" gives code "SH", code2 "RA"
                // and 521, while "+SHRA" gives 582.
                entry.iconCode = (isLight ? 521 : isHeavy ? 582 : 522);
            } else {
                entry.iconCode = (isVicinity ? 512 : isLight ? 501 : isHeavy ? 591 : 502);
            }
        } else if (code.equals("PL") || code2.equals("PL")) {
            entry.iconCode = 595;
        } else if (code.equals("SN") || code2.equals("SN")) {
            if (code.equals("DR") || code2.equals("DR")) {
                entry.iconCode = 406;
            } else if (code.equals("BL") || code2.equals("BL")) {
                entry.iconCode = 405;
            } else if (code.equals("SH") || code2.equals("SH")) {
                entry.iconCode = 421;
            } else if (code.equals("SG") || code2.equals("SG") || code.equals("IC") || code2.equals("IC") || code.equals("GS") || code2.equals("GS")) {
                entry.iconCode = 411;
            } else {
                entry.iconCode = (isLight ? 401 : isHeavy ? 491 : 402);
            }
        } else if (code.equals("DZ") || code2.equals("DZ")) {
            if (code.equals("FZ") || code2.equals("FZ")) {
                entry.iconCode = 311;
            } else if (code.equals("SH") || code2.equals("SH")) {
                entry.iconCode = 321;
            } else {
                entry.iconCode = (isLight ? 301 : isHeavy ? 391 : 502);
            }
        } else if (code.equals("SQ") || code2.equals("SQ")) {
            entry.iconCode = 293;
        } else if (code.equals("HZ") || code2.equals("HZ") || code.equals("VA") || code2.equals("VA") || code.equals("DU") || code2.equals("DU") || code.equals("SA") || code2.equals("SA")) {
            entry.iconCode = 221;
        } else if (code.equals("FU") || code2.equals("FU")) {
            entry.iconCode = 211;
        } else if (code.equals("PO") || code2.equals("PO") || code.equals("SS") || code2.equals("SS")) {
            entry.iconCode = 231;
        } else if (code.equals("BR") || code2.equals("BR")) {
            entry.iconCode = 202;
        } else if (code.equals("FG") || code2.equals("FG")) {
            entry.iconCode = 201;
        }
        // Night ends true only when no weather code was matched and the icon code is still 0.
        entry.isNight = (entry.iconCode == 0);
    }

    /**
     * The stations fetched are passed to requestData, but the reports are looked up through the
     * station map read back from the place, and every parsed record is appended to the caller's
     * list before the nearest one is chosen.
     */
    private String fetchNearestStation(Place place, List<WeatherRecord> records) {
        Set<Station2> stations = this.fetchStations(place, this.maxDistanceKm);
        this.requestData(place, System.currentTimeMillis(), 0L, stations);
        Map<String, Station2> providerStations = place.getStationMap();
        if (null == providerStations || providerStations.isEmpty()) {
            return null;
        }
        List<WeatherRecord> awcRecords = this.parseMetars(providerStations);
        records.addAll(awcRecords);
        // The empty id marks that no station has been picked yet, so the first reporting station
        // wins whatever the starting distance.
        int closestDist = -1;
        String closestStationId = "";
        for (WeatherRecord wxRecord : awcRecords) {
            Station2 src = providerStations.get(Station2.makeKey(this.info, wxRecord.locationName));
            if (null == src) {
                continue;
            }
            int dist = WeatherUnits.haversineDistance(src.longitude, src.latitude, place.getLongitude(), place.getLatitude(), false);
            // A strict comparison keeps the earlier station on equal distances.
            if (closestStationId.length() == 0 || closestDist > dist) {
                closestStationId = src.getKey();
                closestDist = dist;
            }
        }
        if (closestStationId.length() > 0) {
            Set<String> idSet = new HashSet<>(1);
            idSet.add(Station2.makeKey(this.info, closestStationId));
            // Only the single nearest station is merged into the place, and the place is saved
            // even when no report matched a known station.
            place.mergeSources(idSet);
        }
        place.saveToProvider(this.context);
        return closestStationId.length() == 0 ? null : Station2.makeKey(this.info, closestStationId);
    }

    /**
     * Each cover value raises the icon code to its own level only when the current code is lower,
     * and CAVOK, CLR and NSC reset it to 0 only from 100 or below (below 100 for CLR). A code such
     * as 501 from "-RA" is therefore kept after OVC.
     */
    private void applySkyCondition(WeatherRecord entry, String cond) {
        if (null == cond) {
            return;
        }
        if (cond.equals("CAVOK")) {
            if (entry.iconCode <= 100) {
                entry.iconCode = 0;
            }
        } else if (cond.equals("SKC")) {
            if (entry.iconCode < 100) {
                entry.iconCode = 100;
            }
        } else if (cond.equals("CLR") && entry.iconCode < 100 || cond.equals("NSC") && entry.iconCode <= 100) {
            entry.iconCode = 0;
        } else if (cond.equals("FEW")) {
            if (entry.iconCode < 101) {
                entry.iconCode = 101;
            }
        } else if (cond.equals("SCT")) {
            if (entry.iconCode < 102) {
                entry.iconCode = 102;
            }
        } else if (cond.equals("BKN")) {
            if (entry.iconCode < 103) {
                entry.iconCode = 103;
            }
        } else if (cond.equals("OVC") && entry.iconCode < 104 || cond.equals("OVX") && entry.iconCode < 104 || cond.equals("VV") && entry.iconCode < 104) {
            entry.iconCode = 104;
        }
        // Night is true for a code of 0 and also for CAVOK or NSC, so SKC, which sets 100, leaves
        // it false.
        entry.isNight = (entry.iconCode == 0 || cond.equals("CAVOK") || cond.equals("NSC"));
    }

    //
    // abstract AbstractMeteoProvider overrides
    //
    @Override
    ValueHolder buildModel(Place place, DataBuffer buffer) {
        // The label is the nearest station's key, or null when no report matched, and index is 0
        // or -1 to match; the records parsed on the way go into the buffer's list for this place.
        ValueHolder result = new ValueHolder();
        result.label = this.fetchNearestStation(place, buffer.getLocationData(place));
        result.index = (result.label == null ? -1 : 0);
        return result;
    }

    /**
     * Each record is filed under the key built from its provider and location name, and the result
     * is true when at least one displayable record was parsed.
     */
    @Override
    boolean parseEntries(Map<String, Station2> stations, DataBuffer buffer) {
        List<WeatherRecord> list = this.parseMetars(stations);
        for (WeatherRecord entry : list) {
            buffer.addToMatchingLocations(Station2.makeKey(entry.provider, entry.locationName), entry);
        }
        return !list.isEmpty();
    }

    /**
     * A place counts as supported whenever the station query returned a set, even an empty one;
     * anything thrown while fetching or in requestData is printed and treated as unsupported
     * unless the set was already assigned.
     */
    @Override
    boolean isSupported(Place place) {
        Set<Station2> stations = null;
        try {
            stations = this.fetchStations(place, this.maxDistanceKm);
            this.requestData(place, System.currentTimeMillis(), 0L, stations);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return stations != null;
    }


    // no filtering by date
    @Override
    int getStartOffset(Place place, DataBuffer existing) {
        return -1;
    }


    // no filtering by date
    @Override
    int getEndOffset(Place place, DataBuffer existing) {
        return -1;
    }
}
