/*
 * Tests the API the app offers to other apps. Each request is a broadcast aimed at ApiReceiver,
 * which must start ApiService. The test runs that service to completion and picks up its reply
 * broadcast. Before each test, weather is expected from TestSupport.server(); Prague and then Oslo
 * are added, and started services are cleared. The tests cover the list of places and weather for
 * the default place, by coordinates with a date and by name with an hour. They also cover the
 * error text for bad requests, and refresh requests that start UpdaterData within a daily limit
 * read from stored timestamps.
 */
package galvivex.aleph.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.Place;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    private Application app;
    private Place prague;
    private Place oslo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.server();
        prague = TestSupport.addPlace(app, "Prague", 50.08, 14.42);
        oslo = TestSupport.addPlace(app, "Oslo", 59.91, 10.75);
        // Services started while the places were added are dropped, so later getNextStartedService
        // calls see only what the test triggers.
        shadowOf(app).clearStartedServices();
    }

    /** Another app's request: a broadcast to ApiReceiver (named, as Android 8+ wants), which hands it to ApiService. */
    private Intent ask(String action, String geo, String tag) throws InterruptedException {
        // The action is the app's prefix plus the short name passed in; the explicit component is
        // what delivers it to ApiReceiver.
        Intent request = new Intent("galvivex.aleph.weather." + action);
        request.setComponent(new ComponentName("galvivex.aleph.weather", "galvivex.aleph.weather.broadcasts.ApiReceiver"));
        // The geo URI is optional; the places request sends none.
        if (geo != null) request.setData(Uri.parse(geo));
        request.putExtra("request_tag", tag);
        // The reply is expected to be addressed to this package, as the places test checks with
        // getPackage.
        request.putExtra("receiver_package", "org.example.client");
        shadowOf(app).clearBroadcastIntents();
        // Clearing both lists before sending ties the reply and the started service to this
        // request alone.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(request);
        // Idling delivers the broadcast; runStarted then asserts that the next started service is
        // ApiService and runs it until it stops itself.
        shadowOf(Looper.getMainLooper()).idle();
        IntentServices.runStarted(ApiService.class);
        // The places request is answered with LOCATIONS_DATA and weather requests with
        // WEATHER_DATA. The first reply is returned, or null when there is none, as with refresh
        // requests.
        List<Intent> replies = IntentServices.broadcasts(action.equals("ACTION_GET_LOCATIONS")
                ? "galvivex.aleph.weather.LOCATIONS_DATA" : "galvivex.aleph.weather.WEATHER_DATA");
        return replies.isEmpty() ? null : replies.get(0);
    }

    private void fetchAll() throws InterruptedException {
        // A manual "GMV" update run to completion, so both places have stored weather before the
        // API is asked.
        Intent intent = new Intent(app, UpdaterData.class).setAction("GMV");
        intent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
        IntentServices.run(UpdaterData.class, intent);
    }

    @Test
    public void otherAppsGetThePlacesAndTheirWeather() throws Exception {
        fetchAll();
        // Oslo becomes the default place, so "geo:DEFAULT" resolves to it.
        new AppSettings(app).setDefaultLocation(app, oslo.getId());

        Intent places = ask("ACTION_GET_LOCATIONS", null, "t1");
        // Fields are joined with "|" in the order the places were added; each coordinate is
        // "lat,lon".
        assertEquals("Prague|Oslo", places.getStringExtra("names"));
        assertEquals("50.08,14.42|59.91,10.75", places.getStringExtra("coords"));
        assertEquals("0|0", places.getStringExtra("autofollow"));
        assertEquals("t1", places.getStringExtra("request_tag"));
        assertEquals("org.example.client", places.getPackage());

        Intent now = ask("ACTION_GET_WEATHER", "geo:DEFAULT", "t2");
        assertEquals("OK", now.getStringExtra("error_desc"));
        assertEquals("Oslo", now.getStringExtra("place_name"));
        assertEquals("current", now.getStringExtra("type"));
        assertTrue(now.hasExtra("temp") && now.hasExtra("weather_desc") && now.hasExtra("units"));
        assertEquals("t2", now.getStringExtra("request_tag"));

        // Asked by coordinates with date=tomorrow, Prague's answer is a daily record with temp_max
        // and no temp.
        Intent tomorrow = ask("ACTION_GET_WEATHER", "geo:50.08,14.42?date=tomorrow", "t3");
        assertEquals("OK", tomorrow.getStringExtra("error_desc"));
        assertEquals("Prague", tomorrow.getStringExtra("place_name"));
        assertEquals("daily", tomorrow.getStringExtra("type"));
        assertTrue(tomorrow.hasExtra("temp_max") && !tomorrow.hasExtra("temp"));

        // Asked by name with an hour, the answer is an hourly record for Oslo.
        Intent hour = ask("ACTION_GET_WEATHER", "geo:Oslo?time=tomorrow-12", "t4");
        assertEquals("OK", hour.getStringExtra("error_desc"));
        assertEquals("hourly", hour.getStringExtra("type"));
        assertEquals(59.91, hour.getDoubleExtra("place_lat", 0), 1e-9);
    }

    @Test
    public void requestErrorsAreAnsweredWithTheirDescription() throws Exception {
        Intent unknown = ask("ACTION_GET_WEATHER", "geo:Atlantis", "t5");
        assertEquals("Location not found", unknown.getStringExtra("error_desc"));
        assertNull(unknown.getStringExtra("place_name"));
        assertEquals("t5", unknown.getStringExtra("request_tag"));
        // ask cleared the broadcasts before sending, so this places list came from the Atlantis
        // request: an unknown place also gets the known places sent.
        assertEquals("Prague|Oslo", IntentServices.broadcasts("galvivex.aleph.weather.LOCATIONS_DATA").get(0).getStringExtra("names"));

        // A URI that is not geo: is rejected with this text.
        assertEquals("Invalid request, should start with geo part",
                ask("ACTION_GET_WEATHER", "http://Oslo", "t6").getStringExtra("error_desc"));
        // An hour part that is not a number gives "Invalid hour format".
        assertEquals("Invalid hour format",
                ask("ACTION_GET_WEATHER", "geo:Oslo?time=today-noon", "t7").getStringExtra("error_desc"));
        // No weather was fetched in this test, so Oslo has no stored daily data and the error text
        // begins with "No data found".
        assertTrue(ask("ACTION_GET_WEATHER", "geo:Oslo?date=tomorrow", "t8").getStringExtra("error_desc").startsWith("No data found"));
    }

    @Test
    public void refreshStartsAnApiUpdateOfThePlaceWithinItsDailyLimits() throws Exception {
        // A refresh is not answered with weather, so ask returns null.
        assertNull(ask("ACTION_REFRESH_WEATHER", "geo:Oslo", "t9"));
        // runStarted already took the ApiService intent, so the next started service is the
        // UpdaterData request.
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(UpdaterData.class.getName(), update.getComponent().getClassName());
        assertEquals(oslo.getId(), update.getIntExtra("galvivex.aleph.weather.PLACE", -1));
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.API_UPDATE", false));
        // A refresh with no upd parameter is sent as an API update limited to current weather.
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.UPDATE_ONLY_CURRENTS", false));

        // 25 full refreshes in the last day: the 26th is refused, a current one still goes
        String stamps = "";
        // Builds 25 comma-separated timestamps, 1 to 25 minutes ago: now − 60000 first and now −
        // 1500000 last, with no leading comma.
        for (int i = 0; i < 25; i++) stamps += (i == 0 ? "" : ",") + (System.currentTimeMillis() - 60000L * (i + 1));
        ContentValues values = new ContentValues();
        values.put("value", stamps);
        // The timestamps replace the value stored under key 105 in generic storage.
        app.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"), values, "key=?", new String[]{"105"});
        assertEquals("API used too much, please wait",
                ask("ACTION_REFRESH_WEATHER", "geo:Oslo?upd=all", "t10").getStringExtra("error_desc"));
        // A current-only refresh is still accepted under the same count, so no reply comes back.
        assertNull(ask("ACTION_REFRESH_WEATHER", "geo:Prague?upd=current", "t11"));
    }
}
