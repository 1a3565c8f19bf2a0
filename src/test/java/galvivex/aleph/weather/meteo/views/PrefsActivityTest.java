/*
 * Tests the settings screen: they open PrefsActivity, push values through each preference's change
 * listener as its dialog would, then check three things. These are the values WeatherSettings
 * reads back, the UpdaterData request the screen sends to redraw, and what a widget and the main
 * forecast list then show. A WeatherWidget bound under id 42 and applied through WidgetConfig
 * gives a high temperature to compare before and after the unit change. Other tests cover a colour
 * change and the reset checkbox.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;
import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.widgets.WeatherWidget;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /** As the list dialog does: ask the listener, store the value when it agrees. */
    private static void change(Preference pref, Object value) {
        // Only list preferences get the value stored by this helper; for other kinds only the
        // listener runs, and list values must be Strings.
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value) && pref instanceof ListPreference)
            ((ListPreference) pref).setValue((String) value);
    }

    private static PrefsActivity open(WeatherApplication app) {
        // ThemeHelper's menu: "Configure prefs"
        return Robolectric.buildActivity(PrefsActivity.class, new Intent(app, PrefsActivity.class)).setup().get();
    }

    /** The next UpdaterData request sent with this action, or null. */
    private static Intent nextUpdate(WeatherApplication app, String action) {
        // Drains the started-service queue up to the first match; intents skipped on the way are
        // consumed, so a second call will not see them.
        Intent update;
        while ((update = shadowOf(app).getNextStartedService()) != null)
            if (action.equals(update.getAction())) return update;
        return null;
    }

    /** Today's high in a drawn row widget ("high°/low°"). */
    private static int widgetHigh(WeatherApplication app, int widgetId) {
        // Takes the first text shaped "high°/low°" and parses up to the first degree sign:
        // "-3°/-8°" gives -3.
        for (String text : AppViews.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)))
            if (text.matches("-?\\d+°/-?\\d+°")) return Integer.parseInt(text.substring(0, text.indexOf('°')));
        throw new AssertionError("no high/low in the widget");
    }

    @Test
    public void unitsAndDateFormatChangeWhatScreensAndWidgetsShow() throws Exception {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        // The pressure unit is saved before the screen opens, so its list must show KPA and its
        // summary on first load.
        app.getUpdater().pressureUnit = "KPA";
        app.getUpdater().save(app);
        // a 4x1 widget placed on the home screen and set up in WidgetConfig, drawn in the default unit (F)
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WeatherWidget.class);
        // Binds id 42 to WeatherWidget, so the apply button in WidgetConfig has a widget to set up
        // and draw.
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(42, info);
        Robolectric.buildActivity(WidgetConfig.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42))
                .setup().get().findViewById(R.id.wc_b_apply).performClick();
        // Applying the configuration queues a WIDGET_CONFIG update; running it draws the widget in
        // Fahrenheit.
        AppViews.runUpdate(nextUpdate(app, "WIDGET_CONFIG"));
        int fahrenheit = widgetHigh(app, 42);

        PrefsActivity prefs = open(app);
        ListPreference pressure = (ListPreference) prefs.findPreference("units_pressure");
        assertEquals("KPA", pressure.getValue());
        assertEquals("Kilopascal (kPa)", pressure.getSummary());

        change(prefs.findPreference("units_temp"), "C");
        change(prefs.findPreference("units_wind_speed"), "KN");
        change(pressure, "MMHG");
        change(prefs.findPreference("units_precipitation"), "CMH");
        change(prefs.findPreference("format_date"), "dd MMM");

        // The date format is kept in the stored value under key 107 as an SD00 entry between
        // commas.
        assertTrue(ProviderQueries.getStoredValue(app, 107).contains(",SD00:dd MMM,"));
        WeatherSettings stored = new WeatherSettings(app);
        assertEquals("C", stored.temperatureUnit);
        assertEquals("KN", stored.windSpeedUnit);
        assertEquals("MMHG", stored.pressureUnit);
        assertEquals("CMH", stored.precipitationUnit);
        // setValue in change() also writes the shared preference, so the stored unit and the
        // preference agree.
        assertEquals("MMHG", prefs.getPreferenceManager().getSharedPreferences().getString("units_pressure", null));
        // widgets and notifications are redrawn
        Intent update = nextUpdate(app, "PrefsActivity");
        assertNotNull(update);
        // A full UI update is requested; neither flag that limits the redraw to widgets or to
        // notifications is set.
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.UPDATE_UI", false));
        assertFalse(update.hasExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY"));
        assertFalse(update.hasExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY"));
        AppViews.runUpdate(update);
        // both shown values are truncated toward zero: up to 1°F (0.56°C) and 1°C apart
        assertEquals((fahrenheit - 32) / 1.8, widgetHigh(app, 42), 1.6);
        // the forecast list as the app opens it: "Wednesday, 16 Dec", "1°C\n-2°C" (late in the day the current "-1°C"), ..., "14.4-17.9 kn"
        ThemeHelper shown = AppViews.launch(null);
        Fragment content = shown.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content);
        // The first card's texts are joined with | so that one regex can check the order: day and
        // date, temperature in °C, then wind in knots.
        String list = String.join("|", AppViews.texts(content.getChildFragmentManager().findFragmentById(R.id.cv_first).getView()));
        assertTrue(list, list.matches("(?s)\\w+, \\d\\d \\w{3}\\|-?\\d+°C(\\n-?\\d+°C)?\\|.*\\|[\\d.-]+ kn\\|.*"));
    }

    @Test
    public void aWidgetColourChangeRedrawsTheWidgets() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PrefsActivity prefs = open(app);
        ((ColorPickerPreference) prefs.findPreference("color_widget_background")).setColor(0xff336699);
        assertNotNull(nextUpdate(app, "PrefsActivity"));
    }

    @Test
    public void resetStoresAndShowsBothTemperatureFlagsOff() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PrefsActivity prefs = open(app);
        // Both flags are switched on first, so the reset has something to turn off.
        change(prefs.findPreference("prefs_temp_precise"), true);
        change(prefs.findPreference("prefs_switch_temp2feelslike"), true);
        assertTrue(((CheckBoxPreference) prefs.findPreference("prefs_temp_precise")).isChecked());
        ((CheckBoxPreference) prefs.findPreference("prefs_advanced_reset")).setChecked(true);
        // WeatherSettings is built again to read the values the reset stored.
        WeatherSettings stored = new WeatherSettings(app);
        assertFalse(stored.preciseTemperature);
        assertFalse(stored.feelsLikeAsTemperature);
        assertFalse(((CheckBoxPreference) prefs.findPreference("prefs_temp_precise")).isChecked());
        assertFalse(((CheckBoxPreference) prefs.findPreference("prefs_switch_temp2feelslike")).isChecked());
        // The default of true makes the check fail unless the reset flag was written back as
        // false.
        assertFalse(prefs.getPreferenceManager().getSharedPreferences().getBoolean("prefs_advanced_reset", true));
    }
}
