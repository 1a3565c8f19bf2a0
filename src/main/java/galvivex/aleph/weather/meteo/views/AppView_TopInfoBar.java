/*
 * Runs the weather screen with a top information bar, a row of menu items that choose the inner
 * content, and a small panel that cycles through weather, sun and moon elements. A menu click
 * stores the new viewType, sets reloadPending and restarts the locations loader. onLocationsLoaded
 * then builds the current Place, swaps the inner fragment when needed, styles the location name
 * and menu, and restarts the extended loader. That loader's result reaches bindCurrentWeather,
 * which fills every view of the bar. The element panel moves by slideIndex, either through
 * AnimationHandler's timed messages or through FlingGestureListener swipes, and both share the
 * animate flags.
 */
package galvivex.aleph.weather.meteo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.callbacks.ViewEventListener;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.meteo.views.compare.CustomViewFragment;
import galvivex.aleph.weather.meteo.views.compare.LocationsListFragment;
import galvivex.aleph.weather.meteo.views.compare.MeteoVerticalListFragment;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.other.MoonPhaseCalculator;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.BitmapUtils;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

public class AppView_TopInfoBar extends ThemeHelper implements ViewEventListener, OverlaySource,
      LocationsListFragment.RowClickListener, LocationsListFragment.SelectionPolicy, MeteoVerticalListFragment.RowClickCallback,
      MeteoVerticalListFragment.IsNeedSelection {
      
   /**
    * Created in onCreate only when the layout has the tib_swipe_info frame; the frame's touch
    * listener feeds every event to it.
    */
   private GestureDetector gestureDetector = null;
   /**
    * Element now shown in the swipe panel, as the slide methods move it: 0 is
    * tib_elem_weather_one, 1 is tib_elem_weather_two, 2 is tib_elem_sun and 3 is tib_elem_moon.
    */
   private int slideIndex = 0;
   /**
    * Read from preferences in onCreate and applyBackground, and cleared in onPause;
    * AnimationHandler slides only while it is true.
    */
   private boolean animateEnabled = true;
   /**
    * When true, the timed cycle stops once the panel is back at its first weather slot, so it runs
    * through the elements once.
    */
   private boolean animateOnce = true;
   /**
    * True when the layout has tib_elem_weather_one. Then the cycle is 0, 1, 2, 3, 0; otherwise
    * slot 0 is never used and the cycle is 1, 2, 3, 1.
    */
   private boolean singleWeatherPanel = true;
   /**
    * Set by any touch on the panel, by a gesture that is not a vertical swipe, or after one full
    * cycle in once mode. It is saved across instance-state restores, so a stopped once-cycle does
    * not restart after recreation.
    */
   private boolean animateStopped = false;
   /**
    * Time of the last accepted downward swipe, or 0. Two downward swipes within 600 ms can restart
    * the timed cycle.
    */
   private long lastSwipeTime = 0;
   /**
    * Asks the next onLocationsLoaded to reload the inner content even when the location has not
    * changed.
    */
   private boolean reloadPending = false;
   /**
    * Set on a fresh start and after a location is added or edited; needsLocation once no location
    * is stored. Both are only written here.
    */
   private boolean reloadFlag = false;
   private boolean needsLocation = false;
   /**
    * Passed to switchFragment as its second argument. Set by the current-info menu item and on
    * resume while that view is active, and cleared after every locations load, found or not.
    */
   private boolean extVerticalPending = false;
   /**
    * From the prefs_selector_show_temp preference; when false, the action-bar temperature text is
    * set to an empty string.
    */
   private boolean showTemperature = true;
   /**
    * Lives as long as the activity; onPause removes all its pending messages, and applyBackground
    * posts the first one again.
    */
   private final AnimationHandler animationHandler = new AnimationHandler(this);
   /**
    * True from the end of onResumeFragments until the next onPause.
    */
   public boolean resumed = false;
   /**
    * Attached to ta_ll_all_content in onCreate, and returned by getOverlay; it stays null when
    * that panel is absent.
    */
   TouchGestureListener touchListener = null;
   /**
    * Set in onBackPressed so that timed messages still queued do nothing while the activity
    * closes.
    */
   private boolean exiting = false;
   
   /**
    * Gives the selected color to the one menu item whose id equals item, and gives the selector
    * drawable back to the other five. The alpha is 255 for the COLOR theme and 112 otherwise.
    * Items missing from the layout are skipped. An id that matches none of the six resets all of
    * them to the selector.
    */
   @SuppressWarnings("deprecation")
   private void highlightMenuItem(int item) {
      int color = WeatherColors.withAlpha(appSettings.colorAppSelector, 
         "COLOR".equals(appSettings.backgroundTheme) ? 255: 112);
      
      View menuItem = findViewById(R.id.menu_rl_currinfo);
      if (menuItem != null) {
         if (item != menuItem.getId()) {
            menuItem.setBackgroundResource(R.drawable.view_selector);
         } else {
            menuItem.setBackgroundColor(color);
         }
      }

      menuItem = findViewById(R.id.menu_ll_places);
      if (menuItem != null) {
         if (item != menuItem.getId()) {
            menuItem.setBackgroundResource(R.drawable.view_selector);
         } else {
            menuItem.setBackgroundColor(color);
         }
      }
      menuItem = findViewById(R.id.menu_ll_list);
      if (menuItem != null) {
         if (item != menuItem.getId()) {
            menuItem.setBackgroundResource(R.drawable.view_selector);
         } else {
            menuItem.setBackgroundColor(color);
         }
      }
      menuItem = findViewById(R.id.menu_ll_compare);
      if (menuItem != null) {
         if (item != menuItem.getId()) {
            menuItem.setBackgroundResource(R.drawable.view_selector);
         } else {
            menuItem.setBackgroundColor(color);
         }
      }
      menuItem = findViewById(R.id.menu_ll_map);
      if (menuItem != null) {
         if (item != menuItem.getId()) {
            menuItem.setBackgroundResource(R.drawable.view_selector);
         } else {
            menuItem.setBackgroundColor(color);
         }
      }
      menuItem = findViewById(R.id.menu_ll_charts);
      if (menuItem != null) {
         if (item != menuItem.getId()) {
            menuItem.setBackgroundResource(R.drawable.view_selector);
         } else {
            menuItem.setBackgroundColor(color);
         }
      }
   }


   /**
    * Fills the bar from the first row of the extended cursor only; a null or empty cursor leaves
    * every view as it was. Each view is looked up and skipped when the layout lacks it, so a
    * layout may show any subset of fields. Text views get the app text color, and the shared app
    * typeface is set only when the view's typeface is not that same object. Numeric columns go
    * through WeatherFormatter or WeatherUnits with the updater settings, and string columns that
    * are empty show "---".
    */
   @SuppressWarnings("deprecation")
   private void bindCurrentWeather(Cursor cursor) {
      int sourceIndex = -1;
      if (cursor == null) return;
      // handle current row, set the values
      if (!cursor.moveToFirst()) return;
      WeatherApplication app = (WeatherApplication) getApplication();
      // get weather updater settings
      WeatherSettings meteoSettings = app.getUpdater();
      // current description
      TextView tv = (TextView)findViewById(R.id.tib_weather_desc);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         tv.setText(cursor.getString(cursor.getColumnIndex("w_desc")));
      }
       // weather icon
      ImageView iv = (ImageView)findViewById(R.id.tib_iv_curr);
      if (iv != null) {
         // Cache lookup keyed by place, row _id and w_id; when it returns null, the image and its
         // description keep their previous values.
         Drawable icon = ((WeatherApplication) getApplication()).getCache().getIconAt(currentPlace, 
            cursor.getLong(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("w_id")), 
            location,  appSettings.getIconFor(location));
         if (icon != null) {
            iv.setImageDrawable(icon);
            iv.setContentDescription(cursor.getString(cursor.getColumnIndex("w_desc")));
         }
      }
      // The source column picks the credit text kept in sourceName and the powered-by element
      // updated next.
      sourceIndex = cursor.getInt(cursor.getColumnIndex("source"));
      sourceName = WeatherFormatter.sourceCredit(sourceIndex, true);
      ThemeHelper.updatePoweredBy((WeatherApplication) getApplication(), this, sourceIndex);
      // current temperature
      tv = (TextView)findViewById(R.id.tib_tv_curr);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         // The temp_high column is formatted as the current temperature. Its plain text is copied
         // to ab_tv_currtemp, but only inside this block, so the action-bar value is refreshed
         // only when tib_tv_curr exists too.
         SpannableString tempCurrent = WeatherFormatter.formatDayValue(meteoSettings, appSettings, 
            cursor.getDouble(cursor.getColumnIndex("temp_high")), WeatherFormatter.WeatherField.TEMP_CURRENT, true);
         tv.setText(tempCurrent);
         tv = (TextView)findViewById(R.id.ab_tv_currtemp);
         if (tv != null) tv.setText(showTemperature ? tempCurrent.toString() : "");
      }
      // text conditions
      tv = (TextView)findViewById(R.id.tib_tv_textcond);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface());
      }
      // feels like temperatures
      tv = (TextView)findViewById(R.id.tib_tv_fl);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         // The label reads "Temperature" instead of "Feels like" when the updater shows the
         // feels-like value as the temperature.
         tv.setText(!meteoSettings.feelsLikeAsTemperature ? getString(R.string.title_Feels_like) : getString(R.string.text_Temperature));
      }
      tv = (TextView)findViewById(R.id.tib_tv_feels);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         // feelslike_str holds pipe-separated values, and only the first field is parsed and
         // shown.
         String values[] = cursor.getString(cursor.getColumnIndex("feelslike_str")).split("\\|");
         if (values.length > 0) tv.setText(WeatherFormatter.formatDayValue(meteoSettings, appSettings, Double.parseDouble(values[0]), 
            WeatherFormatter.WeatherField.TEMP_FEELSLIKE_CURRENT, true));
      }
      // wind
      String windSpeed = cursor.getString(cursor.getColumnIndex("wind_speed_str"));
      tv = (TextView)findViewById(R.id.tib_tv_wind);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         // With a wind style other than ARROW, the wind_deg text and a space come before the
         // speed, because no arrow image shows the direction. For example, style TEXT gives the
         // degree text, a space and the speed, while style ARROW gives the speed alone. An empty
         // speed string shows "---" in either style.
         tv.setText(windSpeed.length() > 0 ? ((!"ARROW".equals(meteoSettings.windDirectionStyle) ? 
            cursor.getString(cursor.getColumnIndex("wind_deg")) + " " : "") + windSpeed) : "---");
      }
      int windDeg = cursor.getInt(cursor.getColumnIndex("wi_deg"));
      iv = (ImageView)findViewById(R.id.tib_wind_image);
      if (iv != null) {
         // The arrow is drawn only for ARROW style with a known speed, turned by wi_deg plus 180
         // and wrapped once. For example, 270 becomes 450 and then 90, while 180 stays at 360
         // because only values above 360 are reduced. Otherwise the plain wind icon is shown.
         if (windSpeed.length() > 0 && "ARROW".equals(meteoSettings.windDirectionStyle)) {
            // rotate the wind direction image
            int rotation = windDeg + 180;
            if (rotation > 360) rotation -= 360;
            Bitmap windArrow = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.wind_dir_small);
            iv.setImageDrawable(BitmapUtils.rotatedDrawable(getApplicationContext(), windArrow, rotation));
         } else 
            iv.setImageResource(R.drawable.wind);
      }
      // precipitation
      tv = (TextView)findViewById(R.id.tib_tv_precipitation);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         double prec = cursor.getDouble(cursor.getColumnIndex("precipitation"));
         // Amounts under 0.5 show "---" with the rain icon. From 0.5 up, the snow icon shows when
         // the snow column is non-empty, and the rain icon shows when the rain column is non-empty
         // or snow is empty, so at least one icon is always visible. For example, snow "x" with
         // rain "" shows only snow, and both empty shows only rain.
         if (prec >= 0.5) {
            tv.setText(WeatherUnits.formatPrecipitation(getApplicationContext(), prec, meteoSettings.precipitationUnit, true));
            // rain/snow
            String val = cursor.getString(cursor.getColumnIndex("snow"));
            View ellipse = findViewById(R.id.tib_snow_image);
            if (ellipse != null)
               ellipse.setVisibility(val.length() > 0 ? View.VISIBLE : View.GONE);
            val = cursor.getString(cursor.getColumnIndex("rain"));
            ellipse = findViewById(R.id.tib_rain_image);
            if (ellipse != null)
               ellipse.setVisibility(val.length() > 0 || (cursor.getString(cursor.getColumnIndex("snow")).length() == 0) ?
                  View.VISIBLE : View.GONE);
         } else {
            View ellipse = findViewById(R.id.tib_rain_image);
            if (ellipse != null) ellipse.setVisibility(View.VISIBLE);
            tv.setText("---");
         }
      }

      // get current tz locale
      Locale locale = meteoSettings.getLocale();

      // sunrise
      long sunrise = cursor.getLong(cursor.getColumnIndex("sunrise"));
      // sunset
      long sunset = cursor.getLong(cursor.getColumnIndex("sunset"));
      
      tv = (TextView)findViewById(R.id.tib_tv_suninfo);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         // Sunrise and sunset are shown as "rise - set", formatted for the place with the updater
         // locale and its 12/24-hour choice.
         tv.setText(WeatherFormatter.formatTime(locale, sunrise, currentPlace, meteoSettings.use24HourTime)+" - "+
                    WeatherFormatter.formatTime(locale, sunset, currentPlace, meteoSettings.use24HourTime));
      }
      // pressure
      tv = (TextView)findViewById(R.id.tib_tv_pressure);
      if (tv != null) {
         String value = cursor.getString(cursor.getColumnIndex("pressure_str"));
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         tv.setText(value.length() > 0 ? value : "---");
      }
      // humidity
      tv = (TextView)findViewById(R.id.tib_tv_humidity);
      if (tv != null) {
         String value = cursor.getString(cursor.getColumnIndex("humidity_str"));
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         tv.setText(value.length() > 0 ? value : "---");
      }
      // clouds
      tv = (TextView)findViewById(R.id.tib_tv_clouds);
      if (tv != null) {
         String value = cursor.getString(cursor.getColumnIndex("clouds_str"));
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         tv.setText(value.length() > 0 ? value : "---");
      }
      // dew point
      tv = (TextView)findViewById(R.id.tib_tv_dewpoint);
      if (tv != null) {
         // dewpoint_str is pipe-separated like feelslike_str; only the first field is parsed. This
         // view alone also gets a text shadow.
         String value[] = cursor.getString(cursor.getColumnIndex("dewpoint_str")).split("\\|");
         if (value.length > 0) {
            tv.setTextColor(appSettings.colorAppText);
            tv.setShadowLayer(1, -1, -1, getResources().getColor(R.color.text_shadow));
            if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
               tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
            tv.setText(WeatherFormatter.formatDayValue(meteoSettings, appSettings, 
               Double.parseDouble(value[0]), WeatherFormatter.WeatherField.TEMP_DEWPOINT, true));
         }
      }
      // day length
      tv = (TextView)findViewById(R.id.tib_tv_daylength);
      if (tv != null) {
         // compute day length (sunset-sunrise)
         int delta_sec = (sunrise > 10 && sunset > 10) ? ((int)(sunset - sunrise) / 1000) : 0;
         // The length is split into days, hours, minutes and seconds. Sunrise 06:00:00 and sunset
         // 18:30:15 give 45015 s, so 750 min, 12 h, 0 d, 12 h, 30 min and 15 s, shown as "12h 30m
         // 15s". When either timestamp is 10 or less, every part is 0, giving "0h 0m 0s".
         int total_min = delta_sec / 60;
         int total_hour = total_min / 60;
         int delta_day = total_hour / 24;
         int delta_hour = total_hour - (delta_day * 24);
         int delta_min = total_min - (total_hour * 60);
         delta_sec -= (60 * total_min);

         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
            
         // The days part appears only when it is above zero. The trailing up or down arrow comes
         // from isWinterDate for today in the place's zone, with a flag telling whether the
         // latitude is north of the equator.
         tv.setText( (delta_day > 0 ? (Integer.toString(delta_day)+"d ") : "")+Integer.toString(delta_hour)+"h "+
            Integer.toString(delta_min)+"m "+Integer.toString(delta_sec)+"s"+
            // get the winter/summer symbol
            (WeatherExtendedFragment.isWinterDate(Calendar.getInstance(currentPlace.getTimeZone(), locale), currentPlace.getLatitude() > 0.0) ? "\u2191" : "\u2193"));
      }

      // sun noon
      tv = (TextView)findViewById(R.id.tib_tv_sunnoon);
      if (tv != null) {
         tv.setTextColor(appSettings.colorAppText);
         if (tv.getTypeface() == null || tv.getTypeface() != app.getHelper().getTypeface())
            tv.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
         // Solar noon is the midpoint of sunrise and sunset; 06:00 and 18:00 give 12:00.
         tv.setText(WeatherFormatter.formatTime(locale, (sunrise + sunset)/2, currentPlace, meteoSettings.use24HourTime));
      }
      
      // get moon data    
      TextView tvPhase = (TextView)findViewById(R.id.tib_tv_moonphase);
      TextView tvPercent = (TextView)findViewById(R.id.tib_tv_moonillumi);
      TextView tvNextTime = (TextView)findViewById(R.id.tib_tv_moonnext);
      
      // The moon calculation is done only when at least one of the three moon text views exists;
      // the two moon images are updated inside their text views' blocks.
      if (tvPhase != null || tvPercent != null || tvNextTime != null) {
         // temperature and pressure for the moon position
         double temperature = cursor.getDouble(cursor.getColumnIndex("temp"));
         double pressure = cursor.getDouble(cursor.getColumnIndex("pressure"));
         // Pressure readings under 100 are replaced by 1010 before they go, with the temperature,
         // into the moon position calculation.
         if (pressure < 100.00) pressure = 1010.00;      

         // compute the moon phase and the next moon phase time
         MoonPhaseCalculator moonPhase = new MoonPhaseCalculator(Calendar.getInstance(currentPlace.getTimeZone()), currentPlace.getLatitude(), currentPlace.getLongitude(), currentPlace.getElevation(), 
               pressure, temperature, currentPlace.getTimeZoneOffset());

         // check if moon phase calculated correctly
         if (moonPhase.getStatus() == 0) {
            // Reached only when MoonPhaseCalculator reports status 0; for any other status all
            // moon views keep their previous content.
            if (tvPhase != null) {
               tvPhase.setTextColor(appSettings.colorAppText);
               if (tvPhase.getTypeface() == null || tvPhase.getTypeface() != app.getHelper().getTypeface())
                  tvPhase.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
               tvPhase.setText(WeatherExtendedFragment.moonPhaseName(getApplicationContext(), moonPhase.getPhaseAngle()));
            }
            if (tvPercent != null) {
               tvPercent.setTextColor(appSettings.colorAppText);
               if (tvPercent.getTypeface() == null || tvPercent.getTypeface() != app.getHelper().getTypeface())
                  tvPercent.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
               // "#.#" keeps at most one decimal, so 45.678 shows as "45.7%". The arrow points up
               // while the phase angle is below 180 and down otherwise.
               DecimalFormat df = new DecimalFormat("#.#");
               tvPercent.setText(df.format(moonPhase.getIllumination())+"%"+(moonPhase.getPhaseAngle() < 180 ? "\u2191": "\u2193"));
               ImageView iv_moonillumi = (ImageView)findViewById(R.id.tib_moonillumi_image);
               if (iv_moonillumi != null) {
                  // set the moon phase percentage bitmap
                  iv_moonillumi.setImageBitmap(WeatherExtendedFragment.buildMoonIcon(getApplicationContext(), 
                     moonPhase.getIllumination(), moonPhase.getPhaseAngle(), currentPlace.getLatitude(), 55));
                  String imgDesc = WeatherExtendedFragment.moonPhaseName(getApplicationContext(), moonPhase.getPhaseAngle());
                  iv_moonillumi.setContentDescription(imgDesc);
               }
            }
            if (tvNextTime != null) {
               tvNextTime.setTextColor(appSettings.colorAppText);
               if (tvNextTime.getTypeface() == null || tvNextTime.getTypeface() != app.getHelper().getTypeface())
                  tvNextTime.setTypeface(app.getHelper().getTypeface(), Typeface.BOLD);
               // Time and date of the next phase both come from getPhaseTime at the current phase
               // angle, formatted with the updater's date format and separator.
               tvNextTime.setText(WeatherFormatter.formatTime(locale, moonPhase.getPhaseTime(moonPhase.getPhaseAngle()).getTimeInMillis(), currentPlace, meteoSettings.use24HourTime)+"  "+
                  WeatherFormatter.formatDate(locale, moonPhase.getPhaseTime(moonPhase.getPhaseAngle()).getTimeInMillis(), currentPlace, meteoSettings.dateFormat, meteoSettings.displaySeparator));
               ImageView iv_moonnext = (ImageView)findViewById(R.id.tib_moonnext_image);
               if (iv_moonnext != null) {
                  // set the next moon phase percentage bitmap
                  iv_moonnext.setImageBitmap(WeatherExtendedFragment.buildMoonIcon(getApplicationContext(), 
                     moonPhase.getIlluminationAt(moonPhase.getPhaseAngle()), moonPhase.getPhaseAngle(), currentPlace.getLatitude(), 55));
                  // The next-phase image's description names the main phase angle, while its
                  // bitmap uses the illumination at the current phase angle.
                  String imgDesc = WeatherExtendedFragment.moonPhaseName(getApplicationContext(), moonPhase.getMainPhaseAngle());
                  iv_moonnext.setContentDescription(imgDesc);
               }
            }
         }
      }
   }   
   
   /**
    * Puts the panel back at its first slot: index 0 with weather_one shown when there is a single
    * panel, or index 1 with weather_two shown otherwise. Sun and moon are hidden in both cases. It
    * runs before the timed cycle restarts, so the cycle always starts from a known state.
    */
   private void updateElementVisibility() {
      slideIndex = singleWeatherPanel ? 0 : 1;
      View elementWeather1 = findViewById(R.id.tib_elem_weather_one);
      View elementWeather2 = findViewById(R.id.tib_elem_weather_two);
      View elementSun = findViewById(R.id.tib_elem_sun);
      View elementMoon = findViewById(R.id.tib_elem_moon);
      if (singleWeatherPanel && elementWeather1 != null)
         elementWeather1.setVisibility(singleWeatherPanel ? View.VISIBLE: View.GONE);
      if (elementWeather2 != null)
         elementWeather2.setVisibility(singleWeatherPanel ? View.GONE: View.VISIBLE);
      if (elementSun != null)
         elementSun.setVisibility(View.GONE);
      if (elementMoon != null)
         elementMoon.setVisibility(View.GONE);
   }
   
   /**
    * Wires the six menu items. Each click highlights its item, stores a viewType, sets
    * reloadPending and restarts the locations loader; onLocationsLoaded then swaps the inner
    * fragment because reloadPending forces it. Long clicks store the view as the home view and
    * return false, so they do not consume the press. The places item has no long click. This runs
    * from onStart, so listeners and colors are set again on each start.
    */
   private void setupMenuListeners() {
      // current weather info
      View menuItem = findViewById(R.id.menu_rl_currinfo);
      if (menuItem != null) {
         TextView tv = (TextView) findViewById(R.id.menu_tv_currinfo);
         if (tv != null) tv.setTextColor(appSettings.colorAppText);
         menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               highlightMenuItem(v.getId());
               viewType = ViewType.WEATHER_EXT_VERTICAL;
               // Only this item also sets extVerticalPending, so the next switchFragment call gets
               // that flag as true.
               reloadPending = true;
               extVerticalPending = true;
               // swap the active content
               getSupportLoaderManager().restartLoader(locationsLoaderId, null, 
                  AppView_TopInfoBar.this);
            }
         });
         menuItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               // Stores the home view name through appSettings; the shown content does not change
               // here.
               appSettings.setHomeView(AppView_TopInfoBar.this, ViewType.WEATHER_EXT_VERTICAL.name());
               return false;
            }
         });
      }
       // locations list
      menuItem = findViewById(R.id.menu_ll_places);
      if (menuItem != null) {
         TextView tv = (TextView) findViewById(R.id.menu_tv_places);
         if (tv != null) tv.setTextColor(appSettings.colorAppText);
         menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               highlightMenuItem(v.getId());
               // locations list content
               viewType = ViewType.WEATHER_LOCATIONS_LIST;
               reloadPending = true;
               // swap the active content
               getSupportLoaderManager().restartLoader(locationsLoaderId, null, 
                  AppView_TopInfoBar.this);
            }
         });
      }
      // forecast list
      menuItem = findViewById(R.id.menu_ll_list);
      if (menuItem != null) {
         TextView tv = (TextView) findViewById(R.id.menu_tv_list);
         if (tv != null) tv.setTextColor(appSettings.colorAppText);
         menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               highlightMenuItem(v.getId());
               // forecast list content
               viewType = ViewType.WEATHER_VERTICAL_LIST;
               reloadPending = true;
               // swap the active content
               getSupportLoaderManager().restartLoader(locationsLoaderId, null, 
                  AppView_TopInfoBar.this);
            }
         });
         menuItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               appSettings.setHomeView(AppView_TopInfoBar.this, ViewType.WEATHER_VERTICAL_LIST.name());
               return false;
            }
         });
      }
       // compare table
      menuItem = findViewById(R.id.menu_ll_compare);
      if (menuItem != null) {
         TextView tv = (TextView) findViewById(R.id.menu_tv_compare);
         if (tv != null) tv.setTextColor(appSettings.colorAppText);
         menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               highlightMenuItem(v.getId());         
               // compare table info tab
               viewType = ViewType.WEATHER_COMPARE_TABLE;
               reloadPending = true;
               // swap the active content
               getSupportLoaderManager().restartLoader(locationsLoaderId, null, 
                  AppView_TopInfoBar.this);
            }
         });
         menuItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               appSettings.setHomeView(AppView_TopInfoBar.this, ViewType.WEATHER_COMPARE_TABLE.name());
               return false;
            }
         });
      }
      // weather location map
      menuItem = findViewById(R.id.menu_ll_map);
      if (menuItem != null) {
         TextView tv = (TextView) findViewById(R.id.menu_tv_map);
         if (tv != null) tv.setTextColor(appSettings.colorAppText);
         menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               highlightMenuItem(v.getId());
               //  location map
               viewType = ViewType.WEATHER_MAP;
               reloadPending = true;
               // swap the active content
               getSupportLoaderManager().restartLoader(locationsLoaderId, null, 
                  AppView_TopInfoBar.this);
            }
         });
         menuItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               appSettings.setHomeView(AppView_TopInfoBar.this, ViewType.WEATHER_MAP.name());
               return false;
            }
         });
      }
       // weather charts tab
      menuItem = findViewById(R.id.menu_ll_charts);
      if (menuItem != null) {
         TextView tv = (TextView) findViewById(R.id.menu_tv_charts);
         if (tv != null) tv.setTextColor(appSettings.colorAppText);
         menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               highlightMenuItem(v.getId());
               // charts tab
               viewType = ViewType.WEATHER_METEOGRAM;
               reloadPending = true;
               // swap the active content
               getSupportLoaderManager().restartLoader(locationsLoaderId, null, 
                  AppView_TopInfoBar.this);
            }
         });
         menuItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               appSettings.setHomeView(AppView_TopInfoBar.this, ViewType.WEATHER_METEOGRAM.name());
               return false;
            }
         });
      }
      // highlight active content
      highlightMenuItem(
         viewType.equals(ViewType.WEATHER_EXT_VERTICAL) ? R.id.menu_rl_currinfo : 
         viewType.equals(ViewType.WEATHER_METEOGRAM) ? R.id.menu_ll_charts : 
         viewType.equals(ViewType.WEATHER_MAP) ? R.id.menu_ll_map : 
         viewType.equals(ViewType.WEATHER_COMPARE_TABLE) ? R.id.menu_ll_compare : 
         viewType.equals(ViewType.WEATHER_LOCATIONS_LIST) ? R.id.menu_ll_places : R.id.menu_ll_list);
   }
   
   /**
    * Moves the panel one step backward: 3 goes to 2, 2 to 1, and 1 to 0 with a single panel or to
    * 3 with a double one. From 0 with a single panel it goes to 3. Each step animates one element
    * out and the next in, and it needs the sun and moon elements plus the weather elements in use,
    * because the findViewById results are not checked.
    */
   private void slideElementsDown() {
      Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_downup_in);
      Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_downup_out);
      // In double-panel mode index 0 is treated as 1, so case 0 acts only in single-panel mode.
      switch (!singleWeatherPanel && slideIndex == 0 ? 1 : slideIndex) {
         case 0:
            if (singleWeatherPanel) {
               findViewById(R.id.tib_elem_weather_one).startAnimation(slideUp);
               findViewById(R.id.tib_elem_weather_one).setVisibility(View.GONE);
               findViewById(R.id.tib_elem_moon).startAnimation(slideDown);
               findViewById(R.id.tib_elem_moon).setVisibility(View.VISIBLE);
               slideIndex = 3;
            }
            break;
         case 1:
            findViewById(R.id.tib_elem_weather_two).startAnimation(slideUp);
            findViewById(R.id.tib_elem_weather_two).setVisibility(View.GONE);
            if (singleWeatherPanel) {
               findViewById(R.id.tib_elem_weather_one).startAnimation(slideDown);
               findViewById(R.id.tib_elem_weather_one).setVisibility(View.VISIBLE);
               slideIndex = 0;
            } else {
               findViewById(R.id.tib_elem_moon).startAnimation(slideDown);
               findViewById(R.id.tib_elem_moon).setVisibility(View.VISIBLE);
               slideIndex = 3;
            }
            break;
         case 2:
            findViewById(R.id.tib_elem_sun).startAnimation(slideUp);
            findViewById(R.id.tib_elem_sun).setVisibility(View.GONE);
            findViewById(R.id.tib_elem_weather_two).startAnimation(slideDown);
            findViewById(R.id.tib_elem_weather_two).setVisibility(View.VISIBLE);
            slideIndex = 1;
            break;
         case 3:
            findViewById(R.id.tib_elem_moon).startAnimation(slideUp);
            findViewById(R.id.tib_elem_moon).setVisibility(View.GONE);
            findViewById(R.id.tib_elem_sun).startAnimation(slideDown);
            findViewById(R.id.tib_elem_sun).setVisibility(View.VISIBLE);
            slideIndex = 2;
            break;
      }
   }
   
   /**
    * Moves the panel one step forward: 0 to 1, 1 to 2, 2 to 3, and 3 back to 0 with a single panel
    * or to 1 with a double one. AnimationHandler uses this same step for the timed cycle.
    */
   private void slideElementsUp() {
      Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_updown_in); 
      Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_updown_out);
      
      // Index 0 is mapped to 1 in double-panel mode, just as in slideElementsDown.
      switch (!singleWeatherPanel && slideIndex == 0 ? 1 : slideIndex) {
         case 0:
            if (singleWeatherPanel) {
               findViewById(R.id.tib_elem_weather_one).startAnimation(slideDown);
               findViewById(R.id.tib_elem_weather_one).setVisibility(View.GONE);
               findViewById(R.id.tib_elem_weather_two).startAnimation(slideUp);
               findViewById(R.id.tib_elem_weather_two).setVisibility(View.VISIBLE);
               slideIndex = 1;
            }
            break;
         case 1:
            findViewById(R.id.tib_elem_weather_two).startAnimation(slideDown);
            findViewById(R.id.tib_elem_weather_two).setVisibility(View.GONE);
            findViewById(R.id.tib_elem_sun).startAnimation(slideUp);
            findViewById(R.id.tib_elem_sun).setVisibility(View.VISIBLE);
            slideIndex = 2;
            break;   
         case 2:
            findViewById(R.id.tib_elem_sun).startAnimation(slideDown);
            findViewById(R.id.tib_elem_sun).setVisibility(View.GONE);
            findViewById(R.id.tib_elem_moon).startAnimation(slideUp);
            findViewById(R.id.tib_elem_moon).setVisibility(View.VISIBLE);
            slideIndex = 3;
            break;
         case 3:
            findViewById(R.id.tib_elem_moon).startAnimation(slideDown);
            findViewById(R.id.tib_elem_moon).setVisibility(View.GONE);
            if (singleWeatherPanel) {
               findViewById(R.id.tib_elem_weather_one).startAnimation(slideUp);
               findViewById(R.id.tib_elem_weather_one).setVisibility(View.VISIBLE);
               slideIndex = 0;
            } else {
               findViewById(R.id.tib_elem_weather_two).startAnimation(slideUp);
               findViewById(R.id.tib_elem_weather_two).setVisibility(View.VISIBLE);
               slideIndex = 1;
            }
            break;
      }
   }
   
   /**
    * Null when the layout has no ta_ll_all_content panel.
    */
   @Override
   public TouchGestureListener getOverlay() {
      return touchListener;
   }

   protected void onTabChanged(int tabIndex) {
   }

   /**
    * A long press moves the inner content forward; onFocus moves it back.
    */
   @Override
   public boolean onLongClick2(View v) {
      // navigate the content fwd
      navigateInnerFragment(true);
      return true;
   }

   /**
    * This gesture and the next two are not handled here, so each returns false.
    */
   @Override
   public boolean onItemLongClick2(View v, int position) {
      return false;
   }

   @Override
   public boolean onClick2(View v) {
      return false;
   }

   @Override
   public boolean onItemClick(View v, int position) {
      return false;
   }

   /**
    * A short tap on a location row shows the forecast list for that location: it stores the row
    * id, truncated to int, as the default location and forces a reload. A failure returns false,
    * and long presses are not handled.
    */
   @Override
   public boolean onRowClick(int position, String name, long id, DBContentProvider.InfoType rowType, boolean longClick) {
      if (!longClick) {
         try {
            // show the forecast list of the selected location
            viewType = ViewType.WEATHER_VERTICAL_LIST;
            highlightMenuItem(R.id.menu_ll_list);
            appSettings.setDefaultLocation(this, (int) id);
            reloadPending = true;
            getSupportLoaderManager().restartLoader(locationsLoaderId, null, this);
            return true;
         } catch (Throwable err) {
            err.printStackTrace();
            return false;
         }
      }
      return false;
   }

   @Override
   protected void resetLoader(int id) {
   }

   /**
    * Location rows are never kept selected in this screen.
    */
   @Override
   public boolean isSelectionNeeded() {
      return false;
   }

   /**
    * Choice 0 opens CustomViewOptions with the default location, panel mode TB_BAR, and MIX_FRAME
    * followed by the current view name as sub-types. Choice 3 opens the help page chosen by
    * viewType. Any other choice returns without starting anything, because the default branch is
    * matched only when no case applies.
    */
   @Override
   protected void onMenuItemSelected(DialogInterface dialog, int which) {
      Intent intent = null;
      switch (which) {
         default: return;
         case 0:
            intent = new Intent(this.getBaseContext(), CustomViewOptions.class);
            intent.putExtra("location_id", appSettings.defaultLocation);
            intent.putExtra("view_type", CustomViewFragment.PanelMode.TB_BAR.name());
            intent.putExtra("sub_types", new String[] {CustomViewFragment.FrameType.MIX_FRAME.name(), viewType.name()});
            break;
         case 3:
            intent = new Intent(this.getBaseContext(), ViewHelp.class);
            // Only the vertical list and compare table have their own pages; every other view, the
            // map for example, gets chart_daily_hourly.html.
            intent.putExtra("link", (viewType == ViewType.WEATHER_VERTICAL_LIST ? "vl_desc.html" : 
               (viewType == ViewType.WEATHER_COMPARE_TABLE ? "cv_desc.html" : 
               "chart_daily_hourly.html")));
            break;
      }
      startActivity(intent);
   }

   /**
    * onLocationsLoaded restarts the extended loader after it sets currentPlace, so the binding
    * works with the current location.
    */
   @Override
   protected void onExtendedInfoLoaded(Cursor data) {
      bindCurrentWeather(data);
   }
   
   /**
    * The inner content is swapped when a reload was asked for, when no content fragment exists
    * yet, or when the loaded place is not the stored default. After that the location name and
    * menu colors are refreshed and the extended loader restarts. With no row, both pending flags
    * are cleared, needsLocation is set, a toast is shown and LocationAdd is opened with request
    * code 1, whose result comes back in onActivityResult.
    */
   @Override
   protected void onLocationsLoaded(Cursor data) {
      // handle current row, set the values
      if (data != null && data.moveToFirst()) {
         // init a data holder for location
         currentPlace = new Place(data);
         // check the content type to reload
         if (reloadPending || (contentFragment == null || currentPlace.getId() != appSettings.defaultLocation)) {
            boolean locationChanged;
            // A loaded place that differs from the stored default becomes the new default, and
            // switchFragment is told that the location changed.
            if (currentPlace.getId() != appSettings.defaultLocation) {
               appSettings.setDefaultLocation(this, currentPlace.getId());
               locationChanged = true;
            } else
               locationChanged = false;
            switchFragment(this, extVerticalPending, locationChanged);
         }
         // location name
         String locName = currentPlace.getName();
         // Names over 25 characters are cut to their first comma-separated part, and then cut at
         // 25 characters with ".." if still longer. For example, "Springfield, Illinois, United
         // States" becomes "Springfield", and a 30-character name with no comma keeps its first 25
         // characters plus "..".
         String[] items = locName.split(",");
         if (locName.length() > 25 && items.length > 1) locName = items[0];
         if (locName.length() > 25) locName = locName.substring(0, 25)+"..";
         TextView tv = (TextView) findViewById(R.id.mbb_locname);
         if (tv != null) {
            tv.setText(locName);
            tv.setTextColor(appSettings.colorAppText);
            tv.setTypeface(((WeatherApplication) getApplication()).getHelper().getTypeface(), Typeface.BOLD);
         }
         // main menu
         int menuColor = appSettings.colorAppInterface;
         View llMenu = findViewById(R.id.ta_ll_topinfobar);
         if (llMenu != null) {
            // The HOME theme uses the interface color at alpha 80 for the bar and a fully
            // transparent main menu; the other themes use the full color for both.
            menuColor = !"HOME".equals(appSettings.backgroundTheme) ? 
               appSettings.colorAppInterface : WeatherColors.withAlpha(appSettings.colorAppInterface, 80);
            llMenu.setBackgroundColor(menuColor);
         }
         llMenu = findViewById(R.id.menu_ll_main);
         if (llMenu != null)
            llMenu.setBackgroundColor("HOME".equals(appSettings.backgroundTheme) ? 0x00000000 : menuColor);
         // also restart the loader for current weather selector
         getSupportLoaderManager().restartLoader(extendedLoaderId, null, this);
         // Both flags are cleared after use so that later loads reload only when the location
         // changes or a new request arrives.
         extVerticalPending = false;
         reloadPending = false;
      } else {
         reloadPending = false;
         extVerticalPending = false;
         // no location found
         needsLocation = true;
         Toast.makeText(this, getResources().getString(R.string.text_no_locations), Toast.LENGTH_LONG).show();
         // launch add location menu
         Intent locationNew = new Intent(this, LocationAdd.class);
         startActivityForResult(locationNew, 1);
      }
   }

   @Override
   public boolean onFocus(View v) {
      // navigate the content back
      navigateInnerFragment(false);
      return true;
   }
   
   /**
    * Lets a CustomViewFragment shift its date first; the flag is inverted, so moving forward calls
    * shiftDate(false). If it reports that it handled the move, nothing else happens. Otherwise, or
    * on any error, the locations loader restarts with a "nextprev" argument of NEXT or PREV.
    */
   public void navigateInnerFragment(boolean nextContent) {
      boolean managed = false;
      // let the inner fragment navigate first
      try {
         if (contentFragment != null) {
            if (contentFragment instanceof CustomViewFragment)
               managed = ((CustomViewFragment) contentFragment).shiftDate(!nextContent);
         }
      } catch (Throwable err) { Log.d("AccTopInfoBar", "Error OR backStack from More tab"); }
      // reload data
      if (!managed) {
         Bundle loaderParam = new Bundle();
         loaderParam.putString("nextprev", nextContent ? "NEXT": "PREV");
         getSupportLoaderManager().restartLoader(locationsLoaderId, loaderParam, this);
      }
   }
   
   @Override
   public boolean onDrag(View v) {
      return false;
   }

   public boolean hasOverlay() {
      return false;
   }

   @Override
   public boolean onHover(View v) {
      return false;
   }

   /**
    * Reads the preferences again, because onPause clears animateEnabled and this runs from
    * onResumeFragments. The timed cycle restarts from the first slot after 5 seconds, unless
    * animation is off or a once-only cycle has already finished. The main panel and gmv_ll_bar get
    * the interface color at alpha 68.
    */
   @SuppressWarnings("deprecation")
   @SuppressLint("NewApi")
   @Override
   protected void applyBackground() {
      super.applyBackground();
      SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", 0);
      showTemperature = prefs.getBoolean("prefs_selector_show_temp", true);
      animateEnabled = prefs.getBoolean("prefs_infobar_animate", true);
      animateOnce = prefs.getBoolean("prefs_infobar_animate_once", false);
      if (animateEnabled && !(animateOnce && animateStopped)) {
         animateStopped = false;
         // reset animation
         FrameLayout flipper = (FrameLayout) findViewById(R.id.tib_swipe_info);
         if (flipper != null && animationHandler != null) {
            updateElementVisibility();
            // start the animation
            animationHandler.removeMessages(0);
            animationHandler.sendEmptyMessageDelayed(0, 5000);
         }
      }
      View mainContent = findViewById(R.id.ta_panel);
      int bkg = WeatherColors.withAlpha(appSettings.colorAppInterface, 68);
      if (mainContent != null)
         mainContent.setBackgroundColor(bkg);
      mainContent = findViewById(R.id.gmv_ll_bar);
      if (mainContent != null)
         mainContent.setBackgroundColor(bkg);
   }

   /**
    * Request code 1 is the add or edit location screen. On cancel, the app finishes when no
    * location is stored at all. On OK, a returned location_id other than -1 becomes the default
    * and forces a content reload. Any result other than cancel or OK changes nothing. Errors are
    * logged instead of thrown.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Cursor locsActive = null;
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
               case 1:
                   if (resultCode == Activity.RESULT_CANCELED) {
                     try {
                        // finish when no location exists
                        locsActive = getContentResolver().query(
                           Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), 
                           new String[] {"_id"}, null, null, null);
                        boolean finishApp = locsActive == null || !locsActive.moveToFirst();
                        // The cursor is closed and cleared here, so the finally block closes it
                        // only when the check above threw.
                        if (locsActive != null) locsActive.close(); locsActive = null;
                        if (finishApp) finish(); 
                     } finally {
                        if (locsActive != null) locsActive.close();
                     }
                     return;
                  }
                  if (resultCode == Activity.RESULT_OK) {
                     // get new added location
                     if (data != null) {
                         int locationId = data.getIntExtra("location_id", -1);
                         if (locationId != -1) {
                             // update active location - required RELOAD
                              appSettings.setDefaultLocation(this, locationId);
                              reloadPending = true;
                         }
                     }
                     // Set on every OK result, even when no location id came back.
                     reloadFlag = true;
                     return;
                  }
            }
        } catch (Throwable err) {
           WeatherApplication.logError("AccTopInfoBar", "ar="+Integer.toString(requestCode), err); 
        }
     }

   /**
    * A CustomViewFragment may use the back press for its own history first. Otherwise exiting is
    * set before finishing, so queued timed messages do nothing.
    */
   @Override
   public void onBackPressed() {
      try {
         if (contentFragment != null)
            if (contentFragment instanceof CustomViewFragment)
               if (((CustomViewFragment) contentFragment).goBack())
                  return;
      } catch (Throwable err) { Log.d("AccTopInfoBar", "Error OR backStack from More tab"); }
      exiting = true;
      try { finish(); } catch (Throwable err) { err.printStackTrace(); }
      super.onBackPressed();
   }

   /**
    * Item ids match those added in onCreateContextMenu, and the group id carries the location id
    * that was the default when the menu was built. Add and edit start their screens with request
    * code 1. Delete removes that location through the content provider and returns without setting
    * reloadFlag. Unknown ids go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // check selection
      switch (item.getItemId()) {
         case 1: // MENU_LOCATION_ADD:
             Intent locationNew = new Intent(this, LocationAdd.class);
             startActivityForResult(locationNew, 1);
            break;
         case 2: // MENU_LOCATION_EDIT:
             Intent locationEdit = new Intent(this, LocationEdit.class);
             locationEdit.putExtra("location_id", item.getGroupId());
             startActivityForResult(locationEdit, 1);
            break;
         case 3: // MENU_LOCATION_DEL:
            getContentResolver().delete(Uri.withAppendedPath(DBContentProvider.contentUri, "location_delete"), "a=?",
               new String[] {Integer.toString(item.getGroupId())});
            return true;
         default:
             return super.onContextItemSelected(item);
      }
      reloadFlag = true;
      return true;
   }

   /**
    * The order matters. Preferences are read first, then the location and view type are restored
    * from saved state or from the launch extras, and the default location is stored before the
    * layout is set. After that, the views of that layout get their listeners.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // It stays -1, and the default is left alone, only when there is neither saved state nor
      // launch extras.
      int locationId = -1;
      // check saved preferences
      SharedPreferences prefs = getSharedPreferences("galvivex.aleph.weather_preferences", 0);
      animateEnabled = prefs.getBoolean("prefs_infobar_animate", true);
      animateOnce = prefs.getBoolean("prefs_infobar_animate_once", false);
      showTemperature = prefs.getBoolean("prefs_selector_show_temp", true);
      
      // see if we need to reuse saved instance
      if (savedInstanceState != null) {
         // get saved active location
         locationId = savedInstanceState.getInt("ta_location_id", appSettings.defaultLocation);
         // Keeps a finished once-only cycle stopped after the activity is recreated.
         animateStopped = savedInstanceState.getBoolean("animate_stopped", false);
         // get saved content type
         try { viewType = ViewType.valueOf(savedInstanceState.getString("content_type")); 
               } catch (Throwable e) { viewType = ViewType.WEATHER_VERTICAL_LIST; }
         // check inner fragment
         try { contentFragment = getSupportFragmentManager().getFragment(savedInstanceState, "inner_fragment"); 
            } catch (Throwable e) { e.printStackTrace(); }
      } else {
         // A fresh start marks a reload. A missing or unknown content_type extra falls back to
         // WEATHER_VERTICAL_LIST, just as the saved-state branch does.
         reloadFlag = true;
         // check for location override
         Intent start = getIntent();
         if (start != null) {
            // get start parameters (location id, type and start coordinates)
            Bundle extras = start.getExtras();
            if (extras != null) {
               locationId = extras.getInt("location_id", appSettings.defaultLocation);
               // get content type
               try { viewType = ViewType.valueOf(extras.getString("content_type")); } 
               catch (Throwable e) { viewType = ViewType.WEATHER_VERTICAL_LIST; }
               // get place coordinates
               pendingLatitude = extras.getDouble("place_lat", -1);
               // Coordinates that were not passed are stored as -1.
               pendingLongitude = extras.getDouble("place_lon", -1);
            }
         }
      }
      if (locationId != -1)
         appSettings.setDefaultLocation(this, locationId);
      
      setContentView(R.layout.appview_topinfobar);
      
      // init the base views
      super.setupButtons();
      // a long press on the location name opens the location menu
      if (findViewById(R.id.mbb_locname) != null)
         registerForContextMenu(findViewById(R.id.mbb_locname));
      
      // fix view
      if (findViewById(R.id.menu_iv_map) != null)
         findViewById(R.id.menu_iv_map).setVisibility(View.GONE);
      // The map item and its icon are always hidden in this layout.
      if (findViewById(R.id.menu_ll_map) != null)
         findViewById(R.id.menu_ll_map).setVisibility(View.GONE);
      // set the listener
      ViewGroup panel = (ViewGroup) findViewById(R.id.ta_ll_all_content);
      if (panel != null) {
         // Touches on the content panel go to TouchGestureListener, which calls back into this
         // class's ViewEventListener methods.
         touchListener = new TouchGestureListener(getApplicationContext(), this);
         panel.setOnTouchListener(touchListener);
      }
   
      // set the listener
      FrameLayout layout = (FrameLayout) findViewById(R.id.tib_swipe_info);
      if (layout != null) {
         // check for one  or two slots for weather values 
         singleWeatherPanel = findViewById(R.id.tib_elem_weather_one) != null;
         updateElementVisibility();
         // init the replacement element
         gestureDetector = new GestureDetector(this, new FlingGestureListener());
         View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               // Returning true claims the touch from its first event, so the detector receives
               // the rest of the gesture and can report a fling.
               gestureDetector.onTouchEvent(event);
               return true; 
            }
         };
         layout.setOnTouchListener(gestureListener);
      }
   }
   
   /**
    * Adds add, edit and delete items with ids 1, 2 and 3, each grouped under the current default
    * location id for onContextItemSelected. A null menu is only logged.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      if (menu != null) {
         menu.setHeaderTitle(getString(R.string.text_Select_action));
         // ADD/EDIT locations
         menu.add(appSettings.defaultLocation, 1, 0, R.string.header_location_new);
         menu.add(appSettings.defaultLocation, 2, 0, R.string.header_location_edit);
         menu.add(appSettings.defaultLocation, 3, 0, R.string.header_location_del);
      } else
         WeatherApplication.logError("AccTopInfoBar", "cm", null);
   }

   @Override
   public void onDestroy() {
      try { 
         super.onDestroy(); 
      } catch (Throwable err) { err.printStackTrace(); }
   }

   /**
    * Stops the timed cycle by clearing animateEnabled and dropping every queued message;
    * applyBackground reads the flag back from preferences on resume.
    */
   @Override
   public void onPause() {
      resumed = false;
      // stop the flipping animation
      animateEnabled = false;
      try {
         animationHandler.removeCallbacksAndMessages(null);
      } catch (Throwable err) { WeatherApplication.logError("AccTopInfoBar", "pa0", err); }
      try { 
         super.onPause(); 
      } catch (Throwable err) { WeatherApplication.logError("AccTopInfoBar", "pae", err); }
   }

   @Override
   public void onResume() {
      try { super.onResume(); } catch (Throwable err) { err.printStackTrace(); }
   }

   @Override
   protected void onResumeFragments() {
      // If the superclass fails to resume its fragments, the app restarts through StartUP with the
      // default location and this activity finishes. The code below still runs in that case.
      try {
         super.onResumeFragments();
      } catch (Throwable err) {
         Intent start = new Intent(this.getBaseContext(), StartUP.class);
         start.putExtra("location_id", appSettings.defaultLocation);
         // restart through the start-up activity
         startActivity(start);
         // finish the application
         finish();
      }
      try {
         // Lets the next onLocationsLoaded reload the inner content with the extended vertical flag
         // when that view is active on resume.
         extVerticalPending = viewType.equals(ViewType.WEATHER_EXT_VERTICAL);
         applyBackground();
      } catch (Throwable err) { WeatherApplication.logError("AccTopInfoBar", "resumefrag", err); }
      // Set last, so it turns true only after the background and animation state have been
      // applied.
      resumed = true;
   }
   
   /**
    * The keys written here are the ones onCreate reads back: location id, content type, stop state
    * and the inner fragment.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      try {
         // save active location id, content type and animation state
         outState.putInt("ta_location_id", appSettings.defaultLocation);
         outState.putString("content_type", viewType.name());
         outState.putBoolean("animate_stopped", animateStopped);
         if (contentFragment != null)
            getSupportFragmentManager().putFragment(outState, "inner_fragment", contentFragment);
         super.onSaveInstanceState(outState);
      } catch (Throwable err) { WeatherApplication.logError("AccTopInfoBar", "ss", err); }
   }

   @Override
   protected void onStart() {
      try { super.onStart(); } catch (Throwable err) { WeatherApplication.logError("AccTopInfoBar", "st1", err); }
      // Menu listeners and highlights are set on every start, after the superclass start, so they
      // match the current viewType.
      try { setupMenuListeners(); } catch (Throwable err) { WeatherApplication.logError("AccTopInfoBar", "st2", err); }
   }

   /**
    * Runs the timed panel cycle on the main thread. It holds the activity only weakly, so queued
    * messages do not keep a closed activity in memory.
    */
   private static class AnimationHandler extends Handler {
      private final WeakReference<AppView_TopInfoBar> activityRef;
      
      AnimationHandler(AppView_TopInfoBar ta) {
         activityRef = new WeakReference<AppView_TopInfoBar>(ta);
      }
      @Override
      public void handleMessage(Message msg) {
         // Messages are dropped when the activity is gone, finishing, or exiting through the back
         // key.
         AppView_TopInfoBar ta = activityRef.get();
         // check if can process
         if(ta == null || ta.isFinishing() || ta.exiting) return;
         try {
            switch(msg.what) {
               // Slides one step forward, then decides whether to post the next step 4 seconds
               // later. With a single panel and once mode, the steps are 0 to 1 after the first 5
               // s, then 1 to 2, 2 to 3, and 3 to 0. Reaching 0 sets animateStopped and ends the
               // chain. In double-panel mode, the same happens on reaching 1.
               case 0: // flip to next view
                  // scroll only if not stopped by user
                  if (ta.animateEnabled && !ta.animateStopped) ta.slideElementsUp();
                  // check to make sure the animation is disabled
                  if (!ta.animateEnabled || ta.animateStopped || (ta.animateOnce && (
                     (ta.singleWeatherPanel && ta.slideIndex == 0) || (!ta.singleWeatherPanel && ta.slideIndex == 1)))) {
                     // mark as stopped (already run once)
                     if (ta.animateOnce && (
                        (ta.singleWeatherPanel && ta.slideIndex == 0) || (!ta.singleWeatherPanel && ta.slideIndex == 1)))
                        ta.animateStopped = true;
                     // The chain ends here without posting a new message; only applyBackground or
                     // a double swipe starts it again.
                     break;
                  }
                  // start the animation
                  ta.animationHandler.sendEmptyMessageDelayed(0, 4000);
                  break;
               default: break;
            }
         } catch (Throwable e) { WeatherApplication.logError("AccTopInfoBar", "ha", e); }
      }
   }

   /**
    * Handles swipes on the element panel. Any touch-down stops the timed cycle, and vertical
    * flings step the panel by hand.
    */
   class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
      @Override
      public boolean onDown(MotionEvent e) {
         animateStopped = true;
         return false;
      }
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          // X is the horizontal travel. Y is positive when the finger moved up the screen, since
          // screen y grows downward.
          final float X = e2.getX() - e1.getX();
          final float Y = e1.getY() - e2.getY();
          // A swipe counts only if it moves less than 100 px sideways, at least 20 px vertically,
          // and at a vertical speed of at least 100. Any other fling stops the timed cycle and is
          // not consumed.
          if (Math.abs(X) < 100 && Math.abs(velocityY) >= 100 && Math.abs(Y) >= 20) {
              // Moving the finger up steps the panel backward, and moving it down steps it
              // forward.
              if (Y > 0.0) {
                  slideElementsDown();
                  return true;
              } else {
                  slideElementsUp();
                  // A first downward swipe, or one more than 600 ms after the last, only records
                  // its time. For example, swipes at 1000 ms and 1400 ms are 400 ms apart, so the
                  // second one can restart the timed cycle.
                  if (lastSwipeTime == 0 || System.currentTimeMillis() -
                     lastSwipeTime > 600) { // not a repeated swipe
                     lastSwipeTime = System.currentTimeMillis();
                     return true; }
                  // A quick second swipe restarts the cycle only while animation is enabled and
                  // stopped; onDown has always just set it stopped. The 5-second delay matches
                  // applyBackground, and lastSwipeTime is reset so a third swipe starts a new
                  // pair.
                  if (lastSwipeTime != 0 && animateEnabled) {
                     if (animateStopped) { 
                        animateStopped = false;
                        lastSwipeTime = 0;
                        // start the animation
                        animationHandler.removeMessages(0);
                        animationHandler.sendEmptyMessageDelayed(0, 5000);
                        return true;
                     }
                  }
                  return true;
              }
          } else
             animateStopped = true;
          return false;
      }
   }
}
