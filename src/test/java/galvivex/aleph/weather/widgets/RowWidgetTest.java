/*
 * Covers the one-row widgets (4x1, 1x1, 2x1) and their shared configuration screen WidgetConfig.
 * configure opens the screen through the launcher's configure intent and picks a place. width
 * builds the options bundle a launcher sends when a widget is resized. The widget row's height
 * column holds a WidgetLayout ordinal. A tests check that it starts at each small widget's own
 * layout, changes on resize, and reflects the content choice. Further tests check that choices
 * survive a round trip to LocationAdd, and that a widget id bound to no widget closes the screen
 * with RESULT_CANCELED.
 */
package galvivex.aleph.weather.widgets;

import static galvivex.aleph.weather.widgets.WidgetConfigHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.meteo.views.LocationAdd;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.WidgetConfig;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.widgets.WeatherWidget.WidgetLayout;

/** Row widgets (4x1, 1x1, 2x1) and their configuration screen WidgetConfig. */
@RunWith(RobolectricTestRunner.class)
public class RowWidgetTest {

    /**
     * The index follows the order in which places were added, so 0 is the first place.
     */
    private static Activity configure(int widgetId, int placeIndex) {
        Activity screen = openConfiguration(WidgetConfig.class, widgetId);
        choose(screen, R.id.wc_ll_place, placeIndex);
        return screen;
    }

    /**
     * Only the minimum width is set, since the resize checks below depend on width alone.
     */
    private static Bundle width(int minWidth) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        return options;
    }

    @Test
    public void newRowWidgetIsConfiguredDrawnTappedAndDeleted() throws Exception {
        // Aville is added first so that index 1 selects Bigtown.
        placeWithWeather("Aville", 50.45, 30.52);
        Place place = placeWithWeather("Bigtown", 48.85, 2.35);
        int id = bind(21, WeatherWidget.class, R.xml.appwidget_4x1);

        Activity screen = configure(id, 1);
        screen.findViewById(R.id.wc_b_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(place.getId(), (int) storedWidget(id).getAsInteger("location"));

        // The update requests started by the apply are run here; the widget is drawn only then.
        runUpdates();
        View drawn = shadowOf(manager()).getViewFor(id);
        // the place name, then the current temperature and today's high/low from the stored weather
        assertTrue(texts(drawn), texts(drawn).matches("Bigtown\\|-?\\d+°\\|-?\\d+°/-?\\d+°\\|.*"));

        // A tap on the main layout is expected to start StartUP for the configured place.
        drawn.findViewById(R.id.w4_ll_main).performClick();
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartUP.class.getName(), start.getComponent().getClassName());
        assertEquals(place.getId(), start.getIntExtra("location_id", -1));

        // Deletion removes the widget's stored row.
        broadcast(new WeatherWidget(), AppWidgetManager.ACTION_APPWIDGET_DELETED, id, null);
        assertNull(storedWidget(id));
    }

    @Test
    public void smallRowWidgetsStartAtTheirSizeAndStoreAResize() throws Exception {
        placeWithWeather("Aville", 50.45, 30.52);
        int small = bind(22, WeatherWidget1x1.class, R.xml.appwidget_1x1);
        int wide = bind(23, WeatherWidget2x1.class, R.xml.appwidget_2x1);
        // Each small widget picks index 0, the only place added, Aville.
        configure(small, 0).findViewById(R.id.wc_b_apply).performClick();
        configure(wide, 0).findViewById(R.id.wc_b_apply).performClick();
        // Each widget starts at its own size's layout: TODAY1x1 for the 1x1 and TODAY2x1 for the
        // 2x1.
        assertEquals(WidgetLayout.TODAY1x1.ordinal(), (int) storedWidget(small).getAsInteger("height"));
        assertEquals(WidgetLayout.TODAY2x1.ordinal(), (int) storedWidget(wide).getAsInteger("height"));
        runUpdates();
        // The 1x1 widget's first drawn text is the place name.
        assertTrue(texts(shadowOf(manager()).getViewFor(small)).startsWith("Aville|"));

        // the launcher resizes them: the new layout is stored under the key the provider reads
        broadcast(new WeatherWidget1x1(), AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, small, width(200));
        // A 1x1 widget widened to 200 is stored as TODAY2x1, and a 2x1 widened to 400 as EXT5x1.
        broadcast(new WeatherWidget2x1(), AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, wide, width(400));
        assertEquals(WidgetLayout.TODAY2x1.ordinal(), (int) storedWidget(small).getAsInteger("height"));
        assertEquals(WidgetLayout.EXT5x1.ordinal(), (int) storedWidget(wide).getAsInteger("height"));
    }

    @Test
    public void choicesSurviveAddingAPlaceFromTheScreen() throws Exception {
        placeWithWeather("Aville", 50.45, 30.52);
        int id = bind(24, WeatherWidget.class, R.xml.appwidget_4x1);
        // A controller is kept so the screen can be paused and resumed around the result from
        // LocationAdd.
        ActivityController<WidgetConfig> controller = Robolectric.buildActivity(WidgetConfig.class, configureIntent(id)).setup();
        WidgetConfig screen = controller.get();
        choose(screen, R.id.wc_ll_content, 1); // hourly
        // The opacity text shown for index 0 is kept, to check later that the stored value matches
        // it and that the choice was not reset.
        choose(screen, R.id.wc_ll_opacity, 0);
        String opacity = ((TextView) screen.findViewById(R.id.wc_tv_opacity_value)).getText().toString();

        screen.findViewById(R.id.wc_ib_add_location).performClick();
        // The add button starts LocationAdd for a result rather than as a plain activity.
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LocationAdd.class.getName(), add.getComponent().getClassName());
        // The place is written to the database directly, and the result carries only its name. The
        // screen must find the place by that name, as the stored location id checked below shows.
        Place added = TestSupport.addPlace(app(), "Cville", 40.7, -74.0);
        // Pausing before the result and resuming after it repeats the lifecycle of a real return
        // from LocationAdd.
        controller.pause();
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("location_name", "Cville"));
        controller.resume();

        assertEquals("Cville", ((TextView) screen.findViewById(R.id.wc_tv_place_value)).getText().toString());
        assertEquals(opacity, ((TextView) screen.findViewById(R.id.wc_tv_opacity_value)).getText().toString());
        screen.findViewById(R.id.wc_b_apply).performClick();
        // Hourly content on the 4x1 widget is stored as the HOURLY_4x1 layout.
        assertEquals(WidgetLayout.HOURLY_4x1.ordinal(), (int) storedWidget(id).getAsInteger("height"));
        // The opacity is stored as the number shown on screen, with its percent sign removed.
        assertEquals(Integer.parseInt(opacity.replace("%", "")), (int) storedWidget(id).getAsInteger("opacity"));
        assertEquals(added.getId(), (int) storedWidget(id).getAsInteger("location"));
    }

    @Test
    public void aWidgetIdBoundToNoWidgetClosesTheScreen() {
        // e.g. the settings tap of a widget the launcher has since removed
        Intent intent = new Intent(app(), WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 99);
        // Id 99 was never bound, so the screen finds no widget for it.
        WidgetConfig screen = Robolectric.buildActivity(WidgetConfig.class, intent).create().get();
        assertTrue(screen.isFinishing());
        // The screen closes with RESULT_CANCELED, so no widget is added.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
