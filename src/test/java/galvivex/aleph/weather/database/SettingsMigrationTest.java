/*
 * Launching StartUP through Robolectric runs its start-up work; these tests check what it does
 * with preferences written under an older preferences name. The first test writes those
 * preferences, stores a value under key 100 through generic_storage_bykey and launches, then reads
 * the stored value, update interval, units and quiet hours; the second launches with the old
 * preferences alone and finds keys 100 and 108 still unset.
 */
package galvivex.aleph.weather.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.WeatherSettings;

/** StartUP's one-time move of an older version's preferences into the stored settings (SettingsLoader). */
@RunWith(RobolectricTestRunner.class)
public class SettingsMigrationTest {

    static void launch() {
        // setup takes the activity through create, start and resume, so what StartUP does on
        // launch has run when this returns.
        Robolectric.buildActivity(StartUP.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    static void oldPreferences(Context context) {
        // commit writes synchronously, so the preferences are in place before the activity is
        // launched.
        context.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).edit()
                .putString("units_measure", "CUSTOM")
                .putString("units_pressure", "MMHG")
                .putString("prefs_update_interval_current", "30M")
                .putString(context.getString(R.string.prefs_alerts_silent_start), "22:00")
                .putString(context.getString(R.string.prefs_alerts_silent_end), "07:00")
                .commit();
    }

    @Test
    public void anOlderVersionsPreferencesMoveIntoTheStoredSettings() {
        Context context = RuntimeEnvironment.getApplication();
        // Read before the old preferences are written, so it is the unit a new WeatherSettings
        // gives with nothing moved.
        String defaultTemperature = new WeatherSettings(context).temperatureUnit;
        oldPreferences(context);
        ContentValues values = new ContentValues();
        // A value stored under key 100 before launch; with it present the launch moves the old
        // preferences, and afterward key 100 holds a different value.
        values.put("value", "10800000");
        context.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
                values, "key=?", new String[]{"100"});
        launch();

        assertEquals("11100253", ProviderQueries.getStoredValue(context, 100));
        // "30M" from the old interval preference comes back as 30.
        assertEquals(30, new UpdateOptions(context).incInterval);
        WeatherSettings settings = new WeatherSettings(context);
        assertEquals("MMHG", settings.pressureUnit);
        // no temperature unit was chosen: it stays the default, not the pressure unit
        assertEquals(defaultTemperature, settings.temperatureUnit);
        NotificationSettings notify = new NotificationSettings(context);
        assertEquals("22:00", notify.quietStart);
        assertEquals("07:00", notify.quietEnd);
    }

    @Test
    public void aFreshInstallMigratesNothing() {
        Context context = RuntimeEnvironment.getApplication();
        oldPreferences(context);
        launch();
        // Without a prior value under key 100 the launch stores nothing under 100 or 108, even
        // though the old preferences exist.
        assertNull(ProviderQueries.getStoredValue(context, 100));
        assertNull(ProviderQueries.getStoredValue(context, 108));
    }
}
