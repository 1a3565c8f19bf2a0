/*
 * Tests the theme preferences screen on Robolectric. The first test chooses the "CUSTOM" theme,
 * which unlocks the background colour picker, and sets a colour there. It pauses the screen and
 * reads the colour back through AppSettings. It then launches the app through StartUP, replays the
 * intent that StartUP starts into AppView_TopInfoPanel, and checks the colour on the main screen's
 * background view. The second test picks a different icon set the way a user would. It then checks
 * the preference, the value the app stores under key 107, and the "PrefsThemes" service request
 * that asks for a full UI update.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;
import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.other.IconsetSelectorPreference;
import galvivex.aleph.weather.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PrefsThemesTest {

    /**
     * An opaque ARGB colour. It is set on the picker and expected back unchanged from both
     * AppSettings and the main screen's ColorDrawable.
     */
    private static final int CHOSEN = 0xff112233;

    @Test
    public void customColoursShowOnTheMainScreen() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        // setup() creates, starts and resumes the activity so its preferences are inflated; the
        // controller is kept so the screen can be paused later.
        ActivityController<PrefsThemes> themes = Robolectric.buildActivity(PrefsThemes.class, new Intent(app, PrefsThemes.class)).setup();
        PrefsThemes screen = themes.get();
        ColorPickerPreference background = (ColorPickerPreference) screen.findPreference(app.getString(R.string.prefs_color_app_background));
        // a preset theme on a plain colour background locks the pickers; "Custom" frees them
        assertFalse(background.isEnabled());
        ((ListPreference) screen.findPreference(app.getString(R.string.prefs_color_app_themes))).setValue("CUSTOM");
        assertTrue(background.isEnabled());
        background.setColor(CHOSEN);
        // The next assertion expects the colour to be stored in AppSettings once the screen has
        // paused, so the pause must come before it.
        themes.pause();
        assertEquals(CHOSEN, new AppSettings(app).colorAppBackground);

        // StartUP is launched as the launcher would launch it and shows nothing itself; the
        // activity it starts is read back from its shadow.
        StartUP start = Robolectric.buildActivity(StartUP.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent main = shadowOf(start).getNextStartedActivity();
        // The started intent is replayed into AppView_TopInfoPanel, and the result is cast to
        // ThemeHelper, so the panel must be a ThemeHelper.
        ThemeHelper shown = (ThemeHelper) Robolectric.buildActivity(AppView_TopInfoPanel.class, main).setup().get();
        // Idling the main looper runs the work the panel posted, so the background is applied
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // gmv_background must carry a ColorDrawable; any other drawable type throws
        // ClassCastException and fails the test.
        assertEquals(CHOSEN, ((ColorDrawable) shown.findViewById(R.id.gmv_background).getBackground()).getColor());
    }

    @Test
    public void anotherIconSetIsStoredAndRedrawsWidgetsAndNotifications() {
        WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
        PrefsThemes screen = Robolectric.buildActivity(PrefsThemes.class, new Intent(app, PrefsThemes.class)).setup().get();
        IconsetSelectorPreference icons = (IconsetSelectorPreference) screen.findPreference("themes_weather_icon");
        // The loop keeps the last listed key that differs from this one, so any second icon set
        // will do.
        String before = app.getUpdater().iconSetKey;
        String other = null;
        for (IconsetSelectorPreference.IconsetEntry entry : IconsetSelectorPreference.getIconsets(app))
            if (!entry.key.equals(before)) other = entry.key;
        // If only one icon set is offered, other stays null and the test stops here with this
        // message.
        assertNotNull("a second icon set is offered", other);
        // as the user picks it: tap the row, then the set in its dialog
        android.widget.ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == icons) screen.getPreferenceScreen().onItemClick(null, null, i, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.List<IconsetSelectorPreference.IconsetEntry> sets = IconsetSelectorPreference.getIconsets(app);
        // The dialog rows are taken to follow the order of getIconsets, so the index of the chosen
        // key in that list is the row that gets clicked.
        for (int i = 0; i < sets.size(); i++)
            if (sets.get(i).key.equals(other)) dialog.getListView().performItemClick(null, i, 0);
        assertEquals(other, icons.getSelectedIconset());
        // The stored value must contain "OG02:" followed by the new key and a comma; for a set
        // keyed "abc" it must contain "OG02:abc,".
        assertTrue(ProviderQueries.getStoredValue(app, 107).contains("OG02:" + other + ","));
        Intent update = shadowOf(app).getNextStartedService();
        while (update != null && !"PrefsThemes".equals(update.getAction())) update = shadowOf(app).getNextStartedService();
        assertNotNull(update);
        assertTrue(update.getBooleanExtra("galvivex.aleph.weather.UPDATE_UI", false));
        // The request asks for a UI update and carries no widgets-only flag, so the update is not
        // limited to widgets.
        assertFalse(update.hasExtra("galvivex.aleph.weather.UPDATE_WIDGETS_ONLY"));
    }
}
