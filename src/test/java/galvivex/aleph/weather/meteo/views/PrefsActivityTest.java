package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherFormatter.WeatherField;
import galvivex.aleph.weather.settings.WeatherSettings;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /** As the list dialog does: ask the listener, store the value when it agrees. */
    private static void change(Preference pref, Object value) {
        if (pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value) && pref instanceof ListPreference)
            ((ListPreference) pref).setValue((String) value);
    }

    private static PrefsActivity open(WeatherApplication app) {
        // ThemeHelper's menu: "Configure prefs"
        return Robolectric.buildActivity(PrefsActivity.class, new Intent(app, PrefsActivity.class)).setup().get();
    }

    /** The next UpdaterData request this screen sent, or null. */
    private static Intent nextUpdate(WeatherApplication app) {
        Intent update;
        while ((update = shadowOf(app).getNextStartedService()) != null)
            if ("PrefsActivity".equals(update.getAction())) return update;
        return null;
    }

    @Test
    public void unitsAndDateFormatChangeWhatScreensAndWidgetsShow() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        app.getUpdater().pressureUnit = "KPA";
        app.getUpdater().save(app);
        PrefsActivity prefs = open(app);
        ListPreference pressure = (ListPreference) prefs.findPreference("units_pressure");
        assertEquals("KPA", pressure.getValue());
        assertEquals("Kilopascal (kPa)", pressure.getSummary());

        change(prefs.findPreference("units_temp"), "C");
        change(prefs.findPreference("units_wind_speed"), "KN");
        change(pressure, "MMHG");
        change(prefs.findPreference("units_precipitation"), "CMH");
        change(prefs.findPreference("format_date"), "dd MMM");

        assertTrue(ProviderQueries.getStoredValue(app, 107).contains(",SD00:dd MMM,"));
        WeatherSettings stored = new WeatherSettings(app);
        assertEquals("C", stored.temperatureUnit);
        assertEquals("KN", stored.windSpeedUnit);
        assertEquals("MMHG", stored.pressureUnit);
        assertEquals("CMH", stored.precipitationUnit);
        assertEquals("MMHG", prefs.getPreferenceManager().getSharedPreferences().getString("units_pressure", null));
        // the forecast screens format with the app's settings
        assertEquals("20°", WeatherFormatter.formatDayValue(app.getUpdater(), new AppSettings(app), 293.71, WeatherField.TEMP_CURRENT, false).toString());
        change(prefs.findPreference("units_temp"), "F");
        assertEquals("69°", WeatherFormatter.formatDayValue(app.getUpdater(), new AppSettings(app), 293.71, WeatherField.TEMP_CURRENT, false).toString());
        // widgets and notifications are redrawn
        Intent update = nextUpdate(app);
        assertNotNull(update);
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.UPDATE_UI", false));
        assertFalse(update.hasExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY"));
        assertFalse(update.hasExtra("galvivex.aleph.weather.UPDATE_NTFY_ONLY"));
    }

    @Test
    public void aWidgetColourChangeRedrawsTheWidgets() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PrefsActivity prefs = open(app);
        ((ColorPickerPreference) prefs.findPreference("color_widget_background")).setColor(0xff336699);
        assertNotNull(nextUpdate(app));
    }

    @Test
    public void resetStoresAndShowsBothTemperatureFlagsOff() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PrefsActivity prefs = open(app);
        change(prefs.findPreference("prefs_temp_precise"), true);
        change(prefs.findPreference("prefs_switch_temp2feelslike"), true);
        assertTrue(((CheckBoxPreference) prefs.findPreference("prefs_temp_precise")).isChecked());
        ((CheckBoxPreference) prefs.findPreference("prefs_advanced_reset")).setChecked(true);
        WeatherSettings stored = new WeatherSettings(app);
        assertFalse(stored.showNotification);
        assertFalse(stored.generalFlagBg04);
        assertFalse(((CheckBoxPreference) prefs.findPreference("prefs_temp_precise")).isChecked());
        assertFalse(((CheckBoxPreference) prefs.findPreference("prefs_switch_temp2feelslike")).isChecked());
        assertFalse(prefs.getPreferenceManager().getSharedPreferences().getBoolean("prefs_advanced_reset", true));
    }
}
