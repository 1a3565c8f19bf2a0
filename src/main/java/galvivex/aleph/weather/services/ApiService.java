/*
 * Answers requests from other apps, sent as intents to this IntentService. There are three kinds:
 * list the stored places, read stored weather for one place and time, or start a data refresh.
 * Weather and refresh requests carry a geo: URI whose location part is AUTO, DEFAULT, a lat,lon
 * pair or name words, optionally followed by ?-separated, &-joined options. Each of those two
 * request types walks the locations_all cursor to pick a place. Replies go out as WEATHER_DATA or
 * LOCATIONS_DATA broadcasts that echo request_tag and are limited to receiver_package when it is
 * given. Refreshes are throttled through comma-separated timestamp lists in generic storage:
 * readStoredValue reads them, isUpdateAllowed checks them and recordUpdate appends to them.
 */
package galvivex.aleph.weather.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

public class ApiService extends IntentService {

    /**
     * Set only in onCreate on API 23 and later; onDestroy treats a non-null value as proof that
     * the service went foreground and must leave it.
     */
    NotificationCompat.Builder notificationBuilder=null;

    /**
     * Rewrites "-" ranges with spaces around the dash, so "40-60" becomes "40 - 60". Text with no
     * dash, or with only a trailing dash such as "5-" (split drops the empty tail), comes back
     * unchanged.
     */
    private String padDashes(String source)
    {
        String[] chunks=source.split("-");
        if (chunks.length<2)
            return source;
        String result=chunks[0];
        for (int ii=1;ii<chunks.length;ii++)
            result+=" - "+chunks[ii];
        return result;

    }

