/*
 * Tests the sources screen for home: they run, by hand, the update the app asks of UpdaterData,
 * open LocationSources, and check both the station string stored for the place and the rows the
 * screen lists. openRefreshed follows a user's path: an update for a new place, the details
 * screen's source credit, then the sources screen's refresh. reading() queries the provider's
 * current-sources list directly, to see the temperature a station received. Other tests cover
 * tapping a row, adding a manual station without Weather Underground, and an intent with no place.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.meteo.provider.WundergroundProvider;
import galvivex.aleph.weather.services.UpdaterData;
import galvivex.aleph.weather.settings.Place;

/** The sources and stations of a place (LocationSources with SourcesFragment), answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LocationSourcesTest {
    private Application app;
    private Place home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = AppViews.home();
    }

    /** Runs the update last asked of UpdaterData, as the service would. */
    private void runStartedUpdate() throws InterruptedException {
        // Drains the main looper first, so any queued work that starts the service has run before
        // its intent is taken from the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest started-service intent, so the queue must hold the intent of the wanted
        // update; callers clear it beforehand for that reason.
        ServiceController<UpdaterData> sc = Robolectric.buildService(UpdaterData.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service stopping itself is the sign that the update finished; the second idle
        // delivers whatever it posted back to the main thread.
        AppViews.waitFor("update done", () -> shadowOf(sc.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationSources open() {
        // Opens the screen with no refresh, so it shows only what is already stored.
        return Robolectric.buildActivity(LocationSources.class,
                new Intent(app, LocationSources.class).putExtra("location_id", home.getId())).setup().get();
    }

    private String stations() {
        // Re-read on every call, so each assertion sees the station string as saved at that
        // moment.
        return ProviderQueries.getLocation(app, home.getId()).getStationsString();
    }

    /** The temperature (K) of the station's row in the list the sources screen loads, or -1 without a row. */
    private double reading(String stationKey) {
        // -1 stays as the answer when the query returns no cursor or no row for the key.
        double kelvin = -1;
        // Asks the get_sources_curr list for each row's temperature and key, for this place's id
        // and the pipe-joined set of data kinds given as the second argument.
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"),
                new String[]{"te_high", "ws_fullid"}, "a=? b=?",
                new String[]{Integer.toString(home.getId()), "DATA_PROVIDERS|DATA_AIRPORTS|DATA_PWS|DATA_HOURLY"}, null)) {
            // Walks every row and does not stop at the first match, so if a key appears twice the
            // last row's temperature wins.
            if (c != null && c.moveToFirst()) do {
                if (stationKey.equals(c.getString(c.getColumnIndex("ws_fullid")))) kelvin = c.getDouble(c.getColumnIndex("te_high"));
            } while (c.moveToNext());
        }
        return kelvin;
    }

    @Test
    public void listsTheSourcesStoresTheChosenStationAndTheNextUpdateFetchesIt() throws Exception {
        // Weather Underground is configured before anything else, so the refresh can list WUD:
        // stations and the manual add is allowed.
        WundergroundProvider.saveSettings(app, WundergroundProvider.Mode.CUMULUS, "wu-key", true);
        LocationSources screen = openRefreshed();
        ListView list = screen.findViewById(android.R.id.list);
        // The list fills after the screen opens, so the test waits for a non-empty adapter.
        AppViews.waitFor("sources listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The stored string holds one |PREFIX: segment per station; the string itself is the
        // failure message.
        assertTrue(stations(), stations().contains("|AWC:") && stations().contains("|WUD:I"));

        // The manual station is stored as a MANUAL:WUD: entry next to those the refresh found.
        AppViews.answerDialog(screen, R.id.ls_iv_add, "WUD:I8D1N4W");
        // the stations the refresh found stay beside the manual one
        assertTrue(stations(), stations().contains("|MANUAL:WUD:I8D1N4W,") && stations().contains("|WUD:I"));

        // a minute later: WU's request times (key 103) have left its one-minute window
        ContentValues noRecentRequests = new ContentValues();
        noRecentRequests.put("value", "");
        app.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
                noRecentRequests, "key=?", new String[]{"103"});
        // Clears earlier service intents, so runStartedUpdate picks up the one this refresh sends.
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.ls_iv_refresh).performClick();
        runStartedUpdate();
        assertTrue(stations(), stations().contains("|MANUAL:WUD:I8D1N4W,"));
        // its reading came from the server (conditions/q/pws:I8D1N4W.json), not the empty row of a station without data
        assertTrue("reading " + reading("WUD:I8D1N4W"), reading("WUD:I8D1N4W") > 200);
    }

    /** The update LocationAdd starts for a new place, then from the app's start the details' credit ("Tap to select") opens the sources screen, and its refresh. */
    private LocationSources openRefreshed() throws Exception {
        // The intent carries the place id and the manual-update flag under the app's extra keys;
        // the action names the caller.
        UpdaterData.startUpdate(app, new Intent(app, UpdaterData.class).setAction("LocationAdd")
                .putExtra("galvivex.aleph.weather.PLACE", home.getId()).putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true), true);
        runStartedUpdate();
        // Opens the app's extended weather view, whose source credit button starts LocationSources
        // for the place.
        ThemeHelper details = AppViews.launch(new Intent().putExtra("content_type", ThemeHelper.ViewType.WEATHER_EXT_VERTICAL.name()));
        details.findViewById(R.id.wev_b_change_source).performClick();
        LocationSources screen = Robolectric.buildActivity(LocationSources.class, shadowOf(details).getNextStartedActivity()).setup().get();
        // Without this, the refresh below could run an older queued update instead of its own.
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.ls_iv_refresh).performClick();
        runStartedUpdate();
        return screen;
    }

    /** The key of the list's row (its record's ws_fullid). */
    private static String keyAt(ListView list, int position) {
        // The adapter returns its cursor moved to that row, so the key is read from the current
        // row.
        Cursor row = (Cursor) list.getItemAtPosition(position);
        return row.getString(row.getColumnIndex("ws_fullid"));
    }

    /** The position of the first row whose key starts with the prefix, or -1. */
    private static int rowOf(ListView list, String keyPrefix) {
        // Linear scan in list order; an empty list returns -1.
        for (int i = 0; i < list.getCount(); i++) {
            if (keyAt(list, i).startsWith(keyPrefix)) return i;
        }
        return -1;
    }

    @Test
    public void aTappedRowBecomesThePlacesCurrentSource() throws Exception {
        ListView list = openRefreshed().findViewById(android.R.id.list);
        // The airport row appears only after loading, so the test polls before taking its
        // position.
        AppViews.waitFor("an airport listed", () -> rowOf(list, "AWC:") >= 0);
        int row = rowOf(list, "AWC:");
        String key = keyAt(list, row);
        // getChildAt counts visible children, which matches the position only while the list is
        // not scrolled.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));

        Place stored = ProviderQueries.getLocation(app, home.getId());
        // A tap replaces the current sources with exactly this one key, not adding it to a set.
        assertEquals(java.util.Collections.singleton(key), stored.getCurrentSources());
        assertTrue(stored.getStationMap().containsKey(key));

        ListView reopened = open().findViewById(android.R.id.list);
        // A freshly opened screen must mark the chosen row as checked; it loads later, so the test
        // waits for it.
        AppViews.waitFor("the chosen row checked", () -> rowOf(reopened, key) >= 0 && reopened.getCheckedItemPosition() == rowOf(reopened, key));
        ThemeHelper panel = AppViews.launch(new Intent().putExtra("content_type", ThemeHelper.ViewType.WEATHER_EXT_VERTICAL.name()));
        // The details view's credit now names the tapped source, the Aviation Weather Center.
        assertTrue(AppViews.texts(panel.getWindow().getDecorView()).toString(),
                AppViews.texts(panel.getWindow().getDecorView()).toString().contains("Powered by Aviation Weather Center"));
    }

    @Test
    public void manualStationsNeedWeatherUnderground() {
        LocationSources screen = open();
        // Weather Underground is not set up here, so the add button shows a toast instead of a
        // dialog; the idle lets that toast be posted.
        screen.findViewById(R.id.ls_iv_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getString(R.string.text_wud_required).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAKnownPlaceTheScreenCloses() {
        // With no location_id extra the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(LocationSources.class, new Intent(app, LocationSources.class)).setup().get().isFinishing());
    }
}
