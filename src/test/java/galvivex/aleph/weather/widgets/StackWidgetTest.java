/*
 * Follows the stack widget from configuration to deletion. The configured widget row gets type 1
 * and the chosen place. The cards are read from WeatherStackWidgetService with the extras its
 * adapter passes, including element_size taken from the row's stored height. A tap on card 0 opens
 * the place in StartUP, and a tap on the last card (item -1) opens WidgetConfigStack for this
 * widget id.
 */
package galvivex.aleph.weather.widgets;

import static galvivex.aleph.weather.widgets.WidgetConfigHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.WidgetConfigStack;
import galvivex.aleph.weather.services.WeatherStackWidgetService;
import galvivex.aleph.weather.settings.Place;

/** The stack widget, its cards (WeatherStackWidgetService) and its configuration screen WidgetConfigStack. */
@RunWith(RobolectricTestRunner.class)
public class StackWidgetTest {

    @Test
    public void newStackWidgetIsConfiguredDrawnTappedAndDeleted() throws Exception {
        placeWithWeather("Aville", 50.45, 30.52);
        // Aville is added first so that index 1 selects Bigtown.
        Place place = placeWithWeather("Bigtown", 48.85, 2.35);
        int id = bind(41, WeatherStackWidget.class, R.xml.appwidget_stack);
        Activity screen = openConfiguration(WidgetConfigStack.class, id);
        choose(screen, R.id.wc_ll_place, 1);
        screen.findViewById(R.id.wc_b_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Type 1 marks a stack widget row.
        assertEquals(1, (int) storedWidget(id).getAsInteger("type"));
        assertEquals(place.getId(), (int) storedWidget(id).getAsInteger("location"));

        runUpdates();
        // After the updates run, the stack view must be present in the drawn widget.
        assertNotNull(shadowOf(manager()).getViewFor(id).findViewById(R.id.wws_sv_widgetstack));
        // the cards, as the widget's adapter asks its service for them
        RemoteViewsService.RemoteViewsFactory cards = items(WeatherStackWidgetService.class, new Intent(app(), WeatherStackWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("location_id", place.getId())
                .putExtra("element_size", (int) storedWidget(id).getAsInteger("height")));
        // More than one card means at least one weather card besides any last configuration card.
        assertTrue(cards.getCount() > 1);
        String first = itemTexts(cards, 0);
        // In the first card the place name sits between other texts, hence the "|Bigtown|" match.
        // (?s) lets the temperature pattern cross line breaks.
        assertTrue(first, first.contains("|Bigtown|") && first.matches("(?s).*-?\\d+°.*"));

        // a tap on a card opens the place; the last card opens the configuration
        Intent start = tapItem(new WeatherStackWidget(), "STACKWIDGET_VIEWLOC", place.getId(), 0, id);
        assertEquals(StartUP.class.getName(), start.getComponent().getClassName());
        assertEquals(place.getId(), start.getIntExtra("location_id", -1));
        // Item -1 stands for the last card; tapItem adds the widget id that the configuration
        // screen reads.
        start = tapItem(new WeatherStackWidget(), "STACKWIDGET_VIEWLOC", place.getId(), -1, id);
        assertEquals(WidgetConfigStack.class.getName(), start.getComponent().getClassName());
        assertEquals(id, start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Deleting the widget removes its stored row.
        broadcast(new WeatherStackWidget(), AppWidgetManager.ACTION_APPWIDGET_DELETED, id, null);
        assertNull(storedWidget(id));
    }
}
