/*
 * Tests the scheduled-update path. A boot broadcast sets one alarm, and each test then runs
 * UpdaterData with that alarm's intent under different settings. It checks whether forecasts were
 * stored, counted as daily rows, whether UPDATE_FINISHED was broadcast, and which alarm is left
 * for next time. Every test points the app at the replacement server from TestSupport and starts
 * with the started-services list cleared. One test swaps in a ConnectivityManager shadow in which
 * Wi-Fi connects only some time after it is switched on.
 */
package galvivex.aleph.weather.broadcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.services.IntentServices;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;

@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is started once per JVM and reused, and the property is set again on each
        // call so every update here reaches it.
        TestSupport.server();
        // This clears the services recorded as started so far, leaving the shadow's list with only
        // what this test starts.
        shadowOf(app).clearStartedServices();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Boots, checks the one alarm boot sets and returns the intent it starts UpdaterData with. */
    private Intent bootAlarm() {
        // Boot must leave exactly one ELAPSED_REALTIME alarm one minute ahead, firing
        // UPDATE_MINIMAL. The exact equality holds only because the elapsed clock does not move
        // between the receiver setting the alarm and this check.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receiver before the alarms are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, set.get(0).getType());
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000L, set.get(0).getTriggerAtMs());
        Intent alarm = shadowOf(set.get(0).operation).getSavedIntent();
        assertEquals("galvivex.aleph.weather.UPDATE_MINIMAL", alarm.getAction());
        return alarm;
    }

    /**
     * Gives 24-hour "HH:mm" with the US locale, so the digits are ASCII; 9:05 becomes "09:05".
     * Seconds are dropped.
     */
    private static String hhmm(Calendar c) {
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void bootAlarmRunsAScheduledUpdateWhichSetsTheNextAlarm() throws Exception {
        Place place = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        bootAlarm();

        // fireAlarm sends the alarm's pending intent, and runStarted then runs the UpdaterData
        // service it started.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        IntentServices.runStarted(UpdaterData.class);

        assertTrue(IntentServices.dailyRows(place) > 0);
        // A scheduled update is expected to report "all" in the data extra of its first
        // UPDATE_FINISHED broadcast.
        assertEquals("all", IntentServices.broadcasts("galvivex.aleph.weather.UPDATE_FINISHED").get(0).getStringExtra("data"));
        // next: the minimal alarm, half an hour on (no wake-up interval set)
        List<ShadowAlarmManager.ScheduledAlarm> next = alarms.getScheduledAlarms();
        assertEquals(1, next.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME, next.get(0).getType());
        // After a successful scheduled update, the only alarm left is a non-waking one exactly
        // thirty minutes ahead on the elapsed clock.
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, next.get(0).getTriggerAtMs());
    }

    @Test
    public void eachGateHoldsBackTheScheduledUpdate() throws Exception {
        Place place = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        Intent alarm = bootAlarm();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();

        UpdateOptions off = new UpdateOptions(app);
        off.autoUpdate = -1; // auto-update off
        UpdateOptions noRoaming = new UpdateOptions(app);
        noRoaming.roaming = -1;
        UpdateOptions noMobile = new UpdateOptions(app);
        noMobile.inmInterval = -1;
        UpdateOptions manualOnMobile = new UpdateOptions(app);
        manualOnMobile.inmInterval = -5; // "Never on mobile data": only a manual update passes

        // (quiet hours: quietHoursHoldTheUpdateBackAndLeaveOnlyTheAlarmAtTheirEnd)
        for (UpdateOptions gate : new UpdateOptions[]{off, noRoaming, noMobile, manualOnMobile, null}) {
            // The null entry stands for no network and clears the active network instead of saving
            // options. It comes last, so no later run needs the network back.
            if (gate != null) gate.saveToProvider(app);
            else shadowOf(cm).setActiveNetworkInfo(null); // no network
            // Roaming is on only while the noRoaming gate is tested, so each other gate runs on an
            // ordinary, non-roaming mobile network.
            mobile.setRoaming(gate == noRoaming);
            IntentServices.run(UpdaterData.class, alarm);
            // Saving default options after each run means each gate is tested alone rather than on
            // top of the one before.
            new UpdateOptions("").saveToProvider(app);
        }

        // Zero rows after all five runs shows that none of the gates let a fetch through.
        assertEquals(0, IntentServices.dailyRows(place));
        assertTrue(IntentServices.broadcasts("galvivex.aleph.weather.UPDATE_FINISHED").isEmpty());
    }

    @Test
    public void quietHoursHoldTheUpdateBackAndLeaveOnlyTheAlarmAtTheirEnd() throws Exception {
        Place place = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        Intent alarm = bootAlarm();
        UpdateOptions quiet = new UpdateOptions(app);
        Calendar c = Calendar.getInstance();
        // For example, at 10:20 endTime becomes "09:20" and startTime "11:20". Across midnight
        // only the clock time is kept, because hhmm drops the date.
        c.add(Calendar.HOUR_OF_DAY, -1);
        quiet.inactivityEnabled = true;
        quiet.endTime = hhmm(c); // quiet from an hour ago ...
        c.add(Calendar.HOUR_OF_DAY, 2);
        quiet.startTime = hhmm(c); // ... to an hour from now
        quiet.saveToProvider(app);

        IntentServices.run(UpdaterData.class, alarm);

        assertEquals(0, IntentServices.dailyRows(place));
        assertTrue(IntentServices.broadcasts("galvivex.aleph.weather.UPDATE_FINISHED").isEmpty());
        List<ShadowAlarmManager.ScheduledAlarm> next = alarms.getScheduledAlarms();
        assertEquals(1, next.size());
        // The remaining alarm is RTC, a wall-clock alarm, and c now holds the startTime moment.
        // The one-minute tolerance covers the seconds that hhmm dropped.
        assertEquals(AlarmManager.RTC, next.get(0).getType());
        assertEquals("galvivex.aleph.weather.INACTIVITY", shadowOf(next.get(0).operation).getSavedIntent().getAction());
        assertTrue(Math.abs(c.getTimeInMillis() - next.get(0).getTriggerAtMs()) < 60 * 1000L); // at the start time
    }

    @Test
    public void anUpdateOfAnyPlaceWithinFifteenMinutesHoldsTheScheduledUpdateBack() throws Exception {
        Place prague = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        Place oslo = TestSupport.addPlace(app, "Oslo", 59.91, 10.75);
        Intent alarm = bootAlarm();
        // This is a manual PlaceInfo update of Prague only. The scheduled run right after it
        // leaves Oslo without rows, which shows that a recent update of any place holds back the
        // update of all places.
        Intent one = new Intent(app, UpdaterData.class).setAction("PlaceInfo");
        one.putExtra("galvivex.aleph.weather.PLACE", prague.getId());
        one.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
        IntentServices.run(UpdaterData.class, one);
        assertTrue(IntentServices.dailyRows(prague) > 0);

        IntentServices.run(UpdaterData.class, alarm);

        assertEquals("Oslo was never updated, but Prague just was", 0, IntentServices.dailyRows(oslo));
    }

    @Test
    public void aWakeUpIntervalSetsAWakingAlarmWhenTheLastUpdateIsOlder() throws Exception {
        Intent alarm = bootAlarm();
        UpdateOptions options = new UpdateOptions(app);
        // With a wake-up interval set and auto-update off, the next alarm is expected to be a
        // waking one fifteen minutes ahead. Its intent carries UPDATE_WAKEUP set to true.
        options.inwInterval = 60;
        options.autoUpdate = -1;
        options.saveToProvider(app);

        IntentServices.run(UpdaterData.class, alarm);

        List<ShadowAlarmManager.ScheduledAlarm> next = alarms.getScheduledAlarms();
        assertEquals(1, next.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.get(0).getType());
        assertEquals(SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, next.get(0).getTriggerAtMs());
        assertTrue(shadowOf(next.get(0).operation).getSavedIntent().getBooleanExtra("galvivex.aleph.weather.UPDATE_WAKEUP", false));
    }

    /** A phone with mobile data off: no network until Wi-Fi is switched on, then Wi-Fi connects a second (of the clock) later. */
    @Implements(ConnectivityManager.class)
    public static class WifiConnectsASecondAfterSwitchOn extends ShadowConnectivityManager {
        /**
         * The field is -1 while Wi-Fi is off or not yet seen on. Otherwise it holds the elapsed
         * time of the first call that found Wi-Fi enabled.
         */
        private static long switchedOnAt = -1;

        @Implementation
        @Override
        protected NetworkInfo getActiveNetworkInfo() {
            // For example, if switch-on is first seen at 5000 ms, a call at 5999 ms still finds no
            // network and a call at 6000 ms installs a connected Wi-Fi network. A caller therefore
            // sees Wi-Fi only if it asks again after the clock has moved on by a second.
            if (!((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled())
                switchedOnAt = -1;
            else if (switchedOnAt < 0)
                switchedOnAt = SystemClock.elapsedRealtime();
            else if (SystemClock.elapsedRealtime() - switchedOnAt >= 1000) {
                NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED);
                setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
                setActiveNetworkInfo(wifi);
            }
            // Until Wi-Fi is installed, this returns whatever active network the test set, which
            // here is null.
            return super.getActiveNetworkInfo();
        }
    }

    @Test
    @Config(shadows = WifiConnectsASecondAfterSwitchOn.class)
    public void withNoNetworkTheWakeUpAlarmSwitchesWifiOnAndUpdatesOnceItConnects() throws Exception {
        Place place = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        UpdateOptions options = new UpdateOptions(app);
        options.inwInterval = 60;
        options.saveToProvider(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi off and no active network together make the first run find no connection at all.
        wifi.setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        IntentServices.run(UpdaterData.class, bootAlarm()); // no network: nothing fetched, the wake-up alarm is set
        assertEquals(0, IntentServices.dailyRows(place));
        List<ShadowAlarmManager.ScheduledAlarm> next = alarms.getScheduledAlarms();
        assertEquals(1, next.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.get(0).getType());

        alarms.fireAlarm(next.get(0));
        // The wake-up alarm's run is expected both to switch Wi-Fi on and, once the shadow reports
        // it connected, to store forecasts.
        IntentServices.runStarted(UpdaterData.class);

        assertTrue("Wi-Fi switched on", wifi.isWifiEnabled());
        assertTrue(IntentServices.dailyRows(place) > 0);
    }
}
