/*
 * Runs the notification and alert settings screen. It inflates a preference layout, loads one
 * NotificationSettings object and binds each control to one of that object's fields. Every change
 * listener writes the new value into the shared object and starts a new ApplyChangesTask. That
 * task saves the whole object on a worker thread and, depending on two boolean flags, asks
 * UpdaterData to redraw. Location choices are read from the app's content provider and fill two
 * controls. updateColorPreferences keeps the temperature color controls enabled or disabled to
 * match the chosen scheme.
 */
package galvivex.aleph.weather.meteo.views;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.other.MultiSelectListPreferenceCompat;
import galvivex.aleph.weather.other.MultiSelectListPreferenceCompatExt;
import galvivex.aleph.weather.other.SeekBarPreference;
import galvivex.aleph.weather.other.TimePreference;
import galvivex.aleph.weather.services.UpdaterData;

/**
 * Settings activity built on PreferenceActivity. All its state is the settings field plus the
 * preference widgets that onCreate looks up, so the listeners and ApplyChangesTask depend on
 * onCreate having run first.
 */
@SuppressWarnings({"TryWithIdenticalCatches", "SameParameterValue", "ConstantConditions"})
public class PrefsNotifications extends PreferenceActivity {

    // The single NotificationSettings instance that the screen edits. Listeners change it on the
    // UI thread, and each ApplyChangesTask saves it from a worker thread. Every control therefore
    // writes into this one object, and every save stores all of its fields, not only the one that
    // changed.
    private NotificationSettings settings = null;

    // Maps a stored list value to its display label using two parallel string arrays found by name
    // at run time. The method is shared by the status-bar item, font and color-scheme lists so
    // their summaries show text instead of raw keys.
    private String lookupListLabel(String idPfx, String id) {
        try {
            // The array names are built from the prefix. For example, the prefix "ntfyFont" looks
            // up "ntfyFontListArray" for labels and "ntfyFontListValues" for values, both in the
            // app's own package.
            String[] label = getResources().getStringArray(
                    getResources().getIdentifier(idPfx + "ListArray", "array", getPackageName()));
            String[] values = getResources().getStringArray(
                    getResources().getIdentifier(idPfx + "ListValues", "array", getPackageName()));
            // A linear search: the first index whose value equals id selects the label at the same
            // index, so the two arrays must line up entry for entry. A null id matches nothing.
            for (int i = 0; i <values.length; i++)
                if (values[i].equals(id))
                    return label[i];
        } catch (Exception ex) {
            // A missing array makes getIdentifier return 0, so getStringArray throws, and a label
            // array shorter than the values array throws on indexing. Both cases are only logged,
            // and the fallback below is returned.
            ex.printStackTrace();
        }
        // Reached when no value matches or a lookup failed, so the summary shows the text_NA
        // string rather than staying blank.
        return getString(R.string.text_NA);
    }


    // Saves the settings in the background and can ask UpdaterData to redraw the notification. The
    // callers always pass two flags. The first clears lastSignature and triggers the redraw. The
    // second only triggers the redraw.
    private class ApplyChangesTask extends AsyncTask<Boolean, Object, Boolean> {
        /**
         * Weak handle on the screen, read again in applyChanges on the worker thread. If the
         * activity has been collected, the save is skipped.
         */
        private final WeakReference<PreferenceActivity> activityRef;
        /**
         * Created in the constructor, shown in onPreExecute and set to null once dismissed, so the
         * cleanup paths can tell it is already gone.
         */
        private ProgressDialog progressDialog;

        /**
         * The dialog is built here with the activity as its context so onPreExecute only has to
         * configure and show it. Every listener constructs the task and calls execute from the UI
         * thread.
         */
        ApplyChangesTask(PreferenceActivity context){
            activityRef = new WeakReference<>(context);
            progressDialog = new ProgressDialog(context);
        }
        @Override
        protected Boolean doInBackground(Boolean ...params) {
            // Runs on the worker thread. The Boolean result is passed to onPostExecute, which
            // ignores it.
            return applyChanges(params);
        }

        /**
         * Dismisses the dialog at most once. Setting the field to null afterwards turns later
         * calls into no-ops, and a dismiss that fails because the window is gone is only logged.
         */
        protected void dismissProgress(@SuppressWarnings("UnusedParameters") Boolean result) {
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            progressDialog = null;
        }

