/*
 * Shows one location's forecast rows, hourly or daily, from the app's content provider in a list,
 * or a places list when no location id is given. Arguments or saved state set the location, start
 * time, info type and selected row. onStart builds the adapter; onResume then reads settings and
 * preferences and either initializes or restarts the cursor loader, whose results onCursorLoaded
 * swaps into the adapter. The loader's projection follows the enabled element list, and bindView
 * reads those same columns to fill each row through the public static create*View helpers. Taps
 * and long taps update the selection and report to a RowClickCallback, and hosts can move the list
 * to another location or time through the ItemHolder methods, each of which restarts the loader.
 */
package galvivex.aleph.weather.meteo.views.compare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.callbacks.CountProvider;
import galvivex.aleph.weather.callbacks.ItemHolder;
import galvivex.aleph.weather.callbacks.OverlaySource;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.DBContentProvider.InfoType;
import galvivex.aleph.weather.database.CursorReader;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.LocationAdd;
import galvivex.aleph.weather.meteo.views.ThemeHelper;
import galvivex.aleph.weather.other.TouchGestureListener;
import galvivex.aleph.weather.settings.AppSettings;
import galvivex.aleph.weather.settings.BitmapUtils;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;

/**
 * List fragment displaying forecasts (hourly or daily)
 */
public class MeteoVerticalListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, ItemHolder {
    /**
     * Created in onStart with no cursor, so it is null before the first onStart; the loader later
     * supplies the cursor through onCursorLoaded.
     */
    private CursorAdapter adapter;
    // settings
    private AppSettings settings;

    /**
     * Set when the stored settings versions or the element list change; onResume then calls
     * restartLoader instead of initLoader and clears the flag.
     */
    private boolean needsReload = false;
    /**
     * Refreshed in onResume from the selection callback; getView draws the selected background
     * only while this is true.
     */
    boolean selectionMode = false;
    /**
     * -1 marks the places-list mode: onCreateView inflates the places layout, onCreateLoader
     * queries "locations_weather_now", and setIndex ignores calls.
     */
    private int locationId = -1;
    /**
     * Start time in milliseconds sent to the provider; also the reference day from which
     * onCreateLoader computes the end bound.
     */
    private long dateMs = 0;
    /**
     * Row position to highlight and scroll to; -1 means no selection.
     */
    private int selectedPos = -1;
    private InfoType infoType = InfoType.DAY_DAILY;
    private Place location = null;
    /**
     * The settings versions seen at the last resume; a change in either one forces the loader to
     * requery.
     */
    private long cachedWeatherVersion = 0;
    private long cachedSettingsVersion = 0;
    /**
     * Icon set handed to the image cache when a row's weather icon is looked up; refreshed in
     * onResume.
     */
    private Station units;
    /**
     * Comes from the host's CountProvider in onAttach and is used for every initLoader and
     * restartLoader call.
     */
    private int loaderId;
    /**
     * Percentage read from preferences; bindView caps the icon at 70 * iconSize / 100, so 100
     * gives a cap of 70.
     */
    private int iconSize = 100;
    /**
     * When true, onCursorLoaded closes the cursor that swapCursor replaces, once, and then resets
     * the flag.
     */
    boolean closeOldCursor = false;
    /**
     * Row layout style; it picks the layout in newView and the sizes and separators in bindView,
     * and is replaced from preferences in applyPreferences.
     */
    private ElemStyle style = ElemStyle.LEFT_RIGHT;
    /**
     * Element names enabled in preferences; null until applyPreferences runs, and then read by
     * both buildColumns and bindView.
     */
    private List<String> elements;
    /**
     * Receives tap and long-tap reports; taken from the parent fragment in onAttach, or from the
     * activity in onCreate when there is no location.
     */
    private RowClickCallback rowCallback = null;
    private IsNeedSelection selectionCallback = null;
    /**
     * Stays null when the host is not an OverlaySource, in which case onStart sets no touch
     * listener on the list.
     */
    private TouchGestureListener touchListener;

    /**
     * Builds a horizontal row with a rain and/or snow icon followed by the probability and the
     * total amount; the temperature arguments only decide which icons appear.
     */
    public static ViewGroup createPrecipitationView(WeatherApplication appl, Context context, double rain,
                                                    double snow, int pop, double tempHigh, double tempLow, int textColor,
                                                    String rainUm) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A rain icon appears for more than 0.5 of rain, or for any probability when the low is at
        // least 273.15 or the high is above it; for example pop 20, rain 0, low 270, high 276
        // shows it.
        if (rain > .5 || (rain <= .5 && pop > 0 && (tempLow >= 273.15 || tempHigh > 273.15))) {

            final ImageView rainIcon = new ImageView(context);
            rainIcon.setImageResource(R.drawable.raindrop);
            rainIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rainIcon.setContentDescription(appl.getString(R.string.text_rain));
            float baseTextSize = 15;
            final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
            ivParams.gravity = Gravity.CENTER_VERTICAL;
            ivParams.leftMargin = 0;
            ivParams.rightMargin = 0;
            ll.addView(rainIcon, ivParams);
        }

