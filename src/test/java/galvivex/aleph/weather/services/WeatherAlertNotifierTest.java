/*
 * Sets alert rules and watched places through NotificationSettings and stores hourly rows with
 * NotificationUpdateTest's helpers. It then refreshes either through UpdaterData or by calling
 * WeatherAlertNotifier.refresh directly, and reads the posted alerts back by id. Each matching
 * place gets its own notification, counting up from 1000, and the low-storage warning also posts
 * under 1000. Free space is faked through ShadowStatFs. The sound test forces a pre-Oreo SDK level
 * so the sound shows in Notification.defaults.
 */
package galvivex.aleph.weather.services;

import static galvivex.aleph.weather.services.NotificationUpdateTest.posted;
import static galvivex.aleph.weather.services.NotificationUpdateTest.refreshNotifications;
import static galvivex.aleph.weather.services.NotificationUpdateTest.storeHours;
import static galvivex.aleph.weather.services.NotificationUpdateTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Build;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.Place;

/** Weather alerts (ids 1000 and up) and the low-storage warning, refreshed through UpdaterData. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAlertNotifierTest {
    private static final long HOUR = NotificationUpdateTest.HOUR;
    private Application app;
    private Place oslo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        oslo = TestSupport.addPlace(app, "Oslo", 59.91, 10.75);
        // Starts each test with 100 MB free, far above any limit set here, so no storage warning
        // mixes with the weather alerts.
        freeKilobytes(100 * 1024);
    }

    /** Free space on the data partition, as StatFs reports it (4 KB blocks). */
    private static void freeKilobytes(long kb) {
        // Registers 2^20 blocks in total with kb / 4 of them free and available: 600 KB becomes
        // 150 blocks, 400 KB becomes 100.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, (int) (kb / 4), (int) (kb / 4));
    }

    /** Alert settings as the alerts screen saves them; the other fields keep their defaults. */
    private NotificationSettings watch(String[] warnings, String[] advisories) {
        // Loads the stored settings first, so saving writes every other field back unchanged.
        NotificationSettings settings = new NotificationSettings(app);
        settings.warningsList = warnings;
        settings.advisoriesList = advisories;
        settings.save(app);
        return settings;
    }

    /** The alert refresh as UpdaterData.refreshUi makes it, on a device below Android O (sound set per notification). */
    private void refreshAlertsBeforeOreo() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 25 selects the pre-Oreo path; the finally restores the real level even if
        // refresh throws, so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            new WeatherAlertNotifier().refresh(app, -1);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private static String clock(long millis) {
        // Formats in the JVM's default time zone, unlike the Oslo-zoned clock in
        // NotificationUpdateTest.
        return new SimpleDateFormat("HH:mm", Locale.US).format(millis);
    }

    @Test
    public void aRuleMatchingStoredForecastPostsAnAlertAndOneThatDoesNotPostsNothing() {
        watch(new String[]{"W0"}, null);
        Place bergen = TestSupport.addPlace(app, "Bergen", 60.39, 5.32);
        NotificationSettings settings = new NotificationSettings(app);
        // Only Bergen is listed, yet Oslo, the first place, is watched as well and gets id 1000.
        settings.alertsList = new String[]{Integer.toString(bergen.getId())};
        settings.save(app);
        storeHours(app, oslo, 293, 290.65, 2, 2); // squalls for the next two hours
        storeHours(app, bergen, 100, 290.65, 2, 2); // clear sky

        refreshNotifications(app);

        Notification alert = posted(app, 1000);
        assertEquals("Oslo", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 alerts in the coming hours", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("squall", text(app, alert, R.id.alert_tv_name_first));
        // Bergen's clear sky matches no rule, so no second alert follows.
        assertNull(posted(app, 1001));
    }

    @Test
    public void quietHoursHoldTheSoundBackExceptForAWatchedAlertDueSoon() {
        NotificationSettings settings = watch(new String[]{"W0", "W4"}, null);
        settings.indexGroup = oslo.getId();
        settings.alertIndicationsList = new String[]{"NOCLEAR", "SOUND"};
        settings.quietHoursEnabled = true;
        long now = System.currentTimeMillis();
        settings.quietEnd = clock(now - HOUR); // quiet from an hour ago ...
        settings.quietStart = clock(now + HOUR); // ... until an hour from now
        settings.save(app);
        storeHours(app, oslo, 293, 290.65, 2, 2); // squalls

        refreshAlertsBeforeOreo();
        // defaults is a bit mask; a zero DEFAULT_SOUND bit means the sound was held back.
        assertEquals(0, posted(app, 1000).defaults & Notification.DEFAULT_SOUND);

        settings.quietHoursEnabled = false;
        settings.save(app);
        refreshAlertsBeforeOreo();
        assertEquals(Notification.DEFAULT_SOUND, posted(app, 1000).defaults & Notification.DEFAULT_SOUND);

        settings.quietHoursEnabled = true;
        settings.save(app);
        // Code 907 matches W4, and its rows sit one and two hours ahead, close enough for the
        // sound to play during quiet hours.
        storeHours(app, oslo, 907, 290.65, 2, 2); // a tornado (W4, always with sound) within two hours
        refreshAlertsBeforeOreo();
        assertEquals(Notification.DEFAULT_SOUND, posted(app, 1000).defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void lowStorageWarnsWhenFreeSpaceIsAtOrBelowTheSetLimit() {
        NotificationSettings settings = watch(new String[]{"W0"}, null);
        // The limit is compared with free space in KB: 600 stays quiet, 400 warns.
        settings.lowSpaceLimit = 512; // KB, as the alerts screen stores it
        settings.save(app);
        storeHours(app, oslo, 100, 290.65, 2, 2);

        freeKilobytes(600);
        refreshNotifications(app);
        // Code 100 matches no rule and 600 KB is above 512, so nothing is posted.
        assertNull(posted(app, 1000));

        freeKilobytes(400);
        refreshNotifications(app);
        Notification alert = posted(app, 1000);
        // The warning takes the first alert slot, 1000, and shows the free KB after the low-space
        // text.
        assertEquals(app.getString(R.string.text_low_space) + ": 400", text(app, alert, R.id.alert_tv_name_first));
    }

    @Test
    public void valueRulesMatchTemperatureRangesAndWindLimitsForEachWatchedPlace() {
        // One warning and two advisories, each set up to match a different place: warm
        // temperature, calm and hurricane-force wind.
        watch(new String[]{"W3"}, new String[]{"I2", "I5"});
        Place bergen = TestSupport.addPlace(app, "Bergen", 60.39, 5.32);
        Place tromso = TestSupport.addPlace(app, "Tromso", 69.65, 18.96);
        NotificationSettings settings = new NotificationSettings(app);
        // Oslo is watched as the first place; Bergen and Tromso are added through alertsList.
        settings.alertsList = new String[]{Integer.toString(bergen.getId()), Integer.toString(tromso.getId())};
        settings.save(app);
        storeHours(app, oslo, 100, 300.15, 2, 2); // 27 °C: inside I2's 295..305 K
        storeHours(app, bergen, 100, 290.15, 0.5, 2); // below I5's 1 m/s
        storeHours(app, tromso, 100, 290.15, 40, 2); // above W3's 32.6 m/s

        refreshNotifications(app);

        // Ids follow the order Oslo, Bergen, Tromso: 1000, 1001, 1002, one per place.
        assertEquals("warm temperature (22 to 32 °C)", text(app, posted(app, 1000), R.id.alert_tv_name_first));
        assertEquals("calm", text(app, posted(app, 1001), R.id.alert_tv_name_first));
        assertEquals("hurricane (Beaufort 12)", text(app, posted(app, 1002), R.id.alert_tv_name_first));

        // Reloaded so the saved rule lists stay as they are and only alertsEnabled changes.
        settings = new NotificationSettings(app);
        settings.alertsEnabled = false;
        settings.save(app);
        refreshNotifications(app);
        // With alerts off, the refresh removes all three earlier alerts.
        assertNull(posted(app, 1000));
        assertNull(posted(app, 1001));
        assertNull(posted(app, 1002));
    }

    @Test
    public void aSecondPlaceWithTheSameWeatherGetsItsOwnAlertThatOpensIt() {
        watch(new String[]{"W0"}, null);
        Place bergen = TestSupport.addPlace(app, "Bergen", 60.39, 5.32);
        NotificationSettings settings = new NotificationSettings(app);
        settings.alertsList = new String[]{Integer.toString(bergen.getId())};
        settings.save(app);
        storeHours(app, oslo, 293, 290.65, 2, 2); // squalls in both places
        storeHours(app, bergen, 293, 290.65, 2, 2);

        refreshNotifications(app);

        Notification alert = posted(app, 1001);
        assertEquals("Bergen", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("squall", text(app, alert, R.id.alert_tv_name_first));
        // Each alert's tap carries its own place's id, so the two alerts open different places.
        assertEquals(bergen.getId(), shadowOf(alert.contentIntent).getSavedIntent().getIntExtra("location_id", -1));
        assertEquals(oslo.getId(), shadowOf(posted(app, 1000).contentIntent).getSavedIntent().getIntExtra("location_id", -1));
    }

    @Test
    public void aGapInTheMatchingHoursSplitsTheAlert() {
        // rows stored one hour apart: squalls, squalls, clear, squalls
        watch(new String[]{"W0"}, null);
        // Rows at +1 h to +4 h with codes 293, 293, 100, 293.
        NotificationUpdateTest.storeHourCodes(app, oslo, 293, 293, 100, 293);

        refreshNotifications(app);

        Notification alert = posted(app, 1000);
        // The +1 h and +2 h squalls form one alert and the +4 h squall a second.
        assertEquals("2 alerts in the coming hours", alert.extras.getString(Notification.EXTRA_TEXT));
        // The second alert fills the second name field of the same notification.
        assertEquals("squall", text(app, alert, R.id.alert_tv_name_second));
    }
}
