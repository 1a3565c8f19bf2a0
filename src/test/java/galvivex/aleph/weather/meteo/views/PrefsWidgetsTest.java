/*
 * Tests the widget list screen. The first test binds widget id 42 to WeatherWidget in the shadow
 * AppWidgetManager and stores its settings through the content provider's "update_widget_info"
 * path. It then expects a single row whose title, summary and intent describe that widget. With no
 * widgets bound, the screen shows one placeholder row.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.TestSupport;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.widgets.WeatherWidget;

@RunWith(RobolectricTestRunner.class)
public class PrefsWidgetsTest {

    /**
     * Each call builds, sets up and returns a new PrefsWidgets activity's preference screen.
     */
    private static PreferenceScreen open(WeatherApplication app) {
        return Robolectric.buildActivity(PrefsWidgets.class, new Intent(app, PrefsWidgets.class)).setup().get().getPreferenceScreen();
    }

    @Test
    public void aPlacedWidgetIsListedAndOpensItsSettings() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        // The place's name "Lyon" is expected to start the widget row's summary.
        Place place = TestSupport.addPlace(app, "Lyon", 45.76, 4.84);
        // a 4x1 widget placed on the home screen and configured as WidgetConfig stores it
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WeatherWidget.class);
        // The id 42 must match the selection argument of the settings update and the widget id in
        // the row's intent.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(42, info);
        ContentValues args = new ContentValues();
        args.put("type", 0);
        args.put("location", place.getId());
        args.put("size", WeatherWidget.WidgetLayout.HOURLY_4x1.ordinal());
        // The selection is null; the widget id goes in as the only selection argument.
        app.getContentResolver().update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"), args, null, new String[] {"42"});

        PreferenceScreen list = open(app);
        assertEquals(1, list.getPreferenceCount());
        // The title is the widget_4x1 string formatted with the number 4.
        assertEquals(app.getString(R.string.widget_4x1, 4), list.getPreference(0).getTitle());
        // The summary is the place name, a comma and a space, then element 1 of
        // WC4x1Content4x1plus.
        assertEquals("Lyon, " + app.getResources().getStringArray(R.array.WC4x1Content4x1plus)[1], list.getPreference(0).getSummary());
        Intent opens = list.getPreference(0).getIntent();
        assertEquals(WidgetConfig.class.getName(), opens.getComponent().getClassName());
        // A default of -1 makes a missing widget id extra fail the check.
        assertEquals(42, opens.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void withNoWidgetsTheScreenSaysSo() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PreferenceScreen list = open(app);
        // Even with no widgets bound, the screen has exactly one row, titled no_widgets_found.
        assertEquals(1, list.getPreferenceCount());
        assertEquals(app.getString(R.string.no_widgets_found), list.getPreference(0).getTitle());
    }
}
