/*
 * Runs weather downloads for the saved places through one provider object per enabled weather
 * source, writing results into the app's content provider. runUpdate is the main path. It reads
 * the places, refreshes phone-based positions when needed, and decides per place whether the
 * source list, daily data or current data are due. It then walks the providers, filling a shared
 * DataBuffer that is flushed after each batch, and finally notifies observers. The location fields
 * are shared state: startLocationUpdates must come before awaitLocationCallback, and
 * stopLocationUpdates ends the session. updateLocations rebuilds source lists, and updateCurrent
 * fetches current conditions for one place.
 */
package galvivex.aleph.weather.meteo.provider;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.geo.lookup.LocationFinder;
import galvivex.aleph.weather.geo.lookup.LocationManagerProvider;
import galvivex.aleph.weather.geo.lookup.TimezoneProvider;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.services.MaintenanceService;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.ValueHolder;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherUnits;

public class MeteoProviderManager {
    private static final String TAG = "MeteoProviderManager";

    private Context context;
    /**
     * Holds one provider instance per accepted source. HashSet iteration order is unspecified, so
     * the order in which providers run, and so the progress they report, is not fixed.
     */
    private Set<AbstractMeteoProvider> providers;
    /**
     * Non-null only between a permitted request in startLocationUpdates and the next
     * stopLocationUpdates.
     */
    private FusedLocationProviderClient locationClient = null;
    /**
     * Written by locationCallback on the main looper and read by the polling loop in
     * awaitLocationCallback. Both fields are reset at the start of every location session.
     */
    private Location lastLocation = null;
    private boolean locationReceived = false;
    private LocationRequest locationRequest;

    /**
     * Keeps the first non-null fix of a result batch. Because the request asks for a single
     * update, one batch normally ends the wait.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    lastLocation = location;
                    locationReceived = true;
                    break;
                }
            }
        }
    };

    public MeteoProviderManager(Context context) {
        this(context, null);
    }
    /**
     * A null filter keeps every source from getAllSources. A filter can only remove sources, so a
     * WeatherProvider outside that fixed list is never built even if it is listed in the filter.
     */
    public MeteoProviderManager(Context context, Set<WeatherProvider> providerFilter) {
        this.context = context;
        providers = new HashSet<AbstractMeteoProvider>(7);
        Set<WeatherProvider> sources = getAllSources();
        for (WeatherProvider info : sources) {
            if(providerFilter != null && !providerFilter.contains(info)) {
                continue;
            }
            addProvider(info);
        }
    }
    /**
     * Builds a map from station id to station, restricted to the ids in sources. When two places
     * share an id, the first place's station wins. For example, places A{s1,s2} and B{s2,s3} with
     * sources {s2,s3} give s2 from A and s3 from B. It returns null, not an empty map, when no
     * place has a station set.
     */
    private Map<String, Station2> collectSourceData(List<Place> locations, Set<String> sources) {
        Map<String, Station2> result = null;
        for(Place loc: locations) {
            Set<Station2> sourcesData = loc.getStationSet();
            if(sourcesData == null) continue;
            if(result == null) {
                result = new HashMap<String, Station2>(sourcesData.size());
            }
            for(Station2 source: sourcesData) {
                if(!sources.contains(source.getStationId())) continue;
                if(result.containsKey(source.getStationId())) continue;
                result.put(source.getStationId(), source);
            }
        }
        return result;
    }
    /**
     * Returns a fresh set on each call, so callers may change it freely.
     */
    public static Set<WeatherProvider> getAllSources() {
        Set<WeatherProvider> sources = new HashSet<WeatherProvider>(7);

        sources.add(WeatherProvider.METNO);
        sources.add(WeatherProvider.NOAA);
        sources.add(WeatherProvider.OWM);
        sources.add(WeatherProvider.WUD);
        sources.add(WeatherProvider.ForecastIO);
        sources.add(WeatherProvider.AWC);
        return sources;
    }

