/*
 * Tests the notification settings screen: every preference change goes through its listener, the
 * main looper is drained, and NotificationSettings is read back to check each stored field. The
 * test also checks the screen's summary and the UpdaterData request, which asks for notifications
 * only to be redrawn. AsyncTasks are run inline, so each save finishes inside change().
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.settings.NotificationSettings;

@RunWith(RobolectricTestRunner.class)
public class PrefsNotificationsTest {

    @Before
    public void runTasksInPlace() {
        // the screen saves in an AsyncTask: run it on the calling thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Unlike the PrefsActivity helper, no value is set on the preference, so the stored value
     * comes only from the listener's save; the idle runs posted work such as summary updates.
     */
    private static void change(Preference pref, Object value) {
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationsAlertsQuietHoursAndLowSpaceAreStoredAndRedrawn() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PrefsNotifications screen = Robolectric.buildActivity(PrefsNotifications.class, new Intent(app, PrefsNotifications.class)).setup().get();
        change(screen.findPreference("prefs_ntfy_curr_weather"), true);
        change(screen.findPreference(app.getString(R.string.prefs_ntfy_daily_weather)), true);
        change(screen.findPreference(app.getString(R.string.prefs_ntfy_hourly_weather)), true);
        change(screen.findPreference("prefs_ntfy_alerts"), true);
        // The warnings preference takes its choices as a String array, stored in the same order.
        change(screen.findPreference("prefs_alerts_warnings"), new String[] {"A", "B"});
        change(screen.findPreference(app.getString(R.string.prefs_alerts_silent)), true);
        change(screen.findPreference(app.getString(R.string.prefs_alerts_silent_end)), "22:30");
        change(screen.findPreference(app.getString(R.string.prefs_alerts_silent_start)), "06:45");
        // The low-space limit is passed as an int, and the same int is read back.
        change(screen.findPreference(app.getString(R.string.prefs_alerts_low_space)), 256);
        NotificationSettings stored = new NotificationSettings(app);
        assertTrue(stored.notifyEnabled && stored.dailyEnabled && stored.hourlyEnabled && stored.alertsEnabled);
        assertArrayEquals(new String[] {"A", "B"}, stored.warningsList);
        assertTrue(stored.quietHoursEnabled);
        // "Quiet from" and "Quiet until": the notifier is silent from quietEnd to quietStart
        assertEquals("22:30", stored.quietEnd);
        assertEquals("06:45", stored.quietStart);
        assertEquals(256, stored.lowSpaceLimit);
        assertEquals(app.getString(R.string.active), screen.findPreference("prefs_screen_curr").getSummary());
        // each change asks UpdaterData to redraw the notifications only
        Intent update = shadowOf(app).getNextStartedService();
        while (update != null && !"PrefNotifications".equals(update.getAction())) update = shadowOf(app).getNextStartedService();
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY", false));

        // Turning notifications off is stored at once, and the summary switches to the inactive
        // text.
        change(screen.findPreference("prefs_ntfy_curr_weather"), false);
        assertFalse(new NotificationSettings(app).notifyEnabled);
        assertEquals(app.getString(R.string.inactive), screen.findPreference("prefs_screen_curr").getSummary());
    }
}
