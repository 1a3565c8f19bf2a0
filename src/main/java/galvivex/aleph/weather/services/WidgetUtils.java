/*
 * Builds the RemoteViews for the app's home-screen and lockscreen weather widgets and sends them
 * through AppWidgetManager. updateWidgets walks the widget table served by DBContentProvider,
 * resolves each widget's Place, decodes the widget's stored kind and style, and then takes one of
 * three paths. For fixed layouts it assembles the views itself through fillCurrentWidget and
 * fillForecastWidget, which both read weather rows through queryWeather. For stack and grid kinds
 * it hands the widget to a RemoteViews service. For the custom kind it adds one WidgetElementViews
 * block per configured element. The small predicates sort WidgetLayout values into single-cell,
 * list and daily groups, which decide element counts, query ranges and which parts get drawn.
 */
package galvivex.aleph.weather.services;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.WidgetConfig;
import galvivex.aleph.weather.meteo.views.WidgetConfigCustomX2;
import galvivex.aleph.weather.meteo.views.WidgetConfigCustomX2.WidgetElement;
import galvivex.aleph.weather.other.AppDefaults;
import galvivex.aleph.weather.other.MoonPhaseCalculator;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;
import galvivex.aleph.weather.settings.WidgetSettings;
import galvivex.aleph.weather.widgets.WeatherGridWidget;
import galvivex.aleph.weather.widgets.WeatherStackWidget;
import galvivex.aleph.weather.widgets.WeatherWidget.WidgetLayout;
import galvivex.aleph.weather.widgets.WidgetElementViews;

/**
 * Has no fields. Every helper is static except updateWidgets, which needs an instance but reads no
 * instance state.
 */
public class WidgetUtils {

        /**
         * Returns how many forecast cells a layout shows. Single-cell layouts get 1 whatever
         * configHeight says. Any nonzero configHeight is returned unchanged. Zero selects a
         * per-layout default, and the hourly layouts add one cell when showRainSnow is true. For
         * example, HOURLY_5x1 with configHeight 0 and showRainSnow true gives 5, while the same
         * layout with configHeight 8 gives 8. updateWidgets passes the widget's style digits as
         * configHeight and the 24-hour-time setting as showRainSnow.
         */
        public static int resolveElementHeight(WidgetLayout wl, boolean showRainSnow, int configHeight) {
                // The single-cell test comes first, so the 1x1 layouts that isListWidget also
                // accepts never reach the list defaults below.
                if (isSingleCell(wl))
                        return 1;
                else if (configHeight == 0) {
                        // Hourly-only and daily-only list layouts get larger defaults than the
                        // layouts that also carry a current-weather block. The 5x1 variants get
                        // one more cell than the 4x1 ones.
                        if (isListWidget(wl)) {
                                if (wl.equals(WidgetLayout.DAILY_ONLY_4x1))
                                        return 5;
                                else if (wl.equals(WidgetLayout.DAILY_ONLY_5x1))
                                        return 6;
                                else if (wl.equals(WidgetLayout.HOURLY_ONLY_4x1))
                                        return showRainSnow ? 6 : 5;
                                else if (wl.equals(WidgetLayout.HOURLY_ONLY_5x1))
                                        return showRainSnow ? 7 : 6;
                                else
                                        return 5;
                        } else {
                                // EXT5x1 defaults to 4, DEFAULT to 3, and the hourly combined
                                // layouts to 3 or 4, plus one when showRainSnow is set. Any other
                                // layout falls back to 3.
                                if (wl.equals(WidgetLayout.EXT5x1))
                                        return 4;
                                else if (wl.equals(WidgetLayout.DEFAULT))
                                        return 3;
                                else if (wl.equals(WidgetLayout.HOURLY_4x1)) {
                                        // With showRainSnow, HOURLY_4x1 shows 4 cells, otherwise
                                        // 3.
                                        return showRainSnow ? 4 : 3;
                                } else if (wl.equals(WidgetLayout.HOURLY_5x1)) {
                                        // With showRainSnow, HOURLY_5x1 shows 5 cells, otherwise
                                        // 4.
                                        return showRainSnow ? 5 : 4;
                                } else
                                        return 3;
                        }
                } else
                        return configHeight;
        }

