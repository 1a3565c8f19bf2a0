/*
 * Covers the grid widget's configuration, its drawn grid, the tiles its RemoteViewsService
 * supplies, taps and deletion. The configuration screen stores the content kind and tile count in
 * the widget row's type column. The first test checks 400 for daily content with the AUTO count.
 * The second checks 412 after the count is capped to 12. The tiles are read through
 * WidgetConfigHost.items with the extras the widget's adapter passes, and taps are delivered
 * straight to the provider with tapItem.
 */
package galvivex.aleph.weather.widgets;

import static galvivex.aleph.weather.widgets.WidgetConfigHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.meteo.views.WidgetConfigGrid;
import galvivex.aleph.weather.services.WeatherGridWidgetService;
import galvivex.aleph.weather.settings.Place;

/** The grid widget, its tiles (WeatherGridWidgetService) and its configuration screen WidgetConfigGrid. */
@RunWith(RobolectricTestRunner.class)
public class GridWidgetTest {

    @Test
    public void newGridWidgetIsConfiguredDrawnTappedAndDeleted() throws Exception {
        // The first place makes Bigtown the second entry, so index 1 picks it.
        placeWithWeather("Aville", 50.45, 30.52);
        Place place = placeWithWeather("Bigtown", 48.85, 2.35);
        int id = bind(51, WeatherGridWidget.class, R.xml.appwidget_grid);
        Activity screen = openConfiguration(WidgetConfigGrid.class, id);
        choose(screen, R.id.wc_ll_place, 1);
        choose(screen, R.id.wc_ll_content, 0); // daily
        screen.findViewById(R.id.wc_b_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // 400 is the type for daily content with the AUTO count, matching the elements extra 0
        // given to the service below.
        assertEquals(400, (int) storedWidget(id).getAsInteger("type"));
        // Height 0 is what daily content stores.
        assertEquals(0, (int) storedWidget(id).getAsInteger("height"));
        assertEquals(place.getId(), (int) storedWidget(id).getAsInteger("location"));

        runUpdates();
        // After the updates run, the grid view must be present in the drawn widget.
        assertNotNull(shadowOf(manager()).getViewFor(id).findViewById(R.id.wws_gv_widgetgrid));
        // the tiles, as the widget's adapter asks its service for them: daily, AUTO count
        RemoteViewsService.RemoteViewsFactory tiles = items(WeatherGridWidgetService.class, new Intent(app(), WeatherGridWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("location_id", place.getId()).putExtra("daily", true).putExtra("elements", 0));
        // More than one tile means at least one weather tile besides any last configuration tile.
        assertTrue(tiles.getCount() > 1);
        String first = itemTexts(tiles, 0);
        // The first tile begins with the place name and contains a temperature with a degree sign;
        // (?s) lets .* cross line breaks in the joined texts.
        assertTrue(first, first.startsWith("Bigtown|") && first.matches("(?s).*-?\\d+°.*"));

        // tile 0 opens the place in the extended view, the last one the configuration
        Intent start = tapItem(new WeatherGridWidget(), "GRIDWIDGET_VIEWLOC", place.getId(), 0, id);
        // Tile 0 is the place tile; it opens StartUP in the extended vertical view.
        assertEquals(StartUP.class.getName(), start.getComponent().getClassName());
        assertEquals(place.getId(), start.getIntExtra("location_id", -1));
        assertEquals(ThemeHelper.ViewType.WEATHER_EXT_VERTICAL.name(), start.getStringExtra("content_type"));
        // Item -1 stands for the last tile; tapItem also sends the widget id, which the
        // configuration screen needs.
        start = tapItem(new WeatherGridWidget(), "GRIDWIDGET_VIEWLOC", place.getId(), -1, id);
        assertEquals(WidgetConfigGrid.class.getName(), start.getComponent().getClassName());
        // The configuration screen is opened for this same widget id.
        assertEquals(id, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Deleting the widget removes its stored row.
        broadcast(new WeatherGridWidget(), AppWidgetManager.ACTION_APPWIDGET_DELETED, id, null);
        assertNull(storedWidget(id));
    }

    @Test
    public void dailyContentCapsTheTileCountAtTwelve() throws Exception {
        placeWithWeather("Aville", 50.45, 30.52);
        int id = bind(52, WeatherGridWidget.class, R.xml.appwidget_grid);
        Activity screen = openConfiguration(WidgetConfigGrid.class, id);
        // Hourly content (index 1) is chosen first so that a count above the daily cap can be set.
        choose(screen, R.id.wc_ll_content, 1); // hourly
        // Tapping the tile-count row opens a seek-bar dialog.
        screen.findViewById(R.id.wc_ll_elems).performClick();
        AlertDialog count = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) count.findViewById(R.id.seek_sb)).setProgress(29); // 30 tiles
        // Confirming applies the seek bar; progress 29 shows as 30, one more than the progress.
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("30", ((TextView) screen.findViewById(R.id.wc_tv_elems_value)).getText().toString());
        choose(screen, R.id.wc_ll_content, 0); // daily
        // Switching to daily content lowers the shown count from 30 to the daily cap of 12.
        assertEquals("12", ((TextView) screen.findViewById(R.id.wc_tv_elems_value)).getText().toString());
        screen.findViewById(R.id.wc_b_apply).performClick();
        // Daily content with 12 tiles is stored as type 412, unlike the 400 stored with the AUTO
        // count.
        assertEquals(412, (int) storedWidget(id).getAsInteger("type"));
    }
}
