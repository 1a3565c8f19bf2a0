/*
 * Displays the weather sources of one saved place, chosen by the "location_id" intent extra or by
 * saved state, and hosts a SourcesFragment for that id in R.id.le_frame_fragment. onCreate
 * resolves the place into the shared location field and finishes at once if none is found. The
 * field is read by the update receiver, the refresh button and the station dialog, and the dialog
 * replaces it with a fresh read. A receiver registered from onStart to onStop rewrites the
 * "Updated" label whenever a DATA_UPDATE broadcast arrives. getCount hands out increasing numbers
 * from a process-wide counter.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.meteo.views.compare.SourcesFragment;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station2;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherSettings;

public class LocationSources extends FragmentActivity implements CountProvider {
    /**
     * Static, so every instance draws from one sequence: the first getCount call in the process
     * returns 100, the next 101, and so on.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(100);
    protected int backgroundColor;
    protected int textColor;
    protected int panelColor;
    /**
     * Stays -1 when neither the intent extras nor the saved state supply an id; with -1 no place
     * is loaded and onCreate finishes.
     */
    private int locationId = -1;
    private Place location = null;
    private Fragment innerFragment = null;
    /**
     * Only registered between onStart and onStop, so broadcasts sent while the screen is stopped
     * are not seen here.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TextView tv = (TextView) findViewById(R.id.mbb_desc_text);
                if (tv != null) {
                    String updText = intent.getStringExtra("message");
                    // An empty "message" means the sender gave no text, so the label is rebuilt
                    // from the stored update time instead.
                    if (updText.length() == 0)
                        updText = buildUpdatedText(context);
                    tv.setText(updText);
                }
            } catch (Throwable t) {
                // Errors are only printed, so a bad broadcast cannot crash the activity.
                t.printStackTrace();
            }
        }
    };

    /**
     * Looks up the stored update time by the place's coordinates, using -1/-1 when there is no
     * place. A result of 0 is read as never updated; otherwise the time is formatted with the app
     * locale, date format, separator and 24-hour setting.
     */
    private String buildUpdatedText(Context context) {
        long millis = ProviderQueries.getDateUpdate(context,
                location != null ? location.getLatitude() : -1,
                location != null ? location.getLongitude() : -1, true);
        if (millis != 0) {
            WeatherSettings weatherSettings = ((WeatherApplication) getApplication()).getUpdater();
            Locale locale = weatherSettings.getLocale();
            return getString(R.string.text_Updated) + ": "
                    + WeatherFormatter.formatDate(locale, millis, null, weatherSettings.dateFormat, weatherSettings.displaySeparator)
                    + " " + WeatherFormatter.formatTime(locale, millis, null, weatherSettings.use24HourTime);
        } else {
            return getString(R.string.text_Updated) + ": " +
                    getString(R.string.text_Never);
        }
    }

    @Override
    public int getCount() {
        // getAndIncrement returns the current value before raising it, and is atomic, so two
        // callers never receive the same number.
        return requestCodeCounter.getAndIncrement();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout is inflated with the
        // chosen theme.
        ThemeHelper.applyTheme(this, "LocationSources", false, true, false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_sources);

        Intent i = getIntent();
        Bundle b;
        if (i != null && (b = i.getExtras()) != null)
            locationId = b.getInt("location_id", -1);
        // Saved state wins over the intent. The fragment manager restores the existing fragment,
        // so adding a new one here would put a second copy in the frame.
        if (savedInstanceState != null) {
            //noinspection ConstantConditions
            locationId = savedInstanceState.getInt("ls_location_id", locationId);
            //noinspection ConstantConditions
            innerFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment");
        } else {
            innerFragment = SourcesFragment.newInstance(locationId, 0L);
            getSupportFragmentManager().beginTransaction().add(R.id.le_frame_fragment, innerFragment).commit();
        }
        if (locationId != -1) {
            Place lc = ProviderQueries.getLocation(getApplicationContext(), locationId);
            // For a place that follows the phone's position, the nearest known location is shown
            // instead. It keeps the saved place's name, and its changed-key tracking is reset.
            if (lc != null && lc.usesPhoneLocation()) {
                location = MeteoProviderManager.findNearestLocation(getApplicationContext(), lc.getLongitude(), lc.getLatitude(), 4);
                if (location != null) {
                    location.setName(lc.getName());
                    location.clearChangedKeys();
                }
            }
            // Falls back to the stored place when it does not use the phone position or when no
            // nearest location was found.
            if (location == null)
                location = lc;
        }
        AppSettings settings = new AppSettings(this);
        backgroundColor = WeatherColors.withAlpha(settings.colorAppBackground, 255);
        textColor = settings.colorAppText;
        panelColor = settings.colorAppInterface;

        // Without a known place there is nothing to show.
        if (location == null) {
            // Returning skips all view setup; on a fresh start the fragment transaction above has
            // already been committed.
            finish();
            return;
        }
        String locName = location.getName();
        String[] parts;
        // Long names are cut to the text before the first comma, then to 25 characters plus "..".
        // For example, "Saint-Jean-de-Luz, Pyrenees-Atlantiques, France" becomes
        // "Saint-Jean-de-Luz", while a 30-character name without commas keeps its first 25
        // characters and gains "..".
        if (locName.length() > 25 && (parts = locName.split(",")).length > 1)
            locName = parts[0];
        if (locName.length() > 25)
            locName = locName.substring(0, 25) + "..";

        TextView textView = (TextView) findViewById(R.id.mbb_locname);
        if (textView != null) {
            textView.setText(locName);
            textView.setTextColor(textColor);
            textView.setTypeface(((WeatherApplication) getApplication()).getHelper().getTypeface(), Typeface.BOLD);
        }
        //noinspection ConstantConditions
        ((ViewGroup) findViewById(R.id.ls_ll_main)).setBackgroundColor(backgroundColor);
        //noinspection ConstantConditions
        ((ViewGroup) findViewById(R.id.ls_ll_panel)).setBackgroundColor(panelColor);
        //noinspection ConstantConditions
        ((ViewGroup) findViewById(R.id.ta_panel)).setBackgroundColor(panelColor);
        ImageView iv = (ImageView) findViewById(R.id.ls_iv_back);

        //noinspection ConstantConditions
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv = (TextView) findViewById(R.id.ls_tv_title);
        tv.setTextColor(textColor);
        tv.setText(getString(R.string.text_current_weather_source) + "\n(" + getString(R.string.text_tap_for_select) + ")");

        iv = (ImageView) findViewById(R.id.ls_iv_refresh);
        if (iv != null)
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the UpdaterData service for a manual refresh of this place, with the
                    // station list rebuilt.
                    Context appcontext = getApplicationContext();
                    Intent intent = new Intent(appcontext, UpdaterData.class);
                    intent.setAction("galvivex.aleph.weather.INT_ACTION_WS");
                    intent.putExtra("galvivex.aleph.weather.PLACE", location.getId());
                    intent.putExtra("galvivex.aleph.weather.WS_REFRESH", true);
                    intent.putExtra("galvivex.aleph.weather.WS_INIT_LIST", true);
                    intent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
                    UpdaterData.startUpdate(appcontext, intent, true);
                }
            });

        //noinspection ConstantConditions
        ((ImageView) findViewById(R.id.ls_iv_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (location == null)
                    return;
                // Manual stations are only accepted when WUD is among the place's providers for
                // current weather; otherwise a toast explains this and nothing opens.
                Set<WeatherProvider> set = PrefsUpdate.getProviders(getApplicationContext(), location, ForecastType.CURRENT);
                if (!set.contains(WeatherProvider.WUD)) {
                    Toast.makeText(getApplicationContext(), R.string.text_wud_required, Toast.LENGTH_LONG).show();
                    return;
                }
                // Pre-fills the dialog with the ids of the existing manual stations joined by
                // commas; null entries are logged and skipped.
                String text = "";
                //noinspection ConstantConditions
                Set<Station2> list = location.getStationSet();
                if (list != null) {
                    for (Station2 ws : list) {
                        if (ws == null) {
                            Log.e("LocationSources", "ws=null");
                            continue;
                        }
                        if (ws.manual)
                            text += (text.length() > 0 ? "," : "") + ws.getStationId();
                    }
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(LocationSources.this);

                final EditText editTxt = new EditText(LocationSources.this);
                alert.setTitle("PWS (Ex: WUD:IOTAGOCL2)");
                editTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                editTxt.setText(text);
                alert.setView(editTxt);

                alert.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String ilocation = editTxt.getText() != null ? editTxt.getText().toString() : "";
                        // Spaces are stripped before splitting, so the split is in effect on
                        // commas alone. For example, "WUD:A, WUD:B" becomes "WUD:A,WUD:B", which
                        // yields two parts. Empty input gives zero parts, which clears every
                        // manual station.
                        ilocation = ilocation.replace(" ", "");
                        String[] parts = ilocation.length() != 0 ? ilocation.split("\\s*,\\s*") :  new String[0];

                        // Read anew: the screen's refresh may have stored stations since it opened.
                        location = ProviderQueries.getLocation(getApplicationContext(), location.getId());
                        //noinspection ConstantConditions
                        Set<Station2> list = location.getStationSet();
                        if (list == null) {
                            list = new HashSet<>(parts.length);
                        }

                        // Removes only the manual stations and keeps those found by other means,
                        // so the typed list fully replaces the previous manual entries.
                        Iterator<Station2> it = list.iterator();
                        while (it.hasNext()) {
                            Station2 ws = it.next();
                            if (ws.manual)
                                it.remove();
                        }
                        // Each typed id is stored with a "MANUAL:" prefix and type UNKNOWN.
                        for (String newPart : parts) {
                            list.add(new Station2(Station2.StationType.UNKNOWN, "MANUAL:"+newPart,
                                    -1, -1, -1000.0));
                        }
                        //noinspection ConstantConditions
                        location.setStations(System.currentTimeMillis(), 0, list);
                        location.saveToProvider(getApplicationContext());
                    }
                });
                alert.setNegativeButton(R.string.text_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            if (innerFragment != null) {
                // commitAllowingStateLoss is used because onDestroy can run after state was saved,
                // when a plain commit throws IllegalStateException.
                getSupportFragmentManager().beginTransaction().remove(innerFragment).commitAllowingStateLoss();
                innerFragment = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Read back under the same key in onCreate, where it overrides the intent's id.
            outState.putInt("ls_location_id", locationId);
            if (innerFragment != null)
                getSupportFragmentManager().putFragment(outState, "inner_fragment", innerFragment);
            super.onSaveInstanceState(outState);
        } catch (Throwable t) {
            WeatherApplication.logError("LocationSources", "ss", t);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();

            // The label is rebuilt on each start because updates broadcast while the screen was
            // stopped were missed.
            TextView tv = (TextView) findViewById(R.id.mbb_desc_text);
            if (tv != null) {
                String updText = buildUpdatedText(this);
                WeatherApplication mba = (WeatherApplication) getApplication();
                tv.setText(updText);
                tv.setTextColor(textColor);
                tv.setTypeface(mba.getHelper().getTypeface());
            }
            //noinspection ConstantConditions
            registerReceiver(updateReceiver,
                    new IntentFilter("galvivex.aleph.weather.DATA_UPDATE"), null, null);
        } catch (Throwable t) {
            WeatherApplication.logError("LocationSources", "st", t);
        }
    }

    @Override
    protected void onStop() {
        // The receiver is unregistered after super.onStop; any failure is only printed.
        super.onStop();
        try {
            //noinspection ConstantConditions
            unregisterReceiver(updateReceiver);
            // On API levels below 14, the application's memory cache is also cleared each time
            // this screen stops.
            if (Build.VERSION.SDK_INT < 14)
                ((WeatherApplication) getApplication()).getCache().clearMemoryCache();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
