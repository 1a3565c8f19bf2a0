/*
 * Activity that shows one stored place, chosen by id, inside a PlaceInfoFragment, with back and
 * delete controls. The id comes from the launching intent's location_id extra. It is carried
 * across recreation together with the fragment, so a restored instance reuses the saved fragment
 * instead of adding another. Delete asks for confirmation, removes the row through the content
 * provider and closes the screen. Through CountProvider the activity hands out increasing numbers
 * from a counter shared by all instances.
 */
package galvivex.aleph.weather.meteo.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.PlaceInfoFragment;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.WeatherColors;

public class LocationEdit extends FragmentActivity implements CountProvider {
    /**
     * Static, so numbering continues across instances and recreations: the first call returns 100,
     * the next 101, and so on. The atomic increment keeps the values distinct across threads.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(100);

    /**
     * Stays -1 when no id was passed, and the fragment and the delete then receive -1.
     */
    private int locationId = -1;
    private Fragment innerFragment = null;

    @Override
    public int getCount() {
        return idCounter.getAndIncrement();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, "LocationEdit", false, true, false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_edit);

        Intent intent = getIntent();
        if (null != intent) {
            Bundle extras = intent.getExtras();
            if (null != extras) {
                locationId = extras.getInt("location_id", -1);
            }
        }

        // A saved bundle takes priority over the intent. The fragment is fetched by key rather
        // than created, because the fragment manager re-adds it on recreation.
        if (savedInstanceState != null) {
            locationId = savedInstanceState.getInt("le_location_id", locationId);
            innerFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment");
        } else {
            innerFragment = PlaceInfoFragment.newInstance(locationId);
            getSupportFragmentManager().beginTransaction().add(R.id.le_frame_fragment, innerFragment).commit();
        }

        AppSettings info = new AppSettings(this);
        int background_color = WeatherColors.withAlpha(info.colorAppBackground, 255);

        ViewGroup vg = (ViewGroup) findViewById(R.id.le_ll_main);
        vg.setBackgroundColor(background_color);

        vg = (ViewGroup) findViewById(R.id.le_ll_panel);
        vg.setBackgroundColor(info.colorAppInterface);

        ImageView imageView = (ImageView) findViewById(R.id.le_iv_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.le_tv_title);
        textView.setTextColor(info.colorAppText);

        imageView = (ImageView) findViewById(R.id.le_iv_delete);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alert = new AlertDialog.Builder(LocationEdit.this);

                alert.setTitle(R.string.text_Delete_location);
                alert.setMessage(R.string.text_AreYouSure);

                alert.setPositiveButton(getApplicationContext().getString(android.R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String[] deleteArgs = new String[1];
                                deleteArgs[0] = Integer.toString(locationId);
                                // Deletes the rows whose column a equals the id as a string, then
                                // closes the screen. The delete runs on the UI thread.
                                getApplicationContext().getContentResolver().delete(
                                        Uri.withAppendedPath(DBContentProvider.contentUri,
                                                "location_delete"), "a=?", deleteArgs);
                                dialog.dismiss();
                                finish();
                            }
                        });
                alert.setNegativeButton(getApplicationContext().getString(android.R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alertdlg = alert.create();
                alertdlg.show();

            }
        });
    }

    @Override
    public void onDestroy() {
        try {
            // The fragment is removed with state loss allowed, and any error is logged rather than
            // thrown.
            if (innerFragment != null) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(innerFragment);
                ft.commitAllowingStateLoss();
                innerFragment = null;
            }
        } catch (Throwable thr2) {
            WeatherApplication.logError("LocationEdit", "de", thr2);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the id and a fragment reference under the keys that onCreate reads back. Any
        // failure, including one in super, is logged and swallowed.
        try {
            outState.putInt("le_location_id", locationId);
            if (innerFragment != null)
                getSupportFragmentManager().putFragment(outState, "inner_fragment", innerFragment);

            super.onSaveInstanceState(outState);
        } catch (Throwable thr2) {
            WeatherApplication.logError("LocationEdit", "ss", thr2);
        }
    }
}
