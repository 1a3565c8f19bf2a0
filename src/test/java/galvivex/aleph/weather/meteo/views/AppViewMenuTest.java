/*
 * Exercises the main screen's navigation through the AppViews helpers. The bottom menu buttons
 * swap the fragment in tb_fl_content, or the one in its cv_first child panel, and a long press
 * stores the home view in preferences. The meteogram's precipitation series is checked point by
 * point against the daily rain and snow stored in the database. The main menu must open settings,
 * or restart the app in another interface style. Each click is followed by AppViews.idle before
 * anything is read.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.androidplot.xy.SimpleXYSeries;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.CompareTableFragment;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment;
import galvivex.aleph.weather.meteo.views.compare.MeteogramFragment;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

@RunWith(RobolectricTestRunner.class)
public class AppViewMenuTest {

    /**
     * The fragment in the activity's content frame; its class depends on the bottom menu button
     * used last.
     */
    private static Fragment content(ThemeHelper activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content);
    }

    /**
     * The first panel is nested in the content fragment, so it is looked up in that fragment's
     * child manager, not in the activity's.
     */
    private static Fragment firstPanel(ThemeHelper activity) {
        return content(activity).getChildFragmentManager().findFragmentById(R.id.cv_first);
    }

    private static void click(ThemeHelper activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        AppViews.idle(activity);
    }

    @Test
    public void bottomMenuSwitchesTheContentAndLongPressStoresTheHomeView() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        ThemeHelper panel = AppViews.launch(null);

        // The start view shows daily rows; a tap on row 1 must replace the first panel with the
        // hourly list.
        MeteoVerticalListFragment daily = (MeteoVerticalListFragment) firstPanel(panel);
        assertEquals(DBContentProvider.InfoType.DAY_DAILY, daily.getContentType());
        ListView days = daily.getListView();
        assertTrue(days.getCount() > 3);
        // performItemClick gets the child view and the item id at position 1, which exist because
        // the list has more than three rows.
        days.performItemClick(days.getChildAt(1), 1, days.getItemIdAtPosition(1));
        AppViews.idle(panel);
        ItemHolder hourly = (ItemHolder) firstPanel(panel);
        assertEquals(DBContentProvider.InfoType.TIME_HOURLY, hourly.getContentType());
        assertTrue(((MeteoVerticalListFragment) hourly).getListView().getCount() > 3);

        click(panel, R.id.menu_ll_compare);
        // Each button below must put its own fragment class in the first panel or in the content
        // frame.
        assertTrue(firstPanel(panel) instanceof CompareTableFragment);
        assertTrue(AppViews.texts(firstPanel(panel).getView()).contains("Based on data from Norwegian MET"));
        click(panel, R.id.menu_ll_charts);
        assertTrue(firstPanel(panel) instanceof MeteogramFragment);
        click(panel, R.id.menu_rl_currinfo);
        assertTrue(content(panel) instanceof WeatherExtendedFragment);
        assertTrue(AppViews.texts(content(panel).getView()).contains("Humidity:"));
        // the weather icon comes scaled to 200 px, so its box takes the full 150 sp
        assertEquals((int) WeatherUnits.spToPixels(150, panel), content(panel).getView().findViewById(R.id.wev_weather_image).getLayoutParams().height);
        click(panel, R.id.menu_ll_places);
        assertTrue(content(panel) instanceof LocationsListFragment);
        click(panel, R.id.menu_ll_list);
        assertTrue(content(panel) instanceof CustomViewFragment);
        assertTrue(firstPanel(panel) instanceof MeteoVerticalListFragment);

        // A long press on the compare button must store WEATHER_COMPARE_TABLE as prefs_home_view,
        // read back by name from the app's preference file.
        panel.findViewById(R.id.menu_ll_compare).performLongClick();
        assertEquals(ThemeHelper.ViewType.WEATHER_COMPARE_TABLE.name(), AppViews.app().getSharedPreferences(
                "galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).getString("prefs_home_view", null));
    }

    @Test
    public void thePrecipitationChartPlotsEachDaysAmount() throws Exception {
        Place place = AppViews.placeWithWeather("Testville", 52.5, 13.4);
        // generic_chart_values is set to precipitation before launch, and commit writes it at
        // once, so the charts view reads it.
        AppViews.app().getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).edit()
                .putString("generic_chart_values", AppViews.app().getString(R.string.elem_precipitation)).commit();
        ThemeHelper panel = AppViews.launch(null);
        click(panel, R.id.menu_ll_charts);

        Map<Long, Double> amounts = new HashMap<>();
        // The query passes no selection, only the place id, 0 and Long.MAX_VALUE as arguments, so
        // every stored day is read; each row's _id is keyed to its rain plus snow.
        try (Cursor c = AppViews.app().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_daily"),
                null, null, new String[]{Integer.toString(place.getId()), "0", Long.toString(Long.MAX_VALUE)}, null)) {
            while (c.moveToNext())
                amounts.put(c.getLong(c.getColumnIndex("_id")), c.getDouble(c.getColumnIndex("rain")) + c.getDouble(c.getColumnIndex("snow")));
        }
        // series is private, so reflection reads it; element 0 is the plotted series.
        java.lang.reflect.Field field = MeteogramFragment.class.getDeclaredField("series");
        field.setAccessible(true);
        SimpleXYSeries chart = ((SimpleXYSeries[]) field.get(firstPanel(panel)))[0];
        String unit = new WeatherSettings(AppViews.app()).precipitationUnit;
        boolean fractional = false;
        for (int i = 0; i < chart.size(); i++) {
            // Chart X values are daily row ids. An X with no matching row gives null, and unboxing
            // it throws, so every point must match a stored day.
            double mm = amounts.get(chart.getX(i).longValue());
            // fractional notes whether at least one amount is not a whole number.
            fractional |= mm != Math.rint(mm);
            // Each Y must equal that day's amount converted to the user's precipitation unit,
            // within 1e-4.
            assertEquals(mm + " mm", WeatherUnits.convertPrecipitation(mm, unit), chart.getY(i).doubleValue(), 1e-4);
        }
        // Fails if every amount was whole, where a chart that rounds its values would go
        // unnoticed.
        assertTrue(fractional);
    }

    /**
     * Opens the menu with mbb_ib_menu, clicks each entry whose text equals item and returns the
     * next activity started, or null if none was started.
     */
    private static Intent chooseFromMainMenu(ThemeHelper activity, String item) throws Exception {
        activity.findViewById(R.id.mbb_ib_menu).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The loop doesn't stop at a match, so every entry with that label is clicked.
            if (item.equals(items.getItemAtPosition(i).toString())) items.performItemClick(items.getChildAt(i), i, i);
        }
        AppViews.idle(activity);
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees only
        // what the latest choice started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void mainMenuSwitchesTheStyleAndOpensSettings() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        ThemeHelper panel = AppViews.launch(null);
        assertEquals(PrefsActivity.class.getName(), chooseFromMainMenu(panel, "Settings").getComponent().getClassName());
        // (the menu's "Help": HelpTest)

        Intent restart = chooseFromMainMenu(panel, "Switch interface");
        // Switching the style restarts the app through StartUP and finishes the current activity.
        assertEquals(StartUP.class.getName(), restart.getComponent().getClassName());
        assertTrue(panel.isFinishing());
        // Launching the restart intent must open the AppView_TopInfoBar activity.
        assertEquals(AppView_TopInfoBar.class, AppViews.launch(restart).getClass());
    }
}