        protected Boolean applyChanges(Boolean ...params) {
            // With no live activity there is no context to build the fresh settings copy or the
            // intent, so the method returns false without saving.
            PreferenceActivity activity = activityRef.get();
            if (activity == null)
                return false;


            // Loads a fresh copy and takes repeatCount and lastAlertHashes from it. Because of this,
            // save writes back what is stored for those two fields, not what this screen loaded in
            // onCreate.
            NotificationSettings settings1 = new NotificationSettings(activity);
            settings.repeatCount = settings1.repeatCount;
            settings.lastAlertHashes = settings1.lastAlertHashes;


            // Index 0 is read without a length check, so callers must pass at least one flag.
            // lastSignature is cleared before save, so the cleared value is the one that gets
            // written.
            if (params != null && params[0])
                settings.lastSignature = null;
            // The save happens on every run, whatever the flags are. The flags only decide whether
            // a redraw is also requested.
            settings.save(activity);

            // The redraw request is sent if either flag is true. For example, (false, true) passes
            // on the second flag and (true, false) on the first, while (false, false) would save
            // without sending anything.
            if (params != null && ((params.length > 0 && params[0]) || (params.length > 1 && params[1])) ) {

                // The intent targets UpdaterData through the application context, so it does not
                // tie the request to this activity's lifetime.
                Intent updIntent = new Intent(activity.getApplicationContext(), UpdaterData.class);
                updIntent.setAction("PrefNotifications");
                // Three boolean extras, all set to true, plus the action string label this request
                // for UpdaterData. Their keys must match the names that the receiving code reads.
                updIntent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
                updIntent.putExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY", true);
                updIntent.putExtra("galvivex.aleph.weather.UPDATE_UI", true);
                // Passes the prepared intent to UpdaterData's static starter, with false as its
                // last argument.
                UpdaterData.startUpdate(getApplicationContext(), updIntent, false);
            }
            // Reports success to onPostExecute. Nothing in the shown code inspects the value.
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the worker starts. Showing a dialog can throw if the
            // activity window is already gone, and that failure is only logged, so the save still
            // proceeds.
            try {
                progressDialog.setMessage(getString(R.string.appling_changes) + "...");
                progressDialog.setIndeterminate(true);
                // A cancelable dialog can be dismissed with the back key, but no cancel listener
                // is attached. Dismissing it only hides the progress and does not stop the save.
                progressDialog.setCancelable(true);
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Normal completion path on the UI thread. It hides the dialog through the same
            // null-guarded helper.
            dismissProgress(result);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute when the task is cancelled, so the
            // dialog has to be dismissed and released here as well.
            try {
                progressDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            progressDialog = null;
        }
    }

    // Enables the temperature color controls that apply to the current scheme. It runs once during
    // onCreate and again whenever the scheme list changes.
    private void updateColorPreferences() {
        final SeekBarPreference corrPref = (SeekBarPreference) findPreference("prefs_color_ntfy_temp_corr");
        // The correction slider is active only for the "RAINBOW" scheme. Using "RAINBOW".equals
        // keeps this check from throwing on a null scheme.
        corrPref.setEnabled("RAINBOW".equals(settings.tempScheme));

        // The fixed color pickers are active only for the "FIXED" scheme. Any other scheme value
        // leaves both the slider and the pickers disabled.
        boolean enabled = settings.tempScheme.equals("FIXED");
        ColorPickerPreference currPref = (ColorPickerPreference) findPreference("prefs_color_ntfy_temp_curr");
        ColorPickerPreference highPref = (ColorPickerPreference) findPreference("prefs_color_ntfy_temp_high");
        ColorPickerPreference lowPref = (ColorPickerPreference) findPreference("prefs_color_ntfy_temp_low");

        currPref.setEnabled(enabled);
        // The high and low pickers are looked up by key and may be absent from the layout, so each
        // call is guarded. The current-temperature picker is used without a guard.
        if (highPref != null)
            highPref.setEnabled(enabled);
        if (lowPref != null)
            lowPref.setEnabled(enabled);
        // Enabled pickers get the empty summary, and disabled ones get a note that fixed colors
        // are inactive. This gives the user a reason for the greyed-out rows.
        currPref.setSummary(enabled ? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
        if (highPref != null)
            highPref.setSummary(enabled ? R.string.summary_empty : R.string.summary_fixed_colors_inactive);
        if (lowPref != null)
            lowPref.setSummary(enabled ? R.string.summary_empty : R.string.summary_fixed_colors_inactive);

    }
    
    
    // Builds the whole screen. Each control gets its current value from settings and a default
    // from a second settings instance. It then gets a change listener that updates settings and
    // starts an ApplyChangesTask. The first flag is used for what the notification shows, the
    // second for alert behavior, and both are used for the location and font lists.
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is already in place when the activity's
        // window and preference views are created.
        ThemeHelper.applyTheme(this, "PrefNotifications", false, false, true);
        super.onCreate(savedInstanceState);
        // The preference objects must be inflated before any findPreference call below, because
        // every later step looks controls up by key.
        addPreferencesFromResource(R.xml.prefs_ntfy);

        // The updater's locale is used later to capitalize the alert list labels in a locale-aware
        // way.
        Locale locale = ((WeatherApplication) getApplication()).getUpdater().getLocale();

        // settings holds the stored values being edited. The second instance, built with the extra
        // false argument, is used only to supply setDefaultValue for the controls.
        settings = new NotificationSettings(this);
        NotificationSettings defaults =  new NotificationSettings(this, false);


        // Sets the shared-preferences file name on this screen's PreferenceManager. The values
        // shown in the controls still come from settings, not from that file.
        getPreferenceManager().setSharedPreferencesName("galvivex.aleph.weather_preferences");
        final MultiSelectListPreferenceCompat visibleElemsPref = (MultiSelectListPreferenceCompat) findPreference(getString(R.string.prefs_ntfy_add_info));
        if (visibleElemsPref != null) {
            // Compatibility mode is switched on for SDK levels below 16. The flag is passed to the
            // control as it stands.
            visibleElemsPref.setCompatMode(Build.VERSION.SDK_INT < 16);
            // Multi-select values are handed over as one "|"-joined string. For example, ["a","b"]
            // becomes "a|b", and a null array becomes "".
            visibleElemsPref.setValue(settings.visibleElements != null ? TextUtils.join("|", settings.visibleElements) : "");
            visibleElemsPref.setDefaultValue(getResources().getStringArray(R.array.ntfyVisibleElemsListDefault));
            // Every listener that returns false follows the same pattern: it stores the new value
            // in settings itself and pushes it back into the control with setValue. The return
            // value stops the framework from applying or persisting the change, so settings
            // remains the only place where the value is kept.
            visibleElemsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The multi-select control reports its selection as a String[], which replaces
                    // the stored array as a whole.
                    settings.visibleElements = (String[]) o;

                    visibleElemsPref.setValue(settings.visibleElements != null ? TextUtils.join("|", settings.visibleElements) : "");

                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    return false;
                }
            });
        }



