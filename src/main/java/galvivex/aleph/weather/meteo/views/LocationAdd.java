/*
 * Activity where the user picks a new place through an embedded search fragment and saves it.
 * Through the LocationHolder methods the current Place is read and replaced, and setFlags starts a
 * background task. When there is a connection, that task may fill in elevation and an automatic
 * time zone, and on success it enables the save button. Saving writes the place through the
 * content provider, looks up its row id, starts an update run for it and returns the name and id
 * to the caller. Toasts from worker threads go through a handler that is created at the end of
 * onCreate.
 */
package galvivex.aleph.weather.meteo.views;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.LocationHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.geo.lookup.LocationFinder;
import galvivex.aleph.weather.geo.lookup.TimezoneProvider;
import galvivex.aleph.weather.meteo.views.compare.LocationSearchFragment;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.AppSettings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LocationAdd extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, LocationHolder {

    /**
     * The place being added. It is read and replaced by both the UI thread and the background
     * task, and it is null on a fresh instance until setLocation supplies one.
     */
    private Place location = null;
    /** The id of the place saveLocation stored, looked up after the save; -1 when not found. */
    private int savedLocationId = -1;
    /**
     * The search fragment placed in the frame, kept so that onDestroy can remove it.
     */
    Fragment fragment;
    /**
     * Replaced in onCreate by the stored preference value, or by "COLOR" when none is stored.
     */
    protected String backgroundTheme = "DEFAULT";
    /**
     * Created at the end of onCreate. Until then showToast drops its messages.
     */
    private Handler handler = null;

    /**
     * Fills in the place's details from its coordinates via LocationFinder, then shows the place
     * name in the search box. It is called from the background task, so the view change is posted
     * to the UI thread.
     */
    private void updateSearchText(Context context, final Place lastSelectedPlace) {
        // The provider name is only a label. Only latitude and longitude are copied from the
        // place, and the altitude is set to zero.
        Location location = new Location("NONE");
        location.setLatitude(lastSelectedPlace.getLatitude());
        location.setLongitude(lastSelectedPlace.getLongitude());
        location.setAltitude(0);
        // fill with data
        LocationFinder.fillLocationInfo(context, new UpdateOptions(context), lastSelectedPlace, location);
        // assign text
        final String text = lastSelectedPlace.getName();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AutoCompleteTextView actv = (AutoCompleteTextView) findViewById(R.id.lne_actv_search);
                if (actv != null) {
                    // Focus is switched off while the text is set and restored afterwards, and
                    // then the suggestion dropdown is closed.
                    actv.setFocusable(false);
                    actv.setFocusableInTouchMode(false);
                    actv.setText(text);
                    actv.setFocusable(true);
                    actv.setFocusableInTouchMode(true);
                    actv.dismissDropDown();
                }
            }
        });
    }

    /**
     * Posts a long toast through the handler, so it can be called from the background task. It
     * does nothing before onCreate creates the handler, and toasts still queued are cleared in
     * onStop.
     */
    private void showToast(final String text) {
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getApplicationContext() != null)
                        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Background step started by setFlags. The first Boolean asks for the elevation lookup. The
     * second asks for the time zone and counts as true when it is omitted, so execute(true) does
     * both while execute(false, false) does neither. The task returns false when there are no
     * arguments, no connection, no place or any exception, and true otherwise.
     */
    private class TimezoneTask extends AsyncTask<Boolean, Integer, Boolean> {
        ProgressDialog progressDialog = null;

        /**
         * The dialog is built here with the activity context, shown in onPreExecute and dismissed
         * in onPostExecute.
         */
        TimezoneTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        protected Boolean doInBackground(Boolean... addrequestcodeinfos) {
            if (addrequestcodeinfos == null || addrequestcodeinfos.length == 0)
                return false;

            try {
                if (!UpdateUtils.ensureConnected(getApplicationContext(), false, false))
                    return false;

                Place location = getLocation();
                if (null == location)
                    return false;

                // process info
                String locationname = location.getName();
                // A place with no name, or one still carrying the GPS default name, gets its
                // details and the search text filled in from its coordinates.
                if (locationname == null || locationname.length() == 0 || locationname.equals(getString(R.string.text_GPS)))
                    updateSearchText(getApplicationContext(), location);

                // Elevation lookup. A nonzero return from fetchAltitude means failure, and only
                // then does the task pause for half a second before going on.
                if (addrequestcodeinfos[0])
                    if (fetchAltitude() != 0)
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException exc) {
                            exc.printStackTrace();
                        }

                // request timezone if needed
                if ((addrequestcodeinfos.length < 2 || addrequestcodeinfos[1]) && location.isAutoType()) {
                    TimezoneProvider tzp = new TimezoneProvider(getApplicationContext());
                    float timezoneOffset = tzp.getOffset(location, 0);
                    if (timezoneOffset != -100.0F) {
                        location.setTimeZoneOffset(timezoneOffset);
                        // Hands the same, now updated, object back through setLocation.
                        setLocation(location);
                    } else {
                        Log.e("LocationAdd", "Can not get timezone");
                        showToast(LocationAdd.this.getResources().getString(R.string.text_internet_problem));
                    }
                }
            } catch (Throwable thr) {
                // Any failure is logged, shown as a toast and returns false, so the apply button
                // stays disabled. The toast call is guarded separately because it reads resources.
                thr.printStackTrace();
                try {
                    Log.e("LocationAdd", "setlocparams error");
                    showToast(LocationAdd.this.getResources().getString(R.string.error_location_timezone));
                } catch (Throwable thr2) {
                    thr2.printStackTrace();
                }
                return false;
            }

            return true;
        }

        /**
         * Dismisses the dialog even if showing it failed, then enables the apply button only for a
         * true result.
         */
        protected void onPostExecute(Boolean result) {
            try {
                progressDialog.dismiss();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
            progressDialog = null;

            if (result) {
                Button button = (Button) findViewById(R.id.lne_b_apply);
                if (button != null)
                    button.setEnabled(true);
            }
        }

        protected void onPreExecute() {
            try {
                progressDialog.setMessage(getString(R.string.progress_receiving_location_timezone));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
    }

    /**
     * Stores the current place and starts an update for it. Returns false only when there is no
     * place; otherwise it returns true, even if nothing was written or no row id was found.
     */
    private boolean saveLocation() {
        if (null == location)
            return false;

        boolean isManualUpdate = true;
        // A place that follows the phone position is stored only when no stored place already
        // does. Example: if a saved entry already uses phone location, a toast is shown and
        // nothing is written. The update intent then carries MANUAL_UPDATE false and no PLACE
        // extra.
        if (location.usesPhoneLocation()) {
            // auto follow, check if that location type is already used
            Cursor locations = null;
            try {
                locations = getContentResolver().query(
                        Uri.withAppendedPath(DBContentProvider.contentUri,
                                "locations_all"),
                        null,
                        null,
                        null,
                        null);

                if (null != locations && locations.moveToFirst())
                    do {
                        Place loc = new Place(locations);
                        if (loc.usesPhoneLocation()) {
                            showToast(getString(R.string.text_autofollow_update));
                            isManualUpdate = false;
                            break;
                        }
                    } while (locations.moveToNext());
            } catch (Throwable thr2) {
                // A failed query is printed and leaves isManualUpdate true, so the place is still
                // saved.
                thr2.printStackTrace();
            } finally {
                if (null != locations)
                    locations.close();
            }
        }

        // store to provider
        if (isManualUpdate)
            location.saveToProvider(getApplicationContext());

        // get location id
        int locationid = -1;

        if (isManualUpdate) {
            Cursor cursor = null;
            try {
                // Finds the row just written by matching longitude, latitude and the ordinal of
                // the location type, each passed as its Java string form. If several rows match,
                // the first one is used.
                cursor = getContentResolver().query(
                        Uri.withAppendedPath(DBContentProvider.contentUri,
                                "get_location"),
                        new String[]{"_id"},
                        "lon=? AND lat=? AND type=?",
                        new String[]{Double.toString(location.getLongitude()),
                                Double.toString(location.getLatitude()),
                                Integer.toString(location.getLocationType().ordinal())
                        },
                        null);

                if (null != cursor)
                    if (cursor.moveToFirst()) {
                        int coulumnIndex = cursor.getColumnIndex("_id");
                        locationid = cursor.getInt(coulumnIndex);
                    }
            } finally {
                if (null != cursor)
                    cursor.close();
            }
        }

        // Kept for the apply button's result intent. It stays -1 when the place was not written or
        // no row matched.
        savedLocationId = locationid;
        // start update
        Intent latestupdate = new Intent(getApplicationContext(), UpdaterData.class);
        latestupdate.setAction("LocationAdd");
        if (locationid != -1)
            latestupdate.putExtra("galvivex.aleph.weather.PLACE", locationid);
        latestupdate.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", isManualUpdate);
        // The update starts in both branches. The place id extra is added only when a row was
        // found.
        UpdaterData.startUpdate(getApplicationContext(), latestupdate, true);
        return true;
    }

    /**
     * Reads the elevation of the current location from the EarthTools height service
     * and stores it in the location.
     *
     * @return 0 on success, a negative value on failure
     */
    private int fetchAltitude() {
        InputStream altitudeStream = null;
        HttpURLConnection conn = null;
        // Return codes: 0 for success, -10 for a bad URL, -11 for an XML parse error, and -1 for
        // no connection, no place, an I/O failure or any other throwable.
        int result = -1;
        try {
            if (!UpdateUtils.ensureConnected(getApplicationContext(), false, false))
                return result;
            if (null == location)
                return -1;

            // Latitude and then longitude, in Java double form, make up the last two path
            // segments. The string is passed through serverUrl before the connection is opened.
            String reqUrl = "http://www.earthtools.org/height-1.0/" +
                    Double.toString(location.getLatitude()) +
                    "/" +
                    Double.toString(location.getLongitude());
            conn = (HttpURLConnection) (new URL(AbstractMeteoProvider.serverUrl(reqUrl))).openConnection();
            // Ten-second limits on connect and read bound how long the background task can wait
            // here.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(10000 /* milliseconds */);

            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            altitudeStream = conn.getInputStream();
            parser.setInput(altitudeStream, null);
            // The first tag must be height, or require throws and the method returns -11.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "height");

            int eventType = parser.getEventType();

            // Scans for the first meters start tag and parses the text of the event after it. If
            // no such tag appears, the loop ends at the document end and the method still returns
            // 0 without changing the elevation. A non-numeric value throws NumberFormatException,
            // which the generic handler catches, giving -1.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG)
                    if (parser.getName().equals("meters")) {
                        eventType = parser.next();
                        float meters = Float.parseFloat(parser.getText());
                        location.setElevation(meters);
                        break;
                    }

                eventType = parser.next();
            }
            result = 0;
        } catch (MalformedURLException exc) {
            Log.d("LocationAdd", "Error processing EarthTools API URL", exc);
            result = -10;
        } catch (XmlPullParserException exc) {
            exc.printStackTrace();
            Log.d("LocationAdd", "Error parsing EarthTools API", exc);
            result = -11;
        } catch (IOException exc) {
            Log.d("LocationAdd", "Error processing EarthTools API", exc);
        } catch (Throwable thr) {
            thr.printStackTrace();
        } finally {
            // Runs on every path. On the early returns conn is still null, so nothing is
            // disconnected there.
            if (null != conn)
                conn.disconnect();
        }
        return result;
    }

    @Override
    public Place getLocation() {
        return location;
    }

    @Override
    public void setLocation(Place loc) {
        location = loc;
    }

    /**
     * Each call starts a new TimezoneTask, passing the two flags in the argument positions the
     * task reads.
     */
    @Override
    public void setFlags(boolean addRequestCodeInfos, boolean autoTimezone) {
        // request additional info from internet
        new TimezoneTask(LocationAdd.this).execute(
                addRequestCodeInfos, autoTimezone);
    }

    /**
     * Default GPS place. It gets the automatic time zone type when there is no current place or
     * the current one is automatic, and the manual type otherwise.
     */
    @Override
    public Place getDefaultLocation() {
        boolean autoTimezone = getLocation() == null || location.isAutoType();

        return new Place(getString(R.string.text_GPS),
                -1.0, -1.0, -1000.0, "NA",
                ((autoTimezone) ? Place.LocationType.COORDS_AUTO_TZ
                        : Place.LocationType.COORDS_MANUAL_TZ));
    }

    /**
     * On Android 6 and later, asks for fine and coarse location when the application reports no
     * location permission. Request code 123 is matched in onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!((WeatherApplication) getApplicationContext()).isLocationPermitted())
                ActivityCompat.requestPermissions(LocationAdd.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        123);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate, so it is in place when the layout is
        // inflated.
        ThemeHelper.applyTheme(this, "LocationAdd", false, true, false);

        super.onCreate(savedInstanceState);

        backgroundTheme = this.getSharedPreferences("galvivex.aleph.weather_preferences",
                Context.MODE_PRIVATE).getString("prefs_app_background_theme", "COLOR");

        setContentView(R.layout.location_newedit);
        // Cancelled is the default result, so leaving without saving reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        requestLocationPermission();

        Button button = (Button) findViewById(R.id.lne_b_apply);
        if (button != null) {
            button.setText(R.string.text_Save_location);
            // location is null on a fresh instance, so the button starts disabled until the
            // background task succeeds.
            button.setEnabled(location != null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (saveLocation()) {
                        Intent intent = new Intent();
                        // Returns the place name and the row id that was looked up, falling back
                        // to the place's own id when no row matched.
                        if (location != null) {
                            intent.putExtra("location_name", location.getName());
                            intent.putExtra("location_id", savedLocationId != -1 ? savedLocationId : location.getId());
                            setResult(Activity.RESULT_OK, intent);
                        }
                        finish();
                    }
                }
            });
        }

        try {
            ViewGroup frame = (ViewGroup) findViewById(R.id.lne_fragment_frame);
            if (null != frame) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The fragment is replaced without a back stack entry and committed with state
                // loss allowed. executePendingTransactions then runs the transaction at once.
                ft.disallowAddToBackStack();
                fragment = LocationSearchFragment.newInstance();
                ft.replace(R.id.lne_fragment_frame, fragment);
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
            }
        } catch (Throwable thr2) {
            thr2.printStackTrace();
        }

        // Created last, so any toast requested earlier in onCreate is dropped.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        try {
            // Removes the search fragment explicitly, allowing state loss, before the activity is
            // torn down. Errors are only printed.
            if (fragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
                fragment = null;
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // On a grant, the search fragment is rebuilt with the same steps as in onCreate,
                // but only if the application now also reports the permission. A denial leaves the
                // screen unchanged.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, show the search fragment
                    if (((WeatherApplication) getApplicationContext()).isLocationPermitted()) {
                        try {
                            ViewGroup frame = (ViewGroup) findViewById(R.id.lne_fragment_frame);
                            if (null != frame) {
                                FragmentManager fm = getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.disallowAddToBackStack();
                                fragment = LocationSearchFragment.newInstance();
                                ft.replace(R.id.lne_fragment_frame, fragment);
                                ft.commitAllowingStateLoss();
                                fm.executePendingTransactions();
                            }
                        } catch (Throwable thr2) {
                            thr2.printStackTrace();
                        }
                    }
                }
                return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // set theme
        int background_color = WeatherColors.withAlpha(new AppSettings(this).colorAppBackground, 255);
        // host activity
        try {
            // Both background views get the configured app background colour with its alpha forced
            // to fully opaque. Only the first lookup is wrapped in a catch.
            View rootView = findViewById(R.id.gmv_background);
            if (null != rootView)
                rootView.setBackgroundColor(background_color);
        } catch (Throwable thr2) {
            thr2.printStackTrace();
        }
        // screen image
        View rootView = findViewById(R.id.gmv_screen);
        if (rootView != null)
            rootView.setBackgroundColor(background_color);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Drops pending handler posts, such as queued toasts, once the screen is stopped.
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }
}
