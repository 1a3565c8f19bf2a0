package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.other.MultiSelectListPreferenceCompat;

@RunWith(RobolectricTestRunner.class)
public class CustomViewOptionsTest {

    /** The intent AppView_TopInfoPanel sends from its options menu for the shown content type. */
    private static CustomViewOptions open(WeatherApplication app, ThemeHelper.ViewType content) {
        Intent intent = new Intent(app, CustomViewOptions.class);
        intent.putExtra("location_id", -1);
        intent.putExtra("view_type", CustomViewFragment.PanelMode.TB_PANEL.name());
        intent.putExtra("sub_types", new String[] {CustomViewFragment.FrameType.MIX_FRAME.name(), content.name()});
        return Robolectric.buildActivity(CustomViewOptions.class, intent).setup().get();
    }

    @Test
    public void listFieldsAndPanelsChosenAreWhatTheListScreenReads() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        CustomViewOptions options = open(app, ThemeHelper.ViewType.WEATHER_VERTICAL_LIST);
        MultiSelectListPreferenceCompat fields = (MultiSelectListPreferenceCompat) options.findPreference("prefs_elems_list");
        String chosen = fields.getEntryValues()[0] + "|" + fields.getEntryValues()[2];
        fields.setValue(chosen);
        ListPreference panels = (ListPreference) options.findPreference("generic__VLIST__p_frames");
        panels.setValue("1");
        assertNull(options.findPreference("prefs_elems_compare"));

        SharedPreferences sp = app.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
        assertEquals(chosen, sp.getString("prefs_elems_list", null));
        assertEquals("1", sp.getString("generic__VLIST__p_frames", null));
    }

    @Test
    public void theTableScreenGetsItsOwnFieldsAndPanels() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        CustomViewOptions options = open(app, ThemeHelper.ViewType.WEATHER_COMPARE_TABLE);
        assertNotNull(options.findPreference("prefs_elems_compare"));
        assertNotNull(options.findPreference("generic__CMPT__p_frames"));
        assertNull(options.findPreference("prefs_elems_list"));
    }
}
