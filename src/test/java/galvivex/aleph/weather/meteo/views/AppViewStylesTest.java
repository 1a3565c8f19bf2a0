/*
 * Checks the four interface styles, named in STYLES and paired by index with the activity classes
 * in ACTIVITIES. A stored style and home view must open that activity showing the chosen view.
 * After a manual refresh runs through UpdaterData, every style must show the update time and the
 * current temperature of the default place. The refresh test empties the queue of started
 * services, clicks refresh, and runs the captured intent itself through AppViews.runUpdate.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.meteo.views.compare.CompareTableFragment;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.services.UpdaterData;

@RunWith(RobolectricTestRunner.class)
public class AppViewStylesTest {
    /**
     * STYLES[i] must open ACTIVITIES[i], so both arrays keep the same order and length.
     */
    private static final String[] STYLES = {"TA_PANEL", "TA_BAR", "TABS", "COMPACT"};
    private static final Class<?>[] ACTIVITIES = {AppView_TopInfoPanel.class, AppView_TopInfoBar.class, AppView_Tabs.class, AppView_Compact.class};

    @Test
    public void startOpensTheStoredStyleWithTheHomeView() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        for (int i = 0; i < STYLES.length; i++) {
            // Each pass stores a style with the compare table as home view and launches a new
            // activity.
            AppViews.storeStyle(STYLES[i], ThemeHelper.ViewType.WEATHER_COMPARE_TABLE.name());
            ThemeHelper shown = AppViews.launch(null);
            assertEquals(ACTIVITIES[i], shown.getClass());
            Fragment content = shown.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content);
            // The home view must sit in a CustomViewFragment whose first child fragment is the
            // compare table.
            assertTrue(STYLES[i], content instanceof CustomViewFragment);
            assertTrue(STYLES[i], content.getChildFragmentManager().getFragments().get(0) instanceof CompareTableFragment);
        }
    }

    @Test
    public void eachStyleShowsTheDefaultPlaceAndRefreshStartsAnUpdate() throws Exception {
        TestSupport.server();
        TestSupport.addPlace(AppViews.app(), "Testville", 52.5, 13.4);
        ThemeHelper panel = AppViews.launch(null);
        assertEquals("Testville", AppViews.text(panel, R.id.mbb_locname));
        // Before any update has run, the description reads Never.
        assertEquals("Updated: Never", AppViews.text(panel, R.id.mbb_desc_text));

        while (shadowOf(AppViews.app()).getNextStartedService() != null) ; // the app's own start-up update
        // With the queue drained, the next service taken must come from this click.
        panel.findViewById(R.id.mbb_ib_refresh).performClick();
        Intent update = shadowOf(AppViews.app()).getNextStartedService();
        assertEquals(UpdaterData.class.getName(), update.getComponent().getClassName());
        // The manual flag travels as a boolean extra; the default of false makes a missing extra
        // fail the check.
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.MANUAL_UPDATE", false));
        // Robolectric only records started services, so the captured intent is run through
        // AppViews.runUpdate.
        AppViews.runUpdate(update);
        AppViews.idle(panel);
        // The pattern wants a word, a day number and hh:mm, as in "Updated: Mon, 5 09:30".
        assertTrue(AppViews.text(panel, R.id.mbb_desc_text).matches("Updated: \\w+, \\d+ \\d\\d:\\d\\d"));
        // the current weather's loader reloads on the provider's change notice, which the loader idle can't see
        AppViews.waitFor("temperature shown", () -> AppViews.text(panel, R.id.ab_tv_currtemp).matches("-?\\d+°"));

        for (String style : STYLES) {
            // This time the home view is the vertical list, and each style is stored and launched
            // in turn.
            AppViews.storeStyle(style, ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name());
            ThemeHelper shown = AppViews.launch(null);
            assertTrue(style, AppViews.text(shown, R.id.mbb_desc_text).matches("Updated: \\w+, \\d+ \\d\\d:\\d\\d"));
            if (style.equals("TABS")) {
                // The current tab spec is reached through two shadows: the TabHost's shadow, then
                // its TabSpec's shadow.
                ShadowTabHost.ShadowTabSpec tab = Shadow.extract(((ShadowTabHost) Shadow.extract(shown.findViewById(android.R.id.tabhost))).getCurrentTabSpec());
                // (Robolectric's TabHost keeps the tab views out of the TabWidget: the tab's own text and icon,
                // set on those views, can't be read here; its label starts with the place's name)
                assertTrue(tab.getIndicatorLabel().toString().startsWith("Testville"));
                // The assertion requires the °F suffix on the current temperature.
                assertTrue(AppViews.text(shown, R.id.ab_tv_currtemp).matches("-?\\d+°F"));
            } else if (style.equals("COMPACT")) {
                assertEquals("Testville", AppViews.text(shown, R.id.mbb_locname));
                // COMPACT shows the current weather in tbol_ views instead of tib_ ones.
                assertTrue(AppViews.text(shown, R.id.tbol_tv_curr).matches("-?\\d+°F"));
                assertNotNull(((ImageView) shown.findViewById(R.id.tbol_iv_curr)).getDrawable());
            } else {
                assertEquals(style, "Testville", AppViews.text(shown, R.id.mbb_locname));
                assertTrue(style, AppViews.text(shown, R.id.tib_tv_curr).matches("-?\\d+°F"));
                assertNotNull(style, ((ImageView) shown.findViewById(R.id.tib_iv_curr)).getDrawable());
                // the info panel's pages: weather, sun, moon
                assertTrue(style, AppViews.text(shown, R.id.tib_tv_humidity).matches("\\d+%"));
                // Sun info must be two hh:mm times joined by a dash with optional spaces, as in
                // "05:12 - 21:03".
                assertTrue(style, AppViews.text(shown, R.id.tib_tv_suninfo).matches("\\d\\d:\\d\\d ?- ?\\d\\d:\\d\\d"));
                // The moon phase only needs some text.
                assertTrue(style, AppViews.text(shown, R.id.tib_tv_moonphase).length() > 0);
            }
        }
    }
}
