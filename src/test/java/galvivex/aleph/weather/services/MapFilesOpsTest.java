/*
 * Plants one empty tile in each of the two map cache folders under external storage, then runs
 * MapFilesOps twice. The folders must survive while prefs_map_clear_on_exit is unset and be gone
 * once it is true.
 */
package galvivex.aleph.weather.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import galvivex.aleph.weather.meteo.views.compare.MapFragment;

@RunWith(RobolectricTestRunner.class)
public class MapFilesOpsTest {

    private static File tile(String dir) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory() + dir + "tiles/1/2/3.png");
        // The && makes the assertion fail when mkdirs returns false, which it also does for a
        // folder that already exists, so each tile folder must be new.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        return file;
    }

    @Test
    public void leavingTheMapClearsItsCacheFoldersOnlyWhenSetTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File map = tile(MapFragment.MAPS_DIR);
        File main = tile(MapFragment.MAPS_MAIN_DIR);

        // as ThemeHelper starts it when the map view is left
        IntentServices.run(MapFilesOps.class, new Intent(app, MapFilesOps.class));
        assertTrue("setting off: kept", map.exists() && main.exists());

        // commit writes synchronously, so the service run that follows reads the new value.
        app.getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("prefs_map_clear_on_exit", true).commit();
        IntentServices.run(MapFilesOps.class, new Intent(app, MapFilesOps.class));
        // The whole folders are gone, not only the tile files in them.
        assertFalse(new File(Environment.getExternalStorageDirectory() + MapFragment.MAPS_DIR).exists());
        assertFalse(new File(Environment.getExternalStorageDirectory() + MapFragment.MAPS_MAIN_DIR).exists());
    }
}
