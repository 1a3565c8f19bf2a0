package galvivex.aleph.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.settings.Place;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceServiceTest {

    @Test
    public void anUpdateOfPlacesWithDayOldSourcesStartsTheCleanUpOfOldRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.server();
        Place prague = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        Intent refresh = new Intent(app, UpdaterData.class).setAction("GMV");
        refresh.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
        IntentServices.run(UpdaterData.class, refresh);
        int rows = IntentServices.dailyRows(prague);

        // the place's sources had never been refreshed (over a day ago), so UpdaterData started the maintenance
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(MaintenanceService.class.getName())) ;
        assertTrue(started != null);
        MaintenanceService service = IntentServices.run(MaintenanceService.class, started);

        // today's rows from over 12 hours ago are dropped, the forecast stays
        int left = IntentServices.dailyRows(prague);
        assertTrue(left < rows && left > 0);
        // it ran under its own notification 11 and took it down when done, leaving UpdaterData's 12 alone
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(11));
        assertNull(shadowOf(nm).getNotification(12));
    }
}
