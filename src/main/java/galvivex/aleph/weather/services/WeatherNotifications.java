/*
 * Builds and posts up to three status-bar notifications for one saved location: current
 * conditions, a daily forecast strip and an hourly forecast strip, plus a plain info notification
 * for other callers. updateNotifications is the entry point. It loads the notification settings,
 * picks the location and runs one hourly-weather query whose columns depend on which detail
 * elements the user chose to show. That single cursor is then passed to the current, daily and
 * hourly builders in that order, and updateNotifications closes it afterwards. The current
 * notification skips a rebuild when the weather signature it last stored in the settings is
 * unchanged. On Android 8 and later, the channels made by createNotificationChannels must exist
 * before these notifications are posted.
 */
package galvivex.aleph.weather.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import galvivex.aleph.weather.R;
import galvivex.aleph.weather.WeatherApplication;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.images.WeatherImageCache;
import galvivex.aleph.weather.meteo.provider.AbstractMeteoProvider;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.compare.WeatherExtendedFragment;
import galvivex.aleph.weather.settings.DayPeriod;
import galvivex.aleph.weather.settings.NotificationSettings;
import galvivex.aleph.weather.settings.Place;
import galvivex.aleph.weather.settings.Station;
import galvivex.aleph.weather.settings.WeatherColors;
import galvivex.aleph.weather.settings.WeatherFormatter;
import galvivex.aleph.weather.settings.WeatherSettings;
import galvivex.aleph.weather.settings.WeatherUnits;
import galvivex.aleph.weather.widgets.WeatherWidget;

public class WeatherNotifications {

    /**
     * Used as the log tag and also as the action of the refresh intent attached to the
     * current-weather temperature.
     */
    private static final String TAG = "CommonNotifications";

    /**
     * Channel ids, also used as notification group keys on API 24 and later;
     * createNotificationChannels registers each of them.
     */
    private static final String GROUP_CHANNEL_INFO = "galvivex.weather.ntfy_info";
    private static final String GROUP_CHANNEL_NORMAL = "galvivex.weather.ntfy_normal";
    private static final String GROUP_CHANNEL_ALERTS = "galvivex.weather.ntfy_alerts";

    /**
     * Each notification kind has its own fixed id, so a later notify with the same id replaces the
     * earlier one and cancel removes exactly that kind.
     */
    private static final int NOTIFICATION_CURRENT_ID = 1;
    private static final int NOTIFICATION_DAILY_ID = 2;
    private static final int NOTIFICATION_HOURLY_ID = 3;

