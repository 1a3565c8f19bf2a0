/*
 * Entry activity that first runs a one-time settings migration, guarded by a version number kept
 * in generic storage under key 100. It then picks one of four main view activities from
 * interfaceStyle. Location, coordinate and content-type extras are forwarded to that activity,
 * which is started before this one finishes. resolveViewType separately computes the interface
 * style that follows a given one.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.database.SettingsLoader;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.WeatherSettings;

public class StartUP extends Activity {
    /**
     * Returns the style after the current one. Null or empty gives TA_PANEL. Without
     * showAllInterfaces it toggles: TA_PANEL gives TABS, anything else gives TA_PANEL. With it,
     * styles cycle TA_PANEL → TA_BAR → TABS → COMPACT → TA_PANEL, and unknown values give
     * TA_PANEL.
     */
    public static 	String resolveViewType(AppSettings settings) {
        String theType = "TABS";
        if ((settings.interfaceStyle == null) || (settings.interfaceStyle.length() == 0)) {
            theType = "TA_PANEL";
        } else {
            if (!settings.showAllInterfaces) theType =
                    (settings.interfaceStyle.equals("TA_PANEL") ? "TABS" : "TA_PANEL");
            else {
                switch (settings.interfaceStyle) {
                    case "TA_PANEL":
                        theType = "TA_BAR";
                        break;
                    case "TA_BAR":
                        theType = "TABS";
                        break;
                    case "TABS":
                        theType = "COMPACT";
                        break;
                    default:
                        theType = "TA_PANEL";
                        break;
                }
            }
        }
        return theType;
    }

    /**
     * Brings stored preferences up to the layout used by version 11100253, applying every step
     * whose threshold the stored version is below.
     */
    void migratePreferences() {
        String vcode;
        int versionCode = 0;

        try {
            vcode = ProviderQueries.getStoredValue(this, 100);
            if (vcode != null) {
                try {
                    // An unparsable value becomes 0, which the check below treats as needing no
                    // migration.
                    versionCode = Integer.parseInt(vcode);
                } catch (Throwable t) {
                    WeatherApplication.logError("StartUp", "iv=" + vcode, t);
                    versionCode = 0;
                }
            }
            WeatherSettings
                    settings = new WeatherSettings(this);
            // The locale is applied before the early return, so it is set on every start.
            WeatherApplication.setLocale(this, settings.getLocale());

            // A stored value of 0 (nothing stored or unparsable) or at least 11100253 leaves
            // everything untouched, including the stored version.
            if (versionCode >= 11100253 || versionCode <= 0) return; // no need to migrate
            SharedPreferences
                    preferences = this.getSharedPreferences("galvivex.aleph.weather_preferences", MODE_PRIVATE);
            // The steps add up: a stored 107 skips this block but runs the <109, <10900189 and
            // <11000190 blocks.
            if (versionCode < 105) {
                // Turns the list's toString form, for example "[A, B, C]", into "A|B|C".
                String defaultFields = WeatherExtendedFragment.allFieldNames().toString().replace("[", "").replace(", ", "|").replace("]", "");
                String newFields;

                SharedPreferences.Editor editor = preferences.edit();

                String curFields = preferences.getString("generic__TABTOP__vf_extinfo", defaultFields);
                // Appends three new fields, adding a leading "|" only when the existing list is
                // non-empty.
                newFields = curFields + (curFields.length() > 0 ? "|" : "") +
                        WeatherExtendedFragment.WeatherField.VISIBILITY.name() + "|" +
                        WeatherExtendedFragment.WeatherField.UVI.name() + "|" +
                        WeatherExtendedFragment.WeatherField.OZONE.name();
                editor.putString("generic__TABTOP__vf_extinfo", newFields);

                // commit writes synchronously, so the value is stored before the next steps read
                // settings.
                editor.commit();
            }
	        if(versionCode < 109) {
		        SharedPreferences.Editor editor = preferences.edit();
		        // Overwrites whatever the user had with the resource default.
		        editor.putString(this.getString(R.string.prefs_alerts_always_sound), this.getString(R.string.AlertsAlwaysSoundDefaults));
		        editor.commit();
	        }
            if (versionCode < 10900189) {
                SettingsLoader.loadUpdateSettings(this);
            }
            if (versionCode < 11000190) {
                SettingsLoader.loadDisplaySettings(this);
                SettingsLoader.loadNotificationSettings(this);
                // The locale is applied again after the display and notification loaders have run.
                WeatherApplication.setLocale(this, settings.getLocale());
            }

            ContentValues values = new ContentValues();

            // Records the current version under key 100, so the next start returns at the early
            // check.
            values.put("value", Integer.valueOf(11100253));
            this.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), values, "key=?", new String[] { Integer.toString(100) });
        } catch  (Throwable t) {
            // Any failure is logged, and onCreate still goes on to launch the main view.
            WeatherApplication.logError("StartUp", "ap-s=", t);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        migratePreferences();
        AppSettings settings = new AppSettings(this);
        Intent passedIntent = this.getIntent();
        // −2.0 marks "no coordinates passed"; both must differ from it to be forwarded.
        double placeLat = -2.0, placeLon = -2.0;

        if ((passedIntent != null) && (passedIntent.getExtras() != null)) {
            Bundle extras = passedIntent.getExtras();
            if (extras.containsKey("location_id")) {
                // An incoming location_id replaces the default location in this settings object.
                settings.defaultLocation = extras.getInt("location_id");
            }
            placeLat = extras.getDouble("place_lat", -2);
            placeLon = extras.getDouble("place_lon", -2);
            if (extras.containsKey("content_type")) {
                settings.homeView = extras.getString("content_type");
            }
        }

        // With no home view set, the vertical weather list is used.
        if ((settings.homeView == null) || (settings.homeView.length() == 0)) settings.homeView = ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name();
        Class clz = null;
        switch (settings.interfaceStyle) {
            case "TA_BAR":
                clz = AppView_TopInfoBar.class;
                break;
            case "COMPACT":
                clz = AppView_Compact.class;
                break;
            case "TABS":
                clz = AppView_Tabs.class;
                break;
            case "TA_PANEL":
            default:
                clz = AppView_TopInfoPanel.class;
                break;
        }
        Intent intent = new Intent(this, clz);
        intent.putExtra("content_type", settings.homeView);
        // −1 means no default location, so the extra is left out.
        if (settings.defaultLocation != -1) {
            intent.putExtra("location_id", settings.defaultLocation);
        }
        if ((placeLat != -2.0) && (placeLon != -2.0)) {
            intent.putExtra("place_lat", placeLat);
            intent.putExtra("place_lon", placeLon);
        }
        startActivity(intent);
        // Finishing keeps this launcher out of the back stack.
        finish();
    }
}
