/*
 * Checks that launching StartUP with ACTION_MAIN starts AppView_TopInfoPanel, with the
 * "content_type" extra set to the name of WEATHER_VERTICAL_LIST as the default view.
 */
package galvivex.aleph.weather.meteo.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUPTest {

    @Test
    public void launchOpensTheDefaultInterfaceStyleWithTheHomeView() {
        StartUP start = Robolectric.buildActivity(StartUP.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AppView_TopInfoPanel.class.getName(), next.getComponent().getClassName());
        // The view is passed as the enum constant's name string, not its ordinal.
        assertEquals(ThemeHelper.ViewType.WEATHER_VERTICAL_LIST.name(), next.getStringExtra("content_type"));
    }
}
