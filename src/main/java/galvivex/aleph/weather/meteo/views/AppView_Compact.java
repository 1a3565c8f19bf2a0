/*
 * Hosts one weather content fragment under a top bar of menu buttons and a location bar, and
 * switches what the fragment shows by loader round trips. A menu or row click sets the inherited
 * viewType plus the reloadPending and extVerticalPending flags, then restarts the locations
 * loader. onLocationsLoaded takes the first place row, calls switchFragment when needed, shows the
 * place name and starts the extended loader. onExtendedInfoLoaded then fills in the current
 * temperature, weather icon and source credit. Adding, editing and deleting places goes through
 * the location bar's context menu, and the add and edit screens report back through
 * onActivityResult with request code 1.
 */
package galvivex.aleph.weather.meteo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.callbacks.ViewEventListener;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * One view to manage all VIEW TYPES
 */
public class AppView_Compact extends ThemeHelper
        implements ViewEventListener, OverlaySource, LocationsListFragment.RowClickListener,
        LocationsListFragment.SelectionPolicy, MeteoVerticalListFragment.RowClickCallback,
        MeteoVerticalListFragment.IsNeedSelection {
    /**
     * Set by every menu or row switch so the next onLocationsLoaded reloads content even when the
     * fragment exists and the location is unchanged. Cleared at the end of onLocationsLoaded.
     */
    private boolean reloadPending = false;
    /**
     * Set true at the end of onResumeFragments and false at the start of onPause, before the
     * superclass call.
     */
    public boolean resumed = false;
    /**
     * Passed to switchFragment. It is true only while switching to, or resuming in,
     * WEATHER_EXT_VERTICAL, and is cleared once onLocationsLoaded has used it.
     */
    private boolean extVerticalPending = false;
    /**
     * Created in onCreate only when ta_ll_all_content exists in the layout; otherwise it stays
     * null and getOverlay returns null.
     */
    TouchGestureListener touchListener = null;
    /**
     * Set on a fresh start and after a place is added or edited; noLocations once no place is
     * stored. Both are only written here.
     */
    private boolean needsRefresh = false;
    private boolean noLocations = false;

    /**
     * Paints every menu view in menuViewIds: the one whose id matches gets mainCol, the other
     * buttons get 0 (fully transparent), and the location bar ta_ll_loc keeps a faint tint of
     * mainCol when not selected.
     */
    private void highlightMenu(int id) {
        int mainCol;
        // The "COLOR" background theme passes alpha 255 to withAlpha; any other theme passes 112.
        if ("COLOR".equals(appSettings.backgroundTheme)) {
            mainCol = WeatherColors.withAlpha(appSettings.colorAppSelector, 255);
        } else
            mainCol = WeatherColors.withAlpha(appSettings.colorAppSelector, 112);

        for (int m : menuViewIds) {
            // Ids that are absent from the current layout return null and are skipped.
            View v = findViewById(m);
            if (v != null) {
                int col;
                // v was found by m, so id == v.getId() is the same test as id == m for every found
                // view.
                if (m != R.id.ta_ll_loc)
                    col = id == v.getId() ? mainCol : 0;
                else
                    col = id == v.getId()
                            ? mainCol
                            : WeatherColors.withAlpha(mainCol, 64);
                v.setBackgroundColor(col);
            }
        }

        refreshMenu();
    }

    private void refreshMenu() {
    }

    /**
     * Height in sp, not pixels. Callers convert it with spToPixels, and onExtendedInfoLoaded also
     * uses it to cap the icon.
     */
    private static int topBarHeight() {
        return 44;
    }

    /**
     * Runs on every onStart, so listeners are replaced rather than added. A click sets viewType
     * and reloadPending, then restarts the locationsLoaderId loader.
     */
    private void bindMenuButtons() {
        // Each button is null-checked because the layout may lack it, and a missing button simply
        // gets no listeners.
        ImageView ivPlaces = (ImageView) findViewById(R.id.menu_iv_places);
        if (ivPlaces != null) {
            ivPlaces.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    highlightMenu(arg0.getId());
                    viewType = ViewType.WEATHER_LOCATIONS_LIST;
                    reloadPending = true;
                    // reloadPending must be set before the restart, or onLocationsLoaded would skip
                    // switchFragment for an unchanged location.
                    getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_Compact.this);
                }
            });
        }
        ImageView ivList = (ImageView) findViewById(R.id.menu_iv_list);
        if (ivList != null) {
            ivList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    highlightMenu(arg0.getId());
                    viewType = ViewType.WEATHER_VERTICAL_LIST;
                    reloadPending = true;
                    getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_Compact.this);
                }
            });
            // Returning false leaves the long press unconsumed, so after saving the home view the
            // view's normal click handling can still run.
            ivList.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    appSettings.setHomeView(AppView_Compact.this, ViewType.WEATHER_VERTICAL_LIST.name());
                    return false;
                }
            });
        }
        ImageView ivComp = (ImageView) findViewById(R.id.menu_iv_compare);
        if (ivComp != null)
            ivComp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    highlightMenu(arg0.getId());
                    viewType = ViewType.WEATHER_COMPARE_TABLE;
                    reloadPending = true;
                    getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_Compact.this);
                }
            });

        if (ivComp != null)
            ivComp.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    appSettings.setHomeView(AppView_Compact.this, ViewType.WEATHER_COMPARE_TABLE.name());
                    return false;
                }
            });

        // onCreate hides the map button with GONE, so these listeners are bound but the button
        // cannot be tapped.
        ImageView ivMap = (ImageView) findViewById(R.id.menu_iv_map);
        if (ivMap != null)
            ivMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    highlightMenu(arg0.getId());
                    viewType = ViewType.WEATHER_MAP;
                    reloadPending = true;
                    getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_Compact.this);
                }
            });
        if (ivMap != null)
            ivMap.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    appSettings.setHomeView(AppView_Compact.this, ViewType.WEATHER_MAP.name());
                    return false;
                }
            });

        ImageView ivChart = (ImageView) findViewById(R.id.menu_iv_charts);
        if (ivChart != null)
            ivChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    highlightMenu(arg0.getId());
                    viewType = ViewType.WEATHER_METEOGRAM;
                    reloadPending = true;
                    getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_Compact.this);
                }
            });
        if (ivChart != null)
            ivChart.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    appSettings.setHomeView(AppView_Compact.this, ViewType.WEATHER_METEOGRAM.name());
                    return false;
                }
            });

        // The initial highlight follows the restored viewType. Any type not listed,
        // WEATHER_VERTICAL_LIST included, falls through to menu_iv_list.
        int fp = R.id.menu_iv_places;
        // fp starts as menu_iv_places, but every branch of the chain below overwrites it.
        if (viewType.equals(ViewType.WEATHER_EXT_VERTICAL))
            fp = R.id.ta_ll_loc;
        else if (viewType.equals(ViewType.WEATHER_METEOGRAM))
            fp = R.id.menu_iv_charts;
        else if (viewType.equals(ViewType.WEATHER_MAP))
            fp = R.id.menu_iv_map;
        else if (viewType.equals(ViewType.WEATHER_COMPARE_TABLE))
            fp = R.id.menu_iv_compare;
        else if (viewType.equals(ViewType.WEATHER_LOCATIONS_LIST))
            fp = R.id.menu_iv_places;
        else fp = R.id.menu_iv_list;

        // Besides marking fp, this clears the highlight left on any other button from an earlier
        // start.
        highlightMenu(fp);
    }

    /**
     * Every view that highlightMenu paints; order does not matter, and ta_ll_loc is the one given
     * a faint tint when unselected.
     */
    private static final int[] menuViewIds = new int[]{
            R.id.ta_ll_loc,
            R.id.menu_iv_places,
            R.id.menu_iv_list,
            R.id.menu_iv_compare,
            R.id.menu_iv_map,
            R.id.menu_iv_charts,
    };

    @Override
    protected void onResumeFragments() {
        try {
            // If super.onResumeFragments throws, StartUP is launched for the default location and
            // finish is called, but the method does not return, so the code below still runs and
            // resumed is still set true.
            super.onResumeFragments();
        }
        catch (Throwable e) {
            // try restart
            Intent event = new Intent(getApplication(), StartUP.class);
            event.putExtra("location_id", appSettings.defaultLocation);
            startActivity(event);
            finish();
        }

        try {
            // Recomputed from viewType so that a resumed extended view loads as extended again.
            extVerticalPending = viewType.equals(ViewType.WEATHER_EXT_VERTICAL);
            // Only calls the superclass version, wrapped so that a failure is logged and does not
            // stop resumed being set.
            applyBackground();
        } catch (Throwable e) {
            WeatherApplication.logError("AppCompact", "rF2", e);
        }

        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Menu listeners and the initial highlight are rebuilt on every start, after onCreate has
        // set viewType.
        bindMenuButtons();

        ViewGroup tbbView = (ViewGroup) findViewById(R.id.ta_ll_topbar);
        if (tbbView != null) {
            ViewGroup.LayoutParams lParams = tbbView.getLayoutParams();
            // topBarHeight is in sp, so the 44 is converted to pixels for the current display
            // before it is used as the layout height.
            lParams.height = (int) WeatherUnits.spToPixels(topBarHeight(), getApplicationContext());
        }
        ViewGroup locView = (ViewGroup) findViewById(R.id.ta_ll_loc);
        if (locView != null) {
            // A tap on the location bar opens the extended vertical view; the extra flag tells
            // switchFragment to use the extended layout.
            locView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    highlightMenu(v.getId());
                    viewType = ViewType.WEATHER_EXT_VERTICAL;
                    reloadPending = true;
                    extVerticalPending = true;
                    getSupportLoaderManager().restartLoader(locationsLoaderId, null, AppView_Compact.this);
                }
            });
            // A long press on the location bar opens the add/edit/delete menu built in
            // onCreateContextMenu.
            registerForContextMenu(locView);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        }
        catch (Throwable e) {
            WeatherApplication.logError("AppCompact", "ste", e);
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        try {
            super.onPause();
        }
        catch (Throwable e) {
            WeatherApplication.logError("AppCompact", "pae", e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        }
        catch (Throwable e) {
            WeatherApplication.logError("AppCompact", "ds", e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // These three keys are the ones onCreate reads back when the activity is recreated.
            outState.putInt("ta_location_id", appSettings.defaultLocation);
            outState.putString("content_type", viewType.name());
            if (contentFragment != null) {
                // The fragment is stored by reference so onCreate can restore contentFragment and
                // onLocationsLoaded can skip switchFragment when the location is unchanged.
                getSupportFragmentManager().putFragment(outState, "inner_fragment", contentFragment);
            }

            // If a put above throws, the superclass save is skipped; IllegalStateException is
            // logged only as a warning and any other failure as an error.
            super.onSaveInstanceState(outState);
        }
        catch (IllegalStateException e) {
            WeatherApplication.logWarn("AppCompact", "is", e);
        }
        catch (Throwable e) {
            WeatherApplication.logError("AppCompact", "ss", e);
        }
    }

    protected void onPageChanged(int position) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no location was asked for; it stays -1 on a fresh start without intent extras,
        // and then the stored default location is left alone.
        int requestedLocationId = -1;
        if (savedInstanceState != null) {
            // Falls back to the current default location, so a bundle without the key just
            // re-stores the same id.
            requestedLocationId = savedInstanceState.getInt("ta_location_id", appSettings.defaultLocation);
            try {
                // Enum.valueOf throws on a null or unknown name, and the catch then falls back to
                // WEATHER_VERTICAL_LIST.
                viewType = ViewType.valueOf(savedInstanceState.getString("content_type"));
            }
            catch (Throwable t) {
                viewType = ViewType.WEATHER_VERTICAL_LIST;
            }

            try {
                contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment");
            }
            catch (Throwable e) {
                WeatherApplication.logError("AppCompact", "cr", e);
            }
        }
        else {
            // A fresh start, without saved state, is the only path here that sets needsRefresh.
            needsRefresh = true;
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bdl = intent.getExtras();
                if (bdl != null) {
                    // Without extras, viewType keeps whatever value the inherited field already
                    // holds.
                    requestedLocationId = bdl.getInt("location_id", appSettings.defaultLocation);
                    try {
                        viewType = ViewType.valueOf(bdl.getString("content_type"));
                    }
                    catch (Throwable t) {
                        viewType = ViewType.WEATHER_VERTICAL_LIST;
                    }

                    // Both coordinates default to -1 when the intent does not carry them.
                    pendingLatitude = bdl.getDouble("place_lat", -1);
                    pendingLongitude = bdl.getDouble("place_lon", -1);
                }
            }
        }

        if (requestedLocationId != -1) {
            appSettings.setDefaultLocation(this, requestedLocationId);
        }

        // The layout must be set before setupButtons and the findViewById calls below, which would
        // otherwise find nothing.
        setContentView(R.layout.appview_compact);

        super.setupButtons();
        // The map button and its container are both hidden, so the map view can only be reached
        // through a restored or requested viewType.
        if (findViewById(R.id.menu_iv_map) != null)
            findViewById(R.id.menu_iv_map).setVisibility(View.GONE);
        if (findViewById(R.id.menu_ll_map) != null)
            findViewById(R.id.menu_ll_map).setVisibility(View.GONE);

        ViewGroup cview = (ViewGroup) findViewById(R.id.ta_ll_all_content);
        if (cview != null) {
            // The activity is passed as the callback; it implements ViewEventListener, whose
            // onLongClick2 and onFocus here call navigate.
            touchListener = new TouchGestureListener(getApplicationContext(), this);
            cview.setOnTouchListener(touchListener);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void applyBackground() {
        super.applyBackground();
    }

    @Override
    protected void onLocationsLoaded(Cursor cursor) {
        // An empty location table flags a full reload for the next load and opens LocationAdd with
        // request code 1; onActivityResult finishes the activity if the user cancels and still no
        // place exists.
        if (cursor == null || (!cursor.moveToFirst())) {// no data
            extVerticalPending = false;
            reloadPending = true;
            noLocations = true;
            Toast.makeText(this, getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, LocationAdd.class);
            startActivityForResult(intent, 1);
            return;
        }

        // Only the cursor's first row is used as the current place.
        currentPlace = new Place(cursor);

        // The fragment is switched when a reload was requested, when there is no fragment yet, or
        // when the first place differs from the stored default; reset is true only in that last
        // case, after the default is updated to this place.
        if (reloadPending || contentFragment == null || currentPlace.getId() != appSettings.defaultLocation) {
            boolean reset = false;
            if (currentPlace.getId() != appSettings.defaultLocation) {
                appSettings.setDefaultLocation(this, currentPlace.getId());
                reset = true;
            }
            switchFragment(this, extVerticalPending, reset);
        }

        String location = currentPlace.getName();
        String[] parts = location.split(",");
        // Long names are shortened to their first comma part: "Springfield, Illinois, USA" is 26
        // characters with three parts, so it shows as "Springfield".
        String cloc = (location.length() > 25 && parts.length > 1) ? parts[0] : location;
        // A name still over 25 characters is cut to 25 plus "..", for example a 30-character name
        // without commas becomes its first 25 characters followed by "..".
        if (cloc.length() > 25)
            cloc = cloc.substring(0, 25) + "..";
        TextView tv = (TextView) findViewById(R.id.mbb_locname);
        if (tv != null) {
            tv.setText(cloc);
            tv.setTextColor(appSettings.colorAppText);
            tv.setTypeface(((WeatherApplication) getApplication()).getHelper().getTypeface(), Typeface.BOLD);
        }

        // Each locations load triggers an extended load, so onExtendedInfoLoaded always follows
        // with data for the current place.
        getSupportLoaderManager().restartLoader(extendedLoaderId, null, this);

        // The flags are cleared only after switchFragment has read them, so a later load with the
        // same location and an existing fragment does not switch again.
        reloadPending = false;
        extVerticalPending = false;
    }

    @Override
    protected void onExtendedInfoLoaded(Cursor cursor) {
        if (cursor == null || (!cursor.moveToFirst())) {// no data
            return;
        }

        TextView tvCurrehtTemp = (TextView) findViewById(R.id.tbol_tv_curr);
        // The temperature is written only when temp_high is above 1; otherwise the previous text
        // stays.
        if (tvCurrehtTemp != null && cursor.getDouble(cursor.getColumnIndex("temp_high")) > 1) {
            tvCurrehtTemp.setText(WeatherFormatter.formatDayValue(((WeatherApplication) getApplication()).getUpdater(),
                    appSettings, cursor.getDouble(cursor.getColumnIndex("temp_high")), WeatherFormatter.WeatherField.TEMP_CURRENT, true));
            tvCurrehtTemp.setTextColor(appSettings.colorAppText);
            tvCurrehtTemp.setTypeface(((WeatherApplication) getApplication()).getHelper().getTypeface(), Typeface.BOLD);

        }

        int wid;
        wid = cursor.getInt(cursor.getColumnIndex("w_id"));
        Drawable icon = ((WeatherApplication) getApplication()).getCache().getIconAt(currentPlace,
                cursor.getLong(cursor.getColumnIndex("_id")), wid, location, appSettings.getIconFor(location));

        // The instanceof test is also false for null, and only bitmap icons are shown, because
        // their pixel height is needed for sizing.
        if (icon != null && icon instanceof BitmapDrawable) {
            ImageView ivIcon = (ImageView) findViewById(R.id.tbol_iv_curr);
            if (ivIcon != null) {
                // The bitmap height is scaled by 1.1 and capped at topBarHeight() - 2 = 42 before
                // conversion: a height of 30 gives 33, while 48 gives 52, which is capped to 42.
                int h = topBarHeight() - 2;
                int mh = (int) ((((BitmapDrawable) icon).getBitmap().getHeight()) * 1.1);
                mh = mh > h ? h : mh;
                mh = (int) WeatherUnits.spToPixels(mh, getApplicationContext());
                ivIcon.setMaxHeight(mh);
                ivIcon.setMaxWidth(mh);
                // Max size and layout size are both set to mh, so the icon is a square of that
                // size.
                ivIcon.getLayoutParams().height = mh;
                ivIcon.getLayoutParams().width = mh;
                ivIcon.setImageDrawable(icon);
                ivIcon.setContentDescription(
                        cursor.getString(cursor.getColumnIndex("w_desc")));
            }
        }

        // The same source id feeds both the credit text kept in sourceName and the powered-by
        // display.
        int sourceId = cursor.getInt(cursor.getColumnIndex("source"));
        sourceName = WeatherFormatter.sourceCredit(sourceId, true);

        ThemeHelper.updatePoweredBy((WeatherApplication) getApplication(), this, sourceId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu != null) {
            menu.setHeaderTitle(getString(R.string.text_Select_action));

            // The group id carries the default location id at the moment the menu is built, and
            // onContextItemSelected reads it back with getGroupId.
            int group = appSettings.defaultLocation;
            menu.add(group, 1, 0, R.string.header_location_new);
            menu.add(group, 2, 0, R.string.header_location_edit);
            menu.add(group, 3, 0, R.string.header_location_del);
        }// menu != null
        else
            WeatherApplication.logError("AppCompact", "cm", null);
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // Item ids 1 to 3 are the ones added in onCreateContextMenu; any other id goes to the
        // superclass.
        switch (aItem.getItemId()) {
            case 1: {
                Intent intent = new Intent(this, LocationAdd.class);
                startActivityForResult(intent, 1);
                // Add and edit both use request code 1, so onActivityResult handles their results
                // in the same way.
                needsRefresh = true;
                return true;
            }
            case 2: {
                Intent intent = new Intent(this, LocationEdit.class);
                intent.putExtra("location_id", aItem.getGroupId());
                startActivityForResult(intent, 1);
                needsRefresh = true;
                return true;
            }
            case 3: {
                // Delete runs at once through the content provider's location_delete path with the
                // group's location id; nothing here restarts a loader afterwards.
                String args[] = {Integer.toString(aItem.getGroupId())};
                getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "location_delete"), "a=?", args);
                return true;
            }
        }
        return super.onContextItemSelected(aItem);
    }

    @Override
    public void onBackPressed() {
        try {
            // A CustomViewFragment that steps back in its own history consumes the back press.
            if (contentFragment != null && contentFragment instanceof CustomViewFragment)
                if (((CustomViewFragment) contentFragment).goBack())
                    return;
        }
        catch (Throwable t) {
            WeatherApplication.logError("AppCompact", "back:if", t);
        }
        try {
            // finish and super.onBackPressed both run once the fragment has not consumed the
            // press, each failure being logged on its own.
            finish();
        }
        catch (Throwable t) {
            WeatherApplication.logError("AppCompact", "back:f", t);
        }
        super.onBackPressed();
    }

    /**
     * The fragment gets the first chance to shift its date. If it does not move, or throws, the
     * locationsLoaderId loader restarts with "nextprev" set to NEXT or PREV.
     */
    public void navigate(boolean next) {
        boolean moved = false;
        try {
            if (contentFragment != null && contentFragment instanceof CustomViewFragment)
                moved = ((CustomViewFragment) contentFragment).shiftDate(!next);
        } catch (Throwable r) {
        }
        if (!moved) {
            Bundle bdl = new Bundle();
            // The direction travels to the locations loader in its arguments bundle under
            // "nextprev".
            bdl.putString("nextprev", next ? "NEXT" : "PREV");
            getSupportLoaderManager().restartLoader(locationsLoaderId, bdl, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Only request code 1, used by both LocationAdd and LocationEdit, is handled.
            if(requestCode != 1)
                return;
            if (resultCode == Activity.RESULT_CANCELED) {
                int noRows = 0;
                Cursor cur = null;
                try {
                    ContentResolver cr = getContentResolver();
                    cur = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
                        new String[]{"_id",}, null, null, null);

                    // noRows becomes 1 when the query returns null or no rows, so a cancelled add
                    // with no places stored finishes the activity.
                    noRows = cur != null && cur.moveToFirst() ? 0 : 1;
                }
                finally {
                    if (cur != null)
                        cur.close();
                }

                if (noRows != 0) {
                    finish();
                    return;
                }
            }
            else if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // A returned location id becomes the default and forces a fragment switch on
                    // the next load; needsRefresh is set even when no id comes back.
                    int nLocationId = data.getIntExtra("location_id", -1);
                    if (nLocationId != -1) {
                        appSettings.setDefaultLocation(this, nLocationId);
                        reloadPending = true;
                    }
                }
                needsRefresh = true;
            }
        }
        catch (Throwable t) {
            WeatherApplication.logError("AppCompact", "ar", t);
        }
    }

    @Override
    public boolean onRowClick(int pos, String title, long id, DBContentProvider.InfoType type, boolean anchor) {
        // Anchor rows are not handled here and return false.
        if (anchor)
            return false;
        try {
            // Any other row opens the vertical list for that row's id, which is cast from long to
            // int before being stored as the default location.
            viewType = ViewType.WEATHER_VERTICAL_LIST;
            highlightMenu(R.id.menu_iv_list);
            appSettings.setDefaultLocation(this, (int) id);
            reloadPending = true;
            getSupportLoaderManager().restartLoader(locationsLoaderId, null, this);
        }
        catch (Throwable t) {
            WeatherApplication.logError("AppCompact", "rc", t);
            return false;
        }
        return true;
    }

    @Override
    public boolean isSelectionNeeded() {
        return false;
    }

    @Override
    public boolean onItemClick(View view, int posId) {
        return false;
    }

    @Override
    public boolean onItemLongClick2(View view, int posId) {
        return false;
    }

    @Override
    public boolean onClick2(View view) {
        return false;
    }

    @Override
    public boolean onLongClick2(View view) {
        // A gesture reported as a long click moves forward with navigate(true), and a focus event
        // moves back with navigate(false).
        navigate(true);
        return true;
    }

    @Override
    public boolean onFocus(View view) {
        navigate(false);
        return true;
    }

    @Override
    public boolean onDrag(View view) {
        return false;
    }

    @Override
    public boolean onHover(View view) {
        return false;
    }

    @Override
    public TouchGestureListener getOverlay() {
        return touchListener;
    }

    @Override
    protected void resetLoader(int id) {
    }

    @Override
    protected void onMenuItemSelected(DialogInterface dialog, int which) {
        Intent intent = null;
        // Only choices 0 and 3 start an activity; every other choice returns, so startActivity
        // never gets a null intent.
        switch (which) {
            case 0: // Settings
                intent = new Intent(getBaseContext(), CustomViewOptions.class);

                intent.putExtra("location_id", appSettings.defaultLocation);
                intent.putExtra("view_type", CustomViewFragment.PanelMode.TB_BAR.name());
                // The options screen gets the TB_BAR panel mode and, as sub types, MIX_FRAME
                // followed by the current view type name.
                intent.putExtra("sub_types", new String[]{CustomViewFragment.FrameType.MIX_FRAME.name(), this.viewType.name()});
                break;
            case 3: // Help
                intent = new Intent(getBaseContext(), ViewHelp.class);
                // The vertical list gets vl_desc.html and the compare table gets cv_desc.html;
                // every other view type, map, meteogram, extended and places list included, gets
                // chart_daily_hourly.html.
                intent.putExtra("link",
                        viewType == ViewType.WEATHER_VERTICAL_LIST
                                ? "vl_desc.html" : viewType == ViewType.WEATHER_COMPARE_TABLE
                                ? "cv_desc.html" : "chart_daily_hourly.html");
                break;
            default:
                return;
        }

        startActivity(intent);
    }
}
