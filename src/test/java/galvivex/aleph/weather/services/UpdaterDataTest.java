/*
 * Runs UpdaterData after TestSupport.server() and checks what an update leaves behind: daily rows
 * per place, an UPDATE_FINISHED broadcast, a redrawn widget and the current-weather notification.
 * The first test presses refresh for every place. The second fires the PendingIntent that the
 * notification puts on its temperature and checks that only that place's current weather is
 * fetched again.
 */
package galvivex.aleph.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.views.WidgetConfig;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.widgets.WeatherWidget;
import galvivex.aleph.weather.widgets.WidgetConfigHost;

@RunWith(RobolectricTestRunner.class)
public class UpdaterDataTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.server();
        // Drops services started earlier, so the runStarted call in pressRefresh handles only what
        // this test starts.
        shadowOf(app).clearStartedServices();
    }

    /** The refresh button of every screen (ThemeHelper): a manual update of all places. */
    private void pressRefresh() throws InterruptedException {
        Intent intent = new Intent(app, UpdaterData.class);
        intent.setAction("GMV");
        intent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
        // runStarted then handles the UpdaterData start that startUpdate made.
        UpdaterData.startUpdate(app, intent, true);
        IntentServices.runStarted(UpdaterData.class);
    }

    @Test
    public void refreshButtonFetchesEveryPlaceStoresRowsSignalsAndRedrawsTheWidgetAndNotification() throws Exception {
        Place prague = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        Place oslo = TestSupport.addPlace(app, "Oslo", 59.91, 10.75);
        // a 4x1 widget placed for Oslo (2nd place) before any weather is stored, drawn by the update its screen asks for
        int widget = WidgetConfigHost.bind(31, WeatherWidget.class, R.xml.appwidget_4x1);
        Activity screen = WidgetConfigHost.openConfiguration(WidgetConfig.class, widget);
        // Index 1 picks the second place, Oslo.
        WidgetConfigHost.choose(screen, R.id.wc_ll_place, 1);
        screen.findViewById(R.id.wc_b_apply).performClick();
        WidgetConfigHost.runUpdates();
        // Before any fetch the widget shows the place name and N/A, so the later text can only
        // come from the refresh.
        assertTrue(WidgetConfigHost.texts(shadowOf(WidgetConfigHost.manager()).getViewFor(widget)).startsWith("Oslo|N/A|"));
        // Counts earlier broadcasts so the check below sees exactly one new one from this refresh.
        int finishedBefore = IntentServices.broadcasts("galvivex.aleph.weather.UPDATE_FINISHED").size();

        pressRefresh();

        // the widget is drawn again with Oslo's fetched current temperature and today's high/low
        String after = WidgetConfigHost.texts(shadowOf(WidgetConfigHost.manager()).getViewFor(widget));
        // Name, current temperature, then high/low, each possibly negative, separated by |.
        assertTrue(after, after.matches("Oslo\\|-?\\d+°\\|-?\\d+°/-?\\d+°\\|.*"));

        assertTrue(IntentServices.dailyRows(prague) > 0);
        assertTrue(IntentServices.dailyRows(oslo) > 0);
        List<Intent> finished = IntentServices.broadcasts("galvivex.aleph.weather.UPDATE_FINISHED");
        assertEquals(finishedBefore + 1, finished.size());
        assertEquals(1, finished.get(finishedBefore).getIntExtra("api_version", 0));
        // data is all for a full refresh; the single-place tap in the next test reports current.
        assertEquals("all", finished.get(finishedBefore).getStringExtra("data"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("current weather notification", shadowOf(nm).getNotification(1));
    }

    @Test
    public void notificationTemperatureTapRefreshesOnlyTheCurrentsOfItsPlace() throws Exception {
        Place prague = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        Place oslo = TestSupport.addPlace(app, "Oslo", 59.91, 10.75);
        pressRefresh();
        long pragueBefore = ProviderQueries.getDateUpdate(app, prague.getLatitude(), prague.getLongitude(), true);
        long osloBefore = ProviderQueries.getDateUpdate(app, oslo.getLatitude(), oslo.getLongitude(), true);
        // Oslo must have been fetched, or the unchanged-time check at the end would prove nothing.
        assertTrue(osloBefore > 0);
        Thread.sleep(2100); // a manual refresh of a place's currents is due 2 s after its last one

        // the tap target WeatherNotifications put on the temperature of the current weather notification
        PendingIntent tap = PendingIntent.getService(app, 1,
                new Intent(app, UpdaterData.class).setAction("CommonNotifications"), PendingIntent.FLAG_NO_CREATE);
        // FLAG_NO_CREATE returns the existing PendingIntent or null, so a non-null result proves
        // the notification registered this service intent with request code 1.
        assertNotNull(tap);
        Intent tapped = shadowOf(tap).getSavedIntent();
        // Prague, the first place, is the notification's place because none was chosen.
        assertEquals(prague.getId(), tapped.getIntExtra("galvivex.aleph.weather.PLACE", -1));
        IntentServices.run(UpdaterData.class, tapped);

        List<Intent> finished = IntentServices.broadcasts("galvivex.aleph.weather.UPDATE_FINISHED");
        // The last broadcast comes from the tap and reports current rather than all.
        assertEquals("current", finished.get(finished.size() - 1).getStringExtra("data"));
        assertTrue(ProviderQueries.getDateUpdate(app, prague.getLatitude(), prague.getLongitude(), true) > pragueBefore);
        // Oslo's update time is unchanged, so the tap fetched only its own place.
        assertEquals(osloBefore, ProviderQueries.getDateUpdate(app, oslo.getLatitude(), oslo.getLongitude(), true));
    }
}