        // A snow icon appears for more than 0.5 of snow, or for any probability with a low at or
        // below 273.15, so the example above (low 270) shows both icons side by side.
        if (snow > .5 || (snow <= .5 && pop > 0 && tempLow <= 273.15)) {

            final ImageView snowIcon = new ImageView(context);
            snowIcon.setImageResource(R.drawable.snowdrop);
            snowIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            snowIcon.setContentDescription(appl.getString(R.string.text_snow));
            float baseTextSize = 15;
            final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
            ivParams.gravity = Gravity.CENTER_VERTICAL;
            ivParams.leftMargin = 0;
            ivParams.rightMargin = 0;
            ll.addView(snowIcon, ivParams);
        }
        final TextView tv = new TextView(context);
        // The probability prefix is dropped when pop is 0; pop 40 with rain 1.2 and snow 0.3 gives
        // "40% " followed by the formatted total of 1.5.
        tv.setText((pop > 0 ? Integer.toString(pop) + "% " : "") +
                WeatherUnits.formatPrecipitation(context, rain + snow, rainUm, true));
        final float textSize = 15;
        // Every helper uses base size 15 sp scaled by the app helper's text scale, so a scale of
        // 1.2 gives 18 sp.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        // A reference comparison, so the app typeface is applied only when the view does not
        // already hold that exact instance; each helper and bindView repeat this check.
        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
                tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins in LayoutParams are raw pixels, so this 7-pixel gap between icon and text does
        // not scale with density, unlike the icon width computed from sp.
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);

        return ll;
    }

    /**
     * Builds a wind row with either a rotated arrow or a plain wind icon, then direction text (for
     * non-arrow styles) and the speed or speed range.
     */
    public static ViewGroup createWindView(WeatherApplication appl, Context context, double min, double max, int dir, int textColor,
                                           String windUm, String windStyle) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Only the "ARROW" style with a positive direction rotates an arrow; a direction of 0
        // falls through to the plain wind icon.
        if (windStyle.equals("ARROW") && dir > 0) {
            // The arrow is turned 180 degrees from the reported direction and wrapped past 360: 90
            // gives 270, 270 gives 450 and then 90, while 180 gives exactly 360 and is kept.
            int degrees = dir + 180;
            if (degrees > 360)
                degrees -= 360;

            // The arrow bitmap is decoded from resources and rotated on every call, so each bound
            // row builds a new drawable.
            Bitmap b = BitmapFactory.decodeResource(appl.getApplicationContext().getResources(), R.drawable.wind_dir_small);
            Drawable d2 = BitmapUtils.rotatedDrawable(appl.getApplicationContext(), b, degrees);

            final ImageView windIcon = new ImageView(context);
            windIcon.setImageDrawable(d2);
            windIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            windIcon.setContentDescription(appl.getString(R.string.title_wind));
            float baseTextSize = 15;
            final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
            ivParams.gravity = Gravity.CENTER_VERTICAL;
            ivParams.leftMargin = 0;
            ivParams.rightMargin = 0;
            ll.addView(windIcon, ivParams);

        } else {
            final ImageView windIcon = new ImageView(context);
            windIcon.setImageResource(R.drawable.wind);
            windIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            windIcon.setContentDescription(appl.getString(R.string.title_wind));
            float baseTextSize = 15;
            final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
            ivParams.gravity = Gravity.CENTER_VERTICAL;
            ivParams.leftMargin = 0;
            ivParams.rightMargin = 0;
            ll.addView(windIcon, ivParams);
        }
        // Non-arrow styles put the formatted direction before the speed, because the arrow already
        // shows it; the speed array holds both bounds only when they differ, otherwise just the
        // maximum.
        String text = (!windStyle.equals("ARROW") ?
                (WeatherUnits.formatWindDirection(appl, dir, windStyle) + " ") :
                "") +
                WeatherUnits.formatWindSpeedRange(context, (min != max ? new double[]{min, max} : new double[]{max}), windUm);
        final TextView tv = new TextView(context);
        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);

        return ll;
    }

    /**
     * Builds a pressure row with its icon and a pressure value or range in the requested unit.
     */
    public static ViewGroup createPressureView(WeatherApplication appl, Context context, double min, double max, int textColor,
                                               String pressUm) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView windIcon = new ImageView(context);
        windIcon.setImageResource(R.drawable.pressure);
        windIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        windIcon.setContentDescription(appl.getString(R.string.title_prefs_pressure));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(windIcon, ivParams);
        // The range holds two values only when min differs from max, so 1010 and 1016 pass {1010,
        // 1016} while 1013 and 1013 pass {1013}.
        String text = WeatherUnits.formatPressureRange(context, (min != max ? new double[]{min, max} : new double[]{max}), pressUm);
        final TextView tv = new TextView(context);
        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);

        return ll;
    }

    /**
     * Builds a gust row; gusts always pass as a single-value array, so no range is shown.
     */
    public static ViewGroup createGustsView(WeatherApplication appl, Context context, double gusts, int textColor,
                                            String windUm) {

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ImageView windIcon = new ImageView(context);
        windIcon.setImageResource(R.drawable.wind);
        windIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        windIcon.setContentDescription(appl.getString(R.string.title_gusts));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(windIcon, ivParams);

        // The text is the short gusts label, a colon and a space, then the formatted speed.
        CharSequence text = TextUtils.concat(appl.getString(R.string.title_gusts_short), ": ",
                WeatherUnits.formatWindSpeedRange(context, new double[]{gusts}, windUm));
        final TextView tv = new TextView(context);
        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
                tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);
        return ll;
    }

    /**
     * Builds a humidity row with its icon and a percentage or percentage range.
     */
    public static ViewGroup createHumidityView(WeatherApplication appl, Context context, int min, int max, int textColor) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ImageView huIcon = new ImageView(context);
        huIcon.setImageResource(R.drawable.humidity);
        huIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        huIcon.setContentDescription(appl.getString(R.string.text_humidity));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(huIcon, ivParams);

        // min 40 and max 70 give "40-70%", while equal values give only "70%".
        String text = (min != max ? Integer.toString(min) + "-" : "") + Integer.toString(max) + "%";

        final TextView tv = new TextView(context);
        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
                tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);


        return ll;
    }

    /**
     * Builds a dew-point row; value is the high and min the low, and equal values show one number.
     */
    public static ViewGroup createDewpointView(WeatherApplication appl, Context context, WeatherSettings settings, AppSettings appSettings, double min, double value) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView huIcon = new ImageView(context);
        huIcon.setImageResource(R.drawable.dewpoint);
        huIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        huIcon.setContentDescription(appl.getString(R.string.title_dewpoint));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(huIcon, ivParams);
        final TextView tv = new TextView(context);

        CharSequence text;
        if (min == value)
            text = WeatherFormatter.formatDayValue(settings, appSettings, value, WeatherFormatter.WeatherField.TEMP_DEWPOINT, true);
        else {
            // The high comes first, then a " / " separator colored with the app text color, then
            // the low; the TextView gets no color of its own, so the colors come from the
            // formatted spans.
            text = TextUtils.concat(
                    WeatherFormatter.formatDayValue(settings, appSettings, value, WeatherFormatter.WeatherField.TEMP_DEWPOINT, true),
                    WeatherFormatter.applyColor(appSettings.colorAppText, " / "),
                    WeatherFormatter.formatDayValue(settings, appSettings, min, WeatherFormatter.WeatherField.TEMP_DEWPOINT, true));
        }

        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);

        return ll;
    }

    /**
     * Builds a feels-like row whose icon and description follow actual, which lets the same value
     * show as temperature or as feels-like.
     */
    public static ViewGroup createTemperatureView(WeatherApplication appl, Context context, WeatherSettings settings, AppSettings appSettings, double min, double value, boolean actual) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView huIcon = new ImageView(context);
        huIcon.setImageResource(actual ? R.drawable.temperature : R.drawable.feelslike);
        huIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        huIcon.setContentDescription(context.getString(actual ? R.string.text_temperature : R.string.title_Feels_like));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(huIcon, ivParams);
        final TextView tv = new TextView(context);

        CharSequence text;
        // An equal high and low use the current-value field; otherwise the high and low fields are
        // formatted and joined with a colored " / ".
        if (min == value)
            text = WeatherFormatter.formatDayValue(settings, appSettings, value, WeatherFormatter.WeatherField.TEMP_FEELSLIKE_CURRENT, true);
        else {
            text = TextUtils.concat(
                    WeatherFormatter.formatDayValue(settings, appSettings, value, WeatherFormatter.WeatherField.TEMP_FEELSLIKE_HIGH, true),
                    WeatherFormatter.applyColor(appSettings.colorAppText, " / "),
                    WeatherFormatter.formatDayValue(settings, appSettings, min, WeatherFormatter.WeatherField.TEMP_FEELSLIKE_LOW, true));
        }

        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);

        return ll;
    }

    /**
     * Builds a UV index row with its icon and the formatted index; unlike the other formatted
     * helpers it passes false as the last formatter argument.
     */
    public static ViewGroup createUvView(WeatherApplication appl, Context context, WeatherSettings settings, AppSettings appSettings, int value) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView huIcon = new ImageView(context);
        huIcon.setImageResource(R.drawable.uv);
        huIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        huIcon.setContentDescription(appl.getString(R.string.text_UV));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(huIcon, ivParams);
        final TextView tv = new TextView(context);

        CharSequence text = WeatherFormatter.formatDayValue(settings, appSettings, value, WeatherFormatter.WeatherField.UVI, false);

        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setGravity(Gravity.CENTER_VERTICAL);
        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);
        return ll;
    }

    /**
     * Picks the row layout in newView and, in bindView, the text sizes, the bold parts, the
     * temperature separator and how dates are arranged.
     */
    public enum ElemStyle {
        STYLE_ONE, LEFT_RIGHT, LEFT_RIGHT_MOD, SIMPLE
    }


    /**
     * Called for row taps with forceMode false and for long taps with forceMode true; only the
     * long-tap path returns this result to the list as the consumed flag.
     */
    public interface RowClickCallback {
        boolean onRowClick(int locationId, String tag, long timestamp,
                                  InfoType type, boolean forceMode);
    }

    /**
     * Asked in onResume whether rows should be highlighted in single-choice mode.
     */
    public interface IsNeedSelection {
        boolean isSelectionNeeded();
    }

    /**
     * Fills each row from the forecast cursor; it reads the fragment's style, infoType, elements,
     * location and settings at bind time, so changing them and notifying the adapter restyles the
     * visible rows.
     */
    private class VerticalListAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        /**
         * The false flag turns off CursorAdapter auto-requery; fresh data arrives only through the
         * loader and swapCursor.
         */
        VerticalListAdapter(Context context, Cursor c) {
            super(context, c, false);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // Rows cannot be filled without both a cursor and a view, so binding stops silently
            // here.
            if (cursor == null || v == null)
                return;

            if (context == null)
                return;

            final TextView tvDateFirst = (TextView) v.findViewById(R.id.evl_tv_date_first);
            final TextView tvDateSecond = (TextView) v.findViewById(R.id.evl_tv_date_second);
            final TextView tvTemp = (TextView) v.findViewById(R.id.evl_tv_temp);
            final WeatherApplication appl = (WeatherApplication) context.getApplicationContext();
            final WeatherSettings settings = appl.getUpdater();
            final Locale locale = settings.getLocale();

            // The temperature is always bold; the first date line is bold only in the two
            // LEFT_RIGHT styles.
            if (tvTemp != null)
                if (tvTemp.getTypeface() == null || tvTemp.getTypeface() != appl.getHelper().getTypeface())
                    tvTemp.setTypeface(appl.getHelper().getTypeface(), Typeface.BOLD);
            if (tvDateFirst != null &&
                    (tvDateFirst.getTypeface() == null || tvDateFirst.getTypeface() != appl.getHelper().getTypeface())) {
                if (style.equals(ElemStyle.LEFT_RIGHT) || style.equals(ElemStyle.LEFT_RIGHT_MOD))
                    tvDateFirst.setTypeface(appl.getHelper().getTypeface(), Typeface.BOLD);
                else
                    tvDateFirst.setTypeface(appl.getHelper().getTypeface());

            }
            if (tvDateSecond != null && (tvDateSecond.getTypeface() == null || tvDateSecond.getTypeface() != appl.getHelper().getTypeface()))
                tvDateSecond.setTypeface(appl.getHelper().getTypeface());
            // STYLE_ONE and SIMPLE add 1 sp to both the temperature and the first date line.
            final int boost = style.equals(ElemStyle.STYLE_ONE) || style.equals(ElemStyle.SIMPLE) ? 1 : 0;
            // The temperature size is 19 sp plus the boost, plus 2 more for SIMPLE: SIMPLE gives
            // 22, STYLE_ONE 20 and the LEFT_RIGHT styles 19, each times the text scale.
            if (tvTemp != null)
                tvTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        (float)((19 + boost + (style.equals(ElemStyle.SIMPLE) ? 2 : 0)) * appl.getHelper().getTextScale()));

            // The cursor's _id column holds the row's time in milliseconds, which is used for the
            // date labels and the hourly icon lookup.
            long time = CursorReader.readLong("MeteoVerticalList", cursor, "_id");
            double tempHigh = CursorReader.readDouble("MeteoVerticalList", cursor, "te_high");
            double tempLow = CursorReader.readDouble("MeteoVerticalList", cursor, "te_low");

            if (tvTemp != null) {
                CharSequence temp;
                // Hourly rows, and daily rows with equal bounds, show one value, the mean of high
                // and low; for example 20 and 14 show 17.
                if (!infoType.equals(InfoType.DAY_DAILY) || tempHigh == tempLow)
                    temp = WeatherFormatter.formatDayValue(settings, MeteoVerticalListFragment.this.settings, (tempHigh + tempLow) / 2.0, WeatherFormatter.WeatherField.TEMP_CURRENT, true);
                else {
                    Spannable spannableLow = WeatherFormatter.formatDayValue(settings, MeteoVerticalListFragment.this.settings, tempLow, WeatherFormatter.WeatherField.TEMP_LOW, true);
                    // SIMPLE shrinks the low to 70% of the surrounding size so it reads as
                    // secondary to the high.
                    if (style.equals(ElemStyle.SIMPLE))
                        spannableLow.setSpan(new RelativeSizeSpan(0.7f), 0, spannableLow.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The LEFT_RIGHT styles stack the high over the low with a newline, SIMPLE
                    // uses a plain space, and STYLE_ONE uses a colored " / ".
                    CharSequence sep = style.equals(ElemStyle.LEFT_RIGHT) || style.equals(ElemStyle.LEFT_RIGHT_MOD) ?
                            WeatherFormatter.applyColor(MeteoVerticalListFragment.this.settings.colorAppText, "\n") :
                            style.equals(ElemStyle.SIMPLE) ? " " :
                                    WeatherFormatter.applyColor(MeteoVerticalListFragment.this.settings.colorAppText, " / ");

                    temp = TextUtils.concat(
                            WeatherFormatter.formatDayValue(
                                    settings, MeteoVerticalListFragment.this.settings, tempHigh, WeatherFormatter.WeatherField.TEMP_HIGH, true),
                            sep,
                            spannableLow);
                }
                tvTemp.setText(temp);
            }

            // Hourly rows show the time, or the "Now" label when the row's time is within 30
            // seconds of the current time in the location's time zone.
            if (!infoType.equals(InfoType.DAY_DAILY)) {
                String dateInfo1 = (Math.abs(
                        Calendar.getInstance(location.getTimeZone(), locale).getTimeInMillis() - time) < 30 * 1000) ?
                        context.getString(R.string.text_Now) :
                        WeatherFormatter.formatTime(locale, time, location, settings.use24HourTime);
                // Only the first row also carries the date: the LEFT_RIGHT styles append ", " and
                // the month date, and the other styles add a newline and the full date.
                if (cursor.isFirst() && (style == ElemStyle.LEFT_RIGHT || style == ElemStyle.LEFT_RIGHT_MOD))
                    dateInfo1 += ", " + WeatherFormatter.formatMonthDate(locale, time, location,
                            settings.dateFormat, settings.displaySeparator);
                if (cursor.isFirst() && (style != ElemStyle.LEFT_RIGHT && style != ElemStyle.LEFT_RIGHT_MOD))
                    dateInfo1 += "\n" + WeatherFormatter.formatDate(locale, time, location, settings.dateFormat, settings.displaySeparator);
                if (tvDateFirst != null)
                    tvDateFirst.setText(dateInfo1);
                // The LEFT_RIGHT styles fit everything on the first date line, so the second line
                // is hidden.
                if ((style == ElemStyle.LEFT_RIGHT || style == ElemStyle.LEFT_RIGHT_MOD) && tvDateSecond != null)
                    tvDateSecond.setVisibility(View.GONE);
            } else {
                if (style.equals(ElemStyle.STYLE_ONE) || style.equals(ElemStyle.SIMPLE)) {
                    // The short weekday is upper-cased with the user's locale and made bold, and
                    // the date below it is drawn at 80% size.
                    Spannable spannable = new SpannableString(WeatherFormatter.formatWeekdayShort(locale, time + 2 * 60 * 60 * 1000, location).toUpperCase(locale));
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Spannable spannableSmall = new SpannableString(WeatherFormatter.formatDate(locale, time, location, settings.dateFormat, settings.displaySeparator));
                    spannableSmall.setSpan(new RelativeSizeSpan(0.8f), 0, spannableSmall.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (tvDateFirst != null)
                        tvDateFirst.setText(TextUtils.concat(spannable, "\n", spannableSmall));
                } else if (style.equals(ElemStyle.LEFT_RIGHT) || style.equals(ElemStyle.LEFT_RIGHT_MOD)) {
                    // the weekday is taken two hours after the row's time
                    String day = WeatherFormatter.formatWeekdayLong(locale, time + 2 * 60 * 60 * 1000, location);
                    // Upper-cases only the first character, using the user's locale, and keeps the
                    // rest of the long weekday name as the formatter returned it.
                    day = day.substring(0, 1).toUpperCase(locale) + day.substring(1);
                    String info = day + ", " + WeatherFormatter.formatDate(locale, time, location, settings.dateFormat, settings.displaySeparator);
                    if (tvDateFirst != null) {
                        tvDateFirst.setText(info);
                        tvDateFirst.setGravity(Gravity.START);
                    }
                }
                if ((style == ElemStyle.LEFT_RIGHT || style == ElemStyle.LEFT_RIGHT_MOD) && tvDateSecond != null)
                    tvDateSecond.setVisibility(View.GONE);
            }

            if (tvDateFirst != null) {
                // The first date line is 18 sp plus the style boost, so 19 for STYLE_ONE and
                // SIMPLE.
                tvDateFirst.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)((18 + boost) * appl.getHelper().getTextScale()));
                tvDateFirst.setTextColor(MeteoVerticalListFragment.this.settings.colorAppText);
            }
            if (tvDateSecond != null) {
                // The second line is 18 sp minus 2 for STYLE_ONE and SIMPLE, minus 5 for hourly
                // rows in the other styles, and minus 0 otherwise: 16, 13 or 18, times the text
                // scale.
                int subtract = style.equals(ElemStyle.STYLE_ONE) || style.equals(ElemStyle.SIMPLE) ? 2 : (!infoType.equals(InfoType.DAY_DAILY) ? 5 : 0);
                tvDateSecond.setTextSize(TypedValue.COMPLEX_UNIT_SP,(float)((18 - subtract) * appl.getHelper().getTextScale()));
                tvDateSecond.setTextColor(MeteoVerticalListFragment.this.settings.colorAppText);
            }

            // Layouts without a details container end binding here, so the detail rows, the
            // powered-by update and the weather icon are all skipped.
            final LinearLayout lLayout = (LinearLayout) v.findViewById(R.id.evl_ll_details);
            if (lLayout == null)
                return;

            // Recycled row views still hold the detail views of their previous row, so they are
            // removed before new ones are added.
            lLayout.removeAllViews();

            // Every style except SIMPLE shows the text description as the first detail line, bold
            // in STYLE_ONE.
            if (!style.equals(ElemStyle.SIMPLE)) {
                final TextView tvDetails = new TextView(v.getContext());
                tvDetails.setText(CursorReader.readString("MeteoVerticalList", cursor, "w_desc"));
                tvDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(18 * appl.getHelper().getTextScale()));
                tvDetails.setTextColor(MeteoVerticalListFragment.this.settings.colorAppText);
                tvDetails.setGravity(Gravity.CENTER_VERTICAL);
                if (tvDetails.getTypeface() == null || tvDetails.getTypeface() != appl.getHelper().getTypeface()) {
                    if (style.equals(ElemStyle.STYLE_ONE))
                        tvDetails.setTypeface(appl.getHelper().getTypeface(), Typeface.BOLD);
                    else
                        tvDetails.setTypeface(appl.getHelper().getTypeface());
                }
                lLayout.addView(tvDetails, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final LinearLayout iLayout = (LinearLayout) v.findViewById(R.id.evl_ll_info);

            // The secondary container is optional; when it is missing, every detail view goes to
            // the main container.
            if (iLayout != null)
                iLayout.removeAllViews();

            // elems counts views placed in the main container and leftCount those moved to the
            // secondary one; together they decide where humidity, clouds, UV and visibility go.
            int elems = 0;
            int leftCount = 0;
            if (elements.contains(getString(R.string.elem_feelslike))) {

                final double tempFeelsLikeHigh = CursorReader.readDouble("MeteoVerticalList", cursor, "fe_high");
                final double tempFeelsLikeLow = CursorReader.readDouble("MeteoVerticalList", cursor, "fe_low");

                // The feels-like row appears only when both bounds are above 10.0.
                if (tempFeelsLikeLow > 10.0 && tempFeelsLikeHigh > 10.0) {
                    ViewGroup view = createTemperatureView(appl, v.getContext(), settings, MeteoVerticalListFragment.this.settings,
                            tempFeelsLikeLow, tempFeelsLikeHigh, settings.feelsLikeAsTemperature);
                    lLayout.addView(view);
                    elems++;
                }
            }

            if (elements.contains(getString(R.string.elem_precipitation))) {
                final double rain = CursorReader.readDouble("MeteoVerticalList", cursor, "rain");
                final double snow = CursorReader.readDouble("MeteoVerticalList", cursor, "snow");
                final int pop = CursorReader.readInt("MeteoVerticalList", cursor, "prob_rs");
                // The precipitation row needs more than 0.5 of rain or snow, or a probability
                // above 4; hourly rows also accept any probability above 0, so a probability of 3
                // shows hourly but not daily.
                if (rain > .5 || snow > .5 ||
                        pop > 4 ||
                        (pop > 0 && !infoType.equals(InfoType.DAY_DAILY))) {
                    ViewGroup view = createPrecipitationView(appl, v.getContext(), rain, snow, pop, tempHigh, tempLow,
                            MeteoVerticalListFragment.this.settings.colorAppText, settings.precipitationUnit);
                    lLayout.addView(view);
                    elems++;
                }
            }

            if (elements.contains(getString(R.string.elem_wind))) {
                final double windHigh = CursorReader.readDouble("MeteoVerticalList", cursor, "wi_max");
                final double windLow = CursorReader.readDouble("MeteoVerticalList", cursor, "wi_min");
                final double gusts = CursorReader.readDouble("MeteoVerticalList", cursor, "gu");
                final int windDir = CursorReader.readInt("MeteoVerticalList", cursor, "wi_dir");
                // The wind row needs a positive maximum speed, and the gust row is tested on its
                // own, so gusts can appear without a wind row.
                if (windHigh > 0) {
                    ViewGroup view = createWindView(appl, v.getContext(), windLow, windHigh, windDir,
                            MeteoVerticalListFragment.this.settings.colorAppText, settings.windSpeedUnit, settings.windDirectionStyle);
                    lLayout.addView(view);
                    elems++;
                }

                if (gusts > 0) {
                    ViewGroup view = createGustsView(appl, v.getContext(), gusts,
                            MeteoVerticalListFragment.this.settings.colorAppText, settings.windSpeedUnit);
                    lLayout.addView(view);
                    elems++;
                }
            }

            if (elements.contains(getString(R.string.elem_dewpoint))) {
                final double dew = CursorReader.readDouble("MeteoVerticalList", cursor, "de_high");
                final double dewLow = CursorReader.readDouble("MeteoVerticalList", cursor, "de_low");

                // The dew-point row appears only when both bounds are above 10.0.
                if (dew > 10.0 && dewLow > 10.0) {
                    ViewGroup view = createDewpointView(appl, v.getContext(), settings, MeteoVerticalListFragment.this.settings, dewLow, dew);
                    lLayout.addView(view);
                    elems++;
                }
            }

            if (elements.contains(getString(R.string.elem_pressure))) {
                final double press = CursorReader.readDouble("MeteoVerticalList", cursor, "pr_high");
                final double pressLow = CursorReader.readDouble("MeteoVerticalList", cursor, "pr_low");
                // The pressure row appears only when both bounds are above 1.0.
                if (press > 1.0 && pressLow > 1.0) {
                    ViewGroup view = createPressureView(appl, v.getContext(), pressLow, press,
                            MeteoVerticalListFragment.this.settings.colorAppText, settings.pressureUnit);
                    lLayout.addView(view);
                    elems++;
                }
            }


            if (elements.contains(getString(R.string.elem_humidity))) {
                final int hum = CursorReader.readInt("MeteoVerticalList", cursor, "hu_high");
                final int humLow = CursorReader.readInt("MeteoVerticalList", cursor, "hu_low");
                if (humLow > 1 && hum > 1) {
                    ViewGroup view = createHumidityView(appl, v.getContext(), humLow, hum,
                            MeteoVerticalListFragment.this.settings.colorAppText);
                    // Humidity moves to the secondary container when elems + leftCount exceeds 2;
                    // for example, after feels-like, precipitation and wind elems is 3, so
                    // humidity goes there and leftCount becomes 1.
                    if (Integer.valueOf(elems + leftCount).intValue() > 2 && iLayout != null) {
                        iLayout.addView(view);
                        leftCount++;
                    }
                    else {
                        lLayout.addView(view);
                        elems++;
                    }

                }
            }
            if (elements.contains(getString(R.string.elem_clouds))) {
                final int cl = CursorReader.readInt("MeteoVerticalList", cursor, "cl_high");
                final int clLow = CursorReader.readInt("MeteoVerticalList", cursor, "cl_low");
                if (clLow >= 0 && cl > 0) {
                    ViewGroup view = createCloudsView(appl, v.getContext(), clLow, cl,
                            MeteoVerticalListFragment.this.settings.colorAppText);
                    // Clouds test elems - leftCount instead; continuing the example, 3 - 1 = 2 is
                    // not above 2, so clouds go to the main container and elems becomes 4.
                    if (Integer.valueOf(elems - leftCount).intValue() > 2 && iLayout != null) {
                        iLayout.addView(view);
                        leftCount++;
                    }
                    else {
                        lLayout.addView(view);
                        elems++;
                    }

                }
            }

            if (elements.contains(getString(R.string.elem_uvi))) {
                final int uv = CursorReader.readInt("MeteoVerticalList", cursor, "uvi_high");

                // Any UV value of 0 or more is shown; in the running example 4 - 1 = 3 exceeds 2,
                // so UV goes to the secondary container.
                if (uv >= 0) {
                    ViewGroup view = createUvView(appl, v.getContext(), settings, MeteoVerticalListFragment.this.settings, uv);
                    if (Integer.valueOf(elems - leftCount).intValue() > 2 && iLayout != null) {
                        iLayout.addView(view);
                        leftCount++;
                    }
                    else {
                        lLayout.addView(view);
                        elems++;
                    }
                }
            }

            // Visibility is shown only for hourly rows and changes neither counter, so nothing
            // placed after it depends on it.
            if (!infoType.equals(InfoType.DAY_DAILY) && elements.contains(getString(R.string.elem_visibility))) {
                final double dist = CursorReader.readDouble("MeteoVerticalList", cursor, "distance");
                if (dist > 0) {
                    ViewGroup view = createVisibilityView(appl, v.getContext(), dist
                            , MeteoVerticalListFragment.this.settings.colorAppText, settings.distanceUnit);
                    if (Integer.valueOf(elems - leftCount).intValue() > 2 && iLayout != null)
                        iLayout.addView(view);
                    else lLayout.addView(view);
                }
            }

            // Each bound row passes its source id to the theme helper, so the host activity's
            // powered-by display follows the most recently bound row.
            final int sourceText = CursorReader.readInt("MeteoVerticalList", cursor, "source");
            ThemeHelper.updatePoweredBy(appl, MeteoVerticalListFragment.this.getActivity(), sourceText);


            final ImageView iv = (ImageView) v.findViewById(R.id.evl_iv_weather_image);
            if (iv != null) {

                final int weather = CursorReader.readInt("MeteoVerticalList", cursor, "w_id");
                // With iconSize 100 the cap is 70; with 150 it is 105.
                int maxSize = (70 * iconSize / 100);
                Drawable icon;
                // Daily rows use the daytime icon, while hourly rows ask for the icon at the row's
                // time and location; weather ids of 0 or below are passed as 0.
                if (infoType.equals(InfoType.DAY_DAILY))
                    icon = appl.getCache().getIcon(DayPeriod.DAY, weather > 0 ? weather : 0, units,
                            MeteoVerticalListFragment.this.settings.getIconFor(units));
                else
                    icon = appl.getCache().getIconAt(location, time, weather > 0 ? weather : 0, units,
                            MeteoVerticalListFragment.this.settings.getIconFor(units));

                // Only bitmap icons are resized: the size is 1.1 times the bitmap height, capped
                // at maxSize and converted from sp; a 48-pixel bitmap gives 52, and an 80-pixel
                // bitmap gives 88, capped to 70.
                if (icon != null && icon instanceof BitmapDrawable) {
                    int m = (int) (((BitmapDrawable) icon).getBitmap().getHeight() * 1.1);
                    int ms = (int) WeatherUnits.spToPixels(m <= maxSize ? m : maxSize, context);
                    iv.setAdjustViewBounds(true);
                    iv.setMaxHeight(ms);
                    iv.setMaxWidth(ms);
                    iv.getLayoutParams().height = ms;
                    iv.getLayoutParams().width = ms;
                }

                // The description from w_desc also serves as the icon's content description.
                iv.setImageDrawable(icon);
                iv.setContentDescription(CursorReader.readString("MeteoVerticalList", cursor, "w_desc"));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base class binds the row first, and the background is set afterwards so the
            // selection highlight wins.
            final View v = super.getView(position, convertView, parent);


            if (v != null) {
                // Recycled views may still carry a previous highlight, so every non-selected row
                // has its background cleared explicitly.
                if (selectionMode && position == selectedPos)
                    v.setBackgroundDrawable(createSelectedBackground());
                else
                    v.setBackgroundResource(0);
            }

            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // STYLE_ONE, SIMPLE and LEFT_RIGHT_MOD each have their own layout, and LEFT_RIGHT uses
            // the style2 layout; bindView looks up the same view ids in all of them and skips any
            // that are missing.
            final View v = inflater.inflate(
                    style == ElemStyle.STYLE_ONE ?
                            R.layout.elem_verticallist_style1 :
                            style == ElemStyle.SIMPLE ?
                                    R.layout.elem_verticallist_style3 :
                                    style == ElemStyle.LEFT_RIGHT_MOD ?
                                        R.layout.elem_verticallist_style2m :
                                        R.layout.elem_verticallist_style2,
                    parent, false);
            return v;
        }
    }

    @Override
    public long getTimestamp() {
        // Returns the start time the loader currently queries with.
        return dateMs;
    }

    @Override
    public void setIndex(int locationId) {
        // Has no effect before the fragment is attached, in the places-list mode, or when -1 is
        // passed, so a places list cannot be turned into a forecast list this way.
        if (getContext() == null || this.locationId == -1 || locationId == -1)
            return;
        this.locationId = locationId;
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null,
                    "_id=?",
                    new String[]{Integer.toString(this.locationId)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The location row is read again so that time zones and formatting in bindView
                    // follow the new location.
                    location = new Place(cursor);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Restarting discards the current loader data so the query runs again with the new id.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    @Override
    public void setTimestamp(long timestamp) {
        dateMs = timestamp;
        // Stores the new start time and requeries, so the list moves to that day without
        // recreating the fragment.
        getLoaderManager().restartLoader(loaderId, null, this);
    }

    /**
     * Puts a newly loaded cursor into the adapter; swapCursor returns the previous cursor without
     * closing it, so a close happens here only when closeOldCursor asks for it.
     */
    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        try {
            if (adapter != null) {
                Cursor oldCursor = adapter.swapCursor(cursor);
                if (closeOldCursor) {
                    if (oldCursor != null)
                        oldCursor.close();
                    closeOldCursor = false;
                }
                // After the swap the adapter is notified and the list invalidated so the visible
                // rows rebind at once; any failure here is logged instead of thrown.
                adapter.notifyDataSetChanged();
                getListView().invalidate();
            }
        } catch (Throwable t)   {
            WeatherApplication.logError("MeteoVerticalList", "lf", t);
        }
    }

    /**
     * Builds the loader projection: six columns always, plus each element's columns only when that
     * element is enabled, mirroring exactly what bindView reads; a new detail read in bindView
     * needs its column added here too.
     */
    private String[] buildColumns() {
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("source");
        columns.add("w_id");
        columns.add("w_desc");
        columns.add("te_high");
        columns.add("te_low");
        if (elements.contains(getString(R.string.elem_precipitation))) {
            columns.add("rain");
            columns.add("snow");
            columns.add("prob_rs");
        }
        if (elements.contains(getString(R.string.elem_feelslike))) {
            columns.add("fe_high");
            columns.add("fe_low");
        }
        if (elements.contains(getString(R.string.elem_wind))) {
            columns.add("wi_max");
            columns.add("wi_min");
            columns.add("wi_dir");
            columns.add("gu");
        }
        if (elements.contains(getString(R.string.elem_dewpoint))) {
            columns.add("de_high");
            columns.add("de_low");
        }
        if (elements.contains(getString(R.string.elem_pressure))) {
            columns.add("pr_high");
            columns.add("pr_low");
        }
        if (elements.contains(getString(R.string.elem_humidity))) {
            columns.add("hu_high");
            columns.add("hu_low");
        }
        if (elements.contains(getString(R.string.elem_clouds))) {
            columns.add("cl_high");
            columns.add("cl_low");
        }
        if (elements.contains(getString(R.string.elem_visibility))) {
            columns.add("distance");
        }
        if (elements.contains(getString(R.string.elem_uvi))) {
            columns.add("uvi_high");
        }

        // The order of columns does not matter, since bindView reads every column by name.
        return columns.toArray(new String[columns.size()]);
    }

    @Override
    public InfoType getContentType() {
        return infoType;
    }

    @Override
    public ThemeHelper.ViewType getViewState() {
        return ThemeHelper.ViewType.WEATHER_VERTICAL_LIST;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without saved state, the values from onCreate stay as they are.
        if (savedInstanceState == null)
            return;
        // Restores the selection, defaulting to 0 for daily lists and -1 otherwise, because
        // onSaveInstanceState stores the position only when it is 0 or more.
        selectedPos = savedInstanceState.getInt("selected_pos",
                infoType.equals(InfoType.DAY_DAILY) ? 0 : -1);
        locationId = savedInstanceState.getInt("location_id", -1);
        dateMs = savedInstanceState.getLong("date_ms", 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting a null parent fragment gives null without an exception, so a fragment hosted
            // directly by an activity starts with null callbacks; onCreate may then take the row
            // callback from the activity.
            rowCallback = (RowClickCallback)getParentFragment();
        } catch (ClassCastException t) {
            throw new ClassCastException(context.toString()
                    + " must implement RowClickCallback()");
        }
        try {
            selectionCallback = (IsNeedSelection)getParentFragment();
        } catch (ClassCastException t) {
            throw new ClassCastException(context.toString()
                    + " must implement IsNeedSelection()");
        }
        try {
            // The host context must implement CountProvider, and its count becomes the loader id
            // for this fragment.
            loaderId = ((CountProvider)context).getCount();
        } catch (ClassCastException t) {
            throw new ClassCastException(context.toString()
                    + " must implement IdGenerator()");
        }
        try {
            // The overlay is optional: a host that is not an OverlaySource leaves the touch
            // listener null without an error.
            touchListener = ((OverlaySource) context).getOverlay();
        } catch (ClassCastException t) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing argument reads as 0 rather than -1, so only fragments built without any
        // arguments fall into the places-list mode.
        locationId = getArguments() != null ? getArguments().getInt("location_id") : -1;
        dateMs = getArguments() != null ? getArguments().getLong("date_ms") : System.currentTimeMillis();
        if (getArguments() != null) {
            int type = getArguments().getInt("info_type_id");
            try {
                // An ordinal out of range throws, which is caught and logged before falling back
                // to the daily type.
                infoType = InfoType.values()[type];
            } catch (Throwable t) {
                WeatherApplication.logError("MeteoVerticalList", "iit=" + Integer.toString(type), t);
                infoType = InfoType.DAY_DAILY;
            }
        }
        // An explicit argument wins; without arguments daily lists preselect row 0 and the other
        // types none.
        selectedPos = getArguments() != null ? getArguments().getInt("selected_pos", -1) :
                (infoType.equals(InfoType.DAY_DAILY) ? 0 : -1);
        // getContext can return null, in which case the activity is used as the context for the
        // location query.
        Context context = getContext();
        if (context == null)
            context = getActivity();
        // With a location id, the Place row is loaded now so the time zone is known before
        // onCreateLoader and bindView need it.
        if (locationId != -1) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null,
                        "_id=?",
                        new String[]{Integer.toString(locationId)}, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        location = new Place(cursor);
                    }
                }
            }  finally {
                if (cursor != null)
                    cursor.close();
            }

        } else {
            // In the places-list mode the activity must handle row taps, and this replaces
            // whatever onAttach took from the parent fragment.
            try {
                rowCallback = (RowClickCallback)getActivity();
            } catch (ClassCastException t) {
                throw new ClassCastException((getActivity() != null ? getActivity().toString() : "null")
                        + " must implement RowClickCallback()");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        Context context = getContext();
        if (context == null)
            context = getActivity();
        // Without a context or a location, the loader lists all places with their current weather
        // and the full default projection.
        if (context == null || locationId == -1)
            return new CursorLoader(context, Uri.withAppendedPath(DBContentProvider.contentUri,
                    "locations_weather_now"), null, null, null, null);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null,
                    "_id=?",
                    new String[]{Integer.toString(locationId)}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    location = new Place(cursor);
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // The location row is read again here, so the loader always uses the latest time zone for
        // the date range.
        Calendar cal = Calendar.getInstance(location.getTimeZone());
        cal.setTimeInMillis(dateMs);
        // Hourly queries end at the end of the start day; daily queries reach 16 days further, so
        // a start on the 1st ends at the end of the 17th in the location's time zone.
        cal.add(Calendar.DATE, infoType == InfoType.TIME_HOURLY ? 0 : 16);
        // The three selection arguments are the location id, the start time and the end bound, and
        // the URI path picks the hourly or the daily table.
        return new CursorLoader(context,
                Uri.withAppendedPath(DBContentProvider.contentUri, infoType == InfoType.TIME_HOURLY ? "weather_hourly" : "weather_daily"),
                buildColumns(),
                "locid=? date_ms=? c=?", new String[]{Integer.toString(locationId),
                Long.toString(dateMs),
                Long.toString(WeatherUnits.endOfDay(cal.getTimeInMillis(), location))}, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The places layout is used only when there is no location; both layouts act as the
        // ListFragment's list view.
        return inflater.inflate(this.locationId == -1 ? R.layout.list_places : R.layout.list_verticallist, parent, false);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Ignores taps that carry no valid position.
        if (position == -1)
            return;
        try {
            // Only a change of position triggers a redraw, which moves the highlight in getView.
            if (position != selectedPos) {
                selectedPos = position;
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // The position goes in the callback's first argument, and the row id (the _id column,
            // which holds the time) goes in as the timestamp, with forceMode false for a plain
            // tap.
            if (rowCallback != null)
                rowCallback.onRowClick(position, getTag(), id,
                        infoType, false);
        } catch (Throwable t)   {
            WeatherApplication.logError("MeteoVerticalList", "cli", t);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Detaches the cursor so the adapter no longer reads data the loader is releasing.
        if (adapter != null)
            adapter.swapCursor(null);
    }

    @Override
    public void onPause() {
        try {
            // The cursor is detached on pause and delivered again by the loader on resume; errors
            // are logged so that super.onPause still runs.
            if (adapter != null)
                adapter.swapCursor(null);
        } catch (Throwable t)   {
            WeatherApplication.logError("MeteoVerticalList", "pa0", t);
        }
        try {
            super.onPause();
        } catch (Throwable t)   {
            WeatherApplication.logError("MeteoVerticalList", "pae", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Single-choice mode is turned on only when the host asks for selection, and is not turned
        // off again here.
        selectionMode = selectionCallback != null && selectionCallback.isSelectionNeeded();
        if (selectionMode) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // Activity-level settings are preferred when the host is a ThemeHelper; otherwise a fresh
        // AppSettings is built from the context.
        settings = getActivity() instanceof ThemeHelper ? ((ThemeHelper) getActivity()).currentSettings() :
                new AppSettings(getContext());
        Context context = getContext();
        if (context != null) {
            WeatherSettings weatherSettings = ((WeatherApplication) context.getApplicationContext()).getUpdater();
            units = weatherSettings.getIconSet(context);

            // A changed save time in the weather settings or a changed app-settings update time
            // means cached rows may be stale, so the loader is marked for a requery.
            if (weatherSettings.lastSaved != cachedWeatherVersion || settings.lastUpdated != cachedSettingsVersion) {
                needsReload = true;
                cachedWeatherVersion = weatherSettings.lastSaved;
                cachedSettingsVersion = settings.lastUpdated;
            }
        } else {
            // Without a context, default icons are used and the loader is always restarted.
            units = WeatherImageCache.defaultSettings((Context) null);
            needsReload = true;
            cachedWeatherVersion = 0;
            cachedSettingsVersion = settings.lastUpdated;
        }



        try {
            // Runs before the loader decision, because a changed element list also sets
            // needsReload and changes the projection that buildColumns returns; it relies on the
            // adapter that onStart created.
            applyPreferences();
        } catch (Throwable t)   {
            WeatherApplication.logError("MeteoVerticalList", "iui", t);
        }

        // initLoader keeps an existing loader and its data, while restartLoader runs a new query
        // with the current projection and arguments.
        if (!needsReload)
            getLoaderManager().initLoader(loaderId, null, this);
        else {
            getLoaderManager().restartLoader(loaderId, null, this);
            needsReload = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            super.onSaveInstanceState(savedInstanceState);
            // A negative selection is not saved, so onActivityCreated's default applies on
            // restore.
            if (selectedPos >= 0)
                savedInstanceState.putInt("selected_pos", selectedPos);
            savedInstanceState.putInt("location_id", locationId);
            savedInstanceState.putLong("date_ms", dateMs);
        } catch (Throwable t)   {
            WeatherApplication.logError("MeteoVerticalList", "ss", t);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getView() == null)
            return;
        // Tags the root view with the frame type name and this fragment's tag, joined by a double
        // underscore.
        getView().setTag("CF_ELEM=" + CustomViewFragment.FrameType.V_LIST.name() +
                "__" + getTag());

        getListView().setOnTouchListener(touchListener);


        // The divider is a horizontal gradient that is transparent at both ends, one pixel high.
        getListView().setDivider(
                new GradientDrawable(
                        GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, 0xffcccccc, 0}));
        getListView().setDividerHeight(1);

        // A new adapter without a cursor is made on each start; rows appear once the loader
        // delivers data in onCursorLoaded.
        adapter = new VerticalListAdapter(getActivity(), null);

        setListAdapter(adapter);
    }

    private void applyPreferences() {
        // Preferences are applied only once the view exists, because the list and the add button
        // are configured here.
        if (getView() != null) {
            if (getContext() == null)
                return;
            SharedPreferences prefs = getContext().getSharedPreferences("galvivex.aleph.weather_preferences", Context.MODE_PRIVATE);
            iconSize = prefs.getInt("prefs_list_wicon_size", 100);
            // The stored list is "|"-separated, and the bar is escaped because split takes a
            // regular expression; without a stored value the resource defaults from
            // getDefaultElements are used.
            List<String> newElements = Arrays.asList(prefs.getString("prefs_elems_list",
                    getDefaultElements(getContext())).split("\\|"));

            // List equality compares items in order, so the first call, when elements is still
            // null, and any reordering both count as a change and force a requery.
            if (!newElements.equals(elements)) {
                elements = newElements;
                needsReload = true;
            }
            // A missing preference gives LEFT_RIGHT, while an unknown stored name is logged and
            // replaced with STYLE_ONE.
            String ivs = prefs.getString("prefs_vlist_elem_style",
                    MeteoVerticalListFragment.ElemStyle.LEFT_RIGHT.name());
            try {
                style = MeteoVerticalListFragment.ElemStyle.valueOf(ivs);
            } catch (Throwable t)   {
                WeatherApplication.logError("MeteoVerticalList", "ivs=" + ivs, t);
                style = ElemStyle.STYLE_ONE;
            }

            // Rebinds the visible rows so a new style or icon size shows without waiting for a
            // reload.
            adapter.notifyDataSetChanged();
            getListView().invalidate();

            // A long tap selects the row like a tap does, but reports forceMode true and returns
            // the callback's answer as the consumed flag; with no callback or an error it returns
            // false.
            getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == -1)
                        return false;
                    try {
                        if (position != selectedPos) {
                            selectedPos = position;
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        if (rowCallback != null)
                            return rowCallback.onRowClick(position, getTag(), id,
                                    infoType, true);
                    } catch (Throwable t) {
                        WeatherApplication.logError("MeteoVerticalList", "lc", t);
                    }
                    return false;
                }
            });

            // Only the places list has the add button, which opens the location-adding screen.
            if (locationId == -1) {
                ImageButton lpButton = (ImageButton) getView().findViewById(R.id.lp_ib_add);
                if (lpButton != null)
                    lpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MeteoVerticalListFragment.this.getContext(), LocationAdd.class);
                            MeteoVerticalListFragment.this.getContext().startActivity(intent);
                        }
                    });
            }

            // Scrolls to the remembered row; the highlight itself is drawn in getView.
            if (selectedPos >= 0)
                getListView().setSelection(selectedPos);
        }
    }

    /**
     * Joins the default element names with "|", the same separator applyPreferences splits on; for
     * example {"a", "b", "c"} becomes "a|b|c".
     */
    public static String getDefaultElements(Context context) {
        String[] eds = context.getResources().getStringArray(R.array.elementElemsDefault);
        StringBuilder sb = new StringBuilder("");
        for (String ed : eds)
            sb.append((sb.length() > 0 ? "|" : "")).append(ed);
        return sb.toString();
    }

    /**
     * A new horizontal gradient, transparent at both ends, is built for each call, since getView
     * sets it on every selected row it draws.
     */
    private Drawable createSelectedBackground() {
        return new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT, new int[]{0, 0xff888888, 0});

    }

    /**
     * Packs the arguments that onCreate reads back.
     */
    public static MeteoVerticalListFragment newInstance(int locationId, long dateMs, int infoType, int selectedPos) {
        MeteoVerticalListFragment f = new MeteoVerticalListFragment();

        Bundle args = new Bundle();
        args.putInt("location_id", locationId);
        // A start time of 0 is replaced with the current time.
        args.putLong("date_ms", dateMs != 0 ? dateMs : System.currentTimeMillis());
        // An infoType of -1 selects the daily type by its ordinal; other values must be valid
        // ordinals, or onCreate falls back to daily.
        args.putInt("info_type_id", infoType != -1 ? infoType : InfoType.DAY_DAILY.ordinal());
        // The selection is stored only when it is 0 or more, so onCreate's -1 default applies
        // otherwise.
        if (selectedPos > -1)
            args.putInt("selected_pos", selectedPos);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds a visibility row with its icon and a distance in the requested unit.
     */
    public static ViewGroup createVisibilityView(WeatherApplication appl, Context context, double dist, int textColor,
                                           String distanceUm) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ImageView huIcon = new ImageView(context);
        huIcon.setImageResource(R.drawable.visibility);
        huIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        huIcon.setContentDescription(appl.getString(R.string.text_Visibility));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(huIcon, ivParams);

        // The distance is divided by 1000 before formatting, so 8000 is passed as 8.0.
        String text = WeatherUnits.formatDistance(context, dist / 1000.0, distanceUm);

        final TextView tv = new TextView(context);
        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);


        return ll;

    }

    /**
     * Builds a cloud-cover row with its icon and a percentage or range.
     */
    public static ViewGroup createCloudsView(WeatherApplication appl, Context context, int min, int max, int textColor) {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final ImageView huIcon = new ImageView(context);
        huIcon.setImageResource(R.drawable.clouds);
        huIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        huIcon.setContentDescription(appl.getString(R.string.title_clouds));
        float baseTextSize = 15;
        final LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams((int) WeatherUnits.spToPixels(baseTextSize, appl.getApplicationContext()), ViewGroup.LayoutParams.MATCH_PARENT);
        ivParams.gravity = Gravity.CENTER_VERTICAL;
        ivParams.leftMargin = 0;
        ivParams.rightMargin = 0;
        ll.addView(huIcon, ivParams);

        // min 20 and max 80 give "20-80%", and equal values give only the single percentage.
        String text = (min != max ? Integer.toString(min) + "-" : "") + Integer.toString(max) + "%";

        final TextView tv = new TextView(context);
        tv.setText(text);
        final float textSize = 15;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * appl.getHelper().getTextScale()));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        if (tv.getTypeface() == null || tv.getTypeface() != appl.getHelper().getTypeface())
            tv.setTypeface(appl.getHelper().getTypeface());
        final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvParams.leftMargin = 7;
        ll.addView(tv, tvParams);


        return ll;
    }
}
