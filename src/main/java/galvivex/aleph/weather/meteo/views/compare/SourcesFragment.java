package galvivex.aleph.weather.meteo.views.compare;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * The current weather of one place as each source and station reports it (provider get_sources_curr),
 * nearest station first. The list follows the provider: every change notified on get_sources_curr
 * reloads it. A tapped row becomes the place's current weather source, and that source's row shows
 * as chosen. The host must be a CountProvider, which gives the loader id.
 */
public class SourcesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Every record kind the provider can report for a place: the sources' own current weather,
     * their hourly data and the airport and personal stations near the place.
     */
    private static final String SOURCE_FLAGS = "DATA_PROVIDERS|DATA_AIRPORTS|DATA_PWS|DATA_HOURLY";
    private static final String[] COLUMNS = new String[]{"_id", "source", "te_high", "w_id", "w_desc",
            "daynight", "date_for", "ws_distance", "ws_fullname", "ws_fullid"};

    private int locationId = -1;
    private int loaderId = -1;
    private Place location = null;
    private CursorAdapter adapter = null;
    private final ContentObserver sourcesObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (isAdded() && loaderId != -1)
                getLoaderManager().restartLoader(loaderId, null, SourcesFragment.this);
        }
    };

    /**
     * @param locationId the place whose sources are listed
     * @param dateMs     the time the list is asked for; 0 is now
     */
    public static SourcesFragment newInstance(int locationId, long dateMs) {
        SourcesFragment f = new SourcesFragment();
        Bundle b = new Bundle();
        b.putInt("location_id", locationId);
        b.putLong("date_ms", dateMs);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host gives the loader id, as for the other fragments of the compare views.
        loaderId = ((CountProvider) context).getCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        locationId = args != null ? args.getInt("location_id", -1) : -1;
        if (locationId != -1)
            location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_verticallist, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new SourcesAdapter(getActivity());
        setListAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (locationId != -1)
            getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = adapter.getCursor();
        if (cursor == null || !cursor.moveToPosition(position))
            return;
        // The row's key (provider, station or hourly source) is stored on the place read anew, so
        // that stations and sources stored since the screen opened are kept.
        location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);
        location.setCurrentSources(Collections.singleton(cursor.getString(cursor.getColumnIndex("ws_fullid"))));
        location.saveToProvider(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(
                Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"), false, sourcesObserver);
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(sourcesObserver);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"),
                COLUMNS, "a=? b=?", new String[]{Integer.toString(locationId), SOURCE_FLAGS}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null)
            adapter.swapCursor(cursor);
        // The rows of the place's current sources show as chosen.
        getListView().clearChoices();
        if (cursor != null && location != null && cursor.moveToFirst()) {
            Set<String> current = location.getCurrentSources();
            do {
                if (current.contains(cursor.getString(cursor.getColumnIndex("ws_fullid"))))
                    getListView().setItemChecked(cursor.getPosition(), true);
            } while (cursor.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null)
            adapter.swapCursor(null);
    }

    /**
     * One row a record: the source's credit and the station's name, the record's time and the
     * station's distance, the temperature, the weather icon and the description.
     */
    private class SourcesAdapter extends CursorAdapter {
        private final AppSettings theme;

        SourcesAdapter(Context context) {
            super(context, null, 0);
            theme = new AppSettings(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.elem_verticallist_style1, parent, false);
            // The chosen row (the list activates it) is highlighted as in the other lists.
            StateListDrawable chosen = new StateListDrawable();
            chosen.addState(new int[]{android.R.attr.state_activated},
                    new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, Color.GRAY, 0}));
            view.setBackgroundDrawable(chosen);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try {
                final WeatherApplication app = (WeatherApplication) context.getApplicationContext();
                final WeatherSettings settings = app.getUpdater();

                String stationName = cursor.getString(cursor.getColumnIndex("ws_fullname"));
                String title = WeatherFormatter.sourceCredit(cursor.getInt(cursor.getColumnIndex("source")), true)
                        + (stationName != null && stationName.length() > 0 ? ", " + stationName : "");
                TextView tv = (TextView) view.findViewById(R.id.evl_tv_date_first);
                tv.setText(title);
                tv.setTextColor(theme.colorAppText);

                double distance = cursor.getDouble(cursor.getColumnIndex("ws_distance"));
                String when = WeatherFormatter.formatTime(settings.getLocale(),
                        cursor.getLong(cursor.getColumnIndex("date_for")), location, settings.use24HourTime)
                        + (distance > 0 ? ", " + WeatherUnits.formatDistance(context, distance / 1000.0, settings.distanceUnit) : "");
                tv = (TextView) view.findViewById(R.id.evl_tv_date_second);
                tv.setText(when);
                tv.setTextColor(theme.colorAppText);

                tv = (TextView) view.findViewById(R.id.evl_tv_temp);
                double kelvin = cursor.getDouble(cursor.getColumnIndex("te_high"));
                // Temperatures are stored in kelvin; a value below 10 K means none was reported.
                if (kelvin > 10d)
                    tv.setText(WeatherFormatter.formatDayValue(settings, theme, kelvin, WeatherFormatter.WeatherField.TEMP_CURRENT, true));
                else
                    tv.setText(R.string.text_NA);
                tv.setTextColor(theme.colorAppText);

                ImageView iv = (ImageView) view.findViewById(R.id.evl_iv_weather_image);
                Station iconSet = settings.getIconSet(context);
                DayPeriod period = DayPeriod.valueOf(cursor.getString(cursor.getColumnIndex("daynight")));
                Drawable icon = app.getCache().getIcon(period, cursor.getInt(cursor.getColumnIndex("w_id")),
                        iconSet, theme.getIconFor(iconSet));
                iv.setImageDrawable(icon);

                LinearLayout details = (LinearLayout) view.findViewById(R.id.evl_ll_details);
                details.removeAllViews();
                TextView desc = new TextView(context);
                desc.setText(cursor.getString(cursor.getColumnIndex("w_desc")));
                desc.setTextColor(theme.colorAppText);
                details.addView(desc);
            } catch (Throwable t) {
                WeatherApplication.logError("SourcesFragment", "bv", t);
            }
        }
    }
}
