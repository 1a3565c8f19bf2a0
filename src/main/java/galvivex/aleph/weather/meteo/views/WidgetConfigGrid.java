/*
 * Runs the configuration screen for a grid home-screen widget, where the user picks a location, a
 * content layout, an element count and three background colours. onCreate loads any stored row for
 * the widget id, or sets defaults for a new widget, and reports a cancelled result up front.
 * onResume calls setupViews each time, which rebuilds every control from the activity fields, so
 * choices survive a trip to LocationAdd. The location name returned by that trip arrives through
 * onActivityResult before the next resume. Apply saves the colours to shared preferences and the
 * widget row through the content provider, redraws the widget, and returns RESULT_OK.
 */
package galvivex.aleph.weather.meteo.views;

import afzkl.development.colorpickerview.view.ColorPickerView;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.database.MeteoDatabase;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;

/**
 * Keeps every choice in fields rather than in views, because setupViews re-reads them on each
 * resume.
 */
public class WidgetConfigGrid extends Activity {

    /**
     * Empty means no choice yet, and setupViews then falls back to the first stored location; on
     * apply it is matched by name to find the location id.
     */
    private String locationName = "";
    /**
     * Cleared only when onCreate finds a stored row for the widget id; a new widget may apply only
     * when at least one location exists.
     */
    private boolean isNewWidget = true;
    /**
     * setupViews runs on every resume, so this flag makes the automatic LocationAdd launch happen
     * at most once when no locations exist.
     */
    private boolean addLocationPrompted = false;
    /**
     * Created in onCreate only when the launch intent has extras; setupViews reads it without a
     * null check.
     */
    private WidgetConfig2 settings = null;
    /**
     * Held in a field so the OK button listener, which is built before the dialog exists, can
     * dismiss it.
     */
    private AlertDialog elemsDialog = null;
    /**
     * ARGB colours for the today, tomorrow and default backgrounds; they are written to
     * preferences only when apply is pressed.
     */
    private int backColorToday, backColorTomorrow, backColorMore;
    /**
     * Makes preferences load once, so colours picked but not yet applied are not reset by a later
     * resume.
     */
    private boolean backColorsLoaded = false;