        // Changes to this list only affect alerts, so the task is started with (false, true): it
        // saves and requests a redraw without clearing lastSignature.
        final MultiSelectListPreferenceCompat vibItems = (MultiSelectListPreferenceCompat) findPreference("prefs_alerts_indications");
        if (vibItems != null) {
            // This control edits alertIndicationsList. It uses the same default array as the indications list
            // below.
            vibItems.setValue(settings.alertIndicationsList != null ? TextUtils.join("|", settings.alertIndicationsList) : "");
            vibItems.setDefaultValue(getResources().getStringArray(R.array.NtfyIndicationsListDefaults));
            vibItems.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.alertIndicationsList = (String[]) o;
                    vibItems.setValue(settings.alertIndicationsList != null ? TextUtils.join("|", settings.alertIndicationsList) : "");
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    return false;
                }
            });
        }


        // Changes to this list affect the notification's content, so the task uses (true, false),
        // which clears lastSignature before the redraw.
        final MultiSelectListPreferenceCompat indicationsItems = (MultiSelectListPreferenceCompat) findPreference("prefs_ntfy_indications");
        if (indicationsItems != null) {
            indicationsItems.setValue(settings.indicationsList != null ? TextUtils.join("|", settings.indicationsList) : "");
            indicationsItems.setDefaultValue(getResources().getStringArray(R.array.NtfyIndicationsListDefaults));
            indicationsItems.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.indicationsList = (String[]) o;
                    indicationsItems.setValue(settings.indicationsList != null ? TextUtils.join("|", settings.indicationsList) : "");
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    return false;
                }
            });
        }




        // The location list is filled at run time from the content provider. Each entry is a
        // location name, and its value is that location's row id as text.
        final ListPreference locationPref = (ListPreference) findPreference("prefs_ntfy_locations");
        List<CharSequence> entries = new ArrayList<>();
        List<CharSequence> entryValues = new ArrayList<>();
        Cursor cursor = null;

        try {
            // Queries the "locations_all" path of the app's provider with no projection, filter or
            // sort order, so all rows and columns come back in the provider's order.
            cursor = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndex returns -1 for a missing column, which makes the read throw.
                    // That exception is caught below, and the rows read before it stay in both
                    // lists.
                    entries.add(cursor.getString(cursor.getColumnIndex("name")));
                    entryValues.add(Integer.toString(cursor.getInt(cursor.getColumnIndex("_id"))));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // A failed query or read is only logged. The lists may then be empty or partial, and
            // the screen still builds with whatever they hold.
            ex.printStackTrace();
        } finally {
            // The cursor is closed in finally so it is released on both the normal path and the
            // failure path.
            if (cursor != null)
                cursor.close();
        }

        // These two arrays are final so the listener below and the more-places control can share
        // the same entries and ids.
        final CharSequence[] entries1 = entries.toArray(new CharSequence[entries.size()]);
        final CharSequence[] entryValues1 = entryValues.toArray(new CharSequence[entryValues.size()]);
        locationPref.setEntries(entries1);
        locationPref.setEntryValues(entryValues1);
        // An indexGroup of -1 means no location is chosen. In that case the value is set to the
        // text of R.string.none, and no summary is set. Otherwise the summary becomes the name
        // whose id string equals indexGroup, and if no row matches, the summary is left unchanged.
        if (settings.indexGroup != -1) {
            String id = Integer.toString(settings.indexGroup);
            locationPref.setValue(id);
            for(int i = 0; i < entryValues1.length; i++)
                if (entryValues1[i].equals(id)) {
                    locationPref.setSummary(entries1[i]);
                }
        } else
            locationPref.setValue(getString(R.string.none));
        // Parses the chosen id string back to an int, saves with both flags, then updates the
        // value and summary the same way as the initial setup.
        locationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    // If the value does not parse as an int, the Throwable catch below logs the
                    // error, and no task is started.
                    settings.indexGroup = Integer.parseInt((String)o);
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, true);
                    String strId = Integer.toString(settings.indexGroup);
                    locationPref.setValue(strId);
                    for(int i = 0; i < entryValues1.length; i++)
                        if (entryValues1[i].equals(strId)) {
                            locationPref.setSummary(entries1[i]);
                        }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                // Returning false keeps the framework from storing the string itself. The value
                // shown is the one set from indexGroup above.
                return false;
            }
        });




        // The extra alert places reuse the location names and ids from the query, so both controls
        // always offer the same set. The default is an empty selection.
        final MultiSelectListPreferenceCompat morePlacesPref = (MultiSelectListPreferenceCompat) findPreference(getString(R.string.prefs_alerts_more_places));
        morePlacesPref.setEntries(entries1);
        morePlacesPref.setEntryValues(entryValues1);
        morePlacesPref.setDefaultValue(new CharSequence[]{});
        morePlacesPref.setValue(settings.alertsList != null ? TextUtils.join("|", settings.alertsList) : "");
        morePlacesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The task is started before setValue. The save only reads settings, which is
                // already updated at this point, so the order of the two calls does not affect
                // what is stored.
                settings.alertsList = (String[]) o;
                (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                morePlacesPref.setValue(settings.alertsList != null ? TextUtils.join("|", settings.alertsList) : "");
                return false;
            }
        });

        // The alert period runs from 2 to 48 hours in steps of 2, which gives 24 positions.
        // Changes go to alertsHours and use the alert-only flags (false, true).
        final SeekBarPreference hrsHistoryPref = (SeekBarPreference) findPreference("prefs_alerts_period_hours");
        hrsHistoryPref.setMaxValue(48);
        hrsHistoryPref.setMinValue(2);
        hrsHistoryPref.setStep(2);
        //noinspection ConstantConditions
        hrsHistoryPref.setCurrentValue(settings.alertsHours);
        hrsHistoryPref.setDefaultValue(defaults.alertsHours);
        // The slider listeners return true, unlike the list listeners, so the preference itself
        // accepts the new value while settings is updated in parallel.
        hrsHistoryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    //noinspection ConstantConditions
                    settings.alertsHours = (Integer) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                } catch (Throwable throwable) {
                    // A value that is not an Integer fails the cast, is logged and leaves settings
                    // unchanged, although true is still returned to the framework.
                    throwable.printStackTrace();
                }
                return true;
            }
        });

        // The slider works in whole percent, while tempColorCorrection is stored as a fraction.
        // For example, 0.35 shows as 35.
        final SeekBarPreference uiFosScalePref = (SeekBarPreference) findPreference("prefs_color_ntfy_temp_corr");
        // The slider covers 0 to 100 percent in steps of 1, matching the fraction range 0.0 to 1.0
        // stored in tempColorCorrection.
        uiFosScalePref.setMaxValue(100);
        uiFosScalePref.setMinValue(0);
        uiFosScalePref.setStep(1);

        // For example, 0.5 becomes 50. A stored value of 1.2 gives 120, and a negative value gives
        // a negative number. Both fall outside the range and are shown as 0.
        int val = (int) (settings.tempColorCorrection * 100);
        uiFosScalePref.setCurrentValue(val >= 0 && val <= 100 ? val : 0);

        // The default is the same clamped value as the current one, so resetting the slider
        // returns it to what was loaded, or to 0 when the stored value was out of range.
        uiFosScalePref.setDefaultValue(val < 0 || val > 100 ? 0 : val);
        uiFosScalePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Dividing by 100f turns the slider's integer back into a fraction. For example,
                // 42 becomes 0.42. The task uses (true, false) because the color correction
                // changes how the notification looks.
                try {
                    //noinspection ConstantConditions
                    settings.tempColorCorrection = (Integer) o / 100f;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return true;
            }
        });



        // The number of alert elements ranges from 3 to 10. The change only affects alerts, so the
        // task is started with (false, true).
        final SeekBarPreference maxAlertsPref = (SeekBarPreference) findPreference(getString(R.string.prefs_alerts_max_elements));
        maxAlertsPref.setMaxValue(10);
        maxAlertsPref.setMinValue(3);
        maxAlertsPref.setStep(1);
        //noinspection ConstantConditions
        maxAlertsPref.setCurrentValue(settings.alertsCount);
        maxAlertsPref.setDefaultValue(defaults.alertsCount);

        maxAlertsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    //noinspection ConstantConditions
                    settings.alertsCount = (Integer) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return true;
            }
        });


        // The low-space limit slider runs from 0 to 1024 in steps of 64, which gives 17 positions.
        // It is only wired up if the layout contains it.
        final SeekBarPreference minSpacePref = (SeekBarPreference) findPreference(getString(R.string.prefs_alerts_low_space));
        if (minSpacePref != null) {
            minSpacePref.setMaxValue(1024);
            minSpacePref.setMinValue(0);
            minSpacePref.setStep(64);
            //noinspection ConstantConditions
            minSpacePref.setCurrentValue(settings.lowSpaceLimit);
            minSpacePref.setDefaultValue(defaults.lowSpaceLimit);
            minSpacePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    try {
                        //noinspection ConstantConditions
                        settings.lowSpaceLimit = (Integer) o;
                        (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return true;
                }
            });
        }








        // The hourly lines count ranges from 2 to 10. It changes the notification's layout, so the
        // save clears lastSignature with (true, false).
        final SeekBarPreference hourlyLinesPref = (SeekBarPreference) findPreference(getString(R.string.prefs_ntfy_hourly_elems));
        if (hourlyLinesPref != null) {
            hourlyLinesPref.setMaxValue(10);
            hourlyLinesPref.setMinValue(2);
            hourlyLinesPref.setStep(1);
            //noinspection ConstantConditions
            hourlyLinesPref.setCurrentValue(settings.hourlyLines);
            hourlyLinesPref.setDefaultValue(defaults.hourlyLines);
            hourlyLinesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    try {
                        //noinspection ConstantConditions
                        settings.hourlyLines = (Integer) o;
                        (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return true;
                }
            });
        }


        // The daily lines count ranges from 2 to 8. Otherwise it is handled the same way as the
        // hourly count.
        final SeekBarPreference detailedLinesPref = (SeekBarPreference) findPreference(getString(R.string.prefs_ntfy_daily_elems));
        if (detailedLinesPref != null) {
            detailedLinesPref.setMaxValue(8);
            detailedLinesPref.setMinValue(2);
            detailedLinesPref.setStep(1);
            //noinspection ConstantConditions
            detailedLinesPref.setCurrentValue(settings.dailyLines);
            detailedLinesPref.setDefaultValue(defaults.dailyLines);
            detailedLinesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    try {
                        //noinspection ConstantConditions
                        settings.dailyLines = (Integer) o;
                        (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return true;
                }
            });
        }

        // Only a minimum of 5 is set here. The current value is applied before the minimum, and
        // the upper bound is whatever the layout or the control already provides.
        final SeekBarPreference threshPref = (SeekBarPreference) findPreference(getString(R.string.prefs_alerts_probability_threshold));
        if (threshPref != null) {
            //noinspection ConstantConditions
            threshPref.setCurrentValue(settings.alertsLimit);
            threshPref.setDefaultValue(defaults.alertsLimit);
            threshPref.setMinValue(5);
            threshPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    try {
                        //noinspection ConstantConditions
                        settings.alertsLimit = (Integer) o;
                        (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    return true;
                }
            });
        }


        // The summary row of the hourly sub-screen shows active or inactive, and the check box
        // listener below keeps it in sync.
        final Preference hourlyGroupPref = findPreference("prefs_screen_hourly");
        hourlyGroupPref.setSummary(settings.hourlyEnabled ? R.string.active : R.string.inactive);

        // The check box listeners unbox the new state, save, re-check the box by hand and return
        // false, so settings stays the single source of the checked state.
        final CheckBoxPreference hourlyPref = (CheckBoxPreference)findPreference(getString(R.string.prefs_ntfy_hourly_weather));
        if (hourlyPref != null) {
            hourlyPref.setChecked(settings.hourlyEnabled);
            hourlyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.hourlyEnabled = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    hourlyPref.setChecked(settings.hourlyEnabled);
                    // The group row is drawn by the root screen's list adapter, which does not
                    // pick up a changed summary by itself. notifyDataSetChanged on the next line
                    // makes the new active or inactive text appear.
                    hourlyGroupPref.setSummary(settings.hourlyEnabled ? R.string.active : R.string.inactive);
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    return false;
                }
            });
        }

        // The daily group works like the hourly group: the check box toggles dailyEnabled, and the
        // group summary and root list are refreshed together.
        final Preference dayGroupPref = findPreference("prefs_screen_daily");
        dayGroupPref.setSummary(settings.dailyEnabled ? R.string.active : R.string.inactive);
        final CheckBoxPreference dailyPref = (CheckBoxPreference)findPreference(getString(R.string.prefs_ntfy_daily_weather));
        if (dailyPref != null) {
            dailyPref.setChecked(settings.dailyEnabled);
            dailyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.dailyEnabled = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    dailyPref.setChecked(settings.dailyEnabled);
                    dayGroupPref.setSummary(settings.dailyEnabled ? R.string.active : R.string.inactive);
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    return false;
                }
            });
        }


        // Turning alerts on or off only affects alerts, so this check box uses (false, true),
        // unlike the other group toggles, which clear lastSignature.
        final Preference alertsGroupPref = findPreference("prefs_screen_alerts");
        alertsGroupPref.setSummary(settings.alertsEnabled ? R.string.active : R.string.inactive);
        final CheckBoxPreference alertsPref = (CheckBoxPreference)findPreference("prefs_ntfy_alerts");
        if (alertsPref != null) {
            alertsPref.setChecked(settings.alertsEnabled);
            alertsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.alertsEnabled = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    alertsPref.setChecked(settings.alertsEnabled);
                    alertsGroupPref.setSummary(settings.alertsEnabled ? R.string.active : R.string.inactive);
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
                    return false;
                }
            });
        }


        // The current-weather group is tied to notifyEnabled, and the save clears lastSignature so
        // the notification is rebuilt.
        final Preference currGroupPref = findPreference("prefs_screen_curr");
        currGroupPref.setSummary(settings.notifyEnabled ? R.string.active : R.string.inactive);

        final CheckBoxPreference currPref = (CheckBoxPreference)findPreference("prefs_ntfy_curr_weather");
        if (currPref != null) {
            currPref.setChecked(settings.notifyEnabled);
            currPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.notifyEnabled = (boolean) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    currPref.setChecked(settings.notifyEnabled);
                    currGroupPref.setSummary(settings.notifyEnabled ? R.string.active : R.string.inactive);
                    ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();

                    return false;
                }
            });
        }

        final CheckBoxPreference perHourPref = (CheckBoxPreference)findPreference("prefs_ntfy_hourly_perhour");
        if (perHourPref != null) {
            // The check box with key "prefs_ntfy_hourly_perhour" edits hourlyPerHour.
            perHourPref.setChecked(settings.hourlyPerHour);
            // Both hourly options change the hourly notification's contents, so their listeners
            // use (true, false).
            perHourPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.hourlyPerHour = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    perHourPref.setChecked(settings.hourlyPerHour);
                    return false;
                }
            });
        }


        final CheckBoxPreference perSkipPref = (CheckBoxPreference)findPreference("prefs_ntfy_hourly_skipnow");
        if (perSkipPref != null) {
            // The check box with key "prefs_ntfy_hourly_skipnow" edits hourlySkipNow.
            perSkipPref.setChecked(settings.hourlySkipNow);
            perSkipPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.hourlySkipNow = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    perSkipPref.setChecked(settings.hourlySkipNow);
                    return false;
                }
            });
        }


        final CheckBoxPreference limitPref = (CheckBoxPreference)findPreference(getString(R.string.prefs_alerts_probability_all_sources));
        if (limitPref != null) {
            // This check box edits probabilityAllSources.
            limitPref.setChecked(settings.probabilityAllSources);
            // This option concerns alerts only, so the save uses (false, true) without clearing
            // lastSignature.
            limitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.probabilityAllSources = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    limitPref.setChecked(settings.probabilityAllSources);
                    return false;
                }
            });
        }

        // The check box edits quietHoursEnabled. The start and end times set below only matter to
        // whatever reads these settings.
        final CheckBoxPreference silentPref = (CheckBoxPreference)findPreference(getString(R.string.prefs_alerts_silent));
        if (silentPref != null) {
            silentPref.setChecked(settings.quietHoursEnabled);
            silentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.quietHoursEnabled = (boolean)o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    silentPref.setChecked(settings.quietHoursEnabled);
                    return false;
                }
            });
        }


        // Builds the display names for the advisories list. Each label gets its first letter
        // upper-cased using the updater's locale. When the matching "Add" entry is not empty, that
        // text is appended in parentheses.
        String[] advisories = getResources().getStringArray(R.array.AlertsAdvisoriesListArray);
        String[] adsEx = getResources().getStringArray(R.array.AlertsAdvisoriesListArrayAdd);
        List<String> names = new ArrayList<String>(advisories.length);
        // For example, a label "storm" with an extra "sea" becomes "Storm (sea)", and with an
        // empty extra it becomes "Storm". Every label must be non-empty, and the extra array must
        // be at least as long as the label array.
        for (int no = 0; no < advisories.length; no++)
            names.add(advisories[no].substring(0, 1).toUpperCase(locale) + advisories[no].substring(1) + (adsEx[no].length() > 0 ? (" (" + adsEx[no] + ")") : ""));
        final MultiSelectListPreferenceCompatExt advPref = (MultiSelectListPreferenceCompatExt) findPreference("prefs_alerts_advisories");
        // Only the entries are replaced with the built names. No entry values are set here, so the
        // values come from however the control was set up before, and they must stay in the same
        // order as the label array.
        advPref.setEntries(names.toArray(new CharSequence[names.size()]));
        advPref.setValue(settings.advisoriesList != null ? TextUtils.join("|", settings.advisoriesList) : "");
        // The default selection and the per-entry dialog texts come from resource arrays that
        // follow the same entry order.
        advPref.setDefaultValue(getResources().getStringArray(R.array.AlertsAdvisoriesListDefaults));
        advPref.setEntryDialogs(getResources().getStringArray(R.array.AlertsAdvisoriesListDialogs));
        advPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                settings.advisoriesList = (String[]) o;
                (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                advPref.setValue(settings.advisoriesList != null ? TextUtils.join("|", settings.advisoriesList) : "");
                return false;
            }
        });




        // The warnings list is built the same way as the advisories. adsEx and names are reused,
        // so the advisory values are overwritten here.
        String[] warnings = getResources().getStringArray(R.array.AlertsWarningsListArray);
        adsEx = getResources().getStringArray(R.array.AlertsWarningsListArrayAdd);
        names = new ArrayList<String>(warnings.length);
        for (int no = 0; no < warnings.length; no++)
            names.add(warnings[no].substring(0, 1).toUpperCase(locale) + warnings[no].substring(1) + (adsEx[no].length() > 0 ? (" (" + adsEx[no] + ")") : ""));
        final MultiSelectListPreferenceCompatExt whPref = (MultiSelectListPreferenceCompatExt) findPreference("prefs_alerts_warnings");
        whPref.setEntries(names.toArray(new CharSequence[names.size()]));
        whPref.setValue(settings.warningsList != null ? TextUtils.join("|", settings.warningsList) : "");
        whPref.setDefaultValue(getResources().getStringArray(R.array.AlertsWarningsListDefaults));
        whPref.setEntryDialogs(getResources().getStringArray(R.array.AlertsWarningsListDialogs));
        whPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                settings.warningsList = (String[]) o;
                (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                whPref.setValue(settings.warningsList != null ? TextUtils.join("|", settings.warningsList) : "");
                return false;
            }
        });


        // Impending-alert labels are only capitalized and get no parenthesized extra.
        String[] impendings = getResources().getStringArray(R.array.AlertsImpendingsListArray);
        names = new ArrayList<String>(warnings.length);
        for (String impending : impendings) names.add(impending.substring(0, 1).toUpperCase(locale) + impending.substring(1));
        final MultiSelectListPreferenceCompat imPref = (MultiSelectListPreferenceCompat) findPreference(getString(R.string.prefs_alerts_always_sound));
        if (imPref != null) {
            imPref.setEntries(names.toArray(new CharSequence[names.size()]));
            // The same values array serves as both the entry values and the default, so the
            // default is every impending type selected.
            imPref.setEntryValues(getResources().getStringArray(R.array.AlertsImpendingsListValues));
            imPref.setValue(settings.alwaysSoundList != null ? TextUtils.join("|", settings.alwaysSoundList) : "");
            imPref.setDefaultValue(getResources().getStringArray(R.array.AlertsImpendingsListValues));
            imPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.alwaysSoundList = (String[]) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    imPref.setValue(settings.alwaysSoundList != null ? TextUtils.join("|", settings.alwaysSoundList) : "");
                    return false;
                }
            });
        }



        // The status-bar item is stored as an id, but the list works with string keys. idToKey
        // converts for display and keyToId converts back in the listener. The summary label is
        // then looked up from the key.
        final ListPreference odPref = (ListPreference)findPreference("prefs_ntfy_hourly_status_bar");
        odPref.setValue(NotificationSettings.idToKey(settings.hourlyStatusBarItem));
        odPref.setDefaultValue(NotificationSettings.idToKey(defaults.hourlyStatusBarItem));
        odPref.setSummary(lookupListLabel("ntfyStatusBarItems", NotificationSettings.idToKey(settings.hourlyStatusBarItem)));
        odPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // keyToId turns the selected key back into the stored id. The control is then
                // refreshed from the id, so the key shown is the one that idToKey produces.
                settings.hourlyStatusBarItem = NotificationSettings.keyToId((String)o);
                (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                odPref.setValue(NotificationSettings.idToKey(settings.hourlyStatusBarItem));
                odPref.setSummary(lookupListLabel("ntfyStatusBarItems", NotificationSettings.idToKey(settings.hourlyStatusBarItem)));
                return false;
            }
        });

        // Same id and key handling as the hourly status-bar item, applied to the daily
        // notification.
        final ListPreference dfPref = (ListPreference)findPreference("prefs_ntfy_daily_status_bar");
        dfPref.setValue(NotificationSettings.idToKey(settings.dailyStatusBarItem));
        dfPref.setDefaultValue(NotificationSettings.idToKey(defaults.dailyStatusBarItem));
        dfPref.setSummary(lookupListLabel("ntfyStatusBarItems", NotificationSettings.idToKey(settings.dailyStatusBarItem)));
        dfPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                settings.dailyStatusBarItem = NotificationSettings.keyToId((String)o);
                (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                dfPref.setValue(NotificationSettings.idToKey(settings.dailyStatusBarItem));
                dfPref.setSummary(lookupListLabel("ntfyStatusBarItems", NotificationSettings.idToKey(settings.dailyStatusBarItem)));
                return false;
            }
        });

        // Same id and key handling again, applied to the current-weather notification.
        final ListPreference nwPref = (ListPreference)findPreference("prefs_ntfy_now_status_bar");
        nwPref.setValue(NotificationSettings.idToKey(settings.currentStatusBarItem));
        nwPref.setDefaultValue(NotificationSettings.idToKey(defaults.currentStatusBarItem));
        nwPref.setSummary(lookupListLabel("ntfyStatusBarItems", NotificationSettings.idToKey(settings.currentStatusBarItem)));
        nwPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                settings.currentStatusBarItem = NotificationSettings.keyToId((String)o);
                (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                nwPref.setValue(NotificationSettings.idToKey(settings.currentStatusBarItem));
                nwPref.setSummary(lookupListLabel("ntfyStatusBarItems", NotificationSettings.idToKey(settings.currentStatusBarItem)));
                return false;
            }
        });


        // The font is stored as its list key. The change uses both flags because it clears
        // lastSignature and asks for a redraw.
        final ListPreference fontPref = (ListPreference)findPreference(getString(R.string.prefs_ntfy_font));
        fontPref.setValue(settings.font);
        fontPref.setDefaultValue(defaults.font);
        fontPref.setSummary(lookupListLabel("ntfyFont", settings.font));
        fontPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                settings.font = (String)o;
                (new ApplyChangesTask(PrefsNotifications.this)).execute(true, true);
                fontPref.setValue(settings.font);
                fontPref.setSummary(lookupListLabel("ntfyFont", settings.font));
                return false;
            }
        });




        // The ringtone picker is not seeded from settings. Its listener stores the chosen URI
        // string and returns true, so the preference keeps its own value too.
        final RingtonePreference rtPref = (RingtonePreference) findPreference(getString(R.string.prefs_alerts_sound_custom));
        if (rtPref != null) {
            rtPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.soundUri = (String) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    return true;
                }
            });
        }




        // Quiet-hour times are passed as strings in whatever format the time preference produces.
        // The listeners return true, so the control also keeps the new value.
        final TimePreference silentStrtPref = (TimePreference) findPreference(getString(R.string.prefs_alerts_silent_start));
        if (silentStrtPref != null) {
            silentStrtPref.setDefaultValue(defaults.quietStart);
            silentStrtPref.setTime(settings.quietStart);
            silentStrtPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.quietStart = (String) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    silentStrtPref.setTime(settings.quietStart);
                    return true;
                }
            });
        }


        // The end time is handled the same way as the start time. Nothing here checks how the
        // start and end relate to each other.
        final TimePreference silentEndPref = (TimePreference) findPreference(getString(R.string.prefs_alerts_silent_end));
        if (silentEndPref != null) {
            silentEndPref.setDefaultValue(defaults.quietEnd);
            silentEndPref.setTime(settings.quietEnd);
            silentEndPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    settings.quietEnd = (String) o;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    silentEndPref.setTime(settings.quietEnd);
                    return true;
                }
            });
        }


        // Runs after settings is loaded, so tempScheme already holds the stored scheme. It needs
        // the slider and pickers from the layout to exist.
        updateColorPreferences();

        // Picking a scheme saves it, updates the summary label and calls updateColorPreferences
        // again, so the enabled controls always match the current scheme.
        final ListPreference cmPref = (ListPreference)findPreference("prefs_color_ntfy_temp_scheme");
        cmPref.setValue(settings.tempScheme);
        cmPref.setDefaultValue(defaults.tempScheme);
        cmPref.setSummary(lookupListLabel("TempColorScheme", settings.tempScheme));
        cmPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                settings.tempScheme = (String) o;
                (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                cmPref.setValue(settings.tempScheme);
                cmPref.setSummary(lookupListLabel("TempColorScheme", settings.tempScheme));
                updateColorPreferences();
                return false;
            }
        });

        // The color listeners save only when the chosen color differs from the stored one. Picking
        // the same color does nothing, and false is always returned.
        final ColorPickerPreference ledClrPref = (ColorPickerPreference) findPreference(getString(R.string.prefs_alerts_color_led));
        if (ledClrPref != null) {
            ledClrPref.setColor(settings.alertLedColor);
            ledClrPref.setDefaultValue(defaults.alertLedColor);
            ledClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    int clr = (Integer) o;
                    if (clr != settings.alertLedColor) {
                        settings.alertLedColor = clr;
                        (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                        ledClrPref.setColor(settings.alertLedColor);
                    }
                    return false;
                }
            });
        }

        // The alert text color passes through correctTextColor, using the alert background color,
        // before it is compared and stored.
        final ColorPickerPreference txtClrPref = (ColorPickerPreference) findPreference(getString(R.string.prefs_alerts_color_text));
        txtClrPref.setColor(settings.alertTextColor);
        txtClrPref.setDefaultValue(defaults.alertTextColor);
        txtClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                //noinspection ConstantConditions
                int clr = settings.correctTextColor(getApplication(), (Integer) o, settings.alertBackgroundColor);
                // clr is the corrected color, so it may differ from the color picked. If the
                // correction equals the current text color, nothing is saved, and the picker keeps
                // its old color.
                if (clr != settings.alertTextColor) {
                    settings.alertTextColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    txtClrPref.setColor(settings.alertTextColor);
                }
                return false;
            }
        });


        // The delimiter color changes how the notification looks, so the save clears lastSignature
        // with (true, false).
        final ColorPickerPreference accClrPref = (ColorPickerPreference) findPreference(getString(R.string.prefs_ntfy_color_delimiter));
        accClrPref.setColor(settings.delimColor);
        accClrPref.setDefaultValue(defaults.delimColor);
        accClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int clr = (Integer)o;
                if (clr != settings.delimColor) {
                    settings.delimColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    accClrPref.setColor(settings.delimColor);
                }
                return false;
            }
        });


        // The main text color is corrected against the notification background, in the same way as
        // the alert text color is corrected against the alert background.
        final ColorPickerPreference textClrPref = (ColorPickerPreference) findPreference(getString(R.string.prefs_ntfy_color_text));
        textClrPref.setColor(settings.textColor);
        textClrPref.setDefaultValue(defaults.textColor);
        textClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                //noinspection ConstantConditions
                int clr = settings.correctTextColor(getApplication(), (Integer) o, settings.backgroundColor);
                if (clr != settings.textColor) {
                    settings.textColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    textClrPref.setColor(settings.textColor);
                }
                return false;
            }
        });




        // The low, high and current temperature colors are the fixed-scheme pickers that
        // updateColorPreferences enables or disables.
        final ColorPickerPreference btmClrPref = (ColorPickerPreference) findPreference("prefs_color_ntfy_temp_low");
        btmClrPref.setColor(settings.tempLowColor);
        btmClrPref.setDefaultValue(defaults.tempLowColor);
        btmClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int clr = (Integer)o;
                if (clr != settings.tempLowColor) {
                    settings.tempLowColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    btmClrPref.setColor(settings.tempLowColor);
                }
                return false;
            }
        });

        final ColorPickerPreference topClrPref = (ColorPickerPreference) findPreference("prefs_color_ntfy_temp_high");
        topClrPref.setColor(settings.tempHighColor);
        topClrPref.setDefaultValue(defaults.tempHighColor);
        topClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int clr = (Integer)o;
                if (clr != settings.tempHighColor) {
                    settings.tempHighColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    topClrPref.setColor(settings.tempHighColor);
                }
                return false;
            }
        });


        final ColorPickerPreference currClrPref = (ColorPickerPreference) findPreference("prefs_color_ntfy_temp_curr");
        currClrPref.setColor(settings.tempCurrColor);
        currClrPref.setDefaultValue(defaults.tempCurrColor);
        currClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int clr = (Integer)o;
                if (clr != settings.tempCurrColor) {
                    settings.tempCurrColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    currClrPref.setColor(settings.tempCurrColor);
                }
                return false;
            }
        });

        // The background color is stored as picked. The text color is only corrected against it
        // when the text color itself is changed.
        final ColorPickerPreference bgClrPref = (ColorPickerPreference) findPreference(getString(R.string.prefs_ntfy_color_background));
        bgClrPref.setColor(settings.backgroundColor);
        bgClrPref.setDefaultValue(defaults.backgroundColor);
        bgClrPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int clr = (Integer)o;
                if (clr != settings.backgroundColor) {
                    settings.backgroundColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(true, false);
                    bgClrPref.setColor(settings.backgroundColor);
                }
                return false;
            }
        });


        // The alert background uses (false, true) because it only affects alerts. It is also the
        // color that the alert text color is corrected against.
        final ColorPickerPreference bgClrPref1 = (ColorPickerPreference) findPreference(getString(R.string.prefs_alerts_color_background));
        bgClrPref1.setColor(settings.alertBackgroundColor);
        bgClrPref1.setDefaultValue(defaults.alertBackgroundColor);
        bgClrPref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                int clr = (Integer)o;
                if (clr != settings.alertBackgroundColor) {
                    settings.alertBackgroundColor = clr;
                    (new ApplyChangesTask(PrefsNotifications.this)).execute(false, true);
                    bgClrPref1.setColor(settings.alertBackgroundColor);
                }
                return false;
            }
        });
    }


    // Public array of integer codes, defined as static data on this class.
    public final static Integer[] alertCodes = new Integer[] {
            301, 302, 311, 312, 321, 391, 392,
            500, 501, 502, 503, 521,
            522, 400, 401, 402, 405,
            406, 421, 410, 411, 630,
            631, 331, 552, 600, 601, 602,
            610, 611, 621, 622, 623,
            630, 631, 640, 641, 642
    };

    // Public table of string pairs: a short key, then either an empty string or a comma-separated
    // list of key=value items.
    public final static String[][] codeSettings = new String[][] {
            {"I0", "00=100"},
            {"I1", ""},
            {"I2", "10=RI,T1=295,T2=305"},
            {"I5", "10=LE,W1=1"},
            {"A0", "00=200,01=201"},
            {"A1", "00=202"},
            {"A2", "00=211,01=221"},
            {"A3", "00=291,21=OR,11=RI,W1=5.5,W2=10.7"},
            {"A4", "00=292,21=OR,11=RI,W1=10.8,W2=13.8"},
            {"A5", "00=301,01=302,02=311,03=312,04=321,05=391,06=392"},
            {"A6", "00=500,01=501,02=502,03=503,04=521,05=522,06=542"},
            {"A7", "00=400,01=401,02=402,03=405,04=406,05=421"},
            {"A8", "00=410,01=411,02=630,03=631"},
            {"A9", "00=331,01=552"},
            {"A10", "00=600,01=601,02=602,03=610,04=611,05=621,06=622,07=623,08=630,09=631,010=640,011=641,012=642"},
            {"A11", "00=594,01=595,02=681"},
            {"W0", "00=293"},
            {"W1", "00=905,21=OR,11=RI,W1=13.9,W2=24.4"},
            {"W2", "00=901,21=OR,11=RI,W1=24.5,W2=32.6"},
            {"W3", "00=906,21=OR,11=GR,W1=32.6"},
            {"W4", "00=907"},
            {"W5", "00=908"},
            {"W6", "00=904"},
            {"W7", "00=903"},
            {"W8", "00=582,01=591,02=592,03=593"},
            {"W9", "00=491"},
            {"W10", "00=492"},
            {"W11", "00=643,01=691,02=692"},
            {"W12", "00=902"}
    };

}
