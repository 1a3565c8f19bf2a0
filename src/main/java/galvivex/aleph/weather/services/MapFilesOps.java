/*
 * Clears cached map data only when the clear-on-exit preference is set. It deletes two map
 * directories under external storage and purges the osmdroid SQL tile cache. Otherwise the intent
 * does nothing, and any error is logged rather than thrown.
 */
package galvivex.aleph.weather.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.meteo.views.compare.MapFragment;

import org.osmdroid.tileprovider.modules.SqlTileWriter;

public class MapFilesOps extends IntentService
{
    public MapFilesOps()
    {
        super("FileOpsService");
    }

    /**
     * Works depth-first, deleting the children before their directory because a directory must be
     * empty to be deleted. The results of delete are ignored, so a file that cannot be removed
     * stays in place without notice.
     */
    private void deleteRecursively(File file)
    {
        if (file.isDirectory())
        {
            for (File child : file.listFiles())
            {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            SharedPreferences sp = getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
            if (sp.getBoolean(getString(R.string.prefs_map_clear_on_exit), false))
            {
                File mainDir = new File(Environment.getExternalStorageDirectory() + MapFragment.MAPS_MAIN_DIR);
                deleteRecursively(mainDir);
                File mapsDir = new File(Environment.getExternalStorageDirectory() + MapFragment.MAPS_DIR);
                deleteRecursively(mapsDir);

                SqlTileWriter ts = new SqlTileWriter();
                ts.purgeCache();
                // The writer exists only for this purge and is detached immediately afterwards.
                ts.onDetach();
            }
        } catch (Throwable thr)
        {
            WeatherApplication.logError("FileOpsService", "fo", thr);
        }
    }
}
