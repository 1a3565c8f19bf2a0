/*
 * Shows up to three status-bar notifications for one configured location, built from the hourly
 * weather row covering the next hour in the app's content provider: current conditions (id 1), a
 * daily strip (id 2) and an hourly strip (id 3). onHandleIntent loads AlertSettings, resolves the
 * location with loadLocation, builds a column projection from the chosen elements, runs
 * queryHourly and condenses the row into a pipe-separated key with buildWeatherKey. The
 * notifications are rebuilt only when that key differs from the saved lastWeatherKey or the intent
 * carries FORCE; each show method cancels its own id when disabled. The finally block saves the
 * new key after the show methods have read the old one, so the current notification can mark a
 * temperature rise or fall against the previous run.
 */
package galvivex.aleph.weather.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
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
import galvivex.aleph.weather.icons.IconProvider;
import galvivex.aleph.weather.content_providers.DBContentProvider;
import galvivex.aleph.weather.core.AlertSettings;
import galvivex.aleph.weather.core.AppPreferences;
import galvivex.aleph.weather.core.ColorUtils;
import galvivex.aleph.weather.core.DayNight;
import galvivex.aleph.weather.core.DisplayConfig;
import galvivex.aleph.weather.core.Location;
import galvivex.aleph.weather.core.MeasureType;
import galvivex.aleph.weather.core.TextFormatter;
import galvivex.aleph.weather.core.TimeUtils;
import galvivex.aleph.weather.meteo.data.WeatherDescriptions;
import galvivex.aleph.weather.meteo.views.StartUP;
import galvivex.aleph.weather.meteo.views.helpers.BitmapRotator;
import galvivex.aleph.weather.widgets.WidgetSize;

/**
 * As an IntentService, it handles each start intent on one worker thread, one at a time, so the
 * read of lastWeatherKey in onHandleIntent and its save in the finally block do not overlap across
 * intents.
 */
public class NotificationService extends IntentService {

    /**
     * The string passed to super only names the worker thread that IntentService creates.
     */
    public NotificationService() {
        super("NotificationService");
    }


