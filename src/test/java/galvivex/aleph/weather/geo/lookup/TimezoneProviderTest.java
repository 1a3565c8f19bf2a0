/*
 * Checks the order in which time-zone lookups fall back from one web service to the next, and that
 * a phone position gets a readable address when the device geocoder fails. A local HttpServer sits
 * in front of the TestSupport server through the weather.server property; it records the host
 * named in each request path, answers 404 for refused hosts and relays the rest, so each test
 * steers the fallback by filling refused and reads the order from asked.
 */
package galvivex.aleph.weather.geo.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.provider.MeteoProviderManager;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.UpdateOptions;
import galvivex.aleph.weather.settings.UpdateUtils;
import galvivex.aleph.weather.settings.WeatherProvider;

/** A new place's time zone (Google, then timezonedb, then earthtools) and the address of a phone position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimezoneProviderTest.NoGeocoderBackend.class)
public class TimezoneProviderTest {

    /** A phone without a geocoder back end: Android's Geocoder throws, so the app asks Google's web geocoder. */
    @Implements(Geocoder.class)
    public static class NoGeocoderBackend {
        /**
         * Replaces Geocoder.getFromLocation for every test in this class, so each lookup through
         * Android's geocoder fails with an IOException.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }

    private Context context;
    private HttpServer gate;
    /** Hosts the app asked, in order; hosts in refused get 404, the rest are passed on to the replacement server. */
    private final List<String> asked = new ArrayList<>();
    private final Set<String> refused = new HashSet<>();

    @Before
    public void setUp() throws Exception {
        String server = TestSupport.server().url();
        context = RuntimeEnvironment.getApplication();
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getRawPath();
            // The request path starts with the target host, so a path beginning
            // "/maps.googleapis.com/" records maps.googleapis.com.
            String host = path.substring(1, path.indexOf('/', 1));
            // The handler runs on the server's threads while the test reads asked, so writes and
            // the copies in asked() share its lock.
            synchronized (asked) {
                asked.add(host);
            }
            byte[] body = new byte[0];
            int code = 404;
            if (!refused.contains(host)) {
                // Relays the same path and query to the TestSupport server and passes back its
                // status and body.
                HttpURLConnection c = (HttpURLConnection) new URL(server + exchange.getRequestURI()).openConnection();
                code = c.getResponseCode();
                try (InputStream in = c.getInputStream()) {
                    body = in.readAllBytes();
                }
            }
            // A length of -1 tells HttpServer there is no body, which is how a refused host's 404
            // goes out; 0 would instead mean a chunked body of any length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        gate.start();
        // Points the app's web requests at the gate, so every lookup in these tests passes through
        // the handler above.
        System.setProperty("weather.server", "http://127.0.0.1:" + gate.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        gate.stop(0);
        TestSupport.server();
    }

    /**
     * Returns a copy taken under the lock, so requests that arrive later do not change a list the
     * test is checking.
     */
    private List<String> asked() {
        synchronized (asked) {
            return new ArrayList<>(asked);
        }
    }

    @Test
    public void aNewPlaceGetsItsTimeZoneFromGoogleOnItsFirstUpdate() {
        // the zone stored with the place is longitude/15 toward zero (-4); the server answers round(lon/15) = -5
        Place place = TestSupport.addPlace(context, "Trenton", 40.22, -74.76);
        // addPlace gave the place -4 before any lookup.
        assertEquals(-4f, place.getTimeZoneOffset(), 0f);
        new MeteoProviderManager(context, EnumSet.of(WeatherProvider.OWM)).runUpdate(place.getId(), null, EnumSet.of(UpdateUtils.UpdateFlag.MANUAL_UPDATE));
        // After one update the stored offset is -5 and timezonedb was never asked, so the first
        // service answered.
        assertEquals(-5f, ProviderQueries.getLocation(context, place.getId()).getTimeZoneOffset(), 0f);
        assertFalse(asked().contains("api.timezonedb.com"));
    }

    @Test
    public void timezonedbThenEarthtoolsAnswerWhenGoogleFails() {
        Place place = TestSupport.addPlace(context, "Kolkata", 22.57, 88.36);
        // With Google refused the lookup asks it, then timezonedb, and stops there with 6, since
        // 88.36 / 15 ≈ 5.89 rounds to 6.
        refused.add("maps.googleapis.com");
        assertEquals(6f, new TimezoneProvider(context).getOffset(place, 0), 0f);
        assertEquals(Arrays.asList("maps.googleapis.com", "api.timezonedb.com"), asked());

        // Refusing timezonedb as well pushes the lookup on to earthtools, which answers the same 6
        // and is the last host asked.
        refused.add("api.timezonedb.com");
        asked.clear();
        assertEquals(6f, new TimezoneProvider(context).getOffset(place, 0), 0f);
        assertEquals("www.earthtools.org", asked().get(asked().size() - 1));
        assertTrue(asked().containsAll(Arrays.asList("maps.googleapis.com", "api.timezonedb.com")));
    }

    @Test
    public void aFailedLookUpKeepsTheStoredZone() {
        Place place = TestSupport.addPlace(context, "Kolkata", 22.57, 88.36);
        place.setTimeZoneOffset(5.5f);
        place.saveToProvider(context);
        refused.addAll(Arrays.asList("maps.googleapis.com", "api.timezonedb.com", "www.earthtools.org"));

        // With all three services refused, updateTimezone reports false and the 5.5 saved just
        // before stays stored.
        assertFalse(new TimezoneProvider(context).updateTimezone(place));
        assertEquals(5.5f, ProviderQueries.getLocation(context, place.getId()).getTimeZoneOffset(), 0f);
    }

    @Test
    public void thePhonePositionGetsTheAddressOfTheGeocoder() {
        // A PHONE_LOCATION_AUTO_TZ place made directly and never saved; fillLocationInfo fills its
        // coordinates and name from the fix.
        Place place = new Place("N/A", 0, 0, 100, "NA", Place.LocationType.PHONE_LOCATION_AUTO_TZ);
        Location fix = new Location("gps");
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        LocationFinder.fillLocationInfo(context, new UpdateOptions(context), place, fix);

        // The shadowed Geocoder throws, so the address comes from Google's web geocoder, reached
        // through the gate.
        assertTrue(asked().contains("maps.googleapis.com"));
        assertEquals(48.8566, place.getLatitude(), 1e-6);
        // balanced power: "locality, country" of the first results
        assertTrue(place.getName(), place.getName().matches("[^,]+, [^,]+"));
        // The name must not fall back to the GPS label text.
        assertFalse(place.getName().startsWith(context.getString(galvivex.aleph.weather.R.string.text_GPS)));
    }
}
