/*
 * Covers adding a place through LocationAdd: by name from search suggestions, by device position,
 * a second device-following place, an empty search, and no network. Before each test, setUp stores
 * "Home" after preparing the test server. type runs the search adapter's filter and waits for its
 * count through AppViews.waitFor, which keeps idling the main looper. waitForApply waits until the
 * looked-up location is complete and can be applied. Results are read from the activity's result
 * intent and from the content provider through ProviderQueries.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.Place;

/** Adding a place (LocationAdd with LocationSearchFragment), opened from the main screen's places menu. */
@RunWith(RobolectricTestRunner.class)
public class LocationAddTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test starts with Home stored, which is why a later test counts two places in the
        // database.
        AppViews.home();
    }

    private static void idle() {
        // Runs only the tasks already queued on the main looper; unlike AppViews.idle, it does not
        // wait for loaders on background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the add screen the way the places menu does (long press on the place name, first item). */
    private static LocationAdd addFromPlacesMenu(AppView_TopInfoPanel panel) {
        // Opening the name's context menu shows a dialog whose first item starts LocationAdd; the
        // started intent is then used to build that activity.
        panel.findViewById(R.id.mbb_locname).showContextMenu();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        return Robolectric.buildActivity(LocationAdd.class, shadowOf(panel).getNextStartedActivity()).setup().get();
    }

    private LocationAdd openAdd() {
        return Robolectric.buildActivity(LocationAdd.class, new Intent(app, LocationAdd.class)).setup().get();
    }

    /** Types into the search field and runs its suggestion filter to the end; returns the suggestion count. */
    private static int type(LocationAdd add, String text) throws InterruptedException {
        AutoCompleteTextView search = add.findViewById(R.id.lne_actv_search);
        search.requestFocus();
        search.setText(text);
        // The count starts at -1 because the filter reports its count later through a listener,
        // and 0 is a valid result.
        int[] count = {-1};
        ((android.widget.Filterable) search.getAdapter()).getFilter().filter(search.getText(), n -> count[0] = n);
        AppViews.waitFor("search done", () -> count[0] != -1);
        return count[0];
    }

    private static void waitForApply(LocationAdd add) throws InterruptedException {
        View apply = add.findViewById(R.id.lne_b_apply);
        // The lookup counts as done only once the button is enabled, a location exists and its
        // time zone id is no longer "NA".
        AppViews.waitFor("place looked up", () -> apply.isEnabled() && add.getLocation() != null && !"NA".equals(add.getLocation().getTimeZoneId()));
        idle();
    }

    @Test
    public void addByNameStoresThePlaceAndTheMainScreenOpensOnIt() throws Exception {
        ActivityController<AppView_TopInfoPanel> screen = AppViews.openMainScreen(null, "Home");
        TextView shownName = screen.get().findViewById(R.id.mbb_locname);

        LocationAdd add = addFromPlacesMenu(screen.get());
        // The main screen is paused and stopped as when the add screen covers it, so the later
        // restart mirrors a return to it.
        screen.pause().stop();
        AutoCompleteTextView search = add.findViewById(R.id.lne_actv_search);
        search.requestFocus();
        search.setText("Berlin");
        // The search for "Berlin" is expected to yield five suggestions, with the chosen one at
        // position 1.
        AppViews.waitFor("suggestions", () -> search.getAdapter().getCount() == 5);
        assertTrue(search.getAdapter().getItem(1).toString().startsWith("Berlin North, "));
        ListView shown = new ListView(add);   // the drop-down's list, as AutoCompleteTextView hands it on
        shown.setAdapter(search.getAdapter());
        // Position 1 and id 1 pick the second suggestion, the "Berlin North, " entry checked
        // above.
        search.getOnItemClickListener().onItemClick(shown, null, 1, 1);
        waitForApply(add);
        add.findViewById(R.id.lne_b_apply).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        Place stored = ProviderQueries.getLocation(app, result.getIntExtra("location_id", -1));
        assertEquals(result.getStringExtra("location_name"), stored.getName());
        assertTrue(stored.getName(), stored.getName().startsWith("Berlin North,"));
        assertNotEquals(0.0, stored.getLatitude(), 0.0);
        // The expected zone follows from the longitude; for example, 13.4 / 15 = 0.89 rounds to 1
        // and "%+03d" gives "+01", so the id is "GMT+01:00".
        assertEquals("GMT" + String.format("%+03d", Math.round(stored.getLongitude() / 15)) + ":00", stored.getTimeZoneId());
        // A nonzero elevation shows that the elevation was looked up as well.
        assertNotEquals(0.0, stored.getElevation(), 0.0);

        screen.restart().start();
        // The result is delivered as if it came back from LocationAdd before resume, and the main
        // screen must then switch to the new place.
        shadowOf(screen.get()).receiveResult(new Intent(screen.get(), LocationAdd.class), Activity.RESULT_OK, result);
        screen.resume();
        AppViews.waitFor("main screen on the new place", () -> stored.getName().contentEquals(shownName.getText()));
    }

    @Test
    public void phonePositionIsStoredAsAPlaceThatFollowsTheDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((WeatherApplication) app).checkPermissions();
        LocationAdd add = openAdd();
        ((Switch) add.findViewById(R.id.lne_s_location_follow)).setChecked(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2082);
        fix.setLongitude(16.3738);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to the listeners registered with LocationManager, which
        // fills in the place to apply.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForApply(add);
        add.findViewById(R.id.lne_b_apply).performClick();

        Place stored = ProviderQueries.getLocation(app, shadowOf(add).getResultIntent().getIntExtra("location_id", -1));
        assertTrue(stored.usesPhoneLocation());
        assertTrue(stored.isAutoType());
        // A tolerance of 1e-5 degrees allows only rounding of the simulated coordinates.
        assertEquals(48.2082, stored.getLatitude(), 1e-5);
        assertEquals(16.3738, stored.getLongitude(), 1e-5);
    }

    @Test
    public void aSecondPlaceFollowingTheDeviceIsNotStoredAgain() throws Exception {
        // A device-following place already exists, at 40, 3, before the add screen opens.
        Place follows = new Place("N/A", 0, 0, 100, "NA", Place.LocationType.PHONE_LOCATION_AUTO_TZ);
        follows.setCoordinates(40.0, 3.0);
        follows.saveToProvider(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ((WeatherApplication) app).checkPermissions();
        LocationAdd add = openAdd();
        ((Switch) add.findViewById(R.id.lne_s_location_follow)).setChecked(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.0);
        fix.setLongitude(2.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForApply(add);
        add.findViewById(R.id.lne_b_apply).performClick();
        idle();

        // Instead of a new row, the screen reports through the toast that the following place is
        // updated.
        assertEquals(app.getString(R.string.text_autofollow_update), ShadowToast.getTextOfLatestToast());
        // A default of 0 makes sure the -1 was written into the result rather than read as a
        // missing extra.
        assertEquals(-1, shadowOf(add).getResultIntent().getIntExtra("location_id", 0));
        try (android.database.Cursor places = app.getContentResolver().query(android.net.Uri.withAppendedPath(
                galvivex.aleph.weather.content_providers.DBContentProvider.contentUri, "locations_all"), null, null, null, null)) {
            // Two rows, Home and the existing follower, mean that no third place was stored.
            assertEquals(2, places.getCount());
        }
    }

    @Test
    public void aSearchWithNoResultListsNothingAndSaveStaysOff() throws Exception {
        LocationAdd add = openAdd();
        View apply = add.findViewById(R.id.lne_b_apply);
        assertFalse("no place yet", apply.isEnabled());

        // A search of spaces only yields zero suggestions.
        assertEquals(0, type(add, "   "));

        assertFalse(apply.isEnabled());
        assertFalse(((AutoCompleteTextView) add.findViewById(R.id.lne_actv_search)).isPopupShowing());
        // No location is chosen, so apply stays disabled and no drop-down is shown.
        assertNull(add.getLocation());
        add.finish();
        // Finishing without apply leaves the result as RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    @Test
    public void offlineTheSearchFieldAsksForInternetAndIsOff() {
        // A null active network makes the device count as offline before the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LocationAdd add = openAdd();
        AutoCompleteTextView search = add.findViewById(R.id.lne_actv_search);
        assertEquals(app.getString(R.string.text_internet_required), search.getText().toString());
        // Offline, the field shows the internet-required text instead of a hint and is disabled
        // for typing.
        assertFalse(search.isEnabled());
    }
}