    /*
     * The stored data has a string of the key weather elements, so that we can detect when a change
     * in data occurs and update the notification. The third part is the high temperature.
     */
    private int parseHighTemp(String prefsWeatherData) {
        // -300 is the sentinel for "no earlier temperature"; showCurrentNotification tests for
        // exactly this value before drawing a trend arrow. The value is far below any temperature
        // the key holds.
        int temp = -300;
        if (prefsWeatherData!=null && prefsWeatherData.length()!=0)
        {
            // split takes a regex, so the pipe must be escaped; the key written by buildWeatherKey
            // is name|w_id|te_high|..., which puts the high temperature at index 2.
            String[] prefsParts = prefsWeatherData.split("\\|");
            // A key with fewer than three parts (for example the empty key saved when no row was
            // found) leaves the sentinel in place.
            if (prefsParts.length>2)
            {
                try
                {
                    // intValue truncates toward zero: a stored "21.6" yields 21 and "-3.7" yields
                    // -3, which matches the (int) cast applied to the new value before the two are
                    // compared.
                    temp = (Double.valueOf(Double.parseDouble(prefsParts[2]))).intValue();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }
        }
        return temp;
    }

    private Cursor queryHourly(Location currentLocation, String[] projection) {
        // The window runs from the current moment to one hour later, in the device's default time
        // zone; both bounds go to the provider as epoch milliseconds.
        Calendar specificDateTime = Calendar.getInstance(TimeZone.getDefault());
        Calendar endTime = Calendar.getInstance(TimeZone.getDefault());
        endTime.add(Calendar.HOUR_OF_DAY, 1);

        String selectIn =  "a=? b=? c=?";
        // The arguments are bound in order: location id, window start, window end.
        String[] selectArgs = new String[] {Integer.toString(currentLocation.getId()),
                Long.toString(specificDateTime.getTimeInMillis()),
                Long.toString(endTime.getTimeInMillis()) };

        String hourlyProvider = "weather_hourly";
        // The caller owns the returned cursor and must close it; onHandleIntent does this in its
        // finally block. The result may be null or have no rows, and every later reader checks for
        // that.
        return getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI, hourlyProvider),
                projection, selectIn, selectArgs, null);
    }

    private String buildWeatherKey(Location currentLocation, Cursor cursor) {
        // With no cursor or no row the key stays empty, so an empty key is saved and compared like
        // any other.
        String weatherAsStr = "";
        if (cursor!=null && cursor.moveToFirst())
        {
            // The location name and weather code come first and the raw high temperature third,
            // which is the layout parseHighTemp relies on. The high temperature is stored before
            // any unit conversion, so it and the new raw value are compared on the same scale.
            weatherAsStr = currentLocation.getName() + "|" + Integer.toString(cursor.getInt(cursor.getColumnIndex("w_id")));
            // If one of these values is different, then we consider that the weather data is not the same.
            weatherAsStr += "|" + Double.toString(cursor.getDouble(cursor.getColumnIndex("te_high")));
            // Each optional column is appended only when the projection contains it
            // (getColumnIndex returns -1 otherwise), so the key's length follows the selected
            // elements, and changing that selection changes the key and forces one refresh.
            // Columns such as te_low, wi_min, uvi_high and date_for are never part of the key, so
            // a change in them alone does not trigger a refresh.
            int colIndex = cursor.getColumnIndex("de_high");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("source");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Integer.toString(cursor.getInt(colIndex));
            colIndex = cursor.getColumnIndex("rain");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("snow");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("wi_max");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("gu");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("wi_dir");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Integer.toString(cursor.getInt(colIndex));
            colIndex = cursor.getColumnIndex("fe_high");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("pr_high");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
            colIndex = cursor.getColumnIndex("hu_high");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Integer.toString(cursor.getInt(colIndex));
            colIndex = cursor.getColumnIndex("cl_high");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Integer.toString(cursor.getInt(colIndex));
            colIndex = cursor.getColumnIndex("prob_rs");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Integer.toString(cursor.getInt(colIndex));
            colIndex = cursor.getColumnIndex("distance");
            if (colIndex!=(-1))
                weatherAsStr += "|" + Double.toString(cursor.getDouble(colIndex));
        }
        return weatherAsStr;
    }

    /**
     * Builds the column list for queryHourly. It holds the five base columns plus only the columns
     * that the selected elements need. addElement later reads the columns of each element in the
     * same list, so the two methods must stay in step: an element that gains a column there needs
     * it added here.
     */
    private List buildProjection(List elements) {
        List projection = new ArrayList();
        projection.add("_id");
        projection.add("w_id");
        projection.add("w_desc");
        projection.add("te_high");
        projection.add("te_low");
        // A null element list, meaning no elements are selected, returns just the base columns.
        if (elements!=null) {
            if (elements.contains(getString(R.string.elem_wind))) {
                projection.add("wi_max");
                projection.add("wi_min");
                projection.add("wi_dir");
                projection.add("gu");
            }
            if (elements.contains(getString(R.string.elem_precipitation))) {
                projection.add("rain");
                projection.add("snow");
                projection.add("prob_rs");
            }
            if (elements.contains(getString(R.string.elem_feelslike)))
                projection.add("fe_high");
            if (elements.contains(getString(R.string.elem_dewpoint)))
                projection.add("de_high");
            if (elements.contains(getString(R.string.elem_pressure)))
                projection.add("pr_high");
            if (elements.contains(getString(R.string.elem_humidity)))
                projection.add("hu_high");
            if (elements.contains(getString(R.string.elem_clouds)))
                projection.add("cl_high");
            if (elements.contains(getString(R.string.elem_uvi)))
                projection.add("uvi_high");
            if (elements.contains(getString(R.string.elem_visibility)))
                projection.add("distance");
            if (elements.contains(getString(R.string.elem_date)))
                projection.add("date_for");
        }
        return projection;
    }

    /* Returns a location matching the background service. If the location requested doesn't exist anymore,
     * we pick another one: the first location found */
    private Location loadLocation(AlertSettings alertSettings) {
        // Scans every stored location once. If the row's id matches the configured id, that
        // location is returned. Otherwise the first row seen is kept as a fallback. Example: rows
        // with ids 5, 7, 9 and a configured id of 7 give location 7; a configured id of 4 gives
        // location 5.
        Location currentLocation = null;
        Cursor locCursor = null;
        // Stays true until a row matches, so it also reads true when there are no locations at
        // all; the check below then relies on currentLocation being null.
        boolean locationNotFound = true;
        try {
            // Check if our location exists
            locCursor = getContentResolver().query(Uri.withAppendedPath(DBContentProvider.CONTENT_URI, "locations_all"), null, null, null, null);
            if (locCursor!=null && locCursor.moveToFirst()) {
                do {
                    // Breaking here replaces any earlier fallback with the exact match.
                    if (alertSettings.locationId == locCursor.getInt(locCursor.getColumnIndex("_id"))) {
                        locationNotFound = false;
                        currentLocation = new Location(locCursor);
                        break;
                    }
                    // Only the first row becomes the fallback; later rows never overwrite it.
                    if (currentLocation==null)
                        currentLocation = new Location(locCursor);
                } while (locCursor.moveToNext());
            }
        } finally {
            if (locCursor!=null)
                locCursor.close();
        }

        // The fallback is written back both to storage (through a fresh AlertSettings instance)
        // and to the caller's object, so the location check in onHandleIntent compares against the
        // new id in this same run.
        if (locationNotFound && currentLocation!=null) {
            AlertSettings newAlertSettings = new AlertSettings(this);
            newAlertSettings.locationId = currentLocation.getId();
            newAlertSettings.save(this);
            alertSettings.locationId = currentLocation.getId();
        }
        return currentLocation;
    }

    private void setNotificationIcon(Notification notification, Cursor cursor, int mode, String iconTheme, String tempQualifier) {

        // Starts from 0 so that any branch that finds no resource, or a mode other than 1 or 2,
        // ends with the blank icon set below.
        notification.icon = 0;
        // Mode 1 draws the temperature as the small icon and needs a data row; mode 2 draws the
        // weather condition and still works without one.
        if (mode==1 && cursor!=null && cursor.moveToFirst())
        {
            String suffix;
            switch (iconTheme) {
                case "WHITE":
                    suffix = "w";
                    break;
                case "BLACK":
                    suffix = "b";
                    break;
                default:
                    // With no fixed theme, a background brightness above 150 selects the "b" set
                    // and anything lower the "w" set.
                    suffix = AlertSettings.getBackgroundBrightness(this)>150? "b" : "w";
                    break;
            }
            double dtemp = TimeUtils.convertTemperature(cursor.getDouble(cursor.getColumnIndex("te_high")), tempQualifier);
            // The high temperature is converted into the user's unit first, then truncated toward
            // zero, so 21.9 becomes 21 and -0.5 becomes 0.
            int notTemp = (Double.valueOf(dtemp)).intValue();
            // Values outside -99 to 140 get no lookup and fall through to the blank icon.
            if (notTemp>=-99 && notTemp<=140) {
                try {
                    // The resource name is built from theme, sign and absolute value: -5 with the
                    // white theme gives temp_wm5 and 23 with the black theme gives temp_bp23.
                    // getIdentifier returns 0 when no such drawable exists, which also leads to
                    // the blank icon.
                    notification.icon = getResources().getIdentifier("temp_"+suffix+(notTemp<0? "m" : "p")+Integer.toString(Math.abs(notTemp)), "drawable", getPackageName()); // temp_wp10.png for example
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        else if (mode==2)
        {
            // Code 0 stands for "no row" here. In that case the daynight column is never read and
            // day is assumed.
            int code=0;
            if (cursor!=null && cursor.moveToFirst())
                code = cursor.getInt(cursor.getColumnIndex("w_id"));
            DayNight dn;
            if (code==0)
                dn = DayNight.DAY;
            else
                dn = DayNight.valueOf(cursor.getString(cursor.getColumnIndex("daynight")));

            notification.icon  = IconProvider.getIconResourceId(getResources(), getPackageName(), dn, 1, code);
        }
        if (notification.icon==0)
            notification.icon = R.drawable.blank;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBigContentView(Notification notification, RemoteViews remoteViews) {
        // bigContentView exists only from Jelly Bean on. The annotation above only silences lint,
        // so the runtime check does the real gating, and any failure here is printed and ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification.bigContentView = remoteViews;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showDailyNotification(NotificationManager mgr, AppPreferences preferences, AlertSettings alertSettings,
                                       Cursor cursor, Locale locale, Location currentLocation,
                                       IconProvider iconProvider, long when) {
        // Id 2 belongs to the daily notification. Disabling it removes any copy that is still
        // showing.
        if (alertSettings.showDaily==false)
            mgr.cancel(2);
        else {
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.ntfy_dayhour);
            // Rows are cleared before populateHourlyRows adds new ones under the same container.
            remoteViews.removeAllViews(R.id.w4_ll_main);
            remoteViews.setInt(R.id.w4_ll_main, "setBackgroundColor", alertSettings.backgroundColor);

            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            // The shared widget row builder fills the strip with the daily size, notification id
            // 2, a "Today" label, the current time as the start, dailyCount entries and the
            // configured colors.
            UpdaterWidgets.populateHourlyRows(this, remoteViews, preferences, null, alertSettings, locale,
                    iconProvider, WidgetSize.DAILY_ONLY_5x1, currentLocation,
                    2, getString(R.string.text_Today), c.getTimeInMillis(),
                    alertSettings.dailyCount, alertSettings.textColor, alertSettings.secondaryColor, false, true, false, true);

            Notification notification = new Notification();
            notification.when = when;
            // The small icon comes from the same next-hour row as the current notification, but
            // follows the daily icon mode.
            setNotificationIcon(notification, cursor, alertSettings.dailyIconMode, alertSettings.iconTheme, preferences.temperatureUnit);
            notification.contentView = remoteViews;
            Intent appIntent = new Intent(this, StartUP.class);
            appIntent.putExtra("location_id", currentLocation.getId());
            // Request code 0 with FLAG_UPDATE_CURRENT: the daily and hourly notifications build
            // equal intents, so they share one PendingIntent, and its extras are refreshed on each
            // build.
            notification.contentIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The daily strip is always ongoing; unlike the current notification it has no option
            // to allow dismissal.
            notification.flags|=Notification.FLAG_NO_CLEAR;
            try {
                mgr.notify(2, notification);
            }
            catch (Throwable t)
            {
                WeatherApplication.reportError(this, "NotificationService", "daily", t);
            }
        }
    }

    private void showCurrentNotification(NotificationManager mgr, AppPreferences preferences,
                                         AlertSettings alertSettings, Cursor cursor, Location currentLocation,
                                         IconProvider iconProvider, long when) {
        if (alertSettings.showCurrent==false)
            mgr.cancel(1);
        else {
            try {
                // With no row for the coming hour, the current notification is cancelled at the
                // else below instead of showing stale data.
                if (cursor!=null && cursor.moveToFirst()) {
                    String loc = currentLocation.getName();
                    // lastWeatherKey still holds the previous run's key here, because
                    // onHandleIntent saves the new key only in its finally block.
                    int oldTemp = parseHighTemp(alertSettings.lastWeatherKey);
                    int weatherId = cursor.getInt(cursor.getColumnIndex("w_id"));
                    double dtemp = cursor.getDouble(cursor.getColumnIndex("te_high"));
                    int tempUOM = alertSettings.textColor;
                    SpannableString temp = TextFormatter.formatValue(preferences, alertSettings, dtemp, MeasureType.TEMP_CURRENT, true, false);
                    CharSequence cstemp = temp;
                    // An arrow is drawn only when a previous value exists and the whole-degree
                    // part changed. Example: old key "Home|800|12.7|..." gives 12 and a new 14.2
                    // gives 14, so an up arrow is drawn; 12.9 gives 12, so no arrow.
                    if (oldTemp!=-300 && oldTemp!=(int)dtemp)
                    {
                        SpannableString arrow;
                        if (oldTemp<(int)dtemp)
                            arrow = new SpannableString("\u2191");
                        else
                            arrow = new SpannableString("\u2193");
                        // The arrow uses the text color at alpha 150, so it looks fainter than the
                        // temperature it follows.
                        arrow.setSpan(new ForegroundColorSpan(ColorUtils.withAlpha(tempUOM, 150)), 0, arrow.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        cstemp = TextUtils.concat(temp, arrow);
                    }
                    String desc = WeatherDescriptions.getDescription(this, cursor.getInt(cursor.getColumnIndex("w_id")));

                    // currentOptions null is treated as defaults: ongoing and no ticker, with
                    // neither vibration nor sound. When options exist, each behavior depends only
                    // on whether its keyword is present.
                    List elementsList = alertSettings.currentOptions!=null? Arrays.asList(alertSettings.currentOptions) : null;
                    boolean onGoing = elementsList==null || elementsList.contains("NOCLEAR");
                    boolean dontShowAsTicker = elementsList==null || elementsList.contains("NOTICKER");
                    boolean doVibrate = elementsList!=null && elementsList.contains("VIBRATE");
                    boolean doSound = elementsList!=null && elementsList.contains("SOUND");

                    Notification notification = new Notification();
                    notification.when = when;
                    // The ticker text is "location - description", shown only when NOTICKER is
                    // absent.
                    if (dontShowAsTicker==false)
                        notification.tickerText = loc + " - " + desc;
                    RemoteViews remoteViewPortrait = new RemoteViews(getPackageName(), R.layout.ntfy_current_normal);
                    remoteViewPortrait.setInt(R.id.ntfy_current_weather, "setBackgroundColor", alertSettings.backgroundColor);
                    setNotificationIcon(notification, cursor, alertSettings.currentIconMode, alertSettings.iconTheme, preferences.temperatureUnit);

                    DisplayConfig displayConfig = preferences.getDisplayConfig(this);
                    Drawable drawableImage = iconProvider.getWeatherDrawable(currentLocation, System.currentTimeMillis(), weatherId, displayConfig, displayConfig.iconStyle, tempUOM, -1);
                    // When the condition has no drawable, the code-0 drawable is tried as a
                    // fallback.
                    if (drawableImage==null)
                        drawableImage = iconProvider.getWeatherDrawable(currentLocation, System.currentTimeMillis(), 0, displayConfig, displayConfig.iconStyle, tempUOM, -1);
                    // Only a BitmapDrawable can be passed to RemoteViews here. Any other drawable
                    // type, or none, leaves the image unset and is logged.
                    if (drawableImage!=null && (drawableImage instanceof BitmapDrawable)) {
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                            remoteViewPortrait.setContentDescription(R.id.ntfy_cw_image, cursor.getString(cursor.getColumnIndex("w_desc")));
                        remoteViewPortrait.setImageViewBitmap(R.id.ntfy_cw_image, ((BitmapDrawable) drawableImage).getBitmap());
                    }
                    else
                        Log.e("NotificationService", "no icon found for code=" + cursor.getInt(cursor.getColumnIndex("w_id")));

                    remoteViewPortrait.setTextViewText(R.id.ntfy_cw_tv_city, TextFormatter.colorize(tempUOM, loc));
                    int color = ColorUtils.withAlpha(tempUOM, 200);
                    remoteViewPortrait.setTextViewText(R.id.ntfy_cw_tv_desc, TextFormatter.colorize(color, desc));

                    remoteViewPortrait.setTextViewText(R.id.ntfy_cw_tv_temp, cstemp);
                    remoteViewPortrait.removeAllViews(R.id.ntfy_ll_elems);
                    // The collapsed view keeps only the rows of the first element that produced
                    // any. addButton then also means there is content for an expanded view.
                    boolean addButton = false;
                    if (alertSettings.currentElements!=null) {
                        for (String element : alertSettings.currentElements) {
                            // split is true here, so wind shows gusts only when the wind is calm,
                            // keeping the collapsed row short.
                            addButton = addElement(preferences, alertSettings, cursor, element, remoteViewPortrait, currentLocation, true, color);
                            if (addButton)
                                break;
                        }
                    }

                    // The expanded layout repeats the header, then adds rows for every selected
                    // element without the split rule, so it can show both wind and gusts. It is
                    // built only when at least one element produced a row.
                    if (addButton && Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                        RemoteViews remoteViewsExtended = new RemoteViews(getPackageName(), R.layout.ntfy_current_ext);
                        remoteViewsExtended.setInt(R.id.ntfy_current_weather, "setBackgroundColor", alertSettings.backgroundColor);
                        if (drawableImage!=null && (drawableImage instanceof BitmapDrawable))
                            remoteViewsExtended.setImageViewBitmap(R.id.ntfy_cw_image, ((BitmapDrawable)drawableImage).getBitmap());
                        remoteViewsExtended.setTextViewText(R.id.ntfy_cw_tv_city, TextFormatter.colorize(tempUOM, loc));
                        remoteViewsExtended.setTextViewText(R.id.ntfy_cw_tv_desc, TextFormatter.colorize(color, desc));
                        remoteViewsExtended.setTextViewText(R.id.ntfy_cw_tv_temp, cstemp);
                        remoteViewsExtended.removeAllViews(R.id.ntfy_ll_elems);
                        for (String element : alertSettings.currentElements)
                            addElement(preferences, alertSettings, cursor, element, remoteViewsExtended, currentLocation, false, color);
                        setBigContentView(notification, remoteViewsExtended);
                    }

                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                        // The custom ticker view is used only from Honeycomb up to, but not
                        // including, Lollipop, and only when tickers are enabled.
                        if (dontShowAsTicker==false && Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                            notification.tickerView = remoteViewPortrait;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            Intent updaterIntent = new Intent(this, UpdaterData.class);
                            updaterIntent.setAction("NotificationService");
                            updaterIntent.putExtra("location_id", currentLocation.getId());
                            // The extras ask UpdaterData for a manual refresh limited to the
                            // current conditions for this location.
                            updaterIntent.putExtra("galvivex.aleph.weather.MANUAL_UPDATE", true);
                            updaterIntent.putExtra("galvivex.aleph.weather.UPDATE_ONLY_CURRENTS", true);
                            // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier pending
                            // update intent, so only the latest one stays valid.
                            PendingIntent pi = PendingIntent.getService(this,1, updaterIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            // Tapping the temperature starts a manual update of the current weather.
                            remoteViewPortrait.setOnClickPendingIntent(R.id.ntfy_cw_tv_temp, pi);
                        }
                    }

                    notification.contentView = remoteViewPortrait;
                    Intent appIntent = new Intent(this, StartUP.class);
                    appIntent.putExtra("location_id", currentLocation.getId());
                    // Request code 400 keeps this PendingIntent apart from the one that the daily
                    // and hourly notifications share under request code 0.
                    notification.contentIntent = PendingIntent.getActivity(this, 400, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The NOCLEAR option (or no options at all) makes the notification persistent;
                    // otherwise a tap on it dismisses it.
                    if (onGoing) {
                        notification.flags |= Notification.FLAG_NO_CLEAR;
                    }
                    else
                    {
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    }

                    try {

                        // priority exists only from Jelly Bean on; the guard and the catch keep
                        // older systems from failing on the field.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                            notification.priority = Notification.PRIORITY_DEFAULT;
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }

                    // Vibration and sound are added to the defaults only when chosen in the
                    // options.
                    if (doVibrate)
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    if (doSound)
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    try {
                        mgr.notify(1, notification);
                    }
                    catch (SecurityException se)
                    { // vibrate permission not granted, for example
                        // On a SecurityException the vibration default is removed and the post is
                        // retried once. A second failure reaches the outer catch and is reported.
                        notification.defaults&=(~Notification.DEFAULT_VIBRATE);
                        mgr.notify(1, notification);
                    }
                } else
                    mgr.cancel(1);
            }
            catch (Throwable t)
            {
                WeatherApplication.reportError(this, "NotificationService", "ntfy_now", t);
            }
        }
    }

    /**
     * Adds one element row to the given views. It returns true only if at least one row was added.
     * With split set, the compact variant is drawn; it shows gusts only when the wind is calm.
     */
    private boolean addElement(AppPreferences preferences, AlertSettings alertSettings, Cursor cursor, String element,
                            RemoteViews remoteViewPortrait, Location currentLocation, boolean split, int textColor)
    {
        // Each element name is matched against localized string resources; an element that matches
        // none adds nothing and returns false.
        boolean result = false;
        if (getString(R.string.elem_wind).equals(element))
        {
            double windMin = 0;
            // Reading the wind columns requires buildProjection to have added them for this
            // element. The other branches below read their own columns the same way.
            double wind = cursor.getDouble(cursor.getColumnIndex("wi_max"));
            double with4 = cursor.getDouble(cursor.getColumnIndex("gu"));
            // Speeds of 0.01 or below count as calm and produce no wind row.
            if (wind>0.01)
            {
                windMin = cursor.getDouble(cursor.getColumnIndex("wi_min"));
                int dir = cursor.getInt(cursor.getColumnIndex("wi_dir"));
                RemoteViews widExts = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                // For the ARROW format the text holds only the speed, and the direction is drawn
                // as a rotated image instead.
                String str = !"ARROW".equals(preferences.windDirectionFormat) ? (TimeUtils.formatWindDirection(this, dir, preferences.windDirectionFormat) + " ") : "";
                // Show a range only when the minimum wind speed differs from the maximum
                double[] speeds;
                // Equal minimum and maximum produce a single speed instead of a range, for example
                // 5 rather than 5-5.
                if (windMin!=wind)
                    speeds = new double[] {windMin, wind};
                else
                    speeds = new double[] {wind};
                str += TimeUtils.formatWindSpeed(this, speeds, preferences.windUnit);

                if ("ARROW".equals(preferences.windDirectionFormat))
                {
                    // The arrow is turned 180 degrees from the reported direction and wrapped
                    // above 360: a direction of 270 gives 450, which becomes 90, while 180 gives
                    // exactly 360 and stays there.
                    int angle = dir+180;
                    if (angle>360)
                        angle-=360;
                    // The base arrow bitmap is decoded again on each call and then rotated with
                    // BitmapRotator.
                    Bitmap source=BitmapFactory.decodeResource(getResources(), R.drawable.wind_dir_small);
                    Bitmap output=BitmapRotator.rotate(source, angle);
                    widExts.setImageViewBitmap(R.id.wine_iv_image, output);
                }
                else
                    widExts.setImageViewResource(R.id.wine_iv_image, R.drawable.wind);
                widExts.setTextViewText(R.id.wine_tv_desc, str);
                widExts.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, widExts);
                result = true;
            }
            // A gust row is added in the full view, or in the split view only when the wind is
            // calm. Example: wind 0, gusts 12 gives a gust row in both views; wind 8, gusts 12
            // gives one in the full view only.
            if ((split==false || wind<0.01) && with4>0.01) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                String str = getString(R.string.title_gusts_short) + ": " + TimeUtils.formatWindSpeed(this, new double[]{with4}, preferences.windUnit);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.wind);
                view.setTextViewText(R.id.wine_tv_desc, str);
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_precipitation)))
        {
            double rain = cursor.getDouble(cursor.getColumnIndex("rain"));
            double snow = cursor.getDouble(cursor.getColumnIndex("snow"));
            // A row appears when either amount is above 0.5. Each icon shows only for its own
            // type, but the text is the sum: rain 1.2 and snow 0.3 show only the rain icon with
            // 1.5.
            if (rain>0.5 || snow>0.5) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_precip);
                if (rain>0.5)
                    view.setViewVisibility(R.id.wine_rain_image, View.VISIBLE);
                if (snow>0.5)
                    view.setViewVisibility(R.id.wine_snow_image, View.VISIBLE);
                view.setTextViewText(R.id.wine_tv_precipitation, TimeUtils.formatPrecipitation(this, rain+snow, preferences.precipitationUnit, true));
                view.setTextColor(R.id.wine_tv_precipitation, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_feelslike)))
        {
            double feelslike = cursor.getDouble(cursor.getColumnIndex("fe_high"));
            // The feels-like value, and the dew point below, produce a row only when the stored
            // value is above 10.
            if (feelslike>10) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.feelslike);
                view.setTextViewText(R.id.wine_tv_desc, TextFormatter.formatValue(preferences, alertSettings, feelslike, MeasureType.TEMP_FEELSLIKE_CURRENT, true, false));
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_dewpoint)))
        {
            double dewpoint = cursor.getDouble(cursor.getColumnIndex("de_high"));
            if (dewpoint>10) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.dewpoint);
                view.setTextViewText(R.id.wine_tv_desc, TextFormatter.formatValue(preferences, alertSettings, dewpoint, MeasureType.TEMP_DEWPOINT, true, false));
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_pressure)))
        {
            double pressure = cursor.getDouble(cursor.getColumnIndex("pr_high"));
            // A pressure of 0.1 or less is treated as missing.
            if (pressure>0.1) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.pressure);
                view.setTextViewText(R.id.wine_tv_desc, TimeUtils.formatPressure(this, new double[] {pressure}, preferences.pressureUnit));
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_humidity)))
        {
            int humidity = cursor.getInt(cursor.getColumnIndex("hu_high"));
            // Humidity of 0 or 1 produces no row. The value is shown as a whole number with a
            // percent sign.
            if (humidity>1) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.humidity);
                view.setTextViewText(R.id.wine_tv_desc, Integer.toString(humidity) + "%");
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_clouds)))
        {
            int clouds = cursor.getInt(cursor.getColumnIndex("cl_high"));
            // Clouds and UV index below accept 0, so only a negative value hides the row.
            if (clouds>=0) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.clouds);
                view.setTextViewText(R.id.wine_tv_desc, Integer.toString(clouds) + "%");
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_uvi)))
        {
            int uvi = cursor.getInt(cursor.getColumnIndex("uvi_high"));
            if (uvi>=0) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.uv);
                view.setTextViewText(R.id.wine_tv_desc, TextFormatter.formatValue(preferences, alertSettings, uvi, MeasureType.UVI, false, false));
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_visibility)))
        {
            double distance = cursor.getDouble(cursor.getColumnIndex("distance"));
            // A distance of 0 is treated as missing. The value is scaled down by 1000 before
            // formatting, so 12000 is passed on as 12.0.
            if (distance>0.0) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                view.setImageViewResource(R.id.wine_iv_image, R.drawable.visibility);
                view.setTextViewText(R.id.wine_tv_desc, TimeUtils.formatDistance(this, distance / 1000.0, preferences.distanceUnit));
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        else if (element.equals(getString(R.string.elem_date)))
        {
            long dateFor = cursor.getLong(cursor.getColumnIndex("date_for"));
            // The timestamp is formatted with the location and the user's date and time formats,
            // with the icon hidden so the text takes the whole row.
            if (dateFor>0) {
                RemoteViews view = new RemoteViews(getPackageName(), R.layout.winfo_elem_common);
                Locale locale = preferences.getLocale();
                view.setViewVisibility(R.id.wine_iv_image, View.GONE);
                view.setTextViewText(R.id.wine_tv_desc, getString(R.string.data_on) + ": " + TextFormatter.formatDate(locale, dateFor, currentLocation, preferences.dateFormat, preferences.dateStyle) + " " + TextFormatter.formatTime(locale, dateFor, currentLocation, preferences.timeFormat));
                view.setTextColor(R.id.wine_tv_desc, textColor);
                remoteViewPortrait.addView(R.id.ntfy_ll_elems, view);
                result = true;
            }
        }
        // Callers use true both to stop after the first element with rows and to decide whether an
        // expanded view is built.
        return result;
    }

    private void showHourlyNotification(NotificationManager mgr, AppPreferences preferences,
                                        AlertSettings alertSettings, Cursor cursor, Locale locale, Location currentLocation,
                                        IconProvider iconProvider, long when) {
        // Id 3 belongs to the hourly notification; disabling it removes any copy that is still
        // showing.
        if (alertSettings.showHourly==false)
            mgr.cancel(3);
        else {
            RemoteViews rvs = new RemoteViews(getPackageName(), R.layout.ntfy_dayhour);
            rvs.removeAllViews(R.id.w4_ll_main);
            rvs.setInt(R.id.w4_ll_main, "setBackgroundColor", alertSettings.backgroundColor);
            Calendar c = Calendar.getInstance(TimeZone.getDefault());

            // Mirrors the daily call but uses the hourly size, a "Now" label and hourlyCount. It
            // also passes the hourlyDetails option and the inverse of hourlyNoHeader.
            UpdaterWidgets.populateHourlyRows(this, rvs, preferences, null, alertSettings, locale,
                    iconProvider, WidgetSize.HOURLY_ONLY_5x1, currentLocation,
                    3, getString(R.string.text_Now), c.getTimeInMillis(),
                    alertSettings.hourlyCount, alertSettings.textColor, alertSettings.secondaryColor, false, true, alertSettings.hourlyDetails, !alertSettings.hourlyNoHeader);

            Notification notification = new Notification();
            notification.when = when;
            setNotificationIcon(notification, cursor, alertSettings.hourlyIconMode, alertSettings.iconTheme, preferences.temperatureUnit);
            notification.contentView = rvs;
            Intent appIntent = new Intent(this, StartUP.class);
            appIntent.putExtra("location_id", currentLocation.getId());
            // This request code 0 matches the daily notification's, so both use the same
            // PendingIntent, as described there.
            notification.contentIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.flags |= Notification.FLAG_NO_CLEAR;
            try {
                mgr.notify(3, notification);
            }
            catch (Throwable t)
            {
                WeatherApplication.reportError(this, "NotificationService", "hourly", t);
            }
        }
    }



    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // These three are declared outside the try so that the finally block can close the cursor
        // and icon provider and persist the key, even after an early return or an error.
        Cursor cursor = null;
        String newWeatherKey = null;
        IconProvider iconProvider = null;
        try {
            AlertSettings alertSettings = new AlertSettings(this);

            // This may update alertSettings.locationId to a fallback location, and returns null
            // only when no locations are stored.
            Location currentLocation = loadLocation(alertSettings);

            // An intent carrying a LOCATION extra for any other location is ignored. Without the
            // extra the check is false and processing continues.
            boolean isADifferentLocation = workIntent.hasExtra("galvivex.aleph.weather.LOCATION") &&
                    workIntent.getIntExtra("galvivex.aleph.weather.LOCATION", -1) !=
                            alertSettings.locationId;

            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Nothing is shown when the intent targets another location, when no location exists,
            // or when all three notifications are disabled.
            if (isADifferentLocation || currentLocation==null || (alertSettings.showCurrent==false &&
                alertSettings.showDaily==false && alertSettings.showHourly==false))
            {
                // Only the no-location and all-disabled cases cancel ids 1 to 3; an intent for
                // another location leaves the existing notifications alone.
                if (!isADifferentLocation) {
                    mgr.cancel(1);
                    mgr.cancel(2);
                    mgr.cancel(3);
                }
                return;
            }

            List elementsList = alertSettings.currentElements!=null? Arrays.asList(alertSettings.currentElements) : null;

            List projection = buildProjection(elementsList);

            // daynight is always added because setNotificationIcon reads it in mode 2 whenever the
            // row has a nonzero weather code.
            if (!projection.contains("_id"))
                projection.add("_id");
            if (!projection.contains("w_id"))
                projection.add("w_id");
            if (!projection.contains("daynight"))
                projection.add("daynight");

            // newWeatherKey is set right after the query, so from here on the finally block saves
            // it even if a show method throws.
            cursor = queryHourly(currentLocation, (String[]) projection.toArray(new String[projection.size()]));
            newWeatherKey = buildWeatherKey(currentLocation, cursor);

            // Was it a manual change of the settings or an automatic update?
            boolean doUpdate = workIntent.hasExtra("galvivex.aleph.weather.FORCE") ||
                    newWeatherKey.equals(alertSettings.lastWeatherKey) == false;

            if (!doUpdate)
                return;

            AppPreferences preferences = new AppPreferences(this);
            Locale locale = preferences.getLocale();
            iconProvider = new IconProvider(this, 4);
            long when = System.currentTimeMillis();
            // The current notification gets a timestamp 500 ms newer than the other two, so it
            // sorts as the newest of the three where the shade orders by time.
            showCurrentNotification(mgr, preferences, alertSettings, cursor, currentLocation, iconProvider, when+500);
            showDailyNotification(mgr, preferences, alertSettings, cursor, locale, currentLocation, iconProvider, when);
            showHourlyNotification(mgr, preferences, alertSettings, cursor, locale, currentLocation, iconProvider, when);
        }
        catch (Throwable t)
        {
            WeatherApplication.reportError(this, "NotificationService", "main", t);
        }
        finally {
            if (cursor!=null)
                cursor.close();
            if (iconProvider!=null)
                iconProvider.close();
            // The key stays null when the run ended before the query, and in that case the stored
            // key is left untouched.
            if (newWeatherKey!=null)
            {
                // A fresh AlertSettings is loaded so that only lastWeatherKey changes on top of
                // what is currently stored, including any fallback location saved by loadLocation.
                // It is written only when the key differs.
                AlertSettings alertSettings = new AlertSettings(this);
                if (newWeatherKey.equals(alertSettings.lastWeatherKey) == false) {
                    alertSettings.lastWeatherKey = newWeatherKey;
                    alertSettings.save(this);
                }
            }
        }
    }
}