    /**
     * Reads the "value" column of the generic storage row keyed 104 for current-only updates or
     * 105 for full updates. Returns "" when there is no row or the value is null, so callers only
     * need a length check. The cursor is closed in finally even if the query throws.
     */
    private String readStoredValue(boolean forCurrents)
    {
        //read values...
        Cursor cr=null;
        String data="";
        try {
            cr = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), null, "key=?", new String[]{Integer.toString(forCurrents ? 104 : 105)}, null);
            if (cr!=null && cr.moveToFirst())
            {
                String last=cr.getString(cr.getColumnIndex("value"));
                if (last!=null)
                { //data points
                    data=last;
                }
            }

        } finally {
            if (cr!=null)
                cr.close();
        }
        return data;

    }

    /**
     * Validates the geo: URI and resolves it to a place id. It then picks a current-only or full
     * update from the upd= options, applies the quota and 5-second checks, records the update and
     * hands the work to UpdaterData. Every failure ends in an error broadcast and an early return.
     */
    private void refreshWeather(Intent request) {
        Uri reqData=request.getData();
        if (reqData==null) {
            sendError(null, request,"Invalid request, no data defined");
            return;
        }

            String gdata=reqData.toString();
            //check geo start
            if (!gdata.startsWith("geo:"))
            {

                sendError(null, request,"Invalid request, should start with geo part");
                return;
            }
            //check if options are defined
            int pos=gdata.indexOf("?");
            // Takes the text between "geo:" and the first "?", so "geo:48.1,11.5?upd=all" gives
            // location "48.1,11.5" and options "upd=all".
            String location=gdata.substring(4,pos!=-1?pos:gdata.length());
            if (location.length()==0) {
                sendError(null, request,"Invalid request, incorrect location part");
                return;
            }
            // Plus signs become spaces so URI-style encoded names such as "New+York" can match
            // stored place names.
            location=location.replace("+"," ");
            String options= "";
            if (pos!=-1)
                options= gdata.substring(pos + 1);
            String[] params=null;
            // params stays null when there is no "?" or nothing follows it; whitespace around each
            // "&" is dropped by the split pattern.
            if (pos!=-1 && options.length()>0)
                params= options.split("\\s*&\\s*");
            //find the place in the places list

            int placeId=-1;
            //get geoposition from the places
            Cursor cr=null;
            try {
                cr = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
                if (cr!=null && cr.moveToFirst())
                {
                    //first try locations where auto-location is used...
                    boolean autoMissing=false;
                    // AUTO takes the first row whose type is one of the two phone-location types.
                    // An out-of-range type index throws, and the catch below only prints it, so
                    // placeId keeps whatever value it had at that point.
                    if (location.equals("AUTO"))
                    {
                        do {
                            int ltypei=cr.getInt(cr.getColumnIndex("type"));
                            final Place.LocationType locType= Place.LocationType.values()[ltypei];
                            if (locType.equals(Place.LocationType.PHONE_LOCATION_AUTO_TZ) || locType.equals(Place.LocationType.PHONE_LOCATION_MANUAL_TZ))
                            {
                                placeId =cr.getInt(cr.getColumnIndex("_id"));
                                break;
                            }
                        } while (cr.moveToNext());
                        //no auto-location place, fall back to the default one
                        autoMissing = placeId==-1;
                    }
                    // Reached for DEFAULT, or for AUTO when no phone-location place exists. The
                    // cursor is rewound because the AUTO scan may have left it at the end, and the
                    // loop ends with -1 when no row's _id equals the configured default.
                    if (placeId==-1 && (autoMissing || location.equals("DEFAULT")))
                    {
                        cr.moveToFirst();
                        //return default location
                        int defaultLocation=new AppSettings(this).defaultLocation;
                        while (true) {
                            int placeIdx = cr.getInt(cr.getColumnIndex("_id"));
                            if (placeIdx == defaultLocation) {
                                //found
                                placeId = cr.getInt(cr.getColumnIndex("_id"));
                                break;
                            }
                            if (!cr.moveToNext()) {
                                placeId=-1;
                                break;
                            }
                        }
                    } else if (placeId==-1) {
                        //try lat&lon, otherwise the name

                        //first check if location if coordinates
                        String[] values=location.split(",");
                        String searchBy ="name";
                        double lat, lon;
                        lat=lon=0;
                        iterLabel:while (true) {
                            if (values.length == 2) {
                                try {
                                    lat = Double.parseDouble(values[0]);
                                    lon = Double.parseDouble(values[1]);
                                    searchBy="lat_lon";
                                } catch (NumberFormatException ee) {
                                    //do not search by coords
                                    searchBy="name";
                                }
                            }

                            switch (searchBy) {
                                case "name":
                                    if (cr.getString(cr.getColumnIndex("name")).contains(values[0]) && cr.getString(cr.getColumnIndex("name")).contains(values[values.length - 1])) {
                                        //found
                                        placeId =cr.getInt(cr.getColumnIndex("_id"));
                                        break iterLabel;
                                    }
                                    break;
                                case "lat_lon":
                                    // Exact double equality, so "48.1,11.5" only finds a row
                                    // stored with precisely those values, not a nearby point.
                                    if (cr.getDouble(cr.getColumnIndex("lat"))==lat && cr.getDouble(cr.getColumnIndex("lon"))==lon) {
                                        //found
                                        placeId =cr.getInt(cr.getColumnIndex("_id"));
                                        break iterLabel;
                                    }
                                    break;
                            }



                            if (!cr.moveToNext()) {
                                placeId=-1;
                                break;
                            }
                        }
                    }
                } else {
                    // No stored places at all: the finally block still closes the cursor before
                    // the return takes effect.
                    sendError(null, request, "No locations found, please add the location first");
                    return;
                }

            } catch (Throwable e)
            {
                e.printStackTrace();
            } finally {
                if (cr!=null)
                    cr.close();
            }


            // After the error, the caller also gets the full place list so it can retry with a
            // name or coordinates that exist.
            if (placeId==-1) {
                sendError(null, request,"Location not found");
                sendLocations(request); //send locations
                return;
            }

            // Current-only is the default; the first parameter starting with upd=all or
            // upd=current decides and ends the scan. Because it is a prefix test, "upd=allx" also
            // counts as all.
            boolean currentsOnly=true; //fast current processing
            if (params!=null)
                for (String param : params) {
                if (param.startsWith("upd=all")) {
                    currentsOnly=false;
                    break;
                }
                if (param.startsWith("upd=current")) {
                    currentsOnly=true;
                    break;
                }
            }

            // Quota check against the list for the chosen kind (50 current-only or 25 full
            // requests per day, see isUpdateAllowed).
            if (!isUpdateAllowed(currentsOnly))
            {
                sendError(null, request,"API used too much, please wait");
                return;
            }
        //check if updated recently -> updated n seconds ago
        long diff=System.currentTimeMillis()-ProviderQueries.getDateUpdate(this, -1, -1, true);
        if (diff<1000*5) //5 sec
        {
            sendError(null, request,"Updated seconds ago");
            return;
        }
            // Recording happens only after both checks pass, so rejected requests do not use up
            // the quota.
            recordUpdate(currentsOnly);
        // UpdaterData receives the resolved place id, an API flag and, for current-only requests,
        // a flag limiting the update to current data.
        Intent upd=new Intent(this, UpdaterData.class);
        upd.setAction("ApiService");
        upd.putExtra("galvivex.aleph.weather.PLACE", placeId);
        upd.putExtra("galvivex.aleph.weather.API_UPDATE", true);
        if (currentsOnly)
            upd.putExtra("galvivex.aleph.weather.UPDATE_ONLY_CURRENTS", true);
        UpdaterData.startUpdate(this, upd, true);




    }

    /**
     * Builds the same reply frame as sendWeather (action, api_version 1, echoed tag, optional
     * package) with error_desc set to the message. Place fields are added only when a place is
     * given, which is not the case for failures before a place was resolved.
     */
    private void sendError(Place place, Intent request, String error) {
        String receiverPackage=request.getStringExtra("receiver_package");
        String tag=request.getStringExtra("request_tag");
        Intent resultIntent = new Intent();
        resultIntent.setAction("galvivex.aleph.weather.WEATHER_DATA");
        resultIntent.putExtra("api_version", 1);
        if (tag!=null)
            resultIntent.putExtra("request_tag", tag);
        if (receiverPackage!=null)
            resultIntent.setPackage(receiverPackage);

        resultIntent.putExtra("error_desc", error);
        if (place!=null) {
            resultIntent.putExtra("place_name", place.getName());
            resultIntent.putExtra("place_lon", place.getLongitude());
            resultIntent.putExtra("place_lat", place.getLatitude());
            resultIntent.putExtra("place_autofollow", place.usesPhoneLocation() ? 1 : 0);
        }
        sendBroadcast(resultIntent);
    }

    /**
     * Reads the row the cursor currently points at, so the caller must have positioned it first.
     * Values are converted to the user's units and put into a WEATHER_DATA broadcast; optional
     * fields are skipped when their column is empty, zero or below a threshold.
     */
    private void sendWeather(Place place, Cursor cr, Intent request, boolean currentData, boolean forDay) {
        String receiverPackage=request.getStringExtra("receiver_package");
        String tag=request.getStringExtra("request_tag");

        WeatherSettings unts=((WeatherApplication)getApplication()).getUpdater();
        Intent resultIntent = new Intent();
        resultIntent.setAction("galvivex.aleph.weather.WEATHER_DATA");
        resultIntent.putExtra("api_version", 1);
        if (tag!=null)
            resultIntent.putExtra("request_tag", tag);
        if (receiverPackage!=null)
            resultIntent.setPackage(receiverPackage);

        //basic info
        resultIntent.putExtra("error_desc", "OK");
        resultIntent.putExtra("place_name", place.getName());
        resultIntent.putExtra("place_lon", place.getLongitude());
        resultIntent.putExtra("place_lat", place.getLatitude());
        resultIntent.putExtra("place_autofollow", place.usesPhoneLocation() ? 1 : 0);
        resultIntent.putExtra("updated", ProviderQueries.getDateUpdate(this, place.getLatitude(), place.getLongitude(), true));

        //weather info
        resultIntent.putExtra("weather_desc", cr.getString(cr.getColumnIndex("w_desc")));
        resultIntent.putExtra("weather_id", cr.getInt(cr.getColumnIndex("w_id")));
        // forDay takes precedence: a daily request is labelled "daily" whatever currentData holds.
        resultIntent.putExtra("type", forDay ? "daily" : (currentData ? "current" : "hourly"));
        resultIntent.putExtra("is_day", cr.getString(cr.getColumnIndex("isday")));
        //pass time and units as well
        resultIntent.putExtra("units", (unts.use24HourTime? "24h" : "12h") + "|" + unts.temperatureUnit + "|" + unts.pressureUnit + "|" + unts.windSpeedUnit + "|" + unts.precipitationUnit+ "|"+(unts.feelsLikeAsTemperature? "FL" : "NONE")+ "|"+ unts.dateFormat+ "|"+ unts.displaySeparator);
        resultIntent.putExtra("datetime", cr.getLong(cr.getColumnIndex("_id")));
        long sunrise=cr.getLong(cr.getColumnIndex("sunrise"));
        long sunset=cr.getLong(cr.getColumnIndex("sunset"));
        // A stored zero means no sunrise or sunset value, so the extra is left out rather than
        // sent as 0.
        if (sunrise!=0) {
            resultIntent.putExtra("sunrise", sunrise);
        }
        if (sunset!=0) {
            resultIntent.putExtra("sunset", sunset);
        }

        //current data only
        if (!forDay)
            resultIntent.putExtra("temp", Double.valueOf(WeatherUnits.convertFromKelvin(cr.getDouble(cr.getColumnIndex("temp_high")), unts.temperatureUnit)).intValue());
        resultIntent.putExtra("temp_max", Double.valueOf(WeatherUnits.convertFromKelvin(cr.getDouble(cr.getColumnIndex("temp_high")), unts.temperatureUnit)).intValue());
        resultIntent.putExtra("temp_min", Double.valueOf(WeatherUnits.convertFromKelvin(cr.getDouble(cr.getColumnIndex("temp_low")), unts.temperatureUnit)).intValue());
        // Format is "max|min", or one value used for both. Both raw values must exceed 10,
        // otherwise no dewpoint is sent; a parse failure is printed and skipped so the rest of the
        // reply still goes out.
        String dews=cr.getString(cr.getColumnIndex("dewpoint_str"));
        if (dews.length()>0)
        {
            String[] split=dews.split("\\|");
            try {
                double dew_max = Double.parseDouble(split[0]);
                double dew_min = Double.parseDouble(split.length > 1 ? split[1] : split[0]);
                if (((dew_max > 10 && dew_min > 10))) {
                    //returns current dewpoint
                    if (!forDay)
                        resultIntent.putExtra("dewpoint", Double.valueOf(WeatherUnits.convertFromKelvin(dew_max, unts.temperatureUnit)).intValue());

                    resultIntent.putExtra("dewpoint_max", Double.valueOf(WeatherUnits.convertFromKelvin(dew_max, unts.temperatureUnit)).intValue());
                    resultIntent.putExtra("dewpoint_min", Double.valueOf(WeatherUnits.convertFromKelvin(dew_min, unts.temperatureUnit)).intValue());
                }
            } catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        String humstr=cr.getString(cr.getColumnIndex("humidity_str"));
        if (humstr.length()>0)
        {
            // The final character is dropped before dash padding, so "40-60%" is sent as "40 -
            // 60".
            resultIntent.putExtra("humidity", padDashes(humstr.substring(0, humstr.length() - 1)));
        }
        String press=cr.getString(cr.getColumnIndex("pressure_str"));
        if (press.length()>0)
        {
            // The text after the last space is cut off, so "1010-1015 hPa" becomes "1010 - 1015";
            // text without a space is kept whole.
            int sp=press.lastIndexOf(" ");
            resultIntent.putExtra("pressure", padDashes(sp!=-1?press.substring(0,sp):press));
        }
        String wspeed=cr.getString(cr.getColumnIndex("wind_speed_str"));
        if (wspeed.length()>0)
        {
            int sp=wspeed.lastIndexOf(" ");
            resultIntent.putExtra("windspeed", padDashes(sp!=-1?wspeed.substring(0,sp):wspeed));
        }
        String gust=cr.getString(cr.getColumnIndex("wind_gust"));
        if (gust.length()>0)
        {
            int sp=gust.lastIndexOf(" ");
            // Gust text loses its trailing word the same way but is sent without dash padding.
            resultIntent.putExtra("windspeed_gusts", sp!=-1?gust.substring(0,sp):gust);
        }
        String windDeg=cr.getString(cr.getColumnIndex("wind_deg"));
        if (windDeg.length()>0)
        {
            resultIntent.putExtra("wind_degree", windDeg);
        }
        String cl=cr.getString(cr.getColumnIndex("clouds_str"));
        if (cl.length()>0)
        {
            resultIntent.putExtra("cloudiness", cl);
        }
        try {
            double rains = cr.getDouble(cr.getColumnIndex("precipitation"));
            // Amounts of 0.1 or less are treated as none and not sent.
            if (rains > 0.1) {
                resultIntent.putExtra("precipitation", WeatherUnits.convertPrecipitation(rains, unts.precipitationUnit));
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        int pops=cr.getInt(cr.getColumnIndex("prob_rs"));
        // A zero probability is omitted; uvi below zero is treated as unknown and left out.
        if (pops>0) {
            resultIntent.putExtra("POP", pops);
        }
        int uvi=cr.getInt(cr.getColumnIndex("uvi"));
        if (uvi>=0)
            resultIntent.putExtra("uvi", uvi);
        try {
            double visib = cr.getDouble(cr.getColumnIndex("visib"));
            if (visib > 0.1) {
                // The stored value is divided by 1000 before formatting, so 10000 is passed as
                // 10.0; 0.1 or less is omitted.
                resultIntent.putExtra("visibility", WeatherUnits.formatDistance(this, visib / 1000.0, unts.distanceUnit));
            }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        // Same "max|min" scheme and above-10 rule as the dewpoint, with an extra null check on the
        // column.
        String feel = cr.getString(cr.getColumnIndex("feelslike_str"));
        if (feel!=null && feel.length()>0)
        {
            String[] split=feel.split("\\|");
            try {
                double dew_max = Double.parseDouble(split[0]);
                double dew_min = Double.parseDouble(split.length > 1 ? split[1] : split[0]);
                if (((dew_max > 10 && dew_min > 10))) {
                    //returns current feels-like temperature
                    if (!forDay)
                        resultIntent.putExtra("feelslike", Double.valueOf(WeatherUnits.convertFromKelvin(dew_max, unts.temperatureUnit)).intValue());

                    resultIntent.putExtra("feelslike_max", Double.valueOf(WeatherUnits.convertFromKelvin(dew_max, unts.temperatureUnit)).intValue());
                    resultIntent.putExtra("feelslike_min", Double.valueOf(WeatherUnits.convertFromKelvin(dew_min, unts.temperatureUnit)).intValue());
                }
            } catch (Throwable e)
            {
                e.printStackTrace();
            }
        }

        sendBroadcast(resultIntent);


    }

    /**
     * Sends four pipe-joined lists built in cursor order, where the i-th entry of each list
     * describes the same place. For two places the lists could be names "Home|Paris", coords
     * "48.1,11.5|48.8,2.3" and autofollow "1|0". Spaces are removed from names. Any exception
     * becomes an "Application error" reply.
     */
    private void sendLocations(Intent request) {
       Cursor cr = null;
        try {
            cr = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (cr!=null && cr.moveToFirst()) {
                String names="";
                String coords="";
                String autoLocation="";
                String tzs="";
                do {
                    Place plc=new Place(cr);
                    // The separator is added only once the list is non-empty, so no list starts
                    // with "|".
                    names+=(names.length()>0?"|":"")+plc.getName().replace(" ","");
                    coords+=(coords.length()>0?"|":"")+Double.toString(plc.getLatitude())+","+Double.toString(plc.getLongitude());
                    autoLocation+=(autoLocation.length()>0?"|":"")+(plc.usesPhoneLocation()?"1":"0");
                    tzs+=(tzs.length()>0?"|":"")+(plc.getTimeZoneId());

                } while (cr.moveToNext());
                //send
                String receiverPackage=request.getStringExtra("receiver_package");
                String tag=request.getStringExtra("request_tag");
                Intent resultIntent = new Intent();
                resultIntent.setAction("galvivex.aleph.weather.LOCATIONS_DATA");
                resultIntent.putExtra("api_version", 1);
                if (tag!=null)
                    resultIntent.putExtra("request_tag", tag);
                if (receiverPackage!=null)
                    resultIntent.setPackage(receiverPackage);

                resultIntent.putExtra("names", names);
                resultIntent.putExtra("coords", coords); //coords separated by ,
                resultIntent.putExtra("autofollow", autoLocation);
                resultIntent.putExtra("timezone", tzs);

                sendBroadcast(resultIntent);

            } else {
                sendError(null, request, "No locations found, please add the location first");

            }

        } catch (Throwable e) {
            e.printStackTrace();
            sendError(null, request, "Application error " + e.getMessage());
        } finally {
            if (cr!=null)
                cr.close();
        }


    }

    /**
     * Returns true when there is no history or fewer entries than the limit (50 current-only, 25
     * full). Otherwise unparseable entries count as now. It refuses when the newest entry is under
     * 7000 ms old, and allows only when fewer than the limit fall within the last 24 hours. For
     * example, 50 entries with the newest 3 s old give false, while 50 entries with 5 older than a
     * day give true. An exception is logged and yields false through res.
     */
    private boolean isUpdateAllowed(boolean forCurrents) {
        boolean res=false;
        try {
            //read values...
            String data=readStoredValue(forCurrents);
            if (data!=null && data.length()>0) {
                //ok maximum currents - 50, details -25
                String[] lastuds = data.split(",");
                if (lastuds.length < (forCurrents ? 50 : 25)) {
                    //below the limit, allowed
                    return true;
                }
                //check last-diff>7-sec & day check
                long mindate = System.currentTimeMillis();
                int forDay = 0;
                long maxdate = -1;
                for (String sdate : lastuds) {
                    long ddat = mindate;
                    try {
                        ddat = Long.parseLong(sdate);
                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                    }
                    if (maxdate == -1 || maxdate < ddat)
                        maxdate = ddat;
                    if (mindate - ddat < 24 * 60 * 60 * 1000)
                        forDay++;

                }
                if (mindate - maxdate < 7000) {
                    return false;
                }
                return forDay < (forCurrents ? 50 : 25);
            }

            return true;
        } catch (Throwable e)
        {
            WeatherApplication.logWarn("ApiService", "check", e);
        }
        return res;
    }

    /**
     * Resolves the geo: URI to a Place like refreshWeather, but also builds the Place object. It
     * turns date= and time= options into a timestamp plus current, daily or hourly mode, queries
     * weather_extended_info and replies with sendWeather or an error.
     */
    private void getWeather(Intent request) {
        Uri reqData=request.getData();
        if (reqData==null) {
            sendError(null, request,"Invalid request, no data defined");
            return;
        }

        String gdata=reqData.toString();
        //check geo start
        if (!gdata.startsWith("geo:"))
        {

            sendError(null, request,"Invalid request, should start with geo part");
            return;
        }
        //check if options are defined
        int pos=gdata.indexOf("?");
        String location=gdata.substring(4,pos!=-1?pos:gdata.length());
        if (location.length()==0) {
            sendError(null, request,"Invalid request, incorrect location part");
            return;
        }
        location=location.replace("+"," ");
        String options= "";
        if (pos!=-1)
            options= gdata.substring(pos + 1);
        String[] params=null;
        if (pos!=-1 && options.length()>0)
            params= options.split("\\s*&\\s*");
        //find the place in the places list

        boolean currentData=true;
        boolean forDay=false;
        long time=0;
        int placeId=-1;
        Place placeRes=null;
        //get geoposition from the places
        Cursor cr=null;
        try {
            cr = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (cr!=null && cr.moveToFirst())
            {
                //first try locations where auto-location is used...
                boolean autoMissing=false;
                if (location.equals("AUTO"))
                {
                    do {
                        final Place.LocationType locType= Place.LocationType.values()[cr.getInt(cr.getColumnIndex("type"))];
                        if (locType.equals(Place.LocationType.PHONE_LOCATION_AUTO_TZ) || locType.equals(Place.LocationType.PHONE_LOCATION_MANUAL_TZ))
                        {
                            placeId =cr.getInt(cr.getColumnIndex("_id"));
                            // placeRes, not placeId, is what the later checks rely on, so a Place
                            // is built at each match.
                            placeRes=new Place(cr);
                            break;
                        }
                    } while (cr.moveToNext());
                    //no auto-location place, fall back to the default one
                    autoMissing = placeRes==null;
                }
                // Unlike refreshWeather, a default scan that finds nothing leaves placeRes null
                // without resetting placeId; the placeRes check below catches it.
                if (placeId==-1 && (autoMissing || location.equals("DEFAULT")))
                {
                    cr.moveToFirst();
                    //return default location
                    int defaultLocation=new AppSettings(this).defaultLocation;
                    while (true) {
                        int placeIdx = cr.getInt(cr.getColumnIndex("_id"));
                        if (placeIdx == defaultLocation) {
                            //found
                            placeId = cr.getInt(cr.getColumnIndex("_id"));
                            placeRes=new Place(cr);
                            break;
                        }
                        if (!cr.moveToNext())
                            break;
                    }
                } else if (placeId==-1 && placeRes==null) {
                    //try lat&lon, otherwise the name

                    //first check if location if coordinates
                    String[] values=location.split(",");
                    String searchBy ="name";
                    double lat, lon;
                    lat=lon=0;
                    iterLabel:while (true) {
                        if (values.length == 2) {
                            try {
                                lat = Double.parseDouble(values[0]);
                                lon = Double.parseDouble(values[1]);
                                searchBy="lat_lon";
                            } catch (NumberFormatException ee) {
                                //do not search by coords
                                searchBy="name";
                            }
                        }

                        switch (searchBy) {
                            case "name":
                                if (cr.getString(cr.getColumnIndex("name")).contains(values[0]) && cr.getString(cr.getColumnIndex("name")).contains(values[values.length - 1])) {
                                    //found
                                    placeId =cr.getInt(cr.getColumnIndex("_id"));
                                    placeRes=new Place(cr);
                                    break iterLabel;
                                }
                                break;
                            case "lat_lon":
                                if (cr.getDouble(cr.getColumnIndex("lat"))==lat && cr.getDouble(cr.getColumnIndex("lon"))==lon) {
                                    //found
                                    placeId =cr.getInt(cr.getColumnIndex("_id"));
                                    placeRes=new Place(cr);
                                    break iterLabel;
                                }
                                break;
                        }



                        if (!cr.moveToNext())
                            break;
                    }
                }
            } else {
                sendError(null, request, "No locations found, please add the location first");
                return;
            }

        } catch (Throwable e)
        {
            e.printStackTrace();
        } finally {
            if (cr!=null)
                cr.close();
        }

        // placeRes is null here, so the error carries no place fields; the place list follows so
        // the caller can correct the request.
        if (placeRes==null) {
            sendError(placeRes, request,"Location not found");
            sendLocations(request); //send locations
            return;
        }

        // The first date= or time=now option, and any time=<unix> option, ends the scan.
        // date=tomorrow+N and time=today-H or time=tomorrow-H continue, so a later option can
        // override them.
        boolean hourlyRequested=false;
        if (params!=null) {
            //day offsets and hours keep looking, a later parameter may override them
            boolean stopped=false;
            for (String param : params) {

                if (param.startsWith("date=")) {
                    // startsWith with offset 5 tests the text right after "date=".
                    if (param.startsWith("today", 5)) {
                        time = WeatherUnits.startOfDay(System.currentTimeMillis(), placeRes);
                        forDay = true;
                    } else if (param.startsWith("tomorrow+", 5)) {
                        //n days
                        String timearg = param.substring(14);
                        try {
                            int days = Integer.parseInt(timearg);
                            if (days > 4) //only 5 days in future supported!
                                days = 4;
                            time = WeatherUnits.startOfDay(System.currentTimeMillis() + (days + 1) * 24 * 60 * 60 * 1000, placeRes);
                            forDay = true;
                        } catch (Throwable e) {
                            sendError(placeRes, request, "Invalid day format");
                            return;
                        }
                        // continue skips the stop marking below, so stopped stays false unless a
                        // later option sets it.
                        continue;
                    } else if (param.startsWith("tomorrow", 5)) {
                        time = WeatherUnits.startOfDay(System.currentTimeMillis() + 24 * 60 * 60 * 1000, placeRes);
                        forDay = true;
                    } else {
                        //UNIX date
                        String timearg = param.substring(5);
                        try {
                            time = WeatherUnits.startOfDay(Long.parseLong(timearg) * 1000, placeRes);
                            forDay = true;
                        } catch (Throwable e) {
                            sendError(placeRes, request, "Invalid UNIX date");
                            return;
                        }
                    }
                    // Any date= option other than tomorrow+N ends the scan here with a daily
                    // request.
                    currentData = false;
                    stopped = true;
                    break;
                }
                if (param.equals("time=now")) {
                    currentData = true;
                    time = System.currentTimeMillis();
                    forDay = false;
                    stopped = true;
                    break;
                } else if (param.startsWith("time=")) {
                    //hourly data!
                    String timearg = param.substring(5);
                    // Relative hours: "time=today-10" gives the start of today for the place plus
                    // 10 hours; 6 and 9 are the lengths of "today-" and "tomorrow-".
                    if (timearg.startsWith("today-") || timearg.startsWith("tomorrow-")) {
                        //today 10
                        boolean isToday = timearg.startsWith("today-");
                        String hourdata = timearg.substring(isToday ? 6 : 9);
                        try {
                            int hour = Integer.parseInt(hourdata);
                            time = WeatherUnits.startOfDay(System.currentTimeMillis() + (isToday ? 0 : 24 * 60 * 60 * 1000), placeRes) + hour * 60 * 60 * 1000;
                            forDay = false;
                            currentData = false;
                            hourlyRequested = true;
                        } catch (Throwable e) {
                            sendError(placeRes, request, "Invalid hour format");
                            return;
                        }
                    } else {
                        //UNIX date
                        try {
                            // Absolute hourly times are used as given, in seconds, without
                            // snapping to a day or hour.
                            time = Long.parseLong(timearg) * 1000;
                        } catch (Throwable e) {
                            sendError(placeRes, request, "Invalid UNIX date");
                            return;
                        }
                        forDay = false;
                        currentData = false;
                        hourlyRequested = true;
                        stopped = true;
                        break;
                    }
                }

            }
            // With options present but none that stopped the scan, current mode is switched off,
            // so tomorrow+N or a relative hour stays daily or hourly.
            if (!stopped)
                currentData = false;
        } else {
            time = System.currentTimeMillis();
        }
        // A zero time with a mode chosen means the input itself gave 0; "time=0", for example,
        // sets hourlyRequested and ends here with wrong_date_format.
        if (time==0 && (currentData || forDay || hourlyRequested))
        {
            sendError(placeRes, request,"wrong_date_format");
            return;
        } else if (time==0)
        {
            time=System.currentTimeMillis();
            currentData=true;
            forDay=false;
        }

        //now start the process of extracting the info
        Cursor cursor=null;
        try {
            // Passes the place id, the time and the ordinal of the chosen InfoType: DAY_DAILY when
            // forDay, else CURRENT when currentData, else TIME_HOURLY.
            cursor = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_extended_info"), null,
                    "a=? b=? c=? d=?", new String[]{Integer.toString(placeId), Long.toString(time),Integer.toString((forDay? DBContentProvider.InfoType.DAY_DAILY: currentData? DBContentProvider.InfoType.CURRENT: DBContentProvider.InfoType.TIME_HOURLY).ordinal()) }, null);
            // Only the first matching row is sent; an empty result reports the requested time and
            // daily flag, and a query failure reports its message.
            if (cursor!=null && cursor.moveToFirst())
            {
                //send it!
                sendWeather(placeRes, cursor, request, currentData, forDay);
            } else {
                //send error - no data
                sendError(placeRes, request,"No data found for="+Long.toString(time)+" daily="+Boolean.toString(forDay));
            }
        } catch (Throwable e)
        {
            sendError(placeRes, request,"application_error="+e.getMessage());
        } finally {
            if (cursor!=null)
                cursor.close();
        }

    }

    /**
     * Rewrites the history for one kind of update. Only entries that parse and are younger than
     * 86,400,000 ms are kept, then the current time is appended, so the stored list never grows
     * past a day of requests. Failures are logged and the request goes ahead without being
     * recorded.
     */
    private void recordUpdate(boolean forCurrents) {
        try {
            String data = readStoredValue(forCurrents);
            String newd = "";
            long mindate = System.currentTimeMillis();
            if (data != null && data.length() > 0) {
                //store only dates for last 24-hrs
                for (String sdate : data.split(",")) {
                    try {
                        long ddat = Long.parseLong(sdate);
                        if (mindate - ddat < 24 * 60 * 60 * 1000) {
                            //still valid
                            newd += (newd.length() > 0 ? "," : "") + Long.toString(ddat);
                        }
                    } catch (NumberFormatException ne) {
                        ne.printStackTrace();
                    }
                }
            }
            // The new entry is appended even when the old list was empty, so a first call stores
            // just the current timestamp.
            newd += (newd.length() > 0 ? "," : "") + Long.toString(mindate);
            //store
            ContentValues cv = new ContentValues();
            cv.put("value", newd);

             // Uses update, not insert, on the same key readStoredValue reads.
             getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), cv, "key=?",
                    new String[]{Integer.toString(forCurrents ? 104 : 105)});
        } catch (Throwable e) {
            WeatherApplication.logError("ApiService", "saveu", e);
        }
    }

    public ApiService() {
        // IntentService uses this name for its worker thread.
        super("ApiService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 23 and later the service runs in the foreground with notification id 10 and an
        // indeterminate progress bar while requests are handled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            notificationBuilder=WeatherNotifications.buildInfoNotification(this, getString(R.string.service_weather_api_processing), null);
            notificationBuilder.setProgress(0,0,true);
            startForeground(10,
                    notificationBuilder.build());
        }
    }


    @Override
    public void onDestroy() {
        try {
                // Leaves the foreground and removes the notification only when onCreate actually
                // went foreground, checked through the builder.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && notificationBuilder!=null)
                {
                    stopForeground(true);
                    notificationBuilder=null;
                }
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one intent at a time. A partial wake lock
     * with a 30-minute timeout keeps the CPU running during the work and is released in finally.
     * An intent without an action is only logged and gets no reply.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        //extras: optional: package (where to send broadcasts), tag
        PowerManager pm=null;
        PowerManager.WakeLock wl=null;
        try {
            //get wake lock
            if (workIntent!=null && workIntent.getAction()!=null) {
                if ((pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)) != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ApiService");
                    wl.acquire(30 * 60 * 1000L /*30 minutes*/);
                }
                // The locale from WeatherSettings is applied before dispatch, so strings built
                // from resources during the request use the user's language.
                WeatherApplication.setLocale(this, new WeatherSettings(this).getLocale());
                switch (workIntent.getAction()) {
                    case "galvivex.aleph.weather.ACTION_GET_LOCATIONS":
                        sendLocations(workIntent);
                        break;
                    case "galvivex.aleph.weather.ACTION_GET_WEATHER":
                        getWeather(workIntent);
                        break;
                    case "galvivex.aleph.weather.ACTION_REFRESH_WEATHER":
                        refreshWeather(workIntent);
                        break;
                    default:
                        // Unknown actions still get an error broadcast, so the caller is not left
                        // waiting.
                        sendError(null, workIntent, "Not supported request");
                        break;
                }
            } else {
                WeatherApplication.logError("ApiService", "ie", null);
            }
        } catch (Throwable e)
        {
            WeatherApplication.logError("ApiService", "handle", e);
        } finally {
            try {
                // Released only if it was created; a failure while releasing is printed so it
                // cannot escape the handler.
                if (pm != null && wl != null) {
                    wl.release();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }
}
