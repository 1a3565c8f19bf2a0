/*
 * Builds the pieces of a customisable app widget as RemoteViews, one small layout per method, so a
 * caller can pick and stack them. Text is never set as text: createTextBitmap draws it with the
 * chosen Typeface, colour and sp size onto a bitmap, and that bitmap goes into an ImageView of the
 * layout. Weather values come from a Cursor read by column name, with row 0 as the current or
 * today values and later rows as the following days; moon and sun values come from
 * MoonPhaseCalculator and SunDataCache. Methods that can lack data return null, so callers must
 * handle a missing element. All members are static and share no state, but most methods move the
 * cursor they are given.
 */
package galvivex.aleph.weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.images.SunDataCache;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.views.WidgetConfigCustomX2;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.other.MoonPhaseCalculator;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.settings.WidgetConfig2;

public class WidgetElementViews {

    /**
     * Converts scaled pixels to device pixels using the current display metrics; the int cast
     * truncates, so 15 sp at a scale of 2.5 gives 37 px, not 38.
     */
    public static int spToPx(Context context, float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp
                , context.getResources().getDisplayMetrics());
    }

    /**
     * Text is drawn into a bitmap sized to fit: width is the measured text plus a small offset on
     * both sides, and height is about 91% of the pixel font size. For 15 sp at a scale of 2 the
     * font is 30 px, the offset is 30/18 = 1 after integer division, the height is (int)(30/1.1) =
     * 27, and the baseline sits at 30/1.25 = 24. A null typeface keeps the Paint default. An empty
     * text with a font under 18 px gives width 0, which Bitmap.createBitmap rejects with an
     * IllegalArgumentException.
     */
    public static Bitmap createTextBitmap(Context context, String text, int textColorProvider,
                                           Typeface typefaceToUse, float sizeInSp) {
        int fontSize = spToPx(context, sizeInSp);
        // Integer division happens before the float conversion, so fonts under 18 px get no side
        // offset at all.
        float paintOffset = fontSize/18;
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
        if (typefaceToUse != null) {
            textPaint.setTypeface(typefaceToUse);
        }
        textPaint.setColor(textColorProvider);
        textPaint.setTextSize(fontSize);
        int w = (int)(textPaint.measureText(text) + 2*paintOffset);
        // ARGB_4444 keeps an alpha channel so the text is drawn over a transparent background, at
        // half the memory of ARGB_8888.
        Bitmap textBitmap = Bitmap.createBitmap(w, (int)(fontSize/1.1), Bitmap.Config.ARGB_4444);
        Canvas textBitmapCanvas = new Canvas(textBitmap);
        // The baseline at fontSize/1.25 leaves room below it for descenders inside a bitmap that
        // is only fontSize/1.1 tall.
        textBitmapCanvas.drawText(text, paintOffset, fontSize/1.25f, textPaint);
        return textBitmap;
    }

    /**
     * Fills the clock layout with a 15 sp long date and an 80 sp line made of the time and, when
     * the cursor has a row, the current temperature. Always returns a non-null view.
     */
    public static RemoteViews buildClockViews(Context context, Cursor cursor,
                                              WidgetConfig2 widgetConfig, Typeface typeface,
                                              String targetPackage, String temperatureUnit,
                                              boolean withTemperature, boolean showUnit) {
        RemoteViews avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_clock);
        Calendar widgetCal = Calendar.getInstance();
        String dateString = DateFormat.getLongDateFormat(context).format(widgetCal.getTime());
        // text bitmap for date
        Bitmap dateBitmap = createTextBitmap(context, dateString,
                widgetConfig.color, typeface, 15f);
        avViews.setImageViewBitmap(R.id.cwx2_elem_clock_iv_date, dateBitmap);
        // text bitmap for clock
        String temp = "";
        // An empty cursor leaves temp empty, so the clock line ends in a single trailing space.
        if (cursor.moveToFirst()) {
            double teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            double teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
            // The current temperature is the midpoint of the first row's low and high, e.g. 10 and
            // 16 give 13.
            double teDouble = (teLow + teHigh) / 2.0d;
            temp = WeatherUnits.formatTemperature(teDouble, temperatureUnit, false, showUnit);
        }
        String clockString = DateFormat.getTimeFormat(context).format(widgetCal.getTime()) + " " + temp;
        Bitmap clockBitmap = createTextBitmap(context, clockString,
                widgetConfig.color, typeface, 80f);
        avViews.setImageViewBitmap(R.id.cwx2_elem_clock_iv_clock, clockBitmap);
        return avViews;
    }

    /**
     * Shows the weather icon and the high / low temperatures of the second cursor row, with rain
     * and snow overlays. Returns null when the cursor has fewer than two rows. todayValueFirstRow
     * decides whether the weather id comes from row 0 or from row 1.
     */
    public static RemoteViews buildWeatherPictTodayTempViews(Context context, WeatherImageCache icons, Place place,
                                                             WidgetConfig2 widgetConfig, Typeface typeface, Cursor cursor,
                                                             String targetPackage, String temperatureUnit,
                                                             boolean todayValueFirstRow, boolean showUnit) {
        RemoteViews avViews = null;
        if (cursor.moveToFirst()) {
            int currentWid = 0;
            if (todayValueFirstRow) {
                currentWid = cursor.getInt(cursor.getColumnIndex("w_id"));
            }
            // Moves to row 1, which supplies the temperatures and rain and snow amounts in either
            // mode; with only one row, nothing is built.
            if (!(cursor.moveToNext())) return avViews;
            // build the text bitmap
            double teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            double teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
            // The high comes first, giving text such as "16 / 10" with the units as formatted by
            // WeatherUnits.
            String maxMin = WeatherUnits.formatTemperature(teHigh,temperatureUnit,false,showUnit)  + " / "+ WeatherUnits.formatTemperature(teLow,temperatureUnit,false,showUnit);
            Bitmap textBitmap = createTextBitmap(context, maxMin, widgetConfig.color, typeface, 30f);
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_wpict_todaytemp);
            avViews.setImageViewBitmap(R.id.cwx2_elem_wpicttodaytemp_iv_dtemp, textBitmap);
            // weather id from the next row unless the first row holds today's value
            if (!todayValueFirstRow) {
                currentWid = cursor.getInt(cursor.getColumnIndex("w_id"));
            }
            // now build the icon
            Station settings = WeatherImageCache.settingsFromKey(context, widgetConfig.iconSetKey);
            // The icon is chosen for the current time at this place, and it only appears when the
            // cache returns a BitmapDrawable; any other drawable type leaves the image view as the
            // layout defines it.
            Drawable dicon = icons.getIconAtFull(place, System.currentTimeMillis(), currentWid, settings, true, widgetConfig.color, -1);
            if ((dicon != null) && (dicon instanceof BitmapDrawable)) {
                avViews.setImageViewBitmap(R.id.cwx2_elem_wpicttodaytemp_iv_wpicts, ((BitmapDrawable) dicon).getBitmap());
            }
            // add eventual rain / snow effect
            double rain = cursor.getDouble(cursor.getColumnIndex("rain"));
            double snow = cursor.getDouble(cursor.getColumnIndex("snow"));
            // Each overlay turns on from either the amount (over 0.5) or the weather id range,
            // e.g. id 520 with no rain amount still shows rain. Unused overlays become INVISIBLE
            // so they keep their space.
            int rainView = (((rain > 0.5) || ((currentWid >= 500) && (currentWid <= 599))) ? View.VISIBLE : View.INVISIBLE);
            int snowView = (((snow > 0.5) || ((currentWid >= 400) && (currentWid <= 499))) ? View.VISIBLE : View.INVISIBLE);
            // The container is GONE, taking no space, only when the combined amount is at most 0.5
            // and the id lies outside 400 to 699. So id 650 shows the container with both overlays
            // invisible.
            int llView = (((rain + snow > 0.5) || ((currentWid >= 400) && (currentWid <= 699))) ? View.VISIBLE : View.GONE);
            avViews.setViewVisibility(R.id.w4_effects_rain_1, rainView);
            avViews.setViewVisibility(R.id.w4_effects_snow_1, snowView);
            avViews.setViewVisibility(R.id.w4_ll_effects_1, llView);
        }
        return avViews;

    }
    /**
     * Shows only the current temperature, the midpoint of row 0's low and high, at 90 sp or at 60
     * sp when showOneRow is set. Returns null for an empty cursor.
     */
    public static RemoteViews buildCurrentViews(Context context, WidgetConfig2 widgetConfig,
                                                Typeface typeface, Cursor cursor, String targetPackage,
                                                String temperatureUnit, boolean showOneRow, boolean showUnit) {
        double teLow;
        double teHigh;
        RemoteViews avViews = null;
        if (cursor.moveToFirst()) {
            teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
            double teDouble = (teLow + teHigh) / 2;
            String teString = WeatherUnits.formatTemperature(teDouble,temperatureUnit,false,showUnit) ;
            float fontSize = 90f;
            if (showOneRow) {
                 fontSize =  60f;
            }
            Bitmap curTempBitmap = createTextBitmap(context, teString, widgetConfig.color, typeface, fontSize);
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_current);
            avViews.setImageViewBitmap(R.id.cwx2_elem_current_iv_curtemp, curTempBitmap);
        }
        return avViews;
    }

    /**
     * Shows a "SUN" title, today's sunrise and sunset times, and the length of the day with an
     * arrow. Always returns a non-null view; missing sun data only zeroes the day length.
     */
    public static RemoteViews buildSunViews(Context context, Place place,
                                            Locale currentLocale, WidgetConfig2 widgetConfig,
                                            Typeface typeface, String targetPackage,
                                            Calendar todayCal, boolean is24H) {
        // we first add the "SUN" title static bitmap
        RemoteViews avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_sun);
        Bitmap textBitmap = createTextBitmap(context, "SUN",
                widgetConfig.color, typeface, 15f);
        avViews.setImageViewBitmap(R.id.cwx2_elem_sun_iv_name, textBitmap);
        // we retrieve sunset and sunrise data
        SunDataCache sdc = new SunDataCache(context.getApplicationContext());
        long sunRiseMoment = sdc.getSunrise(System.currentTimeMillis(), place);
        long sunSetMoment = sdc.getSunset(System.currentTimeMillis(), place);
        // add text bitmap for sunrise / sunset
        String strSR = "  " + WeatherFormatter.formatTime(currentLocale, sunRiseMoment, place, is24H ) + "  ";
        Bitmap SRbitmap = createTextBitmap(context, strSR,
                widgetConfig.color, typeface, 15f);
        avViews.setImageViewBitmap(R.id.cwx2_elem_sun_iv_rise, SRbitmap);
        String strSS = "  " + WeatherFormatter.formatTime(currentLocale, sunSetMoment, place, is24H) + "  ";
        Bitmap SSbitmap = createTextBitmap(context, strSS,
                widgetConfig.color, typeface, 15f);
        avViews.setImageViewBitmap(R.id.cwx2_elem_sun_iv_set, SSbitmap);
        // calculate time diff in seconds
        long criteriatime = 10;  // data must be available
        int deltaSec = 0;
        if ((sunRiseMoment > criteriatime) && (sunSetMoment > criteriatime)) {
            // The int cast is applied to the millisecond difference before dividing by 1000, so
            // the difference must fit in an int, i.e. stay under about 24.8 days.
            deltaSec = (int)(sunSetMoment - sunRiseMoment) / 1000;
        }
        // ttHour holds the total minutes. Example: a sunrise at 06:30 and a sunset at 18:45 differ
        // by 44,100,000 ms, so deltaSec is 44100, ttHour 735, hour 12, day 0, minute 15, giving
        // "12h 15m".
        int ttHour = (deltaSec / 60);
        int hour = ttHour / 60;
        // The day count and its "d " prefix only appear for spans of 24 hours or more, and the
        // hours are then reduced modulo 24.
        int day = hour / 24;
        String strPeriod = "";
        if (day > 0) {
            strPeriod = strPeriod + Integer.toString(day) + "d ";
        }
        int minute = ttHour - hour * 60;
        hour = hour - day * 24;
        strPeriod = strPeriod + Integer.toString(hour) + "h " + Integer.toString(minute) + "m";
        // Winter or Summer Time above / down arrow
        if (WeatherExtendedFragment.isWinterDate(todayCal, place.getLatitude() > 0)) {
            strPeriod = strPeriod + "\u2191";  // UpArrow
        } else {
            strPeriod = strPeriod + "\u2193"; // DownArrow
        }
        // add text bitmap for deltatime
        Bitmap Ptimebitmap = createTextBitmap(context, strPeriod,
                widgetConfig.color, typeface, 15f);
        avViews.setImageViewBitmap(R.id.cwx2_elem_sun_iv_daytime, Ptimebitmap);
        return avViews;
    }

    /**
     * Shows the date, time and picture of two moon phase angles: the calculator's current phase
     * angle and that angle plus 90. Returns null unless the calculator's status is 0.
     */
    public static RemoteViews buildMoonToNextViews(Context context, Place place, Locale currentLocale,
                                                   WidgetConfig2 widgetConfig, Typeface typeface, String targetPackage,
                                                   MoonPhaseCalculator mpc, String dateFmtPref, String sep, boolean is24H) {
        RemoteViews avViews = null;
        int angle1;
        int angle2;
        String str;
        Bitmap moonI;
        if ( mpc.getStatus() == 0) {
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_moon2next);
            angle1 = mpc.getPhaseAngle();
            // add text bitmap for first angle date / time
            str = WeatherFormatter.formatDate(currentLocale, mpc.getPhaseTime(angle1).getTimeInMillis(), place, dateFmtPref, sep);
            Bitmap date1bitmap = createTextBitmap(context, str,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon2next_iv_date_1, date1bitmap);
            str =   WeatherFormatter.formatTime(currentLocale, mpc.getPhaseTime(angle1).getTimeInMillis(), place, is24H);
            Bitmap time1bitmap = createTextBitmap(context, str,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon2next_iv_time_1, time1bitmap);
            // add moon picture
            moonI = WeatherExtendedFragment.buildMoonIcon(context.getApplicationContext(),  mpc.getIlluminationAt(angle1), angle1, place.getLatitude(),55);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon2next_iv_pict_1, moonI);
            // same for next quarter
            angle2 = mpc.getPhaseAngle() + 90;
            str = WeatherFormatter.formatDate(currentLocale, mpc.getPhaseTime(angle2).getTimeInMillis(), place, dateFmtPref, sep);
            Bitmap date2bitmap = createTextBitmap(context, str,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon2next_iv_date_2, date2bitmap);
            str = WeatherFormatter.formatTime(currentLocale, mpc.getPhaseTime(angle2).getTimeInMillis(), place, is24H);
            Bitmap time2bitmap = createTextBitmap(context, str,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon2next_iv_time_2, time2bitmap);
             moonI =  WeatherExtendedFragment.buildMoonIcon(context.getApplicationContext(), mpc.getIlluminationAt(angle2), angle2, place.getLatitude(), 55);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon2next_iv_pict_2, moonI);
        }
        return avViews;
    }

    /**
     * Fills the same clock layout as buildClockViews, but with the time alone at 100 sp and no
     * temperature. Always returns a non-null view.
     */
    public static RemoteViews buildClockNowViews(Context context, Place place,
                                                 WidgetConfig2 widgetConfig, Typeface typeface, String targetPackage) {
        Calendar widgetCal = Calendar.getInstance();
        // text bitmap for clock
        String clockString = DateFormat.getTimeFormat(context).format(widgetCal.getTime());
        Bitmap clockBitmap = createTextBitmap(context, clockString,
                widgetConfig.color, typeface, 100f);
        // text bitmap for date
        String dateString = DateFormat.getLongDateFormat(context).format(widgetCal.getTime());
        Bitmap dateBitmap = createTextBitmap(context, dateString,
                widgetConfig.color, typeface, 15f);
        RemoteViews avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_clock);
        avViews.setImageViewBitmap(R.id.cwx2_elem_clock_iv_clock, clockBitmap);
        avViews.setImageViewBitmap(R.id.cwx2_elem_clock_iv_date, dateBitmap);
        return avViews;
    }

    /**
     * Shows the place name and makes a tap on it open WidgetConfigCustomX2 for this widget id,
     * with a lockscreen extra when isLockScreen is set.
     */
    public static RemoteViews buildCityNameViews(Context context, Place place, WidgetConfig2 widgetConfig,
                                                 Typeface typeface, String targetPackage, int widgetID, boolean isLockScreen) {
        // text bitmap for full City name
        String fullName = place.getName();
        String cityName = fullName;
        // Only the text before the first comma is kept, e.g. "Paris, France" gives "Paris".
        // Because split drops trailing empty strings, "Paris," yields one element and the name
        // keeps its comma.
        String[] cityNames = fullName.split(",");
        if (cityNames.length > 1) cityName = cityNames[0];
        Bitmap cityNameBitmap = createTextBitmap(context, cityName,
                widgetConfig.color, typeface, 25f);
        RemoteViews avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_cityname);
        avViews.setImageViewBitmap(R.id.cwx2_elem_cityname_iv_name, cityNameBitmap);
        // add an intent to open the config activity
        Intent confIntent = new Intent(context.getApplicationContext(), WidgetConfigCustomX2.class);
        // Appending the widget id to the data URI makes the intents of different widgets unequal
        // under Intent.filterEquals, so their pending intents do not collapse into one.
        Uri data = ContentUris.withAppendedId(Uri.EMPTY, widgetID);
        confIntent.setData(data);
        confIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        if (isLockScreen) confIntent.putExtra("lockscreen", true);
        // The request code 1000+widgetID also differs per widget, and FLAG_CANCEL_CURRENT drops
        // any earlier pending intent so the new extras take effect.
        PendingIntent confPIntent = PendingIntent.getActivity(context.getApplicationContext(),
                1000+widgetID, confIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        avViews.setOnClickPendingIntent(R.id.cwx2_elem_cityname_iv_name, confPIntent);
        return avViews;
    }

    /**
     * Shows the "Barometer" label followed by row 0's preformatted pressure text. Returns null for
     * a null or empty cursor or an empty pressure string.
     */
    public static RemoteViews  buildBarometerViews(Context context, Place place, WidgetConfig2 widgetConfig,
                                                   Typeface typeface, String targetPackage, Cursor cursor) {
        RemoteViews avViews = null;
        if ((cursor != null) && (cursor.moveToFirst())) {
            String pression = cursor.getString(cursor.getColumnIndex("pressure_str"));
            if (pression.length() > 0) {
                String str = context.getString(R.string.text_Barometer) + ":" + pression;
                Bitmap pressionBitmap = createTextBitmap(context, str,
                        widgetConfig.color, typeface, 15f);
                avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_barometer_today);
                avViews.setImageViewBitmap(R.id.cwx2_elem_barotoday_iv_paramvalue, pressionBitmap);
            }
        }
        return avViews;
    }
    /**
     * Shows what falls and how much for row 0, but only when the precipitation amount exceeds
     * 0.05, e.g. 0.04 returns null. A null cursor also returns null.
     */
    public static RemoteViews  buildPrecipitationViews(Context context, Place place, WidgetConfig2 widgetConfig,
                                                   Typeface typeface, String targetPackage, Cursor cursor,
                                                   String precipitation_unit) {
        RemoteViews avViews = null;
        if ((cursor != null) && (cursor.moveToFirst())) {
            double precipitations = cursor.getDouble(cursor.getColumnIndex("precipitation"));
            if (precipitations > 0.05d) {
                String desc = "";
                // Rain and snow are read as strings here and only tested for being non-empty; both
                // present give the localised rain word, " and ", then the snow word.
                String rain = cursor.getString(cursor.getColumnIndex("rain"));
                String snow = cursor.getString(cursor.getColumnIndex("snow"));
                avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_precipitation_today);
                if (rain.length() > 0) {
                    desc = context.getString(R.string.text_rain);
                }
                if (snow.length() > 0) {
                    if (rain.length() > 0) desc = desc + " and ";
                    desc = desc + context.getString(R.string.text_snow);
                }
                // When neither string is set, desc stays empty, which reaches createTextBitmap as
                // an empty text.
                Bitmap descBitmap = createTextBitmap(context, desc,
                        widgetConfig.color, typeface, 15f);
                avViews.setImageViewBitmap(R.id.cwx2_elem_preciptoday_iv_paramdesc, descBitmap);
                String str = WeatherUnits.formatPrecipitation(context, precipitations, precipitation_unit, true);
                Bitmap pressionBitmap = createTextBitmap(context, str,
                        widgetConfig.color, typeface, 15f);
                avViews.setImageViewBitmap(R.id.cwx2_elem_preciptoday_iv_paramvalue, pressionBitmap);
            }
        }
        return avViews;
    }

    /**
     * Shows the moon picture for the current illumination and phase angle, and the phase name
     * split over two lines. Returns null unless the calculator's status is 0.
     */
    public static RemoteViews  buildMoonViews(Context context, Place place, WidgetConfig2 widgetConfig,
                                              Typeface typeface, String targetPackage, MoonPhaseCalculator mpc) {
        RemoteViews avViews = null;
        Bitmap moonI ;
        if ( mpc.getStatus() == 0) {
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_moon);
            // moon picture
            moonI = WeatherExtendedFragment.buildMoonIcon(context.getApplicationContext(), mpc.getIllumination(), mpc.getPhaseAngle(), place.getLatitude(), 55);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon_iv_pict, moonI);
            // moon phase text
            String mPhase = WeatherExtendedFragment.moonPhaseName(context.getApplicationContext(),mpc.getPhaseAngle());
            mPhase = mPhase.trim();
            // The name is split at its first space, e.g. "Waxing Crescent" gives "Waxing" and
            // "Crescent". A one-word name keeps mPhase2 as a single space, so the second bitmap is
            // never drawn from empty text.
            int i = mPhase.indexOf(' ');
            String mPhase2 = " ";
            if (i != -1) {
              mPhase2= mPhase.substring(i + 1);
              mPhase = mPhase.substring(0, i);
              mPhase = mPhase.trim();
              mPhase2 = mPhase2.trim();
            }
            Bitmap moonPhase1 = createTextBitmap(context, mPhase,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon_iv_cphase_text1, moonPhase1);
            moonPhase1 = createTextBitmap(context, mPhase2,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moon_iv_cphase_text2, moonPhase1);
        }
        return avViews;
    }
    /**
     * Shows the date, high / low temperatures, daytime icon and rain and snow overlays of the
     * third and fourth cursor rows. Returns null with fewer than three rows. With exactly three
     * rows, only the first day's slots are filled.
     */
    public static RemoteViews  buildTwoDaysViews(Context context, WeatherSettings settings,
                                                 WeatherImageCache icons, WidgetConfig2 widgetConfig,
                                                 Typeface typeface, Cursor cursor,String targetPackage,
                                                 Place place, Locale currentLocale,
                                                 boolean dayOfWeekOnly) {
        RemoteViews avViews = null;
        double teLow;
        double teHigh;
        if (cursor.moveToFirst()) {
            int currentWid;
            Station mySettings = WeatherImageCache.settingsFromKey(context, widgetConfig.iconSetKey);
            // Rows 0 and 1 are skipped, so the pointer must land on row 2 before anything is read.
            if (!(cursor.moveToNext())) return avViews;  // IMPORTANT move pointer
            if (!(cursor.moveToNext())) return avViews;
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_2days);
            // build the date text bitmap
            String dateStr;
            if (!dayOfWeekOnly) {
                // The _id column is read as the day's timestamp. The date is either formatted with
                // the settings' date format and separator, or shortened to a weekday when
                // dayOfWeekOnly is set.
                dateStr = WeatherFormatter.formatDate(currentLocale, cursor.getLong(cursor.getColumnIndex("_id")), place, settings.dateFormat, settings.displaySeparator);
            } else {
                dateStr = WeatherFormatter.formatWeekdayShort(currentLocale, cursor.getLong(cursor.getColumnIndex("_id")), place);
            }
            // Capitalises the first character for the locale; this needs a non-empty date string,
            // since substring(0,1) on "" throws.
            dateStr = dateStr.substring(0,1).toUpperCase(currentLocale)+dateStr.substring(1);
            Bitmap dateBitmap = createTextBitmap(context, dateStr,
                    widgetConfig.color, typeface, 16f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_2days_iv_date_1, dateBitmap);
            // build the text bitmap for temperatures
            String teString;
            teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
            // Here the fourth formatTemperature argument is settings.preciseTemperature, where the
            // other methods pass showUnit.
            teString = WeatherUnits.formatTemperature(teHigh,settings.temperatureUnit, false, settings.preciseTemperature) + " / " +
                    WeatherUnits.formatTemperature(teLow, settings.temperatureUnit,false, settings.preciseTemperature);
            Bitmap textBitmap = createTextBitmap(context, teString,
                    widgetConfig.color, typeface, 16f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_2days_iv_temps_1, textBitmap);
            currentWid = cursor.getInt(cursor.getColumnIndex("w_id"));
            // The icon is always the DAY variant, with no time or place, because these rows are
            // whole days.
            Drawable dicon = icons.getIconFull(DayPeriod.DAY, currentWid, mySettings, true, widgetConfig.color, -1);   // DAY, not CURRENT
            if ((dicon != null) && (dicon instanceof BitmapDrawable)) {
                avViews.setImageViewBitmap(R.id.cwx2_elem_2days_iv_pict_1, ((BitmapDrawable) dicon).getBitmap());
            }
            // add eventual rain / snow effect
            double rain = cursor.getDouble(cursor.getColumnIndex("rain"));
            double snow = cursor.getDouble(cursor.getColumnIndex("snow"));
            // The same overlay rules as the today views apply, but this layout has no container,
            // so only the two overlays change.
            int rainView = (((rain > 0.5) || ((currentWid >= 500) && (currentWid <= 599))) ? View.VISIBLE : View.INVISIBLE);
            int snowView = (((snow > 0.5) || ((currentWid >= 400) && (currentWid <= 499))) ? View.VISIBLE : View.INVISIBLE);
            avViews.setViewVisibility(R.id.w4_effects_rain_1, rainView);
            avViews.setViewVisibility(R.id.w4_effects_snow_1, snowView);
            // A missing fourth row leaves the second day's slots as the layout defines them.
            if (!(cursor.moveToNext())) return avViews;     // next day
            // build the date text bitmap
            if (!dayOfWeekOnly) {
                dateStr = WeatherFormatter.formatDate(currentLocale, cursor.getLong(cursor.getColumnIndex("_id")), place, settings.dateFormat, settings.displaySeparator);
            }else {
                dateStr = WeatherFormatter.formatWeekdayShort(currentLocale, cursor.getLong(cursor.getColumnIndex("_id")), place);
            }
            dateStr = dateStr.substring(0,1).toUpperCase(currentLocale)+dateStr.substring(1);
            dateBitmap = createTextBitmap(context, dateStr,
                    widgetConfig.color, typeface, 16f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_2days_iv_date_2, dateBitmap);
            // build the text bitmap for day temperatures
            teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
            teString = WeatherUnits.formatTemperature(teHigh,settings.temperatureUnit, false, settings.preciseTemperature) + " / " +
                    WeatherUnits.formatTemperature(teLow, settings.temperatureUnit,false, settings.preciseTemperature);
                textBitmap = createTextBitmap(context, teString,
                        widgetConfig.color, typeface, 16f);

            avViews.setImageViewBitmap(R.id.cwx2_elem_2days_iv_temps_2, textBitmap);
            // build the icon
            currentWid = cursor.getInt(cursor.getColumnIndex("w_id"));
            dicon = icons.getIconFull(DayPeriod.DAY, currentWid, mySettings, true, widgetConfig.color, -1);   // DAY, not CURRENT
            if ((dicon != null) && (dicon instanceof BitmapDrawable)) {
                avViews.setImageViewBitmap(R.id.cwx2_elem_2days_iv_pict_2, ((BitmapDrawable) dicon).getBitmap());
            }
            // add eventual rain / snow effect
            rain = cursor.getDouble(cursor.getColumnIndex("rain"));
            snow = cursor.getDouble(cursor.getColumnIndex("snow"));
            rainView = (((rain > 0.5) || ((currentWid >= 500) && (currentWid <= 599))) ? View.VISIBLE : View.INVISIBLE);
            snowView = (((snow > 0.5) || ((currentWid >= 400) && (currentWid <= 499))) ? View.VISIBLE : View.INVISIBLE);
            avViews.setViewVisibility(R.id.w4_effects_rain_2, rainView);
            avViews.setViewVisibility(R.id.w4_effects_snow_2, snowView);
        }
        return avViews;
    }

    /**
     * Combines the current temperature from row 0 at 30 sp with row 1's high / low, icon and rain
     * and snow overlays. Returns null for an empty cursor. With one row, the returned view has
     * only the current temperature.
     */
    public static RemoteViews buildCurrentTodayViews(Context context, WeatherImageCache icons, Place place,
                                                     WidgetConfig2 widgetConfig, Typeface typeface, Cursor cursor,
                                                     String targetPackage, String temperatureUnit, boolean todayValueFirstRow, boolean showUnit) {
        RemoteViews avViews = null;
        Bitmap textBitmap;
        double teLow;
        double teHigh;
        double teDouble;
        String teString;
        // Starts at 0 so the id-based overlay ranges stay off if no row sets it.
        int currentWid = 0;    // to display the rain / snow effect
        if (cursor.moveToFirst()) {
            teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));
            teDouble = (teLow + teHigh) / 2;
            teString = WeatherUnits.formatTemperature(teDouble,temperatureUnit,false,showUnit) ;
            textBitmap = createTextBitmap(context, teString,
                    widgetConfig.color, typeface, 30f);
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_curtoday);
            avViews.setImageViewBitmap(R.id.cwx2_elem_curtoday_iv_ctemp, textBitmap);
            // With todayValueFirstRow the weather id comes from row 0; otherwise it is read from
            // row 1 further down.
            if (todayValueFirstRow) {
                currentWid = cursor.getInt(cursor.getColumnIndex("w_id"));
            }
            // next days max / min
            if (!(cursor.moveToNext())) return avViews;
            // build the text bitmap
            teLow = cursor.getDouble(cursor.getColumnIndex("te_low"));
            teHigh = cursor.getDouble(cursor.getColumnIndex("te_high"));

            teString = WeatherUnits.formatTemperature(teHigh,temperatureUnit,false,showUnit)  + " / "+ WeatherUnits.formatTemperature(teLow,temperatureUnit,false,showUnit);
            textBitmap = createTextBitmap(context, teString,
                    widgetConfig.color, typeface, 30f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_curtoday_iv_dtemp, textBitmap);
            // weather id from the next row unless the first row holds today's value
            if (!todayValueFirstRow) {
                currentWid = cursor.getInt(cursor.getColumnIndex("w_id"));
            }
            // now build the icon
            Station settings = WeatherImageCache.settingsFromKey(context, widgetConfig.iconSetKey);
            Drawable dicon = icons.getIconAtFull(place, System.currentTimeMillis(), currentWid, settings, true, widgetConfig.color, -1);
            if ((dicon != null) && (dicon instanceof BitmapDrawable)) {
                avViews.setImageViewBitmap(R.id.cwx2_elem_curtoday_iv_pict, ((BitmapDrawable) dicon).getBitmap());
            }
            // add eventual rain / snow effect
            double rain = cursor.getDouble(cursor.getColumnIndex("rain"));
            double snow = cursor.getDouble(cursor.getColumnIndex("snow"));
            // Rain and snow amounts always come from row 1; the rules match those of
            // buildWeatherPictTodayTempViews.
            int rainView = (((rain > 0.5) || ((currentWid >= 500) && (currentWid <= 599))) ? View.VISIBLE : View.INVISIBLE);
            int snowView = (((snow > 0.5) || ((currentWid >= 400) && (currentWid <= 499))) ? View.VISIBLE : View.INVISIBLE);
            int llView = (((rain + snow > 0.5) || ((currentWid >= 400) && (currentWid <= 699))) ? View.VISIBLE : View.GONE);
            avViews.setViewVisibility(R.id.w4_effects_rain_1, rainView);
            avViews.setViewVisibility(R.id.w4_effects_snow_1, snowView);
            avViews.setViewVisibility(R.id.w4_ll_effects_1, llView);
        }
        return avViews;
    }
    /**
     * Shows the localised humidity label, ": " and row 0's preformatted humidity text. Returns
     * null for a null or empty cursor or an empty humidity string.
     */
    public static RemoteViews  buildHumidityViews(Context context, Place place, WidgetConfig2 widgetConfig,
                                                  Typeface typeface, String targetPackage, Cursor cursor) {
        RemoteViews avViews = null;
        if ((cursor != null) && (cursor.moveToFirst())) {
            String str = cursor.getString(cursor.getColumnIndex("humidity_str"));
            if (str.length() > 0) {
                str = context.getString(R.string.text_Humidity) + ": " + str;
                Bitmap textBitmap = createTextBitmap(context, str,
                        widgetConfig.color, typeface, 15f);
                avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_humidity_today);
                avViews.setImageViewBitmap(R.id.cwx2_elem_humitoday_iv_paramvalue, textBitmap);
            }
        }
        return avViews;
    }

    /**
     * Shows the illumination as a percentage with an arrow. Returns null unless the calculator's
     * status is 0.
     */
    public static RemoteViews  buildMoonIlluminationViews(Context context, Place place, WidgetConfig2 widgetConfig,
                                                          Typeface typeface, String targetPackage, MoonPhaseCalculator mpc) {
        RemoteViews avViews = null;
        Bitmap textBitmap;
        if ( mpc.getStatus() == 0) {
            avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_moon_illumination);
            // The "#.#" pattern keeps at most one decimal, e.g. 45.67 gives "45.7" and 50.0 gives
            // "50". DecimalFormat uses the default locale, so the decimal separator may be a
            // comma.
            String str = context.getString(R.string.moon_illumination) + ": " + new DecimalFormat("#.#").format(mpc.getIllumination()) + "%";
            // Phase angles below 180 get the up arrow, 180 and above the down arrow.
            if (mpc.getPhaseAngle() < 180) {
                str = str + "\u2191";  // UpArrow
            } else {
                str = str + "\u2193"; // DownArrow
            }
            textBitmap = createTextBitmap(context, str,
                    widgetConfig.color, typeface, 15f);
            avViews.setImageViewBitmap(R.id.cwx2_elem_moonlight_iv_paramvalue, textBitmap);
        }
        return avViews;
    }

    /**
     * Shows the localised wind title with row 0's preformatted speed and the raw wind_deg text
     * after a space. Returns null for a null or empty cursor or an empty speed string; an empty
     * direction is still shown.
     */
    public static RemoteViews  buildWindViews (Context context, Place place, WidgetConfig2 widgetConfig,
                                               Typeface typeface, String targetPackage, Cursor cursor) {
        RemoteViews avViews = null;
        if ((cursor != null) && (cursor.moveToFirst())) {
            String wind_speed = cursor.getString(cursor.getColumnIndex("wind_speed_str"));
            String wind_deg = cursor.getString(cursor.getColumnIndex("wind_deg"));
            if (wind_speed.length() > 0) {
                String str = context.getString(R.string.title_wind) + ": " + wind_speed  + " " + wind_deg;
                Bitmap textBitmap = createTextBitmap(context, str,
                        widgetConfig.color, typeface, 15f);
                avViews = new RemoteViews(targetPackage, R.layout.custom_widget_elem_wind_today);
                avViews.setImageViewBitmap(R.id.cwx2_elem_windtoday_iv_paramvalue, textBitmap);
            }
        }
        return avViews;
    }
}