    /**
     * Reads the temperature back from a stored signature by position, so it depends on
     * buildWeatherSignature keeping te_high as the third '|' field (index 2). For example,
     * "Paris|800|283.15" gives 283, because intValue truncates toward zero. -300 is the "no
     * previous value" sentinel, and it is returned for null or empty input, for fewer than three
     * fields, or when the field does not parse.
     */
    private static int parseTemperature(String title) {
        if (title == null || title.length() == 0) return -300;
        // The bar is escaped because String.split takes a regular expression, and an unescaped '|'
        // would split between every character.
        String[] vals = title.split("\\|");
        if (vals.length > 2)
            try {
                return Double.valueOf(Double.parseDouble(vals[2])).intValue();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        return -300;
    }

    /**
     * Queries the weather_hourly rows for one location between now and one hour ahead, using the
     * device's default time zone. The caller owns the returned cursor and must close it; it may be
     * null if the resolver returns null.
     */
    private static Cursor queryHourly(Context ctx, Place loc, String[] columns) {
        String query = "a=? b=? c=?";
        Calendar timeNowMin = Calendar.getInstance(TimeZone.getDefault());
        Calendar timeNowMax = Calendar.getInstance(TimeZone.getDefault());
        timeNowMax.add(Calendar.HOUR_OF_DAY, 1); // up to 1 hour in the future
        // The order of the selection arguments must match the placeholders: location id first,
        // then the lower and upper time bounds in epoch milliseconds.
        String[] params = new String[] {
                Integer.toString(loc.getId()),
                Long.toString(timeNowMin.getTimeInMillis()),
                Long.toString(timeNowMax.getTimeInMillis())};
        return ctx.getContentResolver().query(
                Uri.withAppendedPath(DBContentProvider.contentUri, "weather_hourly"), columns, query, params, null);
    }

    /**
     * Before API 26 the builder has no channel argument, so the id is ignored there. From API 26
     * on, the notification is posted to the given channel, which must already have been created.
     */
    public static android.support.v4.app.NotificationCompat.Builder createBuilder(Context ctx, @SuppressWarnings("SameParameterValue") String groupId) {
        if (Build.VERSION.SDK_INT < 26)
            return new android.support.v4.app.NotificationCompat.Builder(ctx);
        return new android.support.v4.app.NotificationCompat.Builder(ctx, groupId);
    }

    /**
     * Returns an unposted builder for a transient info message; the caller decides the id and
     * calls notify.
     */
    public static android.support.v4.app.NotificationCompat.Builder buildInfoNotification(Context ctx, String title, String text) {
        android.support.v4.app.NotificationCompat.Builder ntfy;
        ntfy = WeatherNotifications.createBuilder(ctx, GROUP_CHANNEL_INFO);
        ntfy.setAutoCancel(true);
        ntfy.setSmallIcon(R.drawable.menu_refresh);
        // A null title or text is replaced by a single space, so the builder never gets a null
        // content title or text.
        ntfy.setContentTitle(title == null ? " " : title);
        if (text != null)
            ntfy.setContentText(text);
        else ntfy.setContentText(" ");
        // setGroup is applied only from API 24, the same cut-off used for the priority choice
        // below.
        if (Build.VERSION.SDK_INT >= 24)
            ntfy.setGroup(GROUP_CHANNEL_INFO);
        // On API 24 and later the priority is set to MAX; on older versions it is set to LOW.
        ntfy.setPriority(Build.VERSION.SDK_INT >= 24 ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_LOW);
        return ntfy;
    }

    /**
     * Builds the change key that is stored in lastSignature. It starts with the location name, then
     * w_id and te_high, then each optional column in a fixed order if it was part of the query.
     * Field 2 must stay te_high, because parseTemperature reads it back by position. Optional
     * columns appear only when queried, so changing the visible elements changes the key and
     * forces one rebuild. Returns "" when the cursor is null or has no row.
     */
    private static String buildWeatherSignature(Place loc, Cursor cur) {
        if (cur == null || !cur.moveToFirst()) return "";
        // The location name is the first field, so switching location always changes the signature
        // even when the weather values are the same.
        String signature = loc.getName();
        signature += "|" + Integer.toString(cur.getInt(cur.getColumnIndex("w_id")));
        signature += "|" + Double.toString(cur.getDouble(cur.getColumnIndex("te_high")));
        // getColumnIndex returns -1 for a column that was not in the projection, and that is how
        // each optional field is skipped.
        int index = cur.getColumnIndex("de_high");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("source");
        if (index != -1)
            signature += "|" + Integer.toString(cur.getInt(index));
        index = cur.getColumnIndex("rain");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("snow");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("wi_max");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("gu");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("wi_dir");
        if (index != -1)
            signature += "|" + Integer.toString(cur.getInt(index));
        index = cur.getColumnIndex("fe_high");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("pr_high");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        index = cur.getColumnIndex("hu_high");
        if (index != -1)
            signature += "|" + Integer.toString(cur.getInt(index));
        index = cur.getColumnIndex("cl_high");
        if (index != -1)
            signature += "|" + Integer.toString(cur.getInt(index));
        index = cur.getColumnIndex("prob_rs");
        if (index != -1)
            signature += "|" + Integer.toString(cur.getInt(index));
        index = cur.getColumnIndex("distance");
        if (index != -1)
            signature += "|" + Double.toString(cur.getDouble(index));
        return signature;
    }

    /**
     * Turns the user's chosen element names into the cursor projection. Names are compared with
     * localized string resources, so they must match those resource strings exactly. The five base
     * columns are always present. For example, wind plus pressure gives _id, w_id, w_desc,
     * te_high, te_low, wi_max, wi_min, wi_dir, gu, pr_high. addElementView reads exactly these
     * columns for each element, so adding an element there needs the matching columns here.
     */
    private static List<String> buildColumnList(Context ctx, List<String> desiredElements) {
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("w_id");
        columns.add("w_desc");
        columns.add("te_high");
        columns.add("te_low");
        // With no element list, only the base columns are queried, and the signature then holds
        // just name, w_id and te_high.
        if (desiredElements == null) return columns;
        // Wind needs all four wind columns because addElementView reads speed, minimum, direction
        // and gusts together.
        if (desiredElements.contains(ctx.getString(R.string.elem_wind))) {
            columns.add("wi_max");
            columns.add("wi_min");
            columns.add("wi_dir");
            columns.add("gu");
        }
        if (desiredElements.contains(ctx.getString(R.string.elem_precipitation))) {
            columns.add("rain");
            columns.add("snow");
            columns.add("prob_rs");
        }
        if (desiredElements.contains(ctx.getString(R.string.elem_feelslike)))
            columns.add("fe_high");
        if (desiredElements.contains(ctx.getString(R.string.elem_dewpoint)))
            columns.add("de_high");
        if (desiredElements.contains(ctx.getString(R.string.elem_pressure)))
            columns.add("pr_high");
        if (desiredElements.contains(ctx.getString(R.string.elem_humidity)))
            columns.add("hu_high");
        if (desiredElements.contains(ctx.getString(R.string.elem_clouds)))
            columns.add("cl_high");
        if (desiredElements.contains(ctx.getString(R.string.elem_uvi)))
            columns.add("uvi_high");
        if (desiredElements.contains(ctx.getString(R.string.elem_visibility)))
            columns.add("distance");
        if (desiredElements.contains(ctx.getString(R.string.elem_date)))
            columns.add("date_for");
        return columns;
    }

    /* also stores the first location as the selected one if the selected location is not found */
    private static Place loadLocation(Context ctx, NotificationSettings notifySettings) {
        Place loc = null;
        Cursor curLoc = null;
        // Stays true unless the stored indexGroup is found, and decides below whether the fallback
        // location is written back to the settings.
        boolean setdefault = true;
        try {
            curLoc = ctx.getContentResolver().query(
                            Uri.withAppendedPath(DBContentProvider.contentUri, "locations_all"), null, null, null, null);
            if (curLoc != null && curLoc.moveToFirst()) {
                do {
                    // Stops scanning at the first row whose _id equals the stored selection;
                    // otherwise the first row seen is kept as the fallback.
                    if (notifySettings.indexGroup == curLoc.getInt(curLoc.getColumnIndex("_id"))) {
                        loc = new Place(curLoc);
                        setdefault = false;
                        break;
                    }
                    // use first location as default if selected location not found
                    if (loc == null) loc = new Place(curLoc);
                } while (curLoc.moveToNext());
            }
        } finally {
            if (curLoc != null)
                curLoc.close();
        }
        // Runs only when the selection was missing and at least one location exists; if the table
        // is empty, null is returned and nothing is saved.
        if (setdefault && loc != null) {
            // Saves through a freshly loaded settings object rather than notifySettings, so the
            // in-memory colour adjustments made by updateNotifications are not written back. The
            // caller's object is updated too, so later requester checks in this run see the new
            // id.
            NotificationSettings newSettings = new NotificationSettings(ctx);
            newSettings.indexGroup = loc.getId();
            newSettings.save(ctx);
            notifySettings.indexGroup = loc.getId();
        }
        return loc;
    }

    /**
     * Does nothing below API 26, where channels do not exist. Recreating a channel with an
     * existing id does not reset settings the user changed, so this can be called repeatedly.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // The info and current/day/hour channels use low importance, so they appear without sound
        // or heads-up by default.
        NotificationChannel channel = new NotificationChannel(GROUP_CHANNEL_INFO,
                context.getString(R.string.channel_info),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.channel_info_desc));
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);

        channel = new NotificationChannel(GROUP_CHANNEL_NORMAL,
                context.getString(R.string.channel_curdayhour),
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        // The alerts channel is the only one with high importance and with a badge shown.
        channel = new NotificationChannel(GROUP_CHANNEL_ALERTS,
                context.getString(R.string.text_Weather_alerts),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Sets the small status-bar icon from the first cursor row. indication 1 shows the temperature
     * as a number icon, indication 2 shows the weather-condition icon, and any other value, or a
     * null or empty cursor, gives the blank icon.
     */
    private static void applyStatusIcon(Context ctx, android.support.v4.app.NotificationCompat.Builder ntfy, Cursor cur,
                                    int indication, String mode, String format) {
        if (cur != null && cur.moveToFirst()) {
            String pn = ctx.getPackageName();
            boolean found = false;
            // For the temperature icon, mode picks white or black digits. Any mode other than
            // WHITE or BLACK picks automatically from the average brightness, using black above
            // 150.
            if (indication == 1) {
                String col = null;
                switch (mode) {
                    case "WHITE":
                        col = "w";
                        break;
                    case "BLACK":
                        col = "b";
                        break;
                    default:
                        if (NotificationSettings.getAverageBrightness(ctx) > 150)
                            col = "b";
                        else col = "w";
                        break;
                }
                // te_high is converted from Kelvin to the user's unit and truncated to an int; the
                // drawable set covers only -99 to 140.
                int temp = Double.valueOf(WeatherUnits.convertFromKelvin(
                        cur.getDouble(cur.getColumnIndex("te_high")), format)).intValue();
                if (temp >= -99 && temp <= 140)
                    try {
                        // The drawable name is built as "temp_" + colour + sign + absolute value.
                        // For example, -5 with white digits looks up temp_wm5, and 21 with black
                        // digits looks up temp_bp21.
                        ntfy.setSmallIcon(ctx.getResources().getIdentifier(
                                "temp_" + col
                                        + (temp < 0 ? "m" : "p")
                                        + Integer.toString(Math.abs(temp)), "drawable", pn));
                        found = true;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
            } else if (indication == 2) {
                // Code 0 always uses the day variant; other codes read the daynight column, which
                // updateNotifications adds to every projection for this reason. DayPeriod.valueOf
                // throws if that text is not an enum name.
                int code = cur.getInt(cur.getColumnIndex("w_id"));
                DayPeriod type = code == 0 ? DayPeriod.DAY :
                        DayPeriod.valueOf(cur.getString(cur.getColumnIndex("daynight")));
                ntfy.setSmallIcon(WeatherImageCache.findDrawableId(ctx.getResources(), pn, type, 1, code));
                found = true;
            }
            // Any temperature outside the supported range, or a failed lookup, falls back to the
            // blank icon, so the builder always has a small icon set.
            if (!found)
                ntfy.setSmallIcon(R.drawable.blank);
        } else ntfy.setSmallIcon(R.drawable.blank);
    }

    /**
     * Posts or cancels the ongoing daily-forecast notification. When daily notifications are
     * disabled, only the cancel happens. The forecast strip is filled by
     * WidgetUtils.fillForecastWidget into a fresh RemoteViews whose element container is emptied
     * first.
     */
    private static void showDailyNotification(Context ctx, NotificationManagerCompat notificationManager,
                                              WeatherSettings settings, NotificationSettings notifySettings, Cursor curWeather, Locale locale,
                                              Place loc, WeatherImageCache weatherIcons, Station station, long lastUpdateTime) {
        if (!notifySettings.dailyEnabled) {
            notificationManager.cancel(NOTIFICATION_DAILY_ID);
            return;
        }
        // dailyLines is passed through as the detail level of the forecast strip.
        int detailLevel = notifySettings.dailyLines;
        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.ntfy_dayhour);
        // The container is cleared before filling, so no child views added earlier to this
        // RemoteViews are kept.
        remoteViews.removeAllViews(R.id.w4_ll_main);
        remoteViews.setInt(R.id.w4_ll_main, "setBackgroundColor", notifySettings.backgroundColor);

        Calendar timeNow = Calendar.getInstance(TimeZone.getDefault());

        WidgetUtils.fillForecastWidget(ctx, remoteViews, settings, null, notifySettings, locale,
                weatherIcons, station, WeatherWidget.WidgetLayout.DAILY_ONLY_5x1, loc,
                2, ctx.getString(R.string.text_Today), timeNow.getTimeInMillis(), detailLevel,
                notifySettings.textColor, notifySettings.delimColor, false, true,
                false, true);
        android.support.v4.app.NotificationCompat.Builder ntfy;
        ntfy = WeatherNotifications.createBuilder(ctx, GROUP_CHANNEL_NORMAL);
        // The daily and hourly builders get the plain current time, while the current notification
        // gets 500 ms more.
        ntfy.setWhen(lastUpdateTime);
        if (Build.VERSION.SDK_INT >= 24)
            ntfy.setGroup(GROUP_CHANNEL_NORMAL);
        ntfy.setContentTitle(loc.getName());
        ntfy.setContentText(ctx.getString(R.string.text_daily_weather));
        if (Build.VERSION.SDK_INT >= 24)
            ntfy.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX);
        else ntfy.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_LOW);

