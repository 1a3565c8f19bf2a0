/*
 * Tests the update preferences screen by passing values through each preference's own change
 * listener, as the framework does on user input. AsyncTasks run on the calling thread, so each key
 * check has finished once the main looper is idled. The test sets the interval, roaming and the
 * WUD plan and key, then gives ForecastIO a key. It checks the toast each key produces and whether
 * the provider appears in getProviders. After the screen pauses, the stored UpdateOptions and the
 * ENABLE_PROVIDERS service request are checked.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.UpdateOptions;

@RunWith(RobolectricTestRunner.class)
public class PrefsUpdateTest {

    /**
     * Runs before each test, so the key check's onPostExecute work is queued by the time change()
     * idles the looper.
     */
    @Before
    public void runTasksInPlace() {
        // the key check runs in an AsyncTask: run it on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The listener decides the outcome: only when it returns true and the preference is a
     * ListPreference is the value written; other types are left to the listener's effects. Each
     * preference passed in must have a change listener, or this call throws NullPointerException.
     */
    private static void change(Preference pref, Object value) {
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value) && pref instanceof ListPreference)
            ((ListPreference) pref).setValue((String) value);
        // Idling runs what the listener posted, such as the key check's toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intervalAndNetworksAreStoredAndAnAcceptedKeyListsItsSource() throws Exception {
        // Called before the screen is built, because the key checks below rely on what it sets up.
        TestSupport.server();
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        ActivityController<PrefsUpdate> controller = Robolectric.buildActivity(PrefsUpdate.class, new Intent(app, PrefsUpdate.class)).setup();
        PrefsUpdate screen = controller.get();
        change(screen.findPreference("prefs_update_interval_current"), "30");
        change(screen.findPreference("prefs_update_roaming"), false);
        // The WUD data plan is set before its key is entered.
        change(screen.findPreference("prefs_source_wud_dataplan"), "ANVIL");
        change(screen.findPreference("prefs_source_wud_key"), "goodkey");
        assertEquals(app.getString(R.string.text_key_accepted), ShadowToast.getTextOfLatestToast());
        // An accepted WUD key puts WUD among the providers for current forecasts.
        assertTrue(PrefsUpdate.getProviders(app, null, ForecastType.CURRENT).contains(WeatherProvider.WUD));
        change(screen.findPreference("prefs_source_fio_key"), "badkey");
        // Only the prefix is compared, since the invalid-key toast carries further text after
        // text_key_invalid.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.text_key_invalid)));
        assertFalse(PrefsUpdate.getProviders(app, null, ForecastType.PER_DAYS).contains(WeatherProvider.ForecastIO));
        // Pausing comes before reading UpdateOptions, so the checks below see the values as
        // stored.
        controller.pause();

        UpdateOptions stored = new UpdateOptions(app);
        // The interval was entered as the string "30" and is read back as the int 30.
        assertEquals(30, stored.incInterval);
        assertFalse(PrefsUpdate.isRoamingEnabled(app, stored));
        Intent enable = shadowOf(app).getNextStartedService();
        while (enable != null && !"galvivex.aleph.weather.ENABLE_PROVIDERS".equals(enable.getAction()))
            enable = shadowOf(app).getNextStartedService();
        assertNotNull(enable);
        // The list holds only "WUD"; ForecastIO, whose key was rejected, is absent.
        assertEquals("WUD", enable.getStringExtra("galvivex.aleph.weather.PROVIDERS_LIST"));
        // At least one more service must have been started after the enable request.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
