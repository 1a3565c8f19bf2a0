/*
 * Checks under Robolectric that the application context reports the package name
 * galvivex.aleph.weather and that its string resources resolve, with app_name reading "Weather".
 */
package galvivex.aleph.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourcesComeFromTheResourcePackage() {
        assertEquals("galvivex.aleph.weather", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("Weather", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
