/*
 * Follows the custom 2x2 widget from its configuration screen to drawing, tapping and deletion,
 * using WidgetConfigHost's launcher helpers. The widget keeps two stored parts: the widget row
 * that storedWidget reads, and an element configuration in generic storage that storedConfig
 * reads. The tests check the preset-one elements drawn as bitmaps, a tap opening StartUP, and
 * deletion removing both parts. They also check that a row with no element configuration still
 * draws an empty main layout, that a screen opened without extras finishes, and that a content
 * choice survives recreation.
 */
package galvivex.aleph.weather.widgets;

import static galvivex.aleph.weather.widgets.WidgetConfigHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.other.AppDefaults;
import galvivex.aleph.weather.meteo.views.WidgetConfigCustomX2;
import galvivex.aleph.weather.settings.Place;

/** The custom 2x2 widget (WeatherWidgetT2x2) and its configuration screen WidgetConfigCustomX2. */
@RunWith(RobolectricTestRunner.class)
public class CustomWidgetTest {

    /**
     * The element configuration is keyed by 10000 plus the widget id, so widget 31 is stored under
     * "10031". The method returns null when the cursor is null or has no row.
     */
    private static String storedConfig(int widgetId) {
        try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(DBContentProvider.contentUri, "generic_storage_bykey"),
                null, "key=?", new String[] { Integer.toString(10000 + widgetId) }, null)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex("value")) : null;
        }
    }

    @Test
    public void newCustomWidgetIsConfiguredDrawnTappedAndDeleted() throws Exception {
        // Two places are added so that choosing index 1 picks the second, Bigtown, and not the
        // first.
        placeWithWeather("Aville", 50.45, 30.52);
        Place place = placeWithWeather("Bigtown", 48.85, 2.35);
        int id = bind(31, WeatherWidgetT2x2.class, R.xml.appwidget_custom_x2);
        Activity screen = openConfiguration(WidgetConfigCustomX2.class, id);
        choose(screen, R.id.cwc_ll_place, 1);
        screen.findViewById(R.id.cwc_b_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Type 2 marks a custom widget row; the second test writes the same type by hand.
        assertEquals(2, (int) storedWidget(id).getAsInteger("type"));
        assertEquals(place.getId(), (int) storedWidget(id).getAsInteger("location"));
        // preset one: place name, current temperature, picture with today's temperatures
        assertTrue(storedConfig(id), storedConfig(id).endsWith("___E" + WidgetConfigCustomX2.WidgetElement.CITY_NAME.ordinal() + ";"
                + WidgetConfigCustomX2.WidgetElement.CURRENT_TEMP.ordinal() + ";" + WidgetConfigCustomX2.WidgetElement.WPICT_TODAYTEMP.ordinal() + ";"));

        // The configuration's update requests are run here; the widget has a drawn view only
        // afterwards.
        runUpdates();
        View drawn = shadowOf(manager()).getViewFor(id);
        // every text is drawn into a bitmap: the place name is the one drawn 25 sp high in the widget's colour
        Bitmap name = ((BitmapDrawable) ((ImageView) drawn.findViewById(R.id.cwx2_elem_cityname_iv_name)).getDrawable()).getBitmap();
        // The font is taken from the stored configuration, so the reference bitmap below uses the
        // same typeface. Widths are compared rather than pixels.
        android.graphics.Typeface font = AppDefaults.getTypeface(app(), AppDefaults.getFontMap(app()), WidgetConfigCustomX2.getFontFromConfig(storedConfig(id)));
        assertEquals(WidgetElementViews.createTextBitmap(app(), "Bigtown", 0xFFFFFFFF, font, 25f).getWidth(), name.getWidth());
        assertNotNull(((ImageView) drawn.findViewById(R.id.cwx2_elem_current_iv_curtemp)).getDrawable());
        assertNotNull(((ImageView) drawn.findViewById(R.id.cwx2_elem_wpicttodaytemp_iv_dtemp)).getDrawable());

        // A tap on the main layout is expected to start StartUP for the configured place.
        drawn.findViewById(R.id.wcx2_ll_main).performClick();
        Intent start = shadowOf(app()).getNextStartedActivity();
        assertEquals(StartUP.class.getName(), start.getComponent().getClassName());
        assertEquals(place.getId(), start.getIntExtra("location_id", -1));

        // Deleting the widget must clear both the widget row and its generic-storage
        // configuration.
        broadcast(new WeatherWidgetT2x2(), AppWidgetManager.ACTION_APPWIDGET_DELETED, id, null);
        assertNull(storedWidget(id));
        assertNull(storedConfig(id));
    }

    @Test
    public void customWidgetWithNoStoredElementsIsStillDrawn() throws Exception {
        Place place = placeWithWeather("Aville", 50.45, 30.52);
        int id = bind(32, WeatherWidgetT2x2.class, R.xml.appwidget_custom_x2);
        // The row is written directly through update_widget_info with type and location but no
        // generic-storage entry, so the widget has no stored elements.
        ContentValues row = new ContentValues();
        row.put("type", 2);
        row.put("location", place.getId());
        app().getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"), row, null,
                new String[] { Integer.toString(id) });
        // The update broadcast stands in for the launcher's refresh; runUpdates then executes the
        // request it starts.
        broadcast(new WeatherWidgetT2x2(), AppWidgetManager.ACTION_APPWIDGET_UPDATE, id, null);
        runUpdates();
        ViewGroup main = (ViewGroup) shadowOf(manager()).getViewFor(id).findViewById(R.id.wcx2_ll_main);
        assertNotNull(main);
        // With no elements configured, the main layout is drawn with no children.
        assertEquals(0, main.getChildCount());
    }

    @Test
    public void screenOpenedWithoutExtrasCloses() {
        // The intent has no widget id, so the screen is expected to finish during create.
        Activity screen = Robolectric.buildActivity(WidgetConfigCustomX2.class, new Intent()).create().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theChosenContentSurvivesARotation() throws Exception {
        placeWithWeather("Aville", 50.45, 30.52);
        int id = bind(33, WeatherWidgetT2x2.class, R.xml.appwidget_custom_x2);
        // setup brings the screen to the resumed state so that recreate below behaves like a
        // rotation.
        ActivityController<WidgetConfigCustomX2> controller = Robolectric.buildActivity(WidgetConfigCustomX2.class, configureIntent(id)).setup();
        // Index 2 of the content list is the second preset (index 1 is preset one).
        choose(controller.get(), R.id.cwc_ll_content, 2); // preset two
        controller.recreate();
        controller.get().findViewById(R.id.cwc_b_apply).performClick();
        // The chosen preset is stored in the height column, so the value 2 shows the choice
        // outlived the recreation.
        assertEquals(2, (int) storedWidget(id).getAsInteger("height"));
    }
}
