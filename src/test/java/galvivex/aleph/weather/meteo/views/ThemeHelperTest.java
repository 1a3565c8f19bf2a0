/*
 * Tests the main view styles through the AppViews helpers. With no place stored, a toast asks for
 * one and LocationAdd opens. In the map view, a swipe changes the place but keeps the same map
 * fragment. Long-pressing the place name gives an edit entry in three styles. In the TA_BAR places
 * list, a tap selects a place. The extended info view shows a humidity label.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment;
import galvivex.aleph.weather.meteo.views.compare.MapFragment;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.settings.Place;

@RunWith(RobolectricTestRunner.class)
public class ThemeHelperTest {

    /**
     * Every style tested here shows its content fragment in tb_fl_content.
     */
    private static Fragment content(ThemeHelper activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content);
    }

    @Test
    public void withNoPlaceStoredTheStyleAsksForOne() throws Exception {
        ThemeHelper panel = AppViews.launch(null);
        // The toast text is compared exactly.
        assertEquals("No locations yet: please add one", ShadowToast.getTextOfLatestToast());
        assertEquals(LocationAdd.class.getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingInTheMapMovesToTheNextPlaceAndKeepsTheMap() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        AppViews.placeWithWeather("Otherton", 48.1, 11.6);
        // The "content_type" extra opens the map view instead of the default list.
        ThemeHelper panel = AppViews.launch(new Intent().putExtra("content_type", ThemeHelper.ViewType.WEATHER_MAP.name()));
        Fragment map = content(panel);
        assertTrue(map instanceof MapFragment);
        // The swipe over the whole content area moves from the first place added to the second.
        AppViewSwipeTest.swipe(panel, R.id.ta_ll_all_content, true);
        assertEquals("Otherton", AppViews.text(panel, R.id.mbb_locname));
        // assertSame requires the very same fragment instance, so the swipe changes place without
        // replacing the map.
        assertSame(map, content(panel));
    }

    @Test
    public void placeNameLongPressOffersThePlaceMenu() throws Exception {
        Place place = AppViews.placeWithWeather("Testville", 52.5, 13.4);
        // Each style is stored with the vertical list view before launch. COMPACT shows the place
        // name in ta_ll_loc instead of mbb_locname, so that is the view long-pressed there.
        for (String style : new String[]{"TA_PANEL", "TA_BAR", "COMPACT"}) {
            AppViews.storeStyle(style, ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name());
            ThemeHelper shown = AppViews.launch(null);
            AppViews.chooseFromLongPressMenu(shown, style.equals("COMPACT") ? R.id.ta_ll_loc : R.id.mbb_locname, "Edit location");
            Intent edit = shadowOf(shown).getNextStartedActivity();
            // The style name is the assertion message, so a failure shows which style broke.
            assertEquals(style, LocationEdit.class.getName(), edit.getComponent().getClassName());
            // A default of -1 makes a missing location_id fail the check.
            assertEquals(place.getId(), edit.getIntExtra("location_id", -1));
        }
    }

    @Test
    public void topInfoBarPlacesRowSelectsThePlace() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        AppViews.placeWithWeather("Otherton", 48.1, 11.6);
        AppViews.storeStyle("TA_BAR", ThemeHelper.ViewType.WEATHER_LOCATIONS_LIST.name());
        ThemeHelper bar = AppViews.launch(null);
        ListView places = ((LocationsListFragment) content(bar)).getListView();
        // Row 1 is Otherton, the second place added; the click passes its row view and id as a tap
        // would.
        places.performItemClick(places.getChildAt(1), 1, places.getItemIdAtPosition(1));
        AppViews.idle(bar);
        assertEquals("Otherton", AppViews.text(bar, R.id.mbb_locname));
    }

    @Test
    public void extInfoViewShowsTheCurrentDetailsOfAPlace() throws Exception {
        Place place = AppViews.placeWithWeather("Testville", 52.5, 13.4);
        // The arguments built by newCurrentInstance for the place become the activity's extras.
        Intent intent = new Intent(AppViews.app(), WeatherExtInfoView.class)
                .putExtras(WeatherExtendedFragment.newCurrentInstance(place.getId()).getArguments());
        WeatherExtInfoView view = Robolectric.buildActivity(WeatherExtInfoView.class, intent).setup().get();
        AppViews.idle(view);
        // texts collects the texts under the window's decor view; the "Humidity:" label must be
        // among them.
        assertTrue(AppViews.texts(view.getWindow().getDecorView()).contains("Humidity:"));
    }
}
