/*
 * Lets the user pick a place in three ways: typing into an autocompleting search field backed by
 * the Google Places autocomplete and details web services, tapping the Google map, or asking the
 * device's location engine for a one-off or followed fix. Each route stores a Place on the hosting
 * activity through the LocationHolder set in onAttach, sets its flags and marks the place with
 * showLocation. The search and location routes also enable the activity's Apply button. Network
 * and location work run in AsyncTasks or on the adapter's Filter thread, and their results are
 * moved back to the UI thread before views are touched. onResume builds the views and registers a
 * connectivity receiver that keeps the search field's text and enabled state in step with internet
 * access, and onPause removes that registration.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.LocationHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.geo.lookup.LocationFinder;
import galvivex.aleph.weather.geo.lookup.TimezoneProvider;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherColors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * This fragment handles the construction of the new location screen:
 * A map for markers display
 * A text search field
 * Resulting location textual description
 * Two location buttons: current location and follow it
 */
public class LocationSearchFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Creates the fragment with no arguments; its state is built later in onCreateView and
     * onResume.
     */
    @NonNull
    public static LocationSearchFragment newInstance() {
        LocationSearchFragment f = new LocationSearchFragment();
        return f;
    }

    // Google Places API key
    private static final String PLACES_API_KEY = "YOUR_PLACES_API_KEY";

    /**
     * Read from shared preferences in onResume, falling back to the same default when the
     * preference is absent.
     */
    String mapBackground = "MAPQUESTOSM";
    /**
     * The hosting activity, set in onAttach only when it implements LocationHolder; every place
     * chosen on this screen is written through it.
     */
    private LocationHolder host = null;
    /**
     * Both colours are filled in onCreateView, which runs before onResume calls initViews to apply
     * them to the search field.
     */
    private int textColor;
    private int backgroundColor;

    /**
     * Re-evaluates connectivity and rewrites the search field. With internet it shows the host's
     * current place name, or an empty field if there is none; without internet it shows the
     * internet-required message and disables the field. It can be called from any thread because
     * the view work is posted with runOnUiThread.
     */
    private void refreshSearchText(final Context context) {
        boolean hasinternet = UpdateUtils.ensureConnected(context, false, false);
        final boolean final_hasinternet = hasinternet;
        // Without an attached activity there is no UI thread to post to, so the refresh is
        // skipped.
        FragmentActivity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view may be gone by the time the runnable runs, for example after the
                    // fragment's view is destroyed.
                    View parent_view = getView();
                    if (parent_view == null)
                        return;
                    final AutoCompleteTextView search_field = (AutoCompleteTextView) parent_view.findViewById(R.id.lne_actv_search);
                    if (search_field != null) {
                        // Focus is switched off while the text is replaced, and the dropdown is
                        // dismissed afterwards, so text set from code does not leave a suggestion
                        // list open over the field.
                        search_field.setFocusable(false);
                        search_field.setFocusableInTouchMode(false);
                        search_field.setText(final_hasinternet && LocationSearchFragment.this.host.getLocation() != null ?
                                LocationSearchFragment.this.host.getLocation().getName() :
                                final_hasinternet ? "" :
                                        getResources().getString(R.string.text_internet_required)
                        );
                        search_field.setFocusable(true);
                        search_field.setFocusableInTouchMode(true);
                        search_field.dismissDropDown();
                        search_field.setEnabled(final_hasinternet);
                    }
                }
            });
        }
    }

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause, so the search
     * field tracks connectivity only while the fragment is resumed.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSearchText(context);
        }
    };

    /**
     * Created in onResume; until then showToast drops its messages, and onPause removes any toasts
     * still queued on it.
     */
    private android.os.Handler handler = null;   // watch the ui thread for GUI stuff, please
    private MapView map = null;
    /**
     * Set once onMapReady has delivered the Google map; showLocation uses the Google map only
     * after this is true.
     */
    private boolean mapReady = false;
    private SupportMapFragment mapFragment = null;
    private GoogleMap googleMap = null;
    /**
     * Recomputed from the runtime location permissions in initViews and onMapReady; below API 23
     * those permissions need no runtime grant, so it stays true there.
     */
    private boolean locationEnabled = true;   //assume on Android 5 or below
    private org.osmdroid.views.overlay.Overlay mapOverlay = null;
    private ItemizedIconOverlay<OverlayItem> markerOverlay = null;

    /**
     * Callable from background threads such as the network fetches; the toast is built on the
     * handler's thread and skipped if the fragment has lost its activity.
     */
    private void showToast(final String message) {
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity,
                                message,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
    }

    /**
     * Added to the minimum zoom in the osmdroid map path; onCreateView sets it from the screen
     * size class.
     */
    private int zoomBoost = 0;   //compensating for tablet screens

    /**
     * Updates the map locations view with a new location
     *
     * @param l Place to show
     */
    private void showLocation(Place l) {
        // A null place leaves the map unchanged.
        if (l == null)
            return;

        // If the Google map fragment exists but onMapReady has not fired yet, this falls to the
        // osmdroid branch, and when no map view is set either, nothing is drawn.
        if (mapFragment != null && mapReady) {   //google map
            if (googleMap != null) {
                googleMap.clear(); //clear markers
                LatLng ll = new LatLng(l.getLatitude(), l.getLongitude());
                // The current zoom is kept unless it is wider than 12. A camera at zoom 5 is moved
                // in to 12 and one at 15 stays at 15, so a fresh place is never shown from too far
                // out.
                float zoom_level = googleMap.getCameraPosition().zoom;
                final float min_zoom = 12;
                if (zoom_level < min_zoom) zoom_level = min_zoom;

                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, zoom_level));
                googleMap.addMarker(new MarkerOptions().position(ll));
            }
        } else if (map != null) {
            // The marker's title and snippet are both the coordinates as text; for example, 48.85
            // and 2.35 give 48.85,2.35.
            final String latitudeString = Double.toString(l.getLatitude());
            final String longitudeString = Double.toString(l.getLongitude());
            OverlayItem marker = new OverlayItem(latitudeString + "," + longitudeString, latitudeString + "," + longitudeString, new GeoPoint(l.getLatitude(), l.getLongitude()));
            final Resources r = getResources();
            marker.setMarker(r.getDrawable(R.drawable.marker_default_small));
            ArrayList<OverlayItem> markers = new ArrayList<>();
            markers.add(marker);
            final Context ctx = getContext();
            // The marker overlay is created once and added to the map. Later calls reuse it and
            // replace its single item, so only the newest place is marked.
            if (markerOverlay == null && ctx != null) {
                markerOverlay = new ItemizedIconOverlay<>(markers, ctx.getResources().getDrawable(R.drawable.marker_default_small), null, ctx);
                map.getOverlays().add(markerOverlay);
            }
            if (markerOverlay != null) {
                markerOverlay.removeAllItems();
                markerOverlay.addItem(marker);
            }
            // Asks the map to redraw with the replaced marker.
            map.invalidate();
            map.getController().setCenter(new GeoPoint(l.getLatitude(), l.getLongitude()));
            //how much we are zoomed out
            double zoom = map.getZoomLevelDouble();
            // The minimum zoom grows with zoomBoost. On a large screen zoomBoost is 3, so a map
            // zoomed out to 7 is set to 9, while a map already at 10 is left alone.
            final int min_zoom = 6;
            if (zoom < min_zoom + zoomBoost)
                map.getController().setZoom((double) (min_zoom + zoomBoost));
        }
    }

    /**
     * Show or hide the search components
     *
     * @param hidden  true for hiding the components
     * @param animate currently unused
     */
    private void setSearchVisible(boolean hidden, boolean animate) {
        // The search field and its icon are shown or hidden together, so following the device
        // location leaves no search input on screen; nothing happens once the fragment has no
        // view.
        final View parent = getView();
        if (parent == null)
            return;

        final View loc = parent.findViewById(R.id.lne_actv_search);
        if (loc != null) {
            loc.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
        final View image = parent.findViewById(R.id.lne_iv_search);
        if (image != null) {
            image.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Holds one autocomplete response as two parallel lists: entry i of references identifies the
     * place described by entry i of descriptions.
     */
    private class Predictions {
        public ArrayList<String> descriptions;
        public ArrayList<String> references;
    }

    /**
     * Serves the search field's suggestions from the latest Predictions instead of ArrayAdapter's
     * own item list, which is never filled; getCount and getItem both read the descriptions.
     */
    private class PlaceAutocompleteAdapter extends ArrayAdapter implements Filterable {

        Predictions predictions = null;

        PlaceAutocompleteAdapter(final Context context, final int resource) {
            super(context, resource);
        }

        public String descriptionAt(final int index) {
            if (predictions != null && predictions.descriptions != null)
                return predictions.descriptions.get(index);
            return null;
        }

        /**
         * Takes the item id from the click listener. ArrayAdapter reports an item's position as
         * its id, so the cast gives the list index of the chosen suggestion.
         */
        public String referenceAt(final long id) {
            if (predictions != null && predictions.references != null)
                return predictions.references.get((int) id);
            return null;
        }

        @Override
        public int getCount() {
            if (predictions != null && predictions.descriptions != null)
                return predictions.descriptions.size();
            return 0;
        }

        @Override
        public Object getItem(final int index) {
            return descriptionAt(index);
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // A new Filter is built per call. Its performFiltering runs on the Filter's worker
            // thread, which is why the blocking network fetch can happen there, and publishResults
            // runs back on the UI thread.
            return new Filter() {
                @Override
                protected void publishResults(final CharSequence constraint, final FilterResults results) {
                    // A failed fetch still replaces the predictions, with null, so stale
                    // suggestions from an earlier query are dropped; the count is then 0 and the
                    // list is invalidated.
                    if (constraint != null && results != null)
                        predictions = (Predictions) results.values;
                    if (results != null && results.count > 0) {
                        PlaceAutocompleteAdapter.this.notifyDataSetChanged();
                    } else
                        PlaceAutocompleteAdapter.this.notifyDataSetInvalidated();
                }

                @NonNull
                @Override
                protected FilterResults performFiltering(final CharSequence constraint) {
                    FilterResults result = new FilterResults();
                    // For a null constraint the empty result has count 0, so no suggestions are
                    // shown.
                    if (constraint != null) {
                        final Predictions fetched = fetchPredictions(constraint.toString());
                        result.values = fetched;
                        // The count stays 0 when the fetch failed, which publishResults treats as
                        // no data.
                        if (fetched != null &&
                                fetched.descriptions != null) {
                            result.count = fetched.descriptions.size();
                        }
                    }
                    return result;
                }
            };
        }
    }

    /**
     * Look up for places predictions with some search filter
     *
     * @param query filter for predictions
     * @return an object with descriptions and references fields; or null in case of error
     */
    @Nullable
    private Predictions fetchPredictions(final String query) {
        // Runs on the filter's background thread: it checks connectivity, downloads the
        // autocomplete JSON, then parses it. Any network failure returns null, with a toast for
        // connection problems.
        String apiKey = PLACES_API_KEY;
        // Without a connection no request is made; the user sees the internet-problem toast and
        // the adapter gets no suggestions.
        if (!UpdateUtils.ensureConnected(getContext(), false, false)) {
            Log.e("LocationNew", "can't autocomplete without internet");
            showToast(getResources().getString(R.string.text_internet_problem));
            return null;
        }

        HttpURLConnection conn = null;
        boolean error = false;

        StringBuilder jsonResults = new StringBuilder();
        try {
            // The query is URL-encoded as UTF-8, so typing New York sends New+York; the finished
            // URL is passed through AbstractMeteoProvider.serverUrl before it is opened.
            String url_string = "https://maps.googleapis.com/maps/api/place/autocomplete/json?sensor=false" +
                    "&key=" + apiKey +
                    "&input=" + URLEncoder.encode(query, "utf8"); //NON-NLS
            URL url = new URL(AbstractMeteoProvider.serverUrl(url_string));
            conn = (HttpURLConnection) url.openConnection();
            // Ten-second read and connect timeouts bound how long one lookup can block the filter
            // thread.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);

            // The response is read in 1024-character chunks until end of stream and joined into
            // one string for the JSON parser.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e("LocationNew", "Error processing Places API URL", e);
            error = true;
        } catch (final java.io.IOException e) {
            Log.e("LocationNew", "Error connecting to Places API", e);
            showToast(getResources().getString(R.string.text_internet_problem));
            error = true;
        } catch (Throwable t) {
            WeatherApplication.logError("LocationNew", "aco1", t);
            error = true;
        } finally {
            // The connection is released whether the read succeeded or threw.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // A network error returns before parsing, so a partial body is never parsed.
        if (error)
            return null;

        Predictions ret = null;
        // A response without a predictions array throws here and leaves ret null; an empty array
        // gives empty lists and therefore no suggestions.
        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            ret = new Predictions();
            ret.descriptions = new ArrayList<>(predsJsonArray.length());
            ret.references = new ArrayList<>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                ret.descriptions.add(predsJsonArray.getJSONObject(i).getString("description"));
                ret.references.add(predsJsonArray.getJSONObject(i).getString("reference"));
            }
        } catch (Throwable t) {
            WeatherApplication.logError("LocationNew", "aso2", t);
        }
        return ret;

    }

    /**
     * Called on every onResume. It computes the location permission state, adds the Google map
     * fragment once, and wires the search field with colours, its initial text, a new suggestion
     * adapter and a click handler.
     */
    private void initViews() {

        final View parent_view = getView();
        final Context ctx = getContext();

        if (parent_view == null || ctx == null)
            return;

        // Either fine or coarse location permission counts as enabled; below API 23 permissions
        // are granted at install, so the check is skipped.
        locationEnabled = Build.VERSION.SDK_INT < 23 || (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") ||
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION"));

        // mapFragment survives pause and resume, so the map is created and requested only on the
        // first call; getMapAsync later calls onMapReady on this fragment.
        if (mapFragment == null) {
            try {
                FragmentManager fm = getChildFragmentManager();
                mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.lne_ln_ll_map, mapFragment).commit();
                mapFragment.getMapAsync(this);
                // The screen's own current-location button is hidden when the Google map is used;
                // onMapReady enables the map's built-in my-location button instead.
                ImageButton locationButton = (ImageButton) parent_view.findViewById(R.id.lne_current_location);
                if (locationButton != null)
                    locationButton.setVisibility(View.INVISIBLE);
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "iu1", t);
            }
        }
        // Connectivity is sampled once here; afterwards the connectivity receiver keeps the field
        // up to date through refreshSearchText.
        boolean autoComplete_hasinternet_ = UpdateUtils.ensureConnected(ctx, false, false);

        final AutoCompleteTextView autoCompView = (AutoCompleteTextView) parent_view.findViewById(R.id.lne_actv_search);
        if (autoCompView != null) {
            autoCompView.setTextColor(textColor);
            autoCompView.setHintTextColor(textColor);
            autoCompView.setBackgroundColor(backgroundColor);

            autoCompView.setFocusable(false);
            autoCompView.setFocusableInTouchMode(false);
            // Follows the same text rule as refreshSearchText: the stored place's name when
            // online, the internet-required message when offline, otherwise empty.
            autoCompView.setText(host.getLocation() != null && autoComplete_hasinternet_ ?
                    host.getLocation().getName() :
                    !autoComplete_hasinternet_ ?
                            getResources().getString(R.string.text_internet_required) :
                            "");
            autoCompView.setFocusable(true);
            autoCompView.setFocusableInTouchMode(true);
            autoCompView.dismissDropDown();

            // A new adapter is attached on each resume, so earlier suggestions are not kept.
            autoCompView.setAdapter(new PlaceAutocompleteAdapter(getContext(), R.layout.location_search_item));
            autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The chosen suggestion's reference is resolved to coordinates on a background
                    // task, which stores the place and shows it on the map.
                    PlaceAutocompleteAdapter adapt = (PlaceAutocompleteAdapter) adapterView.getAdapter();
                    PlaceDetailsTask place_detail = new PlaceDetailsTask(getActivity());
                    place_detail.execute(adapt.referenceAt(id));
                }
            });
            // Offline, the field is disabled, so no lookups start until connectivity returns.
            autoCompView.setEnabled(autoComplete_hasinternet_);
        }

    }

    /**
     * Find out details about a place with a website-compatible API
     *
     * @param reference place reference obtained earlier from autocompletion
     * @return true for success
     */
    private boolean fetchPlaceDetails(final String reference) {

        // in case it's not connected to the web    //NON-NLS
        if (!UpdateUtils.ensureConnected(getContext(), false, false)) {
            Log.e("LocationNew", "setlocdata internet error");
            showToast(getResources().getString(R.string.text_internet_problem));
            return false;
        }
        String apiKey = PLACES_API_KEY;

        // Runs on PlaceDetailsTask's worker thread. The request mirrors fetchPredictions, with the
        // reference in place of the query, and any network failure returns false so the task can
        // retry.
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String url_string = "https://maps.googleapis.com/maps/api/place/details/json?sensor=false" +
                    "&key=" + apiKey +
                    "&reference=" + URLEncoder.encode(reference, "utf8"); //NON-NLS
            URL url = new URL(AbstractMeteoProvider.serverUrl(url_string));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            WeatherApplication.logError("LocationNew", "sld2", e);
            return false;
        } catch (final java.io.IOException e) {
            Log.e("LocationNew", "Error connecting to Places API", e);
            showToast(getResources().getString(R.string.text_internet_problem));
            return false;
        } catch (Throwable t) {
            WeatherApplication.logError("LocationNew", "sld", t);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        // The response must contain result.geometry.location and result.formatted_address. If
        // either is missing, the code throws before any place is touched, and the method returns
        // false.
        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONObject loc_json = jsonObj.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
            String name = jsonObj.getJSONObject("result").getString("formatted_address");
            // The display name is shortened to the first and last comma-separated parts: Lyon,
            // Auvergne-Rhône-Alpes, France becomes Lyon, France, and Monaco, Monaco becomes
            // Monaco. The last part keeps its leading space, so joining with a bare comma still
            // leaves a space.
            String[] name_parts = name.split(",");
            Place place = host.getLocation();
            // A one-part address is prefixed with the result's own name when they differ, so an
            // address of Paris for a result named Louvre gives Louvre, Paris.
            if (name_parts.length == 1) {
                if (!name.equals(jsonObj.getJSONObject("result").getString("name")))
                    name = jsonObj.getJSONObject("result").getString("name") + ", " + name;
            } else {
                if (!name_parts[0].equals(name_parts[name_parts.length - 1]))
                    name = name_parts[0] + "," + name_parts[name_parts.length - 1];
                else
                    name = name_parts[0];
            }
            // With no stored place yet, the host's default place is filled in instead.
            if (place == null)
                place = host.getDefaultLocation();
            place.setName(name);
            double latitude = loc_json.getDouble("lat");
            double longitude = loc_json.getDouble("lng");
            place.setCoordinates(latitude, longitude);

            // The place is stored on the host here, on the worker thread; only the keyboard and
            // map updates are posted to the UI thread.
            host.setLocation(place);
            Activity a = getActivity();
            if (a != null) {
                final Place final_place = place;
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //hide the keyboard
                        final View parent_view = getView();
                        if (parent_view != null) {
                            View search_field = parent_view.findViewById(R.id.lne_actv_search);
                            if (search_field != null) {
                                // The keyboard is closed using the search field's window token, so
                                // the map with the new marker is not covered.
                                InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.hideSoftInputFromWindow(search_field.getWindowToken(), 0);
                            }
                        }
                        showLocation(final_place);
                    }
                });
            }
            return true;

        } catch (Throwable t) {
            WeatherApplication.logError("LocationNew", "sld3", t);
        }
        return false;
    }

    /**
     * Background completion task for location details
     */
    private class PlaceDetailsTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Built with the activity passed by the click handler, shown in onPreExecute, and
         * dismissed and released in onPostExecute.
         */
        private ProgressDialog progressDialog;

        PlaceDetailsTask(final Context context) {
            progressDialog = new ProgressDialog(context);
        }

        /**
         * Fetch details
         *
         * @param params the place reference
         * @return false when no single reference was given or both lookups failed
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            // Anything but exactly one reference is rejected without a request.
            if (params == null || params.length != 1)
                return false;
            boolean ok = false;
            try {
                ok = fetchPlaceDetails(params[0]);
                if (!ok) { //retry once on failure
                    // The task pauses briefly before the single retry; an interrupt during the
                    // pause ends the task with false.
                    Thread.sleep(500);
                    ok = fetchPlaceDetails(params[0]);
                }
            } catch (InterruptedException e) {
                WeatherApplication.logInfo("LocationNew", "slc1", e);
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "slc2", t);
            }
            // The value reflects the outcome of the last lookup, so onPostExecute enables Apply
            // only when a place was stored.
            return ok;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Uses the fragment's getString, which needs the fragment to be attached; a
                // failure here loses only the dialog and is logged.
                progressDialog.setMessage(getString(R.string.progress_receiving_location));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "slcp", t);
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Flags are set and Apply enabled only when the details lookup worked.
            if (result) {
                // Both flags are set true, the same pair the map-tap path uses.
                host.setFlags(true, true);
                final Activity a = getActivity();
                if (a != null) {
                    // The Apply button belongs to the activity's layout, so it is looked up
                    // through the window rather than the fragment's view.
                    final View view = a.getWindow().findViewById(R.id.lne_b_apply);
                    if (view != null)
                        view.setEnabled(true);
                }
            }

            try {
                progressDialog.dismiss();
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "slcpo", t);
            }
            // The dialog reference is cleared after dismissal; the task is not run again.
            progressDialog = null;
        }
    }

    /**
     * Stores the delivered map and marks it ready for showLocation, then turns on the compass,
     * indoor level picker, zoom and my-location controls. The my-location layer and the follow
     * switch are shown only when a location permission is granted, and a tap on the map chooses
     * that spot.
     */
    @Override
    public void onMapReady(@NonNull final GoogleMap mymap) {
        // A null map leaves mapReady false, so showLocation keeps using the other path.
        if (mymap == null) {
            return;
        }

        googleMap = mymap;
        mapReady = true;
        {
            UiSettings mapUISettings = mymap.getUiSettings();
            mapUISettings.setCompassEnabled(true);
            mapUISettings.setIndoorLevelPickerEnabled(true);
            mapUISettings.setZoomControlsEnabled(true);
            mapUISettings.setMyLocationButtonEnabled(true);
        }

        final Context context = getContext();

        if (context != null) {

            locationEnabled = Build.VERSION.SDK_INT < 23 ||
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") ||
                    PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");

            mymap.setMyLocationEnabled(locationEnabled);
        } else {
            // Without a context the permission cannot be checked, so the layer stays off, while
            // locationEnabled keeps its earlier value.
            mymap.setMyLocationEnabled(false);
        }

        final View view = getView();
        if (view != null) {
            final View locFollow = view.findViewById(R.id.lne_s_location_follow);
            if (locFollow != null) {
                // Following the device location is offered only when a location permission is
                // held.
                locFollow.setVisibility(locationEnabled ? View.VISIBLE : View.GONE);
            }
        }

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng pos) {
                if (pos != null) {
                    // A tap builds a place from the host's default place at the tapped
                    // coordinates, stores it, sets both flags and marks it on the map; the Apply
                    // button is not touched here.
                    Place place = host.getDefaultLocation();
                    place.setCoordinates(pos.latitude, pos.longitude);
                    host.setLocation(place);
                    host.setFlags(true, true);

                    showLocation(place);

                }
            }
        });
    }

    /**
     * Use the activity context as the location holder
     *
     * @param ctx the current ui context
     */
    @Override
    public void onAttach(final Context ctx) {
        // Only an activity implementing LocationHolder becomes the host; otherwise host stays
        // null.
        super.onAttach(ctx);
        if (!(ctx instanceof LocationHolder)) {
            return;
        }

        try {
            host = (LocationHolder) ctx;

            // On the first visit, with no place chosen yet, the saved locations are counted; if
            // the database holds none, a location lookup starts so the screen opens on the
            // device's position.
            if (host.getLocation() == null) {   //first time
                boolean has_locations = false;
                Cursor cur = null;
                try {
                    final android.content.ContentResolver resolver = ctx.getApplicationContext().
                            getContentResolver();
                    // Only the _id column is requested because just the row count matters.
                    final Uri baseUri = Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all");
                    cur = resolver.query(baseUri,
                            new String[]{"_id"},
                            null, null, null);
                    if (cur != null)
                        has_locations = (cur.getCount() != 0);
                } catch (Throwable t) {
                    WeatherApplication.logError("LocationNew", "oa", t);
                } finally {
                    // The cursor is closed even when the query throws.
                    if (cur != null)
                        cur.close();
                }
                if (!has_locations)
                {
                    LocationLoadTask locationTask = new LocationLoadTask(this);   //pass ourselves as a parameter, to show the search interface
                    locationTask.execute(false, true);   //first time, don't use auto-follow
                }
            }

        } catch (final ClassCastException e) {
            throw new ClassCastException(ctx.toString() + " must implement ILocationNewEdit()");
        }
    }

    /**
     * Background task for querying
     * <p/>
     * Use weak references to the main thread
     * Static members, to prevent leaking the outer instance
     */
    private static class LocationLoadTask extends AsyncTask<Boolean, String, Place> {
        /**
         * Weak, so a task still polling the location engine does not keep a destroyed fragment
         * alive; each step reads it again and stops when it is gone.
         */
        private final WeakReference<LocationSearchFragment> activityRef;
        /**
         * Created in onPreExecute on the UI thread; it is stopped and cleared when the background
         * work ends or the task is cancelled.
         */
        LocationFinder locationSource = null;
        private ProgressDialog progressDialog;
        /**
         * keepTrying comes from the first parameter, the follow flag, and decides after the lookup
         * whether the phone's time zone is applied and which second flag the host gets. waitForFix
         * comes from the second parameter and enables the 20-second limit.
         */
        private boolean keepTrying = false;
        private boolean waitForFix = false;

        LocationLoadTask(final LocationSearchFragment context) {
            activityRef = new WeakReference<>(context);
            progressDialog = new ProgressDialog(context.getActivity());
        }

        /**
         * Waits for the location engine and fills in the resulting place
         *
         * @param autoLocation follow flag, optionally followed by the wait-for-fix flag
         *                     (true gives up after 20 seconds of waiting)
         * @return the filled-in place; null for errors, timeouts and when the fragment is gone
         */
        @Nullable
        @Override
        protected Place doInBackground(final Boolean... autoLocation) {
            // Without the follow flag, or when onPreExecute found no fragment and created no
            // finder, the task ends with null.
            if (autoLocation == null || autoLocation.length == 0)
                return null;

            if (locationSource == null)
                return null;
            keepTrying = autoLocation[0];
            if (autoLocation.length > 1)
                waitForFix = autoLocation[1];

            try {
                final LocationSearchFragment fragmentRef = activityRef.get();
                if (fragmentRef == null)
                    return null;
                long start_loop_millis = System.currentTimeMillis();
                // Polls the finder every 200 ms while it is working and pushes its status text to
                // the dialog. With waitForFix, the loop gives up once more than 20000 ms have
                // passed, roughly 100 polls.
                while (locationSource.getStatus() == LocationFinder.LocationStatus.WORKING) {
                    publishProgress(locationSource.getStatusText());

                    final LocationSearchFragment fragmentRefCheck = activityRef.get(); //to check if the fragment is still alive
                    if (fragmentRefCheck == null)
                        return null; //task destroyed
                    Thread.sleep(200);   //rest for a moment in between checks

                    if (waitForFix && (System.currentTimeMillis() - start_loop_millis > 20000))   //give up after 20 secs when waiting for a fix
                        return null;
                }

                // A successful fix is copied into a fresh default place. The previous place's
                // phone-location setting is carried over as its auto time zone flag before
                // LocationFinder.fillLocationInfo fills in the rest.
                if (locationSource.getStatus() == LocationFinder.LocationStatus.OK) {
                    final Location l = locationSource.getLocation();
                    final Place last_location=fragmentRef.host.getLocation();
                    final Place location=fragmentRef.host.getDefaultLocation();
                    if (last_location != null)
                        location.setAutoTimeZone(last_location.usesPhoneLocation()) ;

                    final Context context = fragmentRef.getContext();
                    if (context != null){
                        return LocationFinder.fillLocationInfo(context,new UpdateOptions(context),location,l);
                    }
                    return null;
                } else {   //error handling
                    // Any other final status is shown to the user as a toast carrying the finder's
                    // status text.
                    fragmentRef.showToast( locationSource.getStatusText());
                }
                return null;
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "gml1", t);
                return null;
            } finally {
                // The finder is stopped and released on every exit path, including early returns
                // and exceptions.
                if (locationSource != null) {
                    locationSource.stop();
                    locationSource = null;
                }
            }

        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown even if the fragment has gone, only without its message; the
            // finder is created only for a live fragment, which doInBackground checks.
            LocationSearchFragment fragment = activityRef.get();
            try {
                if (fragment != null)
                    progressDialog.setMessage(fragment.getString(R.string.progress_receiving_location));

                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "gml2", t);
            }

            if (fragment != null)
                locationSource = new LocationFinder(fragment.getContext());
        }

        @Override
        protected void onProgressUpdate(final String... status) {
            // Replaces the dialog message with the latest status text published by the polling
            // loop.
            if (status != null && status.length > 0 && progressDialog != null)
                progressDialog.setMessage(status[0]);
        }

        @Override
        protected void onPostExecute(@Nullable final Place result) {
            LocationSearchFragment fragment = null;
            try {
                fragment = activityRef.get();
                if (fragment != null) {
                    if (result != null) {
                            if (!keepTrying) {//not following: use the phone's current time zone offset
                                // TimeZone.getOffset gives milliseconds for the current instant,
                                // daylight saving included; divided by 1000, a UTC+1 phone passes
                                // 3600 seconds to secondsToHours.
                                final float default_offset_hours = TimezoneProvider.secondsToHours(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
                                result.setTimeZoneOffset(default_offset_hours);
                            }
                            // The place is stored, the search text is refreshed from it, and the
                            // flags are set, with the second flag true only when following.
                            fragment.host.setLocation(result);
                            fragment.refreshSearchText(fragment.getContext());
                            fragment.host.setFlags(true, keepTrying);

                            final Activity activity = fragment.getActivity();
                            if (activity != null) {
                                // onPostExecute already runs on the UI thread, so runOnUiThread
                                // runs the marker update immediately; the fragment is read again
                                // from the weak reference first.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final LocationSearchFragment fragmentRef = activityRef.get();
                                        if (fragmentRef != null)
                                            fragmentRef.showLocation(result);
                                    }
                                });
                                // Enables the activity's Apply button, as the search path does
                                // after a successful lookup.
                                final View view = activity.getWindow().findViewById(R.id.lne_b_apply);
                                if (view != null)
                                    view.setEnabled(true);
                            }

                        }
                }
            } catch (Throwable t) {
                WeatherApplication.logError("LocationNew", "gml4", t);
            } finally {
                // The dialog is dismissed whether or not a place was found.
                if (progressDialog != null){
                    try{
                        progressDialog.dismiss();
                    }catch (final Throwable tt){
                        WeatherApplication.logError("LocationNew", "gml5", tt);
                    }
                    progressDialog = null;
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips onPostExecute, so the dialog and the finder are cleaned up here
            // instead.
            try {
                progressDialog.dismiss();
            } catch (final Throwable t) {
                WeatherApplication.logError("LocationNew", "gml3", t);
            } finally {
                progressDialog = null;
                if (locationSource != null){
                    locationSource.stop();
                    locationSource = null;
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Builds the screen from the layout, applies the app's colours, attaches the listeners for
        // the location button and the follow switch, and picks the tablet zoom boost; the search
        // field itself is set up later in initViews.
        final View rootView = inflater.inflate(R.layout.location_new, container, false);

        AppSettings settings = new AppSettings(getActivity());

        // The configured text colour is used at full alpha 255, and the interface colour serves as
        // background for the field, help text and location button.
        textColor = WeatherColors.withAlpha(settings.colorAppText, 255);
        backgroundColor = settings.colorAppInterface;

        final ImageView iv = (ImageView) rootView.findViewById(R.id.lae_iv_google);
        if (iv != null) {
            // The light attribution image is chosen when the background lightness is above 180,
            // the dark one otherwise.
            iv.setImageResource((WeatherColors.lightness(settings.colorAppBackground) > 180 ? R.drawable.powered_by_google_light : R.drawable.powered_by_google_dark));
        }
        final TextView v = (TextView) rootView.findViewById(R.id.ln_tv_help);
        if (v != null) {
            v.setBackgroundColor(backgroundColor);
            v.setTextColor(textColor);
        }
        ImageButton locationButton = (ImageButton) rootView.findViewById(R.id.lne_current_location);
        if (locationButton != null) {
            locationButton.setBackgroundColor(backgroundColor);
            locationButton.bringToFront();
            locationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The current-location button starts a one-off lookup that does not follow and
                    // gives up after 20 seconds.
                    LocationLoadTask loc_task = new LocationLoadTask(LocationSearchFragment.this);
                    loc_task.execute(false, true);  //one-off lookup, not following
                }
            });
        }
        Switch locationFollowSwitch = (Switch) rootView.findViewById(R.id.lne_s_location_follow);
        // Toggling follow stores the choice as the place's auto time zone flag and hides the
        // search inputs while following. Switching on starts a lookup that keeps following;
        // switching off clears only the first flag and keeps the current place.
        locationFollowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                Place location = host.getLocation();
                if (location == null) {
                    location = host.getDefaultLocation();
                }
                location.setAutoTimeZone(isChecked);
                host.setLocation(location);
                setSearchVisible(isChecked, false);
                if (isChecked) {
                    LocationLoadTask loc_task = new LocationLoadTask(LocationSearchFragment.this);
                    loc_task.execute(true, true);
                } else
                    host.setFlags(false, true);
            }
        });

        // The search row is always made visible when the view is built; the follow switch can hide
        // its field and icon later.
        final View ll = rootView.findViewById(R.id.lne_ll_search);
        if (ll != null) {
            ll.setVisibility(View.VISIBLE);
        }

        //compensate for tablets
        try {
            // The size class is the masked screenLayout value: large (3) raises the minimum
            // osmdroid zoom by 3, extra large (4) by 2, and any other size by 0; if reading the
            // configuration fails, 2 is used.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 3)
                zoomBoost = 3;   // Configuration.SCREENLAYOUT_SIZE_LARGE==3
            else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4)
                zoomBoost = 2;   // Configuration.SCREENLAYOUT_SIZE_EXTRA_LARGE
        } catch (Throwable t) {
            zoomBoost = 2;
        }
        return rootView;
    }

    @Override
    public void onPause() {
        // Undoes onResume: it stops the connectivity receiver, drops queued toasts, then tears
        // down the osmdroid map view by clearing its overlays and tile cache and removing it from
        // its container. Each step is guarded separately, so one failure does not skip the rest.
        try {
            final Activity a = getActivity();
            if (a != null)
                a.unregisterReceiver(connectivityReceiver);
        } catch (final Throwable t) {
            WeatherApplication.logError("LocationNew", "pa0", t);
        }
        try {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        } catch (final Throwable t) {
            WeatherApplication.logError("LocationNew", "pa1", t);
        }
        try {
            if (map != null) {
                map.getOverlays().clear();
                mapOverlay = null;
                // The marker overlay is dropped with the map, so showLocation creates a new one
                // for the next map view.
                markerOverlay = null;
                map.getTileProvider().clearTileCache();
                map.getTileProvider().detach();
                if (getView() != null) {
                    ViewGroup container = (ViewGroup) getView().findViewById(R.id.lne_ln_ll_map);
                    if (container != null)
                        container.removeView(map);
                }
                map = null;
            }
        } catch (final Throwable t) {
            WeatherApplication.logError("LocationNew", "pa2", t);
        }
        try{
            super.onPause();
        }catch (final Throwable t) {
            WeatherApplication.logError("LocationNew", "pae", t);
        }
    }

    @Override
    public void onResume() {
        // The handler is recreated here, so toasts posted from background work after resuming have
        // a live handler.
        super.onResume();
        final Activity activity = getActivity();
        if (activity == null) return;

        handler = new android.os.Handler();
        final SharedPreferences sp = activity.getSharedPreferences("galvivex.aleph.weather_preferences", 0);
        // The map background preference is read from the app's preferences, defaulting to
        // MAPQUESTOSM.
        mapBackground = sp.getString("prefs_map_background", "MAPQUESTOSM");
        // initViews runs on every resume, after onCreateView has set the colours it applies.
        initViews();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Registration here pairs with the unregister in onPause; each connectivity broadcast
        // calls refreshSearchText.
        activity.registerReceiver(connectivityReceiver, filter);
    }

}
