/*
 * Stores hourly and daily rows straight through DataBuffer, then drives either UpdaterData with
 * the notification-only refresh extras or WeatherNotifications.updateNotifications directly. It
 * reads back what the shadow NotificationManager holds under ids 1, 2 and 3. Expected text is read
 * by inflating each notification's RemoteViews into a throwaway FrameLayout. The notification code
 * is never handed the settings instances, so each change is saved before the refresh it should
 * affect. WeatherAlertNotifierTest reuses the static helpers.
 */
package galvivex.aleph.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.settings.DataBuffer;
import galvivex.aleph.weather.settings.ForecastType;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherProvider;
import galvivex.aleph.weather.settings.WeatherRecord;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/** Current, daily and hourly status-bar notifications, refreshed through UpdaterData as the settings screens ask for it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUpdateTest {
    /**
     * Milliseconds in an hour, kept as a long so that multiples such as 24 * HOUR stay in long
     * arithmetic.
     */
    static final long HOUR = 60 * 60 * 1000L;
    private Application app;
    private Place oslo;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        oslo = TestSupport.addPlace(app, "Oslo", 59.91, 10.75);
    }

    /** Hourly rows from the next hour on, stored as a provider stores them (DataBuffer → provider); wind (m/s) goes in windSpeed. */
    static void storeHours(Context context, Place place, int iconCode, double kelvin, double wind, int hours) {
        // Every hour gets the same weather code; the array overload below does the storing.
        int[] codes = new int[hours];
        java.util.Arrays.fill(codes, iconCode);
        storeHours(context, place, kelvin, wind, codes);
    }

    /** One hourly row per code, an hour apart from the next hour on. */
    static void storeHourCodes(Context context, Place place, int... codes) {
        storeHours(context, place, 290.65, 2, codes);
    }

    /**
     * Builds one METNO hourly record per code at the place's exact coordinates and writes them all
     * in one flush; the records carry no place id, only latitude and longitude.
     */
    private static void storeHours(Context context, Place place, double kelvin, double wind, int[] codes) {
        // Starts from an empty map, so only this call's records are buffered.
        DataBuffer buffer = new DataBuffer(new HashMap<Place, List<WeatherRecord>>());
        long now = System.currentTimeMillis();
        for (int i = 0; i < codes.length; i++) {
            WeatherRecord record = new WeatherRecord(WeatherProvider.METNO, ForecastType.PER_HOURS);
            record.latitude = place.getLatitude();
            record.longitude = place.getLongitude();
            // Row i lands at now + (i + 1) hours, so three codes give rows at +1 h, +2 h and +3 h,
            // none in the past.
            record.timeStamp = now + (i + 1) * HOUR;
            record.iconCode = codes[i];
            record.temperature = kelvin;
            record.windSpeed = wind;
            buffer.addData(record);
        }
        // Writes the buffered rows through the given context, where the refresh that follows reads
        // them.
        buffer.flushAll(context);
    }

    /** Daily rows from today on, as a provider stores them: day/night temperatures (K), prevailing weather code. */
    static void storeDays(Context context, Place place, int iconCode, double dayKelvin, double nightKelvin, int days) {
        DataBuffer buffer = new DataBuffer(new HashMap<Place, List<WeatherRecord>>());
        // Daily rows start at the place's start of day rather than now, so row 0 is the one
        // labelled Today.
        long today = WeatherUnits.startOfDay(System.currentTimeMillis(), place);
        for (int i = 0; i < days; i++) {
            WeatherRecord record = new WeatherRecord(WeatherProvider.METNO, ForecastType.PER_DAYS);
            record.latitude = place.getLatitude();
            record.longitude = place.getLongitude();
            // Days are 24 h apart from that start; seven days give timestamps today + 0 to 6 × 24
            // h.
            record.timeStamp = today + i * 24 * HOUR;
            record.weatherIdMostly = iconCode;
            record.dayTemp = dayKelvin;
            record.nightTemp = nightKelvin;
            buffer.addData(record);
        }
        buffer.flushAll(context);
    }

    /** The refresh PrefsNotifications starts after a change: UI and notifications only, no download. */
    static void refreshNotifications(Context context) {
        Intent intent = new Intent(context, UpdaterData.class);
        intent.setAction("PrefNotifications");
        intent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_UI", true);
        intent.putExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY", true);
        intent.putExtra("galvivex.aleph.weather.UPDATE_UI", true);
        // handleIntent runs synchronously on the test thread, so the notifications are posted by
        // the time this returns.
        Robolectric.buildIntentService(UpdaterData.class, intent).create().handleIntent();
    }

    /**
     * Returns the notification currently posted under id, or null when none was posted or it has
     * been cancelled.
     */
    static Notification posted(Context context, int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Context context, Notification notification, int viewId) {
        // contentView is the custom RemoteViews layout; apply inflates it against a FrameLayout
        // parent so findViewById can reach its text fields.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void currentWeatherShowsTheTemperatureInTheChosenUnitsAndOpensTheApp() {
        units("F");
        NotificationSettings settings = new NotificationSettings(app);
        settings.font = "WHITE";
        settings.save(app);
        // The stored reading is 72.5 °F.
        storeHours(app, oslo, 100, 295.65, 2, 3); // 22.5 °C = 72.5 °F

        refreshNotifications(app);

        Notification current = posted(app, 1);
        assertNotNull(current);
        // The 72.5 °F reading shows as 72 in both the icon, temp_wp72, and the text below.
        assertEquals(R.drawable.temp_wp72, current.getSmallIcon().getResId());
        assertEquals("Oslo", current.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("72°F", text(app, current, R.id.ntfy_cw_tv_temp));
        Intent tap = shadowOf(current.contentIntent).getSavedIntent();
        assertEquals(StartUP.class.getName(), tap.getComponent().getClassName());
        // The tap carries the place id under location_id.
        assertEquals(oslo.getId(), tap.getIntExtra("location_id", -1));
    }

    /**
     * Saves only the temperature unit; every other weather setting keeps what is stored.
     */
    private void units(String temperatureUnit) {
        WeatherSettings units = new WeatherSettings(app);
        units.temperatureUnit = temperatureUnit;
        units.save(app);
    }

    /**
     * Looks a view up by its resource name, so a name absent from the inflated layout gives null
     * rather than an exception; the daily checks use this to find where the rows stop.
     */
    private String box(Notification notification, String name) {
        View view = notification.contentView.apply(app, new FrameLayout(app));
        TextView box = view.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
        return box == null ? null : box.getText().toString();
    }

    /**
     * Celsius, both forecast views on, 12 hours of code 100 and seven days of code 500 at 20.5 °C
     * by day and 10.5 °C by night.
     */
    @Test
    public void dailyAndHourlyForecastsArePostedWithTheirRows() {
        units("C");
        NotificationSettings settings = new NotificationSettings(app);
        settings.dailyEnabled = true;
        settings.hourlyEnabled = true;
        settings.save(app);
        storeHours(app, oslo, 100, 290.65, 2, 12);
        storeDays(app, oslo, 500, 293.65, 283.65, 7);

        refreshNotifications(app);

        Notification daily = posted(app, 2);
        assertEquals("Daily weather", daily.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Today", box(daily, "w4_tv_date_0"));
        // 293.65 K and 283.65 K are 20.5 °C and 10.5 °C, shown as 20° and 10°.
        assertEquals("20°/10°", box(daily, "w4_tv_elem_0_0"));
        assertNotNull(box(daily, "w4_tv_date_4")); // five days: the default detail level
        // Seven days are stored but only boxes 0 to 4 are filled, so the row count follows the
        // setting, not the data.
        assertNull(box(daily, "w4_tv_date_5"));
        Notification hourly = posted(app, 3);
        assertEquals("Hourly weather", hourly.extras.getString(Notification.EXTRA_TEXT));
        // the current-weather row is left out and the hours shown are more than two hours apart
        long now = System.currentTimeMillis();
        java.text.SimpleDateFormat clock = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US);
        // The expected times are formatted in Oslo's zone, so the assertions hold whatever zone
        // the test machine is in.
        clock.setTimeZone(oslo.getTimeZone());
        assertEquals(clock.format(now + HOUR), box(hourly, "w4_tv_date_0"));
        // Stored hours run from +1 h to +12 h and the second box shows +4 h, so +2 h and +3 h are
        // skipped.
        assertEquals(clock.format(now + 4 * HOUR), box(hourly, "w4_tv_date_1"));
        assertEquals("17°C", box(hourly, "w4_tv_elem_0_0"));
    }

    /**
     * Calls WeatherNotifications directly; -1 as the place id updates the notification for
     * whichever place it follows, and the boolean marks a manual refresh.
     */
    @Test
    public void currentWeatherIsRebuiltOnlyWhenItChangesAndShowsTheTrend() {
        units("C");
        storeHours(app, oslo, 100, 290.65, 2, 3);
        new WeatherNotifications().updateNotifications(app, -1, false);
        Notification first = posted(app, 1);
        assertEquals("17°C", text(app, first, R.id.ntfy_cw_tv_temp));

        new WeatherNotifications().updateNotifications(app, -1, false);
        // assertSame compares object identity, so an unchanged reading must leave the very
        // Notification instance posted earlier.
        assertSame(first, posted(app, 1)); // same weather: left as it is
        new WeatherNotifications().updateNotifications(app, -1, true);
        assertNotSame(first, posted(app, 1)); // a manual refresh rebuilds it

        storeHours(app, oslo, 100, 293.65, 2, 3);
        new WeatherNotifications().updateNotifications(app, -1, false);
        // The reading rose from 17.5 °C to 20.5 °C, so the text ends in an up arrow.
        assertEquals("20°C\u2191", text(app, posted(app, 1), R.id.ntfy_cw_tv_temp));
    }

    /**
     * Bergen is chosen as the notification place; an update for another place posts nothing, and
     * an id that no place has falls back to the first place and is saved back.
     */
    @Test
    public void notificationsFollowTheSelectedPlaceFallingBackToTheFirst() {
        Place bergen = TestSupport.addPlace(app, "Bergen", 60.39, 5.32);
        storeHours(app, oslo, 100, 290.65, 2, 3);
        storeHours(app, bergen, 100, 290.65, 2, 3);
        NotificationSettings settings = new NotificationSettings(app);
        settings.indexGroup = bergen.getId();
        settings.save(app);

        new WeatherNotifications().updateNotifications(app, oslo.getId(), true); // another place was updated
        // Nothing had been posted yet, so null shows the Oslo update was ignored because Bergen is
        // the chosen place.
        assertNull(posted(app, 1));
        new WeatherNotifications().updateNotifications(app, bergen.getId(), true);
        assertEquals("Bergen", posted(app, 1).extras.getString(Notification.EXTRA_TITLE));

        settings.indexGroup = 999; // a place since removed
        settings.save(app);
        new WeatherNotifications().updateNotifications(app, -1, true);
        assertEquals("Oslo", posted(app, 1).extras.getString(Notification.EXTRA_TITLE));
        // Reloading the settings shows the fallback was written to storage, not just used once.
        assertEquals(oslo.getId(), new NotificationSettings(app).indexGroup);
    }

    /**
     * notifyEnabled keeps its default at first, which posts the current notification; switching
     * off all three flags must cancel ids 1, 2 and 3.
     */
    @Test
    public void turningEveryViewOffRemovesThem() {
        NotificationSettings settings = new NotificationSettings(app);
        settings.dailyEnabled = true;
        settings.hourlyEnabled = true;
        settings.save(app);
        storeHours(app, oslo, 100, 290.65, 2, 3);
        refreshNotifications(app);
        assertNotNull(posted(app, 1));

        settings.notifyEnabled = false;
        settings.dailyEnabled = false;
        settings.hourlyEnabled = false;
        settings.save(app);
        refreshNotifications(app);
        assertNull(posted(app, 1));
        assertNull(posted(app, 2));
        assertNull(posted(app, 3));
    }

    @Test
    public void aTemperatureBeyondTheIconRangeShowsTheBlankIcon() {
        units("F");
        storeHours(app, oslo, 100, 340.15, 2, 3); // 152 °F: temp_* icons stop at 140
        refreshNotifications(app);
        // An out-of-range reading falls back to the blank drawable instead of a temp_ icon.
        assertEquals(R.drawable.blank, posted(app, 1).getSmallIcon().getResId());
    }
}
