/*
 * Shows a WeatherExtendedFragment in portrait only, passing the launching intent's extras as its
 * arguments. It also acts as the fragment's CountProvider, handing out rising ids.
 */
package galvivex.aleph.weather.meteo.views;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;

public class WeatherExtInfoView extends FragmentActivity implements CountProvider {

    // Ids for the fragment's loader and views (the fragment requires a CountProvider host).
    private int idCounter = 100;

    @Override
    public int getCount() {
        // Post-increment returns 100, 101, 102… so each call gets a new value.
        return idCounter++;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, "weiv", false, true, false);
        super.onCreate(savedInstanceState);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape closes this activity immediately, before any layout is set.
            finish();
            return;
        }
        setContentView(R.layout.generic);
        WeatherExtendedFragment extendedFragment;
        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so none is duplicated.
        if (savedInstanceState == null) {
            extendedFragment = new WeatherExtendedFragment();
            Bundle args = getIntent().getExtras();
            extendedFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.generic_ll, extendedFragment).commit();
        }
    }
}
