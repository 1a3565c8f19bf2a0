/*
 * Shows a MapFragment for the location id passed in the intent. It keeps both the id and the
 * fragment across recreation through the saved state.
 */
package galvivex.aleph.weather.meteo.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.meteo.views.compare.MapFragment;

public class WeatherMap extends FragmentActivity {

    /**
     * −1 when no location_id extra is supplied.
     */
    private int locationId = -1;
    private Fragment innerFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, "WeatherMap", true, true, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic);

        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                locationId = extras.getInt("location_id", -1);
            }
        }

        if (savedInstanceState != null) {
            // A saved id overrides the intent's and falls back to it when absent.
            locationId = savedInstanceState.getInt("wm_location_id", locationId);
            // Reuses the restored fragment instead of adding a second one to the container.
            innerFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment");
        } else {
            innerFragment = MapFragment.newInstance(locationId, true);
            getSupportFragmentManager().beginTransaction().add(R.id.generic_ll, innerFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // The key matches the one read back in onCreate.
            savedInstanceState.putInt("wm_location_id", locationId);
            if (innerFragment != null) {
                getSupportFragmentManager().putFragment(savedInstanceState, "inner_fragment", innerFragment);
            }
            super.onSaveInstanceState(savedInstanceState);
        } catch (Throwable t) {
            // Errors while saving are logged rather than thrown.
            WeatherApplication.logError("WeatherMap", "ss", t);
        }
    }
}
