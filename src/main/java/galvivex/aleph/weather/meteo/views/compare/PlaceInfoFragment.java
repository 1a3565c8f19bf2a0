/*
 * Shows an editable information panel for one stored place and a table of distances to each other
 * stored place. The fragment takes a place id from its arguments or saved state, gets loader and
 * view ids from the host activity's counter, and loads the place through a CursorLoader started in
 * onResume. onLoadFinished then clears the old distance rows and rebinds the panel in
 * bindLocation. Edit buttons open dialogs that change the shared Place object and save it through
 * the provider, and the timezone actions run TimezoneTask in the background. Any shared preference
 * change sets a flag, so the next onResume restarts the loader instead of reusing its last result.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.geo.lookup.TimezoneProvider;
import galvivex.aleph.weather.meteo.views.PrefsUpdate;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * Needs a host activity that implements CountProvider, or onAttach throws. It implements the raw
 * LoaderCallbacks type, so onLoadFinished receives an Object that must be cast to Cursor.
 */
public class PlaceInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Loader id taken from the host counter in onAttach, so several instances in one activity get
     * different loaders; onResume, onCreateLoader and onLocationsLoaded all compare against it.
     */
    int loaderId;
    /**
     * Id of the shown place, with -1 meaning none. It is set from the arguments in onCreate,
     * overridden by saved state in onActivityCreated, used as the loader's selection argument, and
     * used to skip the place itself in the distance table.
     */
    private int locationId = -1;
    /**
     * Set by any preference change and cleared in onResume once the loader has been restarted.
     */
    private boolean prefsChanged = false;
    /**
     * Place shared by all click handlers and by TimezoneTask. The handlers read this field at
     * click time, so they act on the copy from the most recent bind.
     */
    private Place location = null;
    /**
     * Host activity cast in onAttach; its getCount() supplies the loader id, the scroll view id
     * and the ids of the generated distance views.
     */
    CountProvider host = null;

    /**
     * Creates the fragment with the place id stored under "location_id" in its arguments, where
     * onCreate reads it back.
     */
    public static PlaceInfoFragment newInstance(int locationId) {
        PlaceInfoFragment f = new PlaceInfoFragment();

        Bundle args = new Bundle();
        args.putInt("location_id", locationId);
        f.setArguments(args);

        return f;
    }

    /**
     * Fills the panel from the first row of the cursor and wires the edit controls, and it runs
     * again for each load result. If the view is gone, or the cursor is null or empty, it only
     * logs an error. It ends by querying all places to build the distance rows, and that query
     * runs on the calling thread.
     */
    private void bindLocation(Cursor c) {
        View v;
        String errorString = null;

        if (getView() == null) errorString = "can't get view!";
        else {
            v = getView();
            // Make a tag for the element for use with setTextSize()
            getView().setTag("CF_ELEM=" + CustomViewFragment.FrameType.PLACE.name() + "__" + getTag());
            // moveToFirst fails on an empty cursor, so a missing place ends in the "invalid
            // cursor!" log below.
            if (c != null && c.moveToFirst()) {
                double lat, lon;

                // Replaces any Place loaded in onCreate with the row just delivered by the loader.
                location = new Place(c);

                final WeatherSettings weatherSettings = ((WeatherApplication)getActivity().getApplication()).getUpdater();
                final AppSettings settings = new AppSettings(getActivity());
                SharedPreferences sp = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", 0);
                final int colorText = settings.colorAppText;
                final int colorHeading = WeatherColors.withAlpha(colorText, 200);

                {
                    String listStyleName = sp.getString("prefs_vlist_elem_style", "LEFT_RIGHT");
                    MeteoVerticalListFragment.ElemStyle listVSpacing;
                    try {
                        listVSpacing = MeteoVerticalListFragment.ElemStyle.valueOf(listStyleName);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                        listVSpacing = MeteoVerticalListFragment.ElemStyle.STYLE_ONE;
                    }
                }

                final WeatherApplication app = (WeatherApplication) getActivity().getApplication();

                TextView tvClose = (TextView) v.findViewById(R.id.eip_tv_close);
                tvClose.setTextColor(colorText);
                TextView tvDesc, tvValue;

                // Location Name
                tvDesc = (TextView) v.findViewById(R.id.eip_tv_place_desc);
                tvDesc.setTextColor(colorHeading);
                // Headings are sized 17 and values 18, each multiplied by the app's text scale;
                // for example, a scale of 1.2 gives 20.4 and 21.6. The same pattern repeats for
                // every row below.
                tvDesc.setTextSize((float)(17 * app.getHelper().getTextScale()));
                // Only replaces the typeface when it is not the app's typeface object; value views
                // get the bold style of that typeface.
                if (tvDesc.getTypeface() == null || tvDesc.getTypeface() != app.getHelper().getTypeface())
                    tvDesc.setTypeface(app.getHelper().getTypeface());
                tvValue = (TextView) v.findViewById(R.id.eip_tv_place_value);
                tvValue.setTextColor(colorText);
                tvValue.setTextSize((float)(18 * app.getHelper().getTextScale()));
                if (tvValue.getTypeface() == null || tvValue.getTypeface() != app.getHelper().getTypeface())
                    tvValue.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                tvValue.setText(location.getName());

                // MAMSL
                tvDesc = (TextView) v.findViewById(R.id.eip_tv_mamsl_desc);
                tvDesc.setTextColor(colorHeading);
                tvDesc.setTextSize((float)(17 * app.getHelper().getTextScale()));
                if (tvDesc.getTypeface() == null || tvDesc.getTypeface() != app.getHelper().getTypeface())
                    tvDesc.setTypeface(app.getHelper().getTypeface());
                tvValue = (TextView) v.findViewById(R.id.eip_tv_mamsl_value);
                tvValue.setTextColor(colorText);
                tvValue.setTextSize((float)(18 * app.getHelper().getTextScale()));
                if (tvValue.getTypeface() == null || tvValue.getTypeface() != app.getHelper().getTypeface())
                    tvValue.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                // Elevation is shown as the raw Double.toString output, for example 250.0.
                tvValue.setText(Double.toString(location.getElevation()));

                // Coordinates
                tvDesc = (TextView) v.findViewById(R.id.eip_tv_coords_desc);
                tvDesc.setTextColor(colorHeading);
                tvDesc.setTextSize((float)(17 * app.getHelper().getTextScale()));
                if (tvDesc.getTypeface() == null || tvDesc.getTypeface() != app.getHelper().getTypeface())
                    tvDesc.setTypeface(app.getHelper().getTypeface());
                tvValue = (TextView) v.findViewById(R.id.eip_tv_coords_value);
                tvValue.setTextColor(colorText);
                tvValue.setTextSize((float)(18 * app.getHelper().getTextScale()));
                if (tvValue.getTypeface() == null || tvValue.getTypeface() != app.getHelper().getTypeface())
                    tvValue.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                // Latitude and longitude go on two lines, matching the two-line label set in
                // onCreateView.
                tvValue.setText(Double.toString(location.getLatitude()) + '\n' +
                        Double.toString(location.getLongitude()));

                // Timezone
                tvDesc = (TextView) v.findViewById(R.id.eip_tv_tz_desc);
                tvDesc.setTextColor(colorHeading);
                tvDesc.setTextSize((float)(17 * app.getHelper().getTextScale()));
                if (tvDesc.getTypeface() == null || tvDesc.getTypeface() != app.getHelper().getTypeface())
                    tvDesc.setTypeface(app.getHelper().getTypeface());
                tvValue = (TextView) v.findViewById(R.id.eip_tv_tz_value);
                tvValue.setTextColor(colorText);
                tvValue.setTextSize((float)(18 * app.getHelper().getTextScale()));
                if (tvValue.getTypeface() == null || tvValue.getTypeface() != app.getHelper().getTypeface())
                    tvValue.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                tvValue.setText(location.getTimeZoneId());

                // Timezone Auto Update
                tvDesc = (TextView) v.findViewById(R.id.eip_tv_tzauto_desc);
                tvDesc.setTextColor(colorHeading);
                tvDesc.setTextSize((float)(17 * app.getHelper().getTextScale()));
                if (tvDesc.getTypeface() == null || tvDesc.getTypeface() != app.getHelper().getTypeface())
                    tvDesc.setTypeface(app.getHelper().getTypeface());

                // For phone located places, the name, elevation and timezone edits and the auto
                // timezone row are removed, and only the coordinates refresh button is shown.
                boolean usesPhoneLocation = location.usesPhoneLocation();

                View editView;
                // Hide the name edit for phone located places
                editView = v.findViewById(R.id.eip_ib_place_edit);
                if (editView != null) editView.setVisibility(usesPhoneLocation ? View.GONE : View.VISIBLE);
                // Hide the MAMSL edit for phone located places
                editView = v.findViewById(R.id.eip_ib_mamsl_edit);
                if (editView != null) editView.setVisibility(usesPhoneLocation ? View.GONE : View.VISIBLE);
                // The coordinates update is only offered for phone located places
                editView = v.findViewById(R.id.eip_ib_coords_edit);
                // INVISIBLE rather than GONE keeps the button's space in the row for places with
                // fixed coordinates.
                if (editView != null) editView.setVisibility(!usesPhoneLocation ? View.INVISIBLE : View.VISIBLE);
                // Hide the timezone edit and auto timezone row for phone located places
                editView = v.findViewById(R.id.eip_ib_tz_edit);
                if (editView != null) editView.setVisibility(usesPhoneLocation ? View.GONE : View.VISIBLE);
                View tr = v.findViewById(R.id.eip_tr_tzauto);
                if (tr != null) tr.setVisibility(usesPhoneLocation ? View.GONE : View.VISIBLE);

                // The auto flag decides the timezone button's role: a refresh icon that starts an
                // automatic lookup, or an edit icon that opens a manual dialog.
                boolean bitTzAuto = location.isAutoType();
                final ImageButton tzEditButton = (ImageButton) v.findViewById(R.id.eip_ib_tz_edit);
                if (tzEditButton != null) {
                    tzEditButton.setImageResource(bitTzAuto ? R.drawable.menu_refresh : R.drawable.ic_menu_edit);
                    tzEditButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Launch timezone info manual update or automatic update
                            if (location.isAutoType()) {
                                // The task works on the shared location field and shows a progress
                                // dialog while it runs.
                                new TimezoneTask(getActivity()).execute(true);
                                return;
                            }
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            final EditText editText = new EditText(getActivity());
                            dialogBuilder.setTitle(R.string.text_Timezone);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setText(location.getTimeZoneId());
                            dialogBuilder.setView(editText);
                            dialogBuilder.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String str = editText.getText().toString();
                                    // Input whose trimmed length is below 2 is ignored and nothing
                                    // is saved.
                                    if (str.trim().length() == 0) return;
                                    if (str.trim().length() < 2) return;
                                    float offset = TimezoneProvider.parseOffset(str);
                                    // A parseOffset result of -100 ends the edit without saving,
                                    // so only a parsed offset is stored and written through the
                                    // provider.
                                    if (offset == -100) return;
                                    // Set the timezone manually
                                    location.setTimeZoneOffset(offset);
                                    location.saveToProvider(getActivity().getApplicationContext());
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.text_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialogBuilder.show();
                        }
                    });
                }

                // The checkbox starts from the place's auto flag and keeps the timezone button's
                // icon in step with its state.
                CheckBox cb = (CheckBox) v.findViewById(R.id.eip_cb_tzauto_edit);
                if (cb != null) {
                    cb.setChecked(bitTzAuto);
                    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (tzEditButton != null) {
                                tzEditButton.setImageResource(isChecked ? R.drawable.menu_refresh : R.drawable.ic_menu_edit);
                            }
                            // For a coordinate place, a checked box stores COORDS_AUTO_TZ and an
                            // unchecked box stores COORDS_MANUAL_TZ. The type is saved before any
                            // lookup is started.
                            location.setLocationType(isChecked ?
                                    (location.usesPhoneLocation() ? Place.LocationType.PHONE_LOCATION_AUTO_TZ.ordinal() : Place.LocationType.COORDS_AUTO_TZ.ordinal()) :
                                        (location.usesPhoneLocation() ? Place.LocationType.PHONE_LOCATION_AUTO_TZ.ordinal() : Place.LocationType.COORDS_MANUAL_TZ.ordinal()));
                            location.saveToProvider(getActivity().getApplicationContext());
                            if (isChecked) {
                                // Launch timezone info automatic update
                                new TimezoneTask(getActivity()).execute(true);
                            }
                        }
                    });
                }

                ImageButton button;
                button = (ImageButton) v.findViewById(R.id.eip_ib_place_edit);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            final EditText editText = new EditText(getActivity());
                            dialogBuilder.setTitle(R.string.text_Location_name);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT);
                            editText.setText(location.getName());
                            dialogBuilder.setView(editText);
                            dialogBuilder.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String str = editText.getText().toString();
                                    if (str.trim().length() == 0) return;
                                    // Names shorter than 2 characters after trimming are rejected;
                                    // accepted text is stored untrimmed.
                                    if (str.trim().length() < 2) return;
                                    location.setName(str);
                                    location.saveToProvider(getActivity().getApplicationContext());
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.text_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialogBuilder.show();
                        }
                    });
                }
                button = (ImageButton) v.findViewById(R.id.eip_ib_mamsl_edit);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            final EditText editText = new EditText(getActivity());
                            dialogBuilder.setTitle(R.string.text_mamsl);
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL |
                                    InputType.TYPE_NUMBER_FLAG_SIGNED);
                            editText.setText(Double.toString(location.getElevation()));
                            dialogBuilder.setView(editText);
                            dialogBuilder.setPositiveButton(R.string.text_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String str = editText.getText().toString();
                                    if (str.trim().length() == 0) return;
                                    double tmp;
                                    try {
                                        // Unparseable input closes the dialog without saving
                                        // anything.
                                        tmp = Double.parseDouble(str);
                                    } catch (NumberFormatException ex) {
                                        return;
                                    }
                                    // Values outside -1000 to 10000 are stored as 0 rather than
                                    // rejected; for example, 12000 saves 0, while -400 saves -400.
                                    if (tmp < -1000.0 || tmp > 10000.0) tmp = 0;
                                    location.setElevation(tmp);
                                    location.saveToProvider(getActivity().getApplicationContext());
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.text_Cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialogBuilder.show();
                        }
                    });
                }
                final ImageButton coordsButton = (ImageButton) v.findViewById(R.id.eip_ib_coords_edit);
                if (coordsButton != null) {
                    coordsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Hide the button until the coordinate update is done
                            coordsButton.setVisibility(View.INVISIBLE);
                            // Request a manual update for this place
                            Intent updateIntent = new Intent(getActivity().getApplicationContext(), UpdaterData.class);
                            // The intent carries the place id and the manual flag to UpdaterData.
                            // The hidden button becomes visible again only when a later bind sets
                            // its visibility for a phone located place.
                            updateIntent.setAction("ExtInfo_Place");
                            updateIntent.putExtra("galvivex.aleph.weather.PLACE", locationId);
                            updateIntent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
                            UpdaterData.startUpdate(getActivity().getApplicationContext(), updateIntent, true);
                        }
                    });
                }
                button = (ImageButton) v.findViewById(R.id.eip_ib_update_settings_edit);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Launch the update settings activity
                            Intent updateSettingsIntent = new Intent(getActivity().getApplicationContext(), PrefsUpdate.class);
                            // The settings screen receives the place id under "loc_id".
                            updateSettingsIntent.putExtra("loc_id", locationId);
                            startActivity(updateSettingsIntent);
                        }
                    });
                }

                tvDesc = (TextView) v.findViewById(R.id.eip_tv_update_settings_desc);
                tvDesc.setTextColor(colorHeading);
                tvDesc.setTextSize((float)(17 * app.getHelper().getTextScale()));
                if (tvDesc.getTypeface() == null || tvDesc.getTypeface() != app.getHelper().getTypeface())
                    tvDesc.setTypeface(app.getHelper().getTypeface());
                tvValue = (TextView) v.findViewById(R.id.eip_tv_update_settings_value);
                tvValue.setTextColor(colorText);
                tvValue.setTextSize((float)(18 * app.getHelper().getTextScale()));
                if (tvValue.getTypeface() == null || tvValue.getTypeface() != app.getHelper().getTypeface())
                    tvValue.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                // A place with no options object is labelled as using the default update settings.
                tvValue.setText(location.getOptions() == null ? getString(R.string.text_Default) : getString(R.string.text_Custom));

                // Show distances to other locations
                View other = v.findViewById(R.id.eip_tv_close);
                TableLayout ll = (TableLayout) v.findViewById(R.id.eip_tbl_close);
                Cursor other_locations = null;

                try {
                    other_locations = getActivity().getApplicationContext().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
                            null, null, null, null);

                    // With one row or fewer there is no other place to list, so the table and its
                    // heading are hidden. The return still runs the finally block, which closes
                    // the cursor.
                    if ( (other_locations == null || other_locations.getCount() <= 1 || !other_locations.moveToFirst()) ) {
                        ll.setVisibility(View.GONE);
                        other.setVisibility(View.GONE);
                        return;

                    } else {
                        ll.setVisibility(View.VISIBLE);
                        other.setVisibility(View.VISIBLE);
                    }

                    TableLayout.LayoutParams ll_params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    // Spacing is given in sp and converted to pixels: a top margin of 5 on each
                    // row, and a spacer 10 wide between the two columns.
                    ll_params.topMargin = (int) WeatherUnits.spToPixels(5, getActivity().getApplicationContext());
                    TableRow.LayoutParams left_params;
                    TableRow.LayoutParams border_params = new TableRow.LayoutParams((int) WeatherUnits.spToPixels(10, getActivity().getApplicationContext()), TableRow.LayoutParams.WRAP_CONTENT);
                    TableRow.LayoutParams right_params;
                    // The name column is right aligned, the distance column left aligned
                    left_params = new TableRow.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                    left_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    right_params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f);
                    right_params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

                    // Ids for the generated text views start after the host's current count and
                    // rise by one per view, so a table of three other places uses count+1 to
                    // count+6.
                    int tvId = host.getCount();
                    do {
                        String name;
                        double distance;

                        // Skips the shown place itself. In a do-while, continue still evaluates
                        // moveToNext, so the loop carries on with the next row.
                        if (other_locations.getInt(other_locations.getColumnIndex("_id")) == locationId) continue;

                        // Add a row with the other place's name and its distance
                        TableRow wf = new TableRow(ll.getContext());
                        {
                            TextView tvName = new TextView(ll.getContext());
                            tvName.setTextColor(colorHeading);
                            tvName.setTextSize((float)(17 * app.getHelper().getTextScale()));
                            if (tvName.getTypeface() == null || tvName.getTypeface() != app.getHelper().getTypeface())
                                tvName.setTypeface(app.getHelper().getTypeface());
                            tvName.setId(++tvId);
                            tvName.setGravity(Gravity.RIGHT);
                            name = other_locations.getString(other_locations.getColumnIndex("name"));
                            tvName.setText(name);
                            lon = other_locations.getDouble(other_locations.getColumnIndex("lon"));
                            lat = other_locations.getDouble(other_locations.getColumnIndex("lat"));
                            distance = WeatherUnits.haversineDistance(location.getLongitude(), location.getLatitude(), lon, lat, false);
                            TextView tvDistance = new TextView(ll.getContext());
                            tvDistance.setTextColor(colorText);
                            tvDistance.setTextSize((float)(18 * app.getHelper().getTextScale()));
                            if (tvDistance.getTypeface() == null || tvDistance.getTypeface() != app.getHelper().getTypeface())
                                tvDistance.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
                            tvDistance.setId(++tvId);
                            tvDistance.setGravity(Gravity.LEFT);
                            // Distances under 5000 are shown as "< " followed by the formatted
                            // value 5.0. Larger distances are divided by 1000 first, so 12345
                            // becomes 12.345, and formatDistance then applies the user's distance
                            // unit.
                            tvDistance.setText((distance < 5000 ? "< " : "") + WeatherUnits.formatDistance(getActivity().getApplicationContext(), (distance < 5000 ? 5.0 : distance / 1000.0), weatherSettings.distanceUnit));
                            // Add the place name view
                            wf.addView(tvName, left_params);
                            // Add a space between the name and the distance
                            wf.addView(new View(ll.getContext()), border_params);
                            // Add the value view
                            wf.addView(tvDistance, right_params);
                        }
                        ll.addView(wf, ll_params);

                    } while (other_locations.moveToNext());

                } finally {
                    // Closes the cursor on every path, including the early return and any
                    // exception.
                    if (other_locations != null) other_locations.close();
                }
                return;
            } else errorString = "invalid cursor!";
        }

        // Reached only on the two failure paths, because a successful bind returns above.
        if (errorString != null)
            Log.e("ExtInfo_Place", errorString);
    }

    /**
     * Handles results only for this fragment's loader id. Old distance rows are removed first
     * because bindLocation appends new rows to the table on every call.
     */
    public void onLocationsLoaded(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == loaderId) {
            View v = getView();

            if (v != null) {
                TableLayout ll = (TableLayout) v.findViewById(R.id.eip_tbl_close);
                if (ll != null && ll.getChildCount() > 0) ll.removeAllViews();
            }
            bindLocation(cursor);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreate, so a saved id overrides the one taken from the arguments; the
        // loader started in onResume then uses it.
        if (savedInstanceState != null) {
            // Restore the currently shown Place Information Place ID
            locationId = savedInstanceState.getInt("location_id", -1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A failed cast aborts attachment with a ClassCastException naming the activity; on
        // success, the host counter also supplies the loader id.
        try {
            // Check if the attached activity implements the IdGenerator() method - set the host reference for generating ViewIds
            host = (CountProvider) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IdGenerator()");
        }

        // Get a loader Count for this fragment
        loaderId = host.getCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // A missing argument bundle gives -1, while a bundle without the key gives getInt's
        // default of 0.
        locationId = (args != null ? args.getInt("location_id") : -1);

        if (locationId != -1) {
            // If we have a valid id, get the location
            location = ProviderQueries.getLocation(getActivity().getApplicationContext(), locationId);
        }
        // Listens for every change in the app's preferences file; onDestroy removes the
        // registration.
        getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String locationIdStr;

        Log.d("ExtInfo_Place", "onCreateLoader[" + loaderId + "] loc=" + locationId);

        // Only the id handed out in onAttach produces a loader, and any other id returns null. The
        // place id is passed as the single argument for the "a=?" selection.
        if (id == loaderId) {
            // Create a new Loader to get the location
            String[] args2 = new String[1];

            locationIdStr = Integer.toString(locationId);
            args2[0] = locationIdStr;

            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"),
                    null, "a=?", args2, null);
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is wrapped in a ScrollView whose id comes from the host counter,
        // giving each instance its own id.
        ScrollView sv = new ScrollView(getActivity());
        sv.setId(host.getCount());
        View v = inflater.inflate(R.layout.extinfo_place,
                container, false);
        // The coordinates label gets latitude and longitude on two lines to match the two-line
        // value set in bindLocation.
        TextView tv = (TextView) v.findViewById(R.id.eip_tv_coords_desc);
        String s = getString(R.string.text_latitude) + '\n' + getString(R.string.text_longitude);
        tv.setText(s);
        sv.addView(v);
        return sv;
    }

    @Override
    public void onDestroy() {
        // Exceptions from super or from unregistering the listener are printed and swallowed
        // instead of propagating.
        try {
            super.onDestroy();

            SharedPreferences sp = getActivity().getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);

            // Unregister a shared preferences change listener
            sp.unregisterOnSharedPreferenceChangeListener(this);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) { onLocationsLoaded(loader, (Cursor) o); }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader discards the previous result and queries again, while initLoader reuses an
        // existing loader and redelivers its last result. A preference change therefore forces a
        // fresh query and bind.
        if (prefsChanged) {
            // If a preference changed, restart the loader
            getLoaderManager().restartLoader(loaderId, null, this);
            prefsChanged=false;
            return;
        }
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the shown location id
        outState.putInt("location_id", locationId);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Any key sets the flag, and nothing reloads until the next onResume.
        prefsChanged = true;
    }

    /**
     * Runs TimezoneProvider.updateTimezone on the fragment's location in the background, with an
     * indeterminate, cancelable progress dialog shown meanwhile.
     */
    private class TimezoneTask extends AsyncTask<Boolean, Void, Boolean> {
        private ProgressDialog progressDialog = null;
        private final WeakReference<FragmentActivity> activityRef;

        TimezoneTask(FragmentActivity activity) {
            // Use only weak references inside the task to not cause memory leaks
            activityRef = new WeakReference<FragmentActivity>(activity);
            // The dialog is built with the activity here and shown later in onPreExecute.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            FragmentActivity activity = activityRef.get();
            // Returns false without a lookup when the activity is gone by the time the background
            // work starts.
            if (activity == null) return false;

            // Update the location's timezone
            return new TimezoneProvider(activity.getApplicationContext()).updateTimezone(location);
        }

        @Override
        protected void onPreExecute() {
            try {
                // A failure while showing the dialog is printed, and the task still goes on to the
                // background work.
                progressDialog.setMessage(getString(R.string.progress_receiving_location_timezone));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Dismisses and drops the dialog on cancellation, printing any failure.
                progressDialog.dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog = null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When finished, remove the progress dialog
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }
        }
    }
}