    /**
     * Rebuilds labels, visibility and click listeners from the current fields; each call queries
     * the location list again, so a location added elsewhere shows up on the next resume.
     */
    private void setupViews() {
        ViewGroup main = (ViewGroup) findViewById(R.id.wc_ll_main);
        if (main != null) {
            main.setBackgroundColor(Color.BLACK);
        }

        // get location names
        final List<String> locationNames = new ArrayList<String>(0);
        {
            // The cursor is closed in finally, so it is released even if reading a row throws.
            Cursor dbCursor = null;
            try {
                dbCursor = getContentResolver().query(
                        Uri.withAppendedPath(DBContentProvider.contentUri,
                                "locations_all"), null, null,
                        null, null);
                if (dbCursor != null && dbCursor.moveToFirst()) {
                    do {
                        locationNames.add(dbCursor.getString(dbCursor
                                .getColumnIndex("name")));
                    } while (dbCursor.moveToNext());
                }
            } finally {
                if (dbCursor != null) {
                    dbCursor.close();
                }
            }
        }

        // location field
        final TextView locationValue = (TextView) findViewById(R.id.wc_tv_place_value);
        // With no locations, the apply button is disabled and LocationAdd is launched with request
        // code 1, which onActivityResult checks for.
        if (locationNames.size() == 0) {
            Toast.makeText(
                    WidgetConfigGrid.this,
                    getResources().getString(R.string.text_no_locations),
                    Toast.LENGTH_LONG).show();
            if (locationValue != null) {
                locationValue.setText(R.string.text_no_locations);
            }
            ((Button) findViewById(R.id.wc_b_apply)).setEnabled(false);

            if (!addLocationPrompted) {
                addLocationPrompted = true;

                // launch location add activity
                Intent myIntent = new Intent(getApplicationContext(),
                        LocationAdd.class);
                startActivityForResult(myIntent, 1);
            }
        } else if (locationValue != null) {
            // set default or selected location
            if (locationName == null || locationName.length() == 0) {
                locationName = locationNames.get(0);
            }
            locationValue.setText(locationName);
        }
        View layLoc = findViewById(R.id.wc_ll_place);
        if (layLoc != null) {
            layLoc.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The list is the one captured by this setupViews call, and the dialog's item
                    // positions index straight into it.
                    if (locationNames.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WidgetConfigGrid.this);
                        builder.setTitle(R.string.text_Select_location);
                        builder.setItems(
                                locationNames.toArray(new String[locationNames
                                        .size()]),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int position) {
                                        locationName = locationNames
                                                .get(position);
                                        if (locationValue != null) {
                                            locationValue.setText(locationName);
                                        }
                                    }
                                });
                        builder.show();
                    }
                }
            });
        }

        // add new location
        ImageButton locAdd = (ImageButton) findViewById(R.id.wc_ib_add_location);
        // Uses the same request code 1 as the automatic launch, so the name returned by
        // LocationAdd becomes the selection on the next resume.
        locAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // launch location add activity
                Intent myIntent = new Intent(getApplicationContext(),
                        LocationAdd.class);
                startActivityForResult(myIntent, 1);
            }
        });

        // content
        final View layBackDelim = findViewById(R.id.wc_iv_content_delim);
        final ViewGroup layContent = (ViewGroup) findViewById(R.id.wc_ll_content);
        if (layContent != null) {
            layContent.setVisibility(View.VISIBLE);
            if (layBackDelim != null) {
                layBackDelim.setVisibility(View.VISIBLE);
            }

            // settings.layout is the index into this array, both for the label and for the choice
            // stored in the dialog.
            final String items[] = getResources().getStringArray(
                    R.array.GridStackContent);
            final TextView cont = (TextView) findViewById(R.id.wc_tv_content_value);
            if (cont != null) {
                // A new widget starts with content 1 (set in onCreate), so a choice made before a
                // return from LocationAdd is kept.
                // settings.opacity is used directly as an index into GridStackContent, so it must
                // stay within that array.
                cont.setText(items[settings.layout]);
            }

            layContent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (items.length > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                WidgetConfigGrid.this);
                        builder.setTitle(R.string.spinner_title_widget_content);
                        builder.setItems(items,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int position) {
                                        settings.layout = position;

                                        // Content 0 limits the element count to 12. A type above
                                        // 412 is lowered to 412, meaning hundreds 4 with 12
                                        // elements, and the row label is set to match; for
                                        // example, 430 becomes 412.
                                        if (position == 0
                                                && settings.type > 412) {
                                            settings.type = 412;
                                            ((TextView) findViewById(R.id.wc_tv_elems_value))
                                                    .setText("12");
                                        }

                                        if (cont != null) {
                                            cont.setText(items[position]);
                                        }
                                    }
                                });
                        builder.show();
                    }
                }
            });
        }

        // elems
        final View layElemsDelim = findViewById(R.id.wc_iv_elems_delim);
        final ViewGroup layElems = (ViewGroup) findViewById(R.id.wc_ll_elems);
        if (layElems != null) {
            layElems.setVisibility(View.VISIBLE);
            if (layElemsDelim != null) {
                layElemsDelim.setVisibility(View.VISIBLE);
            }

            // settings.type packs two values. From 400 up, the hundreds give the type and the
            // remainder gives the element count; for example, 415 gives 4 and 15. An element count
            // of 0, as with 400, is shown as AUTO.
            final TextView elems = (TextView) findViewById(R.id.wc_tv_elems_value);
            // type is kept in the hundreds, the number of elements in the remainder
            int type = settings.type >= 400 ? (int) (settings.type / 100.0)
                    : settings.type;
            int elemsValue = settings.type >= 400 ? settings.type
                    - type
                    * (100)
                    : 0;
            if (elemsValue == 0) {
                elems.setText(R.string.text_AUTO);
            } else {
                elems.setText(Integer.toString(elemsValue));
            }

            layElems.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Decoded again at click time, because the content dialog or an earlier seek
                    // bar change may have altered settings.type since the views were built.
                    final int type = settings.type >= 400 ? (int) (settings.type / 100.0)
                            : settings.type;
                    final int elemsValue = settings.type >= 400 ? settings.type
                            - type * (100) : 0;

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            WidgetConfigGrid.this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View layout = inflater.inflate(R.layout.seek_bar_dialog, null);
                    builder.setView(layout);

                    builder.setTitle(R.string.text_Select_number_of_elemens);
                    // Only an OK button is offered; changes are written to settings while the
                    // slider moves, not when the dialog closes.
                    builder.setNegativeButton(null, null);
                    builder.setPositiveButton(R.string.text_OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int i) {
                                    elemsDialog.dismiss();
                                }
                            });
                    elemsDialog = builder.create();
                    elemsDialog.show();

                    SeekBar seekBar = (SeekBar) layout
                            .findViewById(R.id.seek_sb);
                    final TextView txtProgress = (TextView) layout
                            .findViewById(R.id.seek_tv);
                    // The limit depends on the content chosen: 50 elements for content 0,
                    // otherwise 75. The bar runs from 0 to the limit minus 1.
                    int maxProgress = settings.layout == 0 ? 50
                            : 75;
                    // Positions are offset by one, so a count of n sits at progress n-1.
                    seekBar.setProgress(elemsValue - 1);
                    seekBar.setMax(maxProgress - 1);
                    txtProgress.setText(Integer.toString(elemsValue));
                    final int myMaxProgress = maxProgress;
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar,
                                int progress, boolean fromUser) {
                            // Turns the 0-based position into a count and caps it at the limit;
                            // for example, position 49 under content 0 gives 50.
                            progress++;
                            int actualProgress = (progress > myMaxProgress)? myMaxProgress : progress;

                            // Re-encodes the count under the same hundreds digit; for example,
                            // with type 412 and position 19 the new type is 4*100+20 = 420.
                            final int type = settings.type >= 400 ? (int) (settings.type / 100.0)
                                    : (settings.type + 1);

                            settings.type = type * (100) + actualProgress;

                            txtProgress.setText(Integer.toString(actualProgress));
                            if (actualProgress == 0) {
                                elems.setText(R.string.text_AUTO);
                            } else {
                                elems.setText(Integer.toString(actualProgress));
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // Sets the row label to the value the dialog opened with; later slider moves
                    // overwrite it.
                    if (elemsValue == 0) {
                        elems.setText(R.string.text_AUTO);
                    } else {
                        elems.setText(Integer.toString(elemsValue));
                    }
                }
            });
        } else {
            if (layElemsDelim != null) {
                layElemsDelim.setVisibility(View.GONE);
            }
            if (layElems != null) {
                layElems.setVisibility(View.GONE);
            }
        }

        // back colors
        final boolean mode2Cols = settings.layout == 0;
        // The same preference file and keys are read here and written on apply.
        final SharedPreferences sp = getSharedPreferences("galvivex.aleph.weather_preferences",
                Context.MODE_PRIVATE);
        if (!backColorsLoaded) {
            backColorsLoaded = true;
            // The fallback colours are grays with alpha 0x80, so the widget background is half
            // transparent.
            backColorToday = sp.getInt("prefs_gridwidget_back_today", 0x80606060);
            backColorTomorrow = sp
                    .getInt("prefs_gridwidget_back_tomorrow", 0x80b0b0b0);
            backColorMore = sp.getInt("prefs_gridwidget_back_more", 0x80808080);
        }
        // back delimiters
        View colorDelim = findViewById(R.id.wc_delim_today);
        if (colorDelim != null) {
            colorDelim.setVisibility(mode2Cols ? View.GONE : View.VISIBLE);
        }
        colorDelim = findViewById(R.id.wc_delim_tomorrow);
        if (colorDelim != null) {
            colorDelim.setVisibility(mode2Cols ? View.GONE : View.VISIBLE);
        }
        // back colors
        final ImageView colorBackToday = (ImageView) findViewById(R.id.wc_ib_color_back_today);
        final View layBackToday = findViewById(R.id.wc_ll_back_today);
        if (layBackToday != null) {
            layBackToday.setVisibility(mode2Cols ? View.GONE : View.VISIBLE);
        }
        // A click listener is attached only when the row is shown, that is, outside the content 0
        // mode.
        if (!mode2Cols && layBackToday != null) {
            final TextView t = (TextView) findViewById(R.id.wc_tv_back_today);
            if (t != null) {
                t.setText(getString(R.string.text_Background) + ": "
                        + getString(R.string.text_Today));
            }

            colorBackToday.setImageDrawable(new ColorDrawable(backColorToday));
            layBackToday.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The picker opens on the current colour and offers the same constant as the
                    // preference fallback. Each change updates the field and the swatch at once,
                    // but nothing is saved until apply.
                    afzkl.development.colorpickerview.dialog.ColorPickerDialog pickerDialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(
                            WidgetConfigGrid.this, backColorToday,
                            0x80606060, new ColorPickerView.OnColorChangedListener() {
                                @Override
                                public void onColorChanged(int newColor) {
                                    backColorToday = newColor;
                                    colorBackToday
                                            .setImageDrawable(new ColorDrawable(
                                                    backColorToday));
                                }
                            }
                    );
                    pickerDialog.setAlphaSliderVisible(true);
                    pickerDialog.show();
                }
            });
        }
        final ImageView colorBackTomorrow = (ImageView) findViewById(R.id.wc_ib_color_back_tomorrow);
        final View layBackTomorrow = findViewById(R.id.wc_ll_back_tomorrow);
        if (layBackTomorrow != null) {
            layBackTomorrow.setVisibility(mode2Cols ? View.GONE : View.VISIBLE);
        }
        if (!mode2Cols && layBackTomorrow != null) {
            TextView t = (TextView) findViewById(R.id.wc_tv_back_tomorrow);
            if (t != null) {
                t.setText(getString(R.string.text_Background) + ": "
                        + getString(R.string.text_Tomorrow));
            }

            colorBackTomorrow
                    .setImageDrawable(new ColorDrawable(backColorTomorrow));
            layBackTomorrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    afzkl.development.colorpickerview.dialog.ColorPickerDialog pickerDialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(
                            WidgetConfigGrid.this, backColorTomorrow,
                            0x80b0b0b0, new ColorPickerView.OnColorChangedListener() {
                        @Override
                        public void onColorChanged(int i) {
                            backColorTomorrow = i;
                            colorBackTomorrow
                                    .setImageDrawable(new ColorDrawable(
                                            backColorTomorrow));
                        }
                    }
                    );
                    pickerDialog.setAlphaSliderVisible(true);
                    pickerDialog.show();
                }
            });
        }
        final ImageView colorBackMore = (ImageView) findViewById(R.id.wc_ib_color_back_more);
        final View layBackMore = findViewById(R.id.wc_ll_back_more);
        // The default background row is not tied to the mode, so it appears in both content
        // layouts.
        if (layBackMore != null) {
            final TextView t = (TextView) findViewById(R.id.wc_tv_back_more);
            if (t != null) {
                t.setText(getString(R.string.text_Background) + ": "
                        + getString(R.string.text_Default));
            }

            colorBackMore.setImageDrawable(new ColorDrawable(backColorMore));
            layBackMore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    afzkl.development.colorpickerview.dialog.ColorPickerDialog pickerDialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(
                            WidgetConfigGrid.this, backColorMore,
                            0x80808080, new ColorPickerView.OnColorChangedListener() {
                        @Override
                        public void onColorChanged(int i) {
                            backColorMore = i;
                            colorBackMore
                                    .setImageDrawable(new ColorDrawable(
                                            backColorMore));
                        }
                    }
                    );
                    pickerDialog.setAlphaSliderVisible(true);
                    pickerDialog.show();
                }
            });
        }

        // apply button
        final Button applyButton = (Button) findViewById(R.id.wc_b_apply);
        // An existing widget can always apply, even with an empty location list; this overrides
        // the disabled state set in the no-location branch above.
        applyButton.setEnabled(!isNewWidget || locationNames.size() > 0);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // save settings
                // back colors and layout
                SharedPreferences.Editor ed = sp.edit();
                ed.putInt("prefs_gridwidget_back_today", backColorToday);
                ed.putInt("prefs_gridwidget_back_tomorrow", backColorTomorrow);
                ed.putInt("prefs_gridwidget_back_more", backColorMore);
                ed.commit();

                Cursor dbCursor = null;
                // get id of the destination location
                try {
                    // Finds the location id by a linear name match, and the first row with an
                    // equal name wins. If nothing matches, settings.locationId keeps the value it
                    // already had.
                    dbCursor = getContentResolver().query(
                            Uri.withAppendedPath(DBContentProvider.contentUri,
                                    "locations_all"),
                            new String[]{"_id",
                                    "name"}, null, null,
                            null);
                    if (dbCursor != null && dbCursor.moveToFirst()) {
                        do {
                            if (dbCursor.getString(
                                    dbCursor
                                            .getColumnIndex("name"))
                                    .equals(locationName)) {
                                settings.locationId = dbCursor.getInt(dbCursor
                                        .getColumnIndex("_id"));
                                break;
                            }
                        } while (dbCursor.moveToNext());
                    }
                } finally {
                    if (dbCursor != null) {
                        dbCursor.close();
                    }
                }
                // save widget info to database
                try {
                    // Maps settings onto the provider's columns: layout goes to "size" and
                    // textColor to "param". The widget id is the only selection argument.
                    ContentValues args = new ContentValues();
                    args.put("type", settings.type);
                    args.put("location", settings.locationId);
                    args.put("opacity", settings.opacity);
                    args.put("param", settings.textColor);
                    args.put("size", settings.layout);
                    getContentResolver()
                            .update(
                                    Uri.withAppendedPath(
                                            DBContentProvider.contentUri,
                                            "update_widget_info"),
                                    args,
                                    null,
                                    new String[]{Integer
                                            .toString(settings.widgetId)});
                } catch (Exception ex) {
                    // A failed save is only logged, so the widget is still redrawn and the
                    // activity still finishes.
                    ex.printStackTrace();
                }

                // update current widget
                final AppWidgetManager gm = AppWidgetManager
                        .getInstance(WidgetConfigGrid.this);
                // Pushes the plain default layout first, so the widget shows something while
                // UpdaterData builds the real views.
                RemoteViews views = new RemoteViews(getPackageName(),
                        R.layout.widget_default);
                gm.updateAppWidget(settings.widgetId, views);

                final ArrayList<Integer> ids = new ArrayList<Integer>(1);
                ids.add(settings.widgetId);
                // Asks UpdaterData to redraw only widget UI, and only for this widget id, without
                // fetching new data.
                final Intent intentUpdate = new Intent(
                        getApplicationContext(), UpdaterData.class);
                intentUpdate.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
                intentUpdate.putExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY", true);
                intentUpdate.putIntegerArrayListExtra(
                        "update_widget_ids", ids);
                UpdaterData.startUpdate(getApplicationContext(), intentUpdate,
                        false);

                // return result
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        settings.widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent intent) {
        // Request code 1 comes from both LocationAdd launches. The returned name is only stored
        // here; setupViews shows it in the onResume that follows.
        if (requestCode == 1 && resultCode == RESULT_OK && intent != null
                && intent.getExtras() != null) {
            locationName = intent.getExtras().getString("location_name");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int w = WeatherUnits.isTablet(this, 5.6) ? (int) WeatherUnits
                .spToPixels(400.0F, this) : ViewGroup.LayoutParams.MATCH_PARENT;
        int screenHeight = WeatherUnits.getScreenHeight(this);
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        if (WeatherUnits.isTablet(this, 5.6)) {
            screenHeight = screenHeight - 100;
            if (screenHeight >= WeatherUnits.spToPixels(600.0F, this)) {
                h = (int) WeatherUnits.spToPixels(600.0F, this);
            }
        }
        this.getWindow().setLayout(w, h);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, since the theme must be
        // set before any views are inflated.
        ThemeHelper.applyTheme(this, "WidgetConfigGrid", false, true, true);
		super.onCreate(savedInstanceState);
        // get widget id
        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        // Without extras, finish() only schedules the close, so the rest of onCreate still runs
        // while settings stays null.
        if (extras != null) {
            settings = new WidgetConfig2();
            settings.widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // get widget info
            isNewWidget = true;
            // A row found for this id is loaded into settings by fillWidgetConfig and marks the
            // widget as existing; without a row the widget is treated as new.
            if (settings.widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                Cursor cWidget = null;
                try {
                    cWidget = getApplicationContext()
                            .getContentResolver()
                            .query(Uri.withAppendedPath(
                                    DBContentProvider.contentUri,
                                    "widget_get_info"),
                                    null,
                                    "id=?",
                                    new String[]{Integer.toString(settings.widgetId)},
                                    null);
                    if (cWidget != null && cWidget.moveToFirst()) {
                        MeteoDatabase.fillWidgetConfig(
                                getApplicationContext(),
                                cWidget,
                                settings);
                        isNewWidget = false;
                    }
                } finally {
                    if (cWidget != null) {
                        cWidget.close();
                    }
                }
            }
            // get location name
            if (!isNewWidget) {
                Cursor dbCursor = null;
                try {
                    dbCursor = getApplicationContext().getContentResolver().query(
                            Uri.withAppendedPath(
                                    DBContentProvider.contentUri,
                                    "get_location"),
                            new String[]{"name"},
                            "id=?",
                            new String[]{Integer.toString(settings.locationId)},
                            null);

                    if (dbCursor != null && dbCursor.moveToFirst()) {
                        locationName = dbCursor.getString(dbCursor
                                .getColumnIndex("name"));
                    }
                } finally {
                    if (dbCursor != null) {
                        dbCursor.close();
                    }
                }
            } else {
                // New widget defaults: 400 means hundreds 4 with 0 elements, shown as AUTO.
                settings.type = 400;
                settings.layout = 1; // default content for a new widget
            }
            // A stored type below 400 is raised to 400, so the hundreds decoding in setupViews
            // applies.
            if (settings.type < 400) {
                settings.type = 400;
            }

            // Set before any user action, so leaving with Back reports this widget id as
            // cancelled.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    settings.widgetId);
            setResult(RESULT_CANCELED, resultValue);
        } else {
            Log.e("WidgetConfigGrid", "no extras");
            finish();
        }

        setContentView(R.layout.widget_config_grid);
        setTitleColor(0xff7683b2);
        setTitle(R.string.title_activity_widget_conf);

        // Tablets (isTablet with 5.6) get a width of 400sp in pixels. The height is capped at
        // 600sp when the screen height minus 100 pixels reaches that value; in every other case
        // the window matches its parent.
        int w = WeatherUnits.isTablet(this, 5.6) ? (int) WeatherUnits
                .spToPixels(400.0F, this) : ViewGroup.LayoutParams.MATCH_PARENT;
        int screenHeight = WeatherUnits.getScreenHeight(this);
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        if (WeatherUnits.isTablet(this, 5.6)) {
            screenHeight = screenHeight - 100;
            if (screenHeight >= WeatherUnits.spToPixels(600.0F, this)) {
                h = (int) WeatherUnits.spToPixels(600.0F, this);
            }
        }
        this.getWindow().setLayout(w, h);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("WidgetConfigGrid", "onResume, loc_name=" + locationName);

        // Runs on every resume, including the return from LocationAdd, so the controls reflect
        // fields changed while the activity was in the background.
        setupViews();
    }
}
