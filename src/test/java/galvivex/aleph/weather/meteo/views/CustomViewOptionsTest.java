/*
 * Checks that choices made on the options screen of a content view change what the main screen
 * shows next. open starts CustomViewOptions with the menu's extras: location id -1, the TB_PANEL
 * mode, and an array holding the MIX_FRAME frame followed by the content type. Values set on the
 * screen's preferences are read by the screen that AppViews.launch then opens. panel finds a child
 * fragment of the content fragment by id, so that its texts can be collected and checked.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.other.MultiSelectListPreferenceCompat;

@RunWith(RobolectricTestRunner.class)
public class CustomViewOptionsTest {

    /** The intent AppView_TopInfoPanel sends from its options menu for the shown content type. */
    private static CustomViewOptions open(WeatherApplication app, ThemeHelper.ViewType content) {
        Intent intent = new Intent(app, CustomViewOptions.class);
        intent.putExtra("location_id", -1);
        intent.putExtra("view_type", CustomViewFragment.PanelMode.TB_PANEL.name());
        // The order matters: the frame type comes first and the content type second.
        intent.putExtra("sub_types", new String[] {CustomViewFragment.FrameType.MIX_FRAME.name(), content.name()});
        return Robolectric.buildActivity(CustomViewOptions.class, intent).setup().get();
    }

    private static Fragment panel(ThemeHelper shown, int id) {
        return shown.getSupportFragmentManager().findFragmentById(R.id.tb_fl_content).getChildFragmentManager().findFragmentById(id);
    }

    @Test
    @Config(qualifiers = "large") // room for two panels in portrait
    public void listFieldsAndPanelsChosenChangeTheListScreen() throws Exception {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        CustomViewOptions options = open(app, ThemeHelper.ViewType.WEATHER_VERTICAL_LIST);
        MultiSelectListPreferenceCompat fields = (MultiSelectListPreferenceCompat) options.findPreference("prefs_elems_list");
        // The value is a '|'-joined list of entry values, so exactly two fields are chosen and all
        // others are dropped.
        fields.setValue(fields.getEntryValues()[2] + "|" + fields.getEntryValues()[4]); // wind, pressure
        ListPreference panels = (ListPreference) options.findPreference("generic__VLIST__p_frames");
        // A single panel is the default, and setting "2" asks for a second one.
        assertEquals("1", panels.getValue());
        panels.setValue("2");
        // The table's field list is absent when the content is the vertical list, so each content
        // type offers only its own fields.
        assertNull(options.findPreference("prefs_elems_compare"));

        // the list as the app opens it: by default precipitation, wind, humidity ("73-98%") in one panel
        ThemeHelper shown = AppViews.launch(null);
        // Joining the panel's texts with '|' means that a unit followed by '|' ends a text, which
        // the next assertion uses.
        String list = String.join("|", AppViews.texts(panel(shown, R.id.cv_first).getView()));
        assertTrue(list, list.contains(" mph|") && list.contains(" inHg"));
        // No '%' anywhere means the default humidity field is no longer shown.
        assertFalse(list, list.contains("%"));
        // The large-screen qualifier gives room for the second panel, which must be visible and
        // show hourly content.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.cv_second).getVisibility());
        assertEquals(DBContentProvider.InfoType.TIME_HOURLY, ((ItemHolder) panel(shown, R.id.cv_second)).getContentType());
    }

    @Test
    public void theTableScreenShowsItsOwnChosenFields() throws Exception {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        AppViews.placeWithWeather("Testville", 52.5, 13.4);
        // Storing the table style and home view before the launch below makes the screen open on
        // the comparison table.
        AppViews.storeStyle("TA_PANEL", ThemeHelper.ViewType.WEATHER_COMPARE_TABLE.name());
        CustomViewOptions options = open(app, ThemeHelper.ViewType.WEATHER_COMPARE_TABLE);
        MultiSelectListPreferenceCompat fields = (MultiSelectListPreferenceCompat) options.findPreference("prefs_elems_compare");
        // A single entry value with no '|' selects pressure alone.
        fields.setValue(fields.getEntryValues()[4].toString()); // pressure
        // For table content the panel-count preference is keyed with CMPT, and the list's field
        // choice is hidden.
        assertNotNull(options.findPreference("generic__CMPT__p_frames"));
        assertNull(options.findPreference("prefs_elems_list"));

        String table = String.join("|", AppViews.texts(panel(AppViews.launch(null), R.id.cv_first).getView()));
        // Only pressure remains, so neither the wind unit nor any '%' may appear.
        assertTrue(table, table.contains(" inHg|"));
        assertFalse(table, table.contains(" mph") || table.contains("%"));
    }
}
