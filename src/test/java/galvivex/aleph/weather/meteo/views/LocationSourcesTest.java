package galvivex.aleph.weather.meteo.views;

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
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<UpdaterData> sc = Robolectric.buildService(UpdaterData.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AppViews.waitFor("update done", () -> shadowOf(sc.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LocationSources open() {
        return Robolectric.buildActivity(LocationSources.class,
                new Intent(app, LocationSources.class).putExtra("location_id", home.getId())).setup().get();
    }

    private String stations() {
        return ProviderQueries.getLocation(app, home.getId()).getStationsString();
    }

    /** The temperature (K) of the station's row in the list the sources screen loads, or -1 without a row. */
    private double reading(String stationKey) {
        double kelvin = -1;
        try (Cursor c = app.getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "get_sources_curr"),
                new String[]{"te_high", "ws_fullid"}, "a=? b=?",
                new String[]{Integer.toString(home.getId()), "DATA_PROVIDERS|DATA_AIRPORTS|DATA_PWS|DATA_HOURLY"}, null)) {
            if (c != null && c.moveToFirst()) do {
                if (stationKey.equals(c.getString(c.getColumnIndex("ws_fullid")))) kelvin = c.getDouble(c.getColumnIndex("te_high"));
            } while (c.moveToNext());
        }
        return kelvin;
    }

    @Test
    public void listsTheSourcesStoresTheChosenStationAndTheNextUpdateFetchesIt() throws Exception {
        WundergroundProvider.saveSettings(app, WundergroundProvider.Mode.CUMULUS, "wu-key", true);
        // the update LocationAdd starts for a new place
        UpdaterData.startUpdate(app, new Intent(app, UpdaterData.class).setAction("LocationAdd")
                .putExtra("galvivex.aleph.weather.PLACE", home.getId()).putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true), true);
        runStartedUpdate();

        LocationSources screen = open();
        ListView list = screen.findViewById(android.R.id.list);
        AppViews.waitFor("sources listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.ls_iv_refresh).performClick();
        runStartedUpdate();
        assertTrue(stations(), stations().contains("|AWC:") && stations().contains("|WUD:I"));

        AppViews.answerDialog(screen, R.id.ls_iv_add, "WUD:I8D1N4W");
        assertTrue(stations(), stations().contains("|MANUAL:WUD:I8D1N4W,"));

        // a minute later: WU's request times (key 103) have left its one-minute window
        ContentValues noRecentRequests = new ContentValues();
        noRecentRequests.put("value", "");
        app.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
                noRecentRequests, "key=?", new String[]{"103"});
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.ls_iv_refresh).performClick();
        runStartedUpdate();
        assertTrue(stations(), stations().contains("|MANUAL:WUD:I8D1N4W,"));
        // its reading came from the server (conditions/q/pws:I8D1N4W.json), not the empty row of a station without data
        assertTrue("reading " + reading("WUD:I8D1N4W"), reading("WUD:I8D1N4W") > 200);
    }

    @Test
    public void manualStationsNeedWeatherUnderground() {
        LocationSources screen = open();
        screen.findViewById(R.id.ls_iv_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getString(R.string.text_wud_required).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAKnownPlaceTheScreenCloses() {
        assertTrue(Robolectric.buildActivity(LocationSources.class, new Intent(app, LocationSources.class)).setup().get().isFinishing());
    }
}
