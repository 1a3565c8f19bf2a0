/*
 * Shows a drag-sortable list of saved places with each one's current weather: name, temperature,
 * icon, description and any precipitation. onStart builds a PlaceAdapter and fills it at once from
 * a direct query of all locations, marking that cursor as owned. onResume then reads preferences
 * and display settings and starts or restarts a CursorLoader, whose cursor replaces the first one.
 * Only the owned cursor is closed here, on the first swap in onCursorReady, onLoaderReset or
 * onPause. Row clicks move the highlight and go to a RowClickListener found on the parent fragment
 * or host, and a drag-drop saves the new sort position of the moved place.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.database.CursorReader;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.LocationAdd;
import galvivex.aleph.weather.meteo.views.LocationEdit;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.other.DragDropRemoveList.DragSortListView;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

public class LocationsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, ItemHolder {

    /**
     * Set when the element order, settings stamp or theme stamp changes; onResume then restarts
     * the loader instead of reusing it, and clears the flag.
     */
    private boolean listDirty = false;
    // true while the adapter holds the cursor queried in onStart, which this fragment has to close
    private boolean cursorOwned = false;
    /**
     * -1 means no selection. Set from arguments in onCreate, overridden by saved state in
     * onActivityCreated, and saved only when 0 or more.
     */
    private int selectedPosition = -1;
    /**
     * Set in onResume only when the SelectionPolicy asks for selection; getView highlights the
     * selected row only while this is true.
     */
    boolean selectionActive = false;
    private CursorAdapter adapter;
    /**
     * Percentage applied to a 60 base in bindView, so the default 70 gives 60 * 70 / 100 = 42.
     */
    private int iconSize = 70;
    /**
     * Host counter read once in onAttach; its value becomes loaderId, the key under which the
     * loader manager keeps this fragment's loader.
     */
    CountProvider idProvider = null;
    TouchGestureListener listHost;
    private int loaderId;
    /**
     * Interface callback.
     */
    public interface RowClickListener {
        /**
         * This fragment ignores the return value; its own call always passes InfoType.CURRENT and
         * false for onMarker.
         */
        boolean onRowClick(int position, String tag, long id, DBContentProvider.InfoType content, boolean onMarker);
    }
    RowClickListener rowClickListener = null;
    SelectionPolicy selectionPolicy = null;
    /**
     * Icon set from the updater, reloaded on every onResume and handed to the image cache for each
     * row.
     */
    private Station locationData;
    private AppSettings displayStyle;
    private List<String> elementOrder;

    /**
     * Last settings and theme stamps seen; onResume compares them with the current ones to decide
     * whether the list must be rebuilt.
     */
    private long lastSettingsStamp = 0;
    private long lastThemeStamp = 0;

    /**
     * Re-reads the icon size and element order from shared preferences, redraws, then installs the
     * drop listener and the add-button handler and scrolls back to the saved selection. With a
     * null context it only logs and returns.
     */
    private void refreshList(final Context context) {
        if (context == null) {
            WeatherApplication.logError("LocationsList", "ico", null);
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
        iconSize = prefs.getInt("prefs_listlocs_wicon_size", 70);
        // The element list is stored as one '|'-separated string, so "a|b|c" becomes three
        // entries; the pipe is escaped because split takes a regex.
        String places = prefs.getString("prefs_elems_list", MeteoVerticalListFragment.getDefaultElements(context.getApplicationContext()));
        List<String> newList = Arrays.asList(places.split("\\|"));
        // List equality compares entry by entry, so only a change in content or order marks the
        // list dirty; on the first call elementOrder is null, so it always does.
        if (!newList.equals(elementOrder)) {
            listDirty = true;
            elementOrder = newList;
        }
        adapter.notifyDataSetChanged();
        getListView().invalidate();

        ((DragSortListView) getListView()).setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                if (adapter == null) return;
                if (from != to) {
                    final Cursor mc = (Cursor) adapter.getItem(from);
                    if (mc.getColumnIndex("temp") == -1) {}
                    // Loads the dragged row's place by _id and stores the drop target index as its
                    // sort id through the provider; the adapter is not changed here.
                    final int id = mc.getInt(mc.getColumnIndex("_id"));
                    Place place = ProviderQueries.getLocation(context.getApplicationContext(), id);

                    if (place != null) {
                        place.setSortId(to);
                        place.saveToProvider(context.getApplicationContext());
                    }
                }
            }
        });
        if (getView() != null) {
            final ImageButton ibadd = (ImageButton) getView().findViewById(R.id.lp_ib_add);
            if (ibadd != null) ibadd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocationsListFragment.this.getActivity(), LocationAdd.class);
                    context.startActivity(intent);
                }
            });

            // Scrolls the restored selection back into view; skipped while nothing is selected.
            if (selectedPosition >= 0) getListView().setSelection(selectedPosition);
        }

    }

    public LocationsListFragment() {

    }

    /**
     * A negative value stores no key, so onCreate falls back to -1 and nothing starts selected.
     */
    public static LocationsListFragment newInstance(int active) {
        LocationsListFragment fragment = new LocationsListFragment();
        Bundle args = new Bundle();
        if (active > -1) args.putInt("selected_pos", active);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Horizontal gradient from transparent to gray and back, used by getView as the highlight of
     * the selected row.
     */
    private Drawable createSelectedBackground() {
        return new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0, Color.GRAY, 0 });
    }

    /**
     * ItemHolder members: the timestamp is always 0 and the two setters keep nothing.
     */
    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public void setIndex(int index) {

    }

    @Override
    public void setTimestamp(long ts) {

    }

    /**
     * swapCursor hands back the previous cursor without closing it. Only the cursor queried in
     * onStart is closed here, because cursors that come from the CursorLoader stay under the
     * loader's care.
     */
    public void onCursorReady(Loader<Cursor> loader, Cursor cursor) {

        Cursor priorCursor = adapter.swapCursor(cursor);
         if (cursorOwned && priorCursor != null) {
            priorCursor.close();
            cursorOwned = false;
         }
        adapter.notifyDataSetChanged();
        getListView().invalidate();


    }

    /**
     * Matches the content type that onListItemClick passes to the row listener.
     */
    @Override
    public DBContentProvider.InfoType getContentType() {
        return DBContentProvider.InfoType.CURRENT;
    }

    @Override
    public ThemeHelper.ViewType getViewState() {
        return ThemeHelper.ViewType.WEATHER_LOCATIONS_LIST;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Runs after onCreate, so a saved position replaces the one taken from the arguments.
        if (bundle != null) {
            selectedPosition = bundle.getInt("selected_pos", -1);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attempt to locate parent fragment as callback target
        Fragment targetFragment = getParentFragment();
        // A nested instance reports to its parent fragment; otherwise the hosting context must
        // take the callbacks.
        Object callbackTarget = (targetFragment) != null ? targetFragment : context;

        // Verify that the callback target implements the callback interface
        try {
            rowClickListener = (RowClickListener) callbackTarget;
            callbackTarget = (targetFragment) != null ? targetFragment : context;
        } catch (ClassCastException e) {
            // The callback target doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement RowClickCallback()");
        }

        try {
            selectionPolicy = (SelectionPolicy) callbackTarget;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IsNeedSelection()");
        }
        try {
            // Required of the context itself even when a parent fragment takes the row callbacks;
            // without it attaching throws.
            idProvider = (CountProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement IdGenerator()");
        }
        loaderId = idProvider.getCount();

        try {
            // Optional: a host without OverlaySource leaves listHost null and attaching goes on.
            listHost = ((OverlaySource) context).getOverlay();
        } catch (ClassCastException e) {
            // Activity does not implement interface
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reads the position stored by newInstance; no arguments or no key gives -1.
        selectedPosition = getArguments() != null ? getArguments().getInt("selected_pos", -1) : -1;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getContext();
        if (context == null) context = getActivity();
        // Queries current weather per location with no projection, selection or sort order;
        // bindView copes with rows that lack weather columns.
        return new CursorLoader(context,
                Uri.withAppendedPath(DBContentProvider.contentUri, "locations_weather_now"),
                null,
                null,
                null,
                null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_places, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks without a valid position are ignored.
        if (position == -1) return;
        try {
            if (position != selectedPosition) {
                selectedPosition = position;
                // Notifying the adapter makes getView repaint, so the highlight moves to the new
                // row.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            // The fragment's tag lets a host with several lists tell which one was clicked.
            if (rowClickListener != null) rowClickListener.onRowClick(position, getTag(), id, DBContentProvider.InfoType.CURRENT, false);
        } catch (Throwable ex) {
            // Any failure in selection or in the host callback is logged rather than passed on.
            WeatherApplication.logError("LocationsList", "cl", ex);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorReady(loader, (Cursor) cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter lets go of its cursor; only the owned onStart cursor is closed.
        Cursor priorCursor = adapter.swapCursor(null);
        if (cursorOwned && priorCursor != null) {
            priorCursor.close();
            cursorOwned = false;
        }
    }

    @Override
    public void onPause() {
        try {
            // Detaches and, if owned, closes the cursor before the superclass pause. Failures at
            // either step are logged so the pause still finishes.
            Cursor priorCursor = adapter.swapCursor(null);
            if (cursorOwned && priorCursor != null) {
                priorCursor.close();
                cursorOwned = false;
            }
        } catch (Throwable ex) {
            WeatherApplication.logError("LocationsList", "pa0", ex);
        }

        try {
            super.onPause();
        } catch (Throwable ex) {
            WeatherApplication.logError("LocationsList", "pae", ex);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        if (context == null) context = getActivity();
        if (context == null) {
            WeatherApplication.logError("LocationsList", "re0", null);
            return;
        }
        // Reset on every resume so a host that no longer asks for selection turns off the
        // highlight.
        selectionActive = false;
        if (selectionPolicy != null && selectionPolicy.isSelectionNeeded()) {
            //Selection Mode: SINGLE

            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            selectionActive = true;
        }
        // Takes the theme from a ThemeHelper host when there is one, otherwise builds settings
        // from the context.
        displayStyle = (getActivity() instanceof ThemeHelper) ? ((ThemeHelper) getActivity()).currentSettings() : new AppSettings(context);
        WeatherApplication app = (WeatherApplication) context.getApplicationContext();
        WeatherSettings updater = app.getUpdater();
        locationData = updater.getIconSet(context);

        // A change in either stamp forces a new query, so rows are formatted again with the
        // current units and theme.
        if (updater.lastSaved != lastSettingsStamp || displayStyle.lastUpdated != lastThemeStamp) {
            listDirty = true;
            lastSettingsStamp = updater.lastSaved;
            lastThemeStamp = displayStyle.lastUpdated;
        }
        // Runs before the loader call so an element-order change found there also forces a
        // restart.
        refreshList(context);
        // initLoader reuses an existing loader and its last result; restartLoader throws that away
        // and queries again.
        if (!listDirty) getLoaderManager().initLoader(loaderId, null, this);
        else {
             getLoaderManager().restartLoader(loaderId, null, this);
            listDirty = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the current selection
        if (selectedPosition >= 0) outState.putInt("selected_pos", selectedPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tags the root view with the frame type and fragment tag, e.g. "CF_ELEM=" + "V_LIST_LOCS"
        // + "__" + the tag.
        if (getView() != null) getView().setTag("CF_ELEM=" + CustomViewFragment.FrameType.V_LIST_LOCS.name() + "__" + getTag());
        // A new adapter on each start; onResume runs after this, so the loader's result always
        // goes to this adapter.
        adapter = new PlaceAdapter(getActivity(), null);
        getListView().setDivider(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0, Color.LTGRAY, 0 }));
        getListView().setDividerHeight(1);

        Context context = getContext();
        if (context == null) context = getActivity();
        // Without a context the adapter is built but no cursor or list adapter is set.
        if (context == null) return;
        Cursor favsCursor = context.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
                null, null, null, null);
        adapter.swapCursor(favsCursor);
        setListAdapter(adapter);
        // Marks this cursor as one the fragment must close itself on the next swap.
        cursorOwned = true;
    }

    /**
     * Binds one place row per cursor row; the adapter is built with auto-requery off, so new data
     * comes only through swapCursor.
     */
    private class PlaceAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        PlaceAdapter(Context context, Cursor c) {
            super(context, c, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View v, final Context ctx, Cursor c) {
            TextView tvs2 = (TextView) v.findViewById(R.id.evl_tv_date_second);
            if (tvs2 != null) tvs2.setVisibility(View.GONE);
            TextView tvs1 = (TextView) v.findViewById(R.id.evl_tv_date_first);

            WeatherApplication app = (WeatherApplication) ctx.getApplicationContext();
            WeatherSettings updater = app.getUpdater();
            boolean tempNA = false;
            // A cursor without a temp column has no weather for the row, so every weather read
            // below is skipped and defaults are used.
            if (c.getColumnIndex("temp") == -1) tempNA = true;

            // temperatures are in Kelvin; 10 K or less is treated as no data
            double ktemp = (tempNA) ? 0f : CursorReader.readDouble("LocationsList", c, "temp");

            TextView tvb = (TextView) v.findViewById(R.id.evl_tv_temp);
            if (tvb != null) {
                if (tvb.getTypeface() == null || tvb.getTypeface() != app.getHelper().getTypeface())
                    tvb.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                tvb.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (19 * app.getHelper().getTextScale()));
                // Values above 10 K are formatted, e.g. 283.15 shows as the current temperature;
                // the 0 used for missing data shows the N/A text.
                if (ktemp > 10d) tvb.setText(WeatherFormatter.formatDayValue(updater, displayStyle, ktemp, WeatherFormatter.WeatherField.TEMP_CURRENT, true));
                else tvb.setText(R.string.text_NA);
            }
            View evliv = v.findViewById(R.id.evl_iv_move);
            // The drag handle appears only when there is more than one row to reorder.
            if (evliv != null) evliv.setVisibility((c.getCount() > 1) ? View.VISIBLE : View.GONE);
            evliv = v.findViewById(R.id.evl_iv_edit);
            if (evliv != null) {
                evliv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the row's _id, set just below when the row is bound, so a
                        // recycled view always opens the place it currently shows.
                        int pId = (Integer) v.getTag();
                        Intent i = new Intent(ctx.getApplicationContext(), LocationEdit.class);
                        i.putExtra("location_id", pId);
                        startActivity(i);
                    }
                });
                evliv.setTag(CursorReader.readInt("LocationsList", c, "_id"));
            }

            if (tvs1 != null) {
                if (tvs1.getTypeface() == null || tvs1.getTypeface() != app.getHelper().getTypeface())
                    tvs1.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                tvs1.setText(CursorReader.readString("LocationsList", c, "name"));
                tvs1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (18 * app.getHelper().getTextScale()));
                tvs1.setTextColor(displayStyle.colorAppText);
            }

            // A new description view is made on every bind and filled only when the temperature is
            // valid.
            TextView tvs = new TextView(v.getContext());
            if (!tempNA && ktemp > 10d) tvs.setText(CursorReader.readString("LocationsList", c, "w_desc"));

            ImageView imgvw = (ImageView) v.findViewById(R.id.evl_iv_weather_image);

            if (imgvw != null) {
                int weatherId = 0;
                // Icon size in sp, e.g. 60 * 70 / 100 = 42 with the default setting.
                int sizeSizeSize = 60 * (iconSize) / 100;
                WeatherImageCache cache;
                DayPeriod daynight;

                if (!tempNA) {
                    cache = ((WeatherApplication) ctx.getApplicationContext()).getCache();
                    daynight = DayPeriod.valueOf(CursorReader.readString("LocationsList", c, "daynight"));
                    weatherId = CursorReader.readInt("LocationsList", c, "w_id");

                } else {
                    cache = ((WeatherApplication) ctx.getApplicationContext()).getCache();
                    // With no weather data the day icon for weather id 0 is requested.
                    daynight = DayPeriod.DAY;
                }
                Drawable d = cache.getIconScaled(daynight, weatherId, locationData,
                        displayStyle.getIconFor(locationData), sizeSizeSize);
                if (d != null && (d instanceof BitmapDrawable)) {
                    // The box is 1.1 times the bitmap height capped at the icon size, then turned
                    // into pixels: a 30 px bitmap gives 33, a 50 px bitmap gives 55, capped to 42.
                    int iconMaxBounds = (int) (1.1 * ((BitmapDrawable) d).getBitmap().getHeight());
                    if (iconMaxBounds > sizeSizeSize) iconMaxBounds = sizeSizeSize;
                    iconMaxBounds = (int) WeatherUnits.spToPixels(iconMaxBounds, ctx);
                    imgvw.setAdjustViewBounds(true);
                    imgvw.setMaxHeight(iconMaxBounds);
                    imgvw.setMaxWidth(iconMaxBounds);
                    imgvw.getLayoutParams().height = iconMaxBounds;
                    imgvw.getLayoutParams().width = iconMaxBounds;
                    imgvw.setImageDrawable(d);
                    // Spoken description: the weather text, or the refreshing text while data is
                    // missing.
                    String cont = (!tempNA && ktemp > 10d) ?
                            CursorReader.readString("LocationsList", c, "w_desc")
                            : getString(R.string.text_refreshing) + "...";
                    imgvw.setContentDescription(cont);
                }
            }
            LinearLayout lay = (LinearLayout) v.findViewById(R.id.evl_ll_details);
            if (lay != null) {
                // Cleared first because recycled rows still hold the views added in an earlier
                // bind.
                lay.removeAllViews();
                tvs.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (18 * app.getHelper().getTextScale()));
                tvs.setTextColor(displayStyle.colorAppText);
                tvs.setGravity(Gravity.CENTER_VERTICAL);
                if (tvs.getTypeface() == null || tvs.getTypeface() != app.getHelper().getTypeface())
                    tvs.setTypeface(app.getHelper().getTypeface());
                lay.addView(tvs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                double rain = (tempNA) ? 0f : CursorReader.readDouble("LocationsList", c, "rain");
                double snow = (tempNA) ? 0f : CursorReader.readDouble("LocationsList", c, "snow");
                // A precipitation view is added only above 0.5 of rain or snow; missing
                // temperatures are passed as 273.15 K.
                if (rain > 0.5f || snow > 0.5f) {
                    lay.addView(MeteoVerticalListFragment.createPrecipitationView(app, v.getContext(), rain, snow, 0,
                            (!tempNA && ktemp > 10d) ? ktemp : 273.15d, (!tempNA && ktemp > 10d) ? ktemp : 273.15d,
                            displayStyle.colorAppText,
                            updater.precipitationUnit));
                }
            }
        }
            /**
             * The background is set on every call because a recycled view may still carry the
             * highlight of another row.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v != null) {
                    if (selectionActive && position == selectedPosition)
                        v.setBackgroundDrawable(createSelectedBackground());
                    else v.setBackgroundResource(0);
                }
                return v;
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Only inflates the row layout; all content is filled in bindView.
                return inflater.inflate(R.layout.elem_verticallist_style2m_locs, parent, false);
            }
        }

    /**
     * Checked on every onResume to decide whether the list uses single-choice mode and highlights
     * the selected row.
     */
    public interface SelectionPolicy {
        boolean isSelectionNeeded();
    }

}
