/*
 * Lists the home-screen widgets that are still placed, as a preference screen, with one entry per
 * widget that opens that widget's configuration activity. Each time the activity resumes, it reads
 * the provider's "widget_get_info" rows, looks up each widget's location name and fills the
 * screen. onPause empties the screen again. onResume calls WidgetLoadTask.queryWidgets directly
 * rather than executing the task, so the query and the list building run on the calling thread.
 * The task reaches the activity only through a weak reference.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.widgets.WeatherWidget;

public class PrefsWidgets extends PreferenceActivity {
    /**
     * Filled only by loadWidgets and emptied in onPause, so its contents always come from the
     * latest load.
     */
    PreferenceScreen screen;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, "PrefsWidgets", false, false, true);
        super.onCreate(savedInstanceState);
        // The screen starts empty here; onResume fills it with entries.
        screen = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(screen);
        setTitle(getString(R.string.widgets));
    }

    /**
     * Loads the widget list for an activity it holds only weakly. Its params and progress values
     * are unused, and the Boolean result only reports whether the query ran.
     */
    private static class WidgetLoadTask extends AsyncTask<Boolean,Integer,Boolean> {

        /**
         * Weak, so the task does not keep a finished activity alive; each method that needs the
         * activity returns early once the reference is cleared.
         */
        private final WeakReference<PrefsWidgets> activityRef;
        private ProgressDialog progressDialog;

        WidgetLoadTask(PrefsWidgets activity) {
            activityRef = new WeakReference<>(activity);
            // The dialog is built with the activity context at construction time, before any
            // weak-reference check.
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // Delegates to queryWidgets, the same method onResume calls directly.
            return queryWidgets(params);
        }

        @Override
        protected void onPreExecute() {
            try {
                PrefsWidgets
                        activity = activityRef.get();
                if (activity == null) return;
                // Shows an indeterminate, cancelable wait dialog; any failure while showing it is
                // printed and ignored.
                progressDialog.setMessage(activity.getString(R.string.text_loading_please_wait) + "...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns false without querying if the activity is gone. result becomes true once the
         * query call returns, even if the cursor is null, because loadWidgets handles a null
         * cursor itself. The cursor is closed in finally, only after loadWidgets has finished
         * reading it.
         */
        protected Boolean queryWidgets(Boolean... params) {
            Cursor c = null;
            boolean result = false;
            PrefsWidgets activity = activityRef.get();
            if (activity == null) return false;
            try {
                c = activity.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_get_info"), null, null, null, null);
                result = true;
                activity.loadWidgets(c);
            } finally {
                if (c != null) c.close();
                c = null;
            }
            return result;
        }

        /**
         * Ignores result. Clearing the field afterwards makes a second call a no-op.
         */
        protected void dismissDialog(Boolean result) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressDialog = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissDialog(result);
        }

        @Override
        protected void onCancelled() {
            // Dismissal errors are printed, not thrown, and the dialog reference is dropped either
            // way.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }

    @Override
    protected void onPause() {
        try {
            // Clearing runs in its own try so that a failure here is logged and super.onPause
            // still runs.
            screen.removeAll();
        } catch (Throwable t) {
            WeatherApplication.logError("PrefsWidgets", "pa0", t);
        }
        try {
            super.onPause();
        } catch (Throwable t) {
            WeatherApplication.logError("PrefsWidgets", "pae", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs synchronously on this thread and rebuilds the whole list on every resume.
        new WidgetLoadTask(this).queryWidgets(true);
    }

    /**
     * Rebuilds the screen from the widget cursor. Each row's type picks the title and config
     * activity, and the location name plus, for type 0, a content label form the summary.
     */
    private void loadWidgets(Cursor c) {
        Preference preference;
        String title = "";
        String extra = "";
        try {
            // Clearing first keeps repeated loads from stacking duplicate entries.
            screen.removeAll();
            // A null or empty cursor yields a single placeholder entry and no lookups.
            if ((c == null) || (c.getCount() == 0)) {
                preference = new Preference(this);
                preference.setTitle(getString(R.string.no_widgets_found));
                preference.setSummary(getString(R.string.no_widgets_found_desc));
                screen.addPreference(preference);
                return;
            }
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            // Safe because the count is above zero here; the do-while then handles the first row
            // before advancing.
            c.moveToFirst();
            do {
                int
                        id = c.getInt(c.getColumnIndex("_id"));
                // Skips ids the widget manager no longer knows. Inside a do-while, continue still
                // evaluates moveToNext, so the loop goes on with the next row.
                if (widgetManager.getAppWidgetInfo(id) == null) {
                    continue;
                }
                int
                        providerType = c.getInt(c.getColumnIndex("type"));
                // Folds hundreds-based codes onto 0–3: 100 → 1.0 → 0, 250 → (int)2.5 − 1 = 1, 400
                // → 3. Codes below 100 are used as they are.
                if (providerType >= 100) {
                    providerType = (int) (providerType / 100.0) - 1;
                }
                // Reset per row so a previous widget's text cannot leak into this entry.
                title = extra = "";
                Intent i = null;
                int
                        locationId = c.getInt(c.getColumnIndex("location"));
                Cursor c2 = null;
                try {
                    // Fetches the widget's location by id; if no row matches, extra stays empty.
                    c2 = this.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, "_id=?", new String[] { Integer.toString(locationId) }, null);
                    if ((c2 != null) && c2.moveToFirst()) {
                        extra = new Place(c2).getName();
                    }
                } finally {
                    if (c2 != null) {
                        c2.close();
                        c2 = null;
                    }
                }

                if (providerType == 0) {
                    // The "height" column is used as an index into WidgetLayout. An out-of-range
                    // value throws, which the outer catch logs, and that ends the loop.
                    WeatherWidget.WidgetLayout widgetSize = WeatherWidget.WidgetLayout.values()[c.getInt(c.getColumnIndex("height"))];
                    boolean is2x1 = ((widgetSize.ordinal() == WeatherWidget.WidgetLayout.TODAY2x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.CURRENT_2x1.ordinal()));
                    boolean is1x1 = ((widgetSize.ordinal() == WeatherWidget.WidgetLayout.CURRENT_1x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.CURRENT_TEMP1x1.ordinal())
                            || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.TODAY1x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.TOMORROW1x1.ordinal()));
                    // The format argument is the width class: 1 for the 1x1 layouts, 2 for the 2x1
                    // layouts, 4 otherwise.
                    title = getString(R.string.widget_4x1, (is1x1 ? 1 : (is2x1 ? 2 : 4)));
                    // The label array follows the same size class as the title.
                    String[] content4x1s = (is2x1 ? getResources().getStringArray(R.array.WC4x1Content2x1) : (is1x1 ? getResources().getStringArray(R.array.WC4x1Content1x1) : getResources().getStringArray(R.array.WC4x1Content4x1plus)));
                    int szt = 0;
                    try {
                        // Index into the label array: 1 for current and hourly layouts, 2 for
                        // tomorrow and daily-only, 3 for current-temp and hourly-only, 0 for the
                        // rest. If this throws, szt stays 0.
                        szt =
                                ((widgetSize.ordinal() == WeatherWidget.WidgetLayout.CURRENT_1x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.CURRENT_2x1.ordinal())
                                        || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.HOURLY_4x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.HOURLY_5x1.ordinal())) ? 1
                                        : (
                                                ((widgetSize.ordinal() == WeatherWidget.WidgetLayout.TOMORROW1x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.DAILY_ONLY_4x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.DAILY_ONLY_5x1.ordinal())) ? 2 :
                                                        ((
                                                                (widgetSize.ordinal() == WeatherWidget.WidgetLayout.CURRENT_TEMP1x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.HOURLY_ONLY_4x1.ordinal()) || (widgetSize.ordinal() == WeatherWidget.WidgetLayout.HOURLY_ONLY_5x1.ordinal())) ? 3 : 0));
                    } catch (Throwable t) {
                        WeatherApplication.logError("PrefsWidgets", "sz", t);
                    }
                    // The summary becomes "<location>, <content label>"; with no location found it
                    // starts with ", ".
                    extra = TextUtils.concat(extra, ", ", content4x1s[szt]).toString();
                    // The config activity receives the widget id so it edits that widget.
                    i = new Intent(this, WidgetConfig.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                } else if (providerType == 1) {
                    title = getString(R.string.widget_stack);
                    i = new Intent(this, WidgetConfigStack.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                } else if (providerType == 2) {
                    title = getString(R.string.widget_transparent);
                    i = new Intent(this, WidgetConfigCustomX2.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                } else if (providerType == 3) {
                    title = getString(R.string.widget_grid);
                    i = new Intent(this, WidgetConfigGrid.class);
                    i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                }
                // Types other than 0–3 produce no intent, so those widgets get no entry.
                if (i == null) {
                    continue;
                }
                preference = new Preference(this);
                preference.setTitle(title);
                preference.setSummary(extra);
                preference.setIntent(i);
                screen.addPreference(preference);
            } while (c.moveToNext());
        } catch  (Throwable t) {
            // Any failure is logged and leaves the entries added so far on the screen.
            WeatherApplication.logError("PrefsWidgets", "pw", t);
        }
    }
}