        /**
         * Opens a cursor over daily or hourly weather rows for one location from start up to a
         * computed end. The caller must close the returned cursor, which may be null. The
         * projection supplies the columns both fill methods read. fillForecastWidget uses _id as a
         * time in milliseconds and w_id as a weather code.
         */
        private static Cursor queryWeather(Context context, long start, int idLocation, int days, boolean daily, boolean addCurrentWeather) {
                long end;
                // The end is computed in the device's default time zone, so adding whole days
                // keeps local wall-clock time across daylight-saving changes.
                Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                cal.setTimeInMillis(start);
                // Daily queries span `days` days. Hourly queries span days/4 (truncated) plus one
                // day. For example, an hourly request for 6 items gives (int)1.5 + 1 = 2 days, and
                // a daily request for 0 days gives end equal to start.
                cal.add(Calendar.DATE, daily ? days : (int) (((float)days / (float) 4)) + 1);
                end = cal.getTimeInMillis();

                String ss = "";
                ContentResolver cr = context.getContentResolver();
                // The argument order is location id, start, end, then "addcurrent" when
                // addCurrentWeather is set or ss otherwise. The provider matches these arguments
                // to its placeholders by position.
                String[] pgArgs = { Integer.toString(idLocation), Long.toString(start), Long.toString(end), addCurrentWeather ? "addcurrent" : ss};
                // The path segment picks the daily or hourly table. No sort order is passed, so
                // row order is whatever the provider returns.
                return cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, daily ? "weather_daily" : "weather_hourly"), 
                                                new String[] {"_id", "w_id", "w_desc", "te_high", "te_low", "rain", "snow"},
                                                "a=? and b=? and c=?",                                 //rows selection
                                                pgArgs, //selection param
                                                null);
        }

        /**
         * Adds the current-weather block to rv1's main container. The block shows the location
         * text, the present temperature and weather icon, and, when a second row exists and the
         * mode allows it, today's high/low and rain or snow marks. Rows come from a daily query
         * that includes the current entry, so the first row is treated as the present and the next
         * as today. A query with no rows only logs a warning.
         */
        private static void fillCurrentWidget(Context context, RemoteViews rv1, WeatherSettings wSettings, WidgetSettings wSettingsWidget, WeatherImageCache cachedImages, 
                        Station defaultStation, WidgetLayout wl, Place loc, int appWidgetId, String description, LayoutMode currentMode, long start) {
                Cursor c = null;
                try {
                // ~0x333333 & ~0xFF000000 gives 0x00CCCCCC, a grey with zero alpha. OR-ing alpha
                // 150 below turns it into 0x96CCCCCC.
                int separatorColor = ~0x333333 & ~Color.argb(255, 0, 0, 0); // light grey
                separatorColor |= Color.argb(150, 0, 0, 0); // 150 transparency
                String pkgName = context.getPackageName();
                // CURRENT_TEMP1x1 gets the temperature-only layout. Otherwise NORMAL mode gets the
                // current-plus-today layout and the other modes get the current-only layout.
                RemoteViews rCurrent = new RemoteViews(pkgName, wl.equals(WidgetLayout.CURRENT_TEMP1x1) ? R.layout.widget_1x1_temp :
                                                                        (currentMode.equals(LayoutMode.NORMAL) ? R.layout.widget_42x1_currtoday : R.layout.widget_42x1_current));
                // The child is attached before it is filled. Later calls on rCurrent act on the
                // same object that rv1 holds, so they still reach the widget when rv1 is sent.
                rv1.addView(R.id.w4_ll_main, rCurrent);


                // One day is requested when a today row may be shown (CURRENT_TEMP1x1 or NORMAL
                // mode). Otherwise 0 days are requested, so start and end coincide and only the
                // added current row is expected.
                c = queryWeather(context, start, loc.getId(), wl.equals(WidgetLayout.CURRENT_TEMP1x1) || currentMode.equals(LayoutMode.NORMAL) ? 1 : 0, true, true);

                // moveToFirst returns false on an empty cursor, which sends control to the warning
                // branch. The finally block below still closes the cursor.
                if (c != null && c.moveToFirst()) {
                                // check if any elements are possible
                                rCurrent.setTextViewText(R.id.w4_tv_location, WeatherFormatter.applyColor(wSettingsWidget.textColor, description)); // location
                                // The present temperature shown is the midpoint of the first row's
                                // high and low. For example, 18 and 12 display as 15.
                                double maxT = c.getDouble(c.getColumnIndex("te_high"));
                                double minT = c.getDouble(c.getColumnIndex("te_low"));

                                rCurrent.setTextViewText (R.id.w4_tv_temp_now, WeatherFormatter.formatDetailValue(wSettings, wSettingsWidget, (maxT + minT) / 2, WeatherFormatter.WeatherField.TEMP_CURRENT, false));
                                Drawable dr = null;
                                int nWeathID = 0;
                                // The current icon is drawn on every layout except
                                // CURRENT_TEMP1x1. It is drawn when the user enabled current
                                // pictures, when the cursor holds a single row (so no today icon
                                // can follow), or when the mode is not NORMAL.
                                if (!wl.equals(WidgetLayout.CURRENT_TEMP1x1) && (wSettingsWidget.showCurrentPicture || c.getCount() == 1 || !currentMode.equals(LayoutMode.NORMAL))) {
                                        nWeathID = c.getInt(c.getColumnIndex("w_id"));
                                        // getIconAtFull receives the present time and the
                                        // location, so the icon is picked for this moment at loc.
                                        // nWeathID keeps this row's code for the rain/snow test in
                                        // case no second row overwrites it.
                                        dr = cachedImages.getIconAtFull(loc, System.currentTimeMillis(), nWeathID, defaultStation, true, wSettingsWidget.textColor, -1);
                                        // Only BitmapDrawable results can be pushed into
                                        // RemoteViews here. Any other drawable type leaves the
                                        // image view unchanged.
                                        if (dr != null)
                                                if (dr instanceof BitmapDrawable) {
                                                        rCurrent.setImageViewBitmap(R.id.w4_iv_weather, ((BitmapDrawable)dr).getBitmap());
                                                        // RemoteViews.setContentDescription exists from API
                                                        // 15 onward, so older systems skip the accessibility
                                                        // text.
                                                        if (Build.VERSION.SDK_INT >= 15)
                                                                rCurrent.setContentDescription(R.id.w4_iv_weather, c.getString(c.getColumnIndex("w_desc")));
                                                }
                                }
                                // Stops after the current part unless all three hold: a second
                                // (today) row exists, the layout is not CURRENT_TEMP1x1, and the
                                // mode is not CURRENT. The early return still runs the finally
                                // block, which closes the cursor.
                                if (!(c.moveToNext() && !wl.equals(WidgetLayout.CURRENT_TEMP1x1) && !currentMode.equals(LayoutMode.CURRENT))) {
                                        return;
                                }
                                // Because CURRENT returned above, NORMAL and DAY are the only
                                // modes that reach this point.
                                if (currentMode.equals(LayoutMode.NORMAL) || currentMode.equals(LayoutMode.DAY)) {
                                        nWeathID = c.getInt(c.getColumnIndex("w_id"));
                                        // The today icon replaces the current one only when no
                                        // current icon was drawn or current pictures are switched
                                        // off. nWeathID now holds the today row's code either way.
                                        if (dr == null || !wSettingsWidget.showCurrentPicture) {
                                                dr = cachedImages.getIconFull(DayPeriod.DAY, nWeathID, defaultStation, true, wSettingsWidget.textColor, -1);
                                                if (dr != null)
                                                        if (dr instanceof BitmapDrawable) {
                                                                rCurrent.setImageViewBitmap(R.id.w4_iv_weather, ((BitmapDrawable)dr).getBitmap());
                                                                if (Build.VERSION.SDK_INT >= 15)
                                                                        rCurrent.setContentDescription(R.id.w4_iv_weather, c.getString(c.getColumnIndex("w_desc")));
                                                        }
                                        }

                                        // High and low are joined with a semi-transparent grey
                                        // slash, for example "21°/13°", with each part formatted
                                        // by WeatherFormatter.
                                        rCurrent.setTextViewText(R.id.w4_tv_temps_today, TextUtils.concat(WeatherFormatter.formatDetailValue(wSettings, wSettingsWidget, c.getDouble(c.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_HIGH, false),
                                                                                        WeatherFormatter.applyColor(separatorColor, "/"), 
                                                                                        WeatherFormatter.formatDetailValue(wSettings, wSettingsWidget, c.getDouble(c.getColumnIndex("te_low")), WeatherFormatter.WeatherField.TEMP_LOW, false))); // temperatures
                                }

                                // SHOW WEATHER PICTS
                                double rain = c.getDouble(c.getColumnIndex("rain"));
                                // Rain and snow values here come from the today row, because the
                                // cursor has already moved past the current row.
                                double snow = c.getDouble(c.getColumnIndex("snow"));
                                // The rain mark shows for more than 0.5 rain, or for a weather
                                // code in 500–599. INVISIBLE is used instead of GONE so the layout
                                // keeps its space.
                                rCurrent.setViewVisibility(R.id.w4_iv_effects_rain, (rain > 0.5 || nWeathID >= 500 && nWeathID <= 599) ? View.VISIBLE : View.INVISIBLE);
                                // The snow mark uses the same rule with code range 400–499.
                                rCurrent.setViewVisibility(R.id.w4_iv_effects_snow, (snow > 0.5 || (nWeathID >= 400 && nWeathID <= 499)) ? View.VISIBLE : View.INVISIBLE);
                } else
                        Log.w("UtilsWidgets", "no elements for widget=" + appWidgetId);
                } finally {
                        // Closes the cursor on every exit path, including the early return and any
                        // exception.
                        if (c != null)
                                c.close();
                }
        }

        /**
         * Appends one forecast cell per weather row to rv1's main container, with optional
         * separators between cells. Each cell shows a date or time label, temperature text, an
         * icon and rain/snow marks. Cells are inflated from layouts named widget_4x1_elem_N, and
         * their views are found by index-suffixed ids. height caps both the query span and the
         * number of cells. Any Throwable is printed and swallowed, so rv1 may end up holding only
         * the cells added before the failure.
         */
        public static void fillForecastWidget(Context context, RemoteViews rv1, WeatherSettings wSettings, WidgetSettings wSettingsWidget, NotificationSettings wSettingsNotification, Locale locale, WeatherImageCache cachedImages, Station defaultStation, 
                        WidgetLayout wl, Place loc, int appWidgetId, String startDateInfo, long start, int height, int colorText, int colorSeparator, 
                        boolean showDay, boolean showDayOfWeek, boolean adjustForecastStart, boolean skipHoursBelow2) {
                Cursor c;
                c=null;
                try {
                // Same light grey as in fillCurrentWidget: 0x96CCCCCC, grey 0xCC at alpha 150.
                int separatorColor = ~0x333333 & ~Color.argb(255, 0, 0, 0); // light grey
                separatorColor |= Color.argb(150, 0, 0, 0); // 150 transparency
                String pkgName = context.getPackageName();
                // The layout alone decides whether daily or hourly rows are read. The same flag
                // later picks the date format, the temperature pair and the icon lookup.
                boolean isDaily = isDailyLayout(wl);
                // height doubles as the day count, so it becomes height days for daily layouts or
                // height/4 + 1 days for hourly ones.
                c = queryWeather(context, start, loc.getId(), height, isDaily, false);

                if (c != null && c.moveToFirst()) {
                                RemoteViews rDelim = null;
                                boolean skipCurrentHour = false;
                                int nBoxes;
                                // adjustForecastStart only takes effect on the hourly-only list
                                // layouts. There it drops the first row.
                                if (adjustForecastStart && (wl.equals(WidgetLayout.HOURLY_ONLY_4x1) || wl.equals(WidgetLayout.HOURLY_ONLY_5x1)))
                                        skipCurrentHour = true;
                                // Combined hourly layouts, and hourly-only layouts with
                                // skipCurrentHour, treat the first row as the current hour already
                                // shown elsewhere. Cell building starts from the second row, and
                                // the count excludes the skipped row.
                                if (wl.equals(WidgetLayout.HOURLY_4x1) || wl.equals(WidgetLayout.HOURLY_5x1) || skipCurrentHour) {
                                        if (c.moveToNext()) {
                                                nBoxes = c.getCount() - 1;
                                        } else {
                                                // forecast not found next to current
                                                Log.w("UtilsWidgets", "no elements for widget2=" + appWidgetId);
                                                // A result with only the current row produces no
                                                // forecast cells. The finally block still closes the
                                                // cursor.
                                                return;
                                        }
                                } else {
                                        nBoxes = c.getCount();
                                }

                                // For example, height 4 with 6 rows where the first is skipped
                                // gives min(4, 5) = 4 cells.
                                nBoxes = Math.min(height, nBoxes);

                                // Separators need API 8 and a separator alpha above 7; fainter
                                // colours get no separator views. Single-cell layouts never get
                                // one. One rDelim object is reused for every gap.
                                if (Build.VERSION.SDK_INT >= 8 && Color.alpha(colorSeparator) > 7) {
                                        if (!isSingleCell(wl)) {
                                                rDelim = new RemoteViews(pkgName, R.layout.widget_4x1_delim);
                                                rDelim.setInt(R.id.w4_iv_delim, "setBackgroundColor", colorSeparator);
                                        }
                                }
                                // i counts the cells added so far and selects which numbered
                                // layout and view ids the next cell uses. previousID holds the
                                // time of the last kept row when rows are thinned.
                                int i = 0;
                                long previousID = 0;

                                // The do-while handles the current row before testing. The loop
                                // stops when the rows run out or nBoxes reaches zero, whichever
                                // comes first.
                                do {
                                        // When thinning is on for hourly-only layouts, a row is
                                        // kept only if it lies more than two hours after the last
                                        // kept row. For example, rows at 10:00, 11:00, 12:00 and
                                        // 13:00 keep 10:00 and 13:00, because 12:00 is not
                                        // strictly more than two hours later.
                                        if (skipHoursBelow2 && (wl.equals(WidgetLayout.HOURLY_ONLY_4x1) || wl.equals(WidgetLayout.HOURLY_ONLY_5x1))) {
                                                if (previousID != 0) {
                                                        // continue in a do-while jumps to the loop
                                                        // condition, so a skipped row advances the cursor
                                                        // but does not use up nBoxes or an index.
                                                        if (c.getLong(c.getColumnIndex("_id")) > previousID + 2 * 60 * 60 * 1000)
                                                                previousID = c.getLong(c.getColumnIndex("_id"));
                                                        else
                                                                continue;
                                                } else
                                                        previousID = c.getLong(c.getColumnIndex("_id"));
                                        }
                                        String iStr = Integer.toString(i);
                                        // Cell layouts are found by name, so the number of
                                        // widget_4x1_elem_N layouts bounds the cell count. A
                                        // missing index logs an error and ends the loop instead of
                                        // failing.
                                        int nResId = context.getResources().getIdentifier("widget_4x1_elem_" + iStr, "layout", pkgName);
                                        if (nResId == 0) {
                                                Log.e("UtilsWidgets", "no layout for id=" + iStr);
                                                break; // no id
                                        }
                                        // A separator goes before every cell after the first. The
                                        // first cell also gets one when there is no start label
                                        // and the current hour is not being skipped.
                                        if (rDelim != null && (i != 0 || startDateInfo.length() == 0 && !skipCurrentHour)) {
                                                rv1.addView(R.id.w4_ll_main, rDelim);
                                        }

                                        // Each cell is a fresh RemoteViews from the numbered
                                        // layout, attached before its views are filled.
                                        RemoteViews r = new RemoteViews(pkgName, nResId);
                                        rv1.addView(R.id.w4_ll_main, r);

                                        // iStr was built before the increment, so the id lookups
                                        // below still use this cell's own index, while i now
                                        // counts cells including this one.
                                        ++i;
                                        --nBoxes;
                                        int iId = context.getResources().getIdentifier("w4_tv_date_" + iStr, "id", pkgName);
                                        if (iId != 0) {
                                                String dateValue;

                                                // i equals 1 here for the first cell. The first cell
                                                // shows startDateInfo only when that label is
                                                // non-empty and skipCurrentHour is off. Every other
                                                // cell shows a label formatted from the row's _id
                                                // time.
                                                if ((skipCurrentHour || i != 1) || startDateInfo.length() == 0) {
                                                        if (!isDaily) {
                                                                // Hourly rows show a clock time in 12- or 24-hour
                                                                // style. Daily rows show either a formatted date or
                                                                // an upper-cased short weekday, depending on
                                                                // showDayOfWeek.
                                                                dateValue = WeatherFormatter.formatTime(locale, c.getLong(c.getColumnIndex("_id")), loc, wSettings.use24HourTime);
                                                        } else if (!showDayOfWeek) {
                                                                dateValue = WeatherFormatter.formatDate(locale, c.getLong(c.getColumnIndex("_id")), loc, wSettings.dateFormat, wSettings.displaySeparator);
                                                        } else {
                                                                dateValue = WeatherFormatter.formatWeekdayShort(locale, c.getLong(c.getColumnIndex("_id")), loc).toUpperCase(locale);
                                                        }
                                                } else {
                                                        dateValue = startDateInfo;
                                                }


                                                // A missing date view (id 0) leaves the cell without
                                                // a label.
                                                r.setTextViewText(iId, WeatherFormatter.applyColor(colorText, dateValue)); // day
                                        }

                                        // Every cell uses the single text view suffixed _0 for its
                                        // temperature.
                                        iId = context.getResources().getIdentifier("w4_tv_elem_" + iStr + "_0", "id", pkgName);

                                        if (iId != 0) {
                                                r.setViewVisibility(iId, View.VISIBLE);
                                                if (isDaily) {
                                                        CharSequence tempText;
                                                        // showDay selects formatDetailValue with the widget
                                                        // settings. Otherwise formatCurrentValue is used
                                                        // with wSettingsNotification, so callers passing
                                                        // false must supply non-null notification settings.
                                                        if (showDay) {
                                                                tempText = TextUtils.concat(
                                                                           WeatherFormatter.formatDetailValue(wSettings, wSettingsWidget, c.getDouble(c.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_HIGH, false),
                                                                           WeatherFormatter.applyColor(separatorColor, "/"), 
                                                                           WeatherFormatter.formatDetailValue(wSettings, wSettingsWidget, c.getDouble(c.getColumnIndex("te_low")), WeatherFormatter.WeatherField.TEMP_LOW, false));
                                                        } else {
                                                                tempText = TextUtils.concat(
                                                                           WeatherFormatter.formatCurrentValue(wSettings, wSettingsNotification, c.getDouble(c.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_HIGH, false, false),
                                                                           WeatherFormatter.applyColor(separatorColor, "/"), 
                                                                           WeatherFormatter.formatCurrentValue(wSettings, wSettingsNotification, c.getDouble(c.getColumnIndex("te_low")), WeatherFormatter.WeatherField.TEMP_LOW, false, false));
                                                        }

                                                        r.setTextViewText(iId, tempText); // temperatures
                                                } else { // hourly
                                                        CharSequence tempText;
                                                        // Hourly cells show the row's te_high as a single
                                                        // current-style temperature, unlike the high/low
                                                        // pair used for daily cells.
                                                        if (showDay)
                                                                tempText = WeatherFormatter.formatDetailValue(wSettings, wSettingsWidget, c.getDouble(c.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_CURRENT, true);
                                                        else
                                                                tempText = WeatherFormatter.formatCurrentValue(wSettings, wSettingsNotification, c.getDouble(c.getColumnIndex("te_high")), WeatherFormatter.WeatherField.TEMP_CURRENT, true, false);
                                                        r.setTextViewText(iId, tempText);
                                                }
                                        }
                                        int nWeathID = c.getInt(c.getColumnIndex("w_id"));

                                        // Without a location no icon is looked up, and the image
                                        // view keeps its layout default.
                                        if (loc != null) {
                                                Drawable dr;
                                                // Hourly icons are picked for the row's own time at
                                                // loc. Daily icons always use the DAY period.
                                                if (!isDaily)
                                                        dr = cachedImages.getIconAtFull(loc, c.getLong(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("w_id")), defaultStation, true, colorText, -1);
                                                else
                                                        dr = cachedImages.getIconFull(DayPeriod.DAY, nWeathID, defaultStation, true, colorText, -1);
                                                iId = context.getResources().getIdentifier("w4_iv_image_" + iStr, "id", pkgName);
                                                // The image is set only when the drawable is a
                                                // BitmapDrawable and the cell layout has a matching
                                                // image view.
                                                if (dr != null && (dr instanceof BitmapDrawable && iId != 0))
                                                        r.setImageViewBitmap(iId, ((BitmapDrawable)dr).getBitmap());
                                        }

                                        // Rain and snow view ids follow the same index-suffix
                                        // naming as the other cell views.
                                        iId = context.getResources().getIdentifier("w4_iv_effects_rain_" + iStr, "id", pkgName);
                                        int iIdSnow = context.getResources().getIdentifier("w4_iv_effects_snow_" + iStr, "id", pkgName);
                                        double rain = c.getDouble(c.getColumnIndex("rain"));
                                        double snow = c.getDouble(c.getColumnIndex("snow"));


                                        // Same thresholds as the current block: rain above 0.5 or
                                        // a code in 500–599, and snow above 0.5 or a code in
                                        // 400–499, applied to this row.
                                        r.setViewVisibility(iId, (rain > 0.5 || nWeathID >= 500 && nWeathID <= 599) ? View.VISIBLE : View.INVISIBLE);
                                        r.setViewVisibility(iIdSnow, (snow > 0.5 || (nWeathID >= 400 && nWeathID <= 499)) ? View.VISIBLE : View.INVISIBLE);
                                } while (c.moveToNext() && nBoxes > 0);
                } else {
                        Log.w("UtilsWidgets", "no elements for widget=" + appWidgetId);
                }
                } catch (Throwable ex) {
                        // All failures, including missing columns and formatter errors, are caught
                        // here so that one bad widget does not stop the caller. The cursor is
                        // still closed by the finally block.
                        ex.printStackTrace();
                } finally {
                        if (c!= null)
                                c.close();
                }
        }	

        /**
         * Reports whether the widget sits on the keyguard, judged from the host-category option.
         * It returns false on systems below 4.2 and whenever anything in the check throws.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                private static boolean isLockscreenWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
                        try {
                                // The first three characters of the release string are parsed as a
                                // number. For example, "4.4.2" becomes 4.4, which passes, and
                                // "4.1.2" becomes 4.1, which returns false. A string that is too
                                // short or not numeric throws, and the catch turns that into
                                // false.
                                if (Float.parseFloat(Build.VERSION.RELEASE.substring(0, 3)) >= 4.2f)
                                        return appWidgetManager.getAppWidgetOptions(appWidgetId).getInt( 
                                                                   AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) ==
                                                        AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
                        } catch (Throwable ex) {
                                ex.printStackTrace();
                        }
                        return false;
                }
        /**
         * Reports whether the custom widget's element list asks for any moon element. A null list
         * counts as none. updateWidgets builds a MoonPhaseCalculator only when this is true.
         */
        private static boolean hasMoonElement(WidgetConfig2 wConfig) {
                if (wConfig.forecastItems == null)
                        return false;
                for (int i = 0; i < wConfig.forecastItems.size(); ++i) {
                        if (wConfig.forecastItems.get(i) == WidgetElement.MOON2 || wConfig.forecastItems.get(i) == WidgetElement.MOON || wConfig.forecastItems.get(i) == WidgetElement.MOON_ILLUMINATION)
                                return true;
                }
                return false;
        }
        /**
         * List layouts are the hourly-only and daily-only strips plus the 1x1 layouts other than
         * CURRENT_TEMP1x1. updateWidgets treats these as having no separate current block and
         * gives them a Today/Now style label instead.
         */
        public static boolean isListWidget(WidgetLayout wl) {
                return wl.equals(WidgetLayout.HOURLY_ONLY_4x1) || wl.equals(WidgetLayout.HOURLY_ONLY_5x1) || wl.equals(WidgetLayout.DAILY_ONLY_4x1) || wl.equals(WidgetLayout.DAILY_ONLY_5x1) || wl.equals(WidgetLayout.CURRENT_1x1) || wl.equals(WidgetLayout.TODAY1x1) || wl.equals(WidgetLayout.TOMORROW1x1);

        }

        /**
         * Reports whether any element needs today's extended readings (barometer, humidity,
         * precipitation or wind). This decides whether the extra weather_extended_info cursor is
         * opened. A null list counts as none.
         */
        private static boolean hasTodayElement(WidgetConfig2 wConfig) {
                if (wConfig.forecastItems == null)
                        return false;
                for (int i = 0; i < wConfig.forecastItems.size(); ++i) {
                        if (wConfig.forecastItems.get(i) == WidgetElement.BAROMETER_TODAY || wConfig.forecastItems.get(i) == WidgetElement.HUMIDITY_TODAY || wConfig.forecastItems.get(i) == WidgetElement.PRECIPITATION_TODAY || wConfig.forecastItems.get(i) == WidgetElement.WIND_TODAY)
                                return true;
                }
                return false;
        }

        /**
         * The four 1x1 layouts, which resolveElementHeight limits to one cell and
         * fillForecastWidget draws without separators.
         */
        private static boolean isSingleCell(WidgetLayout wl) {
                return (wl.equals(WidgetLayout.TODAY1x1) || wl.equals(WidgetLayout.TOMORROW1x1) || wl.equals(WidgetLayout.CURRENT_1x1) || wl.equals(WidgetLayout.CURRENT_TEMP1x1));
        }

        /**
         * Daily layouts read the weather_daily table. Every layout not listed here, including the
         * CURRENT and HOURLY ones, is treated as hourly by the fill methods.
         */
        private static boolean isDailyLayout(WidgetLayout wl) {
                return (wl.equals(WidgetLayout.TODAY1x1) || wl.equals(WidgetLayout.TOMORROW1x1) || wl.equals(WidgetLayout.DEFAULT) || wl.equals(WidgetLayout.EXT5x1) || wl.equals(WidgetLayout.DAILY_ONLY_4x1) || wl.equals(WidgetLayout.DAILY_ONLY_5x1));
        }

        /**
         * Rebuilds widgets listed in the provider's widget table and pushes them to
         * AppWidgetManager. appWidgetIdSet limits the ids when non-null. idLocationToUpdate of -1
         * matches every location. lockscreen restricts the work to keyguard widgets. fUpdate
         * changes how stack and grid widgets are refreshed. Rows whose location is gone are
         * repointed to the first stored location or skipped. Exceptions from the widget loop are
         * not caught here, apart from those handled inside single cases, but the finally block
         * still closes the shared cursor and image cache.
         */
        public void updateWidgets(Context appContext, Set<Integer> appWidgetIdSet, int idLocationToUpdate, boolean fUpdate, boolean lockscreen) {
                WeatherSettings settings = new WeatherSettings(appContext.getApplicationContext());
                Locale locale = settings.getLocale();
                // Widget-wide display settings (colours, label options, reset behaviour) are read
                // once and shared by every widget in this pass.
                WidgetSettings wSettingsWidget = new WidgetSettings(appContext);
                String pkgName = appContext.getPackageName();
                WeatherImageCache cachedImages = null;
                Cursor widgetInfoCursor = null;
                try {
                        // The icon set is resolved once and passed to every icon lookup below.
                        Station defaultStation = settings.getIconSet(appContext);
                        ContentResolver cr = appContext.getContentResolver();
                        // Returns one row per configured widget with its id, location, encoded
                        // kind ("type"), layout or size ("height") and opacity.
                        widgetInfoCursor = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "widget_get_info"), null, null, null, null);

                        if (widgetInfoCursor != null) {
                                if (widgetInfoCursor.moveToFirst()) {
                                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appContext);

                                        // A single image cache serves all fixed-layout widgets.
                                        // The custom case opens its own cache per widget and
                                        // closes it there.
                                        cachedImages = new WeatherImageCache(appContext);
                                        do {
                                                int appWidgetId = widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("_id"));
                                                // continue in this do-while moves to the next widget
                                                // row through the loop condition.
                                                if (appWidgetIdSet != null)
                                                        if (!appWidgetIdSet.contains(appWidgetId))
                                                                continue;
                                                // The type column packs kind and style when it is
                                                // 100 or more: style = value mod 100 and kind =
                                                // value/100 − 1. For example, 215 gives style 15 and
                                                // kind 1 (stack), and 100 gives kind 0 with style 0.
                                                // Values below 100 are used as the kind directly,
                                                // with style 0.
                                                int configHeightVal = widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("type"));
                                                int configStyle = 0;
                                                if (configHeightVal >= 100) {
                                                        configStyle = configHeightVal - ((int)(configHeightVal / (double)100)) * 100;
                                                        configHeightVal = ((int)(configHeightVal / (double)100) - 1);
                                                }
                                                int idLoc = widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("location"));
                                                // A widget is handled when its location matches, or
                                                // when no location was given. With lockscreen set,
                                                // widgets not hosted on the keyguard are skipped
                                                // even if they match.
                                                if (idLocationToUpdate == -1 || idLocationToUpdate == idLoc) {
                                                        if (lockscreen && !isLockscreenWidget(appWidgetManager, appWidgetId))
                                                                continue;
                                                } else
                                                        continue;

                                                Place loc;
                                                {
                                                        Cursor loc_cursor = null;
                                                        try {
                                                                // Looks up the widget's saved location by id. loc
                                                                // stays null when the cursor is null or empty, which
                                                                // triggers the repair below.
                                                                loc_cursor = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, "_id=?", new String[] { Integer.toString(idLoc) }, null);
                                                                if (loc_cursor != null)
                                                                        if (loc_cursor.moveToFirst()) {
                                                                                loc = new Place(loc_cursor);
                                                                        } else
                                                                                loc = null;
                                                                else
                                                                        loc = null;
                                                        } finally {
                                                                // The lookup cursor is closed even when building the
                                                                // Place throws.
                                                                if (loc_cursor != null)
                                                                        loc_cursor.close();
                                                        }
                                                }

                                                // A widget whose location row no longer exists is
                                                // moved to the first location the provider returns.
                                                // The new id is written back through
                                                // update_widget_info with the widget id as the only
                                                // selection argument.
                                                if (loc == null) {
                                                        Log.e("UtilsWidgets", "No location found for id="+idLoc+", replace with existing");

                                                        // widget linked to non-existing location - replace location 
                                                        boolean errorFixed = false;
                                                        Cursor c = null;
                                                        try {
                                                                c = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
                                                                if (c!=null) {
                                                                        if (c.moveToFirst()) {
                                                                                loc = new Place(c);
                                                                                ContentValues cv = new ContentValues();
                                                                                cv.put("location", loc.getId());
                                                                                // Only after this write does the widget count as
                                                                                // repaired, so later passes find the new location
                                                                                // directly.
                                                                                cr.update(Uri.withAppendedPath(DBContentProvider.contentUri, "update_widget_info"), cv, null, new String[] { Integer.toString(appWidgetId) });
                                                                                errorFixed = true;
                                                                        }
                                                                }
                                                        } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                        } finally {
                                                                if (c!=null)
                                                                        c.close();
                                                        }

                                                        // If no location exists at all, or the repair threw,
                                                        // the widget is left untouched for this pass.
                                                        if (!errorFixed)
                                                                continue;
                                                }

                                                // Kind 0 is the fixed forecast layouts, 1 the stack
                                                // widget, 2 the custom widget and 3 the grid widget.
                                                // Any other kind falls through the switch and the
                                                // widget is not updated.
                                                switch (configHeightVal) {
                                                case 0:
                                                        {
                                                                // The height column holds a WidgetLayout ordinal for
                                                                // this kind. A value outside the enum throws, and
                                                                // nothing in this case catches it, so the whole pass
                                                                // ends after the finally block closes its resources.
                                                                WidgetLayout wl = WidgetLayout.values()[widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("height"))];
                                                                // The style digits act as a user-chosen cell count.
                                                                // Style 0 falls back to the layout's default.
                                                                int elementsToDisplay = resolveElementHeight(wl, settings.use24HourTime, configStyle);
                                                                // List layouts show a text label in their first cell
                                                                // instead of a current-weather block.
                                                                boolean showTodayIcon = isListWidget(wl);
                                                                boolean isDaily = isDailyLayout(wl);
                                                                String description = "";
                                                                // The location name is shown unless the user hid
                                                                // names on a list widget. Combined layouts always
                                                                // get the name, because their current block has a
                                                                // location text view.
                                                                if (!wSettingsWidget.noLocationName || !showTodayIcon) {
                                                                        description = loc.getName();
                                                                        if (wl.equals(WidgetLayout.CURRENT_1x1) || wl.equals(WidgetLayout.CURRENT_TEMP1x1) || wl.equals(WidgetLayout.TODAY1x1) || wl.equals(WidgetLayout.TOMORROW1x1) || 
                                                                                        wl.equals(WidgetLayout.HOURLY_ONLY_4x1) || wl.equals(WidgetLayout.HOURLY_ONLY_5x1) || wl.equals(WidgetLayout.DAILY_ONLY_4x1) || wl.equals(WidgetLayout.DAILY_ONLY_5x1)) {
                                                                                // Compact layouts keep only the part before the
                                                                                // first comma, then cut names longer than 7
                                                                                // characters to 6 characters plus "..". TOMORROW1x1
                                                                                // cuts to 5 and adds "+1". For example, "Barcelona,
                                                                                // Spain" becomes "Barcel..", or "Barce..+1" on
                                                                                // TOMORROW1x1.
                                                                                description = description.split(",").length > 1 ? description.split(",")[0] : description;
                                                                                if (description.length() > 7)
                                                                                        description = description.substring(0, wl.equals(WidgetLayout.TOMORROW1x1) ? 5 : 6) + "..";
                                                                                if (wl.equals(WidgetLayout.TOMORROW1x1))
                                                                                        description += "+1";
                                                                        }
                                                                }
                                                                // With names hidden on a list widget, the label
                                                                // reads Today (daily) or Now (hourly). When
                                                                // skipTodayNow is on it reads Tomorrow for daily
                                                                // layouts and stays empty for hourly ones.
                                                                if (showTodayIcon && wSettingsWidget.noLocationName)
                                                                        if (!wSettingsWidget.skipTodayNow)
                                                                                description = isDaily ? appContext.getString(R.string.text_Today) : appContext.getString(R.string.text_Now);
                                                                        else 
                                                                                description = isDaily ? appContext.getString(R.string.text_Tomorrow) : "";

                                                                // Hourly list widgets that skip the present start
                                                                // half an hour ahead. Everything else starts one
                                                                // minute ahead.
                                                                Calendar calTime = Calendar.getInstance(TimeZone.getDefault());
                                                                if (wSettingsWidget.skipTodayNow && showTodayIcon && !isDaily) {
                                                                        calTime.add(Calendar.MINUTE, 30);
                                                                } else {
                                                                        calTime.add(Calendar.MINUTE, 1);
                                                                }
                                                                Calendar calToday = Calendar.getInstance(TimeZone.getDefault());
                                                                // calToday is exactly 24 hours ahead. Daily layouts
                                                                // that begin tomorrow take the start of the day
                                                                // containing that moment, as WeatherUnits.startOfDay
                                                                // computes it for loc.
                                                                calToday.add(Calendar.HOUR_OF_DAY, 24);


                                                                LayoutMode layoutMode;

                                                                // Only CURRENT_2x1 and CURRENT_TEMP1x1 use CURRENT
                                                                // mode, which shows present conditions without a
                                                                // today row. All other layouts use NORMAL.
                                                                if (wl.equals(WidgetLayout.CURRENT_2x1) || wl.equals(WidgetLayout.CURRENT_TEMP1x1))
                                                                        layoutMode = LayoutMode.CURRENT;
                                                                else
                                                                        layoutMode = LayoutMode.NORMAL;


                                                                boolean isPersistantForecast = false;
                                                                // CURRENT_2x1, TODAY2x1, TODAY_TOMORROW2x1 and
                                                                // CURRENT_TEMP1x1 get no forecast strip. Every other
                                                                // layout does.
                                                                if (!wl.equals(WidgetLayout.CURRENT_2x1))
                                                                        isPersistantForecast = !wl.equals(WidgetLayout.TODAY2x1) && !wl.equals(WidgetLayout.TODAY_TOMORROW2x1) && !wl.equals(WidgetLayout.CURRENT_TEMP1x1);
                                                                // PERSISTENT WIDGET
                                                                RemoteViews rvWidget = new RemoteViews(pkgName, R.layout.widget_4x1_main);
                                                                // The base layout is rebuilt on each pass, and the
                                                                // fill methods only append with addView. Clearing
                                                                // first keeps the container from holding cells left
                                                                // by the inflated layout.
                                                                rvWidget.removeAllViews(R.id.w4_ll_main);

                                                                // Combined layouts get their current block first, so
                                                                // it sits ahead of the forecast cells in the
                                                                // container.
                                                                if (!showTodayIcon) {
                                                                        fillCurrentWidget(appContext, rvWidget, settings, wSettingsWidget, cachedImages, defaultStation, wl, loc, appWidgetId, description, layoutMode, calTime.getTimeInMillis());
                                                                }

                                                                if (isPersistantForecast) {
                                                                        // The forecast call passes null notification
                                                                        // settings. With showDay set to true,
                                                                        // fillForecastWidget reads only the widget settings.
                                                                        // List widgets pass their label as the first cell's
                                                                        // text, skipTodayNow drives adjustForecastStart, and
                                                                        // hourly-only strips are thinned to one cell per two
                                                                        // hours or more.
                                                                        long monthStart;

                                                                        monthStart = calTime.getTimeInMillis();
                                                                        // TOMORROW1x1 always starts at the beginning of
                                                                        // tomorrow.
                                                                        if (wl.equals(WidgetLayout.TOMORROW1x1)) {
                                                                                monthStart = WeatherUnits.startOfDay(
                                                                                                calToday.getTimeInMillis(),
                                                                                        loc);
                                                                        } else {
                                                                                // This reads as (NORMAL mode and DEFAULT or EXT5x1)
                                                                                // or (skipTodayNow on a daily list widget). Either
                                                                                // case starts at the beginning of tomorrow, because
                                                                                // the combined layouts already show today in their
                                                                                // current block. Otherwise the start stays at
                                                                                // calTime.
                                                                                if (layoutMode.equals(LayoutMode.NORMAL) && (wl.equals(WidgetLayout.DEFAULT) || wl.equals(WidgetLayout.EXT5x1)) || wSettingsWidget.skipTodayNow && showTodayIcon && isDaily)
                                                                                        monthStart = WeatherUnits.startOfDay(calToday.getTimeInMillis(), loc);
                                                                        }

                                                                        // tommorrow widget or today+tomorrow widgets (daily) always start from tomorrow+
                                                                        // daily start from current day if tommorrow mode is disabled
                                                                        fillForecastWidget(appContext, rvWidget, settings, wSettingsWidget, null, locale, cachedImages, defaultStation, wl, loc, appWidgetId, showTodayIcon ? description : "", monthStart, elementsToDisplay, wSettingsWidget.textColor, wSettingsWidget.delimColor, true, wSettingsWidget.useDayOfWeek, wSettingsWidget.skipTodayNow, true);
                                                                }

                                                                // background colour and opacity
                                                                try {
                                                                        // Background styling needs API 8. Any failure is
                                                                        // printed and the widget is still sent with its
                                                                        // default background.
                                                                        if (Build.VERSION.SDK_INT >= 8) {
                                                                                // The stored opacity is a 0–100 percentage scaled
                                                                                // toward the 0–255 alpha range. The cast truncates
                                                                                // the fraction.
                                                                                int bgOpacity = (int)(2.55 * widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("opacity")));
                                                                                if (Build.VERSION.SDK_INT < 16) {
                                                                                        // Before API 16 the background is a flat colour: the
                                                                                        // configured colour's own alpha is replaced by the
                                                                                        // scaled opacity.
                                                                                        bgOpacity = (wSettingsWidget.backgroundColor & ~Color.argb(255, 0, 0, 0)) | Color.argb(bgOpacity, 0, 0, 0);
                                                                                        rvWidget.setInt(R.id.background_image, "setBackgroundColor", bgOpacity);
                                                                                } else if (Build.VERSION.SDK_INT >= 16) {
                                                                                        // From API 16 the background is a drawable tinted
                                                                                        // with the configured colour through setColorFilter,
                                                                                        // and setImageAlpha applies the opacity separately.
                                                                                        rvWidget.setImageViewResource(R.id.background_image, R.drawable.widget_background);
                                                                                        rvWidget.setInt(R.id.background_image, "setColorFilter", wSettingsWidget.backgroundColor);
                                                                                        rvWidget.setInt(R.id.background_image, "setImageAlpha", bgOpacity);
                                                                                }
                                                                        }
                                                                } catch (Throwable ex) {
                                                                        ex.printStackTrace();
                                                                }

                                                                // tap on the widget opens the app
                                                                Intent defaultIntent = new Intent(appContext, StartUP.class);
                                                                // Putting the widget id in the data URI makes each
                                                                // widget's intent compare unequal to other widgets'
                                                                // intents. FLAG_CANCEL_CURRENT then replaces only
                                                                // this widget's earlier PendingIntent, together with
                                                                // its location extra.
                                                                defaultIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));

                                                                defaultIntent.putExtra("location_id", loc.getId());

                                                                // Request code appWidgetId belongs to the open-app
                                                                // intent. The settings intent below adds 10000 so
                                                                // the two codes differ for the same widget.
                                                                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, appWidgetId, defaultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                rvWidget.setOnClickPendingIntent(R.id.w4_ll_main , pendingIntent);

                                                                // tap on the first text view opens the widget settings
                                                                defaultIntent = new Intent(appContext, WidgetConfig.class);
                                                                defaultIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));
                                                                defaultIntent.putExtra("appWidgetId", appWidgetId);
                                                                int offs = 10000;
                                                                pendingIntent = PendingIntent.getActivity(appContext, offs + appWidgetId, defaultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                // List widgets show their label in the first cell's
                                                                // date view, so that view opens the settings. Other
                                                                // layouts use the location text of the current
                                                                // block.
                                                                rvWidget.setOnClickPendingIntent(showTodayIcon ? R.id.w4_tv_date_0 : R.id.w4_tv_location, pendingIntent); // first text view

                                                                // The finished view tree replaces whatever the
                                                                // widget showed before.
                                                                appWidgetManager.updateAppWidget(appWidgetId, rvWidget);

                                                        }
                                                        break;
                                                case 1:
                                                        {
                                                                // Stack widgets get their items from
                                                                // WeatherStackWidgetService. The widget id, location
                                                                // and the height column (as element_size) travel as
                                                                // extras.
                                                                Intent intent = new Intent(appContext, WeatherStackWidgetService.class);
                                                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                                                intent.putExtra("location_id", loc.getId());
                                                                intent.putExtra("element_size", widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("height")));

                                                                // Setting the intent's own URI form as its data
                                                                // makes intents with different extras compare
                                                                // unequal. Each widget therefore gets its own
                                                                // adapter instead of sharing one created for an
                                                                // equal intent.
                                                                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                                                                // Instantiate the RemoteViews object for the app widget layout.
                                                                RemoteViews rv = new RemoteViews(pkgName, R.layout.widget_weatherstack);
                                                                // Set up the RemoteViews object to use a RemoteViews adapter.

                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                                                        rv.setRemoteAdapter(R.id.wws_sv_widgetstack, intent);
                                                                else
                                                                        rv.setRemoteAdapter(appWidgetId, R.id.wws_sv_widgetstack, intent);

                                                                // empty_view is shown while the adapter has no
                                                                // items.
                                                                rv.setEmptyView(R.id.wws_sv_widgetstack, R.id.empty_view);

                                                                // Intent to launch app
                                                                Intent viewIntent = new Intent(appContext, WeatherStackWidget.class);
                                                                // Taps on stack items broadcast STACKWIDGET_VIEWLOC
                                                                // to WeatherStackWidget. The item fill-in intents
                                                                // come from the service.
                                                                viewIntent.setAction("STACKWIDGET_VIEWLOC");
                                                                viewIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));

                                                                viewIntent.putExtra("location_id", loc.getId());

                                                                // Request code 0 is shared by all widgets, but the
                                                                // per-widget data URI keeps each template distinct,
                                                                // and FLAG_UPDATE_CURRENT refreshes its location
                                                                // extra.
                                                                PendingIntent viewPendingIntent = PendingIntent.getBroadcast(appContext, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                rv.setPendingIntentTemplate(R.id.wws_sv_widgetstack, viewPendingIntent);

                                                                // A forced update or a position reset first sends a
                                                                // null update for the widget, then the new views.
                                                                if (fUpdate || wSettingsWidget.resetPosition)
                                                                        appWidgetManager.updateAppWidget(appWidgetId, null);
                                                                appWidgetManager.updateAppWidget(appWidgetId, rv);
                                                                // This break leaves the switch, so a forced update
                                                                // skips the data-changed notice. Otherwise the
                                                                // service is asked to reload its items after the
                                                                // views are set.
                                                                if (fUpdate)
                                                                        break;
                                                        }
                                                        // Tells the adapter behind the stack view to refetch
                                                        // its data.
                                                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wws_sv_widgetstack);
                                                        break;
                                                case 3:
                                                {
                                                        // Grid widgets pass a daily flag (height column
                                                        // equal to 0) and the style digits as the element
                                                        // count to WeatherGridWidgetService.
                                                        Intent intent = new Intent(appContext, WeatherGridWidgetService.class);
                                                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                                                        intent.putExtra("location_id", loc.getId());
                                                        intent.putExtra("daily", widgetInfoCursor.getInt(widgetInfoCursor.getColumnIndex("height")) == 0);
                                                        intent.putExtra("elements", configStyle);

                                                        // As with the stack widget, the URI form of the
                                                        // intent, set as its data, keeps each widget's
                                                        // adapter separate.
                                                        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                                                        // Instantiate the RemoteViews object for the app widget layout.
                                                        RemoteViews rv = new RemoteViews(pkgName, R.layout.widget_weathergrid);
                                                        // Set up the RemoteViews object to use a RemoteViews adapter.

                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                                        rv.setRemoteAdapter(R.id.wws_gv_widgetgrid, intent);
                                                        else
                                                        rv.setRemoteAdapter(appWidgetId, R.id.wws_gv_widgetgrid, intent);

                                                        rv.setEmptyView(R.id.wws_gv_widgetgrid, R.id.empty_view);

                                                        // Intent to launch app
                                                        Intent viewIntent = new Intent(appContext, WeatherGridWidget.class);
                                                        // Grid item taps broadcast GRIDWIDGET_VIEWLOC to
                                                        // WeatherGridWidget, with the same per-widget data
                                                        // URI scheme as the stack case.
                                                        viewIntent.setAction("GRIDWIDGET_VIEWLOC");
                                                        viewIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));

                                                        viewIntent.putExtra("location_id", loc.getId());

                                                        PendingIntent viewPendingIntent = PendingIntent.getBroadcast(appContext, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        rv.setPendingIntentTemplate(R.id.wws_gv_widgetgrid, viewPendingIntent);

                                                        // Same refresh sequence as the stack case: an
                                                        // optional null update, the new views, and then a
                                                        // data-changed notice unless fUpdate breaks out
                                                        // first.
                                                        if (fUpdate || wSettingsWidget.resetPosition)
                                                        appWidgetManager.updateAppWidget(appWidgetId, null);
                                                        appWidgetManager.updateAppWidget(appWidgetId, rv);
                                                        if (fUpdate)
                                                        break;
                                                }
                                                // Asks the grid adapter to refetch its items.
                                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wws_gv_widgetgrid);
                                                break;

                                                // The custom widget stacks one view block per
                                                // configured element inside wcx2_ll_main. A
                                                // lockscreen host gets its own layout and a clock
                                                // header. Everything depends on a daily weather
                                                // cursor covering now to two days ahead, so without
                                                // rows the widget is not updated. Failures are
                                                // logged through WeatherApplication, and the
                                                // per-widget cursors and cache are closed in the
                                                // finally block.
                                                case 2: //custom
                                                {
                                                WidgetConfig2 wConfig = null;
                                                Cursor c = null;
                                                Cursor c2 = null;
                                                // This widget uses its own image cache, closed in
                                                // the finally block below, separate from the shared
                                                // cachedImages.
                                                WeatherImageCache ic = new WeatherImageCache(appContext);
                                                // The lockscreen check picks the layout, the clock
                                                // header, the city-name style and the extra on the
                                                // settings intent.
                                                boolean lockscreenWidget = isLockscreenWidget(appWidgetManager, appWidgetId);
                                                Calendar startTime = Calendar.getInstance(TimeZone.getDefault());
                                                Calendar endTime = Calendar.getInstance(TimeZone.getDefault());
                                                endTime.add(Calendar.DATE, 2);
                                                // Arguments are location id, now, now plus two days,
                                                // and the addcurrent flag, passed to the provider in
                                                // that order.
                                                String[] forecastParams = { Integer.toString(loc.getId()), Long.toString(startTime.getTimeInMillis()), Long.toString(endTime.getTimeInMillis()), "addcurrent" };
                                                try {
                                                        // The same cursor c feeds the clock, current, today
                                                        // and two-day builders, and gives the moon
                                                        // calculator its temperature.
                                                        c = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_daily"), null, "a=? b=? c=? d=?", forecastParams, null);
                                                        if (c != null) {
                                                                if (c.moveToFirst()) {
                                                                        // wConfig is created only when weather rows exist.
                                                                        // An empty or null cursor leaves the widget without
                                                                        // an update in this pass.
                                                                        wConfig = new WidgetConfig2();
                                                                        wConfig.widgetId = appWidgetId;
                                                                wConfig.type = configHeightVal;

                                                                RemoteViews rvWidget = new RemoteViews(pkgName, lockscreenWidget ? R.layout.widget_custom_x2_lock : R.layout.widget_custom_x2);

                                                                // The element list and the font
                                                                // come from loadConfig. widgetId and type must
                                                                // be set before this call.
                                                                WidgetConfig2.loadConfig(appContext, wConfig);

                                                                // A configured font name is resolved through the
                                                                // app's font map. An empty name, or one the lookup
                                                                // cannot resolve, falls back to the system
                                                                // sans-serif face.
                                                                HashMap<String, String> mapFonts = AppDefaults.getFontMap(appContext);
                                                                Typeface fontToUse = null;
                                                                if (wConfig.font != null && wConfig.font.length() > 0)
                                                                        fontToUse = AppDefaults.getTypeface(appContext, mapFonts, wConfig.font);
                                                                if (fontToUse == null)
                                                                        fontToUse = Typeface.SANS_SERIF;


                                                                MoonPhaseCalculator moon = null;
                                                                // The moon calculator is built only when a moon
                                                                // element is configured. The three moon builders,
                                                                // the only readers of moon, run only for those
                                                                // elements, so they never receive null.
                                                                if (hasMoonElement(wConfig)) {
                                                                        double temperature = 282.15;
                                                                        // The cursor's first row supplies the temperature as
                                                                        // the midpoint of its high and low. 282.15 is used
                                                                        // only if that row cannot be reached. 1010 is passed
                                                                        // as a fixed value.
                                                                        if (c.moveToFirst())
                                                                                temperature = ((c.getDouble(c.getColumnIndex("te_high")) + c.getDouble(c.getColumnIndex("te_low"))) / 2);
                                                                        
                                                                        moon = new MoonPhaseCalculator(startTime, loc.getLatitude(), loc.getLongitude(), loc.getElevation(), 1010, temperature, loc.getTimeZoneOffset());
                                                                }

                                                                // The extended-info cursor c2 is opened only when a
                                                                // today element is configured, and its four readers
                                                                // run only for those elements. c2 is closed in the
                                                                // finally block.
                                                                if (hasTodayElement(wConfig)) {
                                                                        String[] uvArgs = { Integer.toString(loc.getId()), Long.toString(startTime.getTimeInMillis()), Integer.toString(DBContentProvider.InfoType.DAY_DAILY.ordinal()) };
                                                                c2 = cr.query(Uri.withAppendedPath(DBContentProvider.contentUri, "weather_extended_info"), null, "a=? b=? c=?", uvArgs, null);
                                                                }

                                                                // The inflated layout's container is emptied so that
                                                                // only the blocks added below appear.
                                                                rvWidget.removeAllViews(R.id.wcx2_ll_main);
                                                                
                                                                boolean alreadyFindCurrentTemp = false;
                                                                // A lockscreen widget checks whether CURRENT_TEMP is
                                                                // configured. If so, the header is the clock with
                                                                // temperature from c, and that element is skipped in
                                                                // the loop below. Otherwise the header is the plain
                                                                // clock for loc.
                                                                if (lockscreenWidget) {
                                                                        if (wConfig.forecastItems != null) {
                                                                                for (int idxL = 0; idxL < wConfig.forecastItems.size(); ++idxL) {
                                                                                        if (wConfig.forecastItems.get(idxL) == WidgetElement.CURRENT_TEMP) {
                                                                                                alreadyFindCurrentTemp = true;
                                                                                                break;
                                                                                        }
                                                                                }
                                                                        }

                                                                        // lockscreen widgets start with the time or with the current temperature
                                                                        RemoteViews rvTime;
                                                                        if (!alreadyFindCurrentTemp)
                                                                                rvTime = WidgetElementViews.buildClockNowViews(appContext, loc, wConfig, fontToUse, pkgName);
                                                                        else
                                                                                rvTime = WidgetElementViews.buildClockViews(appContext, c, wConfig, fontToUse, pkgName, settings.temperatureUnit, lockscreenWidget, settings.preciseTemperature);
                                                                        rvWidget.addView(R.id.wcx2_ll_main, rvTime);
                                                                }

                                                                // Elements are added in configured order. An element
                                                                // type with no branch here leaves rvComplexElement
                                                                // null and adds nothing.
                                                                if (wConfig.forecastItems != null) {
                                                                for (int idxL = 0; idxL < wConfig.forecastItems.size(); ++idxL) {

                                                                        // already shown at the top of a lockscreen widget
                                                                        if (alreadyFindCurrentTemp && wConfig.forecastItems.get(idxL) == WidgetElement.CURRENT_TEMP)
                                                                                continue;

                                                                        RemoteViews rvComplexElement = null;
                                                                        // The CURRENT_TEMP, WPICT_TODAYTEMP, DAYS2 and
                                                                        // WPICT_CURRENT_TODAY builders read the daily cursor
                                                                        // c. The first three weather-related ones also
                                                                        // receive the unit and precision settings.
                                                                        if (wConfig.forecastItems.get(idxL) == WidgetElement.CURRENT_TEMP) {
                                                                                rvComplexElement = WidgetElementViews.buildCurrentViews(appContext, wConfig, fontToUse, c, pkgName, settings.temperatureUnit, lockscreenWidget, settings.preciseTemperature);
                                                                        } else if (wConfig.forecastItems.get(idxL) == WidgetElement.WPICT_TODAYTEMP) {
                                                                                rvComplexElement = WidgetElementViews.buildWeatherPictTodayTempViews(appContext, ic, loc, wConfig, fontToUse, c, pkgName, settings.temperatureUnit, wSettingsWidget.showCurrentPicture, settings.preciseTemperature);
                                                                        } else if (wConfig.forecastItems.get(idxL) == WidgetElement.CITY_NAME)
                                                                                rvComplexElement = WidgetElementViews.buildCityNameViews(appContext, loc, wConfig, fontToUse, pkgName, appWidgetId, lockscreenWidget);
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.DAYS2)  {
                                                                                rvComplexElement = WidgetElementViews.buildTwoDaysViews(appContext, settings, ic, wConfig, fontToUse, c, pkgName, loc, locale, wSettingsWidget.useDayOfWeek);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.WPICT_CURRENT_TODAY) {
                                                                                rvComplexElement = WidgetElementViews.buildCurrentTodayViews(appContext, ic, loc, wConfig, fontToUse, c, pkgName, settings.temperatureUnit, wSettingsWidget.showCurrentPicture, settings.preciseTemperature);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.SUN) {
                                                                                // The sun block uses startTime, the moment the
                                                                                // widget pass began, together with loc and the time
                                                                                // format setting.
                                                                                rvComplexElement = WidgetElementViews.buildSunViews(appContext, loc, locale, wConfig, fontToUse, pkgName, startTime, settings.use24HourTime);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.MOON2)  {
                                                                                // MOON2 also receives the date format and separator
                                                                                // settings that MOON and MOON_ILLUMINATION do not
                                                                                // take.
                                                                                rvComplexElement = WidgetElementViews.buildMoonToNextViews(appContext, loc, locale, wConfig, fontToUse, pkgName, moon, settings.dateFormat, settings.displaySeparator, settings.use24HourTime);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.MOON)  {
                                                                                rvComplexElement = WidgetElementViews.buildMoonViews(appContext, loc, wConfig, fontToUse, pkgName, moon);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.MOON_ILLUMINATION)  {
                                                                                rvComplexElement = WidgetElementViews.buildMoonIlluminationViews(appContext, loc, wConfig, fontToUse, pkgName, moon);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.BAROMETER_TODAY)  {
                                                                                // The four today blocks read the extended-info
                                                                                // cursor c2. Only precipitation also takes the unit
                                                                                // setting.
                                                                                rvComplexElement = WidgetElementViews.buildBarometerViews(appContext, loc, wConfig, fontToUse, pkgName, c2);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.HUMIDITY_TODAY)  {
                                                                                rvComplexElement = WidgetElementViews.buildHumidityViews(appContext, loc, wConfig, fontToUse, pkgName, c2);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.WIND_TODAY)  {
                                                                                rvComplexElement = WidgetElementViews.buildWindViews(appContext, loc, wConfig, fontToUse, pkgName, c2);
                                                                        }
                                                                        else if (wConfig.forecastItems.get(idxL) == WidgetElement.PRECIPITATION_TODAY)  {
                                                                                rvComplexElement = WidgetElementViews.buildPrecipitationViews(appContext, loc, wConfig, fontToUse, pkgName, c2, settings.precipitationUnit);
                                                                        }
                                                                        if (rvComplexElement != null)
                                                                                rvWidget.addView(R.id.wcx2_ll_main, rvComplexElement);
                                                                }
                                                                }

                                                                // settings button opens the widget configuration
                                                                Intent defaultIntent = new Intent(appContext, WidgetConfigCustomX2.class);
                                                                // The settings intent carries the widget id both in
                                                                // its data URI and as the appWidgetId extra. The
                                                                // lockscreen extra is present only for keyguard
                                                                // widgets.
                                                                defaultIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));
                                                                defaultIntent.putExtra("appWidgetId", appWidgetId);
                                                                if (lockscreenWidget)
                                                                        defaultIntent.putExtra("lockscreen", true);

                                                                // The settings and open-app intents share request
                                                                // code appWidgetId and the same data URI. Their
                                                                // different target activities keep them separate
                                                                // PendingIntents.
                                                                PendingIntent pendingIntent = PendingIntent.getActivity(appContext, appWidgetId, defaultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                rvWidget.setOnClickPendingIntent(R.id.cwx2_elem_iv_settings, pendingIntent);

                                                                // tap on the widget opens the app
                                                                defaultIntent = new Intent(appContext, StartUP.class);
                                                                defaultIntent.setData(ContentUris.withAppendedId(Uri.EMPTY, appWidgetId));

                                                                defaultIntent.putExtra("location_id", loc.getId());

                                                                pendingIntent = PendingIntent.getActivity(appContext, appWidgetId, defaultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                // The whole container opens the app at this
                                                                // location. The settings icon keeps its own click
                                                                // target set above.
                                                                rvWidget.setOnClickPendingIntent(R.id.wcx2_ll_main, pendingIntent);

                                                                // The custom view tree replaces the widget's
                                                                // previous content only when the data cursor had
                                                                // rows.
                                                                appWidgetManager.updateAppWidget(appWidgetId, rvWidget);
                                                                }
                                                        }
                                                } catch (Throwable ex) {
                                                        // Any failure while building this widget is logged
                                                        // and the loop moves on to the next widget.
                                                        WeatherApplication.logError("UtilsWidgets", "ucx2", ex);
                                                } finally {
                                                        if (c != null)
                                                                c.close();
                                                        if (c2 != null)
                                                                c2.close();
                                                        // The per-widget image cache is closed on every
                                                        // path, after both cursors.
                                                        ic.close();
                                                }
                                                break;
                                                }
                                                }

                                        } while(widgetInfoCursor.moveToNext());
                                }
                        }
                } finally {
                        // The shared cache exists only if the widget table had rows. Both
                        // resources are released even when a widget throws out of the loop.
                        if (cachedImages != null)
                                cachedImages.close();
                        if (widgetInfoCursor != null)
                                widgetInfoCursor.close();
                }
        }

        /**
         * Controls what fillCurrentWidget draws. NORMAL picks the current-plus-today layout and
         * requests one day of rows, while CURRENT and DAY request none. CURRENT stops after the
         * present conditions. NORMAL and DAY both add today's icon, high/low and rain/snow marks
         * when a today row exists.
         */
        private enum LayoutMode { NORMAL, CURRENT, DAY };
}