    /**
     * Scans every saved place, skipping places that follow the phone's position. It keeps the one
     * with the smallest haversine distance strictly below max_dist, and on equal distances the
     * earlier row stays. If a row fails to read, the error is logged and the best place found so
     * far is still returned.
     */
    public static Place findNearestLocation(Context context, double lon, double lat, int max_dist) {
        Cursor cursor = null;
        Place info = null;
        int dist = -1;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    info = null;
                    dist = -1;
                    do {
                        Place info1 = new Place(cursor);
                        if (info1.usesPhoneLocation())
                            continue;
                        int dist1 = WeatherUnits.haversineDistance(info1.getLongitude(), info1.getLatitude(), lon, lat, true);
                        if (dist1 >= max_dist)
                            continue;
                        if (dist == -1 || dist1 < dist) {
                            info = new Place(cursor);
                            dist = dist1;
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "cs", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
    /**
     * Asks the provider for places near the given point and keeps the nearest one within max_dist
     * (inclusive here, unlike findNearestLocation). The early break only gives the right answer
     * when the rows come ordered by distance. The result is a placeholder Place whose coordinates
     * are its only meaningful data.
     */
    private Place findCloseLocation(double lon, double lat, int max_dist) {
        Place info = null;
        int dist = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_close_location"), null, "lon=? AND lat=?", new String[]{Double.toString(lon), Double.toString(lat)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    double sel_lon = -1;
                    double sel_lat = -1;
                    do {
                        double llon = cursor.getDouble(cursor.getColumnIndex("place_lon"));
                        double llat = cursor.getDouble(cursor.getColumnIndex("place_lat"));
                        int dist1 = WeatherUnits.haversineDistance(llon, llat, lon, lat, true);
                        if (dist1 <= max_dist) {
                            if (dist == -1 || dist1 < dist) {
                                dist = dist1;
                                sel_lon = llon;
                                sel_lat = llat;
                            }
                        } else {
                            // stop at the first place beyond the limit
                            break;
                        }
                    } while (cursor.moveToNext());
                    // dist stays -1 when not even the first row was in range, so no place is built
                    // and null is returned.
                    if (dist != -1) {
                        info = new Place("N/A", sel_lat, sel_lon, -1000, "NA", Place.LocationType.PHONE_LOCATION_AUTO_TZ);
                    }
                }
            }
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "c_l", e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
    /**
     * Sources whose id is below LAST_NON_REAL are not real providers and are ignored. Values not
     * matched below also add nothing.
     */
    private void addProvider(WeatherProvider info) {
        if(info.getId() < WeatherProvider.LAST_NON_REAL.getId()) return;
        if (info.equals(WeatherProvider.OWM)) providers.add(new OwmProvider(context));
        else if (info.equals(WeatherProvider.METNO)) providers.add(new MetNoProvider(context));
        else if (info.equals(WeatherProvider.NOAA)) providers.add(new NoaaProvider(context));
        else if (info.equals(WeatherProvider.WUD)) providers.add(new WundergroundProvider(context));
        else if (info.equals(WeatherProvider.ForecastIO)) providers.add(new ForecastIoProvider(context));
        else if (info.equals(WeatherProvider.AWC)) providers.add(new AviationWeatherSource(context));
    }
    /**
     * Gets a fix from the fused client first (up to 25 s), then from LocationManagerProvider (up
     * to 60 s), so one call can block for about 85 s. The callback is delivered on the main looper
     * while the wait sleeps, so this must run on a worker thread.
     */
    private void refreshLocation(Place locationInfo, UpdateOptions uo) {
        try {
            Location loc = awaitLocationCallback();
            if(loc == null) {
                loc = awaitLocationFinder();
            }
            if (loc != null) {
                LocationFinder.fillLocationInfo(context, uo, locationInfo, loc);
                // Snaps the fresh fix to a saved place within distance 4, taking its elevation
                // only when none was filled in. The second lookup below runs afterwards, so its
                // coordinates win when both match.
                Place info = findNearestLocation(context, locationInfo.getLongitude(), locationInfo.getLatitude(), 4);
                if(info != null) {
                    locationInfo.setCoordinates(info.getLatitude(), info.getLongitude());
                    if(locationInfo.getElevation() == 0) locationInfo.setElevation(info.getElevation());
                }
                info = findCloseLocation(locationInfo.getLongitude(), locationInfo.getLatitude(), 4);
                if(info != null) {
                    locationInfo.setCoordinates(info.getLatitude(), info.getLongitude());
                }
            }
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "rc", e);
        }
    }
    /**
     * Clears the previous fix first so a stale one cannot end the next wait early. Either fine or
     * coarse permission is enough to request updates. Without Play services, or on any error, no
     * request is made.
     */
    private void startLocationUpdates(UpdateOptions uo) {
        locationReceived = false;
        lastLocation = null;
        try {
            if(!LocationFinder.isPlayServicesAvailable(context)) return;

            locationClient = LocationServices.getFusedLocationProviderClient(context);
            // Create the location request to start receiving updates
            configureLocationRequest(uo);
            boolean mPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
                if (mPermissionGranted) {
                    // Request location updates
                    locationClient.requestLocationUpdates(locationRequest,
                            locationCallback,
                            Looper.getMainLooper());
                } else {
                    // Dropping the client makes stopLocationUpdates a no-op for this session.
                    locationClient = null;
                }
        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "lp", e);
        }
    }

