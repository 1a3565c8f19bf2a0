/*
 * Supplies the cards of a stack widget for one location from a 20-day daily query whose first row
 * is treated as current conditions. onDataSetChanged recolors, reloads settings and the location,
 * re-queries the provider and resolves whether it is currently day or night at the place.
 * getViewAt maps each card position onto the shared cursor, merging the first two rows into card
 * 0, which is why getCount hides one row. Card size comes from the launching intent and picks the
 * layout and image scale.
 */
package galvivex.aleph.weather.services;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.content_providers.ProviderQueries;
import galvivex.aleph.weather.images.SunDataCache;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WidgetSettings;
import galvivex.aleph.weather.widgets.WeatherStackWidget;

@TargetApi(11)
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context = null;
    /**
     * Stays US until the first onDataSetChanged reads the locale from the settings.
     */
    Locale locale = Locale.US;
    private WeatherSettings settings;
    private WidgetSettings theme;
    private Place forecast = null;
    /**
     * Created in onCreate; each refresh uses it to set dayNight for the location at the current
     * time.
     */
    SunDataCache dayNightResolver;
    private int backgroundColor, textColor;
    private int separatorColor;
    /**
     * Only card 0 uses this period; every later card draws the day icon.
     */
    DayPeriod dayNight = DayPeriod.DAY;

    private int appWidgetId;
    private int locationId;

    private Cursor cursor = null;

    /**
     * Holds an ordinal of WeatherStackWidget.StackSize. Any value other than NORMAL or LARGE falls
     * back to the small layout and the small image size.
     */
    volatile int elementSize = WeatherStackWidget.StackSize.SMALL.ordinal();

    public StackRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        locationId = intent.getIntExtra("location_id", -1);
        elementSize = intent.getIntExtra("element_size", WeatherStackWidget.StackSize.SMALL.ordinal());
    }

    /**
     * Maps a weather id onto a drawable by range. NIGHT and POLAR_NIGHT count as night and pick
     * the night variants of the clear and partly cloudy icons, while every other range has a
     * single icon. For example, 101 at night gives partly_cloudy_night and 650 gives thunderstorm.
     * Ids outside every range, such as 0 or 800, fall back to the clear-sky icon for the period.
     */
    private int pickWeatherIcon(int weatherId, DayPeriod dayNight) {
        boolean day = (!dayNight.equals(DayPeriod.NIGHT)) && (!dayNight.equals(DayPeriod.POLAR_NIGHT));
        int iconId = day ? R.drawable.sky_clear : R.drawable.sky_clear_night;

        //Clear sky
        if (weatherId == 100) {
            return day ? R.drawable.sky_clear : R.drawable.sky_clear_night;
        } else if (weatherId > 100 && weatherId < 103)
            //Partly cloudy
            return day ? R.drawable.partly_cloudy : R.drawable.partly_cloudy_night;
        else if ((weatherId == 104) || (weatherId == 103))
            //Overcast
            return R.drawable.overcast;
        else if (weatherId >= 200 && weatherId < 300)
            return R.drawable.fog;
        else if (weatherId >= 300 && weatherId < 400)
            //Drizzle
            return R.drawable.rain;
        else if (weatherId >= 400 && weatherId < 500)
            //Snow
            return R.drawable.snow;
        else if (weatherId >= 500 && weatherId < 600)
            //Rain
            return R.drawable.rain;
        else if (weatherId >= 600 && weatherId < 700)
            return R.drawable.thunderstorm;
            //Extreme weather
        else if (weatherId == 907)
            //Tornadoes
            return R.drawable.tornado;
        else if (weatherId == 900 || weatherId == 905 || weatherId == 906)
            //Tropical storms and cyclones
            return R.drawable.tropical_storm;
        else
            return iconId;
    }

    /**
     * Derives the card colors from the theme. The background keeps its hue, saturation and value
     * through the HSV round trip but gets a low alpha chosen by its brightness.
     */
    private void updateColors() {
        backgroundColor = this.theme.backgroundColor;
        this.textColor = this.theme.textColor;
        float[] color = new float[3];

        Color.colorToHSV(backgroundColor, color);
        // The sum of the three channels runs from 0 to 765, so 384 lies just above half. A black
        // background sums to 0 and gets alpha 40; a white one sums to 765 and gets alpha 70.
        int gray = Color.red(backgroundColor) + Color.green(backgroundColor) + Color.blue(backgroundColor);

        int alpha;
        if (gray < 384)
            alpha = 40;
        else
            alpha = 70;

        backgroundColor = Color.HSVToColor(alpha, color);

        // Clears the alpha byte of the dark gray and then sets it to 125, giving a half
        // transparent separator.
        separatorColor = 0xFF444444;
        separatorColor = separatorColor & (~Color.argb(255, 0, 0, 0));
        separatorColor |= Color.argb(125, 0, 0, 0);
    }

    @Override
    public int getCount() {
        // Card 0 uses up rows 0 and 1, so with more than one row there is one card fewer than
        // rows. For example, 5 rows give 4 cards, and a single row gives 1 card.
        if (this.cursor != null) {
            int i = this.cursor.getCount();
            if (i > 1)
                i--;
            return i;
        } else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    @TargetApi(11)
    public RemoteViews getViewAt(int position) {
        int layout;

        if (this.elementSize == WeatherStackWidget.StackSize.NORMAL.ordinal())
            layout = R.layout.widget_weatherstack_elem_normal;
        else if (this.elementSize == WeatherStackWidget.StackSize.LARGE.ordinal())
            layout = R.layout.widget_weatherstack_elem_large;
        else
            layout = R.layout.widget_weatherstack_elem_small;

        String text;
        // These zero defaults matter below: a zero currentTemp hides the current temperature line,
        // and a zero high or low hides the high/low line.
        double low = 0, high = 0, currentTemp = 0, rain = 0, snow = 0;
        int weatherId = 0;

        if (this.cursor == null || this.cursor.getCount() == 0)
            return null;

        if (this.context == null)
            return null;

        try {
            // Card 0 merges the first row, read as current conditions, with the next row.
            // currentTemp is the midpoint of the first row's high and low; a high of 20 and a low
            // of 10 give 15.
            if (position == 0) {
                this.cursor.moveToFirst();
                text = this.cursor.getString(this.cursor
                        .getColumnIndex("w_desc"));
                high = this.cursor.getDouble(this.cursor
                        .getColumnIndex("te_high"));
                low = this.cursor.getDouble(this.cursor
                        .getColumnIndex("te_low"));
                currentTemp = (high + low) / 2;
                weatherId = this.cursor.getInt(this.cursor
                        .getColumnIndex("w_id"));

                // A second row, when present, supplies the high, low, description, rain and snow.
                // Its weather id and wrapped description replace the first row's only when
                // showCurrentPicture is off. With a single row, moveToNext leaves the cursor after
                // the last row, so the top label reads "now".
                if (this.cursor.moveToNext()) {
                    high = this.cursor.getDouble(this.cursor
                            .getColumnIndex("te_high"));
                    low = this.cursor.getDouble(this.cursor
                            .getColumnIndex("te_low"));
                    text = this.cursor.getString(this.cursor
                            .getColumnIndex("w_desc"));
                    rain = this.cursor.getDouble(this.cursor
                            .getColumnIndex("rain"));
                    snow = this.cursor.getDouble(this.cursor
                            .getColumnIndex("snow"));

                    if (!this.theme.showCurrentPicture) {
                        weatherId = this.cursor.getInt(this.cursor
                                .getColumnIndex("w_id"));
                        text = this.cursor.getString(this.cursor.getColumnIndex("w_desc"));
                        text = AbstractMeteoProvider.wrapDescription(text);
                    }
                }
            } else {
                //Increase our position to account for the current weather
                if (!this.cursor
                        .moveToPosition(position + 1))
                    return null;

                // Card n reads row n+1, so card 3 of a 5-row cursor reads row 4.
                high = this.cursor.getDouble(this.cursor
                        .getColumnIndex("te_high"));
                low = this.cursor.getDouble(this.cursor
                        .getColumnIndex("te_low"));
                weatherId = this.cursor.getInt(this.cursor
                        .getColumnIndex("w_id"));
                text = this.cursor.getString(this.cursor
                        .getColumnIndex("w_desc"));
                rain = this.cursor
                        .getDouble(this.cursor.getColumnIndex("rain"));
                snow = this.cursor
                        .getDouble(this.cursor.getColumnIndex("snow"));
                text = AbstractMeteoProvider.wrapDescription(text);
            }
        } catch (Throwable tx) {
            // A failure while reading yields no card at all. Failures in the formatting stage
            // below still return the card.
            WeatherApplication.logError("StackRemoteViewsFactory", "gv1", tx);
            return null;
        }

        RemoteViews rv = new RemoteViews(this.context.getPackageName(),
                layout);

        try {
            // The bottom label always shows the location name, whatever the card.
            rv.setTextViewText(R.id.wws_tv_text_bottom, WeatherFormatter.applyColor(this.textColor, this.forecast.getName()));
            rv.setInt(R.id.wws_tv_text_bottom, "setBackgroundColor", backgroundColor);

            /**
             * The top text view shows the date of the row, or the word "now"
             * once the cursor is past the last row.
             */
            if (this.cursor.isAfterLast() != true) {
                rv.setTextViewText(R.id.wws_tv_text_top,
                        WeatherFormatter.applyColor(this.textColor, WeatherFormatter.formatLocalDate(this.settings, this.locale,
                                this.cursor.getLong(this.cursor.getColumnIndex("_id")), this.forecast)));

            } else {
                rv.setTextViewText(R.id.wws_tv_text_top, WeatherFormatter.applyColor(this.textColor, this.context.getString(R.string.text_Now)));

            }

            rv.setInt(R.id.wws_tv_text_top, "setBackgroundColor", backgroundColor);
            rv.setInt(R.id.wws_ll_effects, "setBackgroundColor", backgroundColor);

            // Both values must be non-zero, so a row whose high or low is exactly 0 shows no
            // high/low line.
            if (high != 0 && low != 0) {
                rv.setTextViewText(R.id.wws_tv_temp_day, TextUtils.concat(
                        WeatherFormatter.formatDetailValue(this.settings, this.theme, high, WeatherFormatter.WeatherField.TEMP_HIGH, true),
                        WeatherFormatter.applyColor(this.separatorColor, "/"),
                        WeatherFormatter.formatDetailValue(this.settings, this.theme, low, WeatherFormatter.WeatherField.TEMP_LOW, true)));
            }

            rv.setInt(R.id.wws_tv_temp_day, "setBackgroundColor", backgroundColor);


			/* Finally set the image view */
            rv.setViewVisibility(R.id.wws_effects_rain,
                    (rain > 0.5 || (weatherId >= 500 && weatherId <= 599)) ? View.VISIBLE : View.INVISIBLE);
            // Rain shows above 0.5 or for ids 500–599, and snow above 0.5 or for ids 400–499. The
            // two are independent, so both can show at once.
            rv.setViewVisibility(R.id.wws_effects_snow,
                    (snow > 0.5 || (weatherId >= 400 && weatherId <= 499)) ? View.VISIBLE : View.INVISIBLE);

            Resources res = this.context.getResources();
            DayPeriod timePeriod;
            // Only card 0 reflects the sun state resolved at the last refresh; later forecast
            // cards always use day icons.
            if (position == 0)
                timePeriod = this.dayNight;
            else
                timePeriod = DayPeriod.DAY;

            Bitmap bm = BitmapFactory.decodeResource(res, pickWeatherIcon(weatherId, timePeriod));

            // Each size keeps a 4:3 ratio: 132x99 for small, 152x114 for normal and 200x150 for
            // large.
            if (bm != null) {
                if (this.elementSize == WeatherStackWidget.StackSize.NORMAL.ordinal())
                    bm = Bitmap.createScaledBitmap(bm, 152, 114, false);
                else if (this.elementSize == WeatherStackWidget.StackSize.LARGE.ordinal())
                    bm = Bitmap.createScaledBitmap(bm, 200, 150, false);
                else
                    bm = Bitmap.createScaledBitmap(bm, 132, 99, false);

                rv.setImageViewBitmap(R.id.background_image, bm);

                // setContentDescription on RemoteViews needs API 15.
                if (Build.VERSION.SDK_INT >= 15) {
                    rv.setContentDescription(R.id.background_image, "");
                }
            }

            // Only card 0 can have a non-zero currentTemp, so only that card gets the current
            // temperature at absolute size 20 on its own line above the description.
            CharSequence currentTempString = currentTemp != 0 ? TextUtils.concat(
                    WeatherFormatter.applyAbsoluteSize(20, WeatherFormatter.formatDetailValue(this.settings, this.theme, currentTemp, WeatherFormatter.WeatherField.TEMP_CURRENT, true)),
                    "\n"
            ) : "";
            rv.setTextViewText(R.id.wws_tv_text, TextUtils.concat(
                    currentTempString, WeatherFormatter.applyColor(this.textColor, text)));


        } catch (Throwable tx) {
            // Formatting failures are logged, and the partly filled card is still returned with
            // its click intent.
            WeatherApplication.logError("StackRemoteViewsFactory", "gv", tx);
        }

		/* Set up the click intent for this element */
        Bundle extras = new Bundle();
        // -1 is sent when the cursor has a single row, and for the last card. With 5 rows the
        // cards are 0 to 3, and card 3 equals 5 minus 2.
        extras.putInt("STACKWIDGET_VIEWLOC", (this.cursor == null || this.cursor.getCount() == 1 || position == (this.cursor.getCount() - 2)) ? -1 : position);
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
        Intent fillIntent = new Intent();
        fillIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.wws_fl_stackwidgetitem, fillIntent);

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return (true);
    }

    @Override
    public void onCreate() {
        this.settings = new WeatherSettings(context);

        this.dayNightResolver = new SunDataCache(context.getApplicationContext());
        this.forecast = ProviderQueries.getLocation(context, this.locationId);
        this.theme = new WidgetSettings(context);

        this.updateColors();
    }

    @Override
    public void onDataSetChanged() {

        Log.d("StackRemoteViewsFactory", "onDataSetChanged");

        // Colors are taken from the theme held before this refresh. The theme reloaded below only
        // reaches the colors on the next refresh.
        this.updateColors();

        Calendar now = Calendar.getInstance(TimeZone.getDefault(), this.locale);
        Calendar next = Calendar.getInstance(TimeZone.getDefault(), this.locale);
        // The window runs from now to 20 days ahead, whatever the card size.
        next.add(Calendar.DATE, 20);

        // The fourth argument travels with the location id and the two epoch-millisecond bounds.
        // getViewAt reads the first row of the result as current conditions.
        String[] args = new String[]{Integer.toString(this.locationId), Long.toString(now.getTimeInMillis()),
                Long.toString(next.getTimeInMillis()), "addcurrent"
        };

        // Clearing the calling identity makes the provider query and the sun lookup run as this
        // app rather than as the widget host. The finally block restores the identity even if
        // either one throws.
        final long identityToken = Binder.clearCallingIdentity();
        try {
            this.settings = new WeatherSettings(context);
            this.locale = this.settings.getLocale();
            this.theme = new WidgetSettings(context);
            this.forecast = ProviderQueries.getLocation(context, this.locationId);

            // The previous cursor is closed before it is replaced, so each refresh holds only one
            // open cursor.
            if (this.cursor != null) {
                this.cursor.close();
                this.cursor = null;
            }

            cursor = context.getContentResolver()
                    .query(
                            Uri.withAppendedPath(DBContentProvider.contentUri, "weather_daily"), new String[]{"_id", "w_id",
                                    "w_desc",
                                    "te_high", "te_low", "rain", "snow"}, "a=? b=? c=? d=?", args,
                            null);

            // The sun state is computed at refresh time, so card 0's day or night icon only
            // changes on the next data refresh.
            this.dayNight = dayNightResolver.getSunState(forecast, System.currentTimeMillis());

        } finally {
            Binder.restoreCallingIdentity(identityToken);
        }
    }

    @Override
    public void onDestroy() {
        // Only the cursor is released here; the sun cache is left as it is.
        Log.d("StackRemoteViewsFactory", "onDestroy");
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

}
