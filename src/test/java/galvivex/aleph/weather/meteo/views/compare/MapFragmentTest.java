/*
 * Tests the weather map in the main panel and its full-screen activity. With two places stored,
 * the map opens on the precipitation tile layer with a bubble for Testville. Drawn at 480×640, it
 * has a scale bar and two bubble items. Choosing row 3 of the layer dialog switches to the
 * temperature layer and adds a °F temperature to the bubble. The full-screen button starts
 * WeatherMap, which keeps that layer.
 */
package galvivex.aleph.weather.meteo.views.compare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.meteo.views.AppViews;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.meteo.views.WeatherMap;
import galvivex.aleph.weather.overlays.BubbleMarkerOverlay;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    /**
     * The MapView is the first child of wmap_main, inside the view of the fragment held by the
     * given container.
     */
    private static MapView map(FragmentActivity activity, int containerId) {
        return (MapView) ((android.view.ViewGroup) activity.getSupportFragmentManager().findFragmentById(containerId)
                .getView().findViewById(R.id.wmap_main)).getChildAt(0);
    }

    /** The weather layer on the map: the tile source of the tiles overlay it holds. */
    private static String layer(FragmentActivity activity, int containerId) {
        // The fragment's weatherOverlay and tileProvider fields are read directly from within the
        // same package.
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
        // The layer only counts as shown if its overlay is among the map's overlays; the tile
        // source name is returned after that.
        assertTrue(map(activity, containerId).getOverlays().contains(fragment.weatherOverlay));
        return fragment.tileProvider.getTileSource().name();
    }

    /**
     * Returns the title of the first item of the first BubbleMarkerOverlay, or null if the map has
     * none.
     */
    private static String bubble(MapView map) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof BubbleMarkerOverlay) return ((BubbleMarkerOverlay<?>) overlay).getItem(0).getTitle();
        }
        return null;
    }

    /** Measures, lays out and draws the map as the screen would, with its scale bar and a bubble for each place. */
    private static void draw(MapView map) {
        // EXACTLY specs give the map a fixed 480×640 size, the same as the bitmap it is then drawn
        // into, so each overlay draws on a real canvas.
        map.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(640, android.view.View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 480, 640);
        map.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));
        int bubbles = 0;
        boolean scaleBar = false;
        for (Overlay overlay : map.getOverlays()) {
            // Items are summed over all bubble overlays; the expected 2 is one per place.
            if (overlay instanceof BubbleMarkerOverlay) bubbles += ((BubbleMarkerOverlay<?>) overlay).size();
            // The |= keeps the flag true once any scale bar overlay is seen.
            scaleBar |= overlay instanceof ScaleBarOverlay;
        }
        assertTrue(scaleBar);
        assertEquals(2, bubbles);
    }

    @Test
    public void mapShowsTheWeatherLayerAndPlaceBubblesInlineAndFullScreen() throws Exception {
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        AppViews.placeWithWeather("Otherton", 48.1, 11.6);
        Intent extras = new Intent().putExtra("content_type", ThemeHelper.ViewType.WEATHER_MAP.name());
        ThemeHelper panel = AppViews.launch(extras);
        MapView inline = map(panel, R.id.tb_fl_content);
        assertEquals("OWM_precipitation_new", layer(panel, R.id.tb_fl_content));
        assertTrue(bubble(inline).startsWith("Testville"));
        draw(inline);

        // the layer button: the temperature layer, with the place's temperature in its bubble
        panel.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content).getView().findViewById(R.id.wmap_layers).performClick();
        ListView layers = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 3 of the layer dialog is the one expected to give the temperature tile source.
        layers.performItemClick(layers.getChildAt(3), 3, 3);
        AppViews.idle(panel);
        assertEquals("OWM_temp_new", layer(panel, R.id.tb_fl_content));
        // The bubble must read "Testville, " then an optional minus, digits and °F, such as
        // "Testville, -4°F"; the actual title is the failure message.
        assertTrue(bubble(inline), bubble(inline).matches("Testville, -?\\d+°F"));

        panel.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content).getView().findViewById(R.id.wmap_fullscreen).performClick();
        Intent full = shadowOf(panel).getNextStartedActivity();
        assertEquals(WeatherMap.class.getName(), full.getComponent().getClassName());
        // The intent the button started is replayed to build the full-screen activity.
        WeatherMap weatherMap = Robolectric.buildActivity(WeatherMap.class, full).setup().get();
        AppViews.idle(weatherMap);
        // In WeatherMap the map fragment sits in generic_ll, not tb_fl_content.
        MapView fullMap = map(weatherMap, R.id.generic_ll);
        // The temperature layer chosen inline carries over to the full-screen map.
        assertEquals("OWM_temp_new", layer(weatherMap, R.id.generic_ll));
        assertTrue(bubble(fullMap).startsWith("Testville, "));
        draw(fullMap);
    }
}