    /**
     * Asks each provider whether it serves the place. The returned index decides the outcome: 0
     * adds the returned label to the place's sources, -1 removes that provider's source, and -10
     * stops asking the remaining providers. Other values are ignored. The place is saved after the
     * merge. The result is true when at least one provider answered 0, even if the save then
     * failed, because the set lives outside the try.
     */
    private boolean fetchFromProviders(Place place, DataBuffer buffer) {
        boolean result;
        Set<String> preferredSources = new HashSet<String>(providers.size());
        try {
            Set<WeatherProvider> forbiddenSources = new HashSet<WeatherProvider>(providers.size());
            for (AbstractMeteoProvider va : providers) {
                UpdateUtils.broadcastProgress(context, null, context.getString(R.string.text_location) + "..." + place.getName(), -1);
                ValueHolder ret = va.buildModel(place, buffer);
                if(ret.index == -10) {
                    break;
                }

                if (ret.index == 0) {
                    preferredSources.add(ret.label);
                } else if (ret.index == -1) {
                    forbiddenSources.add(va.info);
                }
            }
            if (!forbiddenSources.isEmpty()) {
                place.removeSources(forbiddenSources);
            }
            if (!preferredSources.isEmpty()) {
                place.mergeSources(preferredSources);
            }
            place.saveToProvider(context);
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "rc2", e);
        }
        result = !preferredSources.isEmpty();
        return result;
    }
    /**
     * Maps the accuracy option to a priority. HIGH falls back to balanced unless fine permission
     * is held, unlike startLocationUpdates, where coarse permission is enough to proceed. A null
     * option or an unrecognized value also gives balanced.
     */
    private void configureLocationRequest(UpdateOptions uo) {
        locationRequest = LocationRequest.create();
        boolean mPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if(uo != null) {
            switch (uo.locationAccuracy) {
                case "PASSIVE":
                    locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_NO_POWER);
                    break;
                case "LOW":
                    locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_LOW_POWER);
                    break;
                case "BALANCED":
                    locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    break;
                case "HIGH":
                    if (mPermissionGranted) {
                        locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY);
                    } else {
                        locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    }
                    break;
                default:
                    locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                    break;
            }
        }
        else {
            locationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        // Set the update distance
        locationRequest.setSmallestDisplacement(400.0F);
        // Set the number of fixes
        locationRequest.setNumUpdates(1);
        // Requests a single fix at a 30 000 ms interval, ignoring moves under 400 m.
        locationRequest.setInterval(30000L);
    }
    /**
     * Removes the callback and clears the client, so repeated calls do nothing further. It returns
     * without action when Play services are missing, matching startLocationUpdates, which never
     * created a client in that case.
     */
    private void stopLocationUpdates() {
        try {
            if(!LocationFinder.isPlayServicesAvailable(context)) return;
            if (locationClient != null) {
                locationClient.removeLocationUpdates(locationCallback);
                locationClient = null;
            }
        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "lu", e);
        }
    }
    /**
     * Polls every 200 ms until the callback sets the flag or 25 000 ms pass since the start. It
     * returns lastLocation, which is null on timeout, when Play services are missing, or if the
     * sleep is interrupted.
     */
    private Location awaitLocationCallback() {
        try {
            if(!LocationFinder.isPlayServicesAvailable(context)) return null;
            long start = System.currentTimeMillis();
            while (true) {
                if(locationReceived) {
                    break;
                }
                if(start + 25000 > System.currentTimeMillis()) {
                    Thread.sleep(200);
                } else {
                    break;
                }
            }
            if(!locationReceived) {
                WeatherApplication.logWarn(TAG, "get_loc_new:failed", null);
            }
        } catch (Throwable e) {
            WeatherApplication.logError(TAG,"get_loc", e);
        }
        return lastLocation;
    }
    /**
     * The LocationManagerProvider is polled every 200 ms until its status leaves WORKING or 60 000
     * ms pass. A location is returned only when the final status is OK, so a timeout still in
     * WORKING gives null.
     */
    private Location awaitLocationFinder() {
        Location loc = null;
        try {
        LocationManagerProvider locationFinder = new LocationManagerProvider(context);

            long start = System.currentTimeMillis();
            while (true) {
                if (locationFinder.getStatus() != LocationFinder.LocationStatus.WORKING) {
                    break;
                }
                if (start + 60000 > System.currentTimeMillis()) {
                    Thread.sleep(200);
                } else {
                    break;
                }
            }
            if (locationFinder.getStatus() == LocationFinder.LocationStatus.OK) {
                loc = locationFinder.getLocation();
            }
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "get_lo",e );
        }
        return loc;
    }
    /**
     * Returns silently when offline. Otherwise it passes the place to every provider's isSupported
     * and ignores the results. updateCurrent relies on this call to fill a missing station map.
     */
    public void updateProviders(Place location) {
        if (!UpdateUtils.ensureConnected(context, true, false)) {
            return;
        }
        UpdateUtils.broadcastProgress(context, null, context.getString(R.string.text_Updating), -1);

        for (AbstractMeteoProvider va : providers) {
            va.isSupported(location);
        }
    }

    /**
     * A locationId of -1 means every saved place; otherwise only the row with that _id is used.
     * All places share one buffer that is flushed once after the loop. The method returns true if
     * any place gained at least one supported source.
     */
    public boolean updateLocations(int locationId) {
        boolean hasChanges = false;
        Cursor cur = null;
        try {
            Map<Place, List<WeatherRecord>> forecasts;
            cur = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    forecasts = new HashMap<Place, List<WeatherRecord>>(cur.getCount());
                    DataBuffer buffer = new DataBuffer(forecasts);
                    do {
                        if (locationId != -1 && locationId != cur.getInt(cur.getColumnIndex("_id")))
                            continue;
                        Place loc = new Place(cur);
                        forecasts.put(loc, new ArrayList<WeatherRecord>());
                        hasChanges |= fetchFromProviders(loc, buffer);
                    } while (cur.moveToNext());

                    buffer.flushAll(context);
                }
            }
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "rcs", e);
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
        return hasChanges;
    }
    /**
     * Synchronized because the location fields and the provider set are shared by every call on
     * this manager. Notification id 12 is reused, so each title change replaces the same
     * notification. Progress is broadcast only for manual or single-place runs that are not API
     * requests.
     */
    public synchronized boolean runUpdate(int locationId, NotificationCompat.Builder builder, Set<UpdateUtils.UpdateFlag> flags) {
        long now = System.currentTimeMillis();
        boolean hasChanges = false;
        boolean manual = flags.contains(UpdateUtils.UpdateFlag.MANUAL_UPDATE);
        if((manual || locationId != -1) && !flags.contains(UpdateUtils.UpdateFlag.API)) {
            UpdateUtils.broadcastProgress(context, null, context.getString(R.string.text_Updating), -1);
        }
        if(builder != null) {
            builder.setContentTitle(context.getString(R.string.check_internet));
            NotificationManagerCompat.from(context).notify(12, builder.build());
        }
        if (!UpdateUtils.ensureConnected(context, true, false)) {
            return false;
        }
        // a forced re-initialisation refreshes the sources of every location
        boolean redoAll = flags.contains(UpdateUtils.UpdateFlag.FORCE_REINIT);
        if(builder != null) {
            builder.setContentTitle(context.getString(R.string.updating_data_check));
            NotificationManagerCompat.from(context).notify(12, builder.build());
        }

        List<Place> locations = null;

        Cursor cur = null;
        boolean usesLocationProvider = false;
        try {
            // Rows are also filtered by _id in the loop below, so the place list only holds the
            // requested id even if the selection returns more.
            cur = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, (locationId == -1 ? null : "a=?"), (locationId == -1 ? null : new String[]{Integer.toString(locationId)}), null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    locations = new ArrayList<>(locationId != -1 ? 1 : cur.getCount());
                    do {
                        if(locationId != -1 && locationId != cur.getInt(cur.getColumnIndex("_id"))) continue;
                        Place location = new Place(cur);
                        if (!usesLocationProvider && location.usesPhoneLocation()) usesLocationProvider = true;
                        locations.add(location);
                    } while (cur.moveToNext());
                }
            }
        } catch(Throwable e) {
            WeatherApplication.logError(TAG,"ud_ls", e);
            // Any read failure discards partial results, so the run ends below as if there were no
            // places.
            locations = null;
        } finally {
            if(cur != null) {
                cur.close();
            }
        }
        if(locations == null || locations.isEmpty()) {
            // Broadcasting empty text with -1 clears the progress display before the early return.
            UpdateUtils.broadcastProgress(context, builder, "", -1);
            return false;
        }
        final UpdateOptions uo = new UpdateOptions(context);
        Map<Place, List<WeatherRecord>> forecasts = new HashMap<>();
        try {
            // Location updates start once, before the place loop, so a fix can arrive while
            // earlier places are processed. The finally block stops them under the same condition.
            if (usesLocationProvider && ((WeatherApplication)context.getApplicationContext()).isLocationPermitted()) {
                startLocationUpdates(uo);
            }
            DataBuffer buffer = new DataBuffer(forecasts);
            // station details of the locations due for a current update
            Map<String, Station2> stationDetails = new HashMap<String, Station2>(locations.size() * 3);
            // Taken from the first place before any refresh and compared at the end to decide
            // whether maintenance runs.
            long timeForUpdate = locations.get(0).getSourcesUpdateTime();
            for (Place loc : locations) {
                if (loc.usesPhoneLocation() && ((WeatherApplication)context.getApplicationContext()).isLocationPermitted()) {
                    UpdateUtils.broadcastProgress(context, builder, context.getString(R.string.Location_searching), -1);
                    refreshLocation(loc, uo);
                    // Saving here persists the refreshed coordinates before sources or forecasts
                    // are fetched for them.
                    loc.saveToProvider(context);
                }
                buffer.addLocation(loc);

                // enabled marks the daily forecast as due, and currentDue below marks current
                // conditions as due.
                loc.enabled = UpdateUtils.isUpdateDue(context, uo, loc, false, flags);
                Set<WeatherProvider> dailySources = loc.getSourceSet();
                // Sources are rebuilt when forced, when none are stored, or when daily data is due
                // and the last rebuild is over a day old. For example, a rebuild 25 h ago gives 90
                // 000 000 ms, more than 86 400 000. A place still without sources is dropped from
                // the buffer and skipped.
                if (redoAll || dailySources == null || (loc.enabled && now - loc.getSourcesUpdateTime() > DateUtils.DAY_IN_MILLIS)) {
                    // refresh the time zone and the supported sources
                    (new TimezoneProvider(context)).updateTimezone(loc);
                    fetchFromProviders(loc, buffer);
                    dailySources = loc.getSourceSet();
                    if (dailySources == null || dailySources.isEmpty()) {
                        buffer.removeLocation(loc);
                        continue;
                    }
                    // Places whose sources were just rebuilt skip the daily download in the
                    // provider loop below.
                    loc.sourcesRefreshed = true;
                } else {
                    loc.sourcesRefreshed = false;
                }
                loc.currentDue = UpdateUtils.isUpdateDue(context, uo, loc, true, flags);

                // Collects stations for places that need current conditions, keyed by source id
                // with the first place winning. Only the AWC provider reads this map.
                if(loc.enabled || loc.currentDue) {
                    if(loc.currentDue) {
                        Map<String, Station2> locInfoMap = loc.getStationMap();
                        if (locInfoMap != null) {
                            Set<String> sources = loc.getCurrentSources();
                            if (sources != null) {
                                for (String source : sources) {
                                    Station2 srcInfo = locInfoMap.get(source);
                                    if (srcInfo != null && !stationDetails.containsKey(source)) {
                                        stationDetails.put(source, srcInfo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // If every place was dropped there is nothing to fetch. The finally block still stops
            // location updates.
            Set<Place> pendingLocations = buffer.getLocations();
            if (pendingLocations.isEmpty()) {
                return false;
            }
            // progress is an int, so each step truncates. With six providers the step is 16.67,
            // and progress goes 0, 16, 32, 48, 64, 80, 96.
            double iprogress = 100.0 / providers.size();
            int progress = 0;
            // weather forecasts
            for (AbstractMeteoProvider provider: providers) {
                UpdateUtils.broadcastProgress(context, builder, context.getString(R.string.text_Updating), progress);
                progress += iprogress;
                // AWC works on the collected stations once for all places, before the connectivity
                // and auto-update checks, and never takes part in the per-place loop.
                if(provider.info.equals(WeatherProvider.AWC)) {
                    if (!stationDetails.isEmpty()) {
                        if (provider.parseEntries(stationDetails, buffer)) {
                            hasChanges |= buffer.flushBatches(context);
                        }
                    }
                    continue;
                }
                // A lost connection ends the provider loop, but data already buffered is still
                // flushed below.
                if (!UpdateUtils.ensureConnected(context, true, false)) {
                    break;
                }
                // automatic updates stop when auto-update is disabled
                if (!manual && !flags.contains(UpdateUtils.UpdateFlag.API)) {
                    UpdateOptions auto = new UpdateOptions(context);
                    if (!PrefsUpdate.isAutoUpdateEnabled(context, auto)) {
                        break;
                    }
                }
                for (Place loc : pendingLocations) {
                    Set<WeatherProvider> dailySrc = PrefsUpdate.getProviders(context, loc, ForecastType.PER_DAYS);
                    Set<WeatherProvider> currentSrc = PrefsUpdate.getProviders(context, loc, ForecastType.CURRENT);
                    // WUD is not used for current conditions when the place is also due for daily
                    // data. A -10 result skips the rest of this place for this provider, including
                    // its daily download.
                    if (loc.currentDue && currentSrc.contains(provider.info) && (!loc.enabled || !provider.info.equals(WeatherProvider.WUD))) {
                        if (provider.getStartOffset(loc, buffer) == -10) {
                            continue;
                        }
                        hasChanges |= buffer.flushBatches(context);
                    }
                    if (loc.enabled && !loc.sourcesRefreshed) {
                        // normal auto update, we should grab daily forecast data
                        if (dailySrc.contains(provider.info)) {
                            if (provider.getEndOffset(loc, buffer) != -10) {
                                hasChanges |= buffer.flushBatches(context);
                            }
                        }
                    }
                }
            }
            // Data still pending before the final flush counts as a change, even if flushAll
            // itself reports none.
            hasChanges |= buffer.pendingCount() != 0;
            hasChanges |= buffer.flushAll(context);

            if (hasChanges) {
                UpdateUtils.broadcastProgress(context, builder, context.getString(R.string.text_Update_stats), 10);

                // time to update the 'autocurrent'
                for (Place loc : forecasts.keySet()) {
                    ContentValues values = new ContentValues();
                    values.put("loc_id", loc.getId());
                    context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_autocurrent"), values, null, null);
                }
            }
            // time to clean
            if(now - timeForUpdate > DateUtils.DAY_IN_MILLIS) {
                UpdaterData.startUpdate(context, new Intent(context, MaintenanceService.class), true);
            }

            if (hasChanges) {
                UpdateUtils.broadcastProgress(context, builder, context.getString(R.string.text_Update_stats), 60);
                ContentValues values = new ContentValues();
                values.put("refresh_all", Boolean.valueOf(true));
                // Asks the provider to rebuild its whole probability cache after any change.
                context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_probabilitycache"), values, null, null);
            }
        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "ud0_0", e);
        } finally {
            if (usesLocationProvider && ((WeatherApplication)context.getApplicationContext()).isLocationPermitted()) {
                stopLocationUpdates();
            }
        }
        // These notifications let observers of the daily, hourly, current, extended-info and
        // current-sources views reload once the run has ended.
        if (hasChanges) {
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_daily"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_hourly"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_extended_info"), null);
            context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"), null);
        }
        return hasChanges;
    }
    /**
     * With sources null, the place's own stations are used, plus an entry with a null value for
     * each current provider's name. With sources given, only the listed ids are taken from the
     * place's stations, and ids without a station get null values. If sources are given but the
     * place has no station set, nothing is fetched and the method returns false. The result is
     * true when any provider parsed data or data remains pending.
     */
    public boolean updateCurrent(Place location, String[] sources, boolean noRepeat) {
        // starts from noRepeat, so such calls always count as a change
        boolean hasChanges = noRepeat;

        if(!UpdateUtils.ensureConnected(context, true, false)) {
            return false;
        }
        UpdateUtils.broadcastProgress(context, null, context.getString(R.string.text_Updating), -1);

        Set<WeatherProvider> currentSrc = PrefsUpdate.getProviders(context, location, ForecastType.CURRENT);
        List<Place> locations = new ArrayList<Place>(1);
        locations.add(location);
        Map<String, Station2> locationInfo = sources == null ? null : collectSourceData(locations, new HashSet<String>(Arrays.asList(sources)) );
        if(sources == null) {
            // Copied so that adding placeholder keys never changes the place's own station map.
            locationInfo = location.getStationMap() == null ? null: new HashMap<String, Station2>(location.getStationMap());
            if(locationInfo == null && !noRepeat) {
                // no station data yet: ask the providers once more
                updateProviders(location);
                locationInfo = location.getStationMap() == null ? null: new HashMap<String, Station2>(location.getStationMap());
            }
            if(locationInfo == null) locationInfo = new HashMap<String, Station2>(currentSrc.size());
            for(WeatherProvider info: currentSrc) {
                // A key equal to a provider's name means fetch by place position; in the loop
                // below it triggers getStartOffset instead of station parsing.
                if(!locationInfo.containsKey(info.name())) {
                    locationInfo.put(info.name(), null);
                }
            }
        } else if (locationInfo != null) {
            // passed directly
            for(String source: sources ) {
                if(!locationInfo.containsKey(source)) {
                    locationInfo.put(source, null);
                }
            }
        }
        if(locationInfo == null) {
            return false;
        }
        Map<Place, List<WeatherRecord>> forecasts = new HashMap<Place, List<WeatherRecord>>(locations.size());
        forecasts.put(location, new ArrayList<WeatherRecord>());
        DataBuffer buffer = new DataBuffer(forecasts);

        // weather forecasts
        for (AbstractMeteoProvider provider: providers) {
            if(!currentSrc.contains(provider.info)) continue;

            Map<String, Station2> lsources = null;
            for(String source: locationInfo.keySet()) {
                if(source.equals(provider.info.name())) {
                    provider.getStartOffset(location, buffer);
                    continue;
                }
                // Keys of this provider's type are grouped for parseEntries, but null stations are
                // left out. So lsources can be an empty map and parseEntries is still called.
                if(Station2.matchesType(provider.info, source)) {
                    if(lsources == null) lsources = new HashMap<String, Station2>(locationInfo.size());
                    if(locationInfo.get(source) != null) {
                        lsources.put(source, locationInfo.get(source));
                    }
                }
            }
            if(lsources != null) {
                hasChanges |= provider.parseEntries(lsources, buffer);
            }
        }
        if(hasChanges || (buffer.pendingCount() != 0)) {
            // Stamps the station time with the current clock, keeping the primary station and the
            // station set unchanged.
            location.setStations(location.getPrimaryStationId(), System.currentTimeMillis(), location.getStationSet());
        }
        buffer.flushAll(context);

        // Only the automatic-source case refreshes the auto-current record; explicit source lists
        // leave it alone.
        if(sources == null) {
            // time to update the 'autocurrent'
            ContentValues values = new ContentValues();
            values.put("loc_id", location.getId());
            context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_autocurrent"), values, null, null);
        }
        context.getContentResolver().notifyChange(Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"), null);
        return hasChanges || (buffer.pendingCount() != 0);
    }
    /**
     * Only the constructors add providers, so after this call the update methods run no provider
     * on this manager.
     */
    public void clearProviders() {
        providers.clear();
    }
}
