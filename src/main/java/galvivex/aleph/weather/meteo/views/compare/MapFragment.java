/*
 * Shows a map with one weather tile layer over a base map, a scale bar, and markers for saved
 * places labelled with the current layer's value. onResume calls updateView, which reads the
 * shared preferences, builds the MapView on first use, adds the weather overlay and scale bar,
 * then posts message 1 to MapHandler, which rebuilds the markers from the content provider. The
 * layer dialog and MapContentObserver post the same message. onPause saves zoom and layer, then
 * tears down every overlay, tile provider and the MapView, so the next onResume rebuilds them all.
 * layerIndex indexes overlayKeys and is shared by the dialog, the tile loader and the marker code.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.overlays.BubbleMarkerOverlay;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.meteo.views.WeatherMap;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

import org.osmdroid.views.MapView;
import org.osmdroid.util.GeoPoint;

public class MapFragment extends Fragment implements ItemHolder {

    private MapView mapView;
    private Place location = null;
    private boolean fullscreen = false;
    private boolean showLocations = true;
    /**
     * Position in overlayKeys, not in getLayerKeys. Each reader resets it to 0 when it points past
     * the end, for example after fewer overlays are selected in the preferences.
     */
    private int layerIndex = 0;
    private int layerOpacity = 70;
    /**
     * Zoom last taken from the preferences; updateView compares against it so the map is only
     * re-zoomed when the saved value differs.
     */
    private int zoomLevel = 4;
    org.osmdroid.views.overlay.TilesOverlay weatherOverlay = null;
    org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = null;
    org.osmdroid.views.overlay.ScaleBarOverlay scaleBarOverlay = null;
    BubbleMarkerOverlay<org.osmdroid.views.overlay.OverlayItem> locationsOverlay = null;
    /**
     * Selected layer keys, kept in getLayerKeys order and filled by updateView; the layer dialog
     * and the marker labels both depend on that order.
     */
    List<String> overlayKeys = null;
    /**
     * Place id from the arguments or setIndex; -1 means no place, so the map is not centred on
     * one.
     */
    private int locationId = -1;

    public static final String MAPS_MAIN_DIR = File.separator + "Android" + File.separator + "data" + File.separator + "galvivex.aleph.weather" + File.separator + "files" + File.separator + "maps_main" + File.separator;
    public static final String MAPS_DIR = File.separator + "Android" + File.separator + "data" + File.separator + "galvivex.aleph.weather" + File.separator + "files" + File.separator + "maps" + File.separator;
    private MapContentObserver contentObserver = null;
    private long refreshInterval = 1800000;
    /**
     * Created when the fragment is constructed, so it handles messages on that thread's looper;
     * the observer's callbacks reach the markers through it.
     */
    private final MapHandler handler = new MapHandler(this);

    /**
     * Titles sit at the same positions as the keys from getLayerKeys; the layer dialog pairs them
     * by index.
     */
    public static List<String> getLayerTitles(Context context){
        List<String> tmpArray = new ArrayList<String>(5);
        tmpArray.add(context.getString(R.string.title_precipitation));
        tmpArray.add(context.getString(R.string.title_clouds));
        tmpArray.add(context.getString(R.string.title_prefs_pressure));
        tmpArray.add(context.getString(R.string.title_wind));
        tmpArray.add(context.getString(R.string.text_Temperature));

        return tmpArray;
    }

    public MapFragment() {
        super();
    }

    /**
     * Both values are read back in onCreate; without arguments onCreate falls back to -1 and not
     * fullscreen.
     */
    public static MapFragment newInstance(int fLocationId, boolean fFullscreen) {
        MapFragment f = new MapFragment();

        Bundle b = new Bundle();
        b.putInt("location_id", fLocationId);
        b.putBoolean("fullscreen", fFullscreen);
        f.setArguments(b);

        return f;
    }

    public static org.osmdroid.tileprovider.tilesource.ITileSource getTileSource(String provider){
        return org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE;
    }

    /**
     * Adds or removes the scale bar to match the preference. If the preference and the current
     * state already agree, nothing changes.
     */
    private void updateScaleBar(SharedPreferences prefs){
        try {
            boolean scaleBar = prefs.getBoolean("prefs_map_scalebar_show", true);

            if (!scaleBar && scaleBarOverlay != null) {
                mapView.getOverlays().remove(scaleBarOverlay);
                scaleBarOverlay = null;
                mapView.invalidate();
                return;
            }else if (scaleBar && scaleBarOverlay ==null){
                scaleBarOverlay = new org.osmdroid.views.overlay.ScaleBarOverlay(mapView);
                String unit = ((WeatherApplication) getActivity().getApplication()).getUpdater().distanceUnit;
                // Units other than KM or MI leave the overlay's default unit in place.
                if (unit.equals("KM")) {
                    scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.metric);
                } else if (unit.equals("MI")) {
                    scaleBarOverlay.setUnitsOfMeasure(org.osmdroid.views.overlay.ScaleBarOverlay.UnitsOfMeasure.imperial);
                }
                mapView.getOverlays().add(scaleBarOverlay);
            }
        } catch (Throwable t) {
            WeatherApplication.logError("MapFragment", "sb", t);
        }
    }

    /**
     * Replaces the weather tile overlay with one for overlayKeys[layerIndex]. With no selected
     * overlays, get(0) throws, the catch logs it, and no weather overlay is shown.
     */
    private void loadWeatherOverlay(String provider) {
        if (layerIndex >=overlayKeys.size())
            layerIndex = 0;

        try{
            // Tiles exist for zoom 1 to 8 at 256 px, which covers the map's 2 to 8 zoom range.
            org.osmdroid.tileprovider.tilesource.XYTileSource tileSource = new org.osmdroid.tileprovider.tilesource.XYTileSource("OWM_" + overlayKeys.get(layerIndex), 1, 8, 256, ".png?apiid=YOUR_API_KEY", new String[]{"http://tile.openweathermap.org/map/" + overlayKeys.get(layerIndex) + "/"});
            File MAPTILE_SQLITE_CACHE_DIR = new File(Environment.getExternalStorageDirectory() + MAPS_DIR);

            UpdateUtils.ensureConnected(getActivity().getApplicationContext(), false, false);

            // The old provider is cleared and detached before the new one is built, so two
            // providers don't keep loading tiles for one overlay.
            if (tileProvider !=null){
                tileProvider.clearTileCache();
                tileProvider.detach();
                tileProvider = null;
            }
            if (weatherOverlay != null) {
                mapView.getOverlays().remove(weatherOverlay);
                weatherOverlay = null;
            }
            tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(
                    this.getActivity().getApplicationContext(),
                    tileSource);

            weatherOverlay = new org.osmdroid.views.overlay.TilesOverlay(tileProvider, this.getActivity().getBaseContext());

            int transColor = Color.argb(255, 0, 0, 0);
            // & binds before |, so 0xFF444444 & 0x00FFFFFF gives 0x00444444, then | 0x46000000
            // gives 0x46444444: a dark grey at alpha 70 of 255, used while tiles load.
            int mask = ~0xBBBBBB & ~transColor | Color.argb(70, 0, 0, 0);

            weatherOverlay.setLoadingBackgroundColor(mask);
            weatherOverlay.setLoadingLineColor(mask);

            // Index 0 puts the weather tiles first in the overlay list, so markers and the scale
            // bar added later are drawn over them.
            mapView.getOverlays().add(0, weatherOverlay);

        } catch (Throwable tr) {
            WeatherApplication.logError("MapFragment", "rlw", tr);
        }
    }

    public static List<String> getLayerKeys(){
        List<String> tmpArray = new ArrayList<String>(5);
        tmpArray.add("precipitation_new");
        tmpArray.add("clouds_new");
        tmpArray.add("pressure_new");
        tmpArray.add("wind_new");
        tmpArray.add("temp_new");

        return tmpArray;
    }

    /**
     * wind_new is left out, so by default wind is not offered. With this string, overlayKeys
     * becomes precipitation, clouds, pressure and temperature.
     */
    public static String getDefaultOverlays(){
        return "precipitation_new|clouds_new|pressure_new|temp_new|";
    }


    /**
     * Re-reads preferences and builds or updates the map. onResume calls it after onPause has
     * dropped mapView, so in that flow the creation branch runs.
     */
    private void updateView(){
        getView().setTag("CF_ELEM="+ CustomViewFragment.FrameType.WMAP.name()+"__"+
                getTag());

        View V = getView();
        if (V == null)
            return;

        try {
            SharedPreferences prefs = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", 0);


            String Prov = prefs.getString("prefs_map_background", "MAPQUESTOSM");
            layerOpacity = prefs.getInt("prefs_map_layer_opacity", 70);
            layerIndex = prefs.getInt("prefs_map_layer_default", 0);
            showLocations = prefs.getBoolean("prefs_map_locations_show", true);

            refreshInterval = UpdateUtils.getRefreshMinutes(getActivity().getApplicationContext());

            List<String> layerValues = getLayerKeys();
            // split drops the trailing empty piece left by the final "|". Keys not in getLayerKeys
            // are ignored by the loop below.
            List<String> selectedOverlays = Arrays.asList(prefs.getString("prefs_map_overlays", getDefaultOverlays()).split("\\|"));
            if (overlayKeys == null)
                overlayKeys = new ArrayList<String>();
            else
                overlayKeys.clear();
            // Looping over getLayerKeys rather than the preference keeps overlayKeys in a fixed
            // order. For example, "temp_new|clouds_new|" yields clouds_new then temp_new.
            for (String key : layerValues){
                if (selectedOverlays.contains(key))
                    overlayKeys.add(key);
            }

            org.osmdroid.tileprovider.tilesource.ITileSource tileSource = getTileSource(Prov);

            int zoom = prefs.getInt("prefs_map_zoom_default", 4);
            // First build: the map goes in at index 0 of wmap_main, under the buttons, which are
            // brought to front later. The weather overlay is loaded only here; on later calls the
            // existing one stays.
            if (mapView == null) {
                mapView = new MapView(getActivity().getApplicationContext());
                mapView.setTileSource(tileSource);
                mapView.setBuiltInZoomControls(false);
                mapView.setMultiTouchControls(true);
                mapView.setMinZoomLevel(2.0d);
                mapView.setMaxZoomLevel(8.0d);
                mapView.getController().setZoom(zoom);
                zoomLevel = zoom;


                if (this.location != null){
                    GeoPoint gp = new GeoPoint(this.location.getLatitude(), this.location.getLongitude());
                    mapView.getController().setCenter(gp);
                }
                ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mapView.setLayoutParams(para);


                ((ViewGroup) V.findViewById(R.id.wmap_main)).addView(mapView, 0);
                loadWeatherOverlay("OWM");
            } else {

                if (!mapView.getTileProvider().equals(tileSource))
                    mapView.setTileSource(tileSource);

                // Only a changed saved zoom moves the map, so a zoom the user set after creation
                // is kept until onPause saves it.
                if (zoomLevel != zoom) {
                    zoomLevel = zoom;
                    mapView.getController().setZoom(zoom);
                }

            }

            updateScaleBar(prefs);
            mapView.invalidate();
            // Marker rebuilding is posted rather than called directly, so it runs after this pass
            // through the handler, the same path the observer uses.
            Message msg=handler.obtainMessage(1);
            handler.sendMessage(msg);

            TextView appVTV = (TextView)V.findViewById(R.id.wmap_map_copyrigths);
            if (appVTV != null) {
                appVTV.bringToFront();
                boolean found = false;
                int index = 0;
                // MapsBackgroundListValues and MapsBackgroundListContibutors are parallel arrays.
                // The index of the background key selects the credit text, and if the key isn't
                // found the text is left as it was.
                for (int i = 0; i < getResources().getStringArray(R.array.MapsBackgroundListValues).length; i++){
                    if (getResources().getStringArray(R.array.MapsBackgroundListValues)[i].equals(Prov)) {
                        found = true;
                        index = i;
                        break;
                    }
                }
                if (found)
                    appVTV.setText(getResources().getStringArray(R.array.MapsBackgroundListContibutors)[index]);
            }

            ImageButton layersBtn = (ImageButton) V.findViewById(R.id.wmap_layers);
            if (layersBtn != null) {
                layersBtn.bringToFront();
                layersBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        final List<String> layerValues = getLayerTitles(getActivity().getApplicationContext());
                        final List<String> layerKeys = getLayerKeys();


                        // Titles are picked in getLayerKeys order, the same order as overlayKeys,
                        // so the dialog position chosen equals the overlayKeys index. With clouds
                        // and temperature selected, choosing 1 selects temp_new.
                        List<String> selectedEntries = new ArrayList<String>();
                        for (int i = 0; i < layerKeys.size(); i++) {
                            if (overlayKeys.contains(layerKeys.get(i)))
                                selectedEntries.add(layerValues.get(i));
                        }


                        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                        ad.setTitle("Select");
                        // layerIndex marks the checked entry. Tapping saves it, reloads the tiles,
                        // posts a marker rebuild so labels show the new layer's values, then
                        // closes the dialog.
                        ad.setSingleChoiceItems(selectedEntries.toArray(new String[selectedEntries.size()]), layerIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                layerIndex = which;
                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", 0).edit();
                                editor.putInt("prefs_map_layer_default", layerIndex);
                                editor.commit();
                                loadWeatherOverlay("OWM");
                                mapView.invalidate();
                                Message msg=handler.obtainMessage(1);
                                handler.sendMessage(msg);
                                dialog.dismiss();
                            }
                        });
                        ad.create().show();
                    }
                });
            }


            ImageButton fullscreenBtn = (ImageButton) V.findViewById(R.id.wmap_fullscreen);
            if (fullscreenBtn != null) {
                fullscreenBtn.setImageResource(fullscreen ? R.drawable.ic_menu_close_clear_cancel : R.drawable.ic_media_fullscreen);
                fullscreenBtn.bringToFront();
                fullscreenBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In fullscreen mode this fragment lives inside the full map screen, so
                        // the button closes that activity; otherwise it opens the full map for the
                        // same place.
                        if (!fullscreen) {
                            Intent data = new Intent(getActivity().getApplicationContext(), WeatherMap.class);
                            data.putExtra("location_id", locationId);
                            getActivity().startActivity(data);
                        } else {
                            getActivity().finish();
                        }
                    }
                });
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the marker overlay from the current weather of every place row, labelling each with
     * the value of the active layer.
     */
    private void updateLocationMarkers(){
        try{
            //ensure only one overlay is added
            if (!showLocations && locationsOverlay == null)
                return;
            // The old overlay is removed before a new one is built; otherwise repeated messages
            // would stack marker layers.
            if (locationsOverlay != null) {
                mapView.getOverlays().remove(locationsOverlay);
                locationsOverlay.refresh();
                locationsOverlay = null;
            }

            if (!showLocations)
                return;

            WeatherSettings settings = ((WeatherApplication) getActivity().getApplication()).getUpdater();
            AppSettings appSettings = new AppSettings(getActivity());

            final List<org.osmdroid.views.overlay.OverlayItem> locations = new ArrayList<org.osmdroid.views.overlay.OverlayItem>();

            Cursor c = null;
            try {
                // Same bounds guard as loadWeatherOverlay. An empty overlayKeys still throws here
                // and is logged by the outer catch, leaving no markers.
                if (layerIndex >= this.overlayKeys.size())
                    layerIndex = 0;
                String layerKey = this.overlayKeys.get(layerIndex);

                Uri uri = Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now");
                c = getActivity().getApplicationContext().getContentResolver().query(uri, null, null, null, null);
                if (c!=null && c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex("name"));
                        // Only the part before the first comma is kept, so "Paris, FR" becomes
                        // "Paris".
                        String[] names = name.split(",");
                        if (names.length>1)
                            name = names[0];
                        double lon = c.getDouble(c.getColumnIndex("place_lon"));
                        double lat = c.getDouble(c.getColumnIndex("place_lat"));
                        String valString = "";
                        if (layerKey.equals("temp_new")) {
                            valString = WeatherFormatter.formatDayValue(settings, appSettings, c.getDouble(c.getColumnIndex("temp")), WeatherFormatter.WeatherField.TEMP_CURRENT, true).toString();
                        } else if (layerKey.equals("precipitation_new")) {
                            double val = c.getDouble(c.getColumnIndex("rain")) + c.getDouble(c.getColumnIndex("snow"));
                            // Rain and snow are summed and shown only above 0.5. For example, 0.3
                            // + 0.4 = 0.7 is shown, and 0.2 + 0.2 is not.
                            if (val > 0.5)
                                valString = WeatherUnits.formatPrecipitation(getActivity().getApplicationContext(), val, settings.precipitationUnit,false);
                        } else if (layerKey.equals("clouds_new")) {
                            valString = c.getString(c.getColumnIndex("clouds"));
                        } else if (layerKey.equals("wind_new")) {
                            double val = c.getDouble(c.getColumnIndex("wi_spd"));
                            // Wind speeds of 0.1 or less give no value, so the marker shows just
                            // the name.
                            if (val > 0.1)
                                valString = WeatherUnits.formatWindSpeedRange(getActivity().getApplicationContext(), new double[]{val}, settings.windSpeedUnit);
                        }else if (layerKey.equals("pressure_new")) {
                            valString = c.getString(c.getColumnIndex("pressure"));
                        }
                        // The label is "name, value", or only the name when no value was set for
                        // this layer or row.
                        locations.add(new org.osmdroid.views.overlay.OverlayItem(name + (valString.length()>0?(", "+valString):""),"",new GeoPoint(lat, lon)));
                    }while (c.moveToNext());

                }
            }finally {
                if (c!=null)
                    c.close();
            }


            // Built and added only after the cursor is closed; an empty cursor still gives an
            // empty overlay.
            locationsOverlay = new BubbleMarkerOverlay<org.osmdroid.views.overlay.OverlayItem>(getActivity().getApplicationContext(), locations);
            mapView.getOverlays().add(locationsOverlay);
            mapView.invalidate();
        } catch (Throwable t) {
            WeatherApplication.logError("MapFragment", "lo", t);
        }
    }

    @Override
    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    @Override
    public void setTimestamp(long timestamp) {

    }

    @Override
    public void setIndex(int index) {
        // -1 is ignored. Otherwise the place is reloaded and the map recentred on it when the
        // lookup finds it.
        if (index!=-1) {
            locationId = index;
            location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);

            if (location != null){
                mapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
            }
        }
    }

    @Override
    public DBContentProvider.InfoType getContentType() {
        return DBContentProvider.InfoType.CURRENT;
    }

    @Override
    public ThemeHelper.ViewType getViewState() {
        return ThemeHelper.ViewType.WEATHER_MAP;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the values stored by newInstance; the place is looked up once here and used to
        // centre the map when updateView creates it.
        locationId = getArguments() != null ? getArguments().getInt("location_id") : -1;
        fullscreen = getArguments() != null ? getArguments().getBoolean("fullscreen") : false;
        if (locationId != -1){
            location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);
        }

        contentObserver = new MapContentObserver();
        // Passing true also reports changes to paths below locations_weather_now, so marker labels
        // follow weather updates for any place.
        getActivity().getContentResolver().registerContentObserver(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now"), true, contentObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weather_map, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // The observer is unregistered here, matching its registration in onCreate, so it
            // doesn't outlive the fragment.
            super.onDestroy();
            if (contentObserver != null) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
                contentObserver = null;
            }
        } catch(Throwable t){t.printStackTrace();}
    }


    /**
     * Saves the view state, then frees every map resource. updateView depends on mapView being
     * null after this to rebuild the map on resume.
     */
    public void onPause() {
        try {
            if (mapView != null) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", 0).edit();
                // The zoom saved here is what the next updateView applies, so the user's zoom
                // survives a pause.
                int zL = mapView.getZoomLevel();
                editor.putInt("prefs_map_zoom_default", zL);
                editor.putInt("prefs_map_layer_default", layerIndex);
                editor.apply();
            }
        }catch (Throwable t){
            WeatherApplication.logError("MapFragment","pa0", t);
        }
        try {
            if (weatherOverlay != null && mapView!= null) {
                mapView.getOverlays().remove(weatherOverlay);
                weatherOverlay = null;
            }

            // The weather provider is detached before the map's own base provider, and the overlay
            // and marker fields are cleared so later code rebuilds them instead of removing stale
            // objects.
            if (tileProvider != null){
                tileProvider.clearTileCache();
                tileProvider.detach();
                tileProvider = null;
            }

            if (mapView != null) {
                mapView.getOverlays().clear();
                scaleBarOverlay = null;
                locationsOverlay = null;
                mapView.getTileProvider().clearTileCache();
                mapView.getTileProvider().detach();
                ((ViewGroup) this.getView().findViewById(R.id.wmap_main)).removeView(mapView);
                mapView = null;
            }
        }catch (Throwable t){
            WeatherApplication.logError("MapFragment","pa1", t);
        }
        try {
            super.onPause();
        }catch (Throwable t){
            WeatherApplication.logError("MapFragment","pae", t);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        ThemeHelper.setCopyrightsVisible(getActivity(), false);
        updateView();
    }



    /**
     * Holds the fragment weakly so queued messages don't keep a destroyed fragment alive. Messages
     * for a collected or removing fragment are dropped.
     */
    private static class MapHandler extends Handler {
        private final WeakReference<MapFragment> fragmentRef;

        public MapHandler(MapFragment fragment) {
            fragmentRef = new WeakReference<MapFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MapFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isRemoving()) {
                return;
            }
            try {
                switch (msg.what) {
                    case 1:
                        // Markers need a live map; messages that arrive after onPause nulled
                        // mapView do nothing.
                        if (fragment.mapView != null) {
                            fragment.updateLocationMarkers();
                        }
                        break;
                }

            } catch (Throwable t) {
                WeatherApplication.logError("MapFragment", "ha", t);
            }
        }
    }


    /**
     * With a null handler, onChange may run on a binder thread. It only posts message 1, so the
     * marker rebuild runs on the handler's thread.
     */
    private class MapContentObserver extends ContentObserver {
        MapContentObserver() {
            super(null);
        }
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Message msg=handler.obtainMessage(1);
            handler.sendMessage(msg);
        }
    }
}
