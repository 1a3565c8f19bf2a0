/*
 * Checks that a place set to follow the device takes the phone's time zone and position. setUp
 * grants both location permissions and has the application check them again; updateAt runs a
 * manual OWM update on its own thread while the test thread keeps feeding a GPS fix to
 * Robolectric's location manager and draining the main looper until the update returns.
 */
package galvivex.aleph.weather.geo.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.EnumSet;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;

/** The phone-position place follows the device position, fed through Android's LocationManager. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLocationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the application before checkPermissions runs, so that check
        // sees them as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((WeatherApplication) app).checkPermissions();
    }

    /** Runs the update off the main thread, as UpdaterData does, while the device reports its position. */
    private void updateAt(Place place, double latitude, double longitude) throws InterruptedException {
        // Shadow of the app's own location manager, so simulateLocation delivers the fix to the
        // listeners the app registered.
        ShadowLocationManager device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Set by the update thread when runUpdate returns; the loop below polls it.
        AtomicBoolean done = new AtomicBoolean();
        Thread update = new Thread(() -> {
            new MeteoProviderManager(app, EnumSet.of(WeatherProvider.OWM)).runUpdate(place.getId(), null, EnumSet.of(UpdateUtils.UpdateFlag.MANUAL_UPDATE));
            done.set(true);
        });
        update.start();
        // Up to 600 passes of 50 ms, about 30 seconds; each pass resends the fix and runs the main
        // looper's pending work, since Robolectric runs main-looper tasks only when the test idles
        // it.
        for (int i = 0; i < 600 && !done.get(); i++) {
            device.simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails if the update has not returned within those passes.
        assertTrue("update finished", done.get());
    }

    @Test
    public void thePhonePlaceMovesWithTheDevice() throws Exception {
        Place place = TestSupport.addPlace(app, "Here", 50.45, 30.52);
        // With auto time zone set, the loaded place's zone follows the JVM default zone.
        place.setAutoTimeZone(true);
        place.saveToProvider(app);
        // loaded after the phone has changed its zone, it takes the phone's new zone
        TimeZone phone = TimeZone.getDefault();
        try {
            // GMT-07:00 has a raw offset of -7 × 3600000 = -25200000 ms; the finally restores the
            // default so later code sees the original zone.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
            assertEquals(-7 * 3600000, ProviderQueries.getLocation(app, place.getId()).getTimeZone().getRawOffset());
        } finally {
            TimeZone.setDefault(phone);
        }

        updateAt(place, 48.8566, 2.3522);
        Place moved = ProviderQueries.getLocation(app, place.getId());
        // After the update the stored place carries the simulated fix's coordinates, within 1e-5
        // degrees, instead of the ones it was added with.
        assertEquals(48.8566, moved.getLatitude(), 1e-5);
        assertEquals(2.3522, moved.getLongitude(), 1e-5);
        assertTrue(moved.usesPhoneLocation());
    }
}