        // status bar icon follows the daily indication setting
        applyStatusIcon(ctx, ntfy, curWeather, notifySettings.dailyStatusBarItem, notifySettings.font, settings.temperatureUnit);
        ntfy.setCustomContentView(remoteViews);
        Intent startActivity = new Intent(ctx, StartUP.class);
        startActivity.putExtra("location_id", loc.getId());
        // Request code 0 with the same StartUP target is also used by the hourly notification.
        // Android treats those PendingIntents as one, so FLAG_UPDATE_CURRENT makes the later
        // call's extras apply to both; the location id is the same, so they agree.
        ntfy.setContentIntent(PendingIntent.getActivity(ctx, 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT));
        ntfy.setAutoCancel(false);
        // Ongoing and not auto-cancel, so the user cannot swipe it away; it goes away only through
        // cancel when the setting is turned off.
        ntfy.setOngoing(true);
        try {
            notificationManager.notify(NOTIFICATION_DAILY_ID, ntfy.build());
        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "da", e);
        }
    }

    /**
     * Posts the current-conditions notification, with an optional expanded view that lists every
     * chosen element. It returns early when the signature matches the stored one and manualRefresh
     * is false, so routine updates with unchanged data do not re-post. An empty cursor cancels the
     * notification. In every case that reaches the second try, the new signature is saved at the
     * end.
     */
    private static void showCurrentNotification(Context ctx, NotificationManagerCompat notificationManager,
                                                WeatherSettings settings, NotificationSettings notifySettings, Cursor curWeather,
                                                Place loc, WeatherImageCache weatherIcons, Station station, long lastUpdateTime,
                                                boolean manualRefresh) {
        // cancel the notification if it is disabled
        if (!notifySettings.notifyEnabled) {
            notificationManager.cancel(NOTIFICATION_CURRENT_ID);
            return;
        }

        /* skip rebuilding the notification when the weather signature did not change, unless refreshed manually */
        String weatherSignature = null;
        // Any failure while building the signature, such as a missing w_id or te_high column, is
        // logged and ends the method without saving anything.
        try {
            weatherSignature = buildWeatherSignature(loc, curWeather);
            if (!manualRefresh && weatherSignature.equals(notifySettings.lastSignature))
                return;
        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "n_n", e);
            return;
        }

        try {
            if (curWeather != null && curWeather.moveToFirst()) {
                String pn = ctx.getPackageName();
                String city = loc.getName();
                // The previous temperature comes from the signature saved by the last run and is
                // compared below with the new integer part of te_high.
                int oldTemp = parseTemperature(notifySettings.lastSignature);
                int wicon = curWeather.getInt(curWeather.getColumnIndex("w_id"));
                double temp = curWeather.getDouble(curWeather.getColumnIndex("te_high"));
                int mainColor = notifySettings.textColor;
                CharSequence strTemp = WeatherFormatter.formatCurrentValue(settings,
                        notifySettings, temp, WeatherFormatter.WeatherField.TEMP_CURRENT, true, false);
                // An arrow is appended only when a previous value exists and the truncated
                // temperature changed. For example, old 283 and new 285.4 gives an up arrow; old
                // 283 and new 283.9 gives none.
                if (oldTemp != -300 && oldTemp != (int) temp) {
                    String arrow = oldTemp < (int) temp ? "\u2191" : "\u2193";
                    SpannableString strArrow;
                    strArrow = new SpannableString(arrow);
                    // The arrow is drawn in the text colour with alpha 150, so it looks dimmer
                    // than the temperature itself.
                    int ntfyColor = WeatherColors.withAlpha(mainColor, 150);
                    strArrow.setSpan(new ForegroundColorSpan(ntfyColor), 0, strArrow.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    strTemp = TextUtils.concat(strTemp, strArrow);
                }
                String summary = AbstractMeteoProvider.describeCode(ctx,
                        curWeather.getInt(curWeather.getColumnIndex("w_id")));
                // When no indication options were saved at all, the defaults are persistent
                // (NOCLEAR) and no ticker, with neither vibration nor sound.
                List<String> ntfyOpt = notifySettings.indicationsList != null ?
                        Arrays.asList(notifySettings.indicationsList) : null;
                boolean dismiss = ntfyOpt == null || ntfyOpt.contains("NOCLEAR");
                boolean noTicker = ntfyOpt == null || ntfyOpt.contains("NOTICKER");
                boolean vibrate = ntfyOpt != null && ntfyOpt.contains("VIBRATE");
                boolean sound = ntfyOpt != null && ntfyOpt.contains("SOUND");

                android.support.v4.app.NotificationCompat.Builder ntfy;
                ntfy = WeatherNotifications.createBuilder(ctx, GROUP_CHANNEL_NORMAL);
                ntfy.setWhen(lastUpdateTime);
                if (Build.VERSION.SDK_INT >= 24)
                    ntfy.setGroup(GROUP_CHANNEL_NORMAL);
                ntfy.setContentTitle(city);
                ntfy.setContentText(ctx.getString(R.string.current_weather));
                if (Build.VERSION.SDK_INT >= 24)
                    ntfy.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_MAX);
                else ntfy.setPriority(android.support.v4.app.NotificationCompat.PRIORITY_LOW);
                if (!noTicker)
                    ntfy.setTicker(city + " - " + summary);

                // The collapsed layout always gets city, description, temperature and the first
                // element that has data; the expanded layout is built separately below.
                RemoteViews remoteViews = new RemoteViews(pn, R.layout.ntfy_current_normal);
                remoteViews.setInt(R.id.ntfy_current_weather, "setBackgroundColor",
                        notifySettings.backgroundColor);

                applyStatusIcon(ctx, ntfy, curWeather, notifySettings.currentStatusBarItem,
                        notifySettings.font, settings.temperatureUnit);

                String strDesc;
                // Tries the icon for the current weather code first, then falls back to code 0. If
                // neither returns a BitmapDrawable, the image is left empty and an error is
                // logged.
                Drawable weatherIcon = weatherIcons.getIconAtFull(loc, System.currentTimeMillis(),
                        wicon, station, station.autoColor, mainColor, -1);
                if (weatherIcon == null)
                    weatherIcon = weatherIcons.getIconAtFull(loc, System.currentTimeMillis(), 0,
                            station, station.autoColor, mainColor, -1);
                // Only a BitmapDrawable can be passed to RemoteViews here, because
                // setImageViewBitmap needs a Bitmap.
                if (weatherIcon != null && weatherIcon instanceof BitmapDrawable) {
                    if (Build.VERSION.SDK_INT >= 15)
                        remoteViews.setContentDescription(R.id.ntfy_cw_image,
                                curWeather.getString(curWeather.getColumnIndex("w_desc")));
                    remoteViews.setImageViewBitmap(R.id.ntfy_cw_image,
                            ((BitmapDrawable) weatherIcon).getBitmap());
                } else {
                    Log.e(TAG, "no icon found for code=" + curWeather.getInt(curWeather.getColumnIndex("w_id")));
                }
                strDesc = summary;
                remoteViews.setTextViewText(R.id.ntfy_cw_tv_city, WeatherFormatter.applyColor(mainColor, city));
                int subsideColor = WeatherColors.withAlpha(mainColor, 200);
                remoteViews.setTextViewText(R.id.ntfy_cw_tv_desc,
                        WeatherFormatter.applyColor(subsideColor, strDesc));
                remoteViews.setTextViewText(R.id.ntfy_cw_tv_temp, strTemp);
                // the collapsed view shows the first element that has data, the expanded view shows all
                remoteViews.removeAllViews(R.id.ntfy_ll_elems);
                // Becomes true only if at least one chosen element has data to show; the expanded
                // view is built only in that case.
                boolean elemsCollapsible = false;
                if (notifySettings.visibleElements != null) {
                    for (String el : notifySettings.visibleElements) {
                        // Passing collapsible true limits wind to one row; the loop stops at the
                        // first element that adds a view.
                        if (addElementView(ctx, settings, notifySettings, curWeather, el,
                                remoteViews, loc, true, subsideColor)) {
                            elemsCollapsible = true;
                            break;
                        }
                    }
                }
                // Custom big content views need API 16, so older devices get only the collapsed
                // layout.
                if (elemsCollapsible && Build.VERSION.SDK_INT >= 16) {
                    RemoteViews remoteViewsExt = new RemoteViews(pn, R.layout.ntfy_current_ext);
                    remoteViewsExt.setInt(R.id.ntfy_current_weather, "setBackgroundColor",
                            notifySettings.backgroundColor);
                    if (weatherIcon != null && weatherIcon instanceof BitmapDrawable) {
                        remoteViewsExt.setImageViewBitmap(R.id.ntfy_cw_image,
                                ((BitmapDrawable) weatherIcon).getBitmap());
                    }
                    remoteViewsExt.setTextViewText(R.id.ntfy_cw_tv_city, WeatherFormatter.applyColor(mainColor, city));
                    remoteViewsExt.setTextViewText(R.id.ntfy_cw_tv_desc,
                            WeatherFormatter.applyColor(subsideColor, strDesc));
                    remoteViewsExt.setTextViewText(R.id.ntfy_cw_tv_temp, strTemp);
                    remoteViewsExt.removeAllViews(R.id.ntfy_ll_elems);
                    // Every chosen element is tried again in the expanded view; elements with no
                    // data add nothing and are skipped silently.
                    for (String el : notifySettings.visibleElements) {
                        addElementView(ctx, settings, notifySettings, curWeather, el,
                                remoteViewsExt, loc, false, subsideColor);
                    }
                    ntfy.setCustomBigContentView(remoteViewsExt);
                }

                // tapping the temperature refreshes the current weather
                if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT >= 15) {
                    // The tap target on the temperature starts UpdaterData with the location id
                    // and flags for a manual refresh of current data only.
                    Intent updaterIntent = new Intent(ctx, UpdaterData.class);
                    updaterIntent.setAction(TAG);
                    updaterIntent.putExtra("galvivex.aleph.weather.PLACE", loc.getId());
                    updaterIntent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
                    updaterIntent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_CURRENTS", true);
                    // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier refresh
                    // PendingIntent, so the extras always match this location.
                    remoteViews.setOnClickPendingIntent(R.id.ntfy_cw_tv_temp,
                            PendingIntent.getService(ctx, 1, updaterIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                }
                ntfy.setCustomContentView(remoteViews);

                // Request code 400 keeps this content intent apart from the request-code-0 intents
                // of the daily and hourly notifications.
                Intent startActivity = new Intent(ctx, StartUP.class);
                startActivity.putExtra("location_id", loc.getId());
                ntfy.setContentIntent(PendingIntent.getActivity(ctx, 400, startActivity, PendingIntent.FLAG_UPDATE_CURRENT));
                // NOCLEAR makes the notification ongoing and not auto-cancelled; without it, a tap
                // dismisses the notification.
                ntfy.setAutoCancel(!dismiss);
                if (dismiss)
                    ntfy.setOngoing(true);
                // A throwaway Notification is used only to build the defaults bitmask. With both
                // options set, defaults becomes DEFAULT_VIBRATE | DEFAULT_SOUND.
                if (vibrate || sound) {
                    // collect the requested vibrate/sound defaults
                    Notification notif = new Notification();
                    if (vibrate)
                        notif.defaults |= Notification.DEFAULT_VIBRATE;
                    if (sound)
                        notif.defaults |= Notification.DEFAULT_SOUND;
                    ntfy.setDefaults(notif.defaults);
                }
                // notify replaces any earlier current notification because the id is fixed.
                notificationManager.notify(NOTIFICATION_CURRENT_ID, ntfy.build());
            } else notificationManager.cancel(NOTIFICATION_CURRENT_ID);
        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "n_n", e);
        } finally {
            // store signature so that if current is the same next time it will not be updated
            if (weatherSignature != null) {
                NotificationSettings newSettings = new NotificationSettings(ctx);
                // Compared with a freshly loaded copy, so settings are written only when the value
                // changed. The signature is stored even if posting failed above, so the next
                // routine update will skip the same data.
                if (!weatherSignature.equals(newSettings.lastSignature)) {
                    newSettings.lastSignature = weatherSignature;
                    newSettings.save(ctx);
                }
            }
        }
    }

    /**
     * Adds one element row to the element container of the given RemoteViews and returns whether
     * anything was added. A false result means the value was below that element's threshold, or
     * the name matched no known element. The needed columns must be in the cursor projection,
     * since a missing column gives index -1 and the read fails.
     */
    private static boolean addElementView(Context ctx, WeatherSettings settings,
                                          NotificationSettings notifySettings, Cursor curWeather, String elemName,
                                          RemoteViews remoteViews, Place loc, boolean collapsible, int subsideColor) {
        String pkg = ctx.getPackageName();
        RemoteViews views;
        if (ctx.getString(R.string.elem_wind).equals(elemName)) {
            // Wind can add zero, one or two rows. The speed row appears when wi_max is above 0.01.
            // In the collapsed view a gust row appears only when there is no speed row; in the
            // expanded view it appears whenever gusts are above 0.01.
            double windSpeed = curWeather.getDouble(curWeather.getColumnIndex("wi_max"));
            // In the collapsed view at most one wind row is added. The expanded view can show
            // speed and gusts as two rows.
            double gusts = curWeather.getDouble(curWeather.getColumnIndex("gu"));
            boolean added = false;
            // A single value is formatted when wi_min equals wi_max, otherwise the pair is shown
            // as a range from wi_min to wi_max.
            if (windSpeed > 0.01) {
                double maxWind = curWeather.getDouble(curWeather.getColumnIndex("wi_min"));
                int winddir = curWeather.getInt(curWeather.getColumnIndex("wi_dir"));
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                String strWind = ("ARROW".equals(settings.windDirectionStyle) ? "" : WeatherUnits.formatWindDirection(ctx, winddir, settings.windDirectionStyle) + " ") +
                        WeatherUnits.formatWindSpeedRange(ctx, maxWind == windSpeed ? new double[]{windSpeed} : new double[]{maxWind, windSpeed}, settings.windSpeedUnit);
                // In ARROW style the text has no direction prefix, and a small arrow bitmap is
                // rotated instead.
                if ("ARROW".equals(settings.windDirectionStyle)) {
                    // Adds 180 and wraps values above 360. For example, 270 becomes 450, then 90,
                    // and 180 becomes 360, which is kept.
                    winddir += 180;
                    if (winddir > 360) winddir -= 360;
                    views.setImageViewBitmap(R.id.wine_iv_image,
                            WeatherExtendedFragment.rotateBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.wind_dir_small), winddir));
                } else views.setImageViewResource(R.id.wine_iv_image, R.drawable.wind);
                views.setTextViewText(R.id.wine_tv_desc, strWind);
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                added = true;
            }
            if ((!collapsible || windSpeed < 0.01) && gusts > 0.01) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                String strWind = ctx.getString(R.string.title_gusts_short) +
                        ": " + WeatherUnits.formatWindSpeedRange(ctx, new double[]{gusts}, settings.windSpeedUnit);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.wind);
                views.setTextViewText(R.id.wine_tv_desc, strWind);
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                added = true;
            }
            return added;
        } else if (elemName.equals(ctx.getString(R.string.elem_precipitation))) {
            double rain = curWeather.getDouble(curWeather.getColumnIndex("rain"));
            double snow = curWeather.getDouble(curWeather.getColumnIndex("snow"));
            // Precipitation shows only above 0.5 of either type. Each type that passes shows its
            // own icon, and the text gives rain and snow added together; for example, rain 1.2 and
            // snow 0.3 shows only the rain icon with a total of 1.5.
            if (rain > 0.5 || snow > 0.5) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_precip);
                if (rain > 0.5)
                    views.setViewVisibility(R.id.wine_rain_image, View.VISIBLE);
                if (snow > 0.5)
                    views.setViewVisibility(R.id.wine_snow_image, View.VISIBLE);
                views.setTextViewText(R.id.wine_tv_precipitation,
                        WeatherUnits.formatPrecipitation(ctx, rain + snow, settings.precipitationUnit, true));
                views.setTextColor(R.id.wine_tv_precipitation, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_feelslike))) {
            double feelsLike = curWeather.getDouble(curWeather.getColumnIndex("fe_high"));
            // Feels-like and dew point are shown only above 10 in the stored units, so a value of
            // 0 from a missing reading is never shown.
            if (feelsLike > 10) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.feelslike);
                CharSequence strFeels = WeatherFormatter.formatCurrentValue(settings, notifySettings,
                        feelsLike, WeatherFormatter.WeatherField.TEMP_FEELSLIKE_CURRENT, true, false);
                views.setTextViewText(R.id.wine_tv_desc, strFeels);
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_dewpoint))) {
            double dewPoint = curWeather.getDouble(curWeather.getColumnIndex("de_high"));
            if (dewPoint > 10) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.dewpoint);
                CharSequence strDewPt = WeatherFormatter.formatCurrentValue(settings,
                        notifySettings, dewPoint, WeatherFormatter.WeatherField.TEMP_DEWPOINT, true, false);
                views.setTextViewText(R.id.wine_tv_desc, strDewPt);
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_pressure))) {
            double pressure = curWeather.getDouble(curWeather.getColumnIndex("pr_high"));
            if (pressure > 0.1) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.pressure);
                views.setTextViewText(R.id.wine_tv_desc,
                        WeatherUnits.formatPressureRange(ctx, new double[]{pressure}, settings.pressureUnit));
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_humidity))) {
            int humidity = curWeather.getInt(curWeather.getColumnIndex("hu_high"));
            // Humidity must be above 1, while clouds and UV index below are shown even at 0 and
            // hidden only when negative.
            if (humidity > 1) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.humidity);
                views.setTextViewText(R.id.wine_tv_desc, Integer.toString(humidity) + "%");
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_clouds))) {
            int clouds = curWeather.getInt(curWeather.getColumnIndex("cl_high"));
            if (clouds >= 0) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.clouds);
                views.setTextViewText(R.id.wine_tv_desc, Integer.toString(clouds) + "%");
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_uvi))) {
            int uvi = curWeather.getInt(curWeather.getColumnIndex("uvi_high"));
            if (uvi >= 0) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.uv);
                CharSequence strUvi = WeatherFormatter.formatCurrentValue(settings, notifySettings,
                        uvi, WeatherFormatter.WeatherField.UVI, false, false);
                views.setTextViewText(R.id.wine_tv_desc, strUvi);
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_visibility))) {
            double visib = curWeather.getDouble(curWeather.getColumnIndex("distance"));
            // Visibility is shown only when positive and is divided by 1000 before formatting; for
            // example, 8500 becomes 8.5.
            if (visib > 0) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                views.setImageViewResource(R.id.wine_iv_image, R.drawable.visibility);
                views.setTextViewText(R.id.wine_tv_desc,
                        WeatherUnits.formatDistance(ctx, visib / 1000, settings.distanceUnit));
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        } else if (elemName.equals(ctx.getString(R.string.elem_date))) {
            long millis = curWeather.getLong(curWeather.getColumnIndex("date_for"));
            // date_for is epoch milliseconds; it is shown as date and time in the location's zone
            // with the user's formats, and no icon is shown.
            if (millis > 0) {
                views = new RemoteViews(pkg, R.layout.winfo_elem_common);
                Locale locale = settings.getLocale();
                views.setViewVisibility(R.id.wine_iv_image, View.GONE);
                views.setTextViewText(R.id.wine_tv_desc,
                        ctx.getString(R.string.data_on) + ": " +
                                WeatherFormatter.formatDate(locale, millis, loc, settings.dateFormat, settings.displaySeparator) + " " +
                                WeatherFormatter.formatTime(locale, millis, loc, settings.use24HourTime));
                views.setTextColor(R.id.wine_tv_desc, subsideColor);
                remoteViews.addView(R.id.ntfy_ll_elems, views);
                return true;
            }
        }
        // Reached for an unknown element name, or when a known element's value failed its
        // threshold.
        return false;
    }

    /**
     * Works like the daily notification but with the hourly layout, the hourly line count, and the
     * skip-now and per-hour options passed to fillForecastWidget.
     */
    private static void showHourlyNotification(Context ctx, NotificationManagerCompat notificationManager,
                                               WeatherSettings settings, NotificationSettings notifySettings, Cursor curWeather, Locale locale,
                                               Place loc, WeatherImageCache weatherIcons, Station station, long lastUpdateTime) {

        if (!notifySettings.hourlyEnabled) {
            notificationManager.cancel(NOTIFICATION_HOURLY_ID);
            return;
        }

        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.ntfy_dayhour);
        remoteViews.removeAllViews(R.id.w4_ll_main);
        remoteViews.setInt(R.id.w4_ll_main, "setBackgroundColor", notifySettings.backgroundColor);

        Calendar timeNow = Calendar.getInstance(TimeZone.getDefault());

        // The last argument is the negation of hourlyPerHour.
        WidgetUtils.fillForecastWidget(ctx, remoteViews, settings, null, notifySettings, locale,
                weatherIcons, station, WeatherWidget.WidgetLayout.HOURLY_ONLY_5x1, loc,
                3, ctx.getString(R.string.text_Now), timeNow.getTimeInMillis(),
                notifySettings.hourlyLines,
                notifySettings.textColor, notifySettings.delimColor, false, true,
                notifySettings.hourlySkipNow, !notifySettings.hourlyPerHour);

        android.support.v4.app.NotificationCompat.Builder ntfy;
        ntfy = WeatherNotifications.createBuilder(ctx, GROUP_CHANNEL_NORMAL);
        ntfy.setWhen(lastUpdateTime);
        if (Build.VERSION.SDK_INT >= 24)
            ntfy.setGroup(GROUP_CHANNEL_NORMAL);
        ntfy.setContentTitle(loc.getName());
        ntfy.setContentText(ctx.getString(R.string.text_hourly_weather));
        ntfy.setPriority(Build.VERSION.SDK_INT >= 24 ? android.support.v4.app.NotificationCompat.PRIORITY_MAX : android.support.v4.app.NotificationCompat.PRIORITY_LOW);

        // status bar icon follows the hourly indication setting
        applyStatusIcon(ctx, ntfy, curWeather, notifySettings.hourlyStatusBarItem,
                notifySettings.font, settings.temperatureUnit);

        ntfy.setCustomContentView(remoteViews);
        Intent startActivity = new Intent(ctx, StartUP.class);
        startActivity.putExtra("location_id", loc.getId());
        // Shares request code 0 with the daily content intent; see the note there.
        ntfy.setContentIntent(PendingIntent.getActivity(ctx, 0, startActivity, PendingIntent.FLAG_UPDATE_CURRENT));
        ntfy.setAutoCancel(false);
        ntfy.setOngoing(true);
        try {
            notificationManager.notify(NOTIFICATION_HOURLY_ID, ntfy.build());
        } catch(Throwable e) {
            WeatherApplication.logError(TAG, "ho", e);
        }
    }

    /**
     * Refreshes all three weather notifications. groupRequester -1 means any caller; any other
     * value proceeds only when it equals the selected location id. The method catches every
     * Throwable, and it always closes the icon cache and the cursor it opened.
     */
    @SuppressLint("NewApi")
    public void updateNotifications(Context ctx, int groupRequester, boolean manualUpdate) {
        WeatherImageCache weatherIcons = null;
        Cursor curWeather = null;
        try {
            NotificationSettings notifySettings = new NotificationSettings(ctx);

            // make sure the base color is not transparent
            if (Color.alpha(notifySettings.textColor) < 5) {
                // Forces the alpha to 255 when the stored text colour is almost fully transparent
                // (alpha below 5), so text stays visible.
                notifySettings.textColor = WeatherColors.withAlpha(notifySettings.textColor, 255);
            }
            // default background is the inverse of the base color
            if (notifySettings.backgroundColor == 0) {
                // A zero background becomes the opaque RGB inverse of the text colour. For
                // example, text (255, 200, 0) gives background (0, 55, 255).
                notifySettings.backgroundColor =
                        Color.rgb(255 - Color.red(notifySettings.textColor),
                                255 - Color.green(notifySettings.textColor),
                                255 - Color.blue(notifySettings.textColor));
            }

            // load the selected location, falling back to the first one
            Place loc = loadLocation(ctx, notifySettings);

            // Compared after loadLocation, so when the stored selection was missing, the fallback
            // location id is what must match.
            boolean isRequester = groupRequester == -1 || groupRequester == notifySettings.indexGroup;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
            // Stops when the caller is for another location, no location exists, or all three
            // kinds are disabled. Notifications are cancelled only when the caller is the
            // requester, so an update for another location never removes them.
            if (!isRequester || loc == null
                    || !notifySettings.notifyEnabled && !notifySettings.dailyEnabled && !notifySettings.hourlyEnabled) {
                if (isRequester) {
                    notificationManager.cancel(NOTIFICATION_CURRENT_ID);
                    notificationManager.cancel(NOTIFICATION_DAILY_ID);
                    notificationManager.cancel(NOTIFICATION_HOURLY_ID);
                }
                return;
            }

            // These checks keep the columns that the signature and the status icon always need.
            // daynight is not added by buildColumnList, so it is always appended here.
            List<String> columns = buildColumnList(ctx, notifySettings.visibleElements != null ? Arrays.asList(notifySettings.visibleElements) : null);
            if (!columns.contains("_id"))
                columns.add("_id");

            if (!columns.contains("w_id"))
                columns.add("w_id");

            if (!columns.contains("te_high"))
                columns.add("te_high");

            if (!columns.contains("daynight"))
                columns.add("daynight");
            String[] cols = columns.toArray(new String[columns.size()]);
            // The same cursor is shared by all three notification builders, and each moves it back
            // to the first row itself; none of them may close it.
            curWeather = queryHourly(ctx, loc, cols);
            if (curWeather != null) curWeather.moveToFirst();

            WeatherSettings settings = new WeatherSettings(ctx);
            Locale locale = settings.getLocale();
            // The icon cache is created once for all three notifications and closed in finally.
            weatherIcons = new WeatherImageCache(ctx, 4);
            Station station = settings.getIconSet(ctx);
            long currentTime = System.currentTimeMillis();
            // The extra 500 ms gives the current notification a later timestamp than the daily and
            // hourly ones in the same group.
            long lastUpdateTime = currentTime + 500; // current notification gets +500 ms

            // show all notifications
            showCurrentNotification(ctx, notificationManager, settings, notifySettings, curWeather, loc,
                    weatherIcons, station, lastUpdateTime, manualUpdate);
            // The current notification runs first and may return early, but the daily and hourly
            // ones are still refreshed every time.
            showDailyNotification(ctx, notificationManager, settings, notifySettings, curWeather, locale,
                    loc, weatherIcons, station, currentTime);
            showHourlyNotification(ctx, notificationManager, settings, notifySettings, curWeather, locale,
                    loc, weatherIcons, station, currentTime);

        } catch (Throwable e) {
            WeatherApplication.logError(TAG, "ma", e);
        } finally {
            // Both resources may still be null if an earlier step threw, so each is checked before
            // closing.
            if (weatherIcons != null)
                weatherIcons.close();
            if (curWeather != null)
                curWeather.close();
        }
    }
}
